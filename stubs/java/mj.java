/*
 * Stand-in for the guest runtime's process model: h is the guest package that this process runs
 * and i its process name, null in the host process. They come from the system properties
 * mundo.guest.package and mundo.guest.process.
 */
public class mj {
    public static String h = System.getProperty("mundo.guest.package");
    public static String i = System.getProperty("mundo.guest.process");
}
