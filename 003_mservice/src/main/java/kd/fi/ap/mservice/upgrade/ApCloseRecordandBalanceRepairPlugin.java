/*
 * Removes duplicate AP close records and stale balance rows, then rebuilds balances, logging each
 * affected data set before it is deleted. afterExecuteSqlWithResult runs the repair only when
 * queryApIsNotInit() is false and both the ap_closerecord and ap_newbalance form metadata exist;
 * it calls repair() inside a new transaction that is rolled back on failure. repair() works in two
 * stages. First it finds close records that repeat an organization's latest close date after a
 * fixed start date, deletes them along with the affected balances, and rebuilds from the earliest
 * duplicate date. Then, for every initialized organization, it deletes close records and balances
 * from its current period onward.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.arapcommon.balance.BalanceRebuildService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;
import kd.fi.arapcommon.service.log.OpLogInfo;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 清理重复的关账记录，备份并删除对应的余额数据后重建余额
 *
 */
public class ApCloseRecordandBalanceRepairPlugin implements IUpgradeService {
	/**
	 * Receives the stack traces of failed backup-log writes, which are not rethrown.
	 */
	private static Log logger = LogFactory.getLog(ApCloseRecordandBalanceRepairPlugin.class);

    @Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
    	//载入应付相关元数据信息
		DynamicObject closeRecord = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id", new QFilter[]{new QFilter("number", "in", "ap_closerecord")});
		DynamicObject balance = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id", new QFilter[]{new QFilter("number", "in", "ap_newbalance")});
        if (ArApHelper.queryApIsNotInit() || closeRecord == null || balance == null) {
            Map<String, Object> resultMap = new HashMap<>(2);
            resultMap.put("info", "do without this upgrade plugin");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }

        // 实际升级逻辑
        Map<String, Object> resultMap = new HashMap<>(4);
        boolean success = true;
        String log = "ApCloseRecordandBalanceRepairPlugin exe success";
        String info = log;
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", "");
        resultMap.put("info", info);

