/*
 * Tests of the data-sync monitor, opened and used as its user does: the config and destination
 * grid, the sync status and its drill-down, the broker's queues, the exception and log searches,
 * and the consistency checks and repairs.
 */
package kd.bos.cbs.plugin.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.impl.NetworkConnection;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;

class DtsMonitorPluginTest {

    /**
     * The test entity whose configs, source objects and destination documents every test creates.
     */
    static final String ENTITY = "dts_test_doc";
    /**
     * Every system property a test may set. clearSettings clears each one after every test so that
     * no setting carries into the next.
     */
    static final String[] SETTINGS = {"dts.destination.fulltext.r1", "dts.accounts", "dts.master", "mq.server",
        "mq.server.base", "dts.mq.queues"};
    /**
     * Static so that destinationUp can start it and clearSettings stop it. At most one server runs
     * per test.
     */
    private static HttpServer destination;

    @BeforeEach
    void setUp() {
        // Tables are emptied before each test, so each one starts from no rows whatever the
        // previous test left.
        reset();
    }

    @AfterEach
    void tearDown() throws IOException {
        clearSettings();
    }

    static void reset() {
        // Only the dts rows of t_host_request are removed, leaving other services' requests alone.
        // The test entity's objects are then deleted by every current key.
        for (String table : new String[] {"t_dts_datasyncconfig", "t_dts_check_record", "t_dts_status", "t_dts_exception", "t_dts_log", "t_dts_destination_doc"}) {
            DB.execute(DBRoute.base, "delete from " + table);
        }
        DB.execute(DBRoute.base, "delete from t_host_request where fservice = 'dts'");
        EntityStore.delete(ENTITY, EntityStore.all(ENTITY).stream().map(DynamicObject::getPkValue).toArray());
    }

    static void clearSettings() throws IOException {
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
        // Stopping with no delay and nulling the field lets the next destinationUp start a fresh
        // server.
        if (destination != null) {
            destination.stop(0);
            destination = null;
        }
    }

    /** An enabled (or not) full-text sync config of the test entity in region r1. */
    static void config(long id, boolean enable) {
        // Business type quicksearch, destination type fulltext, region r1 and mapping rule "rule".
        // Enable is stored as the string "1" or "0".
        DB.execute(DBRoute.basedata, "insert into T_DTS_DATASYNCCONFIG(fid, fentitynumber, fbusinesstype, fdestinationtype, fregion, fenable, fmappingrule) values (?, ?, 'quicksearch', 'fulltext', 'r1', ?, 'rule')",
            new Object[] {id, ENTITY, enable ? "1" : "0"});
    }

    static void record(long id, long configId, int status) {
        // A record starts with result 'old' and the current time. Across the tests, status 1
        // blocks as checking, 4 as repairing, 2 and 3 follow a check, and 6 and 7 follow a repair.
        DB.execute(DBRoute.basedata, "insert into t_dts_check_record(fid, fdts_config_id, fcheck_result, fstatus, fcheck_time) values (?, ?, 'old', ?, now())",
            new Object[] {id, configId, status});
    }

    /** The region's destination is up: a server on loopback that its checker can reach. */
    static void destinationUp() throws IOException {
        // Port 0 takes a free port. The server registers no contexts and only needs to accept
        // connections. Its port is put into the r1 fulltext destination property.
        destination = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        destination.start();
        System.setProperty("dts.destination.fulltext.r1", "127.0.0.1:" + destination.getAddress().getPort());
    }

