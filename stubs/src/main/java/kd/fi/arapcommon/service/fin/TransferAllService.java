// Stand-in for the AR/AP common module: whole-bill transfer of payables (转付) template; the subclass fills the new bills
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.StdConfig;

public abstract class TransferAllService {
    /** the transfer form: head, targets and source rows */
    protected final DynamicObject transferInfo;
    protected String finBillKey;
    protected String ruleId;
    protected String finDetailEntryKey;
    protected String finPlanEntryKey;
    protected String finDetailEntryUnLockKey;
    protected String finHeadPriceTaxTotalLocalKey;
    protected String finHeadDueDate;
    /** extension fields to copy: "head", "detailentry", "planentity" -> field keys */
    protected Map<String, Set<String>> extendFields;
    protected boolean isMaterialSettle;
    protected BigDecimal exchange;
    protected int currencyPrecison;
    protected int localCurrencyPrecison;

    public TransferAllService(DynamicObject transferInfo) {
        this.transferInfo = transferInfo;
    }

    protected abstract void initParams();

    protected abstract void fillHead(DynamicObject transferBill, DynamicObject transferTagInfo, BigDecimal priceTaxTotal, BigDecimal amount);

    protected abstract void fillDetailEntry(DynamicObject detailEntry, BigDecimal priceTaxTotal, BigDecimal amount);

    protected abstract void fillPlanEntry(DynamicObject transferBill, DynamicObject planEntry, BigDecimal priceTaxTotal,
            BigDecimal priceTaxTotalLocal, Date dueDate);

    protected abstract void postProcessTransferBill(List<Long> transferFromIds, List<DynamicObject> transferBills);

    protected abstract void disposeSrcBills(List<Long> transferFromIds, List<DynamicObject> transferBills);

    /** reads rate and precisions from the transfer form, then the subclass's keys */
    public TransferAllService init() {
        exchange = transferInfo.getBigDecimal("head_exchangerate");
        DynamicObject currency = transferInfo.getDynamicObject("fincurrency");
        DynamicObject baseCurrency = transferInfo.getDynamicObject("basecurrency");
        currencyPrecison = currency == null ? 2 : currency.getInt("amtprecision");
        localCurrencyPrecison = baseCurrency == null ? currencyPrecison : baseCurrency.getInt("amtprecision");
        initParams();
        return this;
    }

