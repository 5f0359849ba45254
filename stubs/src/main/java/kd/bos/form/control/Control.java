/*
 * Stand-in for the host platform's control on a form: its key, the view it is on and the model
 * behind it, its click and toolbar item listeners, and the spec it has in the form's metadata.
 * click(), itemClick() are what the user does to it.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Control {

    private String key;
    private IFormView view;
    private JSONObject spec = new JSONObject();
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    /** Puts the control on its view, as the host does when it builds the form. */
    public void initialize(IFormView view, String key, JSONObject spec) {
        this.view = view;
        this.key = key;
        if (spec != null) {
            this.spec = spec;
        }
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    /** The control's spec in the form's metadata file. */
    public JSONObject getSpec() {
        return spec;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** The user clicks the control: its click listeners, then the operation its spec names, if any. */
    public void click() {
        EventObject event = new EventObject(this);
        new ArrayList<>(clickListeners).forEach(l -> l.click(event));
        if (spec.getString("operation") != null) {
            view.invokeOperation(spec.getString("operation"));
        }
    }

    /**
     * The user clicks an item of this toolbar: beforeItemClick, then (unless cancelled) itemClick;
     * an item bound to an operation in the spec's "items" ({"<item>": "<operation key>"}) then
     * runs it.
     */
    public void itemClick(String itemKey) {
        JSONObject items = spec.getJSONObject("items");
        String operationKey = items == null ? null : items.getString(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        new ArrayList<>(itemClickListeners).forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent event = new ItemClickEvent(this, itemKey, operationKey);
        new ArrayList<>(itemClickListeners).forEach(l -> l.itemClick(event));
        if (operationKey != null) {
            view.invokeOperation(operationKey);
        }
    }
}
