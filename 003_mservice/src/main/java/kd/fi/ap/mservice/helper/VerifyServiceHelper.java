/*
 * Builds, saves and passes on verification records that pair main bill lines with assistant bill
 * lines by quantity. verify chooses a match rule from the scheme: BOTP source links, core bill
 * number and row, or manual by material. It then books a single fully matched line through
 * allVerify, or splits quantities pair by pair through buildVerifyRecord; both price the result
 * and call resolveSwapPL. The BillVerifyVO inputs are mutated as records are built, so the order
 * of mainList matters. converVO2Dyn and saveVerifyRecord persist the records, and the invoke
 * methods push write-back to inventory, outsourcing, purchasing and cost services.
 */
package kd.fi.ap.mservice.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.service.helper.CommonVerifyServiceHelper;
import kd.fi.arapcommon.service.helper.VerifyLogHelper;
import kd.fi.arapcommon.service.log.MserviceLogHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.vo.BillVerifyVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.VerifyRecordEntryVO;
import kd.fi.arapcommon.vo.VerifyRecordVO;

/**
 * 核销记录辅助类
 */
public class VerifyServiceHelper {

    /**
     * Logger used for the save timing line and for recording which write-back path, consistency
     * service or direct call, each invoke method takes.
     */
    protected static final Log logger = LogFactory.getLog(VerifyServiceHelper.class);

    /**
     * Assigns each record its verifyseq and saves all records through the ap_verifyrecord save
     * operation, returning the primary keys the operation reports as saved. Records are grouped by
     * org id first, and CommonVerifyServiceHelper.getVerifySeqMap is called once per group, so
     * sequence lookups for one org never mix in another org's records. The passed array itself is
     * saved, so the seq values set in the loop are the ones persisted.
     */
    public static List<Object> saveVerifyRecord(DynamicObject[] results) {
        // Grouping key is the org id; records sharing an org land in one list in their original
        // array order.
        Map<Long, List<DynamicObject>> verifyRecordMap = Stream.of(results).collect(Collectors.groupingBy(verifyRecord -> verifyRecord.getLong("org.id")));
        for (Map.Entry map : verifyRecordMap.entrySet()) {
            List<DynamicObject> verifyRecords = (List<DynamicObject>) map.getValue();
            Map<String, Integer> verifySeqMap = CommonVerifyServiceHelper.getVerifySeqMap(verifyRecords.toArray(new DynamicObject[0]),"ap_verifyrecord");
            for (DynamicObject verifyRecord : verifyRecords) {
                long mainBillId = verifyRecord.getLong("billid");
                DynamicObjectCollection entry = verifyRecord.getDynamicObjectCollection("entry");
                // The lookup key uses only the first entry row's e_billid, so every record needs
                // at least one entry row; a record with main bill 100 and first entry bill 200 is
                // looked up under "100-200".
                long asstBillId = entry.get(0).getLong("e_billid");
                // A key missing from the map yields null, and that null is set as verifyseq as it
                // is.
                verifyRecord.set("verifyseq", verifySeqMap.get(mainBillId + "-" + asstBillId));
            }
        }
        // Start time for the elapsed-milliseconds log line below; the measurement covers only the
        // save operation and the result check.
        long start = System.currentTimeMillis();
        OperationResult result = OperationServiceHelper.executeOperate("save", "ap_verifyrecord", results, OperateOption.create());
        // The result is checked before anything is logged or returned; the success pk list is read
        // only after this check.
        OperationHelper.assertResult(result);
        long end = System.currentTimeMillis();
        logger.info("save apverifyrecord spend " + (end - start));
        return result.getSuccessPkIds();
    }

