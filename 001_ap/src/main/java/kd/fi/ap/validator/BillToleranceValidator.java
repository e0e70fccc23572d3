/*
 * Checks accounts-payable bills against tolerance rules and throws one KDBizException that lists
 * every offending row. Each of the four validators follows the same path. It is gated by an
 * arap_execcontrol switch, a ToleranceHepler scheme check, or both. It then gathers the control
 * dimensions (org, supplier or customer, currency, material, material groups) with
 * QueryServiceHelper and builds one parameter map per compared value, carrying "controlvalue",
 * "contrastvalue", "precision" and "pk". It passes those maps to ToleranceMatchService and maps
 * the returned "pk" values back to row messages. Rows on different bills are linked through
 * BOTPHelper and BOTPNewHelper. The price check keeps its "no scheme" flags in static fields, and
 * initToleranceScheme must fill these before coreBillPriceValidator reads them.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.helper.ToleranceHepler;

import org.apache.commons.lang.StringUtils;

/**
 * 单据相关容差控制校验类，如金额、数量、单价容差控制
 */
public class BillToleranceValidator {

    /**
     * Bus group of flags, written by initToleranceScheme when the entity is ap_busbill. True means
     * ToleranceHepler found no scheme between ap_busbill's e_unitprice and the named core bill's
     * price. In that case coreBillPriceValidator requires exact price equality instead of
     * consulting ToleranceMatchService. The fields are static, so a value stays from the last call
     * that set it, and it is false before any call.
     */
    public static boolean noBusOrderPriceTol;
    public static boolean noBusConPriceTol;
    public static boolean noBusScpoPriceTol;
    public static boolean noBusPmomPriceTol;
    /**
     * Fin group of flags, written by initToleranceScheme for any entity other than ap_busbill and
     * compared on "price" against "price". True means no scheme exists for that core bill type,
     * which switches coreBillPriceValidator to an exact-equality check. Only the group matching
     * the current entity is refreshed on each call.
     */
    public static boolean noFinOrderPriceTol;
    public static boolean noFinConPriceTol;
    public static boolean noFinScpoPriceTol;
    public static boolean noFinPmomPriceTol;

