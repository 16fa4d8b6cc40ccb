// Stand-in for the outside listener type g.a.a.f_2 (its library is not available); no members are called.
package g.a.a;

public interface f_2 {
}