    /**
     * Pairs each main bill line with assistant lines that pass isMatch under the scheme and turns
     * each pairing into VerifyRecordVO objects. Items are mutated while pairing: unsettled
     * quantities and amounts drop as records are built, so an assistant used up by an earlier main
     * is skipped for later ones. Example: main 10 against matched assistants 4 and 8 of another
     * bill type, coefficients 1, gives records of 4 and 6, leaving the second assistant with 2.
     */
    public static List<VerifyRecordVO> verify(List<BillVerifyVO> mainList, List<BillVerifyVO> asstList, SettleSchemeVO scheme, String verifyType) {
        List<VerifyRecordVO> resultList = new ArrayList<>(64);
        // Stays empty unless the scheme matches only by BOTP; isMatch checks for emptiness before
        // looking anything up in it.
        Map<Long, Long> entryRowBotpMap = new HashMap<>(64);
        // Supplier/customer id to master id lookup, built once per call and handed to the
        // counterparty custom control check.
        Map<Long,Long> asstactIdToMasterIdMap = buildMapForAsstactIdToMasterId(mainList,asstList);
        // Read once per call; null or "true" turns on the material version, auxiliary property,
        // configuration number and track number comparison in isMaterialInfoMatch, and any other
        // value turns it off.
        String isAsstActMatch = StdConfig.get("verify.isAsstActMatch");
        // Caches counterparty check results for this call under keys like
        // "mainAsstActId-asstAsstActId", so the custom control service runs once per ordered pair.
        Map<String,Boolean> billAsstMatchMap = new HashMap<>(8);

        // On the BOTP path, the bill type and entry entity name come from the first assistant item
        // only, and the target bill type from the first main item. All assistant items are
        // therefore expected to share one bill type, and both lists must be non-empty here.
        if (scheme.isOnlyByBotp()) {
            //如果按照BOTP核销，需要根据asstList 找到全部的源头id和源头行id，用于下游的botp配对
            String asstBill = asstList.get(0).getBillType();
            String entryType = asstList.get(0).getEntryEntityName();
            // Bill ids go into a set to drop duplicates, while entry ids stay in a list, one per
            // assistant item.
            Set<Long> asstIds = new HashSet<>(asstList.size());
            List<Long> asstEntryIds = new ArrayList<>(asstList.size());
            for (BillVerifyVO asst : asstList) {
                asstIds.add(asst.getId());
                asstEntryIds.add(asst.getEntryId());
            }
            // The result maps an assistant entry id to the row id it traces back to in the main
            // bill type; isMatch counts a hit whose value equals the main entry id as a match.
            entryRowBotpMap = BOTPHelper.loadSourceRowIdsMap(asstBill, entryType, asstIds.toArray(new Long[0]), asstEntryIds.toArray(new Long[0]), mainList.get(0).getBillType());
        }
        for (BillVerifyVO main : mainList) {
            List<BillVerifyVO> matchAsstList = new ArrayList<>(asstList.size());
            for (BillVerifyVO asst : asstList) {
                // Assistant lines already used up by earlier mains in this loop have zero
                // unsettled quantity and are skipped before matching.
                if(asst.getEntryUnSettleQty().compareTo(BigDecimal.ZERO) == 0) continue;
                if (isMatch(main, asst, scheme, entryRowBotpMap,asstactIdToMasterIdMap,billAsstMatchMap,isAsstActMatch)) {
                    matchAsstList.add(asst);
                }
            }
            if (matchAsstList.size() > 0) {
                // Full-verify shortcut, taken only under the BOTP or core-bill scheme, only when
                // exactly one assistant matched, and only when that assistant is flagged
                // all-verify. allVerify then books the whole remaining quantity of both sides in
                // one record.
                if (((scheme.isOnlyByBotp() || scheme.isOnlyByCoreBill()) && matchAsstList.size() == 1 && matchAsstList.get(0).isAllVerify())) {
                    List<BillVerifyVO> mainAllVerifyList = new ArrayList<>();
                    mainAllVerifyList.add(main);
                    resultList.addAll(allVerify(mainAllVerifyList, matchAsstList, scheme, verifyType));
                    //封装全额核销时，未核销数量置0
                    main.setEntryUnSettleQty(BigDecimal.ZERO);
                    matchAsstList.get(0).setEntryUnSettleQty(BigDecimal.ZERO);
                } else {
                    // Otherwise each matched assistant gets its own record, built from a
                    // one-element list so every record has exactly one entry row;
                    // buildVerifyRecord lowers the main's unsettled quantity each time.
                    for (BillVerifyVO asst : matchAsstList) {
                        // Stops once earlier assistants in this list have used up the main line.
                        if (main.getEntryUnSettleQty().compareTo(BigDecimal.ZERO) == 0)
                            break;
                        if (asst.getEntryUnSettleQty().compareTo(BigDecimal.ZERO) == 0)
                            continue;
                        VerifyRecordVO result = new VerifyRecordVO();
                        List<BillVerifyVO> tempAsstList = new ArrayList<>(1);
                        tempAsstList.add(asst);
                        buildVerifyRecord(main, tempAsstList, scheme, result, verifyType);
                        resultList.add(result);
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * Collects supplier and customer ids from both lists and maps each to its masterid, with one
     * query per type and none when a type has no ids. Supplier and customer ids share one map and
     * customer rows are merged last, so a numeric id present in both types ends up with the
     * customer's masterid.
     */
    private static Map<Long,Long> buildMapForAsstactIdToMasterId(List<BillVerifyVO> mainList,List<BillVerifyVO> asstList){
        Map<Long, Long> asstactIdToMasterIdMap = new HashMap<>(16);
        Set<Long> supplierIdSet = new HashSet<>(64);
        Set<Long> customerIdSet = new HashSet<>(64);
        for (BillVerifyVO main : mainList) {
            // Counterparty types other than bd_supplier and bd_customer are ignored and get no map
            // entry.
            if("bd_supplier".equals(main.getAsstActType())){
                supplierIdSet.add(main.getAsstActId());
            }
            if("bd_customer".equals(main.getAsstActType())){
                customerIdSet.add(main.getAsstActId());
            }
        }
        for (BillVerifyVO asst : asstList) {
            if("bd_supplier".equals(asst.getAsstActType())){
                supplierIdSet.add(asst.getAsstActId());
            }
            if("bd_customer".equals(asst.getAsstActType())){
                customerIdSet.add(asst.getAsstActId());
            }
        }
        String selectField = "id,masterid";
        if(supplierIdSet.size()>0){
            DynamicObjectCollection supplierCollection = QueryServiceHelper.query("bd_supplier", selectField,
                    new QFilter[] { new QFilter("id", "in", supplierIdSet)});
            asstactIdToMasterIdMap.putAll(supplierCollection.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("masterid"))));
        }
        if(customerIdSet.size()>0){
            DynamicObjectCollection customerCollection = QueryServiceHelper.query("bd_customer", selectField,
                    new QFilter[] { new QFilter("id", "in", customerIdSet)});
            asstactIdToMasterIdMap.putAll(customerCollection.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("masterid"))));
        }
        return asstactIdToMasterIdMap;
    }

    // 一主多辅核销业务实现方法
    public static List<VerifyRecordVO> allVerify(List<BillVerifyVO> mainList, List<BillVerifyVO> asstList, SettleSchemeVO scheme, String verifyType) {
        // Builds at most one record: the header comes from the first main item, and there is one
        // entry per assistant passing isAllVerifyMatch, all using full unsettled quantities. The
        // returned list is empty when no assistant passes. Item quantities and amounts are read
        // but never changed here; verify zeroes the quantities after the call.
        List<VerifyRecordVO> resultList = new ArrayList<>();
        // Only the first main item is used; any further items in mainList are ignored.
        BillVerifyVO main = mainList.get(0);
        VerifyRecordVO result = new VerifyRecordVO();
        //头
        result.setPrecision(main.getPrecision());
        result.setBasePrecision(main.getBasePrecision());
        result.setSettleDate(new Date());
        result.setCreatorId(RequestContext.get().getCurrUserId());
        result.setOrgId(main.getOrgId());
        result.setCurrencyId(main.getCurrencyId());
        result.setMaterialId(main.getEntryMaterialId());
        result.setMeasureunitId(main.getEntryMeasureUnitId());
        result.setBaseunitId(main.getEntryBaseUnitId());
        result.setBillNo(main.getBillNo());
        result.setBillDate(main.getBizdate());
        result.setBillType(main.getBillType());
        result.setQty(main.getEntryQty());
        // The verified quantity is the whole unsettled quantity passed through
        // UnitConvertHelper.getBaseunitqty with a rate of one against the measure unit; the base
        // quantity below uses the unit coefficient and the base unit instead.
        BigDecimal mainVerifyQty = UnitConvertHelper.getBaseunitqty(main.getEntryUnSettleQty(), BigDecimal.ONE, main.getEntryMeasureUnit());
        result.setVerifyQty(mainVerifyQty);
        BigDecimal convertRate = main.getUnitCoefficient();
        BigDecimal mainVerifyBaseQty = UnitConvertHelper.getBaseunitqty(main.getEntryUnSettleQty(), convertRate, main.getEntryBaseUnit());
        result.setVerifyBaseQty(mainVerifyBaseQty);
        result.setMainPayableAmt(main.getEntryPayableAmt());
        // The header settle amount is price times unsettled quantity, rounded half-up to the main
        // precision; price 2.505 and quantity 2 at precision 2 give 5.01.
        result.setTotalSettleAmt(main.getPrice().multiply(main.getEntryUnSettleQty()).setScale(main.getPrecision(), RoundingMode.HALF_UP));
        result.setAsstActType(main.getAsstActType());
        result.setAsstActId(main.getAsstActId());
        result.setMainBillId(main.getId());
        result.setMainBillEntryId(main.getEntryId());
        result.setSettleType(verifyType);
        result.setBaseCurrencyId(main.getBaseCurrencyId());
        result.setQuotation(main.getQuotation());
        result.setExchangeRate(main.getExchangeRate());

        //行
        BigDecimal verifyTaxAmt = BigDecimal.ZERO;

        for (BillVerifyVO asst : asstList) {
            // Assistants failing the direction, material or present-flag test add no entry.
            if (isAllVerifyMatch(main, asst)) {
                VerifyRecordEntryVO entryVO = new VerifyRecordEntryVO();
                result.getVrEntrys().add(entryVO);
                entryVO.setPrecision(asst.getPrecision());
                entryVO.setBasePrecision(asst.getBasePrecision());
                entryVO.setBillNum(asst.getBillNo());
                entryVO.setBillDate(asst.getBizdate());
                entryVO.setBillType(asst.getBillType());
                entryVO.setCurrencyId(asst.getCurrencyId());
                entryVO.setQty(asst.getEntryQty());
                BigDecimal asstVerifyQty = UnitConvertHelper.getBaseunitqty(asst.getEntryUnSettleQty(), BigDecimal.ONE, asst.getEntryMeasureUnit());
                entryVO.setVerifyQty(asstVerifyQty);
                BigDecimal asstConvertRate = asst.getUnitCoefficient();
                BigDecimal asstVerifyBaseQty = UnitConvertHelper.getBaseunitqty(asst.getEntryUnSettleQty(), asstConvertRate, asst.getEntryBaseUnit());
                entryVO.setVerifyBaseQty(asstVerifyBaseQty);
                entryVO.setPayableAmt(asst.getEntryPayableAmt());
                //一主多辅按照全额标准：未核销金额为零时按不含税单价*未核销数量计算，否则取未核销金额
                if (asst.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) == 0) {
                    // Example: price 3.3333, unsettled quantity 3 and precision 2 give 9.9999,
                    // which rounds to 10.00.
                    entryVO.setSettleAmt(asst.getPrice().multiply(asst.getEntryUnSettleQty()).setScale(asst.getPrecision(), RoundingMode.HALF_UP));
                } else {
                    entryVO.setSettleAmt(asst.getEntryUnSettleAmt().setScale(asst.getPrecision(), RoundingMode.HALF_UP));
                }
                //财务应付单核销时，单据金额取应付金额
                if("ap_finapbill".equals(asst.getBillType())){
                    // The payable amount is taken as it is, without rounding.
                    entryVO.setVerifyAmt(asst.getEntryPayableAmt());
                }else{//取含税单价*核销数量
                    // Tax-inclusive unit price times the whole unsettled quantity, rounded half-up
                    // to the assistant's precision.
                    entryVO.setVerifyAmt(asst.getPriceTax().multiply(asst.getEntryUnSettleQty()).setScale(asst.getPrecision(), RoundingMode.HALF_UP));
                }
                // Entry verify amounts are added as they are, whatever the sign of each entry.
                verifyTaxAmt = verifyTaxAmt.add(entryVO.getVerifyAmt());
                entryVO.setAsstActType(asst.getAsstActType());
                entryVO.setAsstActId(asst.getAsstActId());
                entryVO.setMaterielId(asst.getEntryMaterialId());
                entryVO.setMeasureunitId(asst.getEntryMeasureUnitId());
                entryVO.setBaseunitId(asst.getEntryBaseUnitId());
                entryVO.setBillId(asst.getId());
                entryVO.setBillEntryId(asst.getEntryId());
                entryVO.setBaseCurrencyId(asst.getBaseCurrencyId());
                entryVO.setQuotation(asst.getQuotation());
                entryVO.setExchangeRate(asst.getExchangeRate());

                // The core and contract bill references on each entry are copied from the main
                // item, not from the assistant.
                entryVO.setMainBillEntity(main.getMainBillEntity());
                entryVO.setMainBillNumber(main.getMainBillNumber());
                entryVO.setMainBillId(main.getMainBillId());
                entryVO.setMainBillEntryId(main.getMainBillEntryId());
                entryVO.setMainBillEntrySeq(main.getMainBillEntrySeq());

                entryVO.setConBillEntity(main.getConBillEntity());
                entryVO.setConBillNumber(main.getConBillNumber());
                entryVO.setConBillRowNum(main.getConBillRowNum());
                entryVO.setConBillId(main.getConBillId());
                entryVO.setConBillEntryId(main.getConBillEntryId());
            }
        }
        // The header verify amount takes the sign of the header verified quantity. With verifyQty
        // -5 and a total of 100, the signs multiply to -1, so 100 is negated to -100. A zero
        // quantity or zero total counts as the same direction and leaves the total unchanged.
        if (sameDirection(result.getVerifyQty(), verifyTaxAmt)) {
            result.setVerifyAmt(verifyTaxAmt);
        } else {
            result.setVerifyAmt(verifyTaxAmt.negate());
        }
        //有匹配的辅助分录时，才处理汇兑损益并生成核销记录
        if (result.getVrEntrys() != null && result.getVrEntrys().size() > 0) {
            // resolveSwapPL reads entry 0, so it may run only inside this non-empty check.
            resolveSwapPL(result);
            resultList.add(result);
        }
        return resultList;
    }

