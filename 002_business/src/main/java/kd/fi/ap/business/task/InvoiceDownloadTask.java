/*
 * Scheduled job that pulls purchase invoices for the current organization from the invoice cloud
 * service and turns them into invoice records. execute checks the org id and the biztype parameter
 * and requires the org's AP start date. It then picks a date range: with no dates it uses
 * yesterday through today at midnight, and with both dates it uses the parsed range if the end is
 * not before the start. The buyer tax number from the org's cloud config, the optional seller tax
 * number and the range go to APIHelper.invDownload, which fills a list that the resolve service
 * converts. executeTask dispatches this task as a business job with biztype PUR.
 */
package kd.fi.ap.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoice.Invoice4CloudResolveService;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.ap.errorcode.SystemErrorCode;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 发票下载任务
 */
public class InvoiceDownloadTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(InvoiceDownloadTask.class);

    public void execute(RequestContext context, Map<String, Object> params) throws KDException {

        logger.info("---InvoiceDownloadTask is begin! params = " + params);

        // The organization comes from the request context, not from the task parameters.
        long orgPk = context.getOrgId();

        if (!EmptyUtils.isEmpty(orgPk)) {

            String bizType = (String)params.get("biztype");
            String salerTaxNo = (String)params.get("salerTaxNo");

            // biztype is required, but salerTaxNo may be empty and is passed on unchanged.
            if (EmptyUtils.isEmpty(bizType)) {
                logger.info("---params is invalid--- params={orgPk:" + orgPk + ", biztype:" + bizType
                    + ", salerTaxNos:" + salerTaxNo + "}");
                return;
            }

            // The org is loaded for its id and name, which are used in the error message and by
            // the cloud config lookup.
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgPk),
                "bos_org", "id, number, name");
            InitHelper init = new InitHelper(orgPk, "ap_init");
            // Without an AP start date the task throws and downloads nothing.
            if (ObjectUtils.isEmpty(init.getStartDate())) {
                throw new KDBizException(SystemErrorCode.ORGNAME_NOT_FINISHSET(),
                    new Object[] {org.getLocaleString("name").getLocaleValue()});
            }

            String beginDate = (String)params.get("beginDate");
            String endDate = (String)params.get("endDate");

            // task 日期为空，说明用户手动执行 或 task未设置日期
            // 需要下载截止日期当天和日期前一天的发票
            if (EmptyUtils.isEmpty(beginDate) && EmptyUtils.isEmpty(endDate)) {
                download(org, bizType, salerTaxNo);
            } else if (!EmptyUtils.isEmpty(beginDate) && !EmptyUtils.isEmpty(endDate)) {

                // This branch runs only when both dates are set. If just one is set, neither
                // branch runs and the task only logs its end.
                Date startTime = DateUtils.parseDate(beginDate, "yyyy-MM-dd");
                Date endTime = DateUtils.parseDate(endDate, "yyyy-MM-dd");

                // Equal dates pass this check, so a single day can be requested.
                if (endTime.compareTo(startTime) >= 0) {
                    download(org, bizType, salerTaxNo, startTime, endTime);
                }
                else

                {
                    logger.info("---date is invalid! beginDate = " + beginDate + ", endDate = " + endDate);
                }
            }

        } else {
            logger.info("---orgPk is invalid");
        }

        logger.info("---InvoiceDownloadTask is end");

    }

    private void download(DynamicObject org, String bizType, String salerTaxNo) {

        // 默认下载当前日期的上一日的发票
        Date tmpTime = DateUtils.truncateDate(new Date());// 去掉时分秒
        // For a run at 15:30, the range is yesterday 00:00 to today 00:00.
        Date startTime = DateUtils.getNextDay(tmpTime, -1);// 昨天00:00:00
        Date endTime = tmpTime;// 当天00:00:00
        download(org, bizType, salerTaxNo, startTime, endTime);

    }

    private void download(DynamicObject org, String bizType, String salerTaxNo, Date startTime,
        Date endTime) {

        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(org);

        Map<String, Object> param = new HashMap<String, Object>();
        // The buyer tax number is taken from the org's invoice cloud configuration.
        param.put("buyerTaxNo", config.getTaxRegnum());
        param.put("salerTaxNo", salerTaxNo);
        param.put("startTime", startTime);
        param.put("endTime", endTime);
        param.put("pageNo", 1);
        param.put("pageSize", 50);

        // A configured value replaces the default type list. Only a missing key (null) falls back
        // to the default, so an empty string is sent as is.
        String invoiceTypes = StdConfig.get("invoicecloud.invoiceTypes");
        param.put("invoiceTypes", invoiceTypes != null ? invoiceTypes : "1,2,3,4,5");

        String invoiceStatus = StdConfig.get("invoicecloud.invoiceStatus");
        param.put("invoiceStatus", invoiceStatus != null ? invoiceStatus : "0,1,2,3,4");

        // 调用发票云接口
        List<InvoiceVO> invoiceVOs = new ArrayList<InvoiceVO>();
        // invDownload adds the fetched invoices to invoiceVOs in place, so the list must be
        // created before the call.
        APIHelper.invDownload(param, invoiceVOs);

        if (!invoiceVOs.isEmpty()) {

            Invoice4CloudResolveService resolveService =
                (Invoice4CloudResolveService)ArApServiceAPIFactory
                    .getService(ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());

            InvoiceResolveParam resolveParam = new InvoiceResolveParam();
            // setOrgId returns the parameter object, which lets setBizType be chained.
            resolveParam.setOrgId(org.getLong("id")).setBizType(bizType);
            List<DynamicObject> downloadInv = resolveService.genInvoice(resolveParam, invoiceVOs);
            // An empty result from genInvoice is logged as the invoices having already been
            // downloaded.
            if (downloadInv.size() == 0) {
                logger.info("您需要的发票数据已经下载!");
            } else {
                logger.info("成功下载发票 " + downloadInv.size() + " 张!");
            }

        } else {
            logger.info("没有您需要的发票数据!");
        }
    }

    /**
     * Dispatches the job at once. It sets no dates, so execute falls back to the default range of
     * yesterday.
     */
    public static void executeTask() {

        JobInfo jobInfo = new JobInfo();
        jobInfo.setId("InvoiceDownloadTask");
        jobInfo.setName(ResManager.loadKDString("收票单下载定时任务", "InvoiceDownloadTask_0", "fi-ap-business", new Object[0]));
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setTaskClassname(InvoiceDownloadTask.class.getName());
        // The job runs as the current user, so a request context must exist when this is called.
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("biztype", "PUR");
        params.put("salerTaxNo", "");
        jobInfo.setParams(params);

        JobClient.dispatch(jobInfo);

    }

}
