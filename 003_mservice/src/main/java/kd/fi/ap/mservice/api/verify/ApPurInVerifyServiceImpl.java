/*
 * Binds the shared verification flow of AbstractVerifyService to purchase inbound bills
 * (im_purinbill) as the main side and payable bills (ap_finapbill) as the assisting side. Each
 * hook either loads bills by id with a fixed field selector or hands back the verify template.
 * Subclasses change only the template or the main entity and keep the selectors. The main-bill
 * filter also requires billentry.logisticsbill to be false, and the subclasses that reload main
 * bills repeat this condition.
 */
package kd.fi.ap.mservice.api.verify;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.verify.ApPurinVerifyService;
import kd.fi.arapcommon.api.verify.AbstractVerifyService;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 *
 * 应付采购入库单核销接口实现
 *
 */
public class ApPurInVerifyServiceImpl extends AbstractVerifyService {

    /**
     * Both filters apply together, so ids that are not found, or bills failing the logisticsbill
     * condition, are simply absent from the returned array.
     */
    protected DynamicObject[] getMainBills(Set<Long> billIds){
        DynamicObject[] mainBills = BusinessDataServiceHelper.load("im_purinbill", getMainSelector(),
                new QFilter[] {
                    new QFilter("id", QCP.in, billIds)
                    , new QFilter("billentry.logisticsbill", QCP.equals, false)
                });
        return mainBills;
    }

    /**
     * Unlike the main side, assisting payable bills are filtered by id only.
     */
    protected DynamicObject[] getAsstBills(Set<Long> billIds){
        DynamicObject[] asstBills = BusinessDataServiceHelper.load("ap_finapbill", getAsstSelector(),
                new QFilter[] {
                    new QFilter("id", QCP.in, billIds)
                });
        return asstBills;
    }

    protected AbstractVerifyTemplate getService() {
        return new ApPurinVerifyService();
    }

    protected List<BillSettleVO> getMainSettleVOList(DynamicObject[] mainBills, SettleSchemeVO settleSchemeVO) {
        return null;
    }

    protected List<BillSettleVO> getAsstSettleVOList(DynamicObject[] asstBills, SettleSchemeVO settleSchemeVO) {
        return null;
    }

    /**
     * Subclasses load their own main entities with this same field list, so every path here must
     * also exist on those entities. Removing a field drops it from every variant.
     */
    protected String getMainSelector(){
        return "id,org,invscheme.transceivertype,billno,settlecurrency,"
                + "currency,quotation,exchangerate,billtype,biztime,supplier,"
                + "billentry.actualprice,billentry.actualtaxprice,billentry.id,"
                + "billentry.material,billentry.qty,billentry.amount,billentry.ispresent,"
                + "billentry.mainbillnumber,billentry.unverifyqty,billentry.unit,"
                + "billentry.baseunit,billentry.entrysettleorg,billentry.mainbillentryseq,"
                + "billentry.baseqty,billentry.mversion,billentry.material.masterid.modelnum,"
                + "billentry.auxpty,billentry.configuredcode,billentry.tracknumber,"
                + "billentry.invoicesupplier";
    }

    /**
     * Field list for the payable bills. It is written without an entry prefix and includes
     * quantity, verified and unverified quantity, and amount fields.
     */
    protected String getAsstSelector(){
        return "id,billno,bizdate,currency,basecurrency,asstacttype,asstact,"
                + "quotation,exchangerate,e_pricetaxtotal,material,actprice,corebillno,"
                + "corebillentryseq,measureunit,e_baseunit,e_materialversion,spectype,"
                + "e_baseunitqty,e_assistantattr,configuredcode,tracknumber,e_unitconvertrate,"
                + "quantity,verifyquantity,actpricetax,unverifyquantity,verifyamount,"
                + "e_unverifyamount,e_sourcebillentryid,ispresent,e_isallverify,org";
    }
}
