/*
 * Scheduled job that refreshes the status of recently issued invoices whose invoicestatus is "0"
 * by running updateinvstatus on them in batches of 100. As in the cloud sync task, the
 * isSynchInvoiceCloud switch set to "false" turns it off. The window runs from N months back
 * (beforemonth, default 2) up to now. An exception anywhere in execute is caught and logged, which
 * stops any batches that remain. A batch that returns a failed result is only logged, and the loop
 * goes on.
 */
package kd.fi.ap.business.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.util.StdConfig;

public class UpdateInvStatusTask extends AbstractTask {
	
	private static final Log logger = LogFactory.getLog(UpdateInvCloudTask.class);

	@SuppressWarnings({"unchecked","rawtypes"})
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
	    
	    String isSynchInvoiceCloud = StdConfig.get("isSynchInvoiceCloud");
	    if ("false".equalsIgnoreCase(isSynchInvoiceCloud)) {
	        return;
	    }
	    try {
    		Date beforeDate = getTwoMonthBefore(params);
    		// The issue date must fall between the start of the window and the current moment.
    		QFilter qf = new QFilter("issuedate", ">=", beforeDate).and("issuedate", "<=", new Date());
    		qf = qf.and("invoicestatus", "=", "0");
    		DynamicObjectCollection invos = QueryServiceHelper.query("ap_invoice", "id", new QFilter[] {qf});
    		List ids = (List) invos.stream().map((inv) -> inv.getLong("id")).collect(Collectors.toList());
    		// With 250 matching ids this yields batches of 100, 100 and 50.
    		List<List<Long>> splitList = split(ids, 100);
    		for(int i = 0; i < splitList.size(); i++) {
    			updateInvStatus(splitList.get(i));
    	    }
	    } catch(Exception e) {
	    	logger.info("UpdateInvStatusTask failed  " + e.getMessage());
	    }
	}
	
	/**
	 * 按N个一批分割大list
	 * @param resList 总的list
	 * @param count 一个子list中元素的数量
	 * @return 分割后的子list集合，参数无效时为null
	 */
	public <T> List<List<T>> split(List<T> resList,int count){
        // It returns null when the list is null or count is below 1. execute always passes a
        // non-null list and 100.
        if(resList == null || count < 1){
            return null;
        }
        List<List<T>> ret = new ArrayList<>();
        int size = resList.size();
        // When the list is no larger than count, the input list itself becomes the only batch. An
        // empty list gives one empty batch.
        if(size <= count){ //数据量不足count指定的大小
            ret.add(resList);
        }else{
            // For size 250 and count 100, pre is 2 and last is 50. The full batches take indices 0
            // to 99 and 100 to 199, and the remainder takes 200 to 249.
            int pre = (size / count);
            int last = (size % count);
            for(int i=0; i<pre; i++){//整批数据放入到均有count个元素的集合中
                List<T> itemList = new ArrayList<>(10);
                for(int j=0; j<count; j++){
                    itemList.add(resList.get(i*count+j));
                }
                ret.add(itemList);
            }
            if(last > 0){//数据还有剩余，把剩余的数据放入到一个list中
                List<T> itemList = new ArrayList<>(10);
                for(int i=0; i<last; i++){
                    itemList.add(resList.get(pre*count+i));
                }
                ret.add(itemList);
            }
        }
        return ret;
    }
	
	/**
	 * 按发票ID执行发票状态更新操作
	 * @param idLists 发票ID
	 */
	public void updateInvStatus(List idLists) {
		// The ids are passed as an Object array. The operation result is checked only for logging.
		OperationResult result = OperationServiceHelper.executeOperate("updateinvstatus", "ap_invoice", idLists.toArray(new Object[0]), OperateOption.create());
		if (!result.isSuccess()) {
        	logger.info("UpdateInvStatusTask failed : " + result.getMessage());
        }
	}
	
	
	/**
	 * 获取N个月前的时间
	 * @param params 任务参数，beforemonth为月数，默认2个月
	 * @return N个月前的时间
	 */
	public Date getTwoMonthBefore(Map<String, Object> params) {
		Object beforeMonth = params.get("beforemonth");
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		if (beforeMonth == null) {
			// Calendar.add moves back whole months and adjusts the day when the target month is
			// shorter.
			cal.add(Calendar.MONTH, -2);
		} else {
			// beforemonth can be any value whose string form is an integer. Anything else throws
			// NumberFormatException, which execute catches.
			Integer before = Integer.parseInt(beforeMonth.toString());
			cal.add(Calendar.MONTH, -before);
		}
		return cal.getTime();
	}

}
