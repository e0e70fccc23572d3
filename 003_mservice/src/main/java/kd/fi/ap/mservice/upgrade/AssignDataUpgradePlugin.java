/*
 * Rebuilds write-off ("核销") amounts between AP purchase invoices and financial payable bills
 * during an upgrade. If the AP module reports it is not initialised, no data is touched and
 * success is returned. Otherwise upgrade runs four stages in order, each in its own new
 * transaction. First it resets every document to fully unapplied. Then it marks bills sourced from
 * invoices as fully invoiced, along with their source invoices. Next it applies amounts from
 * invoices flagged as linked to bills, and finally from bills flagged as linked to invoices.
 * Amounts are changed through direct SQL and re-read per row from the database, so each step sees
 * earlier writes. Reference flags are cleared on loaded objects and saved through the ORM at the
 * end of a stage.
 */
package kd.fi.ap.mservice.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * AP 核销状态升级初始化
 */
public class AssignDataUpgradePlugin implements IUpgradeService {

    /**
     * Used only by autoUpgrade, to record the bill id and message when a source-bill lookup fails.
     */
    private final static Log logger = LogFactory.getLog(AssignDataUpgradePlugin.class);
    /**
     * Running applied amount for assignFinUpgrade. It is reset to zero before each bill, grown
     * inside deductInvoice4assignFin, and then read back by the caller. This instance state links
     * the two methods.
     */
    private BigDecimal usedAmt;

