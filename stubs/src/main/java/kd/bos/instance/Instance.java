/*
 * Stand-in for the host platform's node identity: the "instance.id" setting.
 */
package kd.bos.instance;

public class Instance {

    private Instance() {
    }

    public static String getInstanceId() {
        return System.getProperty("instance.id", "local");
    }
}
