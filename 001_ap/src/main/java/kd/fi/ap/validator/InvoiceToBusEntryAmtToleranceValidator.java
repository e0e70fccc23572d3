/*
 * Flags invoice rows whose source ap_busbill entry has been invoiced beyond the configured
 * price-and-tax-total tolerance. It maps each validated invoice entry to its upstream busbill
 * entry through BOTP links. It then loads every invoice entry linked downstream from those busbill
 * entries and sums their stored e_pricetaxtotal per busbill entry. Each sum that differs from the
 * busbill entry amount goes to ToleranceMatchService as a parameter map, together with the org,
 * counterparty, currency, material and material groups. Busbill entries returned by the service
 * are reported on every validated row linked to them.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.ToleranceHepler;

public class InvoiceToBusEntryAmtToleranceValidator extends AbstractExecControlValidator {
    @Override
    public Set<String> preparePropertys() {
        // Declares the entry fields the validator reads; seq supplies the row number shown in the
        // error message.
        Set<String> fields = new HashSet<>(16);
        fields.add("entry.e_sourcebillentryid");
        fields.add("entry.e_pricetaxtotal");
        fields.add("entry.seq");
        return fields;
    }

    @Override
    public void validate() {
        //判断业务参数没有控制价税合计的容差方案
        if (!ToleranceHepler.haveToleranceScheme("ap_invoice", "ap_busbill", "e_pricetaxtotal", "e_pricetaxtotal")) {
            // Without a tolerance scheme there is nothing to compare against, so every bill passes
            // and no queries run.
            return;
        }
        // Ids of all validated invoices and their entries feed the source-row lookup below.
        Set<Long> invpiceIds = new HashSet<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        //收票单分录id:暂估应付单分录id
        Map<Long, Long> invEntryIdToBusEntryIdMap = new HashMap<>(16);
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            invpiceIds.add(bill.getLong("id"));
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for(DynamicObject row : entry){
                entryIds.add(row.getLong("id"));
            }
        }
        //SrcEntryId:amt
        Map<Long, BigDecimal> busEntryIdToSumAmtMap = new HashMap<>(16);
        // Resolves each invoice entry to its upstream ap_busbill entry; entries with no such
        // source are absent from the map, and their rows are skipped when messages are added.
        Map<Long, Long> entryRowBotpMap = BOTPHelper.loadSourceRowIdsMap(
                "ap_invoice", "entry", invpiceIds.toArray(new Long[0]),
                entryIds.toArray(new Long[0]), "ap_busbill");

        // 返回数据结构:key:收票单分录id,value:暂估应付单分录id
        for (Map.Entry<Long,Long> entrySet : entryRowBotpMap.entrySet()) {
            // 构造key为下游单据分录id,value 为上游单据分录id的Map
            invEntryIdToBusEntryIdMap.put(entrySet.getKey(), entrySet.getValue());
        }
        // No validated entry came from a busbill, so there is nothing to check.
        if (invEntryIdToBusEntryIdMap.size() == 0) {
            return;
        }

        Set<Long> busBillEntryIds = new HashSet<>(16);
        for (Map.Entry<Long,Long> entrySet : invEntryIdToBusEntryIdMap.entrySet()) {
            busBillEntryIds.add(entrySet.getValue());
        }
        //<ap_busBillEntryId, ap_busBill>
        Map<Long, DynamicObject> busEntryInfo = new HashMap<>(16);
        //busBillEntryId:busbillno
        Map<Long, String> busEntryIdToBillNos = new HashMap<>(16);
        List<Long> materialIds = new ArrayList<>(16);
        // Selecting entry.id yields one row per busbill entry, with the bill-level fields repeated
        // on each row, so the maps below are keyed by entry id.
        DynamicObjectCollection busBills = QueryServiceHelper.query("ap_busbill",
                "billno,org,asstacttype,asstact,currency,entry.id,entry.e_pricetaxtotal,entry.e_material,currency.amtprecision",
                new QFilter[]{
                        new QFilter("entry.id", "in", busBillEntryIds)
                });

        for (DynamicObject busBill : busBills) {
            // materialIds may hold duplicates when entries share a material; the in filter accepts
            // that.
            materialIds.add(busBill.getLong("entry.e_material"));
            busEntryInfo.put(busBill.getLong("entry.id"), busBill);
            busEntryIdToBillNos.put(busBill.getLong("entry.id"), busBill.getString("billno"));
        }

        // A material may belong to several groups, so each material id maps to the list of group
        // ids read from bd_materialgroupdetail.
        Map<Long, List<Long>> materialIdToMaterialgroup = new HashMap<>(16);
        DynamicObjectCollection materialGroups = QueryServiceHelper.query("bd_materialgroupdetail",
                "material,group", new QFilter[]{new QFilter("material", "in", materialIds)});
        for (DynamicObject group : materialGroups) {
            Long materialId = group.getLong("material");
            List<Long> materialGroupIds = materialIdToMaterialgroup.get(materialId);
            if (materialGroupIds == null) {
                materialGroupIds = new ArrayList<>(16);
                materialGroupIds.add(group.getLong("group"));
                materialIdToMaterialgroup.put(materialId, materialGroupIds);
            } else {
                materialGroupIds.add(group.getLong("group"));
            }
        }

        // Goes back downstream and collects the invoice entries that reference these busbill
        // entries, not only the ones being validated, so each sum covers all invoicing of a
        // busbill entry.
        Map<Long, Set<Long>> busToInvEntryIdsMap = BOTPHelper.loadTargetRowIdsMap(
                "ap_busbill", "entry", busBillEntryIds.toArray(new Long[0]), "ap_invoice");
        //构建所有下游收票单分录id:暂估应付单分录id
        Map<Long, Long> allInvEntryIdToBusEntryIdMap = new HashMap<>(16);
        Set<Long> allInvEntryIds = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> entrySet : busToInvEntryIdsMap.entrySet()) {
            Set<Long> apEntryIds = entrySet.getValue();
            allInvEntryIds.addAll(apEntryIds);
            for (Long id:apEntryIds) {
                allInvEntryIdToBusEntryIdMap.put(id, entrySet.getKey());
            }
        }
        //查出要比对的收票单
        DynamicObjectCollection downStreamApBills = QueryServiceHelper.query("ap_invoice",
                "entry.id,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("entry.id", "in", allInvEntryIds)});
        for (DynamicObject bill : downStreamApBills) {
            Long invEntryId = bill.getLong("entry.id");
            Long busEntryId = allInvEntryIdToBusEntryIdMap.get(invEntryId);
            BigDecimal amt = bill.getBigDecimal("entry.e_pricetaxtotal");
            // Rows without a busbill mapping are skipped, so they never add to any sum.
            if(busEntryId == null){
                continue;
            }
            // Accumulates per busbill entry: for example, invoice entries of 600 and 450 against
            // one busbill entry give a sum of 1050.
            BigDecimal invSumAmt = busEntryIdToSumAmtMap.get(busEntryId);
            if (invSumAmt == null) {
                invSumAmt = amt;
            }else{
                invSumAmt = invSumAmt.add(amt);
            }
            busEntryIdToSumAmtMap.put(busEntryId, invSumAmt);
        }

        List<Map<String, Object>> amtToleranceParams = new ArrayList<>(16);
        for (Map.Entry<Long, BigDecimal> entrySet:busEntryIdToSumAmtMap.entrySet()) {
            DynamicObject busBill = busEntryInfo.get(entrySet.getKey());
            // A sum whose busbill entry was not returned by the busbill query has no attributes to
            // match on, so it is skipped.
            if (busBill == null) {
                continue;
            }
            Map<String, Object> amtToleranceMap = new HashMap<>(8);
            Long currencyId = busBill.getLong("currency");
            int precision = busBill.getInt("currency.amtprecision");
            String asstactType = busBill.getString("asstacttype");
            Long asstactId = busBill.getLong("asstact");
            Long orgId = busBill.getLong("org");
            Long materialId = busBill.getLong("entry.e_material");
            BigDecimal invSumAmt = entrySet.getValue();
            BigDecimal busAmt = busBill.getBigDecimal("entry.e_pricetaxtotal");
            // compareTo ignores scale, so 1050.00 against 1050 counts as equal and is not sent. A
            // real difference, such as 1050 against 1000, becomes a tolerance request with
            // controlvalue 1050 and contrastvalue 1000.
            if(invSumAmt.compareTo(busAmt) == 0){
                continue;
            }else {
                amtToleranceMap.put("bos_org",orgId);
                // Any counterparty type other than bd_supplier is passed as a customer; the other
                // key is set to null, so both keys are always present.
                if ("bd_supplier".equals(asstactType)) {
                    amtToleranceMap.put("bd_supplier", asstactId);
                    amtToleranceMap.put("bd_customer", null);
                } else {
                    amtToleranceMap.put("bd_customer",asstactId);
                    amtToleranceMap.put("bd_supplier",null);
                }
                amtToleranceMap.put("precision", precision);
                amtToleranceMap.put("controlvalue", invSumAmt);
                amtToleranceMap.put("contrastvalue", busAmt);
                amtToleranceMap.put("bd_currency",currencyId);
                amtToleranceMap.put("bd_material",materialId);
                // Null when the material has no group rows.
                List<Long> materialGroup = materialIdToMaterialgroup.get(materialId);
                amtToleranceMap.put("bd_materialgroup", materialGroup);
                // pk carries the busbill entry id so that service results can be matched back to
                // entries.
                amtToleranceMap.put("pk",entrySet.getKey());
                amtToleranceParams.add(amtToleranceMap);
            }
        }
        ToleranceMatchService service = new ToleranceMatchService();
        // Each returned map is treated as an exceeded comparison, and its pk is the busbill entry
        // id sent in the request.
        List<Map<String, Object>> amtToleranceResult = service.getResultByToleranceType("ap_invoice", "ap_busbill", "e_pricetaxtotal", "e_pricetaxtotal", amtToleranceParams);

        Set<Long> overAmtBusEntryIds = new HashSet<>(16);
        for (Map<String, Object> map : amtToleranceResult) {
            overAmtBusEntryIds.add((Long) map.get("pk"));
        }

        // Reports per invoice row, so several rows drawn from the same busbill entry each get
        // their own message naming the bill number, the row seq and the busbill number.
        for(ExtendedDataEntity data : this.dataEntities){
            DynamicObject bill = data.getDataEntity();
            String billNo = bill.getString("billno");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for(DynamicObject row : entry){
                Long entryKey = row.getLong("id");
                Long busEntryId = invEntryIdToBusEntryIdMap.get(entryKey);
                if(busEntryId == null){
                    continue;
                }
                String invBusBillNo = busEntryIdToBillNos.get(busEntryId);
                if(overAmtBusEntryIds.contains(busEntryId)){
                    this.addMessage(data, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按暂估应付单%3$s查询的收票单价税合计累计值与暂估应付单应付金额的差异超过容差范围，请检查。",
                                    "InvoiceCompareBusEntryQtyAndAmtValidator_0",
                                    "fi-ap-opplugin", new Object[0]),
                            billNo, row.getInt("seq"),invBusBillNo));
                }
            }
        }
    }
}
