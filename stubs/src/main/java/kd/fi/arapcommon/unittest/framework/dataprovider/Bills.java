// Stand-in for the AR/AP common module: what the test data providers share to make bills
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

final class Bills {
    private Bills() {
    }

    static Date today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** local amount: quotation "1" is indirect (amount / rate), otherwise amount * rate */
    static BigDecimal local(BigDecimal amount, DynamicObject bill) {
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        return "1".equals(bill.getString(quotationField(bill.getDataEntityType().getName())))
                ? amount.divide(rate, 2, RoundingMode.HALF_UP) : amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
    }

    private static String quotationField(String entity) {
        return "cas_paybill".equals(entity) ? "payquotation" : "quotation";
    }

    static void set(DynamicObject o, Object value, String... fields) {
        for (String f : fields) {
            o.set(f, value);
        }
    }

    /** points a reference at the base data record of that number, in whatever entity the field refers to */
    static void ref(DynamicObject o, String field, String number, Object... fieldValues) {
        String entity = ((BasedataProp) o.getDataEntityType().getProperty(field)).getBaseEntityId();
        o.set(field, BaseDataTestProvider.getOrCreate(entity, number, fieldValues));
    }

    /** payment plan amounts: one per row, or one net amount when the rows have mixed signs */
    static List<BigDecimal> planAmounts(List<BigDecimal> rows, BigDecimal total) {
        boolean mixed = rows.stream().anyMatch(a -> a.signum() > 0) && rows.stream().anyMatch(a -> a.signum() < 0);
        return mixed ? Collections.singletonList(total) : rows;
    }

    static DynamicObject head(String entity, String billNo, DynamicObject org, Long currency, BigDecimal rate, String quotation) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("org", org);
        bill.set("currency", currency == null ? BaseDataTestProvider.getCurrencyCNY() : currency);
        bill.set("exchangerate", rate == null ? BigDecimal.ONE : rate);
        bill.set(quotationField(entity), quotation == null ? "0" : quotation);
        return bill;
    }

    static DynamicObject save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    static DynamicObject[] load(String entity, Long[] ids) {
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
    }

    static void operate(String operation, String entity, Object id) {
        OperationResult result = OperationServiceHelper.executeOperate(operation, entity, new Object[]{id}, OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(operation + " of " + entity + " failed: " + result);
        }
    }

    /** a paid (received) cash bill with one row per amount: pay and receipt bills of cashier, paid and received bills */
    static DynamicObject payBill(String entity, String billNo, DynamicObject org, Long currency, BigDecimal rate,
            String quotation, DynamicObject partner, List<BigDecimal> amounts) {
        boolean pay = "cas_paybill".equals(entity);
        boolean rec = "cas_recbill".equals(entity);
        DynamicObject bill = head(entity, billNo, org, currency, rate, quotation);
        bill.set("bizdate", today());
        bill.set("billstatus", pay || rec ? "D" : "C");
        DynamicObject p = partner != null ? partner
                : entity.startsWith("ar_") ? BaseDataTestProvider.getCustomer() : BaseDataTestProvider.getSupplier();
        String field = pay ? "payee" : rec ? "payer" : "asstact";
        bill.set(field + "type", p.getDataEntityType().getName());
        bill.set(field, p.getPkValue());
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal amount : amounts) {
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            set(row, amount, rec || entity.startsWith("ar_") ? "e_receivableamt" : "e_payableamt", "e_unsettledamt");
            row.set(rec ? "e_settleorg" : "settleorg", org);
            if (pay) {
                row.set("e_unlockamt", amount);
                set(row, local(amount, bill), "e_localamt", "e_unsettledlocalamt");
                ref(row, "e_paymenttype", "arap-unittest-paytype", "name", "单元测试付款类型", "ispartpayment", Boolean.TRUE);
            } else if (rec) {
                ref(row, "e_receivingtype", "arap-unittest-rectype", "name", "单元测试收款类型", "ispartreceivable", Boolean.TRUE);
            }
            total = total.add(amount);
        }
        if (pay || rec || "ap_paidbill".equals(entity)) {
            bill.set(rec ? "actrecamt" : "actpayamt", total);
        }
        if ("ap_paidbill".equals(entity)) {
            bill.set("payeetype", p.getDataEntityType().getName());
            bill.set("payee", p.getPkValue());
            bill.set("localamt", local(total, bill));
        }
        return save(bill);
    }

    /** an in-stock (or receipt) bill of the supply chain, rows {price, quantity, present}; not saved */
    static DynamicObject inBill(String entity, String billNo, String status, DynamicObject org, BigDecimal rate,
            String quotation, String bizType, String invScheme, List<Object[]> rows) {
        DynamicObject bill = head(entity, billNo, org == null ? BaseDataTestProvider.getDetailInitOrg() : org,
                null, rate, quotation);
        DynamicObject supplier = BaseDataTestProvider.getSupplier();
        bill.set("billstatus", status);
        bill.set("biztime", today());
        bill.set("supplier", supplier);
        bill.set("settlecurrency", bill.get("currency"));
        if (!"im_purreceivebill".equals(entity)) {
            // "110" is the ordinary purchase in-stock biz type and inventory scheme
            ref(bill, "biztype", bizType == null ? "110" : bizType, "name", bizType == null ? "110" : bizType);
            String scheme = invScheme == null ? "110" : invScheme;
            // the red scheme "1101" (returns) sends goods out, the others take them in
            DynamicObject transType = BaseDataTestProvider.getOrCreate("bd_transceivertype", scheme, "name", scheme,
                    "bizdirection", "1101".equals(scheme) ? "1" : "0");
            ref(bill, "invscheme", scheme, "name", scheme, "transceivertype", transType);
        }
        for (Object[] r : rows) {
            BigDecimal price = (BigDecimal) r[0];
            BigDecimal qty = (BigDecimal) r[1];
            boolean present = Boolean.TRUE.equals(r[2]);
            DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
            set(row, BaseDataTestProvider.getMaterial(), "material");
            set(row, BaseDataTestProvider.getUnit(), "unit", "baseunit");
            set(row, qty, "qty", "baseqty", "unverifyqty", "unverifybaseqty");
            set(row, present ? BigDecimal.ZERO : price, "actualprice", "actualtaxprice");
            set(row, present ? BigDecimal.ZERO : price.multiply(qty), "amount", "amountandtax");
            row.set("ispresent", present);
            row.set("entrysettleorg", bill.get("org"));
            row.set("invoicesupplier", supplier);
        }
        return bill;
    }
}
