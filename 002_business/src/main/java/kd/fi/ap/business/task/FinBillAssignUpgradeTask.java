/*
 * A one-off repair task for payable finance bills whose header and detail rows have price-tax
 * totals of opposite sign, limited to bills whose business date is no earlier than the date
 * DateUtils.getNextDay returns for now and -90. execute collects their ids and repairs them in
 * batches of 100. Each batch runs in its own new transaction and saves recomputed row invoiced and
 * uninvoiced amounts. After all batches the task deletes its own schedule records. repair resets
 * each row to fully uninvoiced and hands over to repairFinBill. repairFinBill spreads the header's
 * invoiced amount back over the rows, using isNegativeRow to find the rows whose sign opposes that
 * amount.
 */
package kd.fi.ap.business.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 修复应付单分录已开票、未开票金额的升级任务
 *
 */
public class FinBillAssignUpgradeTask extends AbstractTask {
    /**
     * 该数据修复定时任务使用2QDHPA4AGW9Z，不要使用这个ID去新建定时任务
     */
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //筛选最近日期90天的数据
        Date beginDate = DateUtils.getNextDay(new Date(), -90);
        // 取所有需要升级的数据，1、未开票金额大于0，价税合计总额大于0，明细中存在价税合计小于0的情况 2、未开票金额小于0，价税合计总额小于0，明细中存在价税合计大于0的情况
        QFilter dateFilter = new QFilter("bizdate", ">=", beginDate);
        // First set: positive header uninvoiced amount and positive total, with at least one
        // negative row total.
        QFilter uninvoicedAmtFilter = new QFilter("uninvoicedamt", ">", BigDecimal.ZERO);
        QFilter priceTaxTotalFilter = new QFilter("pricetaxtotal", ">", BigDecimal.ZERO);
        QFilter negEntryPriceTaxTotalFilter = new QFilter("detailentry.e_pricetaxtotal", "<", BigDecimal.ZERO);
        DynamicObjectCollection negativeFinBillCollection1 = QueryServiceHelper.query("ap_finapbill",
                "id", new QFilter[]{dateFilter, uninvoicedAmtFilter, priceTaxTotalFilter, negEntryPriceTaxTotalFilter});
        // Second set: the mirror case, a negative header uninvoiced amount and total with at least
        // one positive row.
        QFilter negUninvoicedAmtFilter = new QFilter("uninvoicedamt", "<", BigDecimal.ZERO);
        QFilter negPriceTaxTotalFilter = new QFilter("pricetaxtotal", "<", BigDecimal.ZERO);
        QFilter entryPriceTaxTotalFilter = new QFilter("detailentry.e_pricetaxtotal", ">", BigDecimal.ZERO);
        DynamicObjectCollection negativeFinBillCollection2 = QueryServiceHelper.query("ap_finapbill",
                "id", new QFilter[]{dateFilter, negUninvoicedAmtFilter, negPriceTaxTotalFilter, entryPriceTaxTotalFilter});
        negativeFinBillCollection1.addAll(negativeFinBillCollection2);

