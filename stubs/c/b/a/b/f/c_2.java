// Stand-in for the Play services task completion listener.
package c.b.a.b.f;

public interface c_2<T> {
    void a(h<T> task);
}
