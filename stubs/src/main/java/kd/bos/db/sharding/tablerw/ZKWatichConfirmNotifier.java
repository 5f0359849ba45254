/*
 * Stand-in for the host platform's answer to a read/write mark confirmation: whether every node
 * confirmed the mark.
 */
package kd.bos.db.sharding.tablerw;

public class ZKWatichConfirmNotifier {

    private final boolean confirmAll;

    ZKWatichConfirmNotifier(boolean confirmAll) {
        this.confirmAll = confirmAll;
    }

    public boolean isConfirmAll() {
        return confirmAll;
    }
}
