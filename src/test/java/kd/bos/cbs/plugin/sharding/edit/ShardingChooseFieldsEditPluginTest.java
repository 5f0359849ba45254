/*
 * Tests of the property chooser (bos_cbs_shard_fields), opened as the sharding forms open it.
 */
package kd.bos.cbs.plugin.sharding.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cbs.plugin.sharding.ShardingTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;

class ShardingChooseFieldsEditPluginTest {

    @BeforeEach
    void setUp() {
        // Clears records left by earlier tests so that each chooser starts from the same entity
        // fields.
        ShardingTestData.reset();
    }

    @AfterEach
    void tearDown() {
        // The index test sets the index limit, and clearing it here keeps the limit from reaching
        // other tests.
        System.clearProperty("xdb.fastindex.count");
    }

    /**
     * Opens the chooser the way the sharding forms do. The alternating keys and values go in as
     * the shardEntityInfoMap custom parameter.
     */
    private static FormView open(Object... info) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_cbs_shard_fields");
        parameter.setCustomParam("shardEntityInfoMap", ShardingTestData.map(info));
        return FormHost.open(parameter, null);
    }

    /**
     * Returns the field numbers in sorted order, taken from every row or, when chosen is true,
     * only from ticked rows, so grid order never affects the assertions.
     */
    private static List<String> fields(FormView chooser, boolean chosen) {
        return chooser.getModel().getEntryEntity("entryentity").stream()
            .filter(r -> !chosen || r.getBoolean("fieldchoose")).map(r -> r.getString("fieldnumber")).sorted()
            .collect(Collectors.toList());
    }

    /**
     * Row-clicks each row whose field number matches. A click toggles the tick, which is why
     * clicking billno a second time below unticks it.
     */
    private static void click(FormView chooser, String field) {
        List<DynamicObject> rows = chooser.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            if (field.equals(rows.get(i).getString("fieldnumber"))) {
                chooser.<EntryGrid>getControl("entryentity").rowClick(i);
            }
        }
    }

    @Test
    void fieldsAreChosenUpToThreeAndReturnedCommaJoined() {
        // bizdate comes ticked from shardingfields. Ticking org, period and billno makes four
        // choices, so OK is refused with the limit of three.
        FormView chooser = open("number", ShardingTestData.BILL, "shardingfields", "bizdate");
        assertEquals(List.of("amount", "billno", "bizdate", "id", "org", "period"), fields(chooser, false));
        assertEquals(List.of("bizdate"), fields(chooser, true));
        click(chooser, "org");
        click(chooser, "period");
        click(chooser, "billno");
        chooser.<Control>getControl("btnok").click();
        assertEquals(List.of("最多选择三个属性。"), chooser.getMessages("message"));

        // Unticking billno and bizdate leaves org and period. OK returns them joined by a comma
        // and closes the chooser.
        click(chooser, "billno");
        click(chooser, "bizdate");
        chooser.<Control>getControl("btnok").click();
        assertEquals("org,period", chooser.getReturnData());
        assertTrue(chooser.isClosed());

        // an entity with no sharding fields yet
        chooser = open("number", ShardingTestData.BILL);
        // With no fields preset, a single tick is returned as the bare field number.
        click(chooser, "bizdate");
        chooser.<Control>getControl("btnok").click();
        assertEquals("bizdate", chooser.getReturnData());
    }

    @Test
    void indexesAreChosenAmongTheOtherPlainFieldsUpToTheSetting() {
        // An index limit of 1 is set. In index mode the list leaves out bizdate (the sharding
        // field) along with amount and id, and billno starts ticked from "indices".
        System.setProperty("xdb.fastindex.count", "1");
        FormView chooser = open("number", ShardingTestData.BILL, "selectIndices", "true", "shardingfields", "bizdate",
            "indices", "billno");
        assertEquals(List.of("billno", "org", "period"), fields(chooser, false));
        assertEquals(List.of("billno"), fields(chooser, true));
        // Ticking org makes two choices against a limit of 1. The refusal message quotes the
        // configured number.
        click(chooser, "org");
        chooser.<Control>getControl("btnok").click();
        assertEquals(List.of("最多选择1个属性。"), chooser.getMessages("message"));

        // Unticking both fields leaves nothing chosen. OK is refused with a request to tick one
        // field, and no data is returned.
        click(chooser, "org");
        click(chooser, "billno");
        chooser.<Control>getControl("btnok").click();
        assertEquals("请勾选一个属性。", chooser.getMessages("message").get(1));
        assertNull(chooser.getReturnData());
    }
}
