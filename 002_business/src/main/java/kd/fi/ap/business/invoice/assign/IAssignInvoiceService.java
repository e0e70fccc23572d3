package kd.fi.ap.business.invoice.assign;

import kd.fi.ap.business.pojo.AssignInvoiceParam;

/**
 * @descripiton: 指定发票服务接口
 */
public interface IAssignInvoiceService {
    /**
     * @param assignInvoiceParam: 服务参数
     * void
     * @description: 发票指定
     */
    public void assign(AssignInvoiceParam assignInvoiceParam);

    /**
     * @param assignInvoiceParam: 服务参数
     * void
     * @description: 反指定发票
     */
    public void antiAssign(AssignInvoiceParam assignInvoiceParam);
}