    /**
     * Decides whether one assistant line may be verified against one main line. Direction rules
     * come first; then the scheme picks the test. BOTP needs equal present flags, equal org and
     * counterparty, and a source link to the main entry. Core bill needs the same core bill number
     * and row plus material, present flag, org, counterparty and material details. Manual needs
     * only equal material and present flag. With none of the three scheme flags set, the answer is
     * false.
     */
    private static boolean isMatch(BillVerifyVO main, BillVerifyVO asst, SettleSchemeVO scheme, Map<Long, Long> botpMap,
                                   Map<Long,Long> asstTypeToMasterIdMap,Map<String,Boolean> billAsstMatchMap, String isAsstActMatch) {
        boolean isMatch = false;
        //账目方向不匹配，直接跳过，不允许同一方向冲销，即不允许 蓝蓝，红红核销
        if (main.getBillType().equals(asst.getBillType()) && sameDirection(main.getEntryUnSettleQty(), asst.getEntryUnSettleQty())) {
            return false;
        }
        // Different bill types must carry the same sign, so main 5 against assistant -5 of another
        // type is rejected; sameDirection treats zero as matching both signs.
        if(!main.getBillType().equals(asst.getBillType()) && !sameDirection(main.getEntryUnSettleQty(), asst.getEntryUnSettleQty())) {
            return false;
        }
        if (scheme.isOnlyByBotp()) {
            //根据BOTP关系匹配
            long entryId = main.getEntryId();
            // Present flags must agree: a line with the present flag set never matches one without
            // it.
            if(main.isPresent() && !asst.isPresent() || !main.isPresent() && asst.isPresent()) {
                return false;
            }
            boolean isMatchForOrgIdAndAsstActId = isMatchForOrgIdAndAsstActId(main,asst,asstTypeToMasterIdMap,billAsstMatchMap);
            if(isMatchForOrgIdAndAsstActId){
                //根据辅助单据的源单行或BOTP源头单据行匹配
                if(entryId == asst.getEntrySouBillId()){
                    isMatch = true;
                }
                // BOTP link: the assistant entry id maps to the main entry id through the
                // source-row map. Either this check or the one above is enough to set the flag.
                if(!botpMap.isEmpty()  &&  botpMap.containsKey(asst.getEntryId())  &&  botpMap.get(asst.getEntryId()).longValue() == entryId){
                    isMatch = true;
                }
            }
        }else if(scheme.isOnlyByCoreBill()){
            //只根据核心单据匹配,若主单据没有核心单据编码或者核心单据行信息时，不匹配
            if(ObjectUtils.isEmpty(main.getEntryCoreBillNum()) || main.getEntryCoreBillseq().equals("0")){
                return false;
            }
            if( !main.getEntryCoreBillNum().equals(asst.getEntryCoreBillNum()) || !main.getEntryCoreBillseq().equals(asst.getEntryCoreBillseq())){
                return false;
            }
            boolean isMatchForOrgIdAndAsstActId = isMatchForOrgIdAndAsstActId(main,asst,asstTypeToMasterIdMap,billAsstMatchMap);
            boolean isMaterialInfoMatch = isMaterialInfoMatch(main,asst,isAsstActMatch);
            // Both helper checks have already run at this point, so the counterparty cache gets
            // filled even for pairs that fail here on material or present flag.
            isMatch = (main.getEntryMaterialId() == asst.getEntryMaterialId()) &&
                    ((main.isPresent() && asst.isPresent() || (!main.isPresent()) && !asst.isPresent())) && isMatchForOrgIdAndAsstActId && isMaterialInfoMatch;
        }else if(scheme.isManual()){
            // Manual matching skips the org and counterparty checks entirely.
            isMatch = main.getEntryMaterialId() == asst.getEntryMaterialId() &&
                    ((main.isPresent() && asst.isPresent() || (!main.isPresent()) && !asst.isPresent()));
        }
        return isMatch;
    }