    /**
     * transfers the source bills wholly: for each target row of the form, one bill pushed from all the source bills by the
     * rule, each of its rows taking the target's share of what the source row has unlocked (the last target takes what
     * rounding left); the bills are filled by the subclass, saved (or submitted, by the setting isTransferasSaved), and then
     * the sources are disposed of
     */
    public void transfer() {
        List<Long> transferFromIds = new ArrayList<>();
        for (DynamicObject row : transferInfo.getDynamicObjectCollection("entryentity")) {
            if (!transferFromIds.contains(row.getLong("finbillid"))) {
                transferFromIds.add(row.getLong("finbillid"));
            }
        }
        Map<Long, DynamicObject> srcRows = new HashMap<>();
        for (DynamicObject src : BusinessDataServiceHelper.load(finBillKey, finDetailEntryKey + ".e_amount," + finDetailEntryKey
                + ".e_pricetaxtotal," + finDetailEntryKey + "." + finDetailEntryUnLockKey, new QFilter[]{new QFilter("id", "in", transferFromIds)})) {
            for (DynamicObject row : src.getDynamicObjectCollection(finDetailEntryKey)) {
                srcRows.put(row.getLong("id"), row);
            }
        }
        BigDecimal transferAmt = transferInfo.getBigDecimal("transferamount");
        Map<Long, BigDecimal> srcRowLeft = new HashMap<>();
        srcRows.forEach((id, row) -> srcRowLeft.put(id, row.getBigDecimal(finDetailEntryUnLockKey)));
        List<DynamicObject> tags = transferInfo.getDynamicObjectCollection("tagentry");
        List<DynamicObject> transferBills = new ArrayList<>(tags.size());
        for (int i = 0; i < tags.size(); i++) {
            DynamicObject tag = tags.get(i);
            boolean last = i == tags.size() - 1;
            DynamicObject transferBill = BOTPHelper.push(finBillKey, finBillKey, ruleId, transferFromIds,
                    ResManager.loadKDString("整单转付下推失败。", "TransferAllService_0", "fi-arapcommon")).get(0);
            BigDecimal priceTaxTotal = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            DynamicObjectCollection details = transferBill.getDynamicObjectCollection(finDetailEntryKey);
            for (int j = details.size() - 1; j >= 0; j--) {
                DynamicObject detail = details.get(j);
                DynamicObject src = srcRows.get(detail.getLong("e_sourcebillentryid"));
                BigDecimal unlock = src == null ? BigDecimal.ZERO : src.getBigDecimal(finDetailEntryUnLockKey);
                BigDecimal rowTotal = last ? srcRowLeft.getOrDefault(src == null ? 0L : src.getLong("id"), BigDecimal.ZERO)
                        : transferAmt.signum() == 0 ? BigDecimal.ZERO
                        : unlock.multiply(tag.getBigDecimal("transpricetaxtotal")).divide(transferAmt, currencyPrecison, RoundingMode.HALF_UP);
                if (rowTotal.signum() == 0) {
                    details.remove(j);
                    continue;
                }
                srcRowLeft.put(src.getLong("id"), srcRowLeft.get(src.getLong("id")).subtract(rowTotal));
                BigDecimal srcTotal = src.getBigDecimal("e_pricetaxtotal");
                BigDecimal rowAmount = srcTotal.signum() == 0 ? rowTotal
                        : rowTotal.multiply(src.getBigDecimal("e_amount")).divide(srcTotal, currencyPrecison, RoundingMode.HALF_UP);
                fillDetailEntry(detail, rowTotal, rowAmount);
                priceTaxTotal = priceTaxTotal.add(rowTotal);
                amount = amount.add(rowAmount);
            }
            DynamicObjectCollection plans = transferBill.getDynamicObjectCollection(finPlanEntryKey);
            plans.clear();
            fillHead(transferBill, tag, priceTaxTotal, amount);
            fillPlanEntry(transferBill, plans.addNew(), priceTaxTotal, transferBill.getBigDecimal(finHeadPriceTaxTotalLocalKey),
                    transferInfo.getDate("duedate") == null ? transferBill.getDate(finHeadDueDate) : transferInfo.getDate("duedate"));
            transferBills.add(transferBill);
        }
        postProcessTransferBill(transferFromIds, transferBills);
        String opKey = "true".equals(StdConfig.get("isTransferasSaved")) ? "save" : "submit";
        OperationResult result = OperationServiceHelper.executeOperate(opKey, finBillKey, transferBills.toArray(new DynamicObject[0]),
                OperateOption.create());
        OperationHelper.assertResult(result);
        disposeSrcBills(transferFromIds, transferBills);
    }

    /** the local-currency amount by the form's quotation ("1": indirect, divide) */
    protected BigDecimal getLocalAmt(BigDecimal amount, BigDecimal rate, int precision) {
        if ("1".equals(transferInfo.getString("quotation"))) {
            return rate.signum() == 0 ? BigDecimal.ZERO : amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }

    /** per supplier id: receivingsupplierid, bizfunction, e_invoicesupplierid, e_deliversupplierid */
    protected Map<Long, Map<String, Object>> getAsstactInfo(List<DynamicObject> asstacts) {
        List<Object> ids = new ArrayList<>(asstacts.size());
        for (DynamicObject asstact : asstacts) {
            if (asstact != null) {
                ids.add(asstact.getPkValue());
            }
        }
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject supplier : BusinessDataServiceHelper.load("bd_supplier",
                "id,receivingsupplierid,bizfunction,invoicesupplierid,deliversupplierid", new QFilter[]{new QFilter("id", "in", ids)})) {
            Map<String, Object> info = new HashMap<>(4);
            info.put("receivingsupplierid", supplier.get("receivingsupplierid"));
            info.put("bizfunction", supplier.getString("bizfunction") == null ? "" : supplier.getString("bizfunction"));
            info.put("e_invoicesupplierid", supplier.get("invoicesupplierid"));
            info.put("e_deliversupplierid", supplier.get("deliversupplierid"));
            result.put(supplier.getLong("id"), info);
        }
        return result;
    }
}
