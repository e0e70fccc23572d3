// Stand-in for the AR/AP common module: settlement of imported settle bills; the subclass names the templates
package kd.fi.arapcommon.service.rpascheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.SettleBills;
import kd.fi.arapcommon.vo.ImportSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractImportSettleService {

    protected abstract AbstractSettleTemplate getSettleService(String settleRelation);

    /**
     * settles each imported bill on its own: its main bill for its total against the bills of its rows for their amounts, by
     * the template of its relation. A bill one of whose bills is not in its settling status (audited, paid) goes to statusErr,
     * one asking more than a bill has left to excessErr; neither settles anything. With disposeImportBill the imported bills
     * keep their outcome (settleresult: success, statusErr, excessErr).
     */
    public Map<String, Object> execute(DynamicObject[] importBills, ImportSettleParam param) {
        List<Object> excessErr = new ArrayList<>();
        List<Object> statusErr = new ArrayList<>();
        for (DynamicObject importBill : importBills) {
            String result = settle(importBill);
            if ("statusErr".equals(result)) {
                statusErr.add(importBill.getPkValue());
            } else if ("excessErr".equals(result)) {
                excessErr.add(importBill.getPkValue());
            }
            importBill.set("settleresult", result);
        }
        if (param != null && param.isDisposeImportBill()) {
            SaveServiceHelper.save(importBills);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("excessErr", excessErr);
        map.put("statusErr", statusErr);
        return map;
    }

    /** settles one imported bill; answers its outcome */
    private String settle(DynamicObject importBill) {
        DynamicObject main = BusinessDataServiceHelper.loadSingle(importBill.get("mainbillid"), importBill.getString("billentity"));
        List<DynamicObject> assts = new ArrayList<>();
        List<SettleDetailParam> asstDetails = new ArrayList<>();
        for (DynamicObject row : importBill.getDynamicObjectCollection("entry")) {
            DynamicObject asst = BusinessDataServiceHelper.loadSingle(row.get("billid"), row.getString("e_billentity"));
            if (asst == null) {
                return "statusErr";
            }
            assts.add(asst);
            asstDetails.add(new SettleDetailParam(asst.getLong("id"), null, row.getBigDecimal("settleamt"), false));
        }
        if (main == null || !settleable(main) || assts.stream().anyMatch(a -> !settleable(a))) {
            return "statusErr";
        }
        BigDecimal total = importBill.getBigDecimal("totalsettleamt");
        if (over(main, total) || assts.stream().anyMatch(a -> over(a, sum(asstDetails, a.getLong("id"))))) {
            return "excessErr";
        }
        int settleModel = ArApHelper.getApSettleParam(main.getLong("org.id"));
        List<SettleDetailParam> mainDetails = new ArrayList<>();
        mainDetails.add(new SettleDetailParam(main.getLong("id"), null, total, false));
        DynamicObject[] mains = {main};
        SettleBills.assign(mains, mainDetails, settleModel);
        DynamicObject[] asstArr = assts.toArray(new DynamicObject[0]);
        SettleBills.assign(asstArr, asstDetails, settleModel);
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setSettleEntryParam(settleModel);
        try (TXHandle tx = TX.required()) {
            try {
                getSettleService(importBill.getString("settlerelation")).settle(mains, asstArr, scheme, SettleTypeEnum.MANUAL.getValue());
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return "success";
    }

    private static boolean settleable(DynamicObject bill) {
        return SettleBills.settleStatus(bill.getDataEntityType().getName()).equals(bill.getString("billstatus"));
    }

    /** an amount the bill cannot settle: more than it has left, or the other way */
    private static boolean over(DynamicObject bill, BigDecimal amount) {
        BigDecimal left = SettleBills.unsettledAmount(bill);
        return amount == null || amount.signum() == 0 || amount.signum() != left.signum() || amount.abs().compareTo(left.abs()) > 0;
    }

    private static BigDecimal sum(List<SettleDetailParam> details, long billId) {
        BigDecimal sum = BigDecimal.ZERO;
        for (SettleDetailParam d : details) {
            if (d.getBillId() == billId) {
                sum = sum.add(d.getSettleAmt());
            }
        }
        return sum;
    }
}
