/*
 * Recalculates the invoiced and uninvoiced no-tax amounts on business payable bill entries dated
 * within the last six 30-day windows. afterExecuteSqlWithResult skips the work when
 * ArApHelper.queryApIsNotInit() returns true; otherwise it runs doUpgrade and records any
 * exception's stack trace in the result map. Each window's entries are handled in batches of up to
 * 20000. For each batch, executeUpdate first overwrites the amounts absolutely, and then the
 * write-off and direct finance-bill passes adjust them through executeIncrement. The absolute
 * reset must come first because the incremental SQL adds to and subtracts from whatever the
 * columns already hold.
 */
package kd.fi.ap.mservice.upgrade;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 业务应付单分录已开票/未开票金额升级插件
 */
public class BusApInvoicedAmtUpgradePlugin implements IUpgradeService {

	// 每批处理的分录数
	private static final int MAX_PROCESSENTRYNUMBER = 20000;
	/**
	 * 执行sql之后升级
	 **/
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

		// When the check returns true, nothing is touched and the result reports success with a
		// "not needed" message.
		if(ArApHelper.queryApIsNotInit()  )
		{	Map<String, Object> resultMap = new HashMap<String, Object>(4);
			resultMap.put("info", "is not need Upgrade");
			resultMap.put("success", true);
			return new UpgradeResult(resultMap);
		}
		Map<String, Object> resultMap = new HashMap<String, Object>(4);
		boolean success = true;
		// An exception from any window or batch skips the rest, including the completion marker
		// insert, and its stack trace is returned under "log" and "info".
		try {
			//业务应付分批升级。
			doUpgrade();
		} catch (Exception e) {
			String log = ArApHelper.getStackTraceMessage(e);
			resultMap.put("success",success);
			resultMap.put("log", log);
			resultMap.put("el", "");
			resultMap.put("info", log);

		}

