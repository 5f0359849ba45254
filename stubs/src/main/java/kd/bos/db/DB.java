/*
 * Stand-in for the host platform's database access. Each route key is an in-memory H2 database;
 * a new one runs every schema script found under schema/ on the classpath. Statements run over
 * JDBC, inside the current TX when one is open. The host's forms that H2 lacks are turned into
 * H2's: the paging "select top n,m" into LIMIT/OFFSET, and "delete <table>" into "delete from".
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.ClassPath;
import kd.bos.id.ID;

public class DB {

    private static final Map<String, Boolean> CREATED = new ConcurrentHashMap<>();
    private static final Pattern DELETE = Pattern.compile("^(\\s*delete)\\s+(?!from\\b)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TOP = Pattern.compile("^(\\s*select\\s+)top\\s+(\\d+)\\s*(?:,\\s*(\\d+))?\\s+",
        Pattern.CASE_INSENSITIVE);

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, ListDataSet::of);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(route, conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(route, conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                return ps.execute();
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(route, conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(route, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(translate(sql))) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static List<String> getTables(DBRoute route) {
        return run(route, conn -> {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = conn.getMetaData().getTables(null, conn.getSchema(), null, new String[] {"TABLE"})) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME").toLowerCase(Locale.ENGLISH));
                }
            }
            return tables;
        });
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return getTables(route).contains(table.trim().toLowerCase(Locale.ENGLISH));
    }

    /** Whether the sharding service is on: the "xdb.enable" setting. */
    public static boolean isXDBEnable() {
        return Boolean.getBoolean("xdb.enable");
    }

    /**
     * Runs work with the sharding table manager's context set up for the route. The stand-in's
     * table manager finds each table's route itself, so the work just runs.
     */
    public static <T> T __setupExtContextForUsingXdbTableManager(DBRoute route, boolean readOnly, Callable<T> work)
        throws Exception {
        return work.call();
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    /** Opens a new connection to the route's database, creating its schema the first time. */
    public static Connection connect(DBRoute route) throws SQLException {
        String name = route.getRouteKey().toLowerCase(Locale.ENGLISH);
        Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + name
            + ";DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE", "sa", "");
        if (CREATED.putIfAbsent(name, Boolean.TRUE) == null) {
            try (Statement st = conn.createStatement()) {
                for (String script : schemaScripts()) {
                    st.execute(script);
                }
            } catch (IOException | URISyntaxException e) {
                throw new SQLException(e);
            }
        }
        return conn;
    }

    private interface Work<T> {
        T apply(Connection conn) throws Exception;
    }

    private static <T> T run(DBRoute route, Work<T> work) {
        TXHandle tx = TXHandle.current();
        try {
            if (tx != null) {
                return work.apply(tx.connection(route));
            }
            try (Connection conn = connect(route)) {
                return work.apply(conn);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(translate(sql));
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
                value = new java.sql.Timestamp(((java.util.Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    static String translate(String sql) {
        sql = DELETE.matcher(sql).replaceFirst("$1 from ");
        Matcher m = TOP.matcher(sql);
        if (!m.find()) {
            return sql;
        }
        String rest = sql.substring(m.end()).replaceAll(";\\s*$", "");
        return m.group(1) + rest + " LIMIT " + m.group(2) + (m.group(3) == null ? "" : " OFFSET " + m.group(3));
    }

    private static List<String> schemaScripts() throws IOException, URISyntaxException {
        List<String> scripts = new ArrayList<>();
        for (String name : ClassPath.list("schema", ".sql")) {
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream(name)) {
                scripts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        List<String> statements = new ArrayList<>();
        for (String script : scripts) {
            for (String statement : script.split(";\\s*(\\r?\\n|$)")) {
                if (!statement.isBlank()) {
                    statements.add(statement);
                }
            }
        }
        return statements;
    }
}
