// Stand-in for the Cosmic platform: the list form a form-plugin scene drives (search, row selection, operations)
package kd.bos.unittest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView implements InvocationHandler {
    private final String pageId = UUID.randomUUID().toString();
    private String entity;
    private final List<Object> selected = new ArrayList<>();

    public String getPageId() {
        return pageId;
    }

    public IFormView getView() {
        return (IFormView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IFormView.class}, this);
    }

    public static ListView of(IFormView view) {
        return (ListView) Proxy.getInvocationHandler(view);
    }

    /** shows the rows of an entity that pass the filter, all selected */
    public void select(String entityName, QFilter filter) {
        entity = entityName;
        selected.clear();
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id", new QFilter[]{filter})) {
            selected.add(row.get("id"));
        }
    }

    /** runs client actions [{key, methodName, args, postData}]; returns the messages shown, or null */
    public String batchInvokeAction(String pageId, String actions) {
        for (Object o : JSON.parseArray(actions)) {
            JSONObject action = (JSONObject) o;
            String method = action.getString("methodName");
            JSONArray args = action.getJSONArray("args");
            if ("commonSearch".equals(method)) {
                entity = args.getString(2);
            } else if ("entryRowClick".equals(method)) {
                selected.clear();
                JSONObject grid = action.getJSONArray("postData").getJSONObject(0).getJSONObject(action.getString("key"));
                for (Object row : grid.getJSONArray("selDatas")) {
                    selected.add(Long.valueOf(((JSONArray) row).getString(0)));
                }
            } else {
                throw new UnsupportedOperationException("form action '" + method + "' runs a form plug-in of '"
                        + entity + "', which is not part of AP");
            }
        }
        return null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws ReflectiveOperationException {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        switch (method.getName()) {
            case "invokeOperation":
                OperateOption option = args.length > 1 ? (OperateOption) args[1] : OperateOption.create();
                return OperationServiceHelper.executeOperate((String) args[0], entity, selected.toArray(), option);
            case "getModel":
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IDataModel.class}, this);
            case "updateCache":
            case "close":
                return null;
            default:
                throw new UnsupportedOperationException(method.getName() + " needs the form of '" + entity + "'");
        }
    }
}
