/*
 * Plugs into the invoice delete operation. It registers two validators, adds to the loaded fields
 * the ones later steps read, and, when the transaction begins, sends the ids of invoices that
 * carry a serial number to CallCloudHelper.releaseInvoice. serialno must be among the prepared
 * fields for the filter in beginOperationTransaction to see it.
 */
package kd.fi.ap.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.InvoiceSrcCollectValidator;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.validator.UnFinishECValidator;

/**
 * 删除发票操作
 *
 */
public class InvoiceDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(InvoiceDeleteOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InvoiceSrcCollectValidator());
        e.addValidator(new UnFinishECValidator(InvoiceHelper.getInvoiceECTxBiz()));
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> list = e.getFieldKeys();
        list.add("org");
        list.add("billno");
        list.add("serialno");
        list.add("isreffin");
        list.add("businesssource");
        list.add("buyertin");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        logger.info("InvoiceDeleteOp endOperationTransaction begin");
        DynamicObject[] dataEntities = e.getDataEntities();

        // Invoices with an empty serial number are skipped. For example, of three deleted invoices
        // where only one has a serialno, only that one's id is released.
        List<Long> needReleaseInvIds = Arrays.stream(dataEntities).filter(inv -> !ObjectUtils.isEmpty(inv.getString("serialno"))).map(inv -> inv.getLong("id")).collect(Collectors.toList());
        // An empty id list skips the remote call, so deleting only invoices without serial numbers
        // releases nothing.
        if (!ObjectUtils.isEmpty(needReleaseInvIds)) {
            CallCloudHelper.releaseInvoice(needReleaseInvIds);
        }
        logger.info("InvoiceDeleteOp endOperationTransaction end");
    }

}
