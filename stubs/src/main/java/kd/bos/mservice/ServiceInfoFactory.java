/*
 * Stand-in for the host platform's service registry entry point.
 */
package kd.bos.mservice;

public class ServiceInfoFactory {

    private static final MserviceInfo INFO = new MserviceInfo();

    private ServiceInfoFactory() {
    }

    public static MserviceInfo get() {
        return INFO;
    }
}
