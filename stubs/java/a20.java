/*
 * Stand-in for the guest runtime's activity service: q stops a guest, which is noted in stopped.
 */
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class a20 extends MundoHolder {
    public static final a20 e = new a20();
    public static final List<String> stopped = new CopyOnWriteArrayList<>();

    @Override
    protected Object make() {
        return new Service();
    }

    public static class Service extends MundoHolder.Service {
        public void q(String packageName, String userId) {
            stopped.add(packageName);
        }
    }
}
