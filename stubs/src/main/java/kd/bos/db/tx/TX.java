/*
 * Stand-in for the host platform's transaction entry point.
 */
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    /** Opens a new transaction on this thread; DB calls inside it share its connections. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    /** The tagged form of requiresNew: the tag names the caller and changes nothing here. */
    public static TXHandle requiresNew(String tag) {
        return new TXHandle();
    }
}
