/*
 * Runs the edit form for an archive rule. The user picks an entity, and the form works out which
 * condition types and archive databases are allowed. It fills an entry grid with base data that
 * sits in the same database as the entity, and it checks the rule before save, enable or disable.
 * Choosing the entity in propertyChanged drives setFilterType and buildBDEntry4Select. The
 * condition and time-attribute pickers are modal forms whose results return through
 * closedCallBack, keyed by action id. The page cache key "rowIndex", written by entryRowClick, is
 * the shared state that tells later steps which grid row to act on, so a row must be clicked
 * first.
 */
package kd.bos.cbs.plugin.archive.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.ArchiveReflectUtil;
import kd.bos.archive.entity.ArchiveDetailUpgradUtil;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.repository.ArchiveDetailRepository;
import kd.bos.archive.task.service.elasticsearch.LogEntityQFilterUtil;
import kd.bos.archive.task.service.elasticsearch.config.ESConfig;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveBillConfigUtils;
import kd.bos.cbs.plugin.archive.common.util.ArchiveFormUtils;
import kd.bos.cbs.plugin.archive.common.util.ArchiveOperateLog;
import kd.bos.cbs.plugin.archive.common.util.ConditionParseUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveInfo;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.archive.MCArchive;
import kd.bos.db.archive.RouteInfo;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.impl.BaseData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class ArchiveConfigEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ArchiveConstant, RowClickEventListener {
	private static final Log logger = LogFactory.getLog(ArchiveConfigEditPlugin.class);

	/**
	 * Wires the events. Clicks on conditiondesc and timeattr reach click. F7 lookups on group and
	 * bd reach beforeF7Select, which only narrows group. Row clicks on the grid reach
	 * entryRowClick.
	 */
	public void registerListener(EventObject e) {
		this.addItemClickListeners("tbmain");
		this.addClickListeners("conditiondesc");
		this.addClickListeners("timeattr");
		BasedataEdit  groupEdit = this.getControl("group");
		groupEdit.addBeforeF7SelectListener(this);
		BasedataEdit bd = this.getControl("bd");
		bd.addBeforeF7SelectListener(this);
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		entryGrid.addRowClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Sync starts switched on, so choosing an entity fills the base-data grid at once. Moving
		// type starts as "0".
		this.getModel().setValue("syncbasedata", Boolean.valueOf(true));
		this.getModel().setValue("movingtype", "0");
	}

	@Override
	public void beforeBindData(EventObject e) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// Runs before binding, so a loaded rule shows the group field, and requires it, only for
		// the archive moving type. Every other type hides it.
		String movingType = (String) model.getValue("movingtype");
		if (StringUtils.isNotEmpty(movingType)) {
			BasedataEdit basedataEdit = this.getControl("group");
			if (ArchiveConfigMovingTypeEnum.ARCHIVE.getKey().equals(movingType)) {
				view.setVisible(true, new String[] { "group" });
				basedataEdit.setMustInput(true);
			} else {
				view.setVisible(false, new String[] { "group" });
				basedataEdit.setMustInput(false);
			}
		}
		// The number is copied from the chosen entity, so an empty number means no entity yet. In
		// that case the filter-type combo keeps its designed items.
		String number = (String) model.getValue("number");
		if (StringUtils.isNotEmpty(number)) {
			// 根据单据编码重新设置条件类型
			this.setFilterType(number);
			DynamicObject dataEntity = this.getModel().getDataEntity();
			String filterType = dataEntity.getString("filtertype");
			String condition = dataEntity.getString("condition");
			// The condition is JSON holding one condition string per filter-type key, for example
			// a "bill" entry read when the filter type is bill. Only bill conditions get their
			// description rebuilt here. Other types keep the stored description.
			JSONObject jsonObject = JSONObject.parseObject(condition);
			if (filterType.equalsIgnoreCase("bill") && null != jsonObject) {
				QFilter qFilter = ConditionParseUtil.parse2QFilter(number, jsonObject.getString(filterType));
				this.getModel().setValue("conditiondesc", qFilter.toString());
			}
		}
	}

	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		IFormView view = this.getView();
		if ("conditiondesc".equals(key)) {
            // The condition dialog needs the entity's number and name and the current filter type.
            // If either is missing, a tip is shown and nothing opens.
            Map<String, String> entityInfoInMap = getSelectedEntityInfoInMap();
            if (entityInfoInMap.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("请先选择归档实体。", "ArchiveConfigEditPlugin_0", "bos-cbs-plugin", new Object[]{}));
                return;
            }
            String filterType = (String) getModel().getValue("filtertype");
            if (StringUtils.isEmpty(filterType)) {
                view.showTipNotification(ResManager.loadKDString("请先选择条件类型。", "ArchiveConfigEditPlugin_13", "bos-cbs-plugin", new Object[]{}));
                return;
            }
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_cbs_archi_condition");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.getCustomParams().put("conditionParams", entityInfoInMap);
            // The whole stored condition JSON is passed in, so the dialog can start from the
            // entries already saved.
            fsp.getCustomParams().put("condition", getModel().getValue("condition"));
            fsp.getCustomParams().put("filtertype", getModel().getValue("filtertype"));
            // The dialog's result returns through closedCallBack under the action id
            // CONDITION_FORM_CALL_BACK.
            fsp.setCloseCallBack(new CloseCallBack(this, "CONDITION_FORM_CALL_BACK"));
            if ("custom".equals(getModel().getValue("filtertype"))) {
                configCssStyle(fsp);
            }
            view.showForm(fsp);
        } else if ("timeattr".equals(key)) {
            // The row comes from entryRowClick. If no row has been clicked yet, the click is
            // ignored silently.
            String  rowIndex = getPageCache().get("rowIndex");
            if (StringUtils.isEmpty(rowIndex)) {
                return;
            }
            showFieldChooseView(Integer.parseInt(rowIndex));
        }
    }
	
	/**
	 * Gives the custom-condition dialog a fixed inline size of 460 by 310.
	 */
	private void configCssStyle(FormShowParameter fsp) {
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("460");
		styleCss.setHeight("310");
		fsp.getOpenStyle().setInlineStyleCss(styleCss);
	}
	
	/**
	 * Returns the "number" and "name" of the chosen entity, or an empty map when none is chosen.
	 * Callers treat an empty map as "no entity selected". The name is read through the entity
	 * type's name property in the current locale.
	 */
	private Map<String, String> getSelectedEntityInfoInMap() {
		Map<String, String> ret = new HashMap<String, String>(2);
		DynamicObject curBill = (DynamicObject) this.getModel().getValue("entitynumber");
		if (curBill != null) {
			RefEntityType rdType = (RefEntityType) curBill.getDataEntityType();
			ret.put("number", (String) curBill.get(rdType.getNumberProperty()));
			ret.put("name", ((ILocaleString) curBill.get(rdType.getNameProperty())).getLocaleValue());
		}
		return ret;
	}

	public void propertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		if ("entitynumber".equals(property)) {
			DynamicObject archiveBillSet = model.getDataEntity().getDynamicObject("entitynumber");
			// Clearing the entity also deletes every grid row, because the base data belongs to
			// that entity.
			if (archiveBillSet == null) {
				this.getModel().deleteEntryData("entryentity");
				return;
			}
			String number = archiveBillSet.getString("number");
			// Rejects the entity and blanks the field in three cases: a horizontal-sharding config
			// exists for it, an archive config with moving type "1" or "2" already exists for it,
			// or it is a cascade child bill.
			if (ORM.create().exists("bos_cbs_shard_archi", new QFilter[]{new QFilter("entitynumber", "=", number)})) {
				this.getView().showMessage(ResManager.loadKDString("该单据已配置水平分库，无法进行数据归档配置。", "ArchiveConfigEditPlugin_33", "bos-cbs-plugin", new Object[0]));
				model.setValue("entitynumber", null);
				return;
			}
			if (ORM.create().exists("bos_cbs_archi_config", new QFilter[] { new QFilter("entitynumber", "=", number),
					new QFilter("movingtype", "in", new String[] { "1", "2" }) })) {
				this.getView().showMessage(ResManager.loadKDString("该单据已配置数据清理，无法进行数据归档配置。", "ArchiveConfigEditPlugin_34", "bos-cbs-plugin", new Object[0]));
				model.setValue("entitynumber", null);
				return;
			}
			if(ArchiveBillConfigUtils.isCascadeChildBill(number)) {
				view.showMessage(ResManager.loadKDString("单据[%s]是级联配置子单据，级联子单据归档依赖于根单据，不能单独配置归档规则。","ArchiveConfigEditPlugin_19","bos-cbs-plugin",new Object[] {number}));
				model.setValue("entitynumber", null);
				return;
			}
			// A new entity invalidates the chosen archive group and the condition with its
			// description, so all three are cleared before the filter type is worked out again.
			String name = archiveBillSet.getString("name");
			model.setValue("number", number);
			model.setValue("name", name);
			model.setValue("group", null);
			model.setValue("condition", null);
			model.setValue("conditiondesc", null);
			// The grid is rebuilt only when sync is on. Otherwise any existing rows are left as
			// they are.
			boolean isSync = (boolean)model.getValue("syncbasedata");
			if(isSync) {
				buildBDEntry4Select();
			}

			// 先判断是否是日志实体
			setFilterType(number);
		} else if ("syncbasedata".equals(property)) {
			// Switching sync on needs an entity; without one, the checkbox is switched back off.
			// Switching it on shows advconap and rebuilds the grid, which discards rows added by
			// hand. Switching it off only hides the panel.
			boolean syncBd = (boolean) model.getValue("syncbasedata");
			Map<String, String> entityInfoInMap = getSelectedEntityInfoInMap();
			if(syncBd) {
				if(entityInfoInMap.isEmpty()) {
					view.showTipNotification(ResManager.loadKDString("请先选择归档实体。","ArchiveConfigEditPlugin_0","bos-cbs-plugin",new Object[0]));
					model.setValue("syncbasedata", false);
					return;
				}
				view.setVisible(Boolean.TRUE,new String[]{"advconap"});
				buildBDEntry4Select();
			} else {
				view.setVisible(Boolean.FALSE,new String[]{"advconap"});
			}
		} else if ("movingtype".equals(property)) {
			// Re-runs setFilterType and toggles the group field as beforeBindData does. For a
			// non-archive type the group is also cleared, so a hidden group is not saved.
			String movingType = (String) model.getValue("movingtype");
			DynamicObject archiveBillSet = model.getDataEntity().getDynamicObject("entitynumber");
			if(archiveBillSet == null) {
				view.showTipNotification(ResManager.loadKDString("请先选择归档实体。","ArchiveConfigEditPlugin_0","bos-cbs-plugin",new Object[0]));
				return;
			}
			String number = archiveBillSet.getString("number");
			setFilterType(number);
			BasedataEdit basedataEdit = this.getControl("group");
			if (ArchiveConfigMovingTypeEnum.ARCHIVE.getKey().equals(movingType)) {
				view.setVisible(true, new String[] { "group" });
				basedataEdit.setMustInput(true);
			} else {
				view.setVisible(false, new String[] { "group" });
				basedataEdit.setMustInput(false);
				this.getModel().setValue("group", null);
			}
		} else if ("filtertype".equals(property)) {
			// A condition saved for one filter type does not apply to another, so the condition
			// and its description are both dropped.
			this.getModel().setValue("condition", null);
			this.getModel().setValue("conditiondesc", null);
		} else if ("bdnumber".equals(property)) {
			// Checks the base data just picked in the row where it changed. Nothing happens
			// without an entity.
			DynamicObject billSet = model.getDataEntity().getDynamicObject("entitynumber");
			if (Objects.isNull(billSet)) {return;}
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			String bdNumber = (String) getModel().getValue("bdnumber",rowIndex);
			if (StringUtils.isEmpty(bdNumber)){return;}
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
			// Counts each bdnumber across all rows, including the current one. For rows A, B, A
			// the count for A is 2, so the current row's bd is cleared. A count of 1 means the
			// value is unique.
			Map<String, Long> numberCountMap = entryEntity.stream().map(entry -> entry.getString("bdnumber"))
					.collect(Collectors.groupingBy(Function.identity(),Collectors.counting()));
			if (numberCountMap.get(bdNumber)>1){
				view.showTipNotification(ResManager.loadKDString("基础资料已存在，请重新选择。", "ArchiveConfigEditPlugin_23", "bos-cbs-plugin", new Object[]{}));
				getModel().setValue("bd",null,rowIndex);
			} else {
				// A unique pick must share the entity's DB route key. Otherwise the row's bd is
				// cleared.
				IDataEntityType bdNumberDt = ORMConfiguration.innerGetDataEntityType(bdNumber,null);
				String number = billSet.getString("number");
				IDataEntityType numberDt = ORMConfiguration.innerGetDataEntityType(number,null);
				if(!Objects.equals(numberDt.getDBRouteKey(),bdNumberDt.getDBRouteKey())) {
					view.showTipNotification(ResManager.loadKDString("只能选择同一应用库下的基础资料，请重新选择。", "ArchiveConfigEditPlugin_24", "bos-cbs-plugin", new Object[]{}));
					getModel().setValue("bd",null,rowIndex);
				}
			}
		} else if ("conditiondesc".equals(property)) {
			// Emptying the description also empties the condition it was built from.
			String value = (String) model.getValue("conditiondesc");
			if (StringUtils.isEmpty(value)) {
				model.setValue("condition",null);
			}
		}
	}

	/**
	 * Rebuilds the filter-type combo from two inputs: whether the entity is a log entity and
	 * whether ES log storage is on. A log entity with ES gets only "es", and a log entity without
	 * ES gets only "bill". Both cases lock the combo and set the value. Any other entity gets
	 * "bill" and "custom", the combo is unlocked, and the current value is left alone.
	 */
	private void setFilterType(String number) {
		boolean isESForm = ArchiveReflectUtil.isLogEntity(number);
		ESConfig dcESServer = ESConfig.getDcESServer();
		boolean isESServer = dcESServer.isEslogEnable();
		ComboEdit comboEdit = this.getControl("filtertype");
		// 重新设置下拉框的值,获取select可选项
		List<ComboItem> comboItems = new ArrayList<>(4);

		if (isESForm && isESServer) {
			ComboItem es = new ComboItem(new LocaleString("ElasticSearch"), "es");
			comboItems.add(es);
			this.getView().setEnable(false, new String[] { "filtertype" });
			this.getModel().setValue("filtertype",ArchiveConfigFilterTypeEnum.ELASTICSEARCH.getKey());
		}else if (isESForm){
			ComboItem bill = new ComboItem(
					new LocaleString(ResManager.loadKDString("单据", "ArchiveConfigEditPlugin_25", "bos-cbs-plugin", new Object[]{})),
					"bill");
			comboItems.add(bill);
			this.getView().setEnable(false, new String[] { "filtertype" });
			this.getModel().setValue("filtertype",ArchiveConfigFilterTypeEnum.BILL.getKey());
		}else {
			ComboItem bill = new ComboItem(
					new LocaleString(ResManager.loadKDString("单据", "ArchiveConfigEditPlugin_25", "bos-cbs-plugin", new Object[]{})),
					"bill");
			ComboItem custom = new ComboItem(
					new LocaleString(ResManager.loadKDString("自定义", "ArchiveConfigEditPlugin_26", "bos-cbs-plugin", new Object[]{})),
					"custom");
			comboItems.add(bill);
			comboItems.add(custom);
			this.getView().setEnable(true, new String[] { "filtertype" });
		}
		comboEdit.setComboItems(comboItems);

	}

	/**
	 * Collects entity types. A cascade root gets whatever collectDataEntityType adds; any other
	 * entity gets just its own type. The grid is then emptied, hand-added custom rows included,
	 * and one row is added per collected base-data name.
	 */
	private void buildBDEntry4Select(){
		Map<String, String> selectedEntityInfoInMap = getSelectedEntityInfoInMap();
		if(selectedEntityInfoInMap.isEmpty()) {
			return;
		}
		String entityNumber = selectedEntityInfoInMap.get("number");
		List<IDataEntityType> dataEntityTypes = new ArrayList<>();
		if(ArchiveBillConfigUtils.isCascadeRootBill(entityNumber)) {
			ArchiveBillConfigUtils.collectDataEntityType(entityNumber,dataEntityTypes);
		} else {
			IDataEntityType dt = ORM.create().getDataEntityType(selectedEntityInfoInMap.get("number"));
			dataEntityTypes.add(dt);
		}
		IDataModel model = getModel();
		model.deleteEntryData("entryentity");
		// The set removes base data referenced by several fields or types. Row order follows set
		// iteration, not field order.
		Set<String> baseSet = new HashSet<>();
		dataEntityTypes.forEach((dt) -> {
			String dbRouteKey = dt.getDBRouteKey();
			DBRoute entityDB = DBRoute.of(dbRouteKey);
			DBRoute sysDB = DBRoute.of("sys");
			collectBaseDataName(dt,baseSet,entityDB,sysDB);
		});
		// Generated rows are marked non-custom and their bd cell is locked. This is why
		// deleteentry refuses to remove them.
		baseSet.forEach((number) -> {
			int rowIndex = model.createNewEntryRow("entryentity");
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
			model.setValue("bd",number,rowIndex);
			model.setValue("bdnumber",number,rowIndex);
			model.setValue("bdname",dataEntityType.getDisplayName(),rowIndex);
			model.setValue("custom",false,rowIndex);
			getView().setEnable(false,rowIndex,new String[] { "bd"});
		});
	}

	/**
	 * Walks an entity type recursively. Plain base-data properties, other than flex ones, are
	 * added when their type routes to the entity's database and not to sys. Item-class properties
	 * add each item-type key that meets the same rule. Collection properties other than locale
	 * ones recurse into their item type, keeping the same entityDB and sysDB, so nested entries
	 * are compared against the top entity's route.
	 */
	private void collectBaseDataName(IDataEntityType dt,Set<String> baseSet,DBRoute entityDB,DBRoute sysDB){
		DataEntityPropertyCollection properties = dt.getProperties();
		for (IDataEntityProperty dp : properties) {
			if (dp instanceof BasedataProp && !(dp instanceof FlexProp)) {
				DBRoute baseDataDB = DBRoute.of(((BasedataProp) dp).getComplexType().getDBRouteKey());
				if (baseDataDB.equals(entityDB) && !baseDataDB.equals(sysDB)) {
					String baseName = ((BasedataProp) dp).getComplexType().getName();
					baseSet.add(baseName);
				}
			} else if (dp instanceof ItemClassTypeProp) {
				Map<String, DynamicObjectType> itemTypes = ((ItemClassTypeProp) dp).getItemTypes();
				itemTypes.forEach((key, dynamicObjectType) -> {
					String itemDBKey = dynamicObjectType.getDBRouteKey();
					// Item types are compared by route-key string, whereas base-data types above
					// are compared as DBRoute objects.
					if (entityDB.getRouteKey().equals(itemDBKey) && !"sys".equals(itemDBKey)) {
						baseSet.add(key);
					}
				});
			} else if (dp instanceof ICollectionProperty && !(dp instanceof DynamicLocaleProperty)) {
				IDataEntityType itemType = ((ICollectionProperty) dp).getItemType();
				collectBaseDataName(itemType,baseSet,entityDB,sysDB);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		IDataModel model = this.getModel();
		String actionId = closedCallBackEvent.getActionId();
		String retData = (String) closedCallBackEvent.getReturnData();
		// Null return data means the child form closed without a result, so nothing changes.
		if(retData == null) {
			return;
		}
		switch(actionId){
			case "CONDITION_FORM_CALL_BACK":
				String filterType = (String) model.getValue("filtertype");
				JSONObject jsonObject = JSONObject.parseObject(retData);
				// An empty JSON result changes nothing. If the result has a "custom" key, the
				// description becomes "customClass:" followed by that value. Otherwise the
				// condition for the current filter type is parsed into a QFilter for display.
				if (!jsonObject.isEmpty()) {
					if (jsonObject.getString("custom") != null) {
						model.setValue("conditiondesc",
								"customClass:" + jsonObject.getString("custom"));
					} else {
						String condition = jsonObject.getString(filterType);
						// A missing condition for the current filter type clears the stored
						// condition and returns before the new JSON is saved.
						if (StringUtils.isEmpty(condition)) {
							this.getView().showTipNotification(ResManager.loadKDString("未设置条件或条件值，请重新配置归档条件。", "ArchiveConfigEditPlugin_4", "bos-cbs-plugin", new Object[] {}));
							model.setValue("condition",null);
							return;
						}
						model.setValue("conditiondesc",
								ConditionParseUtil.parse2QFilter((String) model.getValue("number"), condition).toString());
					}
					// The full returned JSON is stored, so entries under other filter-type keys
					// are kept as well.
					model.setValue("condition",retData);
				}
				break;
			case "timeattr":
				// The target row is read from the page cache when the callback runs, so it is
				// whichever row was clicked last.
				String  rowIndexStr = getPageCache().get("rowIndex");
				if (StringUtils.isEmpty(rowIndexStr)) {
					return;
				}
				int rowIndex = Integer.parseInt(rowIndexStr);
				model.setValue("timeattr",retData,rowIndex);
				break;
			default:
				return;
		}
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		FormOperate op = (FormOperate) e.getSource();
		String operateKey = op.getOperateKey();
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		if ("disable".equals(operateKey) || "enable".equals(operateKey)) {
			// Enable and disable need a saved record. Existence is checked by the primary key of
			// the form data.
			Long id = (Long) model.getDataEntity().getPkValue();
			if (!ORM.create().exists("bos_cbs_archi_config", id)) {
				view.showTipNotification(ResManager.loadKDString("请先保存配置。","ArchiveConfigEditPlugin_6","bos-cbs-plugin",new Object[0]));
				e.setCancel(true);
				return;
			}
			// The code treats "1" as enabled and "0" as disabled, and it cancels an operation that
			// asks for the state already set.
			String enable = (String) model.getValue("enable");
			if (enable.equalsIgnoreCase("1") && "enable".equals(operateKey)) {
				view.showTipNotification(ResManager.loadKDString("数据已为可用状态。","ArchiveConfigEditPlugin_35","bos-cbs-plugin",new Object[0]));
				e.setCancel(true);
				return;
			}
			
			if (enable.equalsIgnoreCase("0") && "disable".equals(operateKey)) {
				view.showTipNotification(ResManager.loadKDString("数据已为禁用状态。","ArchiveConfigEditPlugin_36","bos-cbs-plugin",new Object[0]));
				e.setCancel(true);
				return;
			}
			
			if ("disable".equals(operateKey)) {
				// Disabling is blocked while ArchiveManager reports that this config has not
				// finished running.
				if (!ArchiveManager.get().checkConfigEnd(id)) {
					view.showTipNotification(ResManager.loadKDString("调度任务正在运行该配置，不允许操作。","ArchiveConfigEditPlugin_5","bos-cbs-plugin",new Object[0]));
					e.setCancel(true);
					return;
				}
			}
			if ("enable".equals(operateKey)) {
				// Enabling requires an archive group. After that, the archive detail for the
				// entity is deleted if the upgrade flag is set. A failure there is only logged and
				// does not cancel the operation.
				if (Objects.isNull(this.getModel().getValue("group"))) {
					this.getView().showTipNotification(ResManager.loadKDString("请先关联归档库，再启用归档规则。", "ArchiveConfigEditPlugin_27", "bos-cbs-plugin", new Object[] {}));
					e.setCancel(true);
					return;
				}	
				try {
					if(ArchiveDetailUpgradUtil.isUpgraded()) {
						DynamicObject archiveBillSet = model.getDataEntity().getDynamicObject("entitynumber");
						ArchiveDetailRepository.get().deleteDetail(archiveBillSet.getString("number"));
					}
				}catch(Exception exception) {
					logger.error("delete detail error",exception);
				}
			}
		} else if ("save".equals(operateKey)) {
			// Save checks run only for the archive moving type, which requires a group.
			DynamicObject archiveBillSet = model.getDataEntity().getDynamicObject("entitynumber");
			if (Objects.isNull(archiveBillSet)) {
				view.showTipNotification(ResManager.loadKDString("请先选择归档实体。","ArchiveConfigEditPlugin_0","bos-cbs-plugin",new Object[0]));
				e.setCancel(true);
				return;
			}
			String number = archiveBillSet.getString("number");
			String movingType = (String) model.getValue("movingtype");
			if (ArchiveConfigMovingTypeEnum.ARCHIVE.getKey().equals(movingType)) {
				// 判断当前单据与归档库是否匹配，不匹配需要提示
				DynamicObject group = model.getDataEntity().getDynamicObject("group");
				// Without a group there is nothing to match: the save's must-input check of the
				// group reports it.
				if (Objects.isNull(group)) {
					return;
				}
				// The group's database field holds a logical route, and LogicArchiveRoute resolves
				// it to the real archive key compared below.
				String archiveRoute = group.getString("database");
				LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(archiveRoute);
				String databaseType = (String) group.get("database_type");
				// For an ES group, ES log storage must be enabled. The real key must also appear
				// among the ES server URI map keys, not counting the current account number.
				if(ArchiveRouteType.ES.getKey().equals(databaseType)) {
					ESConfig dcESConfig = ESConfig.getDcESServer();
					if (!dcESConfig.isEslogEnable()) {
						view.showTipNotification(ResManager.loadKDString("该账套未开启ES日志存储，请在MC中配置日志ES存储。", "ArchiveConfigEditPlugin_14", "bos-cbs-plugin", new Object[0]));
						e.setCancel(true);
						return;
					}
					boolean isFind = false;
					for (String archive : dcESConfig.getEsServerUriMap().keySet()) {
						// 跳过当前账套自身
						if (!dcESConfig.getAccountNumber().equals(archive)) {
							if (archive.equals(logicArchiveRoute.getRealArchiveKey())) {
								isFind = true;
								break;
							}
						}
					}
					if (!isFind) {
						view.showTipNotification(ResManager.loadKDString("归档库不匹配，请选择本账套下的的ES归档库。", "ArchiveConfigEditPlugin_15", "bos-cbs-plugin", new Object[0]));
						e.setCancel(true);
						return;
					}
				}else {
					// For a database group, "cur_database" passes directly. Any other key must be
					// one of the archive infos registered for the entity's route, other than the
					// route itself. This is the same set that beforeF7Select offers.
					if(!logicArchiveRoute.getRealArchiveKey().equals("cur_database")) {
						IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(number, null);
						String routeKey = dt.getDBRouteKey();
						RouteInfo routeInfo = MCArchive.get(routeKey);
						List<ArchiveInfo> archiveInfo = routeInfo.getArchiveInfo();
						boolean isFind = false;
						for (ArchiveInfo archive : archiveInfo) {
							// 跳过单据所属应用库自身
							if (!routeKey.equals(archive.getKey())) {
								if (archive.getKey().equals(logicArchiveRoute.getRealArchiveKey())) {
									isFind = true;
									break;
								}
							}
						}
						if (!isFind) {
							view.showTipNotification(ResManager.loadKDString("归档库不匹配，请选择改表单所属应用归档库。", "ArchiveConfigEditPlugin_17", "bos-cbs-plugin",new Object[0]));
							e.setCancel(true);
							return;
						}						
					}
				}

				// A rule that targets ES, or that archives a log entity, must have a condition
				// that LogEntityQFilterUtil.verify accepts. The condition is read from the JSON
				// entry for the current filter type.
				if (ArchiveRouteType.ES.getKey().equals(databaseType) || ArchiveReflectUtil.isLogEntity(number)) {
					// ES归档库或日志实体时需要校验日志归档规则
					String condition = (String) model.getValue("condition");
					String filterType = (String) model.getValue("filtertype");
					JSONObject jsonObject = JSONObject.parseObject(condition);
					QFilter qFilter = ConditionParseUtil.parse2QFilter(number, jsonObject == null ? null : jsonObject.getString(filterType));

					if (!LogEntityQFilterUtil.verify(qFilter)) {
						view.showTipNotification(ResManager.loadKDString("日志表单归档规则校验失败，需根据操作时间按区间归档，如opdate<=截止时间或开始时间<opdate<截止时间等。", "ArchiveConfigEditPlugin_18", "bos-cbs-plugin", new Object[0]));
						e.setCancel(true);
						return;
					}
				}
			}
		} else if("newentry".equalsIgnoreCase(operateKey)){
			// A new row needs an entity, because later checks on its base data compare against
			// that entity's route.
			DynamicObject billSet = model.getDataEntity().getDynamicObject("entitynumber");
			if(Objects.isNull(billSet)) {
				view.showTipNotification(ResManager.loadKDString("请先选择归档实体。","ArchiveConfigEditPlugin_0","bos-cbs-plugin",new Object[0]));
				e.setCancel(true);
				return;
			}
		} else if("deleteentry".equalsIgnoreCase(operateKey)){
			// If any selected row is non-custom, the whole deletion is cancelled, including the
			// custom rows in the same selection.
			EntryGrid entryGrid = getView().getControl("entryentity");
			int[] selectedRowIndex = entryGrid.getSelectRows();
			for (int rowIndex : selectedRowIndex) {
				DynamicObject delObj = model.getEntryRowEntity("entryentity",rowIndex);
				if(!delObj.getBoolean("custom")) {
					view.showTipNotification(ResManager.loadKDString("非自定义的基础资料不能删除。","ArchiveConfigEditPlugin_20","bos-cbs-plugin",new Object[0]));
					e.setCancel(true);
					return;
				}
			}
		}
	}

	/**
	 * Clears the changed flag before closing, so unsaved edits are dropped without being reported
	 * as changes.
	 */
	public void beforeClosed(BeforeClosedEvent e) {
		this.getModel().setDataChanged(false);
	}

	/**
	 * Narrows only the group lookup, and it needs an entity first. A log entity with ES enabled
	 * may pick only ES-type databases. Any other entity may pick its route's archive keys other
	 * than the route itself, plus "cur_database". For example, archive keys r, a1 and a2 under
	 * route r give database in a1, a2, cur_database.
	 */
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		IDataEntityProperty property = beforeF7SelectEvent.getProperty();
		String name = property.getName();
		if ("group".equals(name)) {
			IDataModel model = this.getModel();
			IFormView view = this.getView();
			DynamicObject archiveBillSet = model.getDataEntity().getDynamicObject("entitynumber");
			if(archiveBillSet == null) {
				view.showTipNotification(ResManager.loadKDString("请先选择归档实体。","ArchiveConfigEditPlugin_0","bos-cbs-plugin",new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			String number = archiveBillSet.getString("number");
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
			// 是否为日志实体 es服务器是否开启
			boolean isESForm = ArchiveReflectUtil.isLogEntity(number);
			ESConfig dcESServer = ESConfig.getDcESServer();
			boolean isESServer = dcESServer.isEslogEnable();
			// 日志实体，且es服务器开启时需要过滤ES归档库
			if (isESForm && isESServer) {
				listFilterParameter.getQFilters().add(new QFilter("database_type", "=", ArchiveRouteType.ES.getKey()));
			} else {
				IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(number, null);
				String routeKey = dt.getDBRouteKey();
				RouteInfo routeInfo = MCArchive.get(routeKey);
				List<ArchiveInfo> archiveInfo = routeInfo.getArchiveInfo();
				List<String> params = new ArrayList<>(16);
				for(ArchiveInfo archive:archiveInfo) {
					if(routeKey.equals(archive.getKey())) continue;
					params.add(archive.getKey());
				}
				params.add("cur_database");
				listFilterParameter.getQFilters().add(new QFilter("database", "in", params));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		if(Arrays.asList(new String[] { "enable", "disable" }).contains(operateKey)) {
			clearArchiDetail();
		}
		if(!Arrays.asList(new String[] { "save", "enable", "disable" }).contains(operateKey)) {
			return;
		}
		IDataModel model = getModel();
		String number = (String)model.getValue("number");
		DynamicObject group = (DynamicObject)model.getValue("group");
		String archivePlan = group != null ? group.get("name").toString():"NoPlan";
		
		String condition = (String)model.getValue("condition");

		String filterType = (String) model.getValue("filtertype");
		String conditionValue = ArchiveFormUtils.parseCondition(condition).get(filterType);

		// With an entity set, the logged condition is "customClass:" plus the value for the custom
		// type, or the parsed QFilter text for other types. Without an entity, the rule number is
		// logged instead.
		String value = model.getValue("entitynumber") != null ? ("custom".equals(filterType)
				? ("customClass:" + conditionValue)
				: ConditionParseUtil.parse2QFilter((String) model.getValue("number"), conditionValue).toString())
				: (String) model.getValue("number");

		String opDesc = "ArchivePlan:" + archivePlan + "\nArchiveConfigNumber:" + number + "\nArchiveCondition:" + value;
		
		ArchiveOperateLog.insertOperateLog(
				args, 
				this.getModel().getDataEntityType().getName(), 
				this.getModel().getDataEntityType().getDisplayName().getLocaleValue(),  
				opDesc, 
				this.getView(), 
				false);
	}

	/**
	 * Records the clicked row in the page cache. The timeattr click and the timeattr callback
	 * both read this value.
	 */
	public void entryRowClick(RowClickEvent evt) {
		int row = evt.getRow();
		getPageCache().put("rowIndex",String.valueOf(row));
	}

	/**
	 * A double-click records the row the same way, so either kind of click selects it.
	 */
	public void entryRowDoubleClick(RowClickEvent evt) {
		entryRowClick(evt);
	}

	/**
	 * Opens the field picker for one row, and the row must have base data. The picker is
	 * single-select and shows date fields only, preselected with the row's current timeattr. Its
	 * result returns under the action id "timeattr".
	 */
	private void showFieldChooseView(int row) {
		IDataModel model = getModel();
		IFormView view = getView();
		BaseData billInfo = getEntryRowBD(model,row);
		if(Objects.isNull(billInfo)) {
			view.showTipNotification(ResManager.loadKDString("请先选择基础资料。","ArchiveConfigEditPlugin_21","bos-cbs-plugin",new Object[0]));
			return;
		}
		DynamicObject rowEntry = model.getEntryRowEntity("entryentity",row);
		String modifyTimeField = rowEntry.getString("timeattr");
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("bos_cbs_archi_fields");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.getCustomParams().put("ismulti", Boolean.FALSE.toString());
		fsp.getCustomParams().put("entitynumber", billInfo.getNumber());
		fsp.getCustomParams().put("fields", modifyTimeField);
		fsp.getCustomParams().put("is_only_date", Boolean.TRUE.toString());
		fsp.setCaption(ResManager.loadKDString("时间属性","ArchiveConfigEditPlugin_22","bos-cbs-plugin",new Object[0]));
		fsp.setCloseCallBack(new CloseCallBack(this,"timeattr"));
		getView().showForm(fsp);
	}

	/**
	 * Builds a BaseData from the row's bd, taking its primary key, its number and its name in the
	 * current locale. Returns null when the row has no base data.
	 */
	public BaseData getEntryRowBD(IDataModel model,int rowIndex){
		DynamicObject rowEntry = model.getEntryRowEntity("entryentity",rowIndex);
		DynamicObject baseData = rowEntry.getDynamicObject("bd");
		if(Objects.nonNull(baseData)) {
			BasedataEntityType rdType = (BasedataEntityType) baseData.getDataEntityType();
			Object id = baseData.getPkValue();
			String number = baseData.getString(rdType.getNumberProperty());
			String name = baseData.getLocaleString(rdType.getNameProperty()).getLocaleValue();
			return new BaseData(id, number, name);
		}
		return null;
	}

	/**
	 * Deletes the archive detail for the rule's number when the upgrade flag is set. Any exception
	 * is logged and swallowed, so the finished operation is unaffected.
	 */
	private void clearArchiDetail() {
		try {
			IDataModel model = getModel();
			String number= (String)model.getValue("number");
			if(ArchiveDetailUpgradUtil.isUpgraded()) {
				ArchiveDetailRepository.get().deleteDetail(number);
			}
		}catch(Exception exception) {
			logger.error("delete detail error",exception);
		}
	}
}
