// Stand-in for the Cosmic platform: the view of an open form, without rendering; it keeps what is set on it
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Forms;
import kd.bos.host.Schemas;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    private final IDataModel model;
    private final FormShowParameter formShowParameter;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> childViews = new ArrayList<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private boolean closed;

    public FormView(IDataModel model, FormShowParameter formShowParameter) {
        this.model = model;
        this.formShowParameter = formShowParameter;
    }

    /** the controls of the form (from its layout) */
    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    /** the form plug-ins of the form's metadata, bound to this view */
    public void setPlugins(List<AbstractFormPlugin> plugins) {
        plugins.forEach(p -> p.setView(this));
        this.plugins.addAll(plugins);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    /** the control with that key, or null when the form has none */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /**
     * The visibility is only stored for isVisible to read back; nothing reaches a client, unlike
     * the platform's view, which hides or shows the controls on the page.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** null when never set */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    /** null when never set */
    public Boolean isEnabled(String key, int row) {
        return enabled.get(key + "#" + row);
    }

    /** nothing to redraw without a UI */
    @Override
    public void updateView(String key) {
    }

    /**
     * Messages are only recorded for getNotifications and batchInvokeAction to read; the
     * platform's view shows them on the client page instead.
     */
    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    /**
     * The delay argument is ignored here and the message is only recorded; on the platform, the
     * delay sets how long the tip stays on the client.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    /** the tip and error messages shown, in order */
    public List<String> getNotifications() {
        return notifications;
    }

    /** a list is only noted; the form of an entity that has a schema is opened as a child view */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        if (!(parameter instanceof ListShowParameter) && Schemas.exists(parameter.getFormId())) {
            childViews.add(Forms.open(parameter));
        }
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** the forms opened from this view, in order */
    public List<FormView> getChildViews() {
        return childViews;
    }

    /** the box waits for the client's afterConfirm action */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // Only the latest listener is kept, so a second confirm before the first is answered
        // replaces it; no box reaches a user, unlike the platform, which shows it on the client.
        notifications.add(message);
        confirm = listener;
    }

    /** runs client actions [{key, methodName, args}]; returns the messages shown meanwhile, or null */
    public String batchInvokeAction(String actions) {
        int shown = notifications.size();
        for (Object o : JSON.parseArray(actions)) {
            JSONObject action = (JSONObject) o;
            invokeAction(action);
        }
        return shown == notifications.size() ? null : String.join("\n", notifications.subList(shown, notifications.size()));
    }

    /**
     * toolbar items, buttons and confirmations go to the plug-ins; a field edited (updateValue [value, row]), rows of a grid
     * selected (selectRows [[rows]]) and entry rows deleted (deleteEntry [[rows]]) change the model and tell the plug-ins
     */
    protected void invokeAction(JSONObject action) {
        String key = action.getString("key");
        String method = action.getString("methodName");
        JSONArray args = action.getJSONArray("args");
        if ("itemClick".equals(method)) {
            ItemClickEvent e = new ItemClickEvent(new Control(key), args.getString(0), args.getString(1));
            new ArrayList<>(plugins).forEach(p -> p.itemClick(e));
        } else if ("click".equals(method)) {
            EventObject e = new EventObject(new Control(key));
            new ArrayList<>(plugins).forEach(p -> p.click(e));
        } else if ("afterConfirm".equals(method) && confirm != null && confirm.getCallBackId().equals(args.getString(0))) {
            MessageBoxResult result = args.getIntValue(1) == MessageBoxResult.Yes.getValue() ? MessageBoxResult.Yes : MessageBoxResult.No;
            ((AbstractFormPlugin) confirm.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, confirm.getCallBackId(), result));
        } else if ("updateValue".equals(method)) {
            int row = args.size() > 1 ? args.getIntValue(1) : 0;
            model.setValue(key, args.get(0), row);
            PropertyChangedArgs e = new PropertyChangedArgs(model.getDataEntityType().findProperty(key), new ChangeData(row, model.getValue(key, row)));
            new ArrayList<>(plugins).forEach(p -> p.propertyChanged(e));
        } else if ("selectRows".equals(method)) {
            EntryGrid grid = getControl(key);
            List<Integer> old = new ArrayList<>();
            for (int r : grid.getSelectRows()) {
                old.add(r);
            }
            List<Integer> rows = args.getJSONArray(0).toJavaList(Integer.class);
            grid.selectRows(rows.stream().mapToInt(Integer::intValue).toArray());
            SelectRowsEvent e = new SelectRowsEvent(old, rows);
            new ArrayList<>(plugins).stream().filter(p -> p instanceof SelectRowsListener).forEach(p -> ((SelectRowsListener) p).selectRows(e));
        } else if ("deleteEntry".equals(method)) {
            int[] rows = args.getJSONArray(0).toJavaList(Integer.class).stream().mapToInt(Integer::intValue).toArray();
            BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs((EntryProp) model.getDataEntityType().findProperty(key), rows);
            new ArrayList<>(plugins).forEach(p -> p.beforeDeleteRow(e));
            if (!e.isCancel()) {
                model.deleteEntryRows(key, rows);
            }
        }
    }

    @Override
    public OperationResult invokeOperation(String opKey) {
        return invokeOperation(opKey, OperateOption.create());
    }

    /** runs the operation on the form's data and shows its errors; "refresh" reloads the saved bill into it */
    @Override
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        DynamicObject data = model.getDataEntity();
        String entity = data.getDataEntityType().getName();
        if (!"refresh".equals(opKey)) {
            return showResult(OperationServiceHelper.executeOperate(opKey, entity, new DynamicObject[]{data}, option));
        }
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(data.getPkValue(), entity);
        OperationResult result = new OperationResult();
        result.setSuccess(saved != null);
        if (saved != null) {
            for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
                data.set(p.getName(), saved.get(p.getName()));
            }
        }
        return result;
    }

    protected OperationResult showResult(OperationResult result) {
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            notifications.add(info.getMessage());
        }
        if (result.getAllErrorOrValidateInfo().isEmpty() && result.getMessage() != null) {
            notifications.add(result.getMessage());
        }
        return result;
    }

    /**
     * This only sets the flag that isClosed reads; the platform's view also closes the page on the
     * client.
     */
    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
