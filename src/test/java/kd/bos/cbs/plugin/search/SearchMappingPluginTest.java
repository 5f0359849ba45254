/*
 * Tests of the quick-search config form, opened and used as its user does: picking the entity,
 * reopening a stored config, and the checks of a save.
 */
package kd.bos.cbs.plugin.search;

import static kd.bos.cbs.plugin.search.SearchTestData.BILL;
import static kd.bos.cbs.plugin.search.SearchTestData.CONFIG;
import static kd.bos.cbs.plugin.search.SearchTestData.TWIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;

/**
 * Each test starts from SearchTestData.reset, opens the config bill through FormHost, and checks
 * the choices, values and tips that follow a user's edits or a save.
 */
class SearchMappingPluginTest {

    @BeforeEach
    void setUp() {
        SearchTestData.reset();
    }

    @Test
    void pickedEntityFillsFieldPickersAndStoredConfigKeepsChoices() {
        // A null pk opens a new config.
        FormView view = FormHost.openBill(CONFIG, null);
        view.getModel().setValue("entitynumber", BILL);
        // The field picker lists all five fields of the entity, while the timing picker offers
        // only amount, bizdate and qty, without id or billno.
        assertEquals(Set.of("id", "billno", "amount", "bizdate", "qty"), Set.copyOf(SearchTestData.values(view, "entityfields")));
        // The id field is listed under its caption, 主键.
        assertEquals(List.of("主键"), view.<ComboEdit>getControl("entityfields").getComboItems().stream()
            .filter(i -> "id".equals(i.getValue())).map(i -> i.getCaption().getLocaleValue()).collect(Collectors.toList()));
        assertEquals(Set.of("amount", "bizdate", "qty"), Set.copyOf(SearchTestData.values(view, "timingsequence")));

        // Multi-select values are stored with a leading and a trailing comma, for example
        // ",billno,amount,".
        Object pk = SearchTestData.saveConfig(",billno,amount,", "bizdate");
        FormView stored = FormHost.openBill(CONFIG, pk);
        // Reopening the stored config rebuilds the timing choices from its stored entity and keeps
        // both chosen values.
        assertEquals(Set.of("amount", "bizdate", "qty"), Set.copyOf(SearchTestData.values(stored, "timingsequence")));
        assertEquals(",billno,amount,", stored.getModel().getValue("entityfields"));
        assertEquals("bizdate", stored.getModel().getValue("timingsequence"));

        // Clearing the entity empties the field choices and the timing value.
        stored.getModel().setValue("entitynumber", null);
        assertEquals(List.of(), SearchTestData.values(stored, "entityfields"));
        assertNull(stored.getModel().getValue("timingsequence"));
    }

    @Test
    void configuredEntityAndEntityOfSameTableAreRefused() {
        // Stores a config for BILL, so that a second one for BILL or for TWIN is refused.
        SearchTestData.saveConfig(",billno,", "qty");
        FormView view = FormHost.openBill(CONFIG, null);
        // Both picks are refused with one tip each, in order. The entity ends up null, and the
        // field picker stays empty.
        view.getModel().setValue("entitynumber", BILL);
        view.getModel().setValue("entitynumber", TWIN);
        assertEquals(List.of("实体名称【" + BILL + "】对应的实体已经配置快速搜索，无法重复配置。",
            "实体名称【" + TWIN + "】对应的实体与实体名称【" + BILL
                + "】对应的实体共用一张数据表，无法重复配置。只能从这两个实体中选择其中一个来配置快速搜索。"),
            view.getMessages("tip"));
        assertNull(view.getModel().getValue("entitynumber"));
        assertEquals(List.of(), SearchTestData.values(view, "entityfields"));
    }

    @Test
    void saveChecksRunInOrder() {
        // Eleven billno entries, one more than the limit of ten fields.
        String eleven = ",billno,billno,billno,billno,billno,billno,billno,billno,billno,billno,billno,";
        // Each case gives the entity, the fields, the timing field and the expected tip. Only one
        // tip per save is expected, so the first failing check stops the save. For example, ","
        // counts as no fields, and "amount,qty" as two timing fields.
        String[][] cases = {
            {null, null, null, "实体名称不能为空!"},
            {BILL, null, null, "同步字段不能为空!"},
            {BILL, eleven, null, "同步字段不能选择超过10个字段。"},
            {BILL, ",billno,nope,", null, "同步字段【nope】在实体【" + BILL + "】中不存在!"},
            {BILL, ",", "qty", "同步字段不能为空!"},
            {BILL, ",billno,", null, "时序字段不能为空!"},
            {BILL, ",billno,", "amount,qty", "只能配置一个时序字段!"},
            {BILL, ",billno,", "nope", "时序字段【nope】在实体【" + BILL + "】中不存在!"}};
        for (String[] c : cases) {
            FormView view = SearchTestData.fill(c[0], c[1], c[2]);
            // A save refused by the form returns null instead of an operation result.
            assertNull(view.invokeOperation("save"), c[3]);
            assertEquals(List.of(c[3]), view.getMessages("tip"));
        }

        // The current account id is what dts.accounts must hold for the save to pass.
        String account = RequestContext.get().getAccountId();
        try {
            // With enable set, a save needs sync turned on and the account listed. A false
            // dts.sync.enable refuses with the first tip. With the property cleared, the account
            // check refuses instead, and listing the account lets the save succeed.
            System.setProperty("dts.sync.enable", "false");
            FormView view = SearchTestData.fill(BILL, ",billno,", "qty");
            view.getModel().setValue("enable", true);
            assertNull(view.invokeOperation("save"));
            System.clearProperty("dts.sync.enable");
            assertNull(view.invokeOperation("save"));
            assertEquals(List.of("请先在MC中配置参数dts.sync.enable=true。", "请先在MC的数据中心开启当前账套的数据传输功能。"),
                view.getMessages("tip"));
            System.setProperty("dts.accounts", account);
            assertTrue(view.invokeOperation("save").isSuccess());
        } finally {
            System.clearProperty("dts.sync.enable");
            System.clearProperty("dts.accounts");
        }
    }
}
