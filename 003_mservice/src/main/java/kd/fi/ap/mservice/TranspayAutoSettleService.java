/*
 * Settles a transfer payable bill against its source bills on audit and reverses this on unaudit.
 * autoSettle reloads the transfer bill with its source references, loads the audited sources and
 * hands both to a TranspaySettleService that is restricted to botp links. unAutoSettle loads the
 * transfer settle records that reference the given bills and passes them to the same service.
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 转付应付单审核/反审核时的自动结算
 */
public class TranspayAutoSettleService extends AbsAutoSettleService {

    /**
     * One settle service per instance, shared by settling and unsettling.
     */
    private final TranspaySettleService service = new TranspaySettleService();

    /** 转付单（辅方）与其已审核的源单（主方）结算（结算引擎） */
    @Override
    public void autoSettle(DynamicObject transferBill, boolean isMain) {
        // The transfer bill is only ever the assistant side here, so a call as main side does
        // nothing.
        if (isMain) {
            return;
        }
        List<String> selectors = FinApBillHandleHelper.getSelector();
        // The source bill and row references are added to the common selectors so that each row
        // can be traced to its source.
        selectors.add("detailentry.e_sourcebillid");
        selectors.add("detailentry.e_sourcebillentryid");
        selectors.add("planentity.p_sourcebillid");
        selectors.add("planentity.p_sourcebillentryid");
        DynamicObject[] assts = BusinessDataServiceHelper.load("ap_finapbill", String.join(",", selectors),
                new QFilter[]{new QFilter("id", "=", transferBill.getPkValue())});
        // Collects the source ids of every detail row; the set removes duplicates.
        Set<Long> sourceIds = new HashSet<>(2);
        for (DynamicObject asst : assts) {
            for (DynamicObject row : asst.getDynamicObjectCollection("detailentry")) {
                sourceIds.add(row.getLong("e_sourcebillid"));
            }
        }
        // Only audited sources, status C, are settled against.
        DynamicObject[] mains = FinApBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", sourceIds),
                new QFilter("billstatus", "=", "C")});
        // With no audited source there is nothing to settle.
        if (mains.length == 0) {
            return;
        }
        // 只处理通过botp关联起来的单据
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setOnlyByBotp(true);
        service.settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
    }

    /** 取消转付单与源单的结算（结算引擎） */
    @Override
    public void unAutoSettle(DynamicObject[] transferBills) {
        List<Object> ids = new ArrayList<>(transferBills.length);
        for (DynamicObject transferBill : transferBills) {
            ids.add(transferBill.getPkValue());
        }
        // Selects records by the transfer settle relation and by entry rows that point at these
        // finance payable bill ids.
        DynamicObject[] records = BusinessDataServiceHelper.load("ap_settlerecord", CommonSettleServiceHelper.getSettleRecordSelector(),
                new QFilter[]{new QFilter("settlerelation", "=", SettleRelationEnum.PAYTRANS.getValue()),
                        new QFilter("entry.e_billentity", "=", "ap_finapbill"), new QFilter("entry.billid", "in", ids)});
        service.unSettle(records, false);
    }

    @Override
    public AbstractSettleTemplate getSettleService(String settleRelation) {
        // Picks the settle template for the relation through the factory.
        return SettleServiceFactory.getService(settleRelation);
    }
}
