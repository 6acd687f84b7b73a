// Stand-in for the crash-reporting framework's kit base class.
package e.a.a.a;

public abstract class i {
    public boolean started;
}