        // The inner catch marks rollback and rethrows, so the outer catch records the stack trace
        // in log and info while success is still put as true.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                this.repair();
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        } catch (Exception e) {
            log = ArApHelper.getStackTraceMessage(e);
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", log);
        }
        return new UpgradeResult(resultMap);
    }

    /**
     * 修复重复关账记录导致的余额数据问题
     *
     */
    private void repair() {
        // 查询2021年12月1日之后的关账记录
		Date repairStartDate = DateUtils.getDate(2021, 12, 1);
		// Close dates are normalized with getDataFormat(..., true) both here and in the loop, so
		// all comparisons use that normalized form.
		QFilter closeDateFilter = new QFilter("closedate", ">", DateUtils.getDataFormat(repairStartDate, true));
        DataSet closeRecords = QueryServiceHelper.queryDataSet("apcloserecord.load", "ap_closerecord"
                , "id,org,closedate", new QFilter[]{closeDateFilter}, "closedate asc");
        List<Long> repeatCloseRecordIds = new ArrayList<>(10);
        Set<Long> rebuildOrgIds = new HashSet<>(10);
        // Starts at the current time, so the first duplicate lowers it; it ends as the earliest
        // duplicate date across all orgs.
        Date rebuildDate = new Date();
        // Holds the latest close date seen per org; records arrive in ascending close-date order.
        Map<Long, Date> orgCloseDateMap = new HashMap<>(8);
        Date closeDate;
        // Example: org 7 has dates D1, D1, D2 in that order. The first D1 is stored; the second
        // equals it and is marked as a duplicate with rebuildDate D1; D2 then replaces the stored
        // date.
        for (Row closeRecord : closeRecords) {
            Long orgId = closeRecord.getLong("org");
            closeDate = DateUtils.getDataFormat(closeRecord.getDate("closedate"), true);
            Date date = orgCloseDateMap.get(orgId);
            if (date == null) {
                orgCloseDateMap.put(orgId, closeDate);
                continue;
            }
            if (closeDate.compareTo(date) == 0) {
                repeatCloseRecordIds.add(closeRecord.getLong("id"));
                rebuildOrgIds.add(orgId);
                // In this branch date equals closeDate, so assigning date keeps the smaller of it
                // and the current rebuildDate.
                if (closeDate.compareTo(rebuildDate) < 0) {
                    // 重累帐日期取最小的
                    rebuildDate = date;
                }
            } else if (closeDate.compareTo(date) > 0) {
                orgCloseDateMap.put(orgId, closeDate);
            }
        }

        if (!ObjectUtils.isEmpty(repeatCloseRecordIds)) {
            // 备份要删除的关账记录
            DataSet backUpCloseRecords = QueryServiceHelper.queryDataSet("apbackupcloserecord.load", "ap_closerecord"
                    , "id,org,closedate", new QFilter[]{closeDateFilter}, "closedate asc");
            // 将备份的关账数据写一份日志
            this.addLogforBackUp("apBackUpCloseRecord", backUpCloseRecords);

            // 删除重复的关账数据
            DeleteServiceHelper.delete("ap_closerecord"
                    , new QFilter[]{new QFilter("id", "in", repeatCloseRecordIds)}
            );


            // 备份重累帐日期之后的余额数据
            QFilter stopDateFilter = new QFilter("stopdate", ">=", rebuildDate);
            QFilter orgFilter = new QFilter("org", "in", rebuildOrgIds);
            DataSet backUpBalance = QueryServiceHelper.queryDataSet("apbackupbalance.load", "ap_newbalance"
                    , "closeid,org,startdate,stopdate", new QFilter[]{stopDateFilter, orgFilter}, "closeid asc");
            // 将备份的余额数据写一份日志
            this.addLogforBackUp("apBackUpBalance", backUpBalance);

            DeleteServiceHelper.delete("ap_newbalance"
                    , new QFilter[]{stopDateFilter, orgFilter}
            );

            // 对涉及的组织重建余额
            for (Long rebuildOrgId : rebuildOrgIds) {
					BalanceRebuildService service = new BalanceRebuildService(rebuildOrgId, rebuildDate, "ap");
					service.rebuild();
			}
        }

        // 查询已完成初始化组织的当前期间
        Map<Long, DynamicObject> orgCurPeriodMap = new HashMap<>(8);
        // The second stage runs whether or not duplicates were found.
        DynamicObject[] inits = BusinessDataServiceHelper.load("ap_init", "org, curperiod"
                , new QFilter[]{new QFilter("isfinishinit", "=", Boolean.TRUE)});
        for (DynamicObject init : inits) {
            // Keeps one current period per org; if several init rows share an org, the last one
            // loaded wins.
            orgCurPeriodMap.put(init.getLong("org.id"), init.getDynamicObject("curperiod"));
        }

        if (ObjectUtils.isEmpty(orgCurPeriodMap)) {
            return;
        }
        // 找到每个组织的当前期间，备份并删除关账日期不早于当前期末的关账日志
        for (Map.Entry<Long, DynamicObject> entry : orgCurPeriodMap.entrySet()) {
            Long orgId = entry.getKey();
            Date curPeriodEndDate = entry.getValue().getDate("enddate");
            QFilter orgIdFilter = new QFilter("org", "=", orgId);
            // Close records dated on or after the current period's end date are logged, then
            // deleted.
            QFilter dateFilter = new QFilter("closedate", ">=", DateUtils.getDataFormat(curPeriodEndDate, true));
            DataSet backUpCloseRecords = QueryServiceHelper.queryDataSet("apbackupcloserecordagain.load", "ap_closerecord"
                    , "id,org,closedate", new QFilter[]{orgIdFilter, dateFilter}, "closedate asc");
            this.addLogforBackUp("apBackUpCloseRecord", backUpCloseRecords);

            DeleteServiceHelper.delete("ap_closerecord"
                    , new QFilter[]{orgIdFilter, dateFilter});
            // 余额表也删除当前期间开始之后的数据
            Date curPeriodStartDate = entry.getValue().getDate("begindate");
            // Balances are cut from the period's begin date, not its end date, for the same org.
            QFilter balanceDateFilter = new QFilter("startdate", ">=", DateUtils.getDataFormat(curPeriodStartDate, true));
            DataSet backUpBalances = QueryServiceHelper.queryDataSet("apbackupbalanceagain.load", "ap_newbalance"
                    , "closeid,org,startdate,stopdate", new QFilter[]{orgIdFilter, balanceDateFilter}, "closeid asc");
            this.addLogforBackUp("apBackUpBalance", backUpBalances);

            DeleteServiceHelper.delete("ap_newbalance"
                    , new QFilter[]{balanceDateFilter, orgIdFilter});
        }
    }

    /**
     * Builds one text block from the rows; any opName other than apBackUpCloseRecord uses the
     * balance layout. Failures while reading or logging go to the logger and are not rethrown, so
     * the deletions continue.
     */
    private void addLogforBackUp(String opName, DataSet backUpDatas) {
        try {
            StringBuilder param = new StringBuilder();
            for (Row backUpData : backUpDatas) {
                if ("apBackUpCloseRecord".equals(opName)) {
                    param.append("id:").append(backUpData.getLong("id")).append('\n');
                    param.append("orgId:").append(backUpData.getLong("org")).append('\n');
                    param.append("closedate:").append(backUpData.getDate("closedate")).append('\n');
                } else {
                    param.append("closeId:").append(backUpData.getLong("closeid")).append('\n');
                    param.append("orgId:").append(backUpData.getLong("org")).append('\n');
                    param.append("startDate:").append(backUpData.getDate("startdate")).append('\n');
                    param.append("stopDate:").append(backUpData.getDate("stopdate")).append('\n');
                }
            }
            addLogforBackUp(opName, param);
        } catch (Exception e) {
            logger.info(ArApHelper.getStackTraceMessage(e));
        }
    }

    /**
     * opName is used as both the operation name and the bill number, and the text as both the
     * description and the object JSON.
     */
    private void addLogforBackUp(String opName, StringBuilder param) {
        // 记录操作日志
        String str = param.toString();
        OpLogInfo log = new OpLogInfo();
        log.setOpName(opName).setBillNo(opName).setOpDescription(str).setObjJsonStr(str).setIgnoreLogParam(true);
        OpLogServiceHelper.addLog(log);
    }
}
