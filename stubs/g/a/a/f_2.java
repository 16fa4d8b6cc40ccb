// Stand-in for the obfuscated outside listener type g.a.a.f_2 (library not available); no members are called.
package g.a.a;

public interface f_2 {
}
