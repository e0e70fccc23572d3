/*
 * Sets up the unwritten-off quantity and amount columns on AP busbill entries and headers, then
 * corrects them for price-adjustment bills. afterExecuteSqlWithResult returns at once when
 * ArApHelper.queryApIsNotInit is true. Otherwise upgrade() runs three passes in a fixed order.
 * initUpgrade resets the columns with plain SQL and saves an upgradeDate config row.
 * quantityUpgrade and amtUpgrade each group adjustment-bill entries by source entry id, write
 * absolute values to the matching source entries, and add the grouped sums onto the source
 * headers. The result map reports the outcome, with a stack trace in log and info on failure.
 */
package kd.fi.ap.mservice.upgrade;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.woff.info.BusEntryInfo;

/**
 * 应付暂估单未核销数量/金额升级
 */
public class ApWoffAmtUpgradePlugin implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        // When this helper returns true, no data is touched and the result carries only info and
        // success.
        if (ArApHelper.queryApIsNotInit()) {
            Map<String, Object> resultMap =  new HashMap(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", true);
            return new UpgradeResult(resultMap);
        }

        boolean success = true;
        String log = "ApWoffAmt Upgrade SUCCESS!";
        String info = log;
        // These are the values reported when upgrade() finishes without throwing.
        Map<String, Object> resultMap =  new HashMap(4);
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", "");
        resultMap.put("info", info);

        try {
            upgrade();
        } catch (Exception e) {
            // 执行报错，记录错误信息
            log = getStackTraceMessage(e);
            // After any exception, log and info are replaced by the stack-trace text and written
            // back into the same keys. Passes that already ran are not undone here.
            info = log;
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", info);
        }

        return new UpgradeResult(resultMap);
    }

    /**
     * The order matters. initUpgrade resets the header amounts to the full price-tax totals, and
     * the two later passes add deltas onto those values. If the later passes ran without the reset
     * first, the header sums would pile up.
     */
    private void upgrade() {
        initUpgrade();
        // Qty
        quantityUpgrade();
        // Amt
        amtUpgrade();
    }

    private void initUpgrade() {
        // 未核销的分录：未核销数量/金额初始化为分录数量/价税合计
        String sql = "update t_ap_busbillentry set funwoffqty = fquantity,funwoffamt = fpricetaxtotal,funwofflocamt = fpricetaxtotalbase where fiswriteoff = 0";
        // Only entries with fiswriteoff = 0 are reset. An entry with quantity 10 and price-tax
        // total 1000 gets funwoffqty 10 and funwoffamt 1000. Rows with any other fiswriteoff value
        // keep their current columns.
        DB.execute(DBRouteConst.AP, sql);
        // 批量更新单头未核销金额为价税合计
        String headSql = "update t_ap_busbill set funwoffamt = fpricetaxtotal,funwofflocamt = fpricetaxtotalbase";
        // This has no WHERE clause, so every header row is reset, whatever its entries'
        // fiswriteoff values are.
        DB.execute(DBRouteConst.AP, headSql);
        // Records the upgrade day in ap_stdconfig under key upgradeDate, formatted as
        // year-month-day from the server clock.
        DynamicObject stdConfig = BusinessDataServiceHelper.newDynamicObject("ap_stdconfig");
        stdConfig.set("key","upgradeDate");
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        stdConfig.set("value",sdf.format(date));
        SaveServiceHelper.save(new DynamicObject[]{stdConfig});
    }

    /**
     * Handles adjustment bills (isadjust true) whose payment property is not amount-based, so
     * quantities are carried over along with amounts.
     */
    private void quantityUpgrade() {
        // 头：ap_busbill；分录entry；类型e_；调整价格标识：isadjust；按金额付款：payproperty.isbasedonamt；按数值核销：iswriteoff；源单分录id：e_srcentryid；含税金额：e_pricetaxtotal；数量：e_quantity
        QFilter qf = new QFilter("isadjust", "=", true);
        qf.and("payproperty.isbasedonamt", "=", false);

        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill", "e_srcentryid, e_pricetaxtotal, e_pricetaxtotalbase, e_quantity", new QFilter[]{qf});
        // Groups by e_srcentryid, summing over every adjustment entry that points at the same
        // source entry. Example: two entries for source entry 100 with amounts -30 and -20 and
        // quantities -1 and -2 give RecAmount -50 and Quantity -3.
        Map<Long, BusEntryInfo> woffMap = new HashMap();
        for (DynamicObject woffBill : woffBills) {
            DynamicObjectCollection entries = woffBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long srcentryid = entry.getLong("e_srcentryid");
                BusEntryInfo busEntryInfo = woffMap.get(srcentryid);
                if (busEntryInfo == null) {
                    busEntryInfo = new BusEntryInfo();
                    busEntryInfo.setSrcEntryPk(srcentryid);
                    busEntryInfo.setRecAmount(entry.getBigDecimal("e_pricetaxtotal"));
                    busEntryInfo.setRecLocAmt(entry.getBigDecimal("e_pricetaxtotalbase"));
                    busEntryInfo.setQuantity(entry.getBigDecimal("e_quantity"));
                    woffMap.put(srcentryid, busEntryInfo);
                } else {
                    busEntryInfo.setRecAmount(busEntryInfo.getRecAmount().add(entry.getBigDecimal("e_pricetaxtotal")));
                    busEntryInfo.setRecLocAmt(busEntryInfo.getRecLocAmt().add(entry.getBigDecimal("e_pricetaxtotalbase")));
                    busEntryInfo.setQuantity(busEntryInfo.getQuantity().add(entry.getBigDecimal("e_quantity")));
                }
            }
        }

        // The map keys are the source entry ids, so this loads the source busbills that own those
        // entries.
        QFilter qf2 = new QFilter("entry.id", "in", woffMap.keySet());
        DynamicObject[] srcBusbills = BusinessDataServiceHelper.load("ap_busbill", "e_pricetaxtotal, e_pricetaxtotalbase, e_quantity", new QFilter[]{qf2});
        List<Object[]> entryParamList = new ArrayList(100);
        List<Object[]> headParamList = new ArrayList(100);
        for (DynamicObject srcBusbill : srcBusbills) {
            BigDecimal headWoffPricetaxtotal = BigDecimal.ZERO;
            BigDecimal headWoffPricetaxtotalbase = BigDecimal.ZERO;
            DynamicObjectCollection entries = srcBusbill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                BusEntryInfo busEntryInfo = woffMap.get((Long) entry.getPkValue());
                // Entries that no adjustment bill refers to get no row, so they keep the values
                // set by initUpgrade.
                if (busEntryInfo != null) {
                    // Remaining quantity is the source quantity plus the summed adjustment
                    // quantity. Example: source 10 and adjustments -3 give 6 less... specifically
                    // 10 + (-3) = 7. Amounts work the same way: 1000 + (-50) = 950.
                    BigDecimal unWoffQuantity = entry.getBigDecimal("e_quantity").add(busEntryInfo.getQuantity());
                    BigDecimal unWoffPricetaxtotal = entry.getBigDecimal("e_pricetaxtotal").add(busEntryInfo.getRecAmount());
                    BigDecimal unWoffPricetaxtotalbase = entry.getBigDecimal("e_pricetaxtotalbase").add(busEntryInfo.getRecLocAmt());
                    // The array order must match the placeholders of the entry UPDATE: quantity,
                    // amount, local amount, entry id.
                    entryParamList.add(new Object[]{unWoffQuantity, unWoffPricetaxtotal, unWoffPricetaxtotalbase, entry.getPkValue()});
                    // Only the adjustment sums go to the header, not the source amounts. The
                    // header UPDATE adds this delta to the full total that initUpgrade wrote.
                    headWoffPricetaxtotal = headWoffPricetaxtotal.add(busEntryInfo.getRecAmount());
                    headWoffPricetaxtotalbase = headWoffPricetaxtotalbase.add(busEntryInfo.getRecLocAmt());
                }
            }
            // One row is added per loaded source bill even if no entry matched. In that case the
            // delta is zero and the header does not change.
            headParamList.add(new Object[]{headWoffPricetaxtotal, headWoffPricetaxtotalbase, srcBusbill.getPkValue()});
        }
        if (!entryParamList.isEmpty()) {
            // This overwrites the entry columns, unlike the header statement below, which
            // increments.
            String sql = "update t_ap_busbillentry set funwoffqty = ?,funwoffamt = ?,funwofflocamt = ? where fentryid = ?";
            DB.executeBatch(DBRouteConst.AP, sql, entryParamList);
        }
        if (!headParamList.isEmpty()) {
            String sql = "update t_ap_busbill set funwoffamt = funwoffamt + ?,funwofflocamt = funwofflocamt + ? where fid = ?";
            DB.executeBatch(DBRouteConst.AP, sql, headParamList);
        }
    }

    /**
     * Same flow as quantityUpgrade, but for adjustment bills whose payment property is
     * amount-based. Only amounts are summed here, and the stored quantity is just a sign marker.
     */
    private void amtUpgrade() {
        // 头：ap_busbill；分录entry；类型e_；调整价格标识：isadjust；按金额付款：payproperty.isbasedonamt；按数值核销：iswriteoff；源单分录id：e_srcentryid；含税金额：e_pricetaxtotal；数量：e_quantity
        QFilter qf = new QFilter("isadjust", "=", true);
        qf.and("payproperty.isbasedonamt", "=", true);

        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill", "e_srcentryid, e_pricetaxtotal, e_pricetaxtotalbase, e_quantity", new QFilter[]{qf});
        Map<Long, BusEntryInfo> woffMap = new HashMap();
        for (DynamicObject woffBill : woffBills) {
            DynamicObjectCollection entries = woffBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long srcentryid = entry.getLong("e_srcentryid");
                BusEntryInfo busEntryInfo = woffMap.get(srcentryid);
                if (busEntryInfo == null) {
                    busEntryInfo = new BusEntryInfo();
                    busEntryInfo.setSrcEntryPk(srcentryid);
                    busEntryInfo.setRecAmount(entry.getBigDecimal("e_pricetaxtotal"));
                    busEntryInfo.setRecLocAmt(entry.getBigDecimal("e_pricetaxtotalbase"));
                    woffMap.put(srcentryid, busEntryInfo);
                } else {
                    busEntryInfo.setRecAmount(busEntryInfo.getRecAmount().add(entry.getBigDecimal("e_pricetaxtotal")));
                    busEntryInfo.setRecLocAmt(busEntryInfo.getRecLocAmt().add(entry.getBigDecimal("e_pricetaxtotalbase")));
                }
            }
        }

        QFilter qf2 = new QFilter("entry.id", "in", woffMap.keySet());
        DynamicObject[] srcBusbills = BusinessDataServiceHelper.load("ap_busbill", "e_pricetaxtotal, e_pricetaxtotalbase, e_quantity", new QFilter[]{qf2});
        List<Object[]> entryParamList = new ArrayList(100);
        List<Object[]> headParamList = new ArrayList(100);
        for (DynamicObject srcBusbill : srcBusbills) {
            BigDecimal headWoffPricetaxtotal = BigDecimal.ZERO;
            BigDecimal headWoffPricetaxtotalbase = BigDecimal.ZERO;
            DynamicObjectCollection entries = srcBusbill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                BusEntryInfo busEntryInfo = woffMap.get((Long) entry.getPkValue());
                if (busEntryInfo != null) {
                    // The quantity written is 1, or -1 when the source price-tax total is
                    // negative, or 0 once the remaining amount is exactly zero. Example: source
                    // 800 plus adjustments -300 gives amount 500 and quantity 1. Source -500 plus
                    // adjustments +500 gives amount 0 and quantity 0.
                    BigDecimal woffQuantity = BigDecimal.ONE;
                    if (entry.getBigDecimal("e_pricetaxtotal").compareTo(BigDecimal.ZERO) < 0) {
                        woffQuantity = BigDecimal.valueOf(-1);
                    }
                    BigDecimal unWoffPricetaxtotal = entry.getBigDecimal("e_pricetaxtotal").add(busEntryInfo.getRecAmount());
                    BigDecimal unWoffPricetaxtotalbase = entry.getBigDecimal("e_pricetaxtotalbase").add(busEntryInfo.getRecLocAmt());
                    if (unWoffPricetaxtotal.compareTo(BigDecimal.ZERO) == 0) {
                        woffQuantity = BigDecimal.ZERO;
                    }
                    entryParamList.add(new Object[]{woffQuantity, unWoffPricetaxtotal, unWoffPricetaxtotalbase, entry.getPkValue()});
                    // As in quantityUpgrade, the header receives only the adjustment delta,
                    // because initUpgrade already set it to the full total.
                    headWoffPricetaxtotal = headWoffPricetaxtotal.add(busEntryInfo.getRecAmount());
                    headWoffPricetaxtotalbase = headWoffPricetaxtotalbase.add(busEntryInfo.getRecLocAmt());
                }
            }
            headParamList.add(new Object[]{headWoffPricetaxtotal, headWoffPricetaxtotalbase, srcBusbill.getPkValue()});
        }
        if (!entryParamList.isEmpty()) {
            String sql = "update t_ap_busbillentry set funwoffqty = ?,funwoffamt = ?,funwofflocamt = ? where fentryid = ?";
            DB.executeBatch(DBRouteConst.AP, sql, entryParamList);
        }
        if (!headParamList.isEmpty()) {
            String sql = "update t_ap_busbill set funwoffamt = funwoffamt + ?,funwofflocamt = funwofflocamt + ? where fid = ?";
            DB.executeBatch(DBRouteConst.AP, sql, headParamList);
        }
    }

    /**
     * Delegates to ArApHelper to turn the exception into the text stored in the result map.
     */
    private String getStackTraceMessage(Exception e) {
        return ArApHelper.getStackTraceMessage(e);
    }
}
