/*
 * Stand-in for the host platform's factory of the sync handler.
 */
package kd.bos.entitysync.service;

public class HanlderFactory {

    private static final Hanlder HANDLER = new Hanlder();

    private HanlderFactory() {
    }

    public static Hanlder getHandler() {
        return HANDLER;
    }
}
