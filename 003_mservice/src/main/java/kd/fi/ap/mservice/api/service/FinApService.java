/*
 * Loads audited financial payable bills named by write-off detail records and passes them to
 * ApWoffService. The bills are either written off as whole bills under a given rule or have their
 * whole-bill write-off deleted. Both entry points share queryFinBills, which loads bills by id and
 * also by bill number for records that carry no id.
 */
package kd.fi.ap.mservice.api.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.service.bus.ApWoffService;
import kd.fi.arapcommon.service.bus.WoffDetailInfo;

public class FinApService {

    public DynamicObject[] queryFinBills(List<WoffDetailInfo> woffDetailInfos){
        // Collects the ids from every record, including records that only give a bill number.
        Set<Long> finIds = woffDetailInfos.stream().map(WoffDetailInfo::getFinId).collect(Collectors.toSet());
        // Bill numbers are taken only from records whose bill id is empty, so bills the caller
        // already identified by id are not queried again by number.
        Set<String> finBillNos = woffDetailInfos.stream().filter(woffDetailInfo -> ObjectUtils.isEmpty(woffDetailInfo.getFinId())).map(WoffDetailInfo::getFinBillNo).collect(Collectors.toSet());

        // Both queries load only audited bills. A record naming a bill in any other status simply
        // has no bill in the result.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Loads only the header and detail-entry fields listed here. Later code that reads other
        // fields from these objects will not find them loaded.
        DynamicObject[] finBills = BusinessDataServiceHelper.load("ap_finapbill",
                "id,billno,org.id,org.name,payproperty.isbasedonamt,bizdate,billtypeid,sourcebilltype,istanspay,ispremium,iswrittenoff,detailentry.id,detailentry.e_sourcebillid,detailentry.e_sourcebillentryid,detailentry.e_isallverify,detailentry.quantity,detailentry.e_pricetaxtotal,detailentry.e_pricetaxtotalbase,detailentry.linetype",
                new QFilter[]{filter, new QFilter("id", "in", finIds)});
        //未提供财务应付单id的，根据单据编号加载
        if (finBillNos.size() > 0) {
            DynamicObject[] finBillCollsByBillNo = BusinessDataServiceHelper.load("ap_finapbill",
                    "id,billno,org.id,org.name,payproperty.isbasedonamt,bizdate,billtypeid,sourcebilltype,istanspay,ispremium,iswrittenoff,detailentry.id,detailentry.e_sourcebillid,detailentry.e_sourcebillentryid,detailentry.e_isallverify,detailentry.quantity,detailentry.e_pricetaxtotal,detailentry.e_pricetaxtotalbase,detailentry.linetype",
                    new QFilter[]{filter, new QFilter("billno", "in", finBillNos)});
            ArrayList<DynamicObject> finBillColl = new ArrayList<>();
            finBillColl.addAll(Arrays.stream(finBills).collect(Collectors.toList()));
            finBillColl.addAll(Arrays.stream(finBillCollsByBillNo).collect(Collectors.toList()));
            // Bills loaded by id come first, followed by those loaded by bill number. Without bill
            // numbers, the id-based array is returned as loaded.
            finBills = finBillColl.toArray(new DynamicObject[0]);
        }
        return finBills;
    }

    public void finToWoffBus(List<WoffDetailInfo> woffDetailInfos, String woffRuleId) {
        DynamicObject[] finBills = queryFinBills(woffDetailInfos);
        ApWoffService woffService = new ApWoffService();
        // Writes off each loaded bill as a whole under the given rule id.
        woffService.wholeWoffBill(finBills, woffRuleId);
    }

    public void finToDelWoffBus(List<WoffDetailInfo> woffDetailInfos) {
        DynamicObject[] finBills = queryFinBills(woffDetailInfos);
        ApWoffService woffService = new ApWoffService();
        // Deletes the whole-bill write-off of each loaded bill.
        woffService.wholeDelWoffBill(finBills);
    }
}
