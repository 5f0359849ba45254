/*
 * Stand-in for the host platform's view of an open form. open() runs the host's opening order on
 * the form's plug-ins (from its metadata, see FormMetadataCache): preOpenForm (a cancel stops the
 * opening and keeps its message), initialize, registerListener, the data (createNewData and
 * afterCreateNewData for new data, afterLoadData for a record loaded by primary key; a plug-in
 * that closes the form there stops the opening), beforeBindData, afterBindData, then the grids and lists are bound (packageData).
 *
 * The view records what it is asked: notifications and messages by kind ("tip", "success",
 * "error", "message", "confirm"), enable and visible states per key, shown forms (custom params
 * after a fastjson round trip), opened urls and client commands, updated keys, returned data.
 * What the user does: answerConfirm (the newest open confirm; its listener's plug-in, else every
 * plug-in, hears confirmCallBack), openShownForm (opens the newest shown form as a child, whose
 * close fires this view's closedCallBack), invokeOperation, the model's setValue, and the
 * controls' own actions (click, itemClick, rowClick, ...).
 *
 * invokeOperation: beforeDoOperation (may cancel: the result is then null), the operation, then
 * afterDoOperation with its result, then the view's own follow-up (a list reloads after a delete). close and refresh act on the view
 * (refresh reloads the record and the form's lists); new creates new data; newentry adds a row to
 * the form's entry and deleteentry deletes its selected rows; other keys run the entity's
 * operation (OperationServiceHelper) on the model's object, a save only once every field whose
 * edit control must be filled is filled (else an error notification and a failed result). The
 * client command setGridFilter reloads the list control it names.
 */
