/*
 * Guards and applies payables initialisation settings per organisation. On the initialisation
 * list, itemClick checks the selected records and stops with a tip at the first organisation that
 * has finished initialisation or already holds finance payables, business payables or payment
 * bills. If none fails, it opens ap_initset modally. On that form, clicking btnok calls
 * ApInitService.initSet for each chosen organisation with the shared currency, rate table, period
 * type, start period and settlement model. On success it stores the model as an organisation
 * parameter, then shows one line of outcome per organisation.
 */
package kd.fi.ap.formplugin;

import java.util.Collections;
import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.service.impl.ApInitService;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 应付初始化设置：初始化列表的“设置”打开设置页（所选组织已结束初始化或已有单据时不能重新设置），设置页“确定”按组织初始化
 */
public class ApInitSetPlugin extends AbstractFormPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!"set_btn".equals(evt.getItemKey())) {
            return;
        }
        // The form opens only after every selected row passes; with no selection nothing is
        // checked and it opens directly.
        for (ListSelectedRow row : ((IListView) getView()).getSelectedRows()) {
            DynamicObject init = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "ap_init");
            DynamicObject org = init.getDynamicObject("org");
            QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
            if (init.getBoolean("isfinishinit")) {
                getView().showTipNotification(ResManager.loadKDString("%s：该组织已结束初始化，不能重新设置。", "ApInitSetPlugin_0",
                        "fi-ap-formplugin", org.getString("name")));
                return;
            }
            // Any one of the three bill types existing for the organisation is enough to block
            // resetting.
            if (QueryServiceHelper.exists("ap_finapbill", orgFilter.toArray()) || QueryServiceHelper.exists("ap_busbill", orgFilter.toArray())
                    || QueryServiceHelper.exists("ap_paidbill", orgFilter.toArray())) {
                getView().showTipNotification(ResManager.loadKDString("%s：该组织存在业务单据，不能重新设置。", "ApInitSetPlugin_1",
                        "fi-ap-formplugin", org.getString("name")));
                return;
            }
        }
        FormShowParameter setting = new FormShowParameter();
        setting.setFormId("ap_initset");
        setting.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(setting);
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        IDataModel model = getModel();
        String settleModel = (String) model.getValue("settlemodel");
        ApInitService service = new ApInitService();
        StringBuilder message = new StringBuilder();
        for (DynamicObject row : (DynamicObjectCollection) model.getValue("orgs")) {
            DynamicObject org = row.getDynamicObject("fbasedataid");
            // Every organisation receives the same header values, and pk turns an unset field into
            // an empty string.
            JSONObject result = service.initSet(String.valueOf(org.getPkValue()), pk(model, "standardcurrency"), pk(model, "exratetable"),
                    pk(model, "periodtype"), pk(model, "startperiod"), settleModel);
            boolean success = result.getBooleanValue("issuccess");
            if (success) {
                // 结算模型即应付参数“结算方式”
                SystemParameterHelper.setSystemParameter(false, (Long) org.getPkValue(), Collections.<String, Object>singletonMap("ap_003", settleModel));
            }
            // Each line reads "name：message", taking successMsg or errorMsg from the service
            // result; trim drops the final newline before display.
            message.append(org.getString("name")).append('：').append(result.getString(success ? "successMsg" : "errorMsg")).append('\n');
        }
        if (message.length() > 0) {
            getView().showTipNotification(message.toString().trim());
        }
    }

    /**
     * Returns the primary key of a base-data field as text, or an empty string when the field is
     * unset.
     */
    private static String pk(IDataModel model, String key) {
        DynamicObject value = (DynamicObject) model.getValue(key);
        return value == null ? "" : String.valueOf(value.getPkValue());
    }
}
