/*
 * Stand-in for the host platform's transaction handle: one JDBC connection per route, with
 * auto-commit off, committed on close unless markRollback was called.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private final TXHandle outer;
    private final Map<DBRoute, Connection> connections = new LinkedHashMap<>();
    private boolean rollback;

    TXHandle() {
        this.outer = CURRENT.get();
        CURRENT.set(this);
    }

    public static TXHandle current() {
        return CURRENT.get();
    }

    public Connection connection(DBRoute route) throws SQLException {
        Connection conn = connections.get(route);
        if (conn == null) {
            conn = DB.connect(route);
            conn.setAutoCommit(false);
            connections.put(route, conn);
        }
        return conn;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        CURRENT.set(outer);
        try {
            for (Connection conn : connections.values()) {
                if (rollback) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.close();
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }
}
