// Stand-in for the expression library's g.a.a.o.a.c_2: thrown when there is no expression to parse
// or it cannot be evaluated (a variable without a value, say).
package g.a.a.o.a;

public class c_2 extends Exception {
    public c_2(String message) {
        super(message);
    }
}
