/*
 * Runs the manual invoice-matching bench. afterBindData sets up the bill chain in the page cache,
 * copies saved match settings in view mode, loads the invoice rows and the main chain, then
 * selects the first invoice row. Later field changes, row selections and deletions go to
 * EnumMatchAction values through action, which may reload the active chain. The confirmmatch
 * button collects matched chain rows for every invoice row into resultentry and runs the
 * confirmmatch operation with the chain as JSON. It then saves a match record and lowers the
 * invoice's unmatched figures. The page cache, shared through MatchBillChainHelper, carries the
 * chain and per-invoice row copies between these events.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.fi.ap.business.invoicematch.ApInvoiceMatchBillLoader;
import kd.fi.ap.business.invoicematch.InvoiceMatchRecordGenerate;
import kd.fi.ap.business.invoicematch.MatchBillLoaderFactory;
import kd.fi.ap.business.invoicematch.helper.EnumMatchAction;
import kd.fi.ap.business.invoicematch.helper.MatchBillChainHelper;
import kd.fi.ap.business.invoicematch.helper.MatchBillLoaderParam;
import kd.fi.ap.enums.EnumDirection;
import kd.fi.ap.enums.InvMatchType;
import kd.fi.ap.vo.InvoiceMatchParam;
import kd.fi.ap.vo.MatchActionParam;
import kd.fi.ap.vo.MatchBillChain;

/**
 * 发票手工匹配工作台（ap_invmatchbench，自定义参数 param：发票、是否查看）：打开时建立匹配链、加载发票行及单据链，
 * 界面事件交给对应的 EnumMatchAction
 */
public class ApInvMatchBenchPlugin extends AbstractFormPlugin implements SelectRowsListener {
    // 匹配记录上保存的匹配设置
    private static final String[] SETTINGS = {"chooserule", "invmatch", "matchrec", "matchtype"};
    // 清空单据链的动作，之后重新加载当前页签的单据
    private static final List<EnumMatchAction> RELOAD = Arrays.asList(EnumMatchAction.CHOOSE_RULE_CHANGE,
            EnumMatchAction.MATCH_TYPE_CHANGE, EnumMatchAction.MATCH_REC_CHANGE, EnumMatchAction.INV_SEL_CHANGE);

    @Override
    public void afterBindData(EventObject e) {
        IPageCache cache = getPageCache();
        InvoiceMatchParam param = getMatchParam();
        MatchBillChainHelper.initPageChainData(cache);
        if (param.isViewMode()) {
            // 查看：发票的匹配记录及其匹配设置
            DynamicObject[] records = BusinessDataServiceHelper.load("invoice_match_record",
                    "chooserule,invmatch,matchrec,matchtype,matchentry.invpk,matchentry.bill_type,matchentry.billentryid,"
                            + "matchentry.matchqty,matchentry.matchamt",
                    new QFilter("invoicebill", "=", param.getInvoicePk()).toArray());
            cache.put("matchRecordCache", SerializationUtils.serializeToBase64(records));
            // Only the first record's settings are copied; with no records the loop does not run
            // and the form keeps its defaults.
            for (int i = 0; i < SETTINGS.length && records.length > 0; i++) {
                getModel().setValue(SETTINGS[i], records[0].get(SETTINGS[i]));
            }
        }
        // Without purchase-receipt matching, the im_purreceivebill link is removed before loading,
        // so that chain is not loaded.
        if (!(Boolean) getModel().getValue("matchrec")) {
            MatchBillChainHelper.removeChain(cache, "im_purreceivebill");
        }
        new ApInvoiceMatchBillLoader(loaderParam(param, MatchBillChain.mainChain)).loadDatas();
        ((EntryGrid) getControl("entry")).selectRows(0);
        selectRows(new SelectRowsEvent(Collections.emptyList(), Collections.singletonList(0)));
    }

    /** 选中另一发票行 */
    @Override
    public void selectRows(SelectRowsEvent e) {
        action(EnumMatchAction.INV_SEL_CHANGE, e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each watched field maps to one action; quantity and amount fields react only when the
        // property name is a key of the chain map, so other fields with those endings are ignored.
        String key = e.getProperty().getName();
        if ("chooserule".equals(key)) {
            action(EnumMatchAction.CHOOSE_RULE_CHANGE, e);
        } else if ("matchtype".equals(key)) {
            action(EnumMatchAction.MATCH_TYPE_CHANGE, e);
        } else if ("matchrec".equals(key)) {
            action(EnumMatchAction.MATCH_REC_CHANGE, e);
        } else if ((key.endsWith("matchqty") || key.endsWith("matchamt"))
                && MatchBillChainHelper.getChainData(getPageCache()).getChainMap().containsKey(key)) {
            // 单据链行的匹配数；发票行的未匹配数是本次要匹配的数，只留在页面上
            action(EnumMatchAction.MODIFY_ENTRY, e);
        }
    }

    /** 单据链分录删行：动作删除这些行及与之关联的下级行 */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if (MatchBillChainHelper.getChainData(getPageCache()).getChainMap().containsKey(e.getEntryProp().getName())) {
            action(EnumMatchAction.DELETE_ENTRY, e);
            // The platform delete is cancelled because DELETE_ENTRY has already removed the rows
            // and their linked lower rows.
            e.setCancel(true);
        }
    }

