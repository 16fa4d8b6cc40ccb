// Stand-in for the expression library's g.a.a.o.a.d_2: thrown for an expression it cannot parse.
package g.a.a.o.a;

public class d_2 extends Exception {
    public d_2(String message) {
        super(message);
    }
}
