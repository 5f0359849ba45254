/*
 * Limits the archive template list to the CBS_ARCHIVE licence group and disables the New button
 * when ShardingConfigListPlugin.isOfficial_ShardArchi() is true. The bar_gen_sql button exports
 * the selected templates as one SQL script. The script starts with a header comment, followed by a
 * delete-then-insert pair for each template's main row and its localisation row. It is stored as
 * UTF-8 bytes in the temporary file cache and opened in the browser through the returned URL.
 */
package kd.bos.cbs.plugin.sharding.list;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.util.SqlFormatUtils;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 分库模板列表插件
 */
public class ShardingArchiTemplateListPlugin extends AbstractListPlugin implements Const {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");
    }

    @Override
    public void initialize() {
        if (ShardingConfigListPlugin.isOfficial_ShardArchi()) {
            this.getView().setEnable(false, "bar_new");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        if ("bar_gen_sql".equals(itemKey)) {
            IFormView view = this.getView();
            BillList billList = view.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With no selection nothing is generated and no message appears.
            if (!selectedRows.isEmpty()) {
                Object[] pkIds = selectedRows.getPrimaryKeyValues();
                Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(pkIds, "bos_cbs_shard_archi_tpl");

                // The initial capacity allows about 1024 chars per template plus one block for the
                // header; for 3 rows that is 4096. The builder still grows if a template needs
                // more.
                StringBuilder sqlScript = new StringBuilder((pkIds.length + 1) * 1024);
                sqlScript.append(scriptHead());
                // Templates are appended in the map's iteration order, not necessarily the
                // selection order.
                dynamicObjectMap.forEach((k, v) -> sqlScript.append(genFormShardingArchiTplSql(v)));
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("kd_biz_xx_form_sc_tpl.sql", sqlScript.toString().getBytes(StandardCharsets.UTF_8), 500);
                view.openUrl(url);
                view.showMessage(ResManager.loadKDString("导出成功。", "ShardingConfigTemplateListPlugin_1", "bos-cbs-plugin"));
            }

        }
    }

    /**
     * The format arguments fill in the current user name and the line breaks (CRLF, LF, CRLF). The
     * header asks whoever runs the script to set FISOEM by hand.
     */
    private String scriptHead() {
        return String.format(ResManager.loadKDString("/* creator:%1$s%2$s请手工修改是否原厂字段FISOEM,描 述：0代表非原厂，1表示原厂。%3$s*/%4$s",
                "ShardingConfigTemplateListPlugin_0", "bos-cbs-plugin"), RequestContext.get().getUserName(), "\r\n",
                "\n", "\r\n");
    }

    /**
     * Deleting by FID before inserting lets the script be rerun without duplicating rows. FISOEM
     * is always written as 0. Values are concatenated straight into the SQL, and text values are
     * wrapped in single quotes.
     */
    private String genFormShardingArchiTplSql(DynamicObject template) {
        final StringBuilder ret = new StringBuilder(1024);
        ret.append("DELETE FROM T_CBS_SHARD_ARCHI_TPL WHERE FID=").append(template.getPkValue()).append(";\r\n");
        ret.append("INSERT INTO T_CBS_SHARD_ARCHI_TPL (FID, FENTITYNUMBER, FNUMBER, FSHARDINGFIELDS, FUPDATETIME, FTHRESHOLD, FISOEM) VALUES(")
                .append(template.getPkValue()).append(", '").append(template.getDynamicObject("entitynumber").getString("number")).append("', '").append(template.getString("number"))
                .append("', '").append(template.getString("shardingfields")).append("', ")
                .append(SqlFormatUtils.formatSqlTimestamp(template.getDate("updatetime"))).append(", ").append(template.getString("threshold")).append(", ").append(0).append(");\r\n");

        // This delete removes every locale row for the FID, yet only a zh_CN row with a freshly
        // generated string id is inserted back.
        ret.append("DELETE FROM T_CBS_SHARD_ARCHI_TPL_L WHERE FID=").append(template.getPkValue()).append(";\r\n");
        ret.append("INSERT INTO T_CBS_SHARD_ARCHI_TPL_L (FPKID, FID, FLOCALEID, FDESC) VALUES('").append(ID.genStringId()).append("', ")
                .append(template.getPkValue()).append(", ").append("'zh_CN'").append(", '").append(SqlFormatUtils.formatSqlString(template.getString("desc"))).append("');\r\n\r\n");
        return ret.toString();
    }
}
