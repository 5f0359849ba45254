/*
 * Exercises the OpenAPI endpoints end to end: an example API host and a node monitor server start
 * once for the class, and most tests send JSON to an endpoint path over HTTP and read the JSON
 * reply. Before each test the two sync-config tables and the recorded host requests are emptied,
 * and the node list property is rebuilt around the monitor port. Tests seed rows straight through
 * DB, then check the reply's status, errorCode and data, and what the endpoint wrote to the tables
 * or recorded as host requests. Tests that set system properties clear them again at their end.
 */
package kd.bos.cbs.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cbs.openapi.monitor.MonitorOpenAPIExecutionException;
import kd.bos.cbs.openapi.monitor.webnodeservice.WebNodeHttpPoolStatusQuery;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.eye.server.NodeMonitorServer;
import kd.bos.ha.manager.ServerManager;
import kd.bos.host.FormHost;
import kd.bos.openapi.host.ExampleApiHost;

/** The OpenAPI endpoints, called over HTTP through the example API host. */
class OpenApiTest {

    /**
     * Shared by every test: both servers live from start to stop, and one client sends all
     * requests.
     */
    private static final ExampleApiHost HOST = new ExampleApiHost();
    private static final NodeMonitorServer NODE = new NodeMonitorServer();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Filled by start; call builds its URLs from port, and clean writes nodePort into the node
     * list.
     */
    private static int port;
    private static int nodePort;

    @BeforeAll
    static void start() throws Exception {
        // The ports these calls return are the ones call and the node list use.
        port = HOST.start(0);
        nodePort = NODE.start(0);
    }

    @AfterAll
    static void stop() {
        HOST.stop();
        NODE.stop();
    }

    @BeforeEach
    void clean() {
        // Emptied before each test so counts and lookups see only the rows that test inserts; the
        // host requests live on the base route, the sync configs on basedata.
        DB.execute(DBRoute.basedata, "delete from t_cbs_tablesyncconfig");
        DB.execute(DBRoute.basedata, "delete from t_cbs_entitysyncconfig");
        DB.execute(DBRoute.base, "delete from t_host_request");
        // Set here rather than once because nodePort is known only after start: node w1 is the web
        // node, b1 is not, and both answer on nodePort, which the service-list test expects back
        // as monitorPort.
        System.setProperty("mservice.nodes", "[{appName:'web',instanceId:'w1',ip:'127.0.0.1',monitorPort:" + nodePort
            + ",webNode:true},{appName:'biz',instanceId:'b1',ip:'127.0.0.1',monitorPort:" + nodePort + "}]");
    }

