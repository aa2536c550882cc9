/*
 * Stand-in for the guest runtime's service holder: a() returns the cached service c, making it when
 * c is null, as after the space clears a dead one. Each service is an IInterface on a live local
 * binder.
 */
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class MundoHolder {
    public static class Service implements IInterface {
        private final IBinder binder = new Binder();

        @Override
        public IBinder asBinder() {
            return binder;
        }
    }

    protected Object c;

    public synchronized Object a() {
        if (c == null) c = make();
        return c;
    }

    protected abstract Object make();
}
