/*
 * Fills the opening-balance grid of the payables initialisation form and handles its toolbar.
 * While initialisation is still open, afterBindData rebuilds the entry rows from ApInitService.
 * itemClick either opens a list of the organisation's opening bills or asks before undoing
 * initialisation. confirmCallBack runs the anticloseinit operation only after the user answers Yes
 * to that question.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.business.init.info.InitAmtPair;
import kd.fi.ap.business.service.impl.ApInitService;
import kd.fi.arapcommon.init.info.InitEntryInfo;

/**
 * 应付初始化明细：期初余额（未结束初始化时按期初单据计算），打开期初单据列表，反初始化
 */
public class ApInitDetailPlugin extends AbstractFormPlugin {
    /**
     * Callback id that links the confirmation shown in itemClick to the check in confirmCallBack.
     */
    private static final String ANTI_INIT = "antiinit";

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject init = getModel().getDataEntity();
        // 结束初始化时期初余额已保存
        if (init.getBoolean("isfinishinit")) {
            return;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        // Rows are cleared first so that each bind recomputes the balances from the bills instead
        // of appending to earlier rows.
        rows.clear();
        for (InitEntryInfo info : new ApInitService().getInitEntryInfo(init.getString("org.id"))) {
            InitAmtPair amt = (InitAmtPair) info.getAmtPair();
            DynamicObject row = rows.addNew();
            row.set("asstacttype", info.getMergeKey().getAsstActType());
            row.set("asstact", info.getMergeKey().getAsst());
            row.set("currency", info.getMergeKey().getCurrency());
            row.set("invoiceamount", amt.getFinAmt());
            row.set("businessamount", amt.getBizAmt());
            row.set("paymentamount", amt.getPaidAmt());
            // The total is invoiced plus business minus paid, e.g. 100 + 50 − 30 gives 120.
            row.set("totalamount", row.getBigDecimal("invoiceamount").add(row.getBigDecimal("businessamount"))
                    .subtract(row.getBigDecimal("paymentamount")));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("antiinit_btn".equals(itemKey)) {
            getView().showConfirm(ResManager.loadKDString("反初始化将撤销期初单据的审核，是否继续？", "ApInitDetailPlugin_0", "fi-ap-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(ANTI_INIT, this));
        } else if (itemKey.startsWith("bar_")) {
            // 期初单据列表：bar_ + 单据标识
            String entity = itemKey.substring("bar_".length());
            // Item key bar_ap_busbill yields entity ap_busbill, and every list opened here is
            // limited to this form's organisation.
            QFilter filter = new QFilter("org", "=", getModel().getDataEntity().get("org.id"));
            // Only finance and business payables are further limited to opening-period bills; any
            // other bill type is filtered by organisation alone.
            if ("ap_finapbill".equals(entity) || "ap_busbill".equals(entity)) {
                filter.and(new QFilter("isperiod", "=", Boolean.TRUE));
            }
            ListShowParameter list = new ListShowParameter();
            list.setFormId("bos_list");
            list.setBillFormId(entity);
            list.getListFilterParameter().setFilter(filter);
            list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(list);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Both checks are needed: a No answer or a different callback id leaves initialisation
        // untouched.
        if (ANTI_INIT.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            getView().invokeOperation("anticloseinit");
        }
    }
}
