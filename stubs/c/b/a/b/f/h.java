// Stand-in for the Play services task: an already finished result that calls its listeners at once.
package c.b.a.b.f;

public class h<T> {
    private final boolean successful;

    public h(boolean successful) {
        this.successful = successful;
    }

    public boolean e() {
        return successful;
    }

    public h<T> a(c_2<T> listener) {
        listener.a(this);
        return this;
    }
}