    /**
     * The returned map carries the keys info, log and el, and success on the early path or on
     * failure.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // 判断是否已做财务结束，若没有做过财务结束，不用升级数据
        if (ArApHelper.queryApIsNotInit()) {
            // The early path sets only info and success; the upgrade itself is skipped.
            Map<String, Object> resultMap = new HashMap(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        // Defaults to success text. Each stage of upgrade writes its failure text into this same
        // map, so a stage failure overwrites log and info while this method still returns
        // normally.
        Map<String, Object> resultMap = new HashMap(4);
        boolean success = true;
        String log = "Assign Upgrade SUCCESS!";
        String info =  "Assign Upgrade SUCCESS!";
        resultMap.put("log", log);
        resultMap.put("info", info);
        try {
            // 核销升级
            upgrade(resultMap);
        } catch (Exception e) {
            // Only exceptions that escape upgrade itself reach here; stage failures are already
            // caught inside upgrade.
            log = getStackTraceMessage(e);
            info = log;
            resultMap.put("success", Boolean.valueOf(success));
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", info);
        }
        return new UpgradeResult(resultMap);
    }

    /**
     * Runs the stages strictly in order. A failing stage is rolled back and the method returns, so
     * later stages do not run, while stages already committed stay committed.
     */
    private void upgrade(Map<String, Object> resultMap) {
        // The inner catch marks rollback before rethrowing, so closing the handle discards this
        // stage's writes. The outer catch then turns the exception into result entries.
        try (TXHandle txHandle = TX.requiresNew("initData")) {
            try {
                //1.初始化单据核销金额
                initData();
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        } catch (Exception e) {
            resultMap.put("log", getStackTraceMessage(e));
            resultMap.put("el", "");
            resultMap.put("info", getStackTraceMessage(e));
            return;
        }
        // Relies on the stage 1 baseline and overwrites it for bills generated from invoices.
        try (TXHandle txHandle = TX.requiresNew("autoUpgrade")) {
            try {
                //2.自动创建关系初始化
                autoUpgrade();
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        } catch (Exception e) {
            resultMap.put("log", getStackTraceMessage(e));
            resultMap.put("el", "");
            resultMap.put("info", getStackTraceMessage(e));
            return;
        }
        // Reads the current unrelated and uninvoiced amounts left by stages 1 and 2 rather than
        // recomputing them.
        try (TXHandle txHandle = TX.requiresNew("assignFinUpgrade")) {
            try {
                //3.发票关联财务单核销升级
                assignFinUpgrade();
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        } catch (Exception e) {
            resultMap.put("log", getStackTraceMessage(e));
            resultMap.put("el", "");
            resultMap.put("info", getStackTraceMessage(e));
            return;
        }
        // Runs after stage 3, so bills already consumed there show lower uninvoiced amounts here.
        // As the last stage, it only records a failure and does not need to return.
        try (TXHandle txHandle = TX.requiresNew("assignFinUpgrade")) {
            try {
                //4.财务单关联发票核销升级
                assignInvUpgrade();
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        } catch (Exception e) {
            resultMap.put("log", getStackTraceMessage(e));
            resultMap.put("el", "");
            resultMap.put("info", getStackTraceMessage(e));
        }
    }

    /**
     * Sets the baseline. Invoices are fully unrelated with zero related on entries, and each
     * finance bill header and detail entry is fully uninvoiced, copied from its price-tax total.
     * For example, a bill with a total of 500 ends with header funinvoicedamt 500.
     */
    private void initData() {
        //初始化单据的未核销金额
        String initInvoiceSql = "update T_AP_INVOICE set funrelatedamt = fpricetaxtotal";
        // There is no WHERE clause, so every invoice row is reset.
        DB.execute(DBRouteConst.AP, initInvoiceSql);
        //初始化单据分录的已核销、未核销金额
        String initInvEntrySql = "update T_AP_INVOICEENTRY set frelatedamt = 0, funrelatedamt = fpricetaxtotal";
        DB.execute(DBRouteConst.AP, initInvEntrySql);
        //初始化应付财务暂估单的未核销金额
        String queryFinSql = "select fid,fpricetaxtotal from T_AP_FINAPBILL";
        // Bill totals are read from the main table and written into the _E extension tables, which
        // are keyed by the same fid and fentryid.
        DataSet dataSetFin = DB.queryDataSet("AP.QUERYSETFINTOTAL", DBRouteConst.AP, queryFinSql);
        List<Object[]> paramList = new ArrayList();
        List<Long> finPk = new ArrayList();

        for (Row row : dataSetFin) {
            Object[] param = new Object[]{row.getBigDecimal("fpricetaxtotal"), row.getLong("fid")};
            paramList.add(param);
            finPk.add(row.getLong("fid"));
        }

        // The batch is skipped when there are no finance bills, and so is the entry query below.
        if (!ObjectUtils.isEmpty(paramList)) {
            String updateFinSql = "update T_AP_FINAPBILL_E  set funinvoicedamt = ? where fid = ? ;";
            DB.executeBatch(DBRouteConst.AP, updateFinSql, paramList);
        }

        if (!ObjectUtils.isEmpty(finPk)) {
            // Entry rows for all bills are fetched in one IN query, built by joining the collected
            // bill ids with commas.
            String queryFinEntrySql = "select fentryid,fpricetaxtotal from T_AP_FINAPBILLDETAILENTRY where fid in (" + StringUtils.join(finPk, ",") + ")";
            DataSet entryDataSet = DB.queryDataSet("AP.QUERYSETFINENTRY", DBRouteConst.AP, queryFinEntrySql);
            List<Object[]> paramEntryList = new ArrayList();

            for (Row row : entryDataSet) {
                Object[] param = new Object[]{row.getBigDecimal("fpricetaxtotal"), row.getLong("fentryid")};
                paramEntryList.add(param);
            }

            if (!ObjectUtils.isEmpty(paramEntryList)) {
                String updateFinEntrySql = "update T_AP_FINAPBILLDETAILENTRY_E  set funinvoicedamt = ? where fentryid = ?";
                DB.executeBatch(DBRouteConst.AP, updateFinEntrySql, paramEntryList);
            }
        }

    }

    /**
     * 采购发票的核销金额关联到同币别采购财务单
     */
    private void assignInvUpgrade() {
        // For each bill flagged isrefinv that has a linked invoice, this clears the flag and loads
        // the linked invoices. For each invoice, it takes the invoice's current unrelated amount
        // and consumes it from the bill's detail entries. The same applied amount is then written
        // to the bill header, the link row and the invoice.
        List<DynamicObject> finList = new ArrayList();
        List<DynamicObject> invoiceList = new ArrayList();
        QFilter qf4Assign = new QFilter("isrefinv", "=", Boolean.TRUE);
        qf4Assign.and(new QFilter("inventry.invid", "!=", 0));
        DynamicObject[] finbills = BusinessDataServiceHelper.load("ap_finapbill", "isrefinv, pricetaxtotal, detailentry.e_pricetaxtotal, inventry.invid", new QFilter[]{qf4Assign});
        List<Long> invPks = new ArrayList<>();
        //循环处理财务单及其关联的采购发票
        for (DynamicObject finbill : finbills) {
            finbill.set("isrefinv", Boolean.FALSE);
            finList.add(finbill);
            // The list is reused across bills and cleared so that each bill loads only its own
            // invoices.
            invPks.clear();
            for (DynamicObject inventry : finbill.getDynamicObjectCollection("inventry")) {
                invPks.add(inventry.getLong("invid"));
            }
            DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "isreffin, pricetaxtotal, entry.e_pricetaxtotal",
                    new QFilter[]{new QFilter("id", "in", invPks.toArray())});
            //核销单处理逻辑,并将结果保存发票
            for (DynamicObject invoice : invoices) {
                invoice.set("isreffin", Boolean.FALSE);
                // The value is read from the table, not from the loaded object, so writes from
                // earlier stages and earlier iterations are visible. A missing row yields zero.
                BigDecimal deductAmt = DBquery4Amt("select funrelatedamt from t_ap_invoice where fid = ?", invoice.getPkValue(), "funrelatedamt");
                BigDecimal usedAmt = BigDecimal.ZERO;
                //财务暂估扣减，返回实际核销金额c_usedAmt
                BigDecimal c_usedAmt = deductFinBill4assignInv(deductAmt, finbill);
                if (c_usedAmt.compareTo(BigDecimal.ZERO) != 0) {
                    String queryFinSql = "select funinvoicedamt from T_AP_FINAPBILL_E where fid = ?;";
                    String updateFinSql = "update T_AP_FINAPBILL_E  set funinvoicedamt = ? where fid = ? ;";
                    // 1.单独处理单据头，更新单据扣减后的金额
                    BigDecimal uninvoicedamt = DBquery4Amt(queryFinSql,
                            finbill.getPkValue(),
                            "funinvoicedamt");
                    // For example, a header of 600 minus an applied 300 leaves 300 uninvoiced.
                    uninvoicedamt = uninvoicedamt.subtract(c_usedAmt);
                    DBUpdate(updateFinSql, new Object[]{uninvoicedamt, finbill.getPkValue()});
                    // 2.单独处理分录，更新核销金额
                    String updateFinInvEntrySql = "update t_ap_finapbillinventry  set fusedamt = ? where fid = ? and finvid = ?;";
                    // Records the applied amount on this bill's link row for this invoice.
                    DBUpdate(updateFinInvEntrySql, new Object[]{c_usedAmt, finbill.getPkValue(), invoice.getPkValue()});
                    //3.财务作为一张发票，核销金额累加
                    usedAmt = usedAmt.add(c_usedAmt);
                }
                if (usedAmt.compareTo(BigDecimal.ZERO) != 0) {
                    //财务暂估生成发票，发票做相应的扣减
                    deductInvoice4assignInv(usedAmt, invoice);
                    invoiceList.add(invoice);
                }
            }
        }
        // The ORM saves run after all SQL updates. finList holds every loaded bill, including
        // those where nothing was applied, so each flag is persisted.
        if (!finList.isEmpty()) {
            SaveServiceHelper.save(finList.toArray(new DynamicObject[0]));
        }
        if (!invoiceList.isEmpty()) {
            SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Spreads usedAmt over the invoice entries in order. Take usedAmt 300 and two entries, each
     * with unrelated equal to its total: 100 and 500. The first entry goes to unrelated 0 and
     * related 100, leaving 200 to apply. The second goes to unrelated 300 and related 500-300=200,
     * and the loop breaks. The header is then reduced by 300.
     */
    private void deductInvoice4assignInv(BigDecimal usedAmt, DynamicObject invoice) {
        List<Object[]> paramList = new ArrayList();
        BigDecimal decompAmt = usedAmt;
        for (DynamicObject detail : invoice.getDynamicObjectCollection("entry")) {
            BigDecimal applyAmt = DBquery4Amt("select funrelatedamt from t_ap_invoiceentry where fentryid = ?", detail.getPkValue(), "funrelatedamt");
            //当该行未核销金额大于当前处理核销金额时，不会产生新核销行
            if (applyAmt.abs().compareTo(decompAmt.abs()) >= 0) {
                //处理对象：Entry; 扣减字段：funrelatedamt frelatedamt
                BigDecimal e_unrelatedamt = applyAmt.subtract(decompAmt);
                // The related amount is derived as the entry total minus the new unrelated amount,
                // not by adding to a stored related value.
                BigDecimal e_relatedamt = detail.getBigDecimal("e_pricetaxtotal").subtract(e_unrelatedamt);
                paramList.add(new Object[]{e_unrelatedamt,e_relatedamt,detail.getPkValue()});
                break;
            }
            // 当该行未核销金额小于当前处理核销金额时，扣减至未核销金额为0，并继续处理下一行
            if (applyAmt.abs().compareTo(decompAmt.abs()) < 0) {
                //处理对象：Entry; 扣减字段：funrelatedamt frelatedamt
                BigDecimal e_unrelatedamt = applyAmt.subtract(applyAmt);
                BigDecimal e_relatedamt = detail.getBigDecimal("e_pricetaxtotal").subtract(e_unrelatedamt);
                paramList.add(new Object[]{e_unrelatedamt,e_relatedamt,detail.getPkValue()});
                //折减可用核销金额，再进行核销处理
                decompAmt = decompAmt.subtract(applyAmt);
            }
        }
        // 更新Entry数据
        String updateEntrySql = "update T_AP_INVOICEENTRY  set funrelatedamt = ?,frelatedamt = ?  where fentryid = ?;";
        // The header below is reduced by the full usedAmt, whatever the entries absorbed.
        DB.executeBatch(DBRouteConst.AP, updateEntrySql, paramList);
        String updateSql = "update T_AP_INVOICE  set funrelatedamt = ? where fid = ?;";
        // The header is re-read from the table, so it reflects the reduction already made in stage
        // 3 or earlier iterations.
        BigDecimal h_unrelatedamt = DBquery4Amt("select funrelatedamt from t_ap_invoice where fid = ?;", invoice.getPkValue(), "funrelatedamt");
        DB.execute(DBRouteConst.AP, updateSql, new Object[]{h_unrelatedamt.subtract(usedAmt),invoice.getPkValue()});
    }

    /**
     * 处理财务单单据分录金额，返回实际核销金额
     *
     * @param finbill
     */
    private BigDecimal deductFinBill4assignInv(BigDecimal deductAmt, DynamicObject finbill) {
        // Walks the bill's detail entries in order. Each entry smaller than the remaining
        // deductAmt is zeroed; the first entry large enough takes the remainder, and the loop
        // stops. The return value is the total consumed, and the header is left to the caller.
        // With a deductAmt of 0, the first entry takes the else branch unchanged and 0 is
        // returned, so the caller skips the invoice.
        List<Object[]> paramList = new ArrayList();
        BigDecimal usedAmt = BigDecimal.ZERO;
        // 处理单据扣减金额，默认从第一行开始
        for (DynamicObject detail : finbill.getDynamicObjectCollection("detailentry")) {
            // 单独查询数据库获取实时数据
            String queryFinSql = "select funinvoicedamt from T_AP_FINAPBILLDETAILENTRY_E where fentryid = ?";
            BigDecimal applyAmt = DBquery4Amt(queryFinSql, detail.getPkValue(), "funinvoicedamt");
            //当该行未核销金额小于当前处理核销金额时，扣减至未核销金额为0，并继续处理下一行
            if (applyAmt.abs().compareTo(deductAmt.abs()) < 0) {
                if (applyAmt.abs().compareTo(deductAmt.abs()) < 0) {
                    // 分录剩余未核销金额置零
                    BigDecimal e_uninvoicedamt = applyAmt.subtract(applyAmt);
                    // 分录已核销金额
                    BigDecimal e_invoicedamt = detail.getBigDecimal("e_pricetaxtotal").subtract(e_uninvoicedamt);
                    // 为批量扣减准备数据
                    paramList.add(new Object[]{e_uninvoicedamt,e_invoicedamt,detail.getPkValue()});
                    //用该行未核销金额核销，折减可用核销金额，再进行核销处理
                    deductAmt = deductAmt.subtract(applyAmt);
                    //实际核销金额累加(用实际核销金额核销)
                    usedAmt = usedAmt.add(applyAmt);
                }
                continue;
            }else {
                // 该行足够核销剩余金额
                // 分录剩余未核销金额扣除当前核销金额
                BigDecimal e_uninvoicedamt = applyAmt.subtract(deductAmt);
                // 分录已核销金额
                BigDecimal e_invoicedamt = detail.getBigDecimal("e_pricetaxtotal").subtract(e_uninvoicedamt);
                // The invoiced amount is the entry total minus the new uninvoiced amount. For
                // example, with a total of 500, an available 500 and a deduction of 200, this
                // writes 300 uninvoiced and 200 invoiced.
                paramList.add(new Object[]{e_uninvoicedamt,e_invoicedamt,detail.getPkValue()});
                //实际核销金额累加(以实际核销金额计算，非所有可核销金额)
                usedAmt = usedAmt.add(deductAmt);
                break;
            }
        }
        // 更新分录
        String updateFinEntrySql = "update T_AP_FINAPBILLDETAILENTRY_E  set funinvoicedamt = ?,finvoicedamt = ? where fentryid = ?";
        // Both the uninvoiced and invoiced columns are written in one batch for the touched
        // entries only.
        DB.executeBatch(DBRouteConst.AP, updateFinEntrySql, paramList);

        return usedAmt;
    }

    /**
     * Mirrors assignInvUpgrade from the invoice side. For each invoice flagged isreffin that has a
     * linked bill, it clears the flag. For each linked bill, it takes the bill header's current
     * uninvoiced amount and consumes it from the invoice entries, building this.usedAmt. It then
     * updates the invoice header, the link row, and the bill entries and header by that amount.
     */
    private void assignFinUpgrade() {
        List<DynamicObject> invList = new ArrayList();
        List<DynamicObject> finList = new ArrayList();
        QFilter qf4Assign = new QFilter("isreffin", "=", Boolean.TRUE);
        qf4Assign.and(new QFilter("finentry.finid", "!=", 0));
        DynamicObject[] invoicies = BusinessDataServiceHelper.load("ap_invoice", "isreffin, pricetaxtotal, entry.e_pricetaxtotal, finentry.finid", new QFilter[]{qf4Assign});
        //循环处理发票，在发票上核销其关联的财务暂估应付单
        for (DynamicObject invoice : invoicies) {
            invoice.set("isreffin", Boolean.FALSE);
            invList.add(invoice);
            // A fresh list per invoice keeps each invoice's linked bills separate.
            List<Long> finPks = new ArrayList<>();
            DynamicObjectCollection finentries = invoice.getDynamicObjectCollection("finentry");
            for (DynamicObject finentry : finentries) {
                finPks.add(finentry.getLong("finid"));
            }
            DynamicObject[] finbills = BusinessDataServiceHelper.load("ap_finapbill", "isrefinv, pricetaxtotal, detailentry.e_pricetaxtotal",
                    new QFilter[]{new QFilter("id", "in", finPks)});
            //核销单处理逻辑,并将结果保存财务单
            for (DynamicObject finbill : finbills) {
                finbill.set("isrefinv", Boolean.FALSE);
                //财务系统暂估直接取应付主表金额
                BigDecimal deductAmt = DBquery4Amt("select funinvoicedamt from T_AP_FINAPBILL_E where fid = ?", finbill.getPkValue(), "funinvoicedamt");
                //初始化核销金额
                this.usedAmt = BigDecimal.ZERO;
                //采购发票扣减，返回关联金额，实际核销金额累计到usedAmt
                BigDecimal relatedAmt = deductInvoice4assignFin(deductAmt, invoice);
                // 将处理过后的数据上下游关联起来
                if (relatedAmt.compareTo(BigDecimal.ZERO) != 0) {
                    // 1.发票关联金额随着发票处理完毕
                    String queryFinSql = "select funrelatedamt from t_ap_invoice where fid = ?;";
                    // Recomputes the header amount as its current unrelated amount minus what the
                    // entries absorbed. For example, 600 with 300 applied gives 300.
                    relatedAmt = DBquery4Amt(queryFinSql, invoice.getPkValue(), "funrelatedamt");
                    relatedAmt = relatedAmt.subtract(this.usedAmt);
                    String updateInvSql = "update T_AP_INVOICE set funrelatedamt = ? where fid = ?;";
                    DBUpdate(updateInvSql, new Object[]{relatedAmt, invoice.getPkValue()});
                    // 2.发票财务关联
                    String updateInvFinEntrySql = "update t_ap_invoicefinentry set fusedamt = ? where fid = ? and ffinid = ?;";
                    // Records the applied amount on the invoice's link row for this bill.
                    DBUpdate(updateInvFinEntrySql, new Object[]{this.usedAmt, invoice.getPkValue(), finbill.getPkValue()});
                }
                if (this.usedAmt.compareTo(BigDecimal.ZERO) != 0) {
                    //财务单做相应的扣减
                    deductFinBill4assignFin(this.usedAmt, finbill);
                    finList.add(finbill);
                }
            }
        }
        // Every loaded invoice is saved, even with nothing applied, so its cleared flag is
        // persisted.
        if (!invList.isEmpty()) {
            SaveServiceHelper.save(invList.toArray(new DynamicObject[0]));
        }
        if (!finList.isEmpty()) {
            SaveServiceHelper.save(finList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Treats bills generated from invoices as fully matched. Their header uninvoiced amount is set
     * to 0, and each entry's invoiced amount equals its total. Their BOTP source invoices are then
     * zeroed the same way, and the flags on both sides are cleared.
     */
    private void autoUpgrade() {
        // 源单为采购发票的财务单
        QFilter qf = new QFilter("sourcebilltype", "=", "ap_invoice");
        DynamicObject[] finapbills = BusinessDataServiceHelper.load("ap_finapbill", "isrefinv, detailentry.e_pricetaxtotal", new QFilter[]{qf});
        // Sized to the number of loaded bills; one id is added per bill.
        List<Long> finpks = new ArrayList<>(finapbills.length);
        List<Object[]> paramList = new ArrayList<>();
        for (DynamicObject finapbill : finapbills) {
            finpks.add(finapbill.getLong("id"));
            finapbill.set("isrefinv", Boolean.FALSE);
            DynamicObjectCollection entries = finapbill.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entries) {
                // 已核销金额 = 原始金额
                paramList.add(new Object[]{entry.getBigDecimal("e_pricetaxtotal"), entry.getPkValue()});
            }
        }
        // With no such bills, nothing in this stage is written.
        if (!ObjectUtils.isEmpty(finpks)) {
            String updateFinSql = "update T_AP_FINAPBILL_E  set funinvoicedamt = 0 where fid in (" + StringUtils.join(finpks, ",") + ") ;";
            DB.execute(DBRouteConst.AP, updateFinSql);
            String updateFinEntrySql = "update T_AP_FINAPBILLDETAILENTRY_E  set funinvoicedamt = 0,finvoicedamt = ? where  fentryid = ?;";
            if (!paramList.isEmpty()) {
                DB.executeBatch(DBRouteConst.AP, updateFinEntrySql, paramList);
            }
            // A set is used so that an invoice that is the source of several bills is loaded and
            // updated once.
            Set<Long> invPks = new HashSet<>(finpks.size());
            for (Long finpk : finpks) {
                //父子级关联关系
                try {
                    // The lookup returns sources keyed by entity name, and only ap_invoice ids are
                    // used. A failure for one bill is logged and skipped, so the stage continues
                    // with the others.
                    Map<String, HashSet<Long>> findSourceBills = BOTPHelper.findSourceBills("ap_finapbill", finpk);
                    Set<Long> invoicies = findSourceBills.get("ap_invoice");
                    if (!ObjectUtils.isEmpty(invoicies)) {
                        invPks.addAll(invoicies);
                    }
                } catch (Exception e) {
                    logger.error(finpk.toString());
                    logger.error(e.getMessage());
                }
            }
            // 无关联关系 跳过
            if (invPks.isEmpty()) {
                return;
            }
            DynamicObject[] invoicies = BusinessDataServiceHelper.load("ap_invoice", "isreffin, entry.e_pricetaxtotal",
                    new QFilter[]{new QFilter("id", "in", invPks)});
            List<Long> invoicePks = new ArrayList<>(invoicies.length);
            List<Object[]> paramInvList = new ArrayList<>();
            for (DynamicObject invoice : invoicies) {
                invoice.set("isreffin", Boolean.FALSE);
                invoicePks.add(invoice.getLong("id"));
                for (DynamicObject entry : invoice.getDynamicObjectCollection("entry")) {
                    paramInvList.add(new Object[]{entry.getBigDecimal("e_pricetaxtotal"), entry.getPkValue()});
                }
            }
            // 归零
            String updateInvSql = "update T_AP_INVOICE  set funrelatedamt = 0 where fid in (" + StringUtils.join(invoicePks, ",") + ");";
            DB.execute(DBRouteConst.AP, updateInvSql);
            String updateInvEntrySql = "update T_AP_INVOICEENTRY  set funrelatedamt = 0,frelatedamt = ? where  fentryid = ?;";
            if (!paramInvList.isEmpty()) {
                DB.executeBatch(DBRouteConst.AP, updateInvEntrySql, paramInvList);
            }

            // The ORM saves persist the cleared flags on both bills and invoices.
            if (!ObjectUtils.isEmpty(finapbills)) {
                SaveServiceHelper.save(finapbills);
            }

            if (!ObjectUtils.isEmpty(invoicies)) {
                SaveServiceHelper.save(invoicies);
            }
        }
    }

    /**
     * Consumes deductAmt from the invoice entries in order, adding the applied part to
     * this.usedAmt. This loop has no break: once deductAmt reaches zero, later entries pass the >=
     * branch unchanged and add zero. Take deductAmt 300 with entries 100/100 and 500/500
     * (unrelated/total). The first becomes 0/related 100, and the second becomes 300/related 200.
     * usedAmt is 300. The method returns the sum of every entry's related amount, here 300.
     */
    private BigDecimal deductInvoice4assignFin(BigDecimal deductAmt, DynamicObject invbill) {
        List<Object[]> paramFinList = new ArrayList<>();
        BigDecimal relatedAmt = BigDecimal.ZERO;
        for (DynamicObject entry : invbill.getDynamicObjectCollection("entry")) {
            // 重新查库获取实时数据
            String queryFinSql = "select funrelatedamt from t_ap_invoiceentry where fentryid = ?";
            // Re-reading per entry lets a later bill for the same invoice see the amounts written
            // by the previous call's batch.
            BigDecimal applyAmt = DBquery4Amt(queryFinSql, entry.getPkValue(), "funrelatedamt");
            BigDecimal relatedamt = BigDecimal.ZERO;
            //当该行未核销金额大于当前处理核销金额时，不会产生新核销行
            if (applyAmt.abs().compareTo(deductAmt.abs()) >= 0) {
                //处理对象：Entry 扣减字段
                BigDecimal unrelatedamt = applyAmt.subtract(deductAmt);
                relatedamt = entry.getBigDecimal("e_pricetaxtotal").subtract(unrelatedamt);
                // 更新
                paramFinList.add(new Object[]{unrelatedamt,relatedamt,entry.getPkValue()});
                this.usedAmt = this.usedAmt.add(deductAmt);
                deductAmt = BigDecimal.ZERO;
            }else if (applyAmt.abs().compareTo(deductAmt.abs()) < 0) {
                //处理对象：Entry 扣减字段
                BigDecimal unrelatedamt = applyAmt.subtract(applyAmt);
                relatedamt = entry.getBigDecimal("e_pricetaxtotal").subtract(unrelatedamt);
                // 更新
                paramFinList.add(new Object[]{unrelatedamt,relatedamt,entry.getPkValue()});
                //折减可用核销金额，再进行核销处理
                deductAmt = deductAmt.subtract(applyAmt);
                //实际核销金额，用实际核销金额核销
                this.usedAmt = this.usedAmt.add(applyAmt);
            }
            // Every visited entry's related amount is summed, including amounts applied before
            // this call.
            relatedAmt = relatedAmt.add(relatedamt);
        }
        String updateInvEntrySql = "update T_AP_INVOICEENTRY set funrelatedamt = ?, frelatedamt = ? where fentryid = ?;";
        // The batch runs before returning, so the caller's header query and the next bill's pass
        // see the new entry values.
        DB.executeBatch(DBRouteConst.AP, updateInvEntrySql, paramFinList);
        return relatedAmt;
    }

    /**
     * 处理财务单单据分录金额
     *
     * @param finbill
     */
    private void deductFinBill4assignFin(BigDecimal usedAmt, DynamicObject finbill) {
        // Spreads usedAmt over the bill's detail entries in order. Take usedAmt 300 and entries
        // with 100 and 500 uninvoiced and totals of 100 and 500. The first becomes 0 uninvoiced
        // and 100 invoiced, leaving 200. The second becomes 300 and 200, and the loop breaks.
        BigDecimal decompAmt = usedAmt;
        List<Object[]> paramList = new ArrayList();
        // 处理单据扣减金额，默认从第一行开始
        for (DynamicObject detail : finbill.getDynamicObjectCollection("detailentry")) {
            BigDecimal applyAmt = DBquery4Amt("select funinvoicedamt from T_AP_FINAPBILLDETAILENTRY_E where fentryid = ?", detail.getPkValue(), "funinvoicedamt");
            //当该行未核销金额大于当前处理核销金额时，不会产生新核销行
            if (applyAmt.abs().compareTo(decompAmt.abs()) >= 0) {
                // 分录剩余未核销金额需要扣除当前已核销金额
                BigDecimal e_uninvoicedamt = applyAmt.subtract(decompAmt);
                // 分录剩余已核销金额需要增加当前已核销金额
                BigDecimal e_invoicedamt = detail.getBigDecimal("e_pricetaxtotal").subtract(e_uninvoicedamt);
                paramList.add(new Object[]{e_uninvoicedamt,e_invoicedamt,detail.getPkValue()});
                break;
            }
            //当该行未核销金额小于当前处理核销金额时，扣减至未核销金额为0，并继续处理下一行
            if (applyAmt.abs().compareTo(decompAmt.abs()) < 0) {
                // 分录剩余未核销金额置零
                BigDecimal e_uninvoicedamt = applyAmt.subtract(applyAmt);
                // 分录已核销金额
                BigDecimal e_invoicedamt = detail.getBigDecimal("e_pricetaxtotal").subtract(e_uninvoicedamt);
                paramList.add(new Object[]{e_uninvoicedamt,e_invoicedamt,detail.getPkValue()});
                //折减可用核销金额，再进行核销处理
                decompAmt = decompAmt.subtract(applyAmt);
            }
        }
        // 更新分录
        String updateFinEntrySql = "update T_AP_FINAPBILLDETAILENTRY_E  set funinvoicedamt = ?,finvoicedamt = ?  where fentryid = ?";
        DB.executeBatch(DBRouteConst.AP, updateFinEntrySql, paramList);
        // 更新 单据头未核销金额 = 当前未核销金额 - 实际核销金额
        BigDecimal h_uninvoicedamt = DBquery4Amt("select funinvoicedamt from T_AP_FINAPBILL_E where fid = ?", finbill.getPkValue(), "funinvoicedamt").subtract(usedAmt);
        String updateFinSql = "update T_AP_FINAPBILL_E  set funinvoicedamt = ?  where fid = ?";
        DB.execute(DBRouteConst.AP, updateFinSql, new Object[]{h_uninvoicedamt,finbill.getPkValue()});
    }


    /**
     * Delegates to the shared helper, which formats the exception text stored in the result map.
     */
    private String getStackTraceMessage(Exception e) {
        return ArApHelper.getStackTraceMessage(e);
    }

    /**
     * Runs a single-parameter query on the AP route. With several rows it keeps the last row's
     * value, and with none it returns zero.
     */
    private BigDecimal DBquery4Amt(String querySql, Object pkValue, String columnName) {
        DataSet dataSet = DB.queryDataSet("AP.QUERYSETFINTOTAL", DBRouteConst.AP, querySql, new Object[]{pkValue});
        BigDecimal applyAmt = BigDecimal.ZERO;
        for (Row row : dataSet) {
            applyAmt = row.getBigDecimal(columnName);
        }
        return applyAmt;
    }

    /**
     * Executes a parameterised update on the AP route, outside any batch.
     */
    private void DBUpdate(String updateSql, Object[] objects) {
        DB.execute(DBRouteConst.AP, updateSql, objects);
    }

}
