/*
 * Contract for invoice collection; both overloads take an InvoiceCollectParam, the second also an
 * entity array, and return a CloudInvoiceResultVO.
 */
package kd.fi.ap.business.invoice.collect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.vo.CloudInvoiceResultVO;
import kd.fi.ap.vo.InvoiceCollectParam;

/**
 * 发票采集服务
 */
public interface ICollectInvoiceService {
    CloudInvoiceResultVO collectInvoice(InvoiceCollectParam collectParam);

    CloudInvoiceResultVO collectInvoice(InvoiceCollectParam collectParam, DynamicObject[] entities);
}