		return new UpgradeResult(resultMap);
	}

	public void doUpgrade(){

		// Window i runs from today minus 30*i days up to today minus 30*(i-1) days: i=1 is the
		// last 30 days with no end bound, i=2 is 60 to 30 days back, and so on to i=6 at 180 to
		// 150 days back. Bills dated earlier than that are not recalculated.
		for (int i = 1; i < 7 ;i++){

			 Date beginDate = DateUtils.getDataFormat(DateUtils.getNextDay(new Date(), -30*i), true);

			 Date   endDate = null;
			 // Only the newest window is left open-ended, so bills dated after the run date are
			 // still included.
			 if (i != 1) {
			 	 endDate = DateUtils.getDataFormat(DateUtils.getNextDay(new Date(),  -30*(i -1)), false);
			 }

			 batchUpdateBusBillByMonth(beginDate,endDate);
		}
		// 升级完成，增加标识到标准配置。
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String upgradeDate = sdf.format(new Date());
		// The marker row records when the upgrade finished under the key 'businvupgradeDate', and
		// it is written only after all six windows complete.
		final String insertSql = "INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY) VALUES (1508599651601766666,'" + upgradeDate + "','businvupgradeDate');";
		DB.execute(new DBRoute("fi"),insertSql);
	}


	/**
	 * Streams every entry whose bill date falls in [beginDate, endDate), or from beginDate on when
	 * endDate is null, and processes the entries in batches. Each batch runs three steps in a
	 * fixed order: an absolute reset of the amount columns, the write-off adjustment, and the
	 * direct finance-bill adjustment. The bill and entry id sets gathered for a batch limit the
	 * queries of the two adjustment steps.
	 */
	private  void batchUpdateBusBillByMonth(Date beginDate, Date endDate){
		List<Object> queryArgs = new ArrayList<>(2);
		queryArgs.add(beginDate);
		List<Map<String,Object>> busBillEntrys = new ArrayList<>(2);
		String allIinvoicedSql;
		if (endDate == null) {
			allIinvoicedSql = "select a.fid,b.fentryid,b.famount,b.flocalamt from t_ap_busbill a,t_ap_busbillentry b where a.fid = b.fid and a.fbizdate >= ?";
		}else{
			queryArgs.add(endDate);
			allIinvoicedSql = "select a.fid,b.fentryid,b.famount,b.flocalamt from t_ap_busbill a,t_ap_busbillentry b where a.fid = b.fid and a.fbizdate >= ? and a.fbizdate < ?";
		}
		DataSet invoiceDataSet = DB.queryDataSet(BusApInvoicedAmtUpgradePlugin.class.getSimpleName(),DBRoute.of("ap"),allIinvoicedSql,queryArgs.toArray());
		//处理同源应付单.
		Set<Long> busBillIds = new HashSet<>(2);
		Set<Long> BusEntryIds = new HashSet<>(2);
		for (Row busRow : invoiceDataSet) {
			Map<String,Object>  busBillEntry = new HashMap<>(2);
			busBillIds.add(busRow.getLong("fid"));
			BusEntryIds.add(busRow.getLong("fentryid"));
			busBillEntry.put("entryid",busRow.getLong("fentryid"));
			// The baseline treats the whole entry as uninvoiced. For example, famount 1000 and
			// flocalamt 7000 become invoiced 0/0 and uninvoiced 1000/7000, which the later
			// increments then move between the columns.
			busBillEntry.put("invamt",BigDecimal.ZERO);
			busBillEntry.put("invlocamt", BigDecimal.ZERO);
			busBillEntry.put("uninvamt",busRow.getBigDecimal("famount"));
			busBillEntry.put("unInvlocamt", busRow.getBigDecimal("flocalamt"));
			busBillEntrys.add(busBillEntry);
			// The reset is flushed before the increments run on the same batch; otherwise the
			// increments would be overwritten by the reset values.
			if (busBillEntrys.size() == MAX_PROCESSENTRYNUMBER) {

				// 更新最上层数据
				executeUpdate(busBillEntrys);
				busBillEntrys.clear();
				// 更新冲销数据
				sameSrcBusBillUp(busBillIds,BusEntryIds);
				// 更新直接生成的数据
				directIsFinBillUp(busBillIds,BusEntryIds);
				busBillIds.clear();
				BusEntryIds.clear();
				busBillEntrys.clear();
				}
		}
		// Flushes the final partial batch, which holds fewer than MAX_PROCESSENTRYNUMBER entries.
		if (busBillEntrys.size() > 0) {
			// 更新最上层数据
			executeUpdate(busBillEntrys);
			busBillEntrys.clear();
			// 更新冲销数据
			sameSrcBusBillUp(busBillIds,BusEntryIds);
			// 更新直接生成的数据
			directIsFinBillUp(busBillIds,BusEntryIds);
			busBillIds.clear();
			busBillEntrys.clear();
		}

	}

	/**
	 * Finds which bills in the batch are the source of write-off business bills that are
	 * adjustments (fisadjust '1') with a nonzero unwritten-off amount, and whose source finance
	 * bill was not itself generated from ap_busbill. Those source bill ids are passed on to
	 * updateAllInvEntry, restricted to the batch's entries.
	 */
	private void sameSrcBusBillUp(Set<Long> busBillIds, Set<Long> BusEntryIds) {

		Set<Long>  sameSrcBusIds = new HashSet<>(2);
		Set<String> busIdStrs = busBillIds.stream().map(String::valueOf).collect(Collectors.toSet());
		String allIinvoicedSql = "select a.fsourcebillid from t_ap_busbill a,t_ap_finapbill b where a.fsrcfinbillid = b.fid and a.fsourcebillid in" + StringUtils.setToString(busIdStrs) +  "and a.fisadjust = '1' and a.funwoffamt <> 0 and b.fsourcebilltype not in('ap_busbill')";
		DataSet sameSrcBus = DB.queryDataSet(BusApInvoicedAmtUpgradePlugin.class.getSimpleName(),DBRoute.of("ap"),allIinvoicedSql);
		for (Row busRow : sameSrcBus) {
			Long busId = Long.valueOf(busRow.getString("fsourcebillid"));
			sameSrcBusIds.add(busId);
		}
		updateAllInvEntry(sameSrcBusIds,BusEntryIds);
		sameSrcBusIds.clear();

	}

	/**
	 * Sums the amount and base amount of finance payable detail rows generated directly from the
	 * batch's entries and not yet written off (fhadwrittenoff '0'), keyed by source entry id. For
	 * example, rows of 300 and 200 for one entry give 500, which batchUpdateDirFinBill then moves
	 * from uninvoiced to invoiced.
	 */
	private void directIsFinBillUp(Set<Long> busBillIds, Set<Long> busEntryIds) {

		Map<Long, Tuple<BigDecimal, BigDecimal>> busBillEntrys = new HashMap<>(2);
		Set<String> busEntryIdStrs = busEntryIds.stream().map(String::valueOf).collect(Collectors.toSet());
		String directFinSql = "select b.fsourcebillentryid,b.famount,b.famountbase from t_ap_finapbill a, t_ap_finapbilldetailentry b where a.fid = b.fid and b.fsourcebillid in" + StringUtils.setToString(busBillIds) + " and b.fsourcebillentryid in" + StringUtils.setToString(busEntryIdStrs) + "and fhadwrittenoff = '0'";
		DataSet  directFin = DB.queryDataSet(BusApInvoicedAmtUpgradePlugin.class.getSimpleName(),DBRoute.of("ap"),directFinSql);
		for (Row finRow : directFin) {
			Long busEntryId = Long.valueOf(finRow.getString("fsourcebillentryid"));
			BigDecimal amount = finRow.getBigDecimal("famount");
			BigDecimal localamt = finRow.getBigDecimal("famountbase");
			Tuple<BigDecimal, BigDecimal> tuple = busBillEntrys.get(busEntryId);
			// The first row for an entry seeds the running pair; later rows are added to it.
			if (tuple == null) {
				tuple = Tuple.create(amount,localamt);
				busBillEntrys.put(busEntryId,tuple);
				continue;
			}
			// 累加同一分录的金额
			BigDecimal sumAmt = tuple.item1.add(amount);
			BigDecimal sumLocAmt = tuple.item2.add(localamt);
			busBillEntrys.put(busEntryId,Tuple.create(sumAmt,sumLocAmt));
		}
		if (busBillEntrys.size() > 0) {
		   // 更新直接生成
		   batchUpdateDirFinBill(busBillEntrys);
		   busBillEntrys.clear();
		}

	}

	/**
	 * The same summed amount goes into both the invoiced and the uninvoiced parameter, so
	 * executeIncrement raises one side and lowers the other by equal amounts, and their sum per
	 * entry stays unchanged.
	 */
	private void batchUpdateDirFinBill(Map<Long, Tuple<BigDecimal, BigDecimal>> busBillEntrys) {

		List<Map<String, Object>> busBillEntryMap = new ArrayList<>(2);
		for (Map.Entry<Long, Tuple<BigDecimal, BigDecimal>> entrySet : busBillEntrys.entrySet()) {
			Long busEntryId = entrySet.getKey();
			Tuple<BigDecimal, BigDecimal> tuple = busBillEntrys.get(busEntryId);
			Map<String,Object>  busBillEntry = new HashMap<>(2);
			busBillEntry.put("entryid",busEntryId);
			busBillEntry.put("invamt",tuple.item1);
			busBillEntry.put("invlocamt", tuple.item2);
			busBillEntry.put("uninvamt",tuple.item1);
			busBillEntry.put("unInvlocamt", tuple.item2);
			busBillEntryMap.add(busBillEntry);
		}
		executeIncrement(busBillEntryMap);
	}

	/**
	 * 更新掉已有冲销记录的冲销金额。
	 * @param busBillIds
	 * @param BusEntryIds
	 */
	private void updateAllInvEntry(Set<Long> busBillIds, Set<Long> BusEntryIds) {

		if (busBillIds.size() == 0) return;
		Set<String> busIdStrs = busBillIds.stream().map(String::valueOf).collect(Collectors.toSet());
		String busEntrySql = "select b.fentryid,b.fsrcentryid from t_ap_busbill a,t_ap_busbillentry b where a.fid = b.fid and a.fid in" + StringUtils.longSetToString(busBillIds) + "and b.fentryid in" + StringUtils.longSetToString(BusEntryIds);
		DataSet busEntrys = DB.queryDataSet(BusApInvoicedAmtUpgradePlugin.class.getSimpleName(),DBRoute.of("ap"),busEntrySql);
		List<Map<String, Object>> busBillEntrys = new ArrayList<>(2);
		for (Row busRow : busEntrys) {
			Map<String,Object>  busBillEntry = new HashMap<>(2);
			busBillEntry.put("entryid",busRow.getLong("fentryid"));
			busBillEntry.put("srcentryid",busRow.getLong("fsrcentryid"));
			busBillEntry.put("invamt",BigDecimal.ZERO);
			busBillEntry.put("invlocamt", BigDecimal.ZERO);
			busBillEntry.put("uninvamt",BigDecimal.ZERO);
			busBillEntry.put("unInvlocamt", BigDecimal.ZERO);
			busBillEntrys.add(busBillEntry);
		}
		// Entries left at zero still go into the batch, but adding and subtracting zero leaves
		// their columns unchanged.
		Set<Long>  finIds = new HashSet<>(2);
		String woffBillSql = "select fsrcfinbillid from t_ap_busbill where fsourcebillid in" + StringUtils.setToString(busIdStrs) +" and fisadjust = '1' and funwoffamt <> 0 and fsrcfinbillid <> 0";
		DataSet  woffBillFinIds = DB.queryDataSet(BusApInvoicedAmtUpgradePlugin.class.getSimpleName(),DBRoute.of("ap"), woffBillSql);

		for (Row woffFin : woffBillFinIds) {
			finIds.add(woffFin.getLong("fsrcfinbillid"));
		}
		// 冲销单id为空则返回.
		if (finIds.size() == 0) return;
		String finEntrySql = "select b.fsourcebillentryid,sum(b.famount) as amount,sum(b.famountbase) as localamt from t_ap_finapbill a,t_ap_finapbilldetailentry b where a.fid = b.fid and a.fid in" + StringUtils.longSetToString(finIds) + "group by  b.fsourcebillentryid";
		DataSet finBillEntrys = DB.queryDataSet(BusApInvoicedAmtUpgradePlugin.class.getSimpleName(),DBRoute.of("ap"),finEntrySql);
		for (Row finRow : finBillEntrys) {
			Long srcEntryId = Long.valueOf(finRow.getString("fsourcebillentryid"));
			// A finance sum is applied to every business entry whose fsrcentryid matches. Several
			// business entries that share one source entry therefore each receive the full sum.
			for (Map<String, Object> busEntry : busBillEntrys) {
				Long busEntrySrcId = (Long) busEntry.get("srcentryid");
				if(srcEntryId.equals(busEntrySrcId)){
					busEntry.put("invamt",finRow.getBigDecimal("amount"));
					busEntry.put("invlocamt",finRow.getBigDecimal("localamt"));
					busEntry.put("uninvamt",finRow.getBigDecimal("amount"));
					busEntry.put("unInvlocamt",finRow.getBigDecimal("localamt"));
				}
			}
		}
		executeIncrement(busBillEntrys);
	}

	/**
	 * 批更新业务应付分录。
	 * @param busBillEntrys
	 */
	private void executeUpdate(List<Map<String, Object>> busBillEntrys) {

		if(busBillEntrys.size() == 0) return;
		List<Object[]> updateBusBillParams = new ArrayList< >(busBillEntrys.size());
		for (Map<String, Object> busBillEntry : busBillEntrys) {
			Object[] param = new Object[5];
			param[0] = busBillEntry.get("invamt");
			param[1] = busBillEntry.get("invlocamt");
			param[2] = busBillEntry.get("uninvamt");
			param[3] = busBillEntry.get("unInvlocamt");
			param[4] = busBillEntry.get("entryid");
			updateBusBillParams.add(param);
		}
		String    updateSql = "update t_ap_busbillentry_e set finvoicednotaxamt = ?,finvnotaxlocalamt = ?,funinvnotaxamt = ?,funinvnotaxlocalamt = ? where fentryid = ?";
		DB.executeBatch(new DBRoute("ap"),updateSql,updateBusBillParams);
	}
	/**
	 * Same parameter layout as executeUpdate, but it adds to the invoiced columns and subtracts
	 * from the uninvoiced columns, so its result depends on the values already stored.
	 */
	private void executeIncrement(List<Map<String, Object>> busBillEntrys) {
		if(busBillEntrys.size() == 0) return;
		List<Object[]> updateBusBillParams = new ArrayList< >(busBillEntrys.size());
		for (Map<String, Object> busBillEntry : busBillEntrys) {
			Object[] param = new Object[5];
			param[0] = busBillEntry.get("invamt");
			param[1] = busBillEntry.get("invlocamt");
			param[2] = busBillEntry.get("uninvamt");
			param[3] = busBillEntry.get("unInvlocamt");
			param[4] = busBillEntry.get("entryid");
			updateBusBillParams.add(param);
		}
		String    updateSql = "update t_ap_busbillentry_e set " +
				"finvoicednotaxamt = finvoicednotaxamt + ?," +
				"finvnotaxlocalamt = finvnotaxlocalamt + ?," +
				"funinvnotaxamt = funinvnotaxamt - ?," +
				"funinvnotaxlocalamt = funinvnotaxlocalamt - ?" +
				" where fentryid = ?";
		DB.executeBatch(new DBRoute("ap"),updateSql,updateBusBillParams);
	}

}