    /** Source objects of the test entity, and the documents the destination holds. */
    static List<String> documents(int sourceCount, String... destinationKeys) {
        // Saves sourceCount objects numbered B0, B1 and so on, and inserts each destination key as
        // an r1 document. For example, documents(3, "stale") gives 3 source objects and 1 extra
        // document.
        DynamicObject[] objects = new DynamicObject[sourceCount];
        for (int i = 0; i < sourceCount; i++) {
            objects[i] = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
            objects[i].set("billno", "B" + i);
        }
        EntityStore.save(objects);
        for (String key : destinationKeys) {
            DB.execute(DBRoute.base, "insert into t_dts_destination_doc values ('fulltext', 'r1', ?, ?)", new Object[] {ENTITY, key});
        }
        // The saved keys are returned sorted as strings, the same order the repair assertion reads
        // fpk back in.
        return Arrays.stream(objects).map(o -> String.valueOf(o.getPkValue())).sorted().collect(Collectors.toList());
    }

    static Object[] checkRecord(long configId) {
        // Status and result of the config's check record, or null if the config has none.
        return DB.query(DBRoute.basedata, "select fstatus, fcheck_result from t_dts_check_record where fdts_config_id = ?", new Object[] {configId},
            rs -> rs.next() ? new Object[] {rs.getInt(1), rs.getString(2)} : null);
    }

