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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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

    /** push flow: BOTP push of the source bills by ruleId, fill hooks, save, dispose the sources (a later job) */
    public void transfer() {
        throw new UnsupportedOperationException("not yet");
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
