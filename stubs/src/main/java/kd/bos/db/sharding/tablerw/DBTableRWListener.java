/*
 * Stand-in for the host platform's listener of a table's read/write state. currentKey issues the
 * mark of a new read/write state of the table (table, tag, readable, writable and a new sequence
 * number) and keeps it, as every node of this one-node cluster applies it at once.
 */
package kd.bos.db.sharding.tablerw;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.id.ID;

public class DBTableRWListener {

    static final Set<String> APPLIED = ConcurrentHashMap.newKeySet();

    private DBTableRWListener() {
    }

    public static String currentKey(String table, boolean readable, boolean writable, String tag) {
        String key = table + ":" + tag + ":" + (readable ? "r" : "-") + (writable ? "w" : "-") + ":" + ID.genLongId();
        APPLIED.add(key);
        return key;
    }
}
