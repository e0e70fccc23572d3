// Stand-in for the Cosmic platform: form metadata (the plug-ins a schema's "form" and "list" name) and opening forms as views
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DecimalEdit;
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
        layout(view, data, Schemas.json(formId).getJSONObject("form"));
        view.setPlugins(plugins(formId, "form"));
        EventObject bound = new EventObject(view);
        // Only afterBindData reaches the plug-ins here; the platform also calls registerListener
        // and beforeBindData on form plug-ins.
        view.getPlugins().forEach(p -> p.afterBindData(bound));
        return view;
    }

    /** the controls of the form: a grid for each entry (its fields, in order, are the columns), an edit for each decimal
     *  header field, and the tabs with their pages that "form" names ({"tabs": {tab: [page keys]}}) */
    private static void layout(FormView view, DynamicObject data, JSONObject form) {
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                List<Control> columns = new ArrayList<>();
                for (IDataEntityProperty f : ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
                    String kind = ((DynamicProperty) f).getKind();
                    if (!(f instanceof EntryProp) && !"pk".equals(kind) && !"seq".equals(kind)) {
                        columns.add(new Control(f.getName()));
                    }
                }
                view.addControl(new EntryGrid(p.getName(), columns.toArray(new Control[0])));
            } else if ("decimal".equals(((DynamicProperty) p).getKind())) {
                view.addControl(new DecimalEdit(p.getName()));
            }
        }
        JSONObject tabs = form == null ? null : form.getJSONObject("tabs");
        if (tabs != null) {
            tabs.forEach((tab, pages) -> view.addControl(new Tab(tab,
                    ((List<?>) pages).stream().map(page -> new Control(String.valueOf(page))).toArray(Control[]::new))));
        }
    }
}
