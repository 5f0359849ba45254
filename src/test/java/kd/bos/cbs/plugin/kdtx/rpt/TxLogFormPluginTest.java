/*
 * Tests of the distributed-transaction log report, opened and used as its user does: the scene
 * combo, filled only when the transaction app is deployed, and a row's xid opening the detail
 * report.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each test starts with no deployed apps, no scenes and no transaction logs, and then saves only
 * the rows that the test needs before it opens the report.
 */
class TxLogFormPluginTest {

    /**
     * The form id of the report under test.
     */
    private static final String REPORT = "dtx_txlog_rpt";

    @BeforeEach
    void setUp() {
        // Deleting with a null filter removes all rows of each of the three entities, so a
        // leftover kdtx app from another test cannot fill the combo.
        for (String entity : new String[] {"bos_devportal_bizapp", "kdtx_scene", "kdtx_txlog"}) {
            DeleteServiceHelper.delete(entity, null);
        }
    }

    /**
     * Takes the values as name and value pairs. For example ("id", "s2", "number", "s2") sets two
     * fields. An odd count fails at values[i + 1].
     */
    private static void save(String entity, String... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set(values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
    }

    /**
     * Encodes each combo item as its value and caption, keeping the combo's order.
     */
    private static List<String> scenes(FormView view) {
        return view.<ComboEdit>getControl("search_tx_sceneid").getComboItems().stream()
            .map(i -> i.getValue() + " " + i.getCaption().getLocaleValue()).collect(Collectors.toList());
    }

    @Test
    void sceneComboIsFilledWhenTransactionAppIsDeployed() {
        // s2 is saved before s1, yet the expected list puts s1 first, so the combo's order does
        // not follow the save order.
        save("kdtx_scene", "id", "s2", "number", "s2", "name", "调拨");
        save("kdtx_scene", "id", "s1", "number", "s1", "name", "采购");
        // Without the kdtx app the report shows a tip and leaves the combo empty, even though two
        // scenes are stored.
        FormView view = FormHost.openForm(REPORT);
        assertEquals(List.of("未部署分布式事务应用，无法启用分布式事务功能。"), view.getMessages("tip"));
        assertEquals(List.of(), scenes(view));

        // Deploys the app with number kdtx. After that the report is opened again, because the
        // combo is filled when the form opens.
        save("bos_devportal_bizapp", "id", "kdtx", "number", "kdtx", "name", "分布式事务");
        view = FormHost.openForm(REPORT);
        assertEquals(List.of(), view.getMessages("tip"));
        assertEquals(List.of("s1 采购", "s2 调拨"), scenes(view));
    }

    @Test
    void rowXidOpensDetailReportOfThatTransaction() {
        save("kdtx_txlog", "xid", "xid-1", "sceneid", "s1");
        save("kdtx_txlog", "xid", "xid-2", "sceneid", "s2");
        ReportView view = (ReportView) FormHost.openForm(REPORT);
        // Row index 1 is the second row, which the test expects to be xid-2.
        view.getReportList().hyperLinkClick("xid", 1);
        // The detail report is the first form shown from the report.
        ReportShowParameter shown = (ReportShowParameter) view.getShownForms().get(0);
        assertEquals("dtx_query_business", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // The clicked row's xid becomes the search_xid filter item of the detail report, which is
        // opened as a link query in a new main tab.
        assertEquals("xid-2", shown.getQueryParam().getFilter().getFilterItems().get("search_xid"));
        assertTrue(shown.isLinkQuery());
    }
}
