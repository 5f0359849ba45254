/*
 * Limits the sharding archive kanban list to the CBS_ARCHIVE licence group and handles hyperlink
 * clicks on its rows. A click first checks that the row still exists in bos_cbs_shard_archikanban.
 * On the configid_name column it then rebuilds that kanban's route detail rows from the entity's
 * route table. It then opens the record for editing in a new main tab. The platform's default
 * hyperlink handling is always cancelled, so only this plugin's form is opened.
 */
package kd.bos.cbs.plugin.sharding.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.entity.ShardArchiKanbanDetailEntity;
import kd.bos.xdb.entity.ShardArchiKanbanEntity;
import kd.bos.xdb.repository.ShardArchiKanbanRepository;
import kd.bos.xdb.tablemanager.TableName;

public class ShardingArchiKanbanListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(ShardingArchiKanbanListPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");
    }

    public void billListHyperLinkClick(HyperLinkClickArgs hyperEvt) {
        String fieldName = hyperEvt.getFieldName();
        BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) hyperEvt.getHyperLinkClickEvent();
        // The row's number is used as an entity number, both for ORM metadata and for loading the
        // kanban in reinitShardArchiRoute.
        String entityNumber = linkClickEvent.getCurrentRow().getNumber();
        // The primary key must be a Long, because the cast unboxes it.
        long fid = (long) linkClickEvent.getCurrentRow().getPrimaryKeyValue();
        // If the list is stale and the row was deleted, a refresh message is shown and the click
        // is cancelled so no form opens.
        if (!QueryServiceHelper.exists("bos_cbs_shard_archikanban", fid)) {
            getView().showMessage(
                    ResManager.loadKDString("数据已不存在，请刷新页面。", "ShardingArchiListPlugin_4", "bos-cbs-plugin"));
            hyperEvt.setCancel(true);
            return;
        }

        // Only the configid_name column refreshes routes; any failure is logged and swallowed so
        // the form still opens.
        if ("configid_name".equals(fieldName)) {
            try {
                reinitShardArchiRoute(entityNumber, fid);
            } catch (Exception e) {
                log.error("reinitShardArchiRoute occur an error: " + e.getMessage(), e);
            }
        }

        // The form's primary key comes from the list control's current selection, not from the
        // event row used above.
        ListSelectedRow row = ((BillList) hyperEvt.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo();

        BillShowParameter fsp = new BillShowParameter();
        fsp.setFormId("bos_cbs_shard_archikanban");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setStatus(OperationStatus.EDIT);
        fsp.setPkId(row.getPrimaryKeyValue());
        fsp.setCaption(ResManager.loadKDString("分库看板", "ShardingArchiKanbanListPlugin_1", "bos-cbs-plugin"));
        this.getView().showForm(fsp);
        hyperEvt.setCancel(true);
    }

    /**
     * Reads every findex/froute pair from the route table of the entity's alias on the entity's
     * own DB route. Each pair becomes a detail with table type "0", and the new details replace
     * the kanban's existing ones; a failed query leaves them as they are.
     */
    private void reinitShardArchiRoute(String entityNumber, long fid) {
        IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
        String dbRouteKey = dt.getDBRouteKey();
        String rtTable = TableName.of(dt.getAlias()).getRTTable();
        String queryRTTable = "select findex, froute from " + rtTable;
        List<ShardArchiKanbanDetailEntity> detailEntities = new ArrayList<>();
        try {
            // A query failure is logged and ends the rebuild before the details are cleared.
            DB.query(DBRoute.of(dbRouteKey), queryRTTable, null, rs -> {
                while (rs.next()) {
                    ShardArchiKanbanDetailEntity entity = new ShardArchiKanbanDetailEntity();
                    entity.setShardtable(rs.getString("findex"));
                    entity.setRoute(rs.getString("froute"));
                    entity.setTabletype("0");
                    detailEntities.add(entity);
                }
                return null;
            });
        } catch (Exception e) {
            log.error("route table query error.", e);
            return;
        }

        ShardArchiKanbanRepository kanbanRepository = ShardArchiKanbanRepository.get();
        ShardArchiKanbanEntity kanbanEntity = kanbanRepository.loadShardArchiKanban(entityNumber);
        // Clearing must come before inserting, or old and new details would both remain; the clear
        // uses the id loaded by entity number, the insert uses the clicked row's fid.
        kanbanRepository.clearShardArchiKanbanRouteDetail(kanbanEntity.getId());
        kanbanRepository.insertShardArchiKanbanRouteDetail(detailEntities, fid);
    }

}