        // The set drops ids repeated within one batch, since a bill can match the row filter
        // through several rows.
        Set<Long> batchIds = new HashSet<Long>(100);
        for (DynamicObject finBill : negativeFinBillCollection1) {
            batchIds.add(finBill.getLong("id"));
            if (batchIds.size() == 100) {
                //分批修复数据
                repair(batchIds);
                batchIds.clear();
            }
        }
        // Ids left over after the last full batch of 100 are repaired here.
        if (!batchIds.isEmpty()) {
            repair(batchIds);
        }
        //删除该数据修复定时任务
        deleteTask();
    }

    /**
     * Runs in a new transaction per batch, so earlier batches stay saved if a later one fails; the
     * rethrown exception also ends execute before deleteTask runs.
     */
    private void repair(Set<Long> ids) {
        //修复数据
        try (final TXHandle tx = TX.requiresNew()) {
            try {
                // Reloads only the amount fields needed; an empty result leaves the batch
                // untouched.
                DynamicObject[] negativeFinBills = BusinessDataServiceHelper.load("ap_finapbill",
                        "id,pricetaxtotal,uninvoicedamt,e_pricetaxtotal,e_invoicedamt,e_uninvoicedamt",
                        new QFilter[]{new QFilter("id", "in", ids)});
                if (ObjectUtils.isEmpty(negativeFinBills)) {
                    return;
                }
                for (DynamicObject finBill : negativeFinBills) {
                    BigDecimal uninvoicedAmt = finBill.getBigDecimal("uninvoicedamt");
                    BigDecimal priceTaxTotal = finBill.getBigDecimal("pricetaxtotal");
                    // The header's invoiced amount is derived as total minus uninvoiced; e.g.
                    // total 100 and uninvoiced 60 give 40 to distribute.
                    BigDecimal invoicedAmt = priceTaxTotal.subtract(uninvoicedAmt);
                    //重置分录已开票金额、未开票金额
                    DynamicObjectCollection entry = finBill.getDynamicObjectCollection("detailentry");
                    // Every row starts fully uninvoiced so the distribution below builds the
                    // amounts from zero.
                    for (DynamicObject row : entry) {
                        row.set("e_invoicedamt", BigDecimal.ZERO);
                        row.set("e_uninvoicedamt", row.getBigDecimal("e_pricetaxtotal"));
                    }
                    //分摊已开票金额、未开票金额
                    repairFinBill(invoicedAmt, finBill);
                }
                SaveServiceHelper.save(negativeFinBills);
            } catch (Exception e) {
                //回滚事务
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * The first loop marks each opposite-signed row fully invoiced and adds its amount back to the
     * amount to distribute. The second loop then fills the remaining rows in order until that
     * amount is used up. Example: header 100/60 gives 40, rows 120 and -20. The -20 row becomes
     * invoiced -20 and uninvoiced 0, raising the amount to 60. The 120 row then gets uninvoiced 60
     * and invoiced 60, and the loop stops. The rows' invoiced amounts sum to 40 again.
     */
    private void repairFinBill(BigDecimal invoicedAmt, DynamicObject finbill) {
        DynamicObjectCollection entry = finbill.getDynamicObjectCollection("detailentry");
        for (DynamicObject row : entry) {
            BigDecimal priceTaxTotal = row.getBigDecimal("e_pricetaxtotal");
            BigDecimal uninvoicedAmt = row.getBigDecimal("e_uninvoicedamt");
            // Rows already at zero uninvoiced are skipped, since there is nothing to move.
            if (uninvoicedAmt.compareTo(BigDecimal.ZERO) != 0 && isNegativeRow(invoicedAmt, priceTaxTotal)) {
                row.set("e_uninvoicedamt", BigDecimal.ZERO);
                row.set("e_invoicedamt", priceTaxTotal);
                //已开票金额总额扣减行已开票金额
                invoicedAmt = invoicedAmt.add(uninvoicedAmt.negate());
            }
        }
        for (DynamicObject detail : entry) {
            BigDecimal applyAmt = detail.getBigDecimal("e_uninvoicedamt");
            BigDecimal rowPriceTaxTotal = detail.getBigDecimal("e_pricetaxtotal");
            // Opposite-signed rows were settled in the first loop and are left alone here.
            if (isNegativeRow(invoicedAmt, rowPriceTaxTotal)) {
                continue;
            }
            // If this row can absorb the rest, it takes it and the loop ends; with an amount of 0
            // the first row is left fully uninvoiced and the loop ends.
            if (applyAmt.abs().compareTo(invoicedAmt.abs()) >= 0) {
                detail.set("e_uninvoicedamt", applyAmt.subtract(invoicedAmt));
                detail.set("e_invoicedamt",
                        rowPriceTaxTotal.subtract(detail.getBigDecimal("e_uninvoicedamt")));
                break;
            } else if (applyAmt.abs().compareTo(invoicedAmt.abs()) < 0) {
                // Otherwise the row becomes fully invoiced and its amount is taken from what is
                // left for the next rows.
                detail.set("e_uninvoicedamt", applyAmt.subtract(applyAmt));
                detail.set("e_invoicedamt",
                        rowPriceTaxTotal.subtract(detail.getBigDecimal("e_uninvoicedamt")));
                invoicedAmt = invoicedAmt.subtract(applyAmt);
            }
        }
    }

    /**
     * True when the two amounts have strictly opposite signs; a zero on either side is never
     * counted as opposite.
     */
    private boolean isNegativeRow(BigDecimal invoicedAmt, BigDecimal entryPriceTaxTotal) {
        return invoicedAmt.compareTo(BigDecimal.ZERO) > 0 && entryPriceTaxTotal.compareTo(BigDecimal.ZERO) < 0
                || invoicedAmt.compareTo(BigDecimal.ZERO) < 0 && entryPriceTaxTotal.compareTo(BigDecimal.ZERO) > 0;
    }

    private void deleteTask() {
        // Deletes the task definition, job and schedule rows with their localized tables in one
        // new transaction, so a failing delete rolls back all of them.
        try (final TXHandle tx = TX.requiresNew()) {
            try {
                // 定时任务定义
                String delTaskDefineSql = "delete from t_sch_taskdefine where fid = '2QDHNZ+58SVA'";
                DB.execute(DBRoute.basedata, delTaskDefineSql);
                String delTaskDefineLSql = "delete from t_sch_taskdefine_l where fid = '2QDHNZ+58SVA'";
                DB.execute(DBRoute.basedata, delTaskDefineLSql);

                // 作业
                String delJobSql = "delete from T_SCH_JOB where fid = '2QDHPA4AGW9Z'";
                DB.execute(DBRoute.basedata, delJobSql);
                String delJobLSql = "delete from T_SCH_JOB_l where fid = '2QDHNZ+58SVA'";
                DB.execute(DBRoute.basedata, delJobLSql);

                // 计划
                String delScheduleSql = "DELETE FROM T_SCH_SCHEDULE WHERE FID = '2QDILCZJKSZU'";
                DB.execute(DBRoute.basedata, delScheduleSql);
                String delScheduleLSql = "DELETE FROM T_SCH_SCHEDULE_L WHERE FID = '2QDILCZJKSZU'";
                DB.execute(DBRoute.basedata, delScheduleLSql);
                String delScheduleEntrySql = "DELETE FROM T_SCH_SCHEDULE_ENTRY WHERE FID = '2QDILCZJKSZU'";
                DB.execute(DBRoute.basedata, delScheduleEntrySql);
            } catch (Exception e) {
                //回滚事务
                tx.markRollback();
                throw e;
            }
        }
    }
}
