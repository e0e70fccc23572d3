// Stand-in for the Cosmic platform: form metadata (the plug-ins a schema's "form" and "list" name) and opening forms as views
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Forms {
    private Forms() {
    }

    /** new instances of the form plug-ins that the entity's schema names for its form ("form") or its list ("list") */
    public static List<AbstractFormPlugin> plugins(String entity, String kind) {
        JSONObject json = Schemas.json(entity);
        JSONObject form = json == null ? null : json.getJSONObject(kind);
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        if (form != null && form.getJSONArray("plugins") != null) {
            form.getJSONArray("plugins").forEach(c -> plugins.add((AbstractFormPlugin) Operations.newInstance(String.valueOf(c))));
        }
        return plugins;
    }

    /** the view of the form: the saved data of a bill parameter's primary key, else new data; its plug-ins see the data bound */
    public static FormView open(FormShowParameter parameter) {
        String formId = parameter.getFormId();
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = pk == null ? new DynamicObject(Schemas.type(formId)) : BusinessDataServiceHelper.loadSingle(pk, formId);
        FormView view = new FormView(new AbstractFormDataModel(data), parameter);
        view.setPlugins(plugins(formId, "form"));
        EventObject bound = new EventObject(view);
        view.getPlugins().forEach(p -> p.afterBindData(bound));
        return view;
    }
}
