/*
 * Lists shard-configuration templates and exports the selected ones as a downloadable SQL script.
 * A toolbar click loads the selected rows by primary key, writes a comment header, adds
 * delete-and-insert statements for each template, stores the UTF-8 bytes in the temporary file
 * cache and opens the returned URL. The list also uses its own data provider, which rewrites the
 * Chinese strategy name of each loaded row into the current language before it is shown. Creation
 * of new templates is disabled when ShardingConfigListPlugin.isOfficial_Shard() returns true.
 */
package kd.bos.cbs.plugin.sharding.list;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.util.SqlFormatUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 分片模板列表插件
 */
public class ShardingConfigTemplateListPlugin extends AbstractListPlugin implements Const {

    @Override
    public void initialize() {
        // This check runs once when the view initializes, so the "bar_new" button stays disabled
        // for the whole life of this list view.
        if (ShardingConfigListPlugin.isOfficial_Shard()) {
            getView().setEnable(false, "bar_new");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        // Only "bar_gen_sql" is handled; clicks on any other toolbar item do nothing here.
        if ("bar_gen_sql".equals(itemKey)) {
            IFormView view = this.getView();
            BillList billList = view.getControl("billlistap");

            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With no rows selected, no file is built and no message is shown.
            if (!selectedRows.isEmpty()) {
                Object[] pkIds = selectedRows.getPrimaryKeyValues(); // 选中的单据列表
                Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(pkIds, "bos_cbs_shard_config_tpl");
                // The initial capacity allows 1 KB per row plus 1 KB for the header, so 3 selected
                // rows give 4096 characters; the builder still grows if the SQL is longer.
                StringBuilder sqlScript = new StringBuilder((pkIds.length + 1) * 1024);
                sqlScript.append(scriptHead());
                // Statements are appended in the map's iteration order, not necessarily in the
                // order the rows were selected.
                dynamicObjectMap.forEach((k, v) -> {
                    sqlScript.append(genFormShardingConfigTplSql(v));
                });

                // The whole script is saved under one fixed file name, and the view then opens the
                // returned URL so the user can fetch it.
                String url = CacheFactory.getCommonCacheFactory()
                    .getTempFileCache()
                    .saveAsUrl("kd_biz_xx_form_sc_tpl.sql", sqlScript.toString().getBytes(StandardCharsets.UTF_8), 500);
                view.openUrl(url);
                view.showMessage(ResManager.loadKDString("导出成功。", "ShardingConfigTemplateListPlugin_1", "bos-cbs-plugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every page of this list is then loaded through ShardConfigTemplateDataProvider.getData
        // below.
        args.setListDataProvider(new ShardConfigTemplateDataProvider());
    }

    static class ShardConfigTemplateDataProvider extends ListDataProvider {

        public ShardConfigTemplateDataProvider() {

        }

        @Override
        public DynamicObjectCollection getData(int startRow, int pageSize) {
            DynamicObjectCollection rows = super.getData(startRow, pageSize);
            // An empty page is returned unchanged, so no rows are touched.
            if (rows.isEmpty()) {
                return rows;
            }

            // 分片策略：该字段有些是中文的，需要进行下多语言处理
            for (DynamicObject row : rows) {

                String strategy = row.getString("strategyzh_cn");
                // Rows with an empty strategy keep their value as it is.
                if (StringUtils.isEmpty(strategy)) {
                    continue;
                }

                String localizedStrategy;
                // Each known Chinese strategy name is replaced by its resource text; for example,
                // "按月分片" becomes the current-language text of ShardingChooseStrategyEditPlugin_7.
                switch (strategy) {
                    case "ID时序策略":
                        localizedStrategy = ResManager.loadKDString("ID时序策略", "ShardingChooseStrategyEditPlugin_19", "bos-cbs-plugin", new Object[0]);
                        break;
                    case "哈希取模":
                        localizedStrategy = ResManager.loadKDString("哈希取模", "ShardingChooseStrategyEditPlugin_21", "bos-cbs-plugin", new Object[0]);
                        break;
                    case "按日分片":
                        localizedStrategy = ResManager.loadKDString("按日分片", "ShardingChooseStrategyEditPlugin_3", "bos-cbs-plugin", new Object[0]);
                        break;
                    case "按月分片":
                        localizedStrategy = ResManager.loadKDString("按月分片", "ShardingChooseStrategyEditPlugin_7", "bos-cbs-plugin", new Object[0]);
                        break;
                    case "按年分片":
                        localizedStrategy = ResManager.loadKDString("按年分片", "ShardingChooseStrategyEditPlugin_10", "bos-cbs-plugin", new Object[0]);
                        break;
                    case "日期求模分片":
                        localizedStrategy = ResManager.loadKDString("日期求模分片", "ShardingChooseStrategyEditPlugin_13", "bos-cbs-plugin", new Object[0]);
                        break;
                    case "映射策略":
                        localizedStrategy = ResManager.loadKDString("映射策略", "ShardingChooseStrategyEditPlugin_26", "bos-cbs-plugin", new Object[0]);
                        break;
                    case "自定义策略":
                        localizedStrategy = ResManager.loadKDString("自定义策略", "ShardingChooseStrategyEditPlugin_23", "bos-cbs-plugin", new Object[0]);
                        break;
                    default:
                        // Any strategy name that is not in the list above is shown as it is.
                        localizedStrategy = strategy;
                }
                // Only the in-memory row for this page changes; nothing is written back.
                row.set("strategyzh_cn", localizedStrategy);
            }
            return rows;
        }
    }

    private String scriptHead() {
        // %1$s is filled with the current user name, %2$s and %4$s with "\r\n", and %3$s with
        // "\n". The result is a comment block naming the creator and asking for FISOEM to be set
        // by hand, followed by a line break.
        return String.format(
            ResManager.loadKDString("/* creator:%1$s%2$s请手工修改是否原厂字段FISOEM,描 述：0代表非原厂，1表示原厂。%3$s*/%4$s", "ShardingConfigTemplateListPlugin_0", "bos-cbs-plugin",
                new Object[0]),
            RequestContext.get().getUserName(), "\r\n", "\n", "\r\n");
    }

    /**
     * Writes four statements for each template: a delete and an insert for T_CBS_SHARD_CONFIG_TPL,
     * then the same for T_CBS_SHARD_CONFIG_TPL_L. Running the script again therefore replaces the
     * rows instead of adding duplicates.
     */
    private String genFormShardingConfigTplSql(DynamicObject template) {
        StringBuilder ret = new StringBuilder(1024);
        String strategyParams = template.getString("strategyparams");
        // '\n'，最后如果包含需要把'\n'去掉
        int lastIndexOfN = strategyParams != null ? strategyParams.lastIndexOf("\n") : -1;
        // Only one trailing "\n" is removed, and only when it is the final character: "a\nb\n"
        // becomes "a\nb", "a\n\n" becomes "a\n", and "a\nb" is unchanged. A null value stays null,
        // and StringBuilder appends it as the text "null".
        if (lastIndexOfN != -1 && lastIndexOfN == strategyParams.length() - 1) {
            strategyParams = strategyParams.substring(0, lastIndexOfN);
        }

        ret.append("DELETE FROM T_CBS_SHARD_CONFIG_TPL WHERE FID=").append(template.getPkValue()).append(";\r\n");
        // FISOEM is always written as 0, which is why the header asks for it to be edited by hand.
        // FTHRESHOLD and FUPDATETIME are appended without quotes; the parameters, like the name and
        // the description below, have their single quotes doubled.
        ret.append(
            "INSERT INTO T_CBS_SHARD_CONFIG_TPL (FID, FENTITYNUMBER, FNUMBER, FSHARDINGFIELDS, FSTRATEGYZH_CN, FSTRATEGYPARAMS, FSTRATEGY, FUPDATETIME, FTHRESHOLD, FISOEM) VALUES(")
            .append(template.getPkValue()).append(", '").append(template.getDynamicObject("entitynumber").getString("number"))
            .append("', '").append(template.getString("number")).append("', '").append(template.getString("shardingfields"))
            .append("', '").append(template.getString("strategyzh_cn")).append("', '")
            .append(String.valueOf(strategyParams).replace("'", "''")).append("', '")
            .append(template.getString("strategy")).append("', ").append(SqlFormatUtils.formatSqlTimestamp(template.getDate("updatetime"))).append(", ")
            .append(template.getString("threshold")).append(", ").append(0).append(");\r\n");

        // The delete removes language rows for every locale, but only one zh_CN row is inserted
        // again, with a newly generated string id.
        ret.append("DELETE FROM T_CBS_SHARD_CONFIG_TPL_L WHERE FID=").append(template.getPkValue()).append(";\r\n");
        // The description goes through SqlFormatUtils.formatSqlString, and a blank line after each
        // template separates it from the next.
        ret.append("INSERT INTO T_CBS_SHARD_CONFIG_TPL_L (FPKID, FID, FLOCALEID, FDESC, FNAME) VALUES('").append(ID.genStringId())
            .append("', ").append(template.getPkValue()).append(", ").append("'zh_CN'")
            .append(", '")
            .append(SqlFormatUtils.formatSqlString(template.getString("desc"))).append("', '")
            .append(String.valueOf(template.getString("name")).replace("'", "''")).append("');\r\n\r\n");

        return ret.toString();
    }
}