    /**
     * 税额逻辑仅对应付单适用
     */
    public static void finApTaxValidator(DynamicObject[] dataEntities) {

        // 无税额容差方案则直接返回
        if(!ToleranceHepler.haveToleranceScheme("ap_finapbill","ap_finapbill", "e_tax", "e_tax")) {
            // With no e_tax scheme between ap_finapbill and itself, nothing is queried and no row
            // is checked, so the bills pass unchanged.
            return;
        }

        // Collects the rows of all bills whose entered tax differs from the computed tax, so a
        // single ToleranceMatchService call covers the whole batch.
        List<Map<String,Object>> toleranceParams = new ArrayList<>(16);
        for (DynamicObject bill : dataEntities) {
            boolean isWriteOff = bill.getBoolean("iswrittenoff");
            boolean isPremBill = bill.getBoolean("ispremium");
            boolean isTanspay = bill.getBoolean("istanspay");
            String billType = bill.getString("billtypeid.number");
            // These bills are left out of the tax check. This is the same rule that
            // isNeedValidator applies, written inline here.
            if (isWriteOff || isPremBill || isTanspay || "ApFin_borr_BT_S".equals(billType)) {
                continue;
            }
            DynamicObject currency = bill.getDynamicObject("currency");
            String asstactType = bill.getString("asstacttype");
            Long asstactId = bill.getLong("asstact.id");
            // The currency's amount precision sets the rounding scale of the computed tax. It is
            // also passed on as "precision" so the tolerance comparison uses the same scale.
            int precision = currency.getInt("amtprecision");
            Long currencyId = currency.getLong("id");
            Long orgId = bill.getLong("org.id");

            // 根据明细分录取物料组参与控制维度
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            // Gathers the material id of every row of this bill so their groups can be fetched in
            // one query per bill rather than one per row.
            List<Long> materialIds = (List<Long>) entry.stream().map(v -> v.getLong("material.id")).collect(Collectors.toList());
            Map<Long, List<Long>> materialIdToMaterialgroup = new HashMap<>(16);
            // bd_materialgroupdetail returns one record per material and group pair. A material
            // that belongs to several groups therefore produces several records, and they are
            // merged into one list below.
            DynamicObjectCollection materialGroups = QueryServiceHelper.query("bd_materialgroupdetail",
                    "material,group", new QFilter[]{new QFilter("material", "in", materialIds)});
            // Builds material id to list of group ids. The first record for a material creates the
            // list and later records append to it, so group order follows the query result.
            for(DynamicObject group : materialGroups) {
                Long materialId = group.getLong("material");
                List<Long> materialGroupIds = materialIdToMaterialgroup.get(materialId);
                if(materialGroupIds == null) {
                    materialGroupIds = new ArrayList<>(16);
                    materialGroupIds.add(group.getLong("group"));
                    materialIdToMaterialgroup.put(materialId, materialGroupIds);
                } else {
                    materialGroupIds.add(group.getLong("group"));
                }
            }

            for(DynamicObject row : entry) {
                BigDecimal amount = row.getBigDecimal("e_amount");
                BigDecimal taxRate = row.getBigDecimal("taxrate");
                BigDecimal tax = row.getBigDecimal("e_tax");
                // Computed tax is amount times rate percent, rounded HALF_UP to the currency
                // precision. Example: amount 1000.00, rate 13, precision 2 gives 130000/100 =
                // 130.00. An entered tax of 130.05 would then go on to the tolerance check.
                BigDecimal realTax = amount.multiply(taxRate).divide(new BigDecimal("100"), precision, RoundingMode.HALF_UP);

                // compareTo ignores scale, so 130.00 and 130 count as equal. Rows whose tax
                // matches exactly never reach ToleranceMatchService and can never be reported.
                if(tax.compareTo(realTax) == 0) {
                    continue;
                }

                Long materialId = row.getLong("material.id");
                Map<String,Object> toleranceMap = new HashMap<>(8);
                toleranceMap.put("e_tax", tax);
                // "controlvalue" is the tax the user entered and "contrastvalue" is the computed
                // tax. The service judges the gap between these two values.
                toleranceMap.put("controlvalue", tax);
                toleranceMap.put("contrastvalue", realTax);
                toleranceMap.put("bd_currency", currencyId);
                toleranceMap.put("bd_material", materialId);
                toleranceMap.put("precision", precision);
                // The value is null when the material has no group record. The map then carries a
                // null group dimension.
                List<Long> materialGroup = materialIdToMaterialgroup.get(materialId);
                toleranceMap.put("bd_materialgroup", materialGroup);
                // Only bd_supplier is treated as a supplier. Any other asstacttype is put in the
                // customer dimension, and the unused dimension is set to null explicitly.
                if("bd_supplier".equals(asstactType)) {
                    toleranceMap.put("bd_supplier", asstactId);
                    toleranceMap.put("bd_customer", null);
                } else {
                    toleranceMap.put("bd_customer", asstactId);
                    toleranceMap.put("bd_supplier", null);
                }
                toleranceMap.put("bos_org", orgId);
                // The detail entry id is the key that comes back in the service result. It is read
                // back as a Long to find the rows that are over tolerance.
                toleranceMap.put("pk", row.getLong("id"));
                toleranceParams.add(toleranceMap);
            }
        }
        // 根据容差匹配类返回超出容差范围数据
        ToleranceMatchService service = new ToleranceMatchService();
        // The service is called even when no row differed. In that case an empty parameter list is
        // passed.
        List<Map<String,Object>> result = service.getResultByToleranceType("ap_finapbill", "ap_finapbill",
                "e_tax", "e_tax", toleranceParams);

        List<Long> overTaxentryIds = new ArrayList<>(16);
        for(Map<String,Object> resultMap : result) {
            // Flattens the result rows into the list of detail entry ids that exceeded tolerance.
            overTaxentryIds.add((Long)resultMap.get("pk"));
        }

        List<String> errMessage = new ArrayList<>(16);
        // Walks all bills again, including those skipped above. The skipped bills' rows were never
        // sent, so their ids cannot be in the result.
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            String billNo = bill.getString("billno");
            for(DynamicObject row : entry) {
                Long entryId = row.getLong("id");
                if(overTaxentryIds.contains(entryId)) {
                    // The message names the bill number and the row's seq. Each row over tolerance
                    // produces its own line.
                    errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，"
                            + "税额与系统自动计算的税额差异超过容差范围，请关注是否存在税务风险。", "BillToleranceValidator_0", "fi-ap-opplugin"),
                            billNo, row.getInt("seq")));
                }
            }
        }
        if (errMessage.size() > 0) {
            // All messages are joined with newlines into one exception. Either the whole batch
            // passes or the operation is stopped with every failing row listed.
            throw new KDBizException(StringUtils.join(errMessage, "\n"));
        }
    }

    /**
     * 暂估应付单与财务应付单的基本数量、应付金额容差控制
     */
    public static void busQtyAndAmtValidator(DynamicObject[] bills) {

       // 控制开关
        boolean execcontrolOpen = initValidata("SZJK-PRE-0091");
        // A missing or disabled switch record SZJK-PRE-0091 makes initValidata return false, so
        // the check is skipped entirely.
        if(!execcontrolOpen) {
            return;
        }

        // 无基本数量且无应付金额容差方案则直接返回
        boolean haveQtyToleranceScheme = ToleranceHepler.haveToleranceScheme("ap_finapbill", "ap_busbill",
                "e_baseunitqty", "e_baseunitqty");
        // Either scheme is enough to continue. Later steps build quantity and amount parameters
        // whenever the values differ, whichever scheme exists.
        boolean haveAmtTOleranceScheme = ToleranceHepler.haveToleranceScheme("ap_finapbill", "ap_busbill",
                "e_pricetaxtotal", "e_pricetaxtotal");

        // Only when both schemes are absent is there nothing to compare, so the method returns
        // before any BOTP lookup.
        if (!haveQtyToleranceScheme && !haveAmtTOleranceScheme) {
            return;
        }

        // Holds only the bills that pass isNeedValidator, together with all of their detail entry
        // ids, as input for the source-row lookup.
        Set<Long> apBillIds = new HashSet<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            // 过滤不参与校验的单据
            if(!isNeedValidator(bill)) {
                continue;
            }
            apBillIds.add(bill.getLong("id"));
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for(DynamicObject row : entry) {
                entryIds.add(row.getLong("id"));
            }
        }

        // Maps each ap_busbill entry id to (total base quantity, total amount) over every linked
        // finance row. The totals cover rows of this batch plus saved downstream rows from other
        // bills.
        Map<Long,Tuple<BigDecimal,BigDecimal>> busEntryIdToSumQtyAndAmtMap = new HashMap<>(16);

        // 应付单分录ID=>暂估应付单分录ID
        Map<Long, Long> apEntryIdToBusEntryIdMap = BOTPHelper.loadSourceRowIdsMap("ap_finapbill", "detailentry",
                apBillIds.toArray(new Long[0]), entryIds.toArray(new Long[0]), "ap_busbill");

        // No row of the batch was created from an ap_busbill, so there is nothing to compare
        // against.
        if(apEntryIdToBusEntryIdMap.size() == 0) {
            return;
        }

        // 累计当前应付单的基本数量和应付金额
        for (DynamicObject bill : bills) {
            if(!isNeedValidator(bill)) {
                continue;
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for(DynamicObject row : entry) {
                Long apEntryId = row.getLong("id");
                // Rows without an ap_busbill source take no part in the check.
                Long srcBusEntryId = apEntryIdToBusEntryIdMap.get(apEntryId);
                if(srcBusEntryId == null) {
                    continue;
                }
                BigDecimal qty = row.getBigDecimal("e_baseunitqty");
                BigDecimal amt = row.getBigDecimal("e_pricetaxtotal");
                Tuple<BigDecimal, BigDecimal> qtyAndAmtTuple = busEntryIdToSumQtyAndAmtMap.get(srcBusEntryId);
                if(qtyAndAmtTuple == null) {
                    qtyAndAmtTuple = Tuple.create(qty, amt);
                } else {
                    // Example: two rows both sourced from bus entry 7, with quantities 30 and 20
                    // and amounts 300 and 200, end up as (50, 500).
                    qtyAndAmtTuple = Tuple.create(qtyAndAmtTuple.item1.add(qty), qtyAndAmtTuple.item2.add(amt));
                }
                busEntryIdToSumQtyAndAmtMap.put(srcBusEntryId, qtyAndAmtTuple);
            }
        }

        // Distinct source entries. Several finance rows may point at the same bus entry.
        Set<Long> busBillEntryIds = new HashSet<>(16);
        for(Map.Entry<Long, Long> entrySet : apEntryIdToBusEntryIdMap.entrySet()) {
            busBillEntryIds.add(entrySet.getValue());
        }

        // 暂估单分录ID=>暂估单信息
        Map<Long, DynamicObject> busEntryInfo = new HashMap<>(16);
        Map<Long, String> busEntryIdToBillNos = new HashMap<>(16);
        List<Long> materialIds = new ArrayList<>(16);
        // The query is flattened, returning one record per bus entry with the header fields
        // repeated. This is why each record can be stored under its entry id.
        DynamicObjectCollection busBills = QueryServiceHelper.query("ap_busbill",
                "billno,org,asstacttype,asstact,currency," +
                        "entry.id,entry.e_baseunitqty,entry.e_pricetaxtotal,entry.e_material," +
                        "currency.amtprecision,entry.e_baseunit.precision,payproperty.isbasedonamt",
                new QFilter[]{new QFilter("entry.id", "in", busBillEntryIds)});
        // materialIds may hold the same material more than once. It only feeds the group query,
        // where repeats are harmless.
        for(DynamicObject busBill : busBills) {
            materialIds.add(busBill.getLong("entry.e_material"));
            busEntryInfo.put(busBill.getLong("entry.id"), busBill);
            busEntryIdToBillNos.put(busBill.getLong("entry.id"), busBill.getString("billno"));
        }

        // 根据明细分录取物料组
        Map<Long, List<Long>> materialIdToMaterialgroup = new HashMap<>(16);
        DynamicObjectCollection materialGroups = QueryServiceHelper.query("bd_materialgroupdetail",
                "material,group", new QFilter[]{new QFilter("material", "in", materialIds)});
        for(DynamicObject group : materialGroups) {
            Long materialId = group.getLong("material");
            List<Long> materialGroupIds = materialIdToMaterialgroup.get(materialId);
            if(materialGroupIds == null) {
                materialGroupIds = new ArrayList<>(16);
                materialGroupIds.add(group.getLong("group"));
                materialIdToMaterialgroup.put(materialId, materialGroupIds);
            } else {
                materialGroupIds.add(group.getLong("group"));
            }
        }

        // Finds every ap_finapbill row created from these bus entries. The result includes the
        // rows of the current batch.
        Map<Long, Set<Long>> busToFinEntryIdsMap =
                BOTPHelper.loadTargetRowIdsMap("ap_busbill", "entry", busBillEntryIds.toArray(new Long[0]), "ap_finapbill");

        // Reverses the bus to finance mapping so each downstream finance row can be traced back to
        // its bus entry.
        Map<Long, Long> allFinEntryIdToBusEntryIdMap = new HashMap<>(16);
        Set<Long> allFinApEntryIds = new HashSet<>(16);
        for(Map.Entry<Long, Set<Long>> entrySet : busToFinEntryIdsMap.entrySet()) {
            Set<Long> apEntryIds = entrySet.getValue();
            allFinApEntryIds.addAll(apEntryIds);
            for(Long id : apEntryIds) {
                allFinEntryIdToBusEntryIdMap.put(id, entrySet.getKey());
            }
        }

        // 获取暂估单分录ID对应下游所有应付单单据的基本数量和应付金额
        DynamicObjectCollection downStreamApBills = QueryServiceHelper.query("ap_finapbill",
                "detailentry.id,detailentry.e_pricetaxtotal,detailentry.e_baseunitqty",
                new QFilter[]{new QFilter("detailentry.id", "in", allFinApEntryIds),
                new QFilter("iswrittenoff", "=", false), new QFilter("ispremium", "=", false),
                new QFilter("istanspay", "=", false), new QFilter("hadwrittenoff", "=", false),
                new QFilter("billtypeid.number", "!=", "ApFin_borr_BT_S")});
        for(DynamicObject bill : downStreamApBills) {
            Long apEntryId = bill.getLong("detailentry.id");
            // Rows of the current batch were already summed from memory. Counting their database
            // copy as well would double them and would also bring back the values from before the
            // edit.
            if(apEntryIdToBusEntryIdMap.get(apEntryId) != null) {
                continue;
            }
            Long busEntryId = allFinEntryIdToBusEntryIdMap.get(apEntryId);
            BigDecimal qty = bill.getBigDecimal("detailentry.e_baseunitqty");
            BigDecimal amt = bill.getBigDecimal("detailentry.e_pricetaxtotal");
            // A downstream row whose bus entry cannot be found is skipped. The quantity and amount
            // read just above are then unused.
            if(busEntryId == null) {
                continue;
            }
            // Adds the saved downstream values to the batch totals. Example: bus entry 7 already
            // has (50, 500) and an earlier saved bill added 60 and 600, giving (110, 1100).
            Tuple<BigDecimal, BigDecimal> qtyAndAmtTuple = busEntryIdToSumQtyAndAmtMap.get(busEntryId);
            if(qtyAndAmtTuple == null) {
                qtyAndAmtTuple = Tuple.create(qty, amt);
            } else {
                qtyAndAmtTuple = Tuple.create(qtyAndAmtTuple.item1.add(qty), qtyAndAmtTuple.item2.add(amt));
            }
            busEntryIdToSumQtyAndAmtMap.put(busEntryId, qtyAndAmtTuple);
        }

        List<Map<String,Object>> qtyToleranceParams = new ArrayList<>(16);
        List<Map<String,Object>> amtToleranceParams = new ArrayList<>(16);

        // 根据暂估单分录ID封装容差控制数据
        for(Map.Entry<Long, Tuple<BigDecimal, BigDecimal>> entrySet : busEntryIdToSumQtyAndAmtMap.entrySet()) {
            DynamicObject busBill = busEntryInfo.get(entrySet.getKey());
            // When the bus entry was not returned by the ap_busbill query, it has no dimensions to
            // check with, so it is skipped.
            if(busBill == null) {
                continue;
            }
            Map<String,Object> qtyToleranceMap = new HashMap<>(8);
            Map<String,Object> amtToleranceMap = new HashMap<>(8);
            Long currencyId = busBill.getLong("currency");
            String asstactType = busBill.getString("asstacttype");
            Long asstactId = busBill.getLong("asstact");
            Long orgId = busBill.getLong("org");
            Long materialId = busBill.getLong("entry.e_material");
            BigDecimal busBaseQty = busBill.getBigDecimal("entry.e_baseunitqty");
            int qtyPrecision = busBill.getInt("entry.e_baseunit.precision");
            int amtPrecision = busBill.getInt("currency.amtprecision");

            BigDecimal finSumBaseQty = entrySet.getValue().item1;
            List<Long> materialGroup = materialIdToMaterialgroup.get(materialId);

            // 款项性质基于金额的暂估单不校验基本数量容差
            boolean isBasedonAmt = busBill.getBoolean("payproperty.isbasedonamt");
            // Bus bills whose payment property is amount based skip the quantity check. For the
            // others, only a total that differs is sent. Example: bus quantity 100 against a total
            // of 110 is sent, while 100 against 100 is not.
            if(!isBasedonAmt && busBaseQty.compareTo(finSumBaseQty) != 0) {
                if("bd_supplier".equals(asstactType)) {
                    qtyToleranceMap.put("bd_supplier", asstactId);
                    qtyToleranceMap.put("bd_customer", null);
                } else {
                    qtyToleranceMap.put("bd_customer", asstactId);
                    qtyToleranceMap.put("bd_supplier", null);
                }
                qtyToleranceMap.put("bos_org", orgId);
                // The finance total is the value under control and the bus quantity is the
                // reference. Quantity precision comes from the base unit, not from the currency.
                qtyToleranceMap.put("controlvalue", finSumBaseQty);
                qtyToleranceMap.put("contrastvalue", busBaseQty);
                qtyToleranceMap.put("bd_currency", currencyId);
                qtyToleranceMap.put("bd_material", materialId);
                qtyToleranceMap.put("bd_materialgroup", materialGroup);
                // The key is the bus entry id, not the finance row id. The result is therefore per
                // source entry and has to be spread back to the finance rows.
                qtyToleranceMap.put("pk", entrySet.getKey());
                qtyToleranceMap.put("precision", qtyPrecision);
                qtyToleranceParams.add(qtyToleranceMap);
            }

            BigDecimal busPriceTaxTotal = busBill.getBigDecimal("entry.e_pricetaxtotal");
            BigDecimal finSumPriceTaxTotal = entrySet.getValue().item2;
            // The amount check runs independently of the quantity check, so one bus entry can
            // produce a quantity map, an amount map, both or neither.
            if(busPriceTaxTotal.compareTo(finSumPriceTaxTotal) != 0) {
                if("bd_supplier".equals(asstactType)) {
                    amtToleranceMap.put("bd_supplier", asstactId);
                    amtToleranceMap.put("bd_customer", null);
                } else {
                    amtToleranceMap.put("bd_customer", asstactId);
                    amtToleranceMap.put("bd_supplier", null);
                }
                amtToleranceMap.put("controlvalue", finSumPriceTaxTotal);
                amtToleranceMap.put("contrastvalue", busPriceTaxTotal);
                amtToleranceMap.put("bd_currency", currencyId);
                amtToleranceMap.put("bd_material", materialId);
                amtToleranceMap.put("bd_materialgroup", materialGroup);
                amtToleranceMap.put("bos_org", orgId);
                amtToleranceMap.put("precision", amtPrecision);
                amtToleranceMap.put("pk", entrySet.getKey());
                amtToleranceParams.add(amtToleranceMap);
            }
        }

        // 根据容差匹配类返回超出容差范围数据
        ToleranceMatchService service = new ToleranceMatchService();

        List<Map<String,Object>> qtyToleranceResult = new ArrayList<>(16);
        List<Map<String,Object>> amtToleranceResult = new ArrayList<>(16);

        // The service is only called for a list that is not empty. Otherwise the result keeps its
        // initial empty list.
        if(qtyToleranceParams.size() > 0) {
            qtyToleranceResult = service.getResultByToleranceType("ap_finapbill", "ap_busbill",
                    "e_baseunitqty", "e_baseunitqty", qtyToleranceParams);
        }

        if(amtToleranceParams.size() > 0) {
            amtToleranceResult = service.getResultByToleranceType("ap_finapbill", "ap_busbill",
                    "e_pricetaxtotal", "e_pricetaxtotal", amtToleranceParams);
        }

        // Sets of bus entry ids that exceeded each tolerance, used for lookups by the finance rows
        // below.
        Set<Long> overQtyBusEntryIds = new HashSet<>(16);
        Set<Long> overAmtBusEntryIds = new HashSet<>(16);

        for(Map<String,Object> map : qtyToleranceResult) {
            overQtyBusEntryIds.add((Long)map.get("pk"));
        }

        for(Map<String,Object> map : amtToleranceResult) {
            overAmtBusEntryIds.add((Long)map.get("pk"));
        }

        List<String> errMessage = new ArrayList<>(16);

        // 超容差范围返回异常信息
        for (DynamicObject bill : bills) {
            if(!isNeedValidator(bill)) {
                continue;
            }
            String billNo = bill.getString("billno");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for(DynamicObject row : entry) {
                Long entryKey = row.getLong("id");
                Long busEntryId = apEntryIdToBusEntryIdMap.get(entryKey);
                if(busEntryId == null) {
                    continue;
                }
                String apBusBillNo = busEntryIdToBillNos.get(busEntryId);
                // The message names the bus bill number taken from the earlier query. One row can
                // receive both the quantity message and the amount message.
                if(overQtyBusEntryIds.contains(busEntryId)) {
                    errMessage.add(String.format(ResManager.loadKDString(
                            "单据编号%1$s：明细第%2$s行，" + "按暂估应付单%3$s查询的财务应付单基本数量累计值与暂估应付单基本数量的差异超过容差范围，请检查。",
                            "BillToleranceValidator_1", "fi-ap-opplugin"),
                            billNo, row.getInt("seq"), apBusBillNo));
                }

                if(overAmtBusEntryIds.contains(busEntryId)) {
                    errMessage.add(String.format(ResManager.loadKDString(
                            "单据编号%1$s：明细第%2$s行，" + "按暂估应付单%3$s查询的财务应付单应付金额累计值与暂估应付单应付金额的差异超过容差范围，请检查。",
                            "BillToleranceValidator_2", "fi-ap-opplugin"),
                            billNo, row.getInt("seq"), apBusBillNo));
                }
            }
        }

        if (errMessage.size() > 0) {
            throw new KDBizException(StringUtils.join(errMessage, "\n"));
        }

    }

    /**
     * 核心单据单价相关容差控制
     */
    public static void coreBillPriceValidator(DynamicObject[] bills) {

        // Relies on bills holding at least one element, and takes the first bill's entity as the
        // entity of the whole batch.
        String entityName = bills[0].getDynamicObjectType().getName();
        // 控制开关
        if("ap_busbill".equals(entityName)) {
            // Each entity has its own switch: SZJK-PRE-0096 for ap_busbill and SZJK-PRE-0097 for
            // any other entity. A missing record turns the check off.
            boolean execcontrolOpen = initValidata("SZJK-PRE-0096");
            if(!execcontrolOpen) {
                return;
            }
        } else {
            boolean execcontrolOpen = initValidata("SZJK-PRE-0097");
            if(!execcontrolOpen) {
                return;
            }
        }

        // 判断是否存在各核心单据单价容差方案
        initToleranceScheme(entityName);

        // The display name of the bill type being checked, used as the fourth argument of the
        // tolerance message.
        String billName = bills[0].getDataEntityType().getDisplayName().getLocaleValue();

        // ap_busbill and the finance bill name their entry collection, material, core bill type
        // and price fields differently. These four strings let one body of code serve both
        // entities.
        String entryName = "ap_busbill".equals(entityName) ? "entry" : "detailentry";
        String materialField = "ap_busbill".equals(entityName) ? "e_material.id" : "material.id";
        String coreBillTypeField = "ap_busbill".equals(entityName) ? "e_corebilltype" : "corebilltype";
        String priceField = "ap_busbill".equals(entityName) ? "e_unitprice" : "price";

        // One set of core entry ids per supported core bill type. Rows with any other core bill
        // type fall through and are never checked.
        Set<Long> purOrderEntryIds = new HashSet<>(16);
        Set<Long> conmEntryIds = new HashSet<>(16);
        Set<Long> scpoEntryIds = new HashSet<>(16);
        Set<Long> pmomEntryIds = new HashSet<>(16);

        Set<Long> supplierIds = new HashSet<>(16);
        Set<Long> customerIds = new HashSet<>(16);
        Set<Long> materialIds = new HashSet<>(16);
        // The first pass gathers only ids, so each master-data and price query runs once for the
        // whole batch.
        for(DynamicObject bill : bills) {
            // 过滤不参与单价校验的单据
            if(!priceNeedValidate(entityName, bill)) {
                continue;
            }
            String asstactType = bill.getString("asstacttype");
            if("bd_supplier".equals(asstactType)) {
                supplierIds.add(bill.getLong("asstact.id"));
            } else {
                customerIds.add(bill.getLong("asstact.id"));
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
            for(DynamicObject row : entry) {
                Long coreBillEntryId = row.getLong("corebillentryid");
                // A corebillentryid of 0 means the row has no core bill. Its material is not
                // collected and it is skipped in every later pass.
                if(coreBillEntryId == 0) {
                    continue;
                }
                materialIds.add(row.getLong(materialField));
                String coreBillType = row.getString(coreBillTypeField);
                if ("pm_purorderbill".equals(coreBillType)) {
                    purOrderEntryIds.add(coreBillEntryId);
                } else if("conm_purcontract".equals(coreBillType)) {
                    conmEntryIds.add(coreBillEntryId);
                } else if("sctm_scpo".equals(coreBillType)) {
                    scpoEntryIds.add(coreBillEntryId);
                } else if("pm_om_purorderbill".equals(coreBillType)) {
                    pmomEntryIds.add(coreBillEntryId);
                }
            }
        }

        // 供应商主数据
        Map<Long,Long> supplierMasterIds = new HashMap<>(16);
        if(supplierIds.size() > 0) {
            // Supplier and customer ids are mapped to their masterid. The price parameters use
            // master ids rather than the ids on the bill.
            DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,masterid",
                    new QFilter[]{new QFilter("id", "in", supplierIds)});
            for(DynamicObject supplier : suppliers) {
                supplierMasterIds.put(supplier.getLong("id"), supplier.getLong("masterid"));
            }
        }

        // 客户主数据
        Map<Long,Long> customerMasterIds = new HashMap<>(16);
        if(customerIds.size() > 0) {
            DynamicObjectCollection customers = QueryServiceHelper.query("bd_customer", "id,masterid",
                    new QFilter[]{new QFilter("id", "in", customerIds)});
            for(DynamicObject customer : customers) {
                customerMasterIds.put(customer.getLong("id"), customer.getLong("masterid"));
            }
        }


        // 物料
        Map<Long, List<Long>> materialIdToMaterialgroup = new HashMap<>(16);
        Map<Long,Long> materialMasterIds = new HashMap<>(16);
        // Unlike the supplier and customer queries, this one has no size guard and runs even when
        // no row is linked.
        DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "id,masterid",
                new QFilter[]{new QFilter("id", "in", materialIds)});
        for(DynamicObject material : materials) {
            materialMasterIds.put(material.getLong("id"), material.getLong("masterid"));
        }

        // 根据明细分录取物料组参与控制维度
        DynamicObjectCollection materialGroups = QueryServiceHelper.query("bd_materialgroupdetail",
                "material,group", new QFilter[]{new QFilter("material", "in", materialIds)});
        for(DynamicObject group : materialGroups) {
            Long materialId = group.getLong("material");
            List<Long> materialGroupIds = materialIdToMaterialgroup.get(materialId);
            if(materialGroupIds == null) {
                materialGroupIds = new ArrayList<>(16);
                materialGroupIds.add(group.getLong("group"));
                materialIdToMaterialgroup.put(materialId, materialGroupIds);
            } else {
                materialGroupIds.add(group.getLong("group"));
            }
        }

        // Prices from all four core bill types share one map keyed by entry id. A later query
        // overwrites an earlier one if both return the same key.
        Map<Long,BigDecimal> coreBillEntryPriceMap = new HashMap<>(16);
        if(purOrderEntryIds.size() > 0) {
            DynamicObjectCollection purBills = QueryServiceHelper.query("pm_purorderbill",
                    "billentry.id,billentry.price",
                    new QFilter[]{new QFilter("billentry.id", "in", purOrderEntryIds)});
            for(DynamicObject purBill : purBills) {
                coreBillEntryPriceMap.put(purBill.getLong("billentry.id"),
                        purBill.getBigDecimal("billentry.price"));
            }
        }

        if(conmEntryIds.size() > 0) {
            DynamicObjectCollection conmBills = QueryServiceHelper.query("conm_purcontract",
                    "billentry.id,billentry.price",
                    new QFilter[]{new QFilter("billentry.id", "in", conmEntryIds)});
            for(DynamicObject conmBill : conmBills) {
                coreBillEntryPriceMap.put(conmBill.getLong("billentry.id"),
                        conmBill.getBigDecimal("billentry.price"));
            }
        }

        if(scpoEntryIds.size() > 0) {
            DynamicObjectCollection scpoBills = QueryServiceHelper.query("sctm_scpo",
                    "billentry.id,billentry.price",
                    new QFilter[]{new QFilter("billentry.id", "in", scpoEntryIds)});
            for(DynamicObject scpoBill : scpoBills) {
                coreBillEntryPriceMap.put(scpoBill.getLong("billentry.id"),
                        scpoBill.getBigDecimal("billentry.price"));
            }
        }

        if(pmomEntryIds.size() > 0) {
            DynamicObjectCollection pmomBills = QueryServiceHelper.query("pm_om_purorderbill",
                    "billentry.id,billentry.price",
                    new QFilter[]{new QFilter("billentry.id", "in", pmomEntryIds)});
            for(DynamicObject pmomBill : pmomBills) {
                coreBillEntryPriceMap.put(pmomBill.getLong("billentry.id"),
                        pmomBill.getBigDecimal("billentry.price"));
            }
        }

        // One parameter list per core bill type, because each type is matched against its own
        // tolerance scheme.
        List<Map<String,Object>> purToleranceParams = new ArrayList<>(16);
        List<Map<String,Object>> conmToleranceParams = new ArrayList<>(16);
        List<Map<String,Object>> scpoToleranceParams = new ArrayList<>(16);
        List<Map<String,Object>> pmomToleranceParams = new ArrayList<>(16);

        // 根据核心单据分录ID封装容差控制数据
        for(DynamicObject bill : bills) {

            Long billId = bill.getLong("id");
            // 过滤不参与单价校验的单据
            if(!priceNeedValidate(entityName, bill)) {
                continue;
            }
            // Price precision, not amount precision, sets the comparison scale for unit prices.
            int precision = bill.getInt("currency.priceprecision");
            Long orgId = bill.getLong("org.id");
            String asstactType = bill.getString("asstacttype");
            Long asstactId = bill.getLong("asstact.id");
            Long currencyId = bill.getLong("currency.id");

            DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
            for(DynamicObject row : entry) {
                Long coreBillEntryId = row.getLong("corebillentryid");
                String coreBillType = row.getString(coreBillTypeField);
                Long materialId = row.getLong(materialField);
                if(coreBillEntryId == 0) {
                    continue;
                }

                // When the linked core row was not returned, the row has no reference price and is
                // left unchecked and unreported.
                BigDecimal coreBillPrice = coreBillEntryPriceMap.get(coreBillEntryId);
                if(coreBillPrice == null) {
                    continue;
                }

                BigDecimal billPrice = row.getBigDecimal(priceField);
                // Identical prices are never sent. The message loop also reports nothing for them
                // in the exact-equality branch.
                if(billPrice.compareTo(coreBillPrice) == 0) {
                    continue;
                }
                Map<String,Object> param = new HashMap<>(8);
                param.put("bos_org", orgId);
                if("bd_supplier".equals(asstactType)) {
                    // A bill whose supplier or customer was not found in master data gets null
                    // here through the map lookup.
                    param.put("bd_supplier", supplierMasterIds.get(asstactId));
                    param.put("bd_customer", null);
                } else {
                    param.put("bd_customer", customerMasterIds.get(asstactId));
                    param.put("bd_supplier", null);
                }
                // The material dimension uses the master id, while the group lookup stays keyed by
                // the row's own material id.
                param.put("bd_material", materialMasterIds.get(materialId));
                param.put("bd_materialgroup", materialIdToMaterialgroup.get(materialId));
                param.put("bd_currency", currencyId);
                param.put("controlvalue", billPrice);
                param.put("contrastvalue", coreBillPrice);
                param.put("precision", precision);
                // The key is a string made of the bill id and the row seq. Example: bill id 1001,
                // seq 3 gives "1001_3". The message loop rebuilds it the same way.
                String pk = billId + "_" + row.getInt("seq");
                param.put("pk", pk);
                // Each map goes into the list of its core bill type. The same type test is used in
                // the first pass and in the message loop.
                if ("pm_purorderbill".equals(coreBillType)) {
                    purToleranceParams.add(param);
                } else if("conm_purcontract".equals(coreBillType)) {
                    conmToleranceParams.add(param);
                } else if("sctm_scpo".equals(coreBillType)) {
                    scpoToleranceParams.add(param);
                } else if("pm_om_purorderbill".equals(coreBillType)) {
                    pmomToleranceParams.add(param);
                }
            }
        }

        // The over-tolerance keys from all four service calls are merged into one set. The keys
        // stay unique across types because each row carries a single core bill type.
        Set<String> overPriceToleranceIds = new HashSet<>(16);
        ToleranceMatchService service = new ToleranceMatchService();

        if(purToleranceParams.size() > 0) {
            // Each call uses the same entity and field pair that initToleranceScheme checked for
            // this core type: priceField on the bill against "price" on the core bill.
            List<Map<String, Object>> result = service.getResultByToleranceType(entityName, "pm_purorderbill",
                    priceField, "price", purToleranceParams);
            for(Map<String,Object> map : result) {
                overPriceToleranceIds.add((String)map.get("pk"));
            }
        }

        if(conmToleranceParams.size() > 0) {
            List<Map<String, Object>> result = service.getResultByToleranceType(entityName, "conm_purcontract",
                    priceField, "price", conmToleranceParams);
            for(Map<String,Object> map : result) {
                overPriceToleranceIds.add((String)map.get("pk"));
            }
        }

        if(scpoToleranceParams.size() > 0) {
            List<Map<String, Object>> result = service.getResultByToleranceType(entityName, "sctm_scpo",
                    priceField, "price", scpoToleranceParams);
            for(Map<String,Object> map : result) {
                overPriceToleranceIds.add((String)map.get("pk"));
            }
        }

        if(pmomToleranceParams.size() > 0) {
            List<Map<String, Object>> result = service.getResultByToleranceType(entityName, "pm_om_purorderbill",
                    priceField, "price", pmomToleranceParams);
            for(Map<String,Object> map : result) {
                overPriceToleranceIds.add((String)map.get("pk"));
            }
        }

        // Localized core bill type names filled into %3$s of the price messages.
        Map<String,String> coreBillNameMap = new HashMap<>(8);
        coreBillNameMap.put("pm_purorderbill", ResManager.loadKDString("采购订单",
                "CoreBillPriceToleranceValidator_03", "fi-ap-opplugin"));
        coreBillNameMap.put("conm_purcontract", ResManager.loadKDString("采购合同",
                "CoreBillPriceToleranceValidator_04", "fi-ap-opplugin"));
        coreBillNameMap.put("sctm_scpo", ResManager.loadKDString("委外采购订单",
                "CoreBillPriceToleranceValidator_05", "fi-ap-opplugin"));
        coreBillNameMap.put("pm_om_purorderbill", ResManager.loadKDString("简单委外订单",
                "CoreBillPriceToleranceValidator_06", "fi-ap-opplugin"));

        // 超容差范围返回异常信息
        List<String> errMessage = new ArrayList<>(16);
        // The third pass applies the same filters as the first two, so exactly the rows that were
        // sent are the ones looked up.
        for (DynamicObject bill : bills) {
            Long billId = bill.getLong("id");
            // 过滤不参与单价校验的单据
            if(!priceNeedValidate(entityName, bill)) {
                continue;
            }
            String billNo = bill.getString("billno");

            DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
            for(DynamicObject row : entry) {
                Long coreBillEntryId = row.getLong("corebillentryid");
                if(coreBillEntryId == 0) {
                    continue;
                }
                String pk = billId + "_" + row.getInt("seq");
                String coreBillType = row.getString(coreBillTypeField);
                BigDecimal controlPrice = row.getBigDecimal(priceField);
                BigDecimal coreBillPrice = coreBillEntryPriceMap.get(coreBillEntryId);
                if(coreBillPrice == null) {
                    continue;
                }

                // Branches on core bill type and then on entity. Each branch picks the matching
                // static flag: true means exact equality is required (message _4), false means the
                // service result decides (message _3).
                if ("pm_purorderbill".equals(coreBillType)) {
                    if("ap_busbill".equals(entityName)) {
                        // No scheme exists here, so any price difference fails, even when the
                        // service was asked and its result goes unused.
                        if(noBusOrderPriceTol) {
                            if(controlPrice.compareTo(coreBillPrice) != 0) {
                                errMessage.add(String.format(ResManager.loadKDString(
                                        "单据编号%1$s：明细第%2$s行，" + "单价与%3$s对应分录单价不一致，请检查。", "BillToleranceValidator_4", "fi-ap-opplugin"),
                                        billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType)));
                            }
                        } else {
                            // A scheme exists, so a row is reported only when its "billId_seq" key
                            // came back from ToleranceMatchService.
                            if(overPriceToleranceIds.contains(pk)) {
                                errMessage.add(String.format(ResManager.loadKDString(
                                        "单据编号%1$s：明细第%2$s行，" + "按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。",
                                        "BillToleranceValidator_3", "fi-ap-opplugin"),
                                    billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
                            }
                        }
                    } else {
                        // Finance bill branch for purchase orders, governed by noFinOrderPriceTol
                        // in the same way as the bus branch above.
                        if(noFinOrderPriceTol) {
                            if(controlPrice.compareTo(coreBillPrice) != 0) {
                                errMessage.add(String.format(ResManager.loadKDString(
                                        "单据编号%1$s：明细第%2$s行，" + "单价与%3$s对应分录单价不一致，请检查。", "BillToleranceValidator_4", "fi-ap-opplugin"),
                                        billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType)));
                            }
                        } else {
                            if (overPriceToleranceIds.contains(pk)) {
                                errMessage.add(
                                    String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，"
                                            + "按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。",
                                            "BillToleranceValidator_3", "fi-ap-opplugin"),
                                    billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
                            }
                        }
                    }
                } else if("conm_purcontract".equals(coreBillType)) {
                    // The conm_purcontract branch has the same shape, using noBusConPriceTol or
                    // noFinConPriceTol depending on the entity.
                    if("ap_busbill".equals(entityName)) {
                        if(noBusConPriceTol) {
                            if(controlPrice.compareTo(coreBillPrice) != 0) {
                                errMessage.add(String.format(ResManager.loadKDString(
                                        "单据编号%1$s：明细第%2$s行，" + "单价与%3$s对应分录单价不一致，请检查。", "BillToleranceValidator_4", "fi-ap-opplugin"),
                                        billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType)));
                            }
                        } else {
                            if(overPriceToleranceIds.contains(pk)) {
                                errMessage.add(String.format(ResManager.loadKDString(
                                        "单据编号%1$s：明细第%2$s行，" + "按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。",
                                        "BillToleranceValidator_3", "fi-ap-opplugin"),
                                    billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
                            }
                        }
                    } else {
                        if(noFinConPriceTol) {
                            if(controlPrice.compareTo(coreBillPrice) != 0) {
                                errMessage.add(String.format(ResManager.loadKDString(
                                        "单据编号%1$s：明细第%2$s行，" + "单价与%3$s对应分录单价不一致，请检查。", "BillToleranceValidator_4", "fi-ap-opplugin"),
                                        billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType)));
                            }
                        } else {
                            if (overPriceToleranceIds.contains(pk)) {
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，"
                                        + "按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "BillToleranceValidator_3", "fi-ap-opplugin"),
                                    billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
                            }
                        }
                    }
                } else if("sctm_scpo".equals(coreBillType)) {
                    // The sctm_scpo branch, using noBusScpoPriceTol or noFinScpoPriceTol.
                    if("ap_busbill".equals(entityName)) {
                        if(noBusScpoPriceTol) {
                            if(controlPrice.compareTo(coreBillPrice) != 0) {
                                errMessage.add(String.format(ResManager.loadKDString(
                                        "单据编号%1$s：明细第%2$s行，" + "单价与%3$s对应分录单价不一致，请检查。", "BillToleranceValidator_4", "fi-ap-opplugin"),
                                        billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType)));
                            }
                        } else {
                            if(overPriceToleranceIds.contains(pk)) {
                                errMessage.add(String.format(ResManager.loadKDString(
                                        "单据编号%1$s：明细第%2$s行，" + "按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。",
                                        "BillToleranceValidator_3", "fi-ap-opplugin"),
                                    billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
                            }
                        }
                    } else {
                        if(noFinScpoPriceTol) {
                            if(controlPrice.compareTo(coreBillPrice) != 0) {
                                errMessage.add(String.format(ResManager.loadKDString(
                                        "单据编号%1$s：明细第%2$s行，" + "单价与%3$s对应分录单价不一致，请检查。", "BillToleranceValidator_4", "fi-ap-opplugin"),
                                        billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType)));
                            }
                        } else {
                            if (overPriceToleranceIds.contains(pk)) {
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，"
                                        + "按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "BillToleranceValidator_3", "fi-ap-opplugin"),
                                    billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
                            }
                        }
                    }
                } else if("pm_om_purorderbill".equals(coreBillType)) {
                    // The pm_om_purorderbill branch, using noBusPmomPriceTol or noFinPmomPriceTol.
                    // Any other core bill type produces no message.
                    if("ap_busbill".equals(entityName)) {
                        if(noBusPmomPriceTol) {
                            if(controlPrice.compareTo(coreBillPrice) != 0) {
                                errMessage.add(String.format(ResManager.loadKDString(
                                        "单据编号%1$s：明细第%2$s行，" + "单价与%3$s对应分录单价不一致，请检查。", "BillToleranceValidator_4", "fi-ap-opplugin"),
                                        billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType)));
                            }
                        } else {
                            if(overPriceToleranceIds.contains(pk)) {
                                errMessage.add(String.format(ResManager.loadKDString(
                                        "单据编号%1$s：明细第%2$s行，" + "按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。",
                                        "BillToleranceValidator_3", "fi-ap-opplugin"),
                                    billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
                            }
                        }
                    } else {
                        if(noFinPmomPriceTol) {
                            if(controlPrice.compareTo(coreBillPrice) != 0) {
                                errMessage.add(String.format(ResManager.loadKDString(
                                        "单据编号%1$s：明细第%2$s行，" + "单价与%3$s对应分录单价不一致，请检查。", "BillToleranceValidator_4", "fi-ap-opplugin"),
                                        billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType)));
                            }
                        } else {
                            if (overPriceToleranceIds.contains(pk)) {
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，"
                                        + "按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "BillToleranceValidator_3", "fi-ap-opplugin"),
                                    billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
                            }
                        }
                    }
                }
            }
        }

        // As in the other checks, all row messages are collected first and thrown together, so a
        // single failure blocks the whole batch.
        if (errMessage.size() > 0) {
            throw new KDBizException(StringUtils.join(errMessage, "\n"));
        }

    }

    /**
     * Checks ap_invoice bills. For each source ap_busbill entry, it compares the total price-tax
     * of every linked invoice row against the bus entry's own price-tax total.
     */
    public static void busAmtValidator(DynamicObject[] bills) {

        // 控制开关
        boolean execcontrolOpen = initValidata("SZJK-PRE-0092");
        // Switch SZJK-PRE-0092 must exist and be enabled, otherwise nothing is checked.
        if(!execcontrolOpen) {
            return;
        }

        // 无价税合计容差方案则直接返回
        if(!ToleranceHepler.haveToleranceScheme("ap_invoice", "ap_busbill",
                "e_pricetaxtotal", "e_pricetaxtotal")) {
            return;
        }

        // Unlike the finance-bill checks, no bill or row is filtered out. Every invoice in the
        // batch takes part.
        Set<Long> invpiceIds = new HashSet<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            invpiceIds.add(bill.getLong("id"));
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for(DynamicObject row : entry) {
                entryIds.add(row.getLong("id"));
            }
        }

        Map<Long,BigDecimal> busEntryIdToSumAmtMap = new HashMap<>(16);

        // 收票单分录ID=>暂估应付单分录ID
        Map<Long, Long> invEntryIdToBusEntryIdMap = BOTPHelper.loadSourceRowIdsMap("ap_invoice", "entry",
                invpiceIds.toArray(new Long[0]), entryIds.toArray(new Long[0]), "ap_busbill");

        if(invEntryIdToBusEntryIdMap.size() == 0) {
            return;
        }

        Set<Long> busBillEntryIds = new HashSet<>(16);
        for(Map.Entry<Long, Long> entrySet : invEntryIdToBusEntryIdMap.entrySet()) {
            busBillEntryIds.add(entrySet.getValue());
        }

        // Sums the in-memory invoice values per bus entry. Example: two invoice rows of 400 and
        // 350 from bus entry 9 give 750.
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for(DynamicObject row : entry) {
                Long invEntryId = row.getLong("id");
                Long srcBusEntryId = invEntryIdToBusEntryIdMap.get(invEntryId);
                if(srcBusEntryId == null) {
                    continue;
                }
                BigDecimal amt = row.getBigDecimal("e_pricetaxtotal");
                BigDecimal invSumAmt = busEntryIdToSumAmtMap.get(srcBusEntryId);
                if(invSumAmt == null) {
                    invSumAmt = amt;
                } else {
                    invSumAmt = invSumAmt.add(amt);
                }
                busEntryIdToSumAmtMap.put(srcBusEntryId, invSumAmt);
            }
        }

        // 暂估单分录ID=>暂估单信息
        Map<Long, DynamicObject> busEntryInfo = new HashMap<>(16);
        Map<Long, String> busEntryIdToBillNos = new HashMap<>(16);
        List<Long> materialIds = new ArrayList<>(16);
        Set<Long> busBillIds = new HashSet<>(16);
        // The header id is selected as well, because loadNearTargetRowIds needs the bus bill ids
        // alongside the entry ids.
        DynamicObjectCollection busBills = QueryServiceHelper.query("ap_busbill",
                "id,billno,org,asstacttype,asstact,currency," +
                        "entry.id,entry.e_pricetaxtotal,entry.e_material,currency.amtprecision",
                new QFilter[]{new QFilter("entry.id", "in", busBillEntryIds)});
        for(DynamicObject busBill : busBills) {
            busBillIds.add(busBill.getLong("id"));
            materialIds.add(busBill.getLong("entry.e_material"));
            busEntryInfo.put(busBill.getLong("entry.id"), busBill);
            busEntryIdToBillNos.put(busBill.getLong("entry.id"), busBill.getString("billno"));
        }

        // 根据明细分录取物料组
        Map<Long, List<Long>> materialIdToMaterialgroup = new HashMap<>(16);
        DynamicObjectCollection materialGroups = QueryServiceHelper.query("bd_materialgroupdetail",
                "material,group", new QFilter[]{new QFilter("material", "in", materialIds)});
        for(DynamicObject group : materialGroups) {
            Long materialId = group.getLong("material");
            List<Long> materialGroupIds = materialIdToMaterialgroup.get(materialId);
            if(materialGroupIds == null) {
                materialGroupIds = new ArrayList<>(16);
                materialGroupIds.add(group.getLong("group"));
                materialIdToMaterialgroup.put(materialId, materialGroupIds);
            } else {
                materialGroupIds.add(group.getLong("group"));
            }
        }

        // Finds all invoice rows generated from these bus entries, including rows of the current
        // batch.
        Map<Long, List<Long>> busToInvEntryIdsMap =
                BOTPNewHelper.loadNearTargetRowIds("ap_busbill", "entry", busBillIds.toArray(new Long[0]),
                        busBillEntryIds.toArray(new Long[0]), "ap_invoice");

        Map<Long, Long> allInvEntryIdToBusEntryIdMap = new HashMap<>(16);
        Set<Long> allInvEntryIds = new HashSet<>(16);
        for(Map.Entry<Long, List<Long>> entrySet : busToInvEntryIdsMap.entrySet()) {
            List<Long> apEntryIds = entrySet.getValue();
            allInvEntryIds.addAll(apEntryIds);
            for(Long id : apEntryIds) {
                allInvEntryIdToBusEntryIdMap.put(id, entrySet.getKey());
            }
        }

        // 获取暂估单分录ID对应下游所有收票单的价税合计
        DynamicObjectCollection downStreamApBills = QueryServiceHelper.query("ap_invoice",
                "entry.id,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("entry.id", "in", allInvEntryIds)});
        for(DynamicObject bill : downStreamApBills) {
            Long invEntryId = bill.getLong("entry.id");
            // Batch rows are skipped because their in-memory amounts were already added. Adding
            // their stored values would count them twice.
            if(invEntryIdToBusEntryIdMap.get(invEntryId) != null) {
                continue;
            }
            Long busEntryId = allInvEntryIdToBusEntryIdMap.get(invEntryId);
            BigDecimal amt = bill.getBigDecimal("entry.e_pricetaxtotal");
            if(busEntryId == null) {
                continue;
            }
            // Example: the in-memory total of 750 plus a saved invoice row of 300 gives 1050 for
            // bus entry 9.
            BigDecimal invSumAmt = busEntryIdToSumAmtMap.get(busEntryId);
            if(invSumAmt == null) {
                invSumAmt = amt;
            } else {
                invSumAmt = invSumAmt.add(amt);
            }
            busEntryIdToSumAmtMap.put(busEntryId, invSumAmt);
        }


        List<Map<String,Object>> amtToleranceParams = new ArrayList<>(16);

        // 根据分录ID=>分录信息 封装容差控制数据
        for(Map.Entry<Long, BigDecimal> entrySet : busEntryIdToSumAmtMap.entrySet()) {
            DynamicObject busBill = busEntryInfo.get(entrySet.getKey());
            if(busBill == null) {
                continue;
            }
            Map<String,Object> amtToleranceMap = new HashMap<>(8);
            Long currencyId = busBill.getLong("currency");
            int precision = busBill.getInt("currency.amtprecision");
            String asstactType = busBill.getString("asstacttype");
            Long asstactId = busBill.getLong("asstact");
            Long orgId = busBill.getLong("org");
            Long materialId = busBill.getLong("entry.e_material");

            BigDecimal invSumAmt = entrySet.getValue();
            BigDecimal busAmt = busBill.getBigDecimal("entry.e_pricetaxtotal");

            // An exact match never reaches the service. Example: 1050 against a bus total of 1000
            // is sent on, while 1000 against 1000 is not.
            if(invSumAmt.compareTo(busAmt) == 0) {
                continue;
            }

            amtToleranceMap.put("bos_org", orgId);
            if("bd_supplier".equals(asstactType)) {
                amtToleranceMap.put("bd_supplier", asstactId);
                amtToleranceMap.put("bd_customer", null);
            } else {
                amtToleranceMap.put("bd_customer", asstactId);
                amtToleranceMap.put("bd_supplier", null);
            }
            // The invoice total is controlled against the bus entry's price-tax total. Precision
            // is the currency's amount precision.
            amtToleranceMap.put("controlvalue", invSumAmt);
            amtToleranceMap.put("contrastvalue", busAmt);
            amtToleranceMap.put("precision", precision);
            amtToleranceMap.put("bd_currency", currencyId);
            amtToleranceMap.put("bd_material", materialId);
            List<Long> materialGroup = materialIdToMaterialgroup.get(materialId);
            amtToleranceMap.put("bd_materialgroup", materialGroup);
            // The key is the bus entry id. Every invoice row linked to it is reported when it
            // exceeds tolerance.
            amtToleranceMap.put("pk", entrySet.getKey());
            amtToleranceParams.add(amtToleranceMap);
        }

        // 根据容差匹配类返回超出容差范围数据
        ToleranceMatchService service = new ToleranceMatchService();
        // Called even when the parameter list is empty. In that case the result set simply stays
        // empty.
        List<Map<String,Object>> amtToleranceResult = service.getResultByToleranceType("ap_invoice", "ap_busbill",
                "e_pricetaxtotal", "e_pricetaxtotal", amtToleranceParams);
        Set<Long> overAmtBusEntryIds = new HashSet<>(16);
        for(Map<String,Object> map : amtToleranceResult) {
            overAmtBusEntryIds.add((Long)map.get("pk"));
        }

        List<String> errMessage = new ArrayList<>(16);
        // 超容差范围返回异常信息
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for(DynamicObject row : entry) {
                Long entryKey = row.getLong("id");
                Long busEntryId = invEntryIdToBusEntryIdMap.get(entryKey);
                if(busEntryId == null) {
                    continue;
                }
                String invBusBillNo = busEntryIdToBillNos.get(busEntryId);
                if(overAmtBusEntryIds.contains(busEntryId)) {
                    errMessage.add(String.format(ResManager.loadKDString(
                            "单据编号%1$s：明细第%2$s行，"
                                    + "按暂估应付单%3$s查询的收票单价税合计累计值与暂估应付单应付金额的差异超过容差范围，请检查。",
                            "BillToleranceValidator_5", "fi-ap-opplugin"),
                            billNo, row.getInt("seq"), invBusBillNo));
                }
            }

        }

        // All messages are thrown together in one KDBizException.
        if (errMessage.size() > 0) {
            throw new KDBizException(StringUtils.join(errMessage, "\n"));
        }

    }

    /**
     * 应付单过滤不参与勾稽校验的数据
     */
    public static boolean isNeedValidator(DynamicObject bill) {
        // A bill is excluded when any of the three flags is set or when its bill type number is
        // ApFin_borr_BT_S. busQtyAndAmtValidator calls this in each pass, so every pass sees the
        // same subset.
        boolean isWriteOff = bill.getBoolean("iswrittenoff");
        boolean isPremBill = bill.getBoolean("ispremium");
        boolean isTanspay = bill.getBoolean("istanspay");
        String billType = bill.getString("billtypeid.number");
        return !isWriteOff && !isPremBill && !isTanspay && !"ApFin_borr_BT_S".equals(billType);
    }

    /**
     * 暂估单或应付单过滤不参与单价校验的单据，含费用单据生成的单据
     */
    public static boolean priceNeedValidate(String entityName, DynamicObject bill) {
        if("ap_busbill".equals(entityName)) {
            // ap_busbill branch: bills flagged as adjustment or revaluation are excluded.
            boolean isadjust = bill.getBoolean("isadjust");
            boolean isReval = bill.getBoolean("isrevaluation");
            // Only the first row's tag decides for the whole bill. get(0) needs the bill to have
            // at least one entry row.
            DynamicObject entryrow = bill.getDynamicObjectCollection("entry").get(0);
            String expenceBillIds = entryrow.getString("e_expensebillids_tag");
            // A non-empty tag marks the bill as coming from expense bills, which excludes it. A
            // null or empty tag leaves the bill in.
            boolean isExpenceBill = expenceBillIds == null || "".equals(expenceBillIds) ? false : true;
            return !isadjust && !isReval && !isExpenceBill;
        } else {
            // Finance-bill branch: the isNeedValidator conditions, plus the same expense-tag test
            // read from the first detailentry row.
            boolean isWriteOff = bill.getBoolean("iswrittenoff");
            boolean isPremBill = bill.getBoolean("ispremium");
            boolean isTanspay = bill.getBoolean("istanspay");
            String billType = bill.getString("billtypeid.number");

            DynamicObject entryrow = bill.getDynamicObjectCollection("detailentry").get(0);
            String expenceBillIds = entryrow.getString("e_expensebillids_tag");
            boolean isExpenceBill = expenceBillIds == null || "".equals(expenceBillIds) ? false : true;
            return !isWriteOff && !isPremBill && !isTanspay && !"ApFin_borr_BT_S".equals(billType) && !isExpenceBill;
        }
    }

    /**
     * 控制开关
     */
    public static boolean initValidata(String number) {
        // Reads the switch record by its number. At most one record is expected and its enable
        // field is the result.
        DynamicObject execcontrol =
                QueryServiceHelper.queryOne("arap_execcontrol", "number,enable", new QFilter[] {new QFilter("number", "=", number)});
        if(execcontrol == null) {
            // A switch that has no record counts as disabled, so the calling check is skipped.
            return false;
        }
        return execcontrol.getBoolean("enable");
    }

    /**
     * 根据实体标识判断是否含对应单据单价容差控制方案
     */
    public static void initToleranceScheme(String entityName) {
        // Sets only the four flags of the given entity. The other group keeps whatever an earlier
        // call left in it. Each flag is the negation of a ToleranceHepler lookup, matched on the
        // same field pair that coreBillPriceValidator later sends to the service.
        if("ap_busbill".equals(entityName)) {
            // 无采购订单分录单价容差方案
            noBusOrderPriceTol = !ToleranceHepler.haveToleranceScheme("ap_busbill", "pm_purorderbill",
                    "e_unitprice", "price");
            // 无采购合同分录单价容差方案
            noBusConPriceTol = !ToleranceHepler.haveToleranceScheme("ap_busbill", "conm_purcontract",
                    "e_unitprice", "price");
            // 无委外采购分录单价容差方案
            noBusScpoPriceTol = !ToleranceHepler.haveToleranceScheme("ap_busbill", "sctm_scpo",
                    "e_unitprice", "price");
            // 无简单委外分录单价容差方案
            noBusPmomPriceTol = !ToleranceHepler.haveToleranceScheme("ap_busbill", "pm_om_purorderbill",
                    "e_unitprice", "price");
        } else {
            // 无采购订单分录单价容差方案
            noFinOrderPriceTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill", "pm_purorderbill",
                    "price", "price");
            // 无采购合同分录单价容差方案
            noFinConPriceTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill", "conm_purcontract",
                    "price", "price");
            // 无委外采购分录单价容差方案
            noFinScpoPriceTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill", "sctm_scpo",
                    "price", "price");
            // 无简单委外分录单价容差方案
            noFinPmomPriceTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill", "pm_om_purorderbill",
                    "price", "price");
        }
    }

}
