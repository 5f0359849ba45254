/*
 * Bill plugin for read/write split settings. The chosen scene decides whether the user types a
 * bill number directly (custom) or picks an entity in a basedata field. Picking an entity fills
 * bill number, name and group from it and locks the group. The entity picker is filtered by the
 * current scene's model types, and changing the scene clears the dependent fields, so the scene
 * has to be chosen before the entity.
 */
package kd.bos.cbs.plugin.readwritesplit;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;

public class ReadWriteSplitPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	private static final String PROP_SCENES = "scenes";
	private static final String PROP_BILLNO = "billno";
	private static final String PROP_NAME = "name";
	private static final String PROP_ENTITY_NO = "entity_no";
	private static final String PROP_GROUP = "group";

	@Override
	public void beforeBindData(EventObject e) {
		// The entity field stays hidden until a non-custom scene is chosen.
		getView().setVisible(false, PROP_ENTITY_NO);
		BillView billView = (BillView) e.getSource();
		FormShowParameter parameter = billView.getFormShowParameter();
		// A group passed in by the caller as a custom parameter is preset before binding.
		String group = (String) parameter.getCustomParam("group");
		if (group != null) {
			this.getModel().setValue(PROP_GROUP, group);
		}
		super.beforeBindData(e);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit ctl = getControl(PROP_ENTITY_NO);
		ctl.addBeforeF7SelectListener(this);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Without any change data there is nothing to react to.
		if (e.getChangeSet() == null || e.getChangeSet().length == 0) {
			return;
		}
		IFormView view = this.getView();
		IDataModel model = this.getModel();

		ChangeData changeData = e.getChangeSet()[0];

		if (PROP_SCENES.equals(e.getProperty().getName())) {
			String newValue = (String) changeData.getNewValue();
			boolean billnoVisible = false;
			// Custom shows the bill number field for free entry and hides the entity picker; every
			// other scene does the reverse.
			if (ReadWriteScenesEnum.CUSTOM.getValue().equals(newValue)) {
				billnoVisible = true;
			}
			view.setVisible(billnoVisible, PROP_BILLNO);
			view.setVisible(!billnoVisible, PROP_ENTITY_NO);

			// Clearing all three fields stops a value picked under the previous scene from staying
			// with the new one, and the group is reopened because no entity fixes it any more.
			model.setValue(PROP_BILLNO, null);
			model.setValue(PROP_NAME, null);
			model.setValue(PROP_ENTITY_NO, null);

			view.setEnable(Boolean.TRUE, PROP_GROUP);

		} else if (PROP_ENTITY_NO.equals(e.getProperty().getName())) {
			// Clearing the entity leaves the fields it filled as they are.
			if (changeData.getNewValue() == null) {
				return;
			}
			DynamicObject newValue = (DynamicObject) changeData.getNewValue();
			// The bill number is the entity number in lowercase, and the group becomes the
			// entity's bizappid id, locked against editing.
			model.setValue(PROP_BILLNO, newValue.getString("number").toLowerCase(Locale.getDefault()));
			model.setValue(PROP_NAME, newValue.getLocaleString("name"));

			model.setValue(PROP_GROUP, newValue.getString("bizappid.id"));
			view.setEnable(Boolean.FALSE, PROP_GROUP);

		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		if (beforeF7SelectEvent.getProperty().getName().equals(PROP_ENTITY_NO)) {
			Object scenesObj = this.getModel().getValue(PROP_SCENES);
			// With no scene selected, the picker opens without an added filter.
			if (scenesObj == null) {
				return;
			}
			String scenes = (String) scenesObj;
			ReadWriteScenesEnum scenesEnum = ReadWriteScenesEnum.fromValue(scenes);
			QFilter filter = null;
			// Bill list and openapi allow bill or basedata models, report allows report models;
			// custom or unknown scenes cancel the picker with a tip.
			if (scenesEnum == ReadWriteScenesEnum.BILL_LIST || scenesEnum == ReadWriteScenesEnum.OPENAPI) {
				filter = new QFilter("modeltype", "in",
						Lists.newArrayList("BillFormModel", "BaseFormModel"));
			} else if (scenesEnum == ReadWriteScenesEnum.REPORT) {
				filter = new QFilter("modeltype", "=", "ReportFormModel");
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("读写分离配置目前仅支持对：单据，基础资料，报表 进行配置。", "ReadWriteAllowTypes", "bos-cbs-plugin"));
				beforeF7SelectEvent.setCancel(true);
			}
			if (filter != null) {
				beforeF7SelectEvent.getCustomQFilters().add(filter);
			}

		}
	}
}