    static List<String> strings(String sql) {
        return DB.query(DBRoute.base, sql, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
    }

    static int count(String sql) {
        // Returns 0 when the query gives no row.
        return DB.query(DBRoute.base, sql, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /** Waits for the check and repair tasks that were handed to the pool. */
    static void awaitWork() throws InterruptedException {
        // Joins every live thread whose name starts with Dts-Config, at most ten seconds each.
        // Threads already finished are not in the map and need no wait.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Dts-Config")) {
                thread.join(10000);
            }
        }
    }

    private static FormView open() {
        return FormHost.openForm("dts_monitor");
    }

    private static void selectTab(FormView view, String tab) {
        view.<Tab>getControl("tabap").select(tab);
    }

    private static void click(FormView view, String toolbar, String item) {
        view.<Toolbar>getControl(toolbar).itemClick(item);
    }

    private static DynamicObjectCollection rows(FormView view, String entry) {
        return view.getModel().getEntryEntity(entry);
    }

    private static List<String> column(FormView view, String entry, String field) {
        return rows(view, entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    private static String lastTip(FormView view) {
        // The newest tip, or null when none has been shown.
        List<String> tips = view.getMessages("tip");
        return tips.isEmpty() ? null : tips.get(tips.size() - 1);
    }

    @Test
    void openingShowsEachConfigWithItsDestinationStatusAndRefreshReloads() throws IOException {
        // Only region r1 gets an address. Config 2, with regions r2,r3 and no address, is expected
        // to show as abnormal with a no-address description.
        destinationUp();
        config(1, true);
        // Config 2 is inserted with every column by position: disabled, with mapping rule rule2.
        DB.execute(DBRoute.basedata, "insert into T_DTS_DATASYNCCONFIG values (2, ?, 'quicksearch', 'fulltext', 'r2,r3', '0', 'rule2')", new Object[] {ENTITY});
        FormView view = open();

        DynamicObjectCollection rows = rows(view, "entryentity_addr_status");
        assertEquals(2, rows.size());
        DynamicObject up = rows.get(0);
        // The row shows entity number and name, the destination type's display name, business
        // type, regions, yes for enabled, normal status, mapping rule and seq 1.
        assertEquals(List.of(ENTITY, "同步测试单", "全文检索", "quicksearch", "r1", "是", "正常", "rule", 1),
            List.of(up.get("entitynumber"), up.get("entityname"), up.get("destinationtype_name"), up.get("businesstype"), up.get("regions"), up.get("enable"), up.get("regionstatus"), up.get("mappingrule"), up.get("seq")));
        DynamicObject down = rows.get(1);
        // The comma-separated regions are shown joined without the comma.
        assertEquals(List.of("r2r3", "否", "异常"), List.of(down.get("regions"), down.get("enable"), down.get("regionstatus")));
        assertTrue(down.getString("regionstatusdesc").startsWith("No address is configured for destination fulltext"));

        EntryGrid grid = view.getControl("entryentity_addr_status");
        // A grid filter on enable is set before refresh. After config 3 is added, refresh reloads
        // all three rows with seq 1 to 3, keeps the filter item and marks the entry as updated.
        grid.filter(List.of(new EntryFilterItemInfo("enable", "=", "是")));
        config(3, true);
        click(view, "toolbarap_addr_status", "reflush_addr_status");
        assertEquals(List.of(1, 2, 3), column(view, "entryentity_addr_status", "seq").stream().map(Integer::valueOf).collect(Collectors.toList()));
        assertEquals("enable", grid.getEntryQueryParam().getFilterItems().get(0).getPropName());
        assertTrue(view.getUpdatedKeys().contains("entryentity_addr_status"));
    }

    @Test
    void syncStatusRowsOpenTheirDetailForms() {
        // One successful sync status row. Its stored timestamp is expected back in the row as an
        // equal Date.
        DB.execute(DBRoute.base, "insert into t_dts_status values (?, 'fulltext', 'r1', 'quicksearch', 'success', ?)",
            new Object[] {ENTITY, Timestamp.from(Instant.parse("2024-05-01T08:30:00Z"))});
        FormView view = open();
        selectTab(view, "tab_status_list");

        DynamicObject row = rows(view, "entryentity_status_list").get(0);
        assertEquals(List.of(ENTITY, "同步测试单", "全文检索", "r1", "quicksearch", "成功", "查看详情"), List.of(row.get("entity_number"),
            row.get("entity_name"), row.get("destination_type_name"), row.get("region"), row.get("business_type"), row.get("dts_status_description"), row.get("dts_tps")));
        assertEquals(Date.from(Instant.parse("2024-05-01T08:30:00Z")), row.get("dts_timestap"));

        EntryGrid grid = view.getControl("entryentity_status_list");
        // The entity number link opens the status detail form and the tps link opens the tps
        // detail form. Both are modal and receive entity number, destination type, region and
        // business type.
        grid.hyperLinkClick("entity_number", 0);
        grid.hyperLinkClick("dts_tps", 0);
        List<FormShowParameter> shown = view.getShownForms();
        assertEquals(List.of("dts_status_detail", "dts_tps_detail"), shown.stream().map(FormShowParameter::getFormId).collect(Collectors.toList()));
        for (FormShowParameter form : shown) {
            assertEquals(ShowType.Modal, form.getOpenStyle().getShowType());
            assertEquals(List.of(ENTITY, "fulltext", "r1", "quicksearch"), List.of(form.getCustomParam("entity_number"),
                form.getCustomParam("destination_type"), form.getCustomParam("region"), form.getCustomParam("business_type")));
            // Opening each shown form with the monitor as parent checks that the entity number
            // reaches the form.
            assertEquals(ENTITY, FormHost.open(form, view).getFormShowParameter().getCustomParam("entity_number"));
        }
    }

    /**
     * Calls the broker's management HTTP API over HTTP/1.1 with basic authentication and returns
     * the response body. Every method sends a string body, empty for GET and DELETE.
     */
    private static String management(String method, String path, String body) throws Exception {
        String auth = Base64.getEncoder().encodeToString("guest:guest".getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:15672/api/" + path)).header("Authorization", "Basic " + auth)
            .header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Whether the broker's statistics show the queue's two unacknowledged messages and its consumer's channel. */
    private static boolean brokerReportsConsumer() throws Exception {
        // Polls the queue's statistics until they show two messages, both unacknowledged, and a
        // consumer whose channel details are an object.
        JSONObject queue = JSON.parseObject(management("GET", "queues/dts_test/dts.monitor_test", ""));
        JSONArray consumers = queue.getJSONArray("consumer_details");
        return queue.getIntValue("messages_unacknowledged") == 2 && queue.getIntValue("messages") == 2 && consumers != null
            && !consumers.isEmpty() && consumers.getJSONObject(0).get("channel_details") instanceof Map;
    }

    @Test
    void queueDepthAndConsumersComeFromTheBroker() throws Exception {
        // Creates the dts_test vhost and grants permissions on it. The queue is deleted and
        // recreated non-durable, so no earlier messages remain, and two messages are published
        // through the default exchange.
        management("PUT", "vhosts/dts_test", "");
        management("PUT", "permissions/dts_test/guest", "{\"configure\":\".*\",\"write\":\".*\",\"read\":\".*\"}");
        management("DELETE", "queues/dts_test/dts.monitor_test", "");
        management("PUT", "queues/dts_test/dts.monitor_test", "{\"durable\":false}");
        for (int i = 0; i < 2; i++) {
            management("POST", "exchanges/dts_test/amq.default/publish", "{\"properties\":{},\"routing_key\":\"dts.monitor_test\",\"payload\":\"m\",\"payload_encoding\":\"string\"}");
        }
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setVirtualHost("dts_test");
        // mq.server gives the broker as newline-separated key=value lines. dts.mq.queues lists
        // queue names without the dts. prefix that the monitor shows.
        System.setProperty("mq.server", "type=rabbitmq\nhost=127.0.0.1\nuser=guest\npassword=guest\nvhost=dts_test\nwebport=15672");
        System.setProperty("dts.mq.queues", "monitor_test,monitor_none");
        try (Connection connection = factory.newConnection()) {
            Channel channel = connection.createChannel();
            // With autoAck false, both delivered messages stay unacknowledged, so the monitor
            // should show total 2, ready 0 and unacknowledged 2.
            channel.basicConsume("dts.monitor_test", false, "monitor-consumer", new DefaultConsumer(channel));
            // Waits up to 60 polls of half a second each for the broker's statistics before
            // opening the monitor.
            for (int i = 0; i < 60 && !brokerReportsConsumer(); i++) {
                Thread.sleep(500);
            }
            FormView view = open();
            selectTab(view, "tab_mq_list");
            click(view, "toolbarap_MQ_INFO", "reflush_mq_info");
            DynamicObjectCollection rows = rows(view, "entryentity_mq_list");
            // The consumer column joins the client's address and local port with the consumer tag.
            // The queue monitor_none is never created, so it shows the placeholder consumer and
            // total 0.
            assertEquals(List.of("dts.monitor_test", "dts_test", "127.0.0.1:" + ((NetworkConnection) connection).getLocalPort() + "@monitor-consumer", 2, 0, 2),
                List.of(rows.get(0).get("queuename"), rows.get(0).get("vhost"), rows.get(0).get("consumer"), rows.get(0).get("total"), rows.get(0).get("ready"), rows.get(0).get("unacknowledged")));
            assertEquals(List.of("dts.monitor_none", "无", 0), List.of(rows.get(1).get("queuename"), rows.get(1).get("consumer"), rows.get(1).get("total")));
        } finally {
            // The queue is deleted even when an assertion above fails.
            management("DELETE", "queues/dts_test/dts.monitor_test", "");
        }
    }

    @Test
    void brokersOtherThanRabbitMqAreRefused() {
        // Selecting the tab reads mq.server.base, and a kafka type gives its refusal tip. Once it
        // is cleared, mq.server with rocketmq is refused on refresh and no rows load.
        System.setProperty("mq.server.base", "type=kafka");
        FormView view = open();
        selectTab(view, "tab_mq_list");
        assertEquals("kafka 暂不支持。", lastTip(view));

        System.clearProperty("mq.server.base");
        System.setProperty("mq.server", "type=rocketmq");
        click(view, "toolbarap_MQ_INFO", "reflush_mq_info");
        assertEquals("暂不支持RocketMQ。", lastTip(view));
        assertTrue(rows(view, "entryentity_mq_list").isEmpty());
    }

    private static void exception(String entity, String type, String time) {
        // Exception rows differ in entity, business type and time. The exception text is always
        // timeout.
        DB.execute(DBRoute.base, "insert into t_dts_exception values ('0', ?, 'fulltext', 'r1', ?, 'timeout', ?)",
            new Object[] {entity, type, Timestamp.from(Instant.parse(time))});
    }

    @Test
    void exceptionAndLogSearchesShowTheRowsOfTheChosenConditions() {
        config(1, true);
        // Two ENTITY rows fall on either side of the start date, and one row belongs to another
        // entity. Only the later ENTITY row matches both conditions.
        exception(ENTITY, "quicksearch", "2024-05-01T08:00:00Z");
        exception(ENTITY, "quicksearch", "2024-05-03T08:00:00Z");
        exception("other_entity", "other", "2024-05-02T08:00:00Z");
        DB.execute(DBRoute.base, "insert into t_dts_log values (?, 'fulltext', 'quicksearch', 'sync', 'save', 3, 'SUCCESS', null, ?)",
            new Object[] {ENTITY, Timestamp.from(Instant.parse("2024-05-01T08:00:00Z"))});
        FormView view = open();
        view.getModel().setValue("combofield_exc", ENTITY);
        view.getModel().setValue("exc_data_range_start", Date.from(Instant.parse("2024-05-02T00:00:00Z")));
        click(view, "toolbarap_exc_info", "search_exc_info");

        DynamicObjectCollection rows = rows(view, "entryentity_exc_list");
        assertEquals(1, rows.getRowCount());
        DynamicObject row = rows.get(0);
        assertEquals(List.of(ENTITY, "同步测试单", "全文检索", "r1", "quicksearch", "timeout"), List.of(row.get("exc_entity_number"),
            row.get("exc_entity_name"), row.get("exc_destination_type"), row.get("exc_region"), row.get("exc_businesstype"), row.get("dts_exception")));
        // The entity combo lists only entities that have a config, so other_entity is absent. The
        // type combo lists only quicksearch.
        assertEquals(List.of(ENTITY), view.<ComboEdit>getControl("combofield_exc").getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals(List.of("quicksearch"), view.<ComboEdit>getControl("combofield_exc_type").getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));

        selectTab(view, "tab_log");
        assertEquals(List.of(ENTITY), view.<ComboEdit>getControl("combofield_log").getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        // A log search with no condition set gives the at-least-one-condition tip and loads
        // nothing. Setting the business type finds the row, with count 3 shown as text and SUCCESS
        // shown as its display text.
        click(view, "toolbarap_log_info", "search_log_info");
        assertEquals("请至少选择一项查询条件。", lastTip(view));
        assertTrue(rows(view, "entryentity_log_list").isEmpty());
        view.getModel().setValue("combofield_log_type", "quicksearch");
        click(view, "toolbarap_log_info", "search_log_info");
        DynamicObject log = rows(view, "entryentity_log_list").get(0);
        assertEquals(List.of(ENTITY, "quicksearch", "全文检索", "3", "sync", "save", "成功"), List.of(log.get("log_entity_number"), log.get("log_budinesstype"),
            log.get("log_destinationtype"), log.get("log_dts_count"), log.get("log_dts_logtype"), log.get("log_dts_optype"), log.get("log_dts_status")));
    }

    @Test
    void exceptionSearchLoadsEveryPageUpToTheCap() {
        List<Object[]> params = new ArrayList<>();
        Timestamp time = Timestamp.from(Instant.parse("2024-05-01T08:00:00Z"));
        // 3050 rows: the first 250 are quicksearch and 2800 are other, each with a distinct
        // message e0 to e3049, all inserted in one batch.
        for (int i = 0; i < 3050; i++) {
            params.add(new Object[] {i < 250 ? "quicksearch" : "other", "e" + i, time});
        }
        DB.executeBatch(DBRoute.base, "insert into t_dts_exception values ('0', '" + ENTITY + "', 'fulltext', 'r1', ?, ?, ?)", params);
        FormView view = open();
        view.getModel().setValue("combofield_exc_type", "quicksearch");
        click(view, "toolbarap_exc_info", "search_exc_info");
        // All 250 quicksearch rows load, with distinct messages, so the pages neither repeat nor
        // drop rows. The row count matches the list size.
        assertEquals(250, rows(view, "entryentity_exc_list").size());
        assertEquals(250, rows(view, "entryentity_exc_list").getRowCount());
        assertEquals(250, rows(view, "entryentity_exc_list").stream().map(r -> r.get("dts_exception")).distinct().count());

        // With the type cleared, selecting the tab reloads the list, and it stops at 3000 of the
        // 3050 rows.
        view.getModel().setValue("combofield_exc_type", null);
        selectTab(view, "tab_exception");
        assertEquals(3000, rows(view, "entryentity_exc_list").size());
        assertEquals(3000, rows(view, "entryentity_exc_list").getRowCount());
    }

    @Test
    void checkListShowsEnabledFullTextConfigsWithTheirRecords() {
        // Configs 1 and 2 are enabled and 3 is disabled. Only config 2 has a record, id 10 with
        // status 2.
        config(1, true);
        config(2, true);
        config(3, false);
        record(10, 2, 2);
        FormView view = open();
        selectTab(view, "tab_check_repair");

        DynamicObjectCollection rows = rows(view, "entryentity_check_list");
        // Disabled config 3 is left out. Config 1, having no record, shows record id 0 and no
        // check time; config 2 shows its record's fields.
        assertEquals(List.of(1L, 2L), rows.stream().map(r -> r.getLong("check_dts_id")).collect(Collectors.toList()));
        assertEquals(List.of(0L, 10L), rows.stream().map(r -> r.getLong("check_record_id")).collect(Collectors.toList()));
        assertNull(rows.get(0).get("check_time"));
        assertEquals(List.of(ENTITY, "同步测试单", "fulltext", "全文检索", "quicksearch", "r1", "old"), List.of(rows.get(1).get("check_entity_number"),
            rows.get(1).get("check_entity_name"), rows.get(1).get("check_destination_type"), rows.get(1).get("check_destination_name"),
            rows.get(1).get("check_business_type"), rows.get(1).get("check_region"), rows.get(1).get("check_result")));
        assertTrue(rows.get(1).get("check_time") instanceof Date);
    }

    /**
     * Opens a fresh monitor on the check tab with one row selected, so the grid reflects records
     * changed since the last open.
     */
    private static FormView checkList(int selectedRow) {
        FormView view = open();
        selectTab(view, "tab_check_repair");
        view.<EntryGrid>getControl("entryentity_check_list").selectRows(selectedRow);
        return view;
    }

    @Test
    void checkThenRepairBringTheDestinationInLine() throws Exception {
        // dts.accounts lets check and repair run. The refusal test shows that without it both fail
        // as sync not enabled.
        System.setProperty("dts.accounts", "0");
        destinationUp();
        config(1, true);
        // Three source objects and one stale destination document, so the destination lacks all
        // three and holds one extra.
        List<String> pks = documents(3, "stale");
        FormView view = checkList(0);
        // The row shows the checking text at once while the check runs in a Dts-Config thread.
        // Afterwards the record has status 2 and a result with the counts.
        click(view, "toolbarap_check", "check_config");
        assertEquals("数据一致性校验中", rows(view, "entryentity_check_list").get(0).get("check_result"));
        awaitWork();
        assertEquals(List.of(2, ENTITY + ": 3 in the source, 3 missing and 1 extra in the destination."), List.of(checkRecord(1)));

        view = checkList(0);
        // The row shows the repair-started text at once. Afterwards the record has status 6 and
        // the success text, and the destination holds exactly the three source keys, without the
        // stale one.
        click(view, "toolbarap_repair", "repair_config");
        assertEquals("数据修复开始", rows(view, "entryentity_check_list").get(0).get("check_result"));
        awaitWork();
        assertEquals(List.of(6, "修复成功"), List.of(checkRecord(1)));
        assertEquals(pks, strings("select fpk from t_dts_destination_doc order by fpk"));

        // A second check finds nothing missing or extra. The dts host request log is expected to
        // hold check, repair, check, check in id order.
        click(checkList(0), "toolbarap_check", "check_config");
        awaitWork();
        assertEquals(List.of(2, ENTITY + ": 3 in the source, 0 missing and 0 extra in the destination."), List.of(checkRecord(1)));
        assertEquals(List.of("check", "repair", "check", "check"), strings("select faction from t_host_request where fservice = 'dts' order by fid"));
    }

    @Test
    void checkAndRepairAreRefusedWhileTheyCannotRun() throws Exception {
        // Without dts.accounts, both check and repair are refused with error messages.
        config(1, true);
        config(2, true);
        FormView view = checkList(0);
        click(view, "toolbarap_check", "check_config");
        click(view, "toolbarap_repair", "repair_config");
        assertEquals(List.of("数据同步未启用,校验失败。", "数据同步未启用,修复失败。"), view.getMessages("error"));

        System.setProperty("dts.accounts", "0");
        view = open();
        selectTab(view, "tab_check_repair");
        // With no row selected, the check gives the select-one tip. Repair of a config that was
        // never checked is refused.
        click(view, "toolbarap_check", "check_config");
        assertEquals("请选择一条记录。", lastTip(view));
        view = checkList(0);
        click(view, "toolbarap_repair", "repair_config");
        assertEquals("需先进行数据一致性校验方可修复。", lastTip(view));

        // Record 10 of config 2 with status 1 blocks a new check, and also blocks repair of config
        // 2.
        record(10, 2, 1);
        click(view, "toolbarap_check", "check_config");
        assertEquals("已有正在校验中的任务,请稍候。", lastTip(view));
        view = checkList(1);
        click(view, "toolbarap_repair", "repair_config");
        assertEquals("数据正在一致性校验中,请稍后修复。", lastTip(view));

        // Status 4 on every record blocks a check of config 2 and any new repair.
        DB.execute(DBRoute.basedata, "update t_dts_check_record set fstatus = 4");
        click(view, "toolbarap_check", "check_config");
        assertEquals("该同步配置正在修复中,请稍后校验。", lastTip(view));
        click(view, "toolbarap_repair", "repair_config");
        assertEquals("已有正在修复中的任务,请稍候。", lastTip(view));
        // None of the refused actions created a record for config 1 or changed the status and
        // result of config 2's record.
        assertNull(checkRecord(1));
        assertEquals(List.of(4, "old"), List.of(checkRecord(2)));
    }

    @Test
    void checksAndRepairsRecordTheirFailureAndWaitForTheLock() throws Exception {
        // With no destination server, the check ends at status 3 and the repair at 7, each with
        // its failure text.
        System.setProperty("dts.accounts", "0");
        config(1, true);
        click(checkList(0), "toolbarap_check", "check_config");
        awaitWork();
        assertEquals(List.of(3, "校验失败,请重试"), List.of(checkRecord(1)));
        click(checkList(0), "toolbarap_repair", "repair_config");
        awaitWork();
        assertEquals(List.of(7, "数据修复失败"), List.of(checkRecord(1)));

        // While the test holds the check lock, the record is expected still at status 1 with the
        // checking text after awaitWork returns.
        DLock lock = DLock.create("/dlock/dts/monitor/config/check");
        assertTrue(lock.tryLock());
        try {
            click(checkList(0), "toolbarap_check", "check_config");
            awaitWork();
            assertEquals(List.of(1, "数据一致性校验中"), List.of(checkRecord(1)));
        } finally {
            lock.unlock();
        }
        // No documents reached the destination in any of these runs.
        assertEquals(0, count("select count(*) from t_dts_destination_doc"));
    }
}