package kd.bos.mvc.form;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormHost;
import kd.bos.list.BillList;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.list.", "kd.bos.report."};

    private final String pageId = UUID.randomUUID().toString();
    private final FormShowParameter formShowParameter;
    private final FormConfig config;
    private final FormView parentView;
    private FormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String[]> messages = new ArrayList<>();
    private final Deque<ConfirmCallBackListener> confirms = new ArrayDeque<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private final List<String> clientCommands = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private String cancelMessage;

    public FormView(FormShowParameter formShowParameter, FormConfig config, FormView parentView) {
        this.formShowParameter = formShowParameter;
        this.config = config;
        this.parentView = parentView;
    }

    public FormConfig getConfig() {
        return config;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Fires an event on each plug-in. */
    protected void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    /** Runs the host's opening order; false when a plug-in cancelled the opening or closed the form. */
    public boolean open() {
        for (String className : config.getPlugins()) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) OperationServiceHelper.newInstance(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
        model = new FormDataModel(modelType(), this);
        pluginsCreated();
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(formShowParameter);
        fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            cancelMessage = preOpen.getCancelMessage();
            closed = true;
            return false;
        }
        fire(AbstractFormPlugin::initialize);
        EventObject event = new EventObject(this);
        fire(p -> p.registerListener(event));
        loadData(event);
        if (closed) {
            return false;
        }
        fire(p -> p.beforeBindData(event));
        fire(p -> p.afterBindData(event));
        bindControls();
        return true;
    }

    /** Wires the plug-ins to the view's own controls, before the first event. */
    protected void pluginsCreated() {
    }

    /** The type of the form's model: its entity, or its own fields. */
    protected MainEntityType modelType() {
        if (config.getEntityNumber() != null) {
            return EntityMetadataCache.getDataEntityType(config.getEntityNumber());
        }
        JSONObject json = new JSONObject();
        json.put("properties", config.getProperties());
        return EntityMetadataCache.parse(config.getFormId(), json);
    }

    protected void loadData(EventObject event) {
        Object pk = formShowParameter instanceof BillShowParameter ? ((BillShowParameter) formShowParameter).getPkId() : null;
        if (pk != null && formShowParameter.getStatus() != OperationStatus.ADDNEW && config.getEntityNumber() != null) {
            DynamicObject loaded = EntityStore.loadSingle(config.getEntityNumber(), pk);
            if (loaded == null) {
                throw new KDException(BosErrorCode.bOS, "No " + config.getEntityNumber() + " with primary key " + pk);
            }
            model.setDataEntity(loaded);
            fire(p -> p.afterLoadData(event));
        } else {
            createNewData(event);
        }
        model.setDataChanged(false);
    }

    private void createNewData(EventObject event) {
        model.setInitializing(true);
        BizDataEventArgs bizData = new BizDataEventArgs(this);
        fire(p -> p.createNewData(bizData));
        model.setDataEntity(bizData.getDataEntity() != null ? (DynamicObject) bizData.getDataEntity()
            : new DynamicObject(model.getDataEntityType()));
        fire(p -> p.afterCreateNewData(event));
        model.setInitializing(false);
    }

    /** Binds the entry grids (packageData) and loads the lists of the form. */
    protected void bindControls() {
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            if (property instanceof ICollectionProperty && !(property instanceof MulBasedataProp)) {
                ((EntryGrid) getControl(property.getName())).bindData();
            }
        }
        config.getControls().forEach((key, spec) -> {
            if ("BillList".equals(spec.getString("type"))) {
                ((BillList) getControl(key)).load();
            }
        });
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return config.getEntityNumber() != null ? config.getEntityNumber() : config.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public FormDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            JSONObject spec = config.getControls().get(key);
            String type = spec != null ? spec.getString("type") : defaultControlType(key);
            control = (Control) OperationServiceHelper.newInstance(controlClass(type));
            control.initialize(this, key, spec);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** The control type of a key the metadata does not name: from the model's field, else Control. */
    protected String defaultControlType(String key) {
        IDataEntityProperty property = model.findProperty(key);
        if (property instanceof ComboProp) {
            return "ComboEdit";
        }
        if (property instanceof BasedataProp) {
            return "BasedataEdit";
        }
        if (property instanceof ICollectionProperty) {
            return property instanceof MulBasedataProp ? "BasedataEdit" : "EntryGrid";
        }
        return property instanceof TextProp ? "TextEdit" : property != null ? "FieldEdit" : "Control";
    }

    private static String controlClass(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return Class.forName(pkg + type).getName();
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return Control.class.getName();
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    /** Whether the key (or "key#row") was last enabled or disabled, or null. */
    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    /** Whether the key was last shown or hidden, or null. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    private void record(String kind, String text) {
        messages.add(new String[] {kind, text});
    }

    /** The texts shown of a kind: tip, success, error, message or confirm. */
    public List<String> getMessages(String kind) {
        List<String> texts = new ArrayList<>();
        messages.stream().filter(m -> m[0].equals(kind)).forEach(m -> texts.add(m[1]));
        return texts;
    }

    @Override
    public void showTipNotification(String message) {
        record("tip", message);
    }

    @Override
    public void showTipNotification(String message, int delay) {
        record("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success", message);
    }

    @Override
    public void showSuccessNotification(String message, int delay) {
        record("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error", message);
    }

    @Override
    public void showMessage(String message) {
        record("message", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        record("message", detail == null ? message : message + "\n" + detail);
    }

    @Override
    public void showErrMessage(String message, String title) {
        record("error", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener) {
        record("confirm", message);
        confirms.push(listener);
    }

    /** The user answers the newest open confirm. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.pop();
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        if (listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(event);
        } else {
            fire(p -> p.confirmCallBack(event));
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        FormHost.passCustomParams(parameter);
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The user works in the newest shown form: it opens as a child of this view. */
    public FormView openShownForm() {
        return FormHost.open(shownForms.get(shownForms.size() - 1), this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(beforeClosed));
        if (beforeClosed.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack callBack = formShowParameter.getCloseCallBack();
        if (parentView != null && callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(parentView, callBack.getActionId(), returnData);
            parentView.fire(p -> {
                if (p == callBack.getPlugin() || p.getClass().getName().equals(callBack.getPlugin())) {
                    p.closedCallBack(event);
                }
            });
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** The message of the plug-in that cancelled the opening, if one did. */
    public String getCancelMessage() {
        return cancelMessage;
    }

    @Override
    public void updateView() {
        updatedKeys.add("");
        bindControls();
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
        Control control = getControl(key);
        if (control instanceof EntryGrid) {
            ((EntryGrid) control).bindData();
        }
    }

    /** The keys updateView was asked for ("" for the whole view). */
    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    public List<String> getOpenedUrls() {
        return urls;
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        clientCommands.add(command + JSON.toJSONString(args));
        if ("setGridFilter".equals(command)) {
            ((BillList) getControl((String) args[0])).load();
        }
    }

    public List<String> getClientCommands() {
        return clientCommands;
    }

    /** The rows an operation acts on besides the model's object (a list's selection). */
    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        String entity = config.getEntityNumber();
        String type = entity == null ? operateKey : OperationServiceHelper.getOperationType(entity, operateKey);
        FormOperate operate = "donothing".equals(type) ? new Donothing() : new FormOperate();
        operate.initialize(operateKey, type, this, selectedRows());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = execute(operate);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        operationDone(operate);
        return result;
    }

    /** What the view does once the plug-ins have heard an operation's end. */
    protected void operationDone(FormOperate operate) {
    }

    /** Runs the operation for this view. */
    protected OperationResult execute(FormOperate operate) {
        String entity = config.getEntityNumber();
        switch (operate.getOperationType()) {
            case "close":
                close();
                return done(true);
            case "refresh":
                Object pk = model.getDataEntity().getPkValue();
                if (entity != null && EntityStore.loadSingle(entity, pk) != null) {
                    model.setDataEntity(EntityStore.loadSingle(entity, pk));
                    model.setDataChanged(false);
                }
                bindControls();
                return done(true);
            case "newentry":
            case "deleteentry":
                String entry = model.getDataEntityType().getProperties().stream().filter(EntryProp.class::isInstance)
                    .findFirst().orElseThrow().getName();
                EntryGrid grid = getControl(entry);
                if ("newentry".equals(operate.getOperationType())) {
                    model.createNewEntryRow(entry);
                } else {
                    int[] rows = grid.getSelectRows().clone();
                    Arrays.sort(rows);
                    for (int i = rows.length - 1; i >= 0; i--) {
                        model.deleteEntryRow(entry, rows[i]);
                    }
                    grid.selectRows();
                }
                grid.bindData();
                return done(true);
            case "new":
                createNewData(new EventObject(this));
                return done(true);
            default:
                if (entity == null) {
                    return done(true);
                }
                for (Control control : controls.values()) {
                    if ("save".equals(operate.getOperationType()) && control instanceof FieldEdit
                        && ((FieldEdit) control).isMustInput() && Objects.toString(model.getValue(control.getKey()), "").isBlank()) {
                        showErrorNotification("\"" + control.getKey() + "\" must be filled.");
                        return done(false);
                    }
                }
                OperationResult result = OperationServiceHelper.executeOperate(operate.getOperateKey(), entity,
                    new DynamicObject[] {model.getDataEntity(true)}, OperateOption.create());
                if (result.isSuccess()) {
                    model.setDataChanged(false);
                }
                return result;
        }
    }

    protected static OperationResult done(boolean success) {
        OperationResult result = new OperationResult();
        result.setSuccess(success);
        return result;
    }
}
