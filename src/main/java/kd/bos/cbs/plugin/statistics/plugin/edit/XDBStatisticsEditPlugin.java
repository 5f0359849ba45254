/*
 * Edit form for a shard statistics record. When the entitynumber field is chosen, it checks
 * whether bos_cbs_shard_statistic already holds a record for that entity number and clears the
 * field if it does. The "bar_statistic" toolbar button runs XDBStatisticsHelper for the selected
 * entity, but only after the record has been saved and horizontal sharding is enabled, and then
 * refreshes the form.
 */
package kd.bos.cbs.plugin.statistics.plugin.edit;

import java.util.EventObject;

import kd.bos.cbs.plugin.statistics.common.Constant.StatisticConst;
import kd.bos.cbs.plugin.statistics.common.entity.StatisticsEntity;
import kd.bos.cbs.plugin.statistics.common.util.XDBStatisticsHelper;
import kd.bos.cbs.plugin.statistics.service.StatisticsEntityService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 分库分表统计
 */

public class XDBStatisticsEditPlugin extends AbstractFormPlugin implements StatisticConst {

    /**
     * One ORM per plugin instance, used only for the duplicate check in propertyChanged.
     */
    private final ORM orm = ORM.create();

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, itemClick would not receive clicks from "toolbarap".
        addItemClickListeners("toolbarap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if ("entitynumber".equals(property)) {
            IDataModel model = getModel();
            DynamicObject baseEntity = (DynamicObject) model.getValue("entitynumber");
            if (baseEntity != null) {
                RefEntityType rdType = (RefEntityType) baseEntity.getDataEntityType();
                // The number is read through the referenced type's number property, so the code
                // does not depend on that property's name.
                String number = baseEntity.getString(rdType.getNumberProperty());
                try {
                    // When a match exists, the field is cleared; a cleared (null) value skips the
                    // whole check through the null test above.
                    if (orm.exists("bos_cbs_shard_statistic", new QFilter[]{new QFilter("entitynumber", "=", number)})) {
                        model.setValue("entitynumber", null);
                        getView().showMessage(
                            ResManager.loadKDString("表单已存在。", "XDBStatisticsEditPlugin_0", "bos-cbs-plugin", new Object[0]));
                    }
                } catch (Exception exception) {
                    getView().showMessage(
                        ResManager.loadKDString("检查元数据与代码版本是否一致。", "XDBStatisticsEditPlugin_1", "bos-cbs-plugin", new Object[0]));
                }

            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        IDataModel model = this.getModel();
        String itemKey = evt.getItemKey();

        if ("bar_statistic".equals(itemKey)) {
            DynamicObject baseEntity = (DynamicObject) model.getValue("entitynumber");
            if (baseEntity != null) {
                RefEntityType rdType = (RefEntityType) baseEntity.getDataEntityType();
                String number = baseEntity.getString(rdType.getNumberProperty());
                StatisticsEntity statisticsEntity = StatisticsEntityService.get().queryStatisticsByEntityNumber(number);
                // A statistics entity without an entity number means no saved record exists for
                // this number, so statistics are refused until the form is saved.
                if (statisticsEntity.getEntityNumber() == null) {
                    getView().showTipNotification(
                        ResManager.loadKDString("请先保存表单。", "XDBStatisticsEditPlugin_2", "bos-cbs-plugin", new Object[0]));
                    return;
                }
                // The save check comes before the sharding check, so an unsaved form reports only
                // the save message.
                if (!DB.isXDBEnable()) {
                    getView().showMessage(
                        ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2", "bos-cbs-plugin", new Object[0]));
                    return;
                }
                // Both the entity number and this form's primary key are passed to the helper.
                XDBStatisticsHelper.statisticsEntityNumber(number, model.getDataEntity().getPkValue());
            }
            // The refresh also runs when no entity is selected, but not after either early return
            // above.
            this.getView().invokeOperation("refresh");
        }
    }
}
