/*
 * Report form plugin for distributed transaction logs. Once the form's new data is created, it
 * checks that the transaction application is deployed and fills the scene combo from the
 * compensation service's scene list. Clicking a hyperlink in the report list reads that row's xid
 * and opens the business detail report in a new main tab, filtered on that xid. The listeners are
 * wired in registerListener, and the click handler depends on that wiring to be called at all.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.cbs.plugin.kdtx.DtxCompensate;
import kd.bos.cbs.plugin.kdtx.common.Constant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.kdtx.sdk.compensate.Compensate;
import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class TxLogFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    /**
     * One shared compensation service, built once when the class loads through getCompensateImpl
     * and used by every form instance.
     */
    private static Compensate compensate = getCompensateImpl();

    public static final String KEY_XID = "xid";
    /**
     * 跳转明细的标识
     */
    public final static String FORM_ID_DTX_QUERY_BUSINESS = "dtx_query_business";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        super.addItemClickListeners("toolbarap");
        ((ReportList) this.getView().getControl("reportlistap")).addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // When the transaction application is absent, only a tip is shown and the scene combo is
        // left without items.
        if (!Constant.isTccApp()) {
            getView().showTipNotification(BosRes.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_2",
                    "未部署分布式事务应用，无法启用分布式事务功能。", new Object[0]));
            return;
        }

        ComboEdit txComboEdit = getControl("search_tx_sceneid");
        // 动态加载事务场景
        List<BaseTxSceneInfo> txSceneInfoList = compensate.queryTxSceneInfo();
        // Each scene becomes one combo item with the scene name as display text and the scene id
        // as stored value, kept in the order the service returns them.
        List<ComboItem> items = new ArrayList<>(txSceneInfoList.size());
        for (BaseTxSceneInfo txSceneInfo : txSceneInfoList) {
            ComboItem comboItem = new ComboItem(new LocaleString(txSceneInfo.getName()), txSceneInfo.getId());
            items.add(comboItem);
        }
        txComboEdit.setComboItems(items);
    }

    private static Compensate getCompensateImpl() {
        return new DtxCompensate();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 获取单击的分录索引
        int rowIndex = hyperLinkClickEvent.getRowIndex();

        IReportView reportView = this.getView();
        // The row is looked up in the report model by the clicked index; the cast requires the
        // view to be a ReportView.
        DynamicObject dynamicObject = ((ReportView) reportView).getReportList().getReportModel().getRowData(rowIndex);
        String xid = (String) dynamicObject.get(KEY_XID);

        ReportShowParameter rsp = new ReportShowParameter();
        // 设置标识
        rsp.setFormId(FORM_ID_DTX_QUERY_BUSINESS);
        // 显示方式
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam rqp = new ReportQueryParam();
        FilterInfo filterInfo = new FilterInfo();
        filterInfo.addFilterItem("search_xid", xid);
        rqp.setFilter(filterInfo);
        rsp.setQueryParam(rqp);
        // Marking this as a link query with the search_xid filter opens the target report already
        // narrowed to the one transaction.
        rsp.setLinkQuery(true);
        reportView.showForm(rsp);
    }
}