    /** 确认匹配：各发票行匹配到的单据行写入 resultentry，带页面单据链执行 confirmmatch，通过后生成匹配记录并扣减发票未匹配数 */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!"confirmmatch".equals(evt.getItemKey())) {
            return;
        }
        MatchBillChain chainData = MatchBillChainHelper.getChainData(getPageCache());
        DynamicObject bench = getModel().getDataEntity(true);
        bench.set("invoicebill", getMatchParam().getInvoicePk());
        DynamicObjectCollection results = bench.getDynamicObjectCollection("resultentry");
        // resultentry is rebuilt on every confirm, so an earlier attempt leaves no rows behind.
        results.clear();
        // Only the first selected grid row counts as the current invoice row, whose chain rows are
        // read from the screen; with no selection, every row comes from the cache.
        int[] selected = ((EntryGrid) getControl("entry")).getSelectRows();
        DynamicObjectCollection invRows = getModel().getEntryEntity("entry");
        for (int i = 0; i < invRows.size(); i++) {
            long invPk = invRows.get(i).getLong("invpk");
            // upEntity holds the previous chain's bill entity so that each result row can point to
            // its linked row one level up; it is null for the first chain.
            String upEntity = null;
            for (MatchBillChain.MatchChain chain : chainData.getChains()) {
                for (DynamicObject row : chainRows(chain, invPk, selected.length > 0 && selected[0] == i)) {
                    // Rows with a zero or negative match amount are not recorded.
                    if (row.getBigDecimal(chain.getMatchAmtKey()).signum() > 0) {
                        DynamicObject result = results.addNew();
                        result.set("rs_invpk", invPk);
                        result.set("rs_entity", chain.getBillEntity());
                        result.set("rs_entryid", row.get(chain.getIdIdentify()));
                        result.set("rs_billid", row.get(chain.getBillIdIdentify()));
                        result.set("rs_qty", row.get(chain.getMatchQtyKey()));
                        result.set("rs_amt", row.get(chain.getMatchAmtKey()));
                        result.set("rs_seq", row.getInt("seq"));
                        result.set("rs_upentrypk", upEntryPk(invPk, row.getLong(chain.getIdIdentify()), upEntity));
                    }
                }
                upEntity = chain.getBillEntity();
            }
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("pagechaindata", JSON.toJSONString(chainData));
        // The match record is saved and the invoice written back only when the operation reports
        // success.
        if (getView().invokeOperation("confirmmatch", option).isSuccess()) {
            SaveServiceHelper.save(new DynamicObject[]{new InvoiceMatchRecordGenerate().generate(bench)});
            writeBackInvoice(results);
        }
    }

    /** 链上单据行：当前发票行取界面分录，其他发票行取切换发票行时暂存的分录 */
    private List<DynamicObject> chainRows(MatchBillChain.MatchChain chain, long invPk, boolean current) {
        DynamicObjectCollection rows = getModel().getEntryEntity(chain.getEntryIdentify());
        // Cached rows are keyed by entrymatchcache_ plus the invoice pk plus the entry identifier,
        // e.g. invoice 101 and entry e1 give entrymatchcache_101e1.
        String cached = getPageCache().get("entrymatchcache_" + invPk + chain.getEntryIdentify());
        if (current) {
            return rows;
        } else if (cached == null) {
            return Collections.emptyList();
        }
        Object[] cachedRows = DynamicObjectSerializeUtil.deserialize(cached, rows.getDynamicObjectType());
        // The deserialized Object array is copied into a DynamicObject array so that it can be
        // returned as a typed list.
        return Arrays.asList(Arrays.copyOf(cachedRows, cachedRows.length, DynamicObject[].class));
    }

    /** 关系分录中与该行相连的上一节点单据行 */
    private long upEntryPk(long invPk, long entryPk, String upEntity) {
        // Relation rows are searched in both directions; the first row linking this invoice's row
        // to upEntity wins, and 0 is returned when none does.
        for (DynamicObject rel : getModel().getEntryEntity("relentry")) {
            if (rel.getLong("relinvpk") == invPk && rel.getLong("relsrcentryid") == entryPk && rel.getString("reltgtentity").equals(upEntity)) {
                return rel.getLong("reltgtentryid");
            }
            if (rel.getLong("relinvpk") == invPk && rel.getLong("reltgtentryid") == entryPk && rel.getString("relsrcentity").equals(upEntity)) {
                return rel.getLong("relsrcentryid");
            }
        }
        return 0L;
    }

    /**
     * 发票（行）未匹配数扣减本次在其匹配规则单据上的匹配数，与删除应付单的回退（FinapBillDeleteOp4Match）相反：只扣匹配口径的一项
     * （按发票明细：行的未匹配金额或数量；按发票：表头未匹配金额，按数量即全部），行或整张发票匹配完时金额、数量都为 0
     */
    private void writeBackInvoice(DynamicObjectCollection results) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(getMatchParam().getInvoicePk(), "ap_invoice");
        // byAmt picks amount over quantity; byBill makes the header unmatched amount, not only the
        // line figures, the measure of completion.
        boolean byAmt = "AMT".equals(getModel().getValue("matchtype"));
        boolean byBill = InvMatchType.BILL.name().equals(getModel().getValue("invmatch"));
        String key = byAmt ? "e_unmatchamt" : "e_unmatchqty";
        for (DynamicObject invRow : getModel().getEntryEntity("entry")) {
            BigDecimal qty = BigDecimal.ZERO;
            BigDecimal amt = BigDecimal.ZERO;
            for (DynamicObject result : results) {
                // Only results whose bill entity equals the row's invmatchrule are summed, so
                // other chain levels do not reduce the invoice.
                if (result.getLong("rs_invpk") == invRow.getLong("invpk") && result.getString("rs_entity").equals(invRow.getString("invmatchrule"))) {
                    qty = qty.add(result.getBigDecimal("rs_qty"));
                    amt = amt.add(result.getBigDecimal("rs_amt"));
                }
            }
            if (byBill) {
                // This runs once per invoice row, so the header amount drops by each row's matched
                // amount in turn; when matching by quantity it is set to zero.
                invoice.set("unmatchamt", byAmt ? invoice.getBigDecimal("unmatchamt").subtract(amt) : BigDecimal.ZERO);
            }
            for (DynamicObject entry : invoice.getDynamicObjectCollection("entry")) {
                if (Objects.equals(entry.getPkValue(), invRow.get("invpk"))) {
                    // Example: e_unmatchqty of 10 with results of 3 and 4 on the rule bill becomes
                    // 3.
                    entry.set(key, entry.getBigDecimal(key).subtract(byAmt ? amt : qty));
                }
            }
        }
        DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");
        // When matching by invoice, the header amount decides; when matching by line, every
        // entry's figure for the chosen key must be zero.
        boolean allMatched = byBill ? invoice.getBigDecimal("unmatchamt").signum() == 0
                : entries.stream().allMatch(entry -> entry.getBigDecimal(key).signum() == 0);
        if (allMatched) {
            invoice.set("unmatchamt", BigDecimal.ZERO);
        }
        for (DynamicObject entry : entries) {
            // A line at zero on the match key also gets its other figure zeroed, e.g. a quantity
            // reaching 0 clears the remaining amount.
            if (allMatched || entry.getBigDecimal(key).signum() == 0) {
                entry.set("e_unmatchqty", BigDecimal.ZERO);
                entry.set("e_unmatchamt", BigDecimal.ZERO);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{invoice});
    }

    private void action(EnumMatchAction action, Object e) {
        InvoiceMatchParam param = getMatchParam();
        // Each action receives the view, the model, the raw event and the view-mode flag.
        action.action(new MatchActionParam(getView(), (AbstractFormDataModel) getModel(), e, param.isViewMode()));
        MatchBillChain.MatchChain chain = MatchBillChainHelper.getActiveChain(getPageCache());
        // A reload happens only after a reset-type action in edit mode that left the active tab's
        // entry empty.
        if (RELOAD.contains(action) && !param.isViewMode()
                && getModel().getEntryEntity(chain.getEntryIdentify()).isEmpty()) {
            // 从当前页签的单据起，沿选单规则的方向加载单据链
            String chooseRule = (String) getModel().getValue("chooserule");
            // Choose rule ORDER loads downward; every other value loads upward.
            MatchBillLoaderParam loaderParam = loaderParam(param, chain)
                    .setDirection("ORDER".equals(chooseRule) ? EnumDirection.DOWN : EnumDirection.UP);
            MatchBillLoaderFactory.getChainLoaders(chain.getBillEntity(), loaderParam).loadDatas();
        }
    }

    private MatchBillLoaderParam loaderParam(InvoiceMatchParam param, MatchBillChain.MatchChain chain) {
        return MatchBillLoaderParam.New().setView(getView()).setModel((AbstractFormDataModel) getModel())
                .setMatchParam(param).setMatchChain(chain);
    }

    private InvoiceMatchParam getMatchParam() {
        // The param custom parameter is parsed from the show parameter on each call rather than
        // kept in a field.
        return JSON.toJavaObject((JSONObject) getView().getFormShowParameter().getCustomParam("param"),
                InvoiceMatchParam.class);
    }
}
