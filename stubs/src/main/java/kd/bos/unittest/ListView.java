// Stand-in for the Cosmic platform: the list form a form-plugin scene drives (search, row selection, hyperlinks, plug-ins, operations)
package kd.bos.unittest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.host.Forms;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private final String pageId = UUID.randomUUID().toString();
    private String entity;
    private final List<Object> selected = new ArrayList<>();

    /** a list has no data of its own: its model holds none */
    public ListView() {
        super(new AbstractFormDataModel(null), new FormShowParameter());
    }

    public String getPageId() {
        return pageId;
    }

    public IFormView getView() {
        return this;
    }

    public static ListView of(IFormView view) {
        return (ListView) view;
    }

    /** the list of that entity, with the list plug-ins its metadata names */
    private void show(String entityName) {
        if (!entityName.equals(entity)) {
            entity = entityName;
            getPlugins().clear();
            setPlugins(Forms.plugins(entity, "list"));
        }
    }

    /** shows the rows of an entity that pass the filter, all selected */
    public void select(String entityName, QFilter filter) {
        show(entityName);
        selected.clear();
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id", new QFilter[]{filter})) {
            selected.add(row.get("id"));
        }
    }

    public String batchInvokeAction(String pageId, String actions) {
        return batchInvokeAction(actions);
    }

    /** searching shows the list, a row click selects rows, a hyperlink opens the row's bill; other actions go to the plug-ins */
    @Override
    protected void invokeAction(JSONObject action) {
        String method = action.getString("methodName");
        JSONArray args = action.getJSONArray("args");
        if ("commonSearch".equals(method)) {
            show(args.getString(2));
        } else if ("entryRowClick".equals(method)) {
            selected.clear();
            JSONObject grid = action.getJSONArray("postData").getJSONObject(0).getJSONObject(action.getString("key"));
            for (Object row : grid.getJSONArray("selDatas")) {
                selected.add(Long.valueOf(((JSONArray) row).getString(0)));
            }
        } else if ("hyperLinkClick".equals(method)) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(entity);
            bill.setPkId(selected.get(args.getIntValue(1)));
            showForm(bill);
        } else {
            super.invokeAction(action);
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : selected) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(id);
            rows.add(row);
        }
        return rows;
    }

    /** runs the operation on the selected rows */
    @Override
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        return showResult(OperationServiceHelper.executeOperate(opKey, entity, selected.toArray(), option));
    }
}
