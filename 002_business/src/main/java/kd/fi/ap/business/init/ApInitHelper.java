/*
 * Builds the payable opening-balance list for one organization from three per-dimension amount
 * lists: financial opening bills, business opening bills and paid bills. getInitEntryList creates
 * one detail reader per source, runs the three reads on the shared pool, waits for all of them and
 * passes the lists to merge. merge combines them into one row per merge key, which is dimension
 * type, dimension and currency, and keeps the payable, business and paid figures in separate slots
 * of an InitAmtPair. The result is sorted by dimension id.
 */
package kd.fi.ap.business.init;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.ap.business.init.impl.InitAsstactPaidAmtDetail;
import kd.fi.ap.business.init.impl.InitAsstactPayAmtDetail;
import kd.fi.ap.business.init.info.InitAmtPair;
import kd.fi.arapcommon.init.IInitAsstactDetail;
import kd.fi.arapcommon.init.info.InitEntryInfo;
import kd.fi.arapcommon.init.info.MergeKey;

/**
 * 应付期初助手
 */
public class ApInitHelper {
	/**
	 * Three threads, one per detail reader, so the three queries of one call can run at the same
	 * time; the pool is static and shared by every caller.
	 */
	private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ApInitHelper.getInitEntryList", 3);
	/**
	 * 返回信息：核算维度（供应商或者员工等）、币别、应付金额、业务金额、已付金额
	 */
	public static List<InitEntryInfo> getInitEntryList(long orgPk) {
		List<InitEntryInfo> entryList = null;
		
		try {
			IInitAsstactDetail finAmtDetail = new InitAsstactPayAmtDetail("ap_finapbill", orgPk);//获取财务期初的核算维度金额
			IInitAsstactDetail bizAmtDetail = new InitAsstactPayAmtDetail("ap_busbill", orgPk);//获取业务期初的核算维度金额
			IInitAsstactDetail paidAmtDetail = new InitAsstactPaidAmtDetail(orgPk);//获取已付的核算维度的金额	
			 
			// The caller's RequestContext is handed over with each task so that the query on the
			// pool thread runs under the same request.
			Future<List<InitEntryInfo>> fin = threadPool.submit(finAmtDetail::getAsstDetail, RequestContext.get());
			Future<List<InitEntryInfo>> bus = threadPool.submit(bizAmtDetail::getAsstDetail, RequestContext.get());
			Future<List<InitEntryInfo>> paid = threadPool.submit(paidAmtDetail::getAsstDetail, RequestContext.get());
			
			// Each get() blocks until its task ends; a failed query or an interrupted wait lands
			// in the catch below and is rethrown as a RuntimeException.
			List<InitEntryInfo> finDetail = fin.get();//获取财务期初的核算维度金额
			List<InitEntryInfo> busDetail = bus.get();//获取业务期初的核算维度金额
			List<InitEntryInfo> paidDetail = paid.get();//获取已付的核算维度的金额
					
			entryList = merge(finDetail, busDetail, paidDetail);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return entryList;
	}
	
	public static List<InitEntryInfo> merge(List<InitEntryInfo> finAmtDetail,List<InitEntryInfo> bizAmtDetail,
			List<InitEntryInfo> paidAmtDetail){
		// The first InitAmtPair seen for a key is stored as is, and later matches add into that
		// same object, so the pairs inside the input lists are changed by the merge. Example: fin
		// gives key K with fin 100 and biz gives K with biz 40; K then holds fin 100 and biz 40,
		// and paid stays null unless a paid row has K.
		Map<MergeKey,InitAmtPair> mergeResult = new HashMap<MergeKey,InitAmtPair>();
		for(InitEntryInfo info : finAmtDetail) {
			MergeKey key = info.getMergeKey();
			InitAmtPair pair = mergeResult.get(key);
			if(pair == null) {
				mergeResult.put(key, (InitAmtPair)info.getAmtPair());
			}else {
				pair.addAndGetFinAmt(((InitAmtPair)info.getAmtPair()).getFinAmt());
			}
		}
		
		for(InitEntryInfo info : bizAmtDetail) {
			MergeKey key = info.getMergeKey();
			InitAmtPair pair = mergeResult.get(key);
			if(pair == null) {
				mergeResult.put(key, (InitAmtPair)info.getAmtPair());
			}else {
				pair.addAndGetBizAmt(((InitAmtPair)info.getAmtPair()).getBizAmt());
			}
		}
		
		for(InitEntryInfo info : paidAmtDetail) {
			MergeKey key = info.getMergeKey();
			InitAmtPair pair = mergeResult.get(key);
			if(pair == null) {
				mergeResult.put(key, (InitAmtPair)info.getAmtPair());
			}else {
				pair.addAndGetPaidAmt(((InitAmtPair)info.getAmtPair()).getPaidAmt());
			}
		}
		
		List<InitEntryInfo> result = new ArrayList<InitEntryInfo>(mergeResult.size());
		Set<Entry<MergeKey,InitAmtPair>> entrySet = mergeResult.entrySet();
		for(Entry<MergeKey,InitAmtPair> entry : entrySet) {
			MergeKey key = entry.getKey();
			InitAmtPair pair = entry.getValue();
			InitEntryInfo info = new InitEntryInfo(key,pair);
			result.add(info);
		}
		
		// Rows are ordered only by dimension id. Collections.sort is stable, so rows with equal
		// ids keep their HashMap iteration order, which does not follow any rule based on the key.
		Collections.sort(result, (o1,o2)->{
			if(o1.getMergeKey().getAsst() > o2.getMergeKey().getAsst()) return 1;
			else if(o1.getMergeKey().getAsst() == o2.getMergeKey().getAsst()) return 0;
			return -1;
		});
		
		
		return result;
	}
	
}
