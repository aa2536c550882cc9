/*
 * Stand-in for the guest runtime's third service, which the space only checks for presence.
 */
public class d50 extends MundoHolder {
    public static final d50 e = new d50();

    @Override
    protected Object make() {
        return new Object();
    }
}
