/*
 * Stand-in for the guest runtime's service holder: a() returns the cached service c, making it when
 * c is null, as after the space clears a dead one.
 */
public abstract class MundoHolder {
    protected Object c;

    public synchronized Object a() {
        if (c == null) c = make();
        return c;
    }

    protected abstract Object make();
}
