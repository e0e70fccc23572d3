package kd.fi.ap.business.invoice.delinv;

import kd.fi.ap.business.pojo.InvEntryDeleteParam;

/**
 * 删除发票所关联的申请单/付款单行接口类
 */
public interface IInvoiceEntryDeleteService {

    /**
     * 根据参数删除申请单/付款单内对应的发票数据
     *
     * @param deleteParam 参数
     */
    void deleteInvoiceRow(InvEntryDeleteParam deleteParam);

}
