/*
 * Returns AP financial balances for each requested org, asstact and currency. queryBalance
 * collects the org and asstact ids, runs one BalanceQuerier query grouped by org, asstact,
 * currency and basecurrency, and builds two totals in one map. The keys are org_asstact_currency
 * for the period amount in that currency, and org_asstact for the local amount summed over all
 * currencies. Each request item is then answered from these keys.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.balance.BalanceQuerier;
import kd.fi.arapcommon.balance.BalanceType;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 供应商在本组织下的余额信息
 *
 */
public class SupplierBalanceQueryService {
    /*
     *   入参：List<Map<String,Object>>，每项含 org、asstact、currency
     *   出参：List<Map<String,Object>>，每项含 org、asstact、currency、balanceamt、localbalanceamt
     */
    public List<Map<String, Object>> queryBalance(List<Map<String, Object>> params) {
        // Output keeps the order of params, one map per item, duplicates included.
        List<Map<String, Object>> balanceList = new ArrayList<>(16);
        List<Long> orgIds = new ArrayList<>(16);
        Set<Long> asstactIds = new HashSet<>(16);
        Map<String, BigDecimal> balanceMap = new HashMap<>(16);
        // 1.获取参数信息
        for (Map<String, Object> param : params) {
            // Values must be Long, otherwise the cast fails.
            Long orgId = (Long) param.get("org");
            orgIds.add(orgId);
            asstactIds.add((Long) param.get("asstact"));
        }
        // 2.查询余额信息
        Date standardCloseDate = DateUtils.getDataFormat(DateUtils.getNextDay(new Date(), 1), false);
        List<String> balanceDimensions = getBalanceDimensions();
        List<QFilter> filters = new ArrayList<>(16);
        // Currency is not filtered, so every currency of each org and asstact is returned, which
        // the local sum needs.
        filters.add(new QFilter("asstact", "in", asstactIds));
        BalanceQuerier querier = new BalanceQuerier(BalanceType.AP_FIN);
        DataSet blDataSet = querier.queryBalance(orgIds, standardCloseDate, balanceDimensions, filters);
        try {
        while (blDataSet.hasNext()) {
            Row row = blDataSet.next();
            // Example: rows (1,2,3) with periodamt 100 and local 100, and (1,2,4) with periodamt
            // 10 and local 70. Request (1,2,3) then gets balanceamt 100 and localbalanceamt 170.
            String currencyKey = row.getLong("org") + "_" + row.getLong("asstact") + "_" + row.getLong("currency");
            String baseCurrencyKey = row.getLong("org") + "_" + row.getLong("asstact");
            balanceMap.put(currencyKey, row.getBigDecimal("periodamt"));
            // 本位币余额按组织+往来户汇总各币别
            BigDecimal localPeriodAmt = balanceMap.get(baseCurrencyKey);
            if (null == localPeriodAmt) {
                balanceMap.put(baseCurrencyKey, row.getBigDecimal("localperiodamt"));
            } else {
                // Adds local amounts across all currency rows of the same org and asstact.
                balanceMap.put(baseCurrencyKey, localPeriodAmt.add(row.getBigDecimal("localperiodamt")));
            }
        }
        } finally {
            // Closes the DataSet even if reading a row throws.
            blDataSet.close();
        }
        for (Map<String, Object> param : params) {
            Long orgId = (Long) param.get("org");
            Long asstactId = (Long) param.get("asstact");
            Long currencyId = (Long) param.get("currency");
            String currencyKey = orgId + "_" + asstactId + "_" + currencyId;
            String baseCurrencyKey = orgId + "_" + asstactId;
            // A combination with no balance row gets zero instead of null.
            BigDecimal balanceAmt = balanceMap.getOrDefault(currencyKey, BigDecimal.ZERO);
            BigDecimal localBalanceAmt = balanceMap.getOrDefault(baseCurrencyKey, BigDecimal.ZERO);
            Map<String, Object> map = new HashMap<>(16);
            map.put("org", orgId);
            map.put("asstact", asstactId);
            map.put("currency", currencyId);
            map.put("balanceamt", balanceAmt);
            map.put("localbalanceamt", localBalanceAmt);
            balanceList.add(map);
        }
        return balanceList;
    }

    /**
     * 获取维度列表
     *
     * @return 维度列表
     */
    private List<String> getBalanceDimensions() {
        List<String> balanceDimensions = new ArrayList<>(16);
        balanceDimensions.add("org");
        balanceDimensions.add("asstact");
        balanceDimensions.add("currency");
        balanceDimensions.add("basecurrency");
        return balanceDimensions;
    }
}
