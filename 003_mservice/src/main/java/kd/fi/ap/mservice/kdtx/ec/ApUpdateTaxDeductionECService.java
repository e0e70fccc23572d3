/*
 * Distributed transaction step that reads invoiceIds from its parameter and passes them to
 * CallCloudHelper.updateTaxDeduction. It returns null, so no response data goes back to the
 * caller.
 */
package kd.fi.ap.mservice.kdtx.ec;

import java.util.List;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.invcloud.CallCloudHelper;

/**
 * @description: 通知发票回填抵扣标志
 */
public class ApUpdateTaxDeductionECService extends BaseECService {

    private static final Log logger = LogFactory.getLog(ApUpdateTaxDeductionECService.class);

    @Override
    protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {
        logger.info("ApUpdateTaxDeductionECService doExecute begin ");
        CommonParam ecParam = (CommonParam) param;
        List<Long> invoiceIds = (List<Long>) ecParam.get("invoiceIds");

        logger.info("ApUpdateTaxDeductionECService doExecute invoiceIds is :" + invoiceIds);
        // The list is not checked before this call, so the helper decides what an empty or absent
        // list does.
        CallCloudHelper.updateTaxDeduction(invoiceIds);
        return null;
    }
}
