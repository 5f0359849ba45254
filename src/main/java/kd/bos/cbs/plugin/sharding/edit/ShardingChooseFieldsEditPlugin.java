/*
 * Serves as a modal chooser that lists a form's properties as grid rows with a fieldchoose
 * checkbox and returns the chosen property names as one comma-joined string. The caller passes
 * shardEntityInfoMap, whose selectIndices flag picks one of two modes. Field mode allows at most
 * three picks. Index mode drops the primary key and already chosen sharding fields, keeps only
 * Integer, String, Date or Long types, and caps picks at ShardTaskConfig.getFastIndexCount. The
 * running selection lives in the page cache under fields or indices. Each row click updates it
 * through buildFields, and OK hands that string back to the parent.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.util.FiPeriodUtil;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.sharding.config.FieldType;

/**
 * 分库配置窗口维度配置弹窗
 *
 */
public class ShardingChooseFieldsEditPlugin extends AbstractFormPlugin implements Const, RowClickEventListener {

	private static final String BTN_OK = "btnok";
	/**
	 * Holds dps.size(), which still counts candidates later skipped by the type and template
	 * filters.
	 */
	private static final String ENTRY_COUNT = "entry_count";
	/**
	 * Holds the number of grid rows actually created; clearOtherRowSelect uses it as its loop
	 * bound.
	 */
	private static final String ENTRY_COUNT_ACTUAL = "entry_count_actual";
	private static final String IS_FROM_ARCHI = "is_from_archi";
	private static final String SELECT_INDICES = "selectIndices";
	private static final String FIELDS = "fields";
	private static final String INDICES = "indices";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners(BTN_OK);
		EntryGrid entryGrid = getControl("entryentity");
		// Row clicks, not checkbox edits, drive selection changes through entryRowClick.
		entryGrid.addRowClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 获取表单传入参数
		IFormView view = this.getView();
		JSONObject shardEntityInfoMap = (JSONObject) view.getFormShowParameter().getCustomParam("shardEntityInfoMap");
		IPageCache pageCache = this.getPageCache();
		// Later events read the mode from the cache; a missing flag parses as false, which means
		// field mode.
		pageCache.put(SELECT_INDICES, shardEntityInfoMap.getString(SELECT_INDICES));
		// Rows must exist before the pre-selection step can check them, so listing runs first.
		listShardingFields(shardEntityInfoMap);
		showSelectedShardingFields(shardEntityInfoMap);
	}

	/**
	 * 打开窗口时回显已经勾选的分库属性
	 * @param shardEntityInfoMap
	 */
	private void showSelectedShardingFields(JSONObject shardEntityInfoMap) {
		if(shardEntityInfoMap != null) {
			boolean selectIndices = Boolean.parseBoolean(shardEntityInfoMap.getString(SELECT_INDICES));
			String selectedFields;
			// The starting selection is seeded into the mode's cache key, so buildFields later
			// appends to or removes from it.
			if (selectIndices) {
				selectedFields = (String) shardEntityInfoMap.get(INDICES);
				getPageCache().put(INDICES, selectedFields);
			} else {
				selectedFields = (String) shardEntityInfoMap.get("shardingfields");
				getPageCache().put(FIELDS, selectedFields);
			}
			if (StringUtils.isNotEmpty(selectedFields)) {
				String[] fields = selectedFields.split(",");
				IDataModel model = this.getModel();
				DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
				// Each row is checked when its fieldnumber equals any selected name. For example,
				// "org,date" checks the org and date rows, and names without a row are ignored.
				for (int i = 0; i < entryEntity.size(); i++) {
					for (String field : fields) {
						if(field.equals(entryEntity.get(i).getString("fieldnumber"))) {
							model.setValue("fieldchoose", true, i);
						}
					}
				}
			}
		}
	}

	/**
	 * 显示水平分表分库属性
	 * @param shardEntityInfoMap 表单信息
	 */
	private void listShardingFields(JSONObject shardEntityInfoMap) {
		IDataModel model = this.getModel();
		// Clears earlier rows so the list is rebuilt rather than appended.
		model.deleteEntryData("entryentity");
		if (shardEntityInfoMap != null) {
			String formId = shardEntityInfoMap.getString("number");
			boolean selectIndices = Boolean.parseBoolean(shardEntityInfoMap.getString(SELECT_INDICES));
			boolean isFromArchiTemplate = Boolean.parseBoolean(shardEntityInfoMap.getString("bos_cbs_shard_archi_tpl"));
			getPageCache().put(IS_FROM_ARCHI, String.valueOf(isFromArchiTemplate));
			List<IDataEntityProperty> dps = ShardingStrategyFormUtils.getEntityPropertiesForSharding(formId, selectIndices);
			if(selectIndices) {
				String shardingFields = shardEntityInfoMap.getString("shardingfields");
				// For example, shardingfields "org" removes the org property from the index
				// candidates, together with the primary key.
				if(Objects.nonNull(shardingFields)) {
					String[] fields = shardingFields.split(",");
					// 去除掉id和已选的分库键
					ListIterator<IDataEntityProperty> it = dps.listIterator();
					while(it.hasNext()) {
						IDataEntityProperty dp = it.next();
						if (dp instanceof PKFieldProp) {
							// Removing through the ListIterator keeps the iteration valid while
							// the list shrinks.
							it.remove();
						}  else {
							for(String field : fields) {
								if(field.equals(dp.getName())) {
									it.remove();
									break;
								}
							}
						}
					}
				}
			}
			int actualRowSize = 0;
			for (IDataEntityProperty dp : dps) {
				if (selectIndices) {
					Class<?> propertyType;
					// A reference property is typed by the primary key of the type it refers to,
					// so a reference with a Long key counts as LONG.
					if (dp instanceof IComplexProperty) {
						propertyType = ((IComplexProperty) dp).getComplexType().getPrimaryKey().getPropertyType();
					} else {
						propertyType = dp.getPropertyType();
					}
					if (findFieldType(propertyType) == null) {
						continue;
					}
				}
				// In template mode, only date-time and fiscal-period properties get rows.
				if (isFromArchiTemplate && !(dp instanceof DateTimeProp) && !FiPeriodUtil.isFiPeriodProperty(dp)) {
					continue;
				}
				// Rows are created in order from index 0, so actualRowSize is also the last row
				// index plus one.
				actualRowSize += 1;
				int rowIndex = model.createNewEntryRow("entryentity");
				model.setValue("fieldnumber", dp.getName(),rowIndex);
				// A property without a display name shows its upper-cased name; for example,
				// billno shows as BILLNO.
				model.setValue("fieldname", Optional.ofNullable(dp.getDisplayName()).orElseGet(() -> new LocaleString(dp.getName().toUpperCase())),rowIndex);
				model.setValue("fieldchoose", false,rowIndex);
			}
			getPageCache().put(ENTRY_COUNT, String.valueOf(dps.size()));
			getPageCache().put(ENTRY_COUNT_ACTUAL, String.valueOf(actualRowSize));
		}
	}

	/**
	 * 获取数据库配置字段类型
	 *
	 * @param propertyType
	 * @return
	 */
	private FieldType findFieldType(Class<?> propertyType) {
		// Matching is by exact class, so primitive int returns null and the property is skipped,
		// while Long and long both map to LONG.
		if (propertyType == Integer.class) {
			return FieldType.INTEGER;
		}
		if (propertyType == String.class) {
			return FieldType.STRING;
		}
		if (propertyType == Date.class) {
			return FieldType.DATE;
		}
		if (propertyType == Long.class || propertyType == long.class) {
			return FieldType.LONG;
		}
		return null;
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		IDataModel model = this.getModel();
		// Template mode is single-select: every row is unchecked and removed from the cached
		// string before the clicked row is toggled.
		if (Boolean.parseBoolean(getPageCache().get(IS_FROM_ARCHI))) {
			clearOtherRowSelect(model);
		}
		int row = evt.getRow();
		DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
		String selectFieldName = entryEntity.get(row).getString("fieldnumber");
		// The checked state is read through getValue without a row index, and its opposite is
		// written to the clicked row.
		boolean selected = (boolean) model.getValue("fieldchoose");
		if (selected) {
			model.setValue("fieldchoose", false, row);
			buildFields(selectFieldName, false);
		} else {
			model.setValue("fieldchoose", true, row);
			buildFields(selectFieldName, true);
		}
	}

	/**
	 * 根据勾选与否，拼接已选中的属性数组
	 */
	private void buildFields(String selectFieldName, boolean toSelected) {
		IPageCache pageCache = this.getPageCache();
		boolean selectIndices = Boolean.parseBoolean(pageCache.get(SELECT_INDICES));
		String cacheFields = selectIndices ? pageCache.get(INDICES) : pageCache.get(FIELDS);
		// No selection was passed in when the entity has no sharding fields or indices yet.
		if (cacheFields == null) {
			cacheFields = "";
		}
		StringBuilder fields = new StringBuilder(cacheFields);
		// Selecting appends with a comma separator, so "a" plus b gives "a,b" and an empty cache
		// plus b gives "b".
		if(toSelected){
			if(fields.length() > 0){
				fields.append(",");
			}
			fields.append(selectFieldName);
		}else{
			// Deselecting keeps every token not equal to the name, so "a,b,c" minus b gives "a,c",
			// and every duplicate of the name is removed too.
			List<String> fieldsList = Arrays.stream(cacheFields.split(",")).filter(f -> !selectFieldName.equals(f)).collect(Collectors.toList());
			String[] afterFieldArray = fieldsList.toArray(new String[fieldsList.size()]);
			fields.setLength(0);
			fields.append(ActionUtil.joinArray(afterFieldArray, ","));
		}
		if(selectIndices) {
			pageCache.put(INDICES, fields.toString());
		}else {
			pageCache.put(FIELDS, fields.toString());
		}
	}

	private void clearOtherRowSelect(IDataModel model) {
		String entryCountString = getPageCache().get(ENTRY_COUNT_ACTUAL);
		int size = Integer.parseInt(entryCountString);
		// Each of the counted rows is unchecked and its name removed, so the cached string ends
		// without any listed name.
		for (int i = 0; i < size; i++) {
			model.setValue("fieldchoose", false, i);
			DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
			String selectFieldName = entryEntity.get(i).getString("fieldnumber");
			buildFields(selectFieldName, false);
		}
	}

	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		String key = btn.getKey();
		// The result stays null unless OK is pressed with rows present, and the template's
		// closedCallBack ignores a null return.
		String retData = null;
		if (BTN_OK.equals(key)) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			if (entryEntity.size() > 0) {
				IPageCache pageCache = this.getPageCache();
				boolean selectIndices = Boolean.parseBoolean(pageCache.get(SELECT_INDICES));
				// The limits count the grid's checkboxes, while the returned value is the cached
				// string that entryRowClick keeps in step with them.
				List<DynamicObject> dynamicObjectList = entryEntity.stream().filter(dy -> dy.getBoolean("fieldchoose")).collect(Collectors.toList());
				if(dynamicObjectList.size() == 0) {
					this.getView().showMessage(ResManager.loadKDString("请勾选一个属性。", "ShardingChooseFieldsEditPlugin_0", "bos-cbs-plugin"));
					return;
				}else if(!selectIndices && dynamicObjectList.size() > 3) {
					this.getView().showMessage(ResManager.loadKDString("最多选择三个属性。", "ShardingChooseFieldsEditPlugin_1", "bos-cbs-plugin"));
					return;
				}else if(selectIndices && dynamicObjectList.size() > ShardTaskConfig.getFastIndexCount()) {
					this.getView().showMessage(ResManager.loadKDString("最多选择%s个属性。", "ShardingChooseFieldsEditPlugin_2", "bos-cbs-plugin", ShardTaskConfig.getFastIndexCount()));
					return;
				}
				retData = selectIndices ? pageCache.get(INDICES) : pageCache.get(FIELDS);
			}
		}
		this.getView().returnDataToParent(retData);
		this.getView().close();
	}

	/**
	 * 拼接选中的属性
	 *
	 * @param dynamicObjectList
	 * @return
	 */
	private String getReturnData(List<DynamicObject> dynamicObjectList) {
		// Joins the fieldnumber values with commas, sizing the buffer at 50 characters per entry.
		StringBuilder sbd = new StringBuilder(dynamicObjectList.size() * 50);
		for (int i = 0; i < dynamicObjectList.size(); i++) {
			if (i > 0) {
				sbd.append(",");
			}
			sbd.append(dynamicObjectList.get(i).getString("fieldnumber"));
		}
		return sbd.toString();
	}
}
