// Stand-in for Play licensing's checker callback: allowed, application error, not allowed.
package c.b.a.c.a;

public interface d_2 {
    void a(int reason);

    void b(int errorCode);

    void c(int reason);
}
