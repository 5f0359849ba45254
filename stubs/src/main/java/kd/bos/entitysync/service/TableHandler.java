/*
 * Stand-in for the host platform's table handler, which clears a sync's target tables for a full
 * resync. The sync engine is not rebuilt: each bill it is given is recorded as a host request.
 */
package kd.bos.entitysync.service;

public class TableHandler {

    public void reinitTable(Object bill) {
        Hanlder.record("reinitTable", bill, null);
    }
}