    /**
     * A null body sends a GET, any other body a POST of its JSON text, with the user id as a
     * header. Business errors arrive in the JSON body, so the HTTP status must still be 200; on
     * failure the assertion shows the body.
     */
    static JSONObject call(String method, String path, Object body, long user) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .header("userId", String.valueOf(user));
        request = body == null ? request.GET()
            : request.POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body)));
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return JSON.parseObject(response.body());
    }

    /**
     * JSON.parse turns the tests' shorthand (single quotes, unquoted keys) into an object, which
     * call then writes out again as standard JSON; user 0 is the caller the other tests expect to
     * be let through.
     */
    static JSONObject post(String path, String body) throws Exception {
        return call("POST", path, JSON.parse(body), 0);
    }

    /**
     * The caller picks the id; the update time is always the epoch.
     */
    static void insertTableSync(long id, String table, String status, String target, String source, int retry) {
        DB.execute(DBRoute.basedata, "insert into t_cbs_tablesyncconfig(fid,ftable,fsyncstatus,ftargetroute,"
            + "fsourceroute,fretrycount,fupdatetime) values(?,?,?,?,?,?,?)",
            new Object[] {id, table, status, target, source, retry, new Date(0)});
    }

    /**
     * The recorded payloads of one action, in id order, so a test can compare them as a list.
     */
    static List<String> requests(String action) {
        return DB.query(DBRoute.base, "select fdata from t_host_request where faction = ? order by fid",
            new Object[] {action}, rs -> {
                List<String> rows = new java.util.ArrayList<>();
                while (rs.next()) {
                    rows.add(rs.getString(1));
                }
                return rows;
            });
    }

    @Test
    void tableSyncQueryAnswersTheRowsOfTheTablesOnTheTarget() throws Exception {
        insertTableSync(1, "t_a", "RUNNING", "fi", "sys", 0);
        // Same table on another target: the query for fi must leave this row out, giving two rows.
        insertTableSync(2, "t_a", "RUNNING", "scm", "sys", 0);
        insertTableSync(3, "t_b", "FAIL", "fi", "sys", 2);
        JSONObject result = post("/cbs_tablesync_config/tablesyncQuery", "{tables:['t_a','t_b'],targetroute:'fi'}");
        assertTrue(result.getBooleanValue("status"));
        JSONArray rows = result.getJSONArray("data");
        assertEquals(2, rows.size());
        assertEquals(JSON.parse("{table:'t_b',syncstatus:'FAIL',targetRoute:'fi',sourceRoute:'sys',retrycount:2}"),
            rows.stream().filter(r -> "t_b".equals(((JSONObject) r).get("table"))).findFirst().get());

        // An empty table list answers 610, a blank target route 601.
        assertEquals("610", post("/cbs_tablesync_config/tablesyncQuery", "{tables:[],targetroute:'fi'}").get("errorCode"));
        assertEquals("601", post("/cbs_tablesync_config/tablesyncQuery", "{tables:['t_a'],targetroute:' '}").get("errorCode"));
    }

    @Test
    void tableSyncDeleteRemovesTheRowsOfTheTablesOnTheTarget() throws Exception {
        insertTableSync(1, "t_a", "RUNNING", "fi", "sys", 0);
        insertTableSync(2, "t_a", "RUNNING", "scm", "sys", 0);
        assertTrue(post("/cbs_tablesync_config/tablesyncDelete", "{tables:['t_a'],targetroute:'fi'}").getBooleanValue("status"));
        // Only the fi row of t_a goes; the scm row of the same table stays.
        assertEquals(List.of("scm"), DB.query(DBRoute.basedata, "select ftargetroute from t_cbs_tablesyncconfig",
            rs -> rs.next() ? List.of(rs.getString(1)) : List.of()));
    }

    @Test
    void tableSyncSaveInsertsRearmsAndRefusesByStoredStatus() throws Exception {
        // Three cases in one save: this table has a FAIL row with retries, the next a RUNNING row,
        // and t_cbs_tablesyncconfig has none.
        insertTableSync(1, "t_cbs_entitysyncconfig", "FAIL", "fi", "sys", 5);
        insertTableSync(2, "t_meta_objecttyperef", "RUNNING", "fi", "sys", 0);
        JSONObject result = post("/cbs_tablesync_config/tablesyncSave", "{data:["
            + "{table:'t_cbs_tablesyncconfig',sourceRoute:'sys',targetRoute:'fi'},"
            + "{table:'t_cbs_entitysyncconfig',sourceRoute:'sys',targetRoute:'fi'},"
            + "{table:'t_meta_objecttyperef',sourceRoute:'sys',targetRoute:'fi'}]}");
        assertFalse(result.getBooleanValue("status"));
        assertEquals("614", result.get("errorCode"));
        JSONObject data = result.getJSONObject("data");
        assertEquals(1, data.getIntValue("failcount"));
        assertEquals(3, data.getJSONArray("rows").size());
        // Ordered by table: the FAIL row is reset to PREPARE:0, the new row is inserted as
        // PREPARE:0, and the RUNNING row is left as it was; that refused entry is the one failure,
        // so the reply carries 614 while still listing all three rows.
        assertEquals(List.of("PREPARE:0", "PREPARE:0", "RUNNING:0"), DB.query(DBRoute.basedata,
            "select fsyncstatus, fretrycount from t_cbs_tablesyncconfig order by ftable", rs -> {
                List<String> rows = new java.util.ArrayList<>();
                while (rs.next()) {
                    rows.add(rs.getString(1) + ":" + rs.getInt(2));
                }
                return rows;
            }));
        // The routes of the saved entries were recorded once each for connections, and the source
        // once for the scheme.
        assertEquals(List.of("[\"fi\",\"sys\"]"), requests("addConn"));
        assertEquals(List.of("[\"sys\"]"), requests("addScheme"));
        assertEquals(3, FormHost.openList("cbs_tablesync_config").getBillList().getRows().stream()
            .map(r -> r.getString("table")).distinct().count());
    }

    @Test
    void tableSyncSaveMatchesEachSourceToItsOwnRow() throws Exception {
        String entries = "{data:[{table:'t_cbs_entitysyncconfig',sourceRoute:'sys',targetRoute:'fi'},"
            + "{table:'t_cbs_entitysyncconfig',sourceRoute:'scm',targetRoute:'fi'}]}";
        // Both entries are new, so both are inserted and the save succeeds.
        assertTrue(post("/cbs_tablesync_config/tablesyncSave", entries).getBooleanValue("status"));
        DB.execute(DBRoute.basedata, "update t_cbs_tablesyncconfig set fsyncstatus = 'FAIL', fretrycount = 5 "
            + "where fsourceroute = 'scm'");
        // Now the sys row is still PREPARE and the scm row FAIL: only sys is refused, and
        // afterwards no row is left outside PREPARE, so the scm row was reset by its own status.
        JSONObject again = post("/cbs_tablesync_config/tablesyncSave", entries).getJSONObject("data");
        assertEquals(1, again.getIntValue("failcount"));
        assertEquals("sys", again.getJSONArray("rows").getJSONObject(0).get("sourceRoute"));
        assertEquals(0L, (long) DB.query(DBRoute.basedata, "select count(*) from t_cbs_tablesyncconfig where "
            + "fsyncstatus <> 'PREPARE'", rs -> rs.next() ? rs.getLong(1) : -1L));
    }

    @Test
    void tableSyncSaveChecksEachEntry() throws Exception {
        // The only seeded row; the last assertion checks that no entry added anything beside it.
        insertTableSync(1, "t_x", "RUNNING", "sys", "fi", 0);
        JSONObject result = post("/cbs_tablesync_config/tablesyncSave", "{data:["
            + "{table:' ',sourceRoute:'sys',targetRoute:'fi'},"
            + "{table:'t_a',sourceRoute:'',targetRoute:'fi'},"
            + "{table:'t_a',sourceRoute:'sys',targetRoute:null},"
            + "{table:'t_a',sourceRoute:'nowhere',targetRoute:'fi'},"
            + "{table:'t_a',sourceRoute:'sys',targetRoute:'nowhere'},"
            + "{table:'t_no_such_table',sourceRoute:'sys',targetRoute:'fi'},"
            + "{table:'T_NO_SUCH_TABLE',sourceRoute:'sys',targetRoute:'fi'},"
            + "{table:'t_missing',sourceRoute:'fi',targetRoute:'scm'}]}");
        JSONArray rows = result.getJSONObject("data").getJSONArray("rows");
        StringBuilder codes = new StringBuilder();
        rows.forEach(r -> codes.append(((JSONObject) r).getString("detailerrorcode")).append(' '));
        // Codes pair with the entries in order: blank table 610, empty source 611, null target
        // 601, unknown source 612, unknown target 602, the missing table 615, the same name in
        // capitals 606, and t_missing from fi to scm 613; the reply's errorCode equals the first
        // entry's.
        assertEquals("610 611 601 612 602 615 606 613 ", codes.toString());
        assertEquals(8, result.getJSONObject("data").getIntValue("failcount"));
        assertEquals("610", result.get("errorCode"));
        assertEquals(0L, (long) DB.query(DBRoute.basedata, "select count(*) from t_cbs_tablesyncconfig where fid <> 1",
            rs -> rs.next() ? rs.getLong(1) : -1L));
        assertEquals("610", post("/cbs_tablesync_config/tablesyncSave", "{data:[]}").get("errorCode"));
    }

    @Test
    void entitySyncQueryAnswersEachEntityAndItsBaseData() throws Exception {
        DB.execute(DBRoute.meta, "delete from t_meta_objecttyperef");
        // References sal_order to bd_customer, and bd_customer to bos_user, so one requested
        // entity reaches two more.
        DB.execute(DBRoute.meta, "insert into t_meta_objecttyperef values ('sal_order','bd_customer'),"
            + "('bd_customer','bos_user')");
        // bos_user gets no config row, which the query must report rather than skip.
        DB.execute(DBRoute.basedata, "insert into t_cbs_entitysyncconfig(fid,fentitynumber,fsyncstatus,ferrormsg,"
            + "ftargetroute) values (1,'sal_order','FAIL','x','fi'),(2,'bd_customer','FAIL','broken','fi')");
        JSONObject result = post("/cbs_entitysync_config/entitysyncQuery",
            "{data:{entitynumber:['sal_order'],targetroute:'fi'},pageNo:1,pageSize:20}");
        JSONArray rows = result.getJSONObject("data").getJSONArray("rows");
        assertEquals(3, rows.size());
        assertEquals(JSON.parse("{entitynumber_id:'sal_order',syncstatus:'FAIL',targetRoute:'fi',message:'x'}"),
            rows.get(0));
        // The requested entity comes first; the order of the two reached entities is not fixed, so
        // the test finds each by its number.
        JSONObject baseData = rows.getJSONObject(1).getString("entitynumber_id").equals("bd_customer")
            ? rows.getJSONObject(1) : rows.getJSONObject(2);
        assertEquals("broken", baseData.get("message"));
        JSONObject missing = rows.getJSONObject(1) == baseData ? rows.getJSONObject(2) : rows.getJSONObject(1);
        assertEquals("FAIL", missing.get("syncstatus"));
        // The entity without a config is answered as FAIL with the missing-config message.
        assertEquals("实体标识为\"bos_user\"，目标库为\"fi\"的同步配置在表中不存在。", missing.get("message"));

        JSONObject secondPage = post("/cbs_entitysync_config/entitysyncQuery",
            "{data:{entitynumber:['sal_order'],targetroute:'fi'},pageNo:2,pageSize:1}");
        // With one row a page, the second page holds exactly one row whose message is not the
        // missing-config text.
        assertEquals(1, secondPage.getJSONObject("data").getJSONArray("rows").stream()
            .filter(r -> !((JSONObject) r).getString("message").endsWith("不存在。")).count());
    }

    @Test
    void entitySyncQueryChecksTheRequest() throws Exception {
        String path = "/cbs_entitysync_config/entitysyncQuery";
        // No data answers 607, no pageNo 608, no pageSize 609, no entity numbers 600, a blank
        // target route 601.
        assertEquals("607", post(path, "{pageNo:1,pageSize:1}").get("errorCode"));
        assertEquals("608", post(path, "{data:{entitynumber:['a'],targetroute:'fi'},pageSize:1}").get("errorCode"));
        assertEquals("609", post(path, "{data:{entitynumber:['a'],targetroute:'fi'},pageNo:1}").get("errorCode"));
        assertEquals("600", post(path, "{data:{entitynumber:[],targetroute:'fi'},pageNo:1,pageSize:1}").get("errorCode"));
        assertEquals("601", post(path, "{data:{entitynumber:['a'],targetroute:' '},pageNo:1,pageSize:1}").get("errorCode"));
    }

    @Test
    void fileServiceHealthIsUpOnlyWhenTheServiceAnswers() throws Exception {
        // With no fileserver property the service is DOWN and the reason names the property; with
        // it set the reply is UP without a reason. The property is cleared again so later tests
        // start without it.
        System.clearProperty("fileserver");
        JSONObject down = call("GET", "/fileservice/health", null, 0).getJSONObject("data");
        assertEquals("DOWN", down.get("status"));
        assertTrue(down.getString("reason").contains("fileserver"));
        System.setProperty("fileserver", "http://127.0.0.1:8100/fileserver");
        JSONObject up = call("GET", "/fileservice/health", null, 0).getJSONObject("data");
        assertEquals("UP", up.get("status"));
        assertFalse(up.containsKey("reason"));
        System.clearProperty("fileserver");
    }

    @Test
    void serviceListReadsWhitelistedPropertiesFromEachNode() throws Exception {
        JSONObject all = post("/webNodeService/getServiceList", "{}");
        // Without properties both nodes of the list are answered.
        assertEquals(2, all.getJSONObject("data").getJSONArray("serviceInfoList").size());

        JSONObject result = post("/webNodeService/getServiceList", "{properties:'java.version,user.home'}");
        JSONArray nodes = result.getJSONObject("data").getJSONArray("serviceInfoList");
        assertEquals(2, nodes.size());
        JSONObject node = nodes.getJSONObject(0);
        assertEquals(String.valueOf(nodePort), node.getJSONObject("serviceInfo").get("monitorPort"));
        // Of the two property names asked for, only java.version comes back, so user.home is left
        // out.
        assertEquals(JSON.parse("[{key:'java.version',value:'" + System.getProperty("java.version") + "'}]"),
            node.get("properties"));

        // The same call as user 1 is refused with OAM-10001.
        assertEquals("OAM-10001", call("POST", "/webNodeService/getServiceList", JSON.parse("{}"), 1).get("errorCode"));
    }

    @Test
    void gracefulRestartIsForwardedToTheCurrentWebNode() throws Exception {
        // The current instance is the web node w1: restarting its own app is refused with
        // OAM-10003 and nothing is recorded.
        System.setProperty("instance.id", "w1");
        assertEquals("OAM-10003", post("/webNodeService/gracefulRestart", "{selectAppNames:['web']}").get("errorCode"));
        assertTrue(requests("gracefulRestart").isEmpty());

        JSONObject result = post("/webNodeService/gracefulRestart",
            "{selectAppNames:['biz'],parallelType:1,restartType:2,customWaitTime:30}");
        assertTrue(result.getBooleanValue("status"), result.toJSONString());
        // Any other app is forwarded as one recorded request: the parameters as sent, plus action
        // rollingRestart.
        assertEquals(JSON.parse("{selectAppNames:['biz'],parallelType:1,restartType:2,customWaitTime:30,"
            + "action:'rollingRestart'}"), JSON.parse(requests("gracefulRestart").get(0)));

        // From b1, which is not a web node, the restart is refused with OAM-10002.
        System.setProperty("instance.id", "b1");
        assertEquals("OAM-10002", post("/webNodeService/gracefulRestart", "{selectAppNames:['biz']}").get("errorCode"));
        System.clearProperty("instance.id");
    }

    @Test
    void httpPoolStatusCountsBusyWorkers() throws Exception {
        ServerManager manager = new ServerManager();
        // A manager that was never started has no pool to read, so the query fails with OAM-10001.
        MonitorOpenAPIExecutionException notStarted = org.junit.jupiter.api.Assertions.assertThrows(
            MonitorOpenAPIExecutionException.class, () -> new WebNodeHttpPoolStatusQuery(manager).getStatus());
        assertEquals("OAM-10001", notStarted.getErrorCode());

        ThreadPoolExecutor pool = manager.start(2);
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The task signals that it runs and then waits, so exactly one of the two workers is busy
        // while the status is read.
        pool.submit(() -> {
            started.countDown();
            release.await();
            return null;
        });
        started.await();
        assertEquals(1, new WebNodeHttpPoolStatusQuery(manager).getStatus().getActive());
        // Releasing the task before shutdown lets the worker finish, so the pool can stop.
        release.countDown();
        pool.shutdown();
    }
}