    /**
     * Org ids must be equal, and equal counterparty ids pass at once. Different counterparties are
     * judged by control point SZJK-PRE-0002, which gets the main item, the assistant item and the
     * master-id map. Its answer is cached in billAsstMatchMap under "mainId-asstId". The key is
     * ordered, so pairs (1,2) and (2,1) are cached separately.
     */
    private static boolean isMatchForOrgIdAndAsstActId(BillVerifyVO main,BillVerifyVO asst,Map<Long,Long> asstTypeToMasterIdMap,Map<String,Boolean> billAsstMatchMap){
        //校验组织是否一致
        boolean orgMatch = main.getOrgId() == asst.getOrgId();
        if(!orgMatch){
            return false;
        }
        //核心单据匹配联动匹配往来户校验，相同往来户直接跳过校验，
        if(main.getAsstActId() == asst.getAsstActId()){
            return true;
        }
        String key = main.getAsstActId()+"-"+asst.getAsstActId();
        Boolean asstMatch = billAsstMatchMap.get(key);
        if(asstMatch == null){//若检验往来户结果为null时，校验该组是否满足
            // Boolean.TRUE is passed to the control service along with the argument array, and the
            // returned object is cast to Boolean.
            asstMatch = (Boolean) ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0002",
                    Boolean.TRUE, new Object[]{main, asst, asstTypeToMasterIdMap});
            billAsstMatchMap.put(key,asstMatch);
        }
        // orgMatch is always true here, so the result is the cached counterparty answer.
        return orgMatch && asstMatch;
    }

    // 按配置校验物料版本、辅助属性、配置号、跟踪号是否一致
    private static boolean isMaterialInfoMatch(BillVerifyVO main,BillVerifyVO asst,String isAsstActMatch){
        boolean isMatch = true;
        if (isAsstActMatch == null || "true".equals(isAsstActMatch)) {
            isMatch = main.getEntryMaterialVersion() == asst.getEntryMaterialVersion()
                    && main.getEntryMaterialAuxProp().equals(asst.getEntryMaterialAuxProp())
                    && main.getEntryMaterialConfigNumber() == asst.getEntryMaterialConfigNumber()
                    && main.getEntryMaterialTrackNumber() == asst.getEntryMaterialTrackNumber();
        }
        return isMatch;
    }

    /**
     * Match test used by allVerify: the same direction rules as isMatch, then only equal material
     * ids and equal present flags. No org, counterparty, core bill or BOTP check is made here.
     */
    private static boolean isAllVerifyMatch(BillVerifyVO main, BillVerifyVO asst) {
        boolean isMatch = false;
        //账目方向不匹配，直接跳过，不允许同一方向冲销，即不允许 蓝蓝，红红核销
        if (main.getBillType().equals(asst.getBillType()) && sameDirection(main.getEntryUnSettleQty(), asst.getEntryUnSettleQty())) {
            return false;
        }
        if(!main.getBillType().equals(asst.getBillType()) && !sameDirection(main.getEntryUnSettleQty(), asst.getEntryUnSettleQty())) {
            return false;
        }

        isMatch = (main.getEntryMaterialId() == asst.getEntryMaterialId()) &&
                ((main.isPresent() && asst.isPresent() || (!main.isPresent()) && !asst.isPresent()));
        return isMatch;
    }

    /**
     * Builds one VerifyRecordVO from a main line and the given assistant lines, splitting quantity
     * step by step until the main or the assistants run out. Each step takes the smaller absolute
     * base quantity of the pair, adds an entry, and subtracts the verified quantity from both
     * items. After the loop the header gets the totals, and the main's unsettled amount is lowered
     * by the header settle amount. verify always passes a single assistant, so each call there
     * yields one entry.
     */
    private static void buildVerifyRecord(BillVerifyVO main, List<BillVerifyVO> matchAsstList, SettleSchemeVO scheme, VerifyRecordVO result, String verifyType) {
        // Header totals across steps: mainCurVerifyBaseQty sums the unit-converted base
        // quantities, and mainVerifyBaseQtyCV sums the raw signed ones.
        BigDecimal mainCurVerifyBaseQty = BigDecimal.ZERO;
        BigDecimal mainVerifyBaseQtyCV  = BigDecimal.ZERO;
        BigDecimal asstCurVerifyBaseQty = BigDecimal.ZERO;
        BigDecimal asstCurVerifyQty = BigDecimal.ZERO;
        BigDecimal asstCurVerifyAmt = BigDecimal.ZERO;

        //头部信息
        BigDecimal verifyTaxAmt = BigDecimal.ZERO;
        BigDecimal convertRate = main.getUnitCoefficient();
        // Snapshot of the main's unsettled quantity before any step, used after the loop to tell
        // whether the whole remainder was verified.
        BigDecimal mainEUnVerifyQty = main.getEntryUnSettleQty();
        BigDecimal mainQty = main.getEntryQty();
        BigDecimal mainBaseQty = main.getBaseUnitQty();

        // Flags set inside the loop that switch the header settle amount to the main's unsettled
        // amount.
        boolean isFinApBill = false;
        boolean isPurinBill = false;

        for (BillVerifyVO asst : matchAsstList) {
            //核销数量，后期这个值用来计算本次核销金额；第一次循环时应该和eunverifyqty的值相等
            //核销金额 = 辅单不含税价格 * 辅单当前行核销数量

            BigDecimal mainUnVerifyQty = main.getEntryUnSettleQty();
            BigDecimal mainUnVerifyBaseQty;
            // While the main line is untouched (unsettled equals line quantity), its stored base
            // quantity is used instead of quantity times coefficient. For example, a partly
            // verified line with 6 left at coefficient 12 gives 6 × 12 = 72.
            if(mainQty.compareTo(mainUnVerifyQty) == 0 ){
                mainUnVerifyBaseQty = mainBaseQty;
            }else{
                mainUnVerifyBaseQty = mainUnVerifyQty.multiply(convertRate);
            }

            // A main already at zero ends the loop, and the header is still filled from the totals
            // gathered so far.
            if (mainUnVerifyQty.compareTo(BigDecimal.ZERO) == 0) {
                break;
            }

            BigDecimal asstQty = asst.getEntryQty();
            BigDecimal asstUnVerifyQty = asst.getEntryUnSettleQty();
            if (asstUnVerifyQty.compareTo(BigDecimal.ZERO) == 0 ) {
                continue;
            }
            BigDecimal asstConvertRate = asst.getUnitCoefficient();
            BigDecimal asstUnVerifyBaseQty;
            // Same rule for the assistant: an untouched line uses its stored base quantity.
            if(asstQty.compareTo(asstUnVerifyQty) == 0 ){
                asstUnVerifyBaseQty = asst.getBaseUnitQty();
            }else{
                asstUnVerifyBaseQty = asstUnVerifyQty.multiply(asstConvertRate);
            }

            if(main.getBillType().equals(asst.getBillType())){//同类单据核销（蓝红对冲），取主单数量时取反
                // Lines of the same bill type have opposite signs, so when the main is smaller its
                // base quantity is negated to carry the assistant's sign. Main 3 against assistant
                // -4 gives -3; main 10 against assistant -4 gives -4.
                asstCurVerifyBaseQty = mainUnVerifyBaseQty.abs().compareTo(asstUnVerifyBaseQty.abs()) >= 0 ? asstUnVerifyBaseQty : mainUnVerifyBaseQty.negate();
            }else {//不同类单据核销
                // Lines of different bill types share a sign, so the smaller of the two is taken
                // as it is; main 6 against assistant 8 gives 6.
                asstCurVerifyBaseQty = mainUnVerifyBaseQty.abs().compareTo(asstUnVerifyBaseQty.abs()) >= 0 ? asstUnVerifyBaseQty : mainUnVerifyBaseQty;
            }

            if (asstCurVerifyBaseQty.compareTo(asstUnVerifyBaseQty) == 0 ) {//这一刀下去把辅助账目核销完了
                // A used-up assistant copies its unsettled quantity exactly instead of dividing; a
                // partial step of base 48 at coefficient 12 divides to 4.0000000000 at 10 places.
                asstCurVerifyQty = asstUnVerifyQty;
            } else {
                asstCurVerifyQty = asstCurVerifyBaseQty.divide(asstConvertRate,10, RoundingMode.HALF_UP);
            }
            // The step's settle amount is the assistant's unit price times the step quantity,
            // rounded half-up to the assistant's precision.
            asstCurVerifyAmt = asst.getPrice().multiply(asstCurVerifyQty).setScale(asst.getPrecision(), RoundingMode.HALF_UP);

            BigDecimal tempMainVerifyBaseQty = BigDecimal.ZERO;
            // The main side's share is the step's absolute base quantity, signed like the main's
            // unsettled quantity; a main at zero never gets here because of the break above.
            if(mainUnVerifyQty.compareTo(BigDecimal.ZERO) > 0 ){
                tempMainVerifyBaseQty = asstCurVerifyBaseQty.abs();
                mainVerifyBaseQtyCV = mainVerifyBaseQtyCV.add(tempMainVerifyBaseQty);
                // mainCurVerifyBaseQty receives the value converted through getBaseunitqty with
                // the assistant's base unit, while mainVerifyBaseQtyCV keeps the unconverted
                // figure for the unit conversion after the loop.
                mainCurVerifyBaseQty = mainCurVerifyBaseQty.add(UnitConvertHelper.getBaseunitqty(tempMainVerifyBaseQty, BigDecimal.ONE, asst.getEntryBaseUnit()));
            }else{//主单为负数时取负
                tempMainVerifyBaseQty = asstCurVerifyBaseQty.abs().negate();
                mainVerifyBaseQtyCV = mainVerifyBaseQtyCV.add(tempMainVerifyBaseQty);
                mainCurVerifyBaseQty = mainCurVerifyBaseQty.add(UnitConvertHelper.getBaseunitqty(tempMainVerifyBaseQty, BigDecimal.ONE, asst.getEntryBaseUnit()));
            }

            VerifyRecordEntryVO entryVO = new VerifyRecordEntryVO();
            entryVO.setPrecision(asst.getPrecision());
            entryVO.setBasePrecision(asst.getBasePrecision());
            entryVO.setBillNum(asst.getBillNo());
            entryVO.setBillDate(asst.getBizdate());
            entryVO.setBillType(asst.getBillType());
            entryVO.setCurrencyId(asst.getCurrencyId());
            entryVO.setQty(asst.getEntryQty());
            entryVO.setVerifyBaseQty(UnitConvertHelper.getBaseunitqty(asstCurVerifyBaseQty, BigDecimal.ONE, asst.getEntryBaseUnit()));
            entryVO.setVerifyQty(asstCurVerifyQty);
            entryVO.setPayableAmt(asst.getEntryPayableAmt());
            // When the step uses up the assistant and the main is one of the inbound or receipt
            // bill types paired with ap_finapbill, the entry settle amount is the assistant's
            // remaining unsettled amount rather than price times quantity. That amount absorbs
            // differences left by earlier rounded steps.
            if(asstCurVerifyQty.compareTo(asstUnVerifyQty) == 0 && ("im_purinbill".equals(main.getBillType()) || "im_mdc_omcmplinbill".equals(main.getBillType()) || "im_mdc_ominbill".equals(main.getBillType()) || "im_purreceivebill".equals(main.getBillType()))&& "ap_finapbill".equals(asst.getBillType())){//入库、收货单据与应付单核销完时，核销金额取应付单中【未核销金额】
                entryVO.setSettleAmt(asst.getEntryUnSettleAmt());
            }else if(asstCurVerifyQty.compareTo(asstUnVerifyQty) == 0 && "ap_finapbill".equals(main.getBillType()) && "ap_finapbill".equals(asst.getBillType())){//应付单互相核销完时，核销金额取应付单中【未核销金额】
                entryVO.setSettleAmt(asst.getEntryUnSettleAmt());
                isFinApBill = true;
            }else{
                // Only this branch lowers the assistant's unsettled amount; the two branches above
                // leave it as it was.
                BigDecimal tempVerifyAmt = asstCurVerifyAmt;
                entryVO.setSettleAmt(tempVerifyAmt);
                asst.setEntryUnSettleAmt(asst.getEntryUnSettleAmt().subtract(tempVerifyAmt));
            }
            //同类入库单互相核销，主单全部核销时核销金额取主单未核销金额
            if( ("im_purinbill".equals(main.getBillType()) && "im_purinbill".equals(asst.getBillType())) ||
                    ("im_mdc_omcmplinbill".equals(main.getBillType()) && "im_mdc_omcmplinbill".equals(asst.getBillType())) ||
                    ("im_mdc_ominbill".equals(main.getBillType()) && "im_mdc_ominbill".equals(asst.getBillType())))  {
                // Marks a same-type inbound pairing, one of the three bill types on both sides, so
                // the header can take the main's unsettled amount when the whole line quantity is
                // verified.
                isPurinBill = true;
            }
            //辅单为应付单且全数量核销时，单据金额取应付金额
            if("ap_finapbill".equals(asst.getBillType()) && asstCurVerifyQty.compareTo(asst.getEntryQty()) == 0){
                entryVO.setVerifyAmt(asst.getEntryPayableAmt());
            }else{//取含税单价*核销数量
                entryVO.setVerifyAmt(asst.getPriceTax().multiply(asstCurVerifyQty).setScale(asst.getPrecision(), RoundingMode.HALF_UP));
            }
            // Running tax-inclusive total for the header verify amount.
            verifyTaxAmt = verifyTaxAmt.add(entryVO.getVerifyAmt());
            entryVO.setAsstActType(asst.getAsstActType());
            entryVO.setAsstActId(asst.getAsstActId());
            entryVO.setMaterielId(asst.getEntryMaterialId());
            entryVO.setMeasureunitId(asst.getEntryMeasureUnitId());
            entryVO.setBaseunitId(asst.getEntryBaseUnitId());
            entryVO.setBillId(asst.getId());
            entryVO.setBillEntryId(asst.getEntryId());
            entryVO.setBaseCurrencyId(asst.getBaseCurrencyId());
            entryVO.setQuotation(asst.getQuotation());
            entryVO.setExchangeRate(asst.getExchangeRate());

            //核心单据信息
            entryVO.setMainBillEntity(main.getMainBillEntity());
            entryVO.setMainBillNumber(main.getMainBillNumber());
            entryVO.setMainBillId(main.getMainBillId());
            entryVO.setMainBillEntryId(main.getMainBillEntryId());
            entryVO.setMainBillEntrySeq(main.getMainBillEntrySeq());

            entryVO.setConBillEntity(main.getConBillEntity());
            entryVO.setConBillNumber(main.getConBillNumber());
            entryVO.setConBillRowNum(main.getConBillRowNum());
            entryVO.setConBillId(main.getConBillId());
            entryVO.setConBillEntryId(main.getConBillEntryId());

            // Entry rows follow the order of the assistant list.
            result.getVrEntrys().add(entryVO);
            //更新辅助单据和主单据的未核销数量
            asst.setEntryUnSettleQty(asst.getEntryUnSettleQty().subtract(asstCurVerifyQty));
            // The main's unsettled quantity drops by the step's base quantity divided by the main
            // coefficient at 10 places. With 10 units at coefficient 12 and a step of 48 base, 10
            // - 4 leaves 6.
            main.setEntryUnSettleQty(main.getEntryUnSettleQty().subtract(tempMainVerifyBaseQty.divide(convertRate,10, RoundingMode.HALF_UP)));
        }
        //组主核销记录
        result.setPrecision(main.getPrecision());
        result.setBasePrecision(main.getBasePrecision());
        result.setSettleDate(new Date());
        result.setCreatorId(RequestContext.get().getCurrUserId());
        result.setOrgId(main.getOrgId());
        result.setCurrencyId(main.getCurrencyId());
        result.setMaterialId(main.getEntryMaterialId());
        result.setMeasureunitId(main.getEntryMeasureUnitId());
        result.setBaseunitId(main.getEntryBaseUnitId());
        result.setBillNo(main.getBillNo());
        result.setBillDate(main.getBizdate());
        result.setBillType(main.getBillType());
        result.setQty(main.getEntryQty());

        // The header base quantity is the converted total built in the loop.
        result.setVerifyBaseQty(mainCurVerifyBaseQty);
        BigDecimal mainVeiryQty;
        // If the verified base total equals the main's whole base quantity, the line quantity is
        // reused. Otherwise the raw signed base total is converted back through getUnitQty with
        // the main coefficient and measure unit.
        if(mainBaseQty.compareTo(mainCurVerifyBaseQty) == 0 ){
            mainVeiryQty = mainQty;
        }else{
            mainVeiryQty = UnitConvertHelper.getUnitQty(mainVerifyBaseQtyCV, convertRate, main.getEntryMeasureUnit());
        }
        result.setVerifyQty(mainVeiryQty);

        result.setMainPayableAmt(main.getEntryPayableAmt());

        //主单核销金额：应付单或同类入库单全部核销时取主单未核销金额
        if((isFinApBill && mainVeiryQty.compareTo(mainEUnVerifyQty) == 0) || (isPurinBill && mainVeiryQty.compareTo(main.getEntryQty()) == 0) ){
            result.setTotalSettleAmt(main.getEntryUnSettleAmt());
        }else{
            result.setTotalSettleAmt(main.getPrice().multiply(mainVeiryQty).setScale(main.getPrecision(), RoundingMode.HALF_UP));
        }

        // The main's unsettled amount drops by whichever header settle amount was chosen, so later
        // calls for this main start from the remainder.
        main.setEntryUnSettleAmt(main.getEntryUnSettleAmt().subtract(result.getTotalSettleAmt()));
        // The header verify amount is the entry total signed like the verified quantity, as in
        // allVerify.
        if (sameDirection(mainVeiryQty, verifyTaxAmt)) {
            result.setVerifyAmt(verifyTaxAmt);
        } else {
            result.setVerifyAmt(verifyTaxAmt.negate());
        }
        result.setAsstActType(main.getAsstActType());
        result.setAsstActId(main.getAsstActId());
        result.setMainBillId(main.getId());
        result.setMainBillEntryId(main.getEntryId());
        result.setSettleType(verifyType);
        result.setBaseCurrencyId(main.getBaseCurrencyId());
        result.setQuotation(main.getQuotation());
        result.setExchangeRate(main.getExchangeRate());
        // Runs last because it reads the header settle amount, quotation, rate and base precision
        // set above, together with the first entry row.
        resolveSwapPL(result);
    }

    // 处理汇兑损益
    public static void resolveSwapPL(VerifyRecordVO vo) {
        // Computes exchange gain or loss on the header settle amount: its base-currency value at
        // the main rate minus its value at the first entry's rate, each term rounded half-up to
        // the header base precision. Quotation "1" divides the amount by the rate, and any other
        // value multiplies. For example, amount 100 with rates 7.0 and 6.9 gives 700.00 - 690.00 =
        // 10.00 on the header and -10.00 on the first entry. Other entries keep their swap values.
        List<VerifyRecordEntryVO> vrEntrys = vo.getVrEntrys();
        VerifyRecordEntryVO asstEntry = vrEntrys.get(0);
        BigDecimal mainVerifyAmt = vo.getTotalSettleAmt();// 主单本次核销金额（主单值）
        String mainQuotation = vo.getQuotation();
        String asstQuotation = asstEntry.getQuotation();
        BigDecimal mainswapPL;// 主单核销生成的汇兑损益
        int basePrecision = vo.getBasePrecision();
        BigDecimal mainExchangeRate = vo.getExchangeRate();
        BigDecimal asstExchangeRate = asstEntry.getExchangeRate();
        // With equal quotations both terms convert the same way; with different quotations each
        // rate is applied according to its own side's quotation.
        if (mainQuotation.equals(asstQuotation)) {
            if (mainQuotation.equals("1")) {//主单金额/主单汇率   VS  主单金额/辅单汇率
                // Under quotation "1", a zero rate makes BigDecimal.divide throw
                // ArithmeticException.
                mainswapPL = mainVerifyAmt.divide(mainExchangeRate, basePrecision, RoundingMode.HALF_UP)
                        .subtract(mainVerifyAmt.divide(asstExchangeRate, basePrecision, RoundingMode.HALF_UP));
            } else {//主单金额*主单汇率     VS   主单金额*辅单汇率
                mainswapPL = mainVerifyAmt.multiply(mainExchangeRate).setScale(basePrecision, RoundingMode.HALF_UP)
                        .subtract(mainVerifyAmt.multiply(asstExchangeRate).setScale(basePrecision, RoundingMode.HALF_UP));
            }

        } else {
            if (mainQuotation.equals("1")) {//主单金额/主单汇率   vs    主单金额*辅单汇率
                mainswapPL = mainVerifyAmt.divide(mainExchangeRate, basePrecision, RoundingMode.HALF_UP)
                        .subtract(mainVerifyAmt.multiply(asstExchangeRate).setScale(basePrecision, RoundingMode.HALF_UP));
            } else {//主单金额*主单汇率   vs    主单金额/辅单汇率
                mainswapPL = mainVerifyAmt.multiply(mainExchangeRate).setScale(basePrecision, RoundingMode.HALF_UP)
                        .subtract(mainVerifyAmt.divide(asstExchangeRate, basePrecision, RoundingMode.HALF_UP));
            }
        }
        vo.setSwapPL(mainswapPL);
        asstEntry.setSwapPL(mainswapPL.negate());
    }

    // 将核销记录数据转换为VerifyRecordVO
    public static VerifyRecordVO converDyn2VO(DynamicObject result) {
        // Reads a saved ap_verifyrecord data object back into a VerifyRecordVO, filling only ids,
        // bill types, quantities and amounts on the header and entries. The pairs mirror
        // converVO2Dyn: verifyamount goes to the settle amount and verifytaxamount to the verify
        // amount, on the header and on each entry. Precision, currency, quotation, rate, swap
        // values and counterparty are not filled.
        VerifyRecordVO recordVO = new VerifyRecordVO();
        //头
        recordVO.setOrgId(result.getLong("org.id"));
        recordVO.setBillType(result.getString("billtype"));
        recordVO.setMainBillId(result.getLong("billid"));
        recordVO.setMainBillEntryId(result.getLong("billentryid"));

        recordVO.setQty(result.getBigDecimal("qty"));
        recordVO.setMeasureunitId(result.getLong("measureunit.id"));
        recordVO.setVerifyQty(result.getBigDecimal("verifyqty"));
        recordVO.setVerifyBaseQty(result.getBigDecimal("verifybaseqty"));

        recordVO.setMainPayableAmt(result.getBigDecimal("payableamount"));
        recordVO.setTotalSettleAmt(result.getBigDecimal("verifyamount"));
        recordVO.setVerifyAmt(result.getBigDecimal("verifytaxamount"));
        recordVO.setSettleType(result.getString("verifytype"));

        //行
        DynamicObjectCollection collection = result.getDynamicObjectCollection("entry");
        // One entry VO per entry row, in collection order.
        for (DynamicObject obj : collection) {
            VerifyRecordEntryVO entryVO = new VerifyRecordEntryVO();
            entryVO.setBillType(obj.getString("e_billtype"));
            entryVO.setBillId(obj.getLong("e_billid"));
            entryVO.setBillEntryId(obj.getLong("e_billentryid"));

            entryVO.setQty(obj.getBigDecimal("e_qty"));
            entryVO.setMeasureunitId(obj.getLong("e_measureunit.id"));
            entryVO.setVerifyQty(obj.getBigDecimal("e_verifyqty"));
            entryVO.setVerifyBaseQty(obj.getBigDecimal("e_verifybaseqty"));

            entryVO.setPayableAmt(obj.getBigDecimal("e_payableamount"));
            entryVO.setSettleAmt(obj.getBigDecimal("e_verifyamount"));
            entryVO.setVerifyAmt(obj.getBigDecimal("e_verifytaxamount"));
            recordVO.getVrEntrys().add(entryVO);
        }
        return recordVO;
    }

    public static DynamicObject[] converVO2Dyn(List<VerifyRecordVO> resultList) {
        // Builds one unsaved ap_verifyrecord per VO, in list order, with status "C" and one entry
        // row per VO entry; an empty list yields an empty array. Local-currency amounts come from
        // QuotationHelper.getLocamtByQuotation. The header uses its own quotation, rate and base
        // precision, and each entry row uses that entry's values.
        DynamicObject[] resultArr = new DynamicObject[resultList.size()];
        DynamicObjectType dt = null;
        // Org objects are loaded from cache once per org id and reused for every VO of that org.
        Map<Long, DynamicObject> orgMap = new HashMap<>(8);
        int size = resultList.size();
        for (int i = 0; i < size; i++) {
            VerifyRecordVO vo = resultList.get(i);
            DynamicObject org = orgMap.get(vo.getOrgId());
            if (org == null) {
                org = BusinessDataServiceHelper.loadSingleFromCache(vo.getOrgId(), "bos_org");
                orgMap.put(vo.getOrgId(), org);
            }
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject("ap_verifyrecord");
            result.set("billno", vo.getBillNo());
            result.set("billstatus", "C");
            result.set("billtype", vo.getBillType());
            result.set("billdate", vo.getBillDate());
            result.set("material", vo.getMaterialId());
            result.set("measureunit", vo.getMeasureunitId());
            result.set("baseunit", vo.getBaseunitId());
            result.set("qty", vo.getQty());
            result.set("verifyqty", vo.getVerifyQty());
            result.set("verifybaseqty", vo.getVerifyBaseQty());
            result.set("asstacttype", vo.getAsstActType());
            result.set("asstact", vo.getAsstActId());
            result.set("org", org);
            result.set("currency", vo.getCurrencyId());
            result.set("payableamount", vo.getMainPayableAmt());
            // verifyseq is copied from the VO here; saveVerifyRecord recomputes and overwrites it
            // before saving.
            result.set("verifyseq", vo.getSettleSeq());
            result.set("createtime", vo.getSettleDate());
            result.set("creator", vo.getCreatorId());
            result.set("verifytype", vo.getSettleType());
            result.set("verifyrelation", vo.getSettleRela());
            result.set("billid", vo.getMainBillId());
            result.set("billentryid", vo.getMainBillEntryId());
            result.set("basecurrency", vo.getBaseCurrencyId());
            String mainquotation = vo.getQuotation();
            BigDecimal mainexchangeRate = vo.getExchangeRate();
            int mainbasePrecision = vo.getBasePrecision();
            BigDecimal totalSettleAmt = vo.getTotalSettleAmt();
            BigDecimal verifyAmt = vo.getVerifyAmt();
            result.set("quotation", mainquotation);
            result.set("exchangerate", mainexchangeRate);
            result.set("swappl", vo.getSwapPL());
            // The settle amount is stored as verifyamount and the tax-inclusive verify amount as
            // verifytaxamount; converDyn2VO reads them back the same way.
            result.set("verifyamount", totalSettleAmt);
            result.set("verifytaxamount", verifyAmt);
            BigDecimal localVerAmt = QuotationHelper
                    .getLocamtByQuotation(mainquotation, totalSettleAmt, mainexchangeRate, mainbasePrecision);
            BigDecimal localVertaxAmt = QuotationHelper
                    .getLocamtByQuotation(mainquotation, verifyAmt, mainexchangeRate, mainbasePrecision);
            result.set("localverifyamt", localVerAmt);
            result.set("localverifytaxamt", localVertaxAmt);
            // The entry row type is looked up from metadata once, on the first record, and reused
            // for the rest, since every record is ap_verifyrecord.
            if (dt == null) {
                EntryProp prop = (EntryProp) EntityMetadataCache
                        .getDataEntityType(result.getDataEntityType().getName()).findProperty("entry");
                dt = prop.getDynamicCollectionItemPropertyType();
            }
            List<VerifyRecordEntryVO> entrys = vo.getVrEntrys();
            for (VerifyRecordEntryVO entry : entrys) {
                DynamicObject resultEntry = new DynamicObject(dt);
                resultEntry.set("e_billno", entry.getBillNum());
                resultEntry.set("e_billtype", entry.getBillType());
                resultEntry.set("e_billdate", entry.getBillDate());
                resultEntry.set("e_asstacttype", entry.getAsstActType());
                resultEntry.set("e_asstact", entry.getAsstActId());
                resultEntry.set("e_description", entry.getDescription());
                resultEntry.set("e_currency", entry.getCurrencyId());
                resultEntry.set("e_material", entry.getMaterielId());
                resultEntry.set("e_measureunit", entry.getMeasureunitId());
                resultEntry.set("e_baseunit", entry.getBaseunitId());
                resultEntry.set("e_qty", entry.getQty());
                resultEntry.set("e_payableamount", entry.getPayableAmt());
                resultEntry.set("e_verifyqty", entry.getVerifyQty());
                resultEntry.set("e_verifybaseqty", entry.getVerifyBaseQty());
                resultEntry.set("e_billid", entry.getBillId());
                resultEntry.set("e_billentryid", entry.getBillEntryId());
                resultEntry.set("e_basecurrency", entry.getBaseCurrencyId());
                // Entries convert with their own quotation, rate and base precision, so an entry
                // in another currency gets its local amounts at its own rate.
                String quotation = entry.getQuotation();
                int basePrecision = entry.getBasePrecision();
                BigDecimal exchangeRate = entry.getExchangeRate();
                BigDecimal settleAmt = entry.getSettleAmt();
                BigDecimal vertaxAmt = entry.getVerifyAmt();
                resultEntry.set("e_quotation", quotation);
                resultEntry.set("e_exchangerate", exchangeRate);
                resultEntry.set("e_verifyamount", settleAmt);
                BigDecimal eLocalVerAmt = QuotationHelper
                        .getLocamtByQuotation(quotation, settleAmt, exchangeRate, basePrecision);
                resultEntry.set("e_localverifyamt", eLocalVerAmt);
                resultEntry.set("e_verifytaxamount", vertaxAmt);
                BigDecimal elocalVertaxAmt = QuotationHelper
                        .getLocamtByQuotation(quotation, vertaxAmt, exchangeRate, basePrecision);
                resultEntry.set("e_localverifytaxamt", elocalVertaxAmt);
                resultEntry.set("e_swappl", entry.getSwapPL());
                result.getDynamicObjectCollection("entry").add(resultEntry);
            }

            resultArr[i] = result;
        }
        return resultArr;
    }

    public static Map<String, List<DynamicObject>> classfyByRelation(DynamicObject[] entities) {
        // Groups records by their verifyrelation string, keeping input order inside each group;
        // the map is a HashMap, so group order is unspecified.
        Map<String, List<DynamicObject>> map = new HashMap<>(entities.length);
        for (DynamicObject entity : entities) {
            Set<String> keySet = map.keySet();
            String verifyRelation = entity.getString("verifyrelation");
            List<DynamicObject> objList = null;
            if (keySet.contains(verifyRelation)) {
                objList = map.get(verifyRelation);
            } else {
                objList = new ArrayList<>();
            }
            objList.add(entity);
            map.put(verifyRelation, objList);
        }
        return map;
    }

    /**
     * 调用存货接口核销回写
     */
    @Deprecated
    public static void invokeDisposeScmc(List<Map<String, Object>> disposeList, boolean isSettle) {
        // Does nothing for a null or empty list. Otherwise it logs the parameters, then calls the
        // inventory service's APVerify (settle) or APUnVerify (unsettle) inside a new transaction.
        // Any exception marks that transaction for rollback and is rethrown, so the caller sees
        // the failure.
        if(disposeList != null && disposeList.size() > 0) {
            //先打印日志，方便错误信息回溯
            VerifyLogHelper.logInvokeScmcParam(disposeList, isSettle);
            // TX.requiresNew opens a separate transaction for the call, and try-with-resources
            // closes it on every path.
            try(TXHandle tx = TX.requiresNew("verifyinvokeScmc")){
                try {
                    if(isSettle) {
                        DispatchServiceHelper.invokeBizService("scmc","im","InvService","APVerify", new Object[]{disposeList});
                    } else {
                        DispatchServiceHelper.invokeBizService("scmc","im","InvService","APUnVerify", new Object[]{disposeList});
                    }
                } catch(Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 调用委外入库服务核销回写
     */
    public static void invokeDisposeMdc(List<Map<String, Object>> disposeList, boolean isSettle){
        // Same pattern as the inventory call, aimed at the outsourcing write-off services with
        // OminVerify or OminUnVerify. The service name depends on getOmInBillKey:
        // "MdcOmCmplInWriteOffService" when it returns im_mdc_omcmplinbill, and
        // "MdcOminWriteOffService" otherwise.
        if(disposeList != null && disposeList.size() > 0) {
            //先打印日志，方便错误信息回溯
            VerifyLogHelper.logInvokeScmcParam(disposeList, isSettle);
            String serviceName = "MdcOminWriteOffService";
            String omInbillkey = getOmInBillKey();
            if("im_mdc_omcmplinbill".equals(omInbillkey)){
                serviceName = "MdcOmCmplInWriteOffService";
            }
            try(TXHandle tx = TX.requiresNew("verifyinvokeMdc")){
                try {
                    if(isSettle) {
                        DispatchServiceHelper.invokeBizService("scmc","im",serviceName,"OminVerify", new Object[]{disposeList});
                    } else {
                        DispatchServiceHelper.invokeBizService("scmc","im",serviceName,"OminUnVerify", new Object[]{disposeList});
                    }
                } catch(Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * True when the two values do not have strictly opposite signs, i.e. the product of their
     * signums is non-negative. (5, 3) and (0, -3) give true; (5, -3) gives 1 × -1 = -1, which is
     * false. Neither argument may be null.
     */
    public static boolean sameDirection(BigDecimal a, BigDecimal b) {
        return a.compareTo(BigDecimal.ZERO) * b.compareTo(BigDecimal.ZERO) >= 0;
    }

    /**
     * Returns a new set of ap_finapbill bill type numbers eligible for verification: five defaults
     * plus any comma-separated numbers from config verify.apbilltype, split without trimming. The
     * four numbers from getExcludeBillTypeNum are removed last, so configuring one of them has no
     * effect.
     */
    public static Set<String> getVerifyBillTypeNum() {
        Set<String> billTypeSet = new HashSet<>(8);
        billTypeSet.add("ApFin_pur_BT_S");// 采购
        billTypeSet.add("ap_finapbill_asset_BT_S");// 资产
        billTypeSet.add("ApFin_service_BT_S");// 服务
        billTypeSet.add("ApFin_product_BT_S");// 零售
        billTypeSet.add("ApFin_fee_BT_S");// 费用
        //追加配置的业务类型
        String billTypes = StdConfig.get("verify.apbilltype");
        if(StringUtils.isNotEmpty(billTypes)){
            String[] billTypeArr = billTypes.split(",");
            for(String billType:billTypeArr){
                billTypeSet.add(billType);
            }
        }
        //排除以下业务类型
        billTypeSet.remove("ApFin_borr_BT_S");// 借款
        billTypeSet.remove("ApFin_other_BT_S");// 其他
        billTypeSet.remove("ApFin_purfee_BT_S");// 采购费用
        billTypeSet.remove("ApFin_salefee_BT_S");// 销售费用
        return billTypeSet;
    }

    /**
     * Returns a new set holding the four bill type numbers that getVerifyBillTypeNum always
     * removes.
     */
    public static Set<String> getExcludeBillTypeNum() {
        Set<String> billTypeSet = new HashSet<>(8);
        billTypeSet.add("ApFin_borr_BT_S");// 借款
        billTypeSet.add("ApFin_other_BT_S");// 其他
        billTypeSet.add("ApFin_purfee_BT_S");// 采购费用
        billTypeSet.add("ApFin_salefee_BT_S");// 销售费用
        return billTypeSet;
    }

    /**
     * Finds ids of mainEntity bills whose entry rows reference the core bill numbers and row
     * sequences found on the given AP bills' detailentry rows. The two IN conditions are applied
     * separately, not as pairs, so a bill matching a number from one row and a sequence from
     * another is also returned. Only status "C", non-logistics rows with a non-zero unverified
     * quantity count.
     */
    public static Set<Long> getMainBillIdsByCoreBill(String mainEntity, DynamicObject[] apBills) {

        Set<String> coreBillNoSet = new HashSet<>(64);
        Set<Integer> coreBillEntrySeqSet = new HashSet<>(64);
        Map<String,Set<String>> coreBillTypeMap = new HashMap<>(8);
        int coreSeq;
        String coreBillno;
        for (DynamicObject obj : apBills) {
            DynamicObjectCollection entries = obj.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entries) {
                 // Rows without a core bill number contribute nothing; a row sequence of 0 adds
                 // the number but no sequence.
                 coreBillno = entry.getString("corebillno");
                if(!ObjectUtils.isEmpty(coreBillno)){
                    coreBillNoSet.add(coreBillno);
                    coreSeq = entry.getInt("corebillentryseq");
                    if(coreSeq != 0){
                        coreBillEntrySeqSet.add(coreSeq);
                    }
                    // Core bill numbers are also grouped by core bill type for the filter built by
                    // ArApXDBHelper.getPurInBillXDBFilter.
                    String coreBillType = entry.getString("corebilltype");
                    if(!ObjectUtils.isEmpty(coreBillType)){
                        Set<String> coreBillNoTmpSet = coreBillTypeMap.get(coreBillType);
                        if(coreBillNoTmpSet != null){
                            coreBillNoTmpSet.add(coreBillno);
                        }else{
                            Set<String> tempSet = new HashSet<>(8);
                            tempSet.add(coreBillno);
                            coreBillTypeMap.put(coreBillType,tempSet);
                        }
                    }
                }
            }
        }
        Set<Long> mainBillIds = new HashSet<>(8);
        // Without at least one number and one sequence, no query runs and an empty set is
        // returned.
        if(coreBillNoSet.size()>0 && coreBillEntrySeqSet.size() >0){
            QFilter filter = new QFilter("billentry.mainbillnumber","in",coreBillNoSet);
            filter.and("billentry.mainbillentryseq", "in", coreBillEntrySeqSet);
            filter.and("billstatus", "=", "C");
            filter.and("billentry.logisticsbill", "=", Boolean.FALSE);
            filter.and("billentry.unverifyqty", "<>", BigDecimal.ZERO);
            // For im_purinbill, the extra condition keeps virtual bills, and keeps non-virtual
            // bills only when biztype.domain differs from "6".
            if("im_purinbill".equals(mainEntity)){
                QFilter isnotVmiDomianFilter = new QFilter("biztype.domain", "<>", "6");
                QFilter virtualBillFilter = new QFilter("isvirtualbill", "=", Boolean.TRUE);
                QFilter isnotvirtualBillFilter = new QFilter("isvirtualbill", "=", Boolean.FALSE);
                QFilter vmiFilter = isnotVmiDomianFilter.and(isnotvirtualBillFilter);
                filter.and(vmiFilter.or(virtualBillFilter));
            }
            QFilter commonFilter = ArApXDBHelper.getPurInBillXDBFilter(mainEntity,coreBillTypeMap);
            filter.and(commonFilter);
            // Primary keys come back ordered by biztime and billno; each is cast to Long and
            // collected into a set.
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys(mainEntity, new QFilter[]{filter} , "biztime,billno", -1);
            mainBillIds = pks.stream().map(pk -> (Long) pk).collect(Collectors.toSet());
        }
        return mainBillIds;
    }

    /**
     * 根据配置获取对应的单据
     */
    public static String getOmInBillKey(){
        // Returns "im_mdc_omcmplinbill" when config mdcinbillkey is empty and "im_mdc_ominbill"
        // for any non-empty value; the configured text itself is never returned.
        String omInbillkey = StdConfig.get("mdcinbillkey");
        return EmptyUtils.isEmpty(omInbillkey) ? "im_mdc_omcmplinbill" : "im_mdc_ominbill";
    }

    /**
     * 调用存货接口核销回写
     */
    public static void invokeDisposeScmc(List<VerifyRecordVO> voList, List<Map<String, Object>> disposeList, SettleSchemeVO scheme) {
        // Inventory write-back with two paths. With the verify/inventory consistency switch on,
        // every dispose row gets one shared uniquekey from DB.genGlobalLongId and the list is
        // registered with ECServiceHelper. Settle registrations also carry business info built
        // from main bill ids, assistant bill ids and the scheme's record pks; unsettle ones do
        // not. With the switch off, the service is called directly in a new transaction, with
        // rollback and rethrow on failure.
        if(disposeList != null && disposeList.size() > 0) {
            boolean isSettle = scheme.isSettle();
            //先打印日志，方便错误信息回溯
            VerifyLogHelper.logInvokeScmcParam(disposeList, isSettle);
            if (ECServiceHelper.isVerifyImOpened()) {
                logger.info("apinvokeDisposeScmc-consistency-true");
                long uniqueKey = DB.genGlobalLongId();
                for(Map<String, Object> dispose : disposeList) {
                    dispose.put("uniquekey", uniqueKey);
                }
                CommonParam ecParam = new CommonParam();
                ecParam.put("disposeList", disposeList);
                // Ids are collected into sets, so a bill used by several records appears once in
                // the business info.
                Set<Long> mainIdList = voList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
                Set<Long> asstIdList = new HashSet<>(voList.size());
                for(VerifyRecordVO vr : voList){
                    List<VerifyRecordEntryVO> vrEntrys = vr.getVrEntrys();
                    Set<Long> asstIds = vrEntrys.stream() .map(SettleRecordEntryVO::getBillId).collect(Collectors.toSet());
                    asstIdList.addAll(asstIds);
                }
                List<Object> businessInfo = new ArrayList<>(voList.size());
                businessInfo.addAll(mainIdList);
                businessInfo.addAll(asstIdList);
                if(isSettle) {
                    List<Object> recordPks = scheme.getRecordPks();
                    businessInfo.addAll(recordPks);
                    ECServiceHelper.beginAndRegisterWithBusInfo("ap_verify", "ap_verify_wbpur", "fi", "ap",
                            "ApVerifyWBPurEC", ecParam, "",businessInfo);
                } else {
                    ECServiceHelper.beginAndRegister("ap_unverify", "ap_unverify_wbpur", "fi", "ap",
                            "ApUnVerifyWBPurEC", ecParam, "");
                }
            } else {
                logger.info("apinvokeDisposeScmc-consistency-false");
                try(TXHandle tx = TX.requiresNew("verifyinvokeScmc")){
                    try {
                        if(isSettle) {
                            DispatchServiceHelper.invokeBizService("scmc","im","InvService","APVerify", new Object[]{disposeList});
                        } else {
                            DispatchServiceHelper.invokeBizService("scmc","im","InvService","APUnVerify", new Object[]{disposeList});
                        }
                    } catch(Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }

        }
    }

    /**
     * 对协同供应商的单据调用采购云核销回写
     */
    public static void invokeDisposeScm(List<Map<String, Object>> disposeList, SettleSchemeVO scheme){
        // Runs only when the purchasing service reports isCQConfig true and config
        // fi_feature_wbsmcpur is not "false"; an absent config value lets it run. From a non-empty
        // list, it keeps only rows whose pk belongs to a bill with a collaborating supplier. Those
        // rows are stamped with one shared uniquekey and registered with ECServiceHelper together
        // with the settle flag.
        Boolean isCQConfig = (Boolean) DispatchServiceHelper.invokeBizService("scm","pur","IBillGenericService","isCQConfig", new Object[0]);
        if(!isCQConfig){
           return ;
        }
        if("false".equals(StdConfig.get("fi_feature_wbsmcpur"))){
            return ;
        }
        if(disposeList != null && disposeList.size() > 0) {
            boolean isSettle = scheme.isSettle();
            //先打印日志，方便错误信息回溯
            VerifyLogHelper.logInvokeScmcParam(disposeList, isSettle);
             // The entity name is taken from the first row and used for all pks, so every row is
             // expected to belong to the same entity.
             Object entity = disposeList.get(0).get("entity");
             Set<Object> pks = disposeList.stream().map(row -> row.get("pk")).collect(Collectors.toSet());
             List<Object> suppcollaPKs = QueryServiceHelper.queryPrimaryKeys(entity.toString(), new QFilter[]{
                     new QFilter("id", "in", pks),new QFilter("supplier.issuppcolla", "=", Boolean.TRUE)
             }, "", -1);
              // When no bill has a collaborating supplier, nothing is registered.
              if(ObjectUtils.isEmpty(suppcollaPKs)){
                  logger.info("apinvokeDisposeScm-suppcollaPKs-empty");
                  return ;
              }
             List<Map<String, Object>> disposeSuppcollaList = new ArrayList<>(8);
            for(Map<String, Object> row:disposeList){
                Object pk = row.get("pk");
                // Rows keep their original order; List.contains compares with equals, so the pk
                // types from the query and from the rows must agree.
                if(suppcollaPKs.contains(pk)){
                    disposeSuppcollaList.add(row);
                }
            }
            logger.info("apinvokeDisposeScm-consistency-true");
            long uniqueKey = DB.genGlobalLongId();
            for(Map<String, Object> dispose : disposeSuppcollaList) {
                dispose.put("uniquekey", uniqueKey);
            }
            CommonParam ecParam = new CommonParam();
            ecParam.put("isverify", isSettle);
            ecParam.put("disposelist", disposeSuppcollaList);
            if(isSettle) {
                ECServiceHelper.beginAndRegister("ap_verify", "ap_verify_wbsmcpur", "scm", "pur",
                        "IVerifyService", ecParam, "");
            } else {
                ECServiceHelper.beginAndRegister("ap_unverify", "ap_unverify_wbsmcpur", "scm", "pur",
                        "IVerifyService", ecParam, "");
            }
        }

    }

    /**
     * 单据核销成功后调用存货核算服务
     */
    public static void verifyInvokeCal(List<Object> verifyRecordPks) {
        // Hands saved verification record pks to cost accounting as PURWRITEOFF; a null or empty
        // list does nothing. With the cost consistency switch on, the pks are registered with
        // ECServiceHelper. Otherwise the records are loaded with the listed fields on the calling
        // thread, and a one-off task on a request-context thread pool makes the call.
        if (ObjectUtils.isEmpty(verifyRecordPks)) {
            return ;
        }
        if (ECServiceHelper.isVerifyCalOpened()) {
            logger.info("apverifyInvokeCal-consistency-true");
            CommonParam param = new CommonParam();
            param.put("verifyRecordPks", verifyRecordPks);
            ECServiceHelper.beginAndRegister("ap_verify", "ap_verify_invokecal", "fi", "ap",
                    "ApVerifyInvokeCalEC", param, "");
        } else {
            logger.info("apverifyInvokeCal-consistency-false");
            DynamicObject[] vrDatas = BusinessDataServiceHelper
                    .load("ap_verifyrecord",
                            "id,billid,verifyseq,billentryid,billtype,billno,verifyqty,billstatus,createtime,auditor,modifytime,auditdate,org,entry.e_billid,entry.e_billentryid,entry.e_billno,entry.e_billtype",
                            new QFilter[] { new QFilter("id", "in", verifyRecordPks) });
            // The task logs and stores the exception text without rethrowing, so the caller
            // returns without learning the outcome.
            ThreadPools.executeOnceIncludeRequestContext("invoke.apVerify", () -> {
                logger.info("ap-invoke fi-cal-CalBizService");
                // The failure log row is inserted before the call and switched to success
                // afterwards, so a row already exists if the call fails or never finishes.
                Object logPk = MserviceLogHelper.insertFailMsLog4VerifyCal("apverify-cal", new Object[] { "PURWRITEOFF", null, vrDatas });
                logger.info("ap-insertFailMsLog4VerifyCal success");
                try {
                    DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService", new Object[]{ "PURWRITEOFF", null, vrDatas });
                    logger.info("ap fi-cal-CalBizService success");
                    MserviceLogHelper.updateMserviceLogSuccess(logPk);
                } catch (Exception e) {
                    logger.info("ap CalBizService-exception");
                    logger.error(e);
                    MserviceLogHelper.updateExceptionInfo(logPk, e.toString());
                }
            });
        }
    }

    /**
     * 获取财务应付单查询字段
     */
    public static String getFinApSelector(){
        // Comma-separated field list for querying ap_finapbill, covering header, currency,
        // quotation, price, quantity, unverified amount and quantity, core bill, source entry,
        // unit conversion and material detail fields.
        return  "id,billno,bizdate,currency,basecurrency,asstacttype,asstact,quotation,exchangerate,e_pricetaxtotal,material,actprice,corebillno,corebillentryseq,measureunit,e_baseunit,e_materialversion,org.id,amount,e_baseunitqty,e_assistantattr,e_unitconvertrate,quantity,verifyquantity,actpricetax,e_amount,unverifyamount,unverifyquantity,verifyamount,e_unverifyamount,e_sourcebillentryid,ispresent,e_isallverify,billtypeid,spectype,configuredcode,tracknumber";
    }
    /**
     * 获取采购入库单查询字段
     */
    public static String getPurSelector(){
        // Comma-separated field list for querying purchase inbound bills: header, supplier and
        // currency fields, plus billentry fields for prices, quantities, unverified quantity, core
        // bill number and row, source entry and material details.
        return  "id,org,invscheme.transceivertype,billno,settlecurrency,currency,quotation,exchangerate,billtype,biztime,supplier,billentry.actualprice,billentry.actualtaxprice,billentry.id,billentry.material,billentry.qty,billentry.amount,billentry.ispresent,billentry.mainbillnumber,billentry.baseqty,billentry.unverifyqty,billentry.unit,billentry.baseunit,billentry.entrysettleorg,billentry.mainbillentryseq,billentry.srcbillentryid,billentry.mversion,billentry.material.masterid.modelnum,billentry.auxpty,billentry.configuredcode,billentry.tracknumber,billentry.invoicesupplier";
    }
}
