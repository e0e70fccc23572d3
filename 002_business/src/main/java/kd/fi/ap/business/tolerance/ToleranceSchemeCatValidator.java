/*
 * Decides, for each bill being operated on, which tolerance strategies it breaks. validate loads
 * every tolerance scheme and the source-bill values once. For each bill, catSchemes keeps the
 * schemes whose scope matches and whose control point names the operation, and within them the
 * scheme entries whose strategy control party is the bill's entity and whose condition the bill
 * meets. catSchemedetail then walks each strategy entry: it compares the bill with itself when
 * control and opposite party are the same, and with its upstream bills otherwise. It collects the
 * strategy name for every entry whose control value falls outside the bounds that isOver applies.
 * Hits are stamped with the scheme's control mode and name, and a FORBID hit cuts the search
 * short.
 */
package kd.fi.ap.business.tolerance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
  *  @Description:耐差方案分类服务     
 */
public class ToleranceSchemeCatValidator {
    /** 
     * @Description:  耐差校验
     * @param datas
     * @return 单据主键与命中的耐差策略信息    
     */ 
    public Map<Object,List<Map<String,String>>> validate(ExtendedDataEntity[] datas,String operateKey){
        // 查询所有耐差方案
       DynamicObject[] toleranceSchemes = ToleranceQueryUtil.queryToleranceSchemes();
        
        // With no scheme at all there is nothing to check, so an empty map is returned before any
        // source-bill query runs.
        if(EmptyUtils.isEmpty(toleranceSchemes)){
            return new HashMap<>();
        }
        // 查询当前耐差方案所关联的所有单据Id和值
        Map<String, BigDecimal> querySourceBills = ToleranceQueryUtil.querySourceBills(datas,toleranceSchemes);
        // 匹配耐差方案和耐差策略，并校验
        Map<Object,List<Map<String,String>>> result = new HashMap<>();
        // Only bills with at least one hit get a map entry, keyed by primary key; if two entities
        // share a key, the later list replaces the earlier one.
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            List<Map<String,String>> schemeList = catSchemes(bill,toleranceSchemes,querySourceBills,operateKey);
            if(schemeList != null && !schemeList.isEmpty()){
                result.put(bill.getPkValue(),schemeList);
            }
        }
        return result;
    }
    
    /** 
     * @Description: 耐差方案配置校验主流程     
     */
    private List<Map<String,String>> catSchemes(DynamicObject bill,DynamicObject[] toleranceSchemes,Map<String,BigDecimal> querySourceBills,String operateKey){
        // Results gather across every matching scheme and entry unless a FORBID hit returns early.
        List<Map<String,String>> schemeList = new ArrayList<>();
        for (int i = 0; i < toleranceSchemes.length; i++) {
            // 筛选出满足适用范围中的单据策略
            if(ToleranceAssignMatch.isMatchenScheme(bill, toleranceSchemes[i])){
                //耐差方案控制模式
                DynamicObject toleranceScheme = toleranceSchemes[i];
                // Read before the checks so it can be stamped on each hit message below.
                String controlMode = toleranceScheme.getString(ToleranceSchemeModel.HEAD_CONTROLMODE);
                String schemeName = toleranceScheme.getString(ToleranceSchemeModel.HEAD_NAME);
                // 耐差方案控制点
                if(checkControlPoint(toleranceScheme,operateKey)){
                    DynamicObjectCollection schemeDetails = toleranceScheme.getDynamicObjectCollection(ToleranceSchemeModel.ENTRYENTITY);
                    
                    // Each entry names one strategy; an entry is used only if that strategy's
                    // control party is the bill's own entity type and the entry's condition holds.
                    for (DynamicObject schemeDetail : schemeDetails) {
                        // 耐差方案分录 配置的控制方与当前单据标识校验是否匹配
                        if(checkControlParty(schemeDetail,bill)){//只有控制方不一样，head的控制点还有条件校验 可以独立控制
                            // 匹配条件
                            if(checkCondition(schemeDetail,bill)){
                                // 耐差方案分录 配置的耐差策略与当前单据的单据信息比对
                                List<Map<String,String>> stragtyList = catSchemedetail(schemeDetail,bill,querySourceBills);
                                if(stragtyList != null && stragtyList.size() > 0){
                                    for (Map<String, String> message : stragtyList) {
                                        // Every message from this entry gets the scheme's mode and
                                        // name, so callers can tell which scheme raised it.
                                        message.put("controlmode", controlMode);
                                        message.put("schemeName", schemeName);
                                    }
                                    // A FORBID scheme with any hit returns just this entry's
                                    // messages, dropping those gathered earlier and skipping the
                                    // remaining entries and schemes.
                                    if("FORBID".equals(controlMode)){
                                        return stragtyList;
                                    }
                                }
                                // For other modes, hits from all entries add up; an empty list
                                // adds nothing.
                                schemeList.addAll(stragtyList);
                            }
                            
                        }
                    }
                }
                
                
                
            }
            
        }
        return schemeList;
    }
    
    /** 
     * 耐差方案控制点校验
     */
    private Boolean checkControlPoint(DynamicObject toleranceScheme,String operateKey){
        String controlpoint = (String) toleranceScheme.get(ToleranceSchemeModel.HEAD_CONTROLPOINT);
        // Substring test, so a control point text that holds several operation keys matches any of
        // them.
        return controlpoint.contains(operateKey);
    }
    /** 
     * @Description: 根据实体标识和条件描述作为条件，本身为条件的，过滤掉fills
     */
    private boolean checkCondition(DynamicObject schemeDetail, DynamicObject bill){
        String controlParty = queryControlParty(schemeDetail);
        String condition = schemeDetail.getString(ToleranceSchemeModel.ENTRY_CONDITIONDESC);
        // An entry without a condition applies to every bill.
        if(EmptyUtils.isEmpty(condition)){
            return true;
        }else{
            // An unsaved bill (id 0) cannot be found by the id filter below, so it passes any
            // condition.
            if(bill.getLong("id") == 0){
                return true;
            }else{
                // The condition JSON becomes a filter on the control party entity; joined with the
                // bill's id, it asks whether this stored bill meets it, and any loaded row means
                // yes.
                QFilter conditionQFilter = buildQFilter(controlParty,condition);
                QFilter billQFilter = new QFilter("id", "=", bill.getPkValue());
                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(controlParty,new QFilter[]{conditionQFilter,billQFilter});
                if(map != null && map.size() > 0){
                    return true;
                }
            }
        }
        return false;
    }
    /** 耐差方案分录控制方 **/
    private String queryControlParty(DynamicObject schemeDetail){
        DynamicObject toleranceStrategy = schemeDetail.getDynamicObject(ToleranceSchemeModel.ENTRY_TOLERANCESTRATEGY);
        // The referenced control party's id is used as an entity key, since checkControlParty
        // compares it with the bill's entity name.
        String controlParty = toleranceStrategy.getDynamicObject(ToleranceStrategyModel.HEAD_CONTROLPARTY).getString("id");
        return controlParty;
    }
    /** 耐差策略分录控制方 **/
    private String queryControlPartyFromDetail(DynamicObject strategyDetail){
        String controlParty = strategyDetail.getDynamicObject(ToleranceStrategyModel.ENTRY_CONTROLPARTY).getString("id");
        return controlParty;
    }
    
    /** 耐差策略分录对照方**/
    private String queryOppositeParty(DynamicObject strategyDetail){
        String oppositeParty = strategyDetail.getDynamicObject(ToleranceStrategyModel.ENTRY_OPPOSITEPARTY).getString("id");
        return oppositeParty;
    }
    /** 耐差方案分录控制方是否和当前方案分类一致 **/
    private Boolean checkControlParty(DynamicObject schemeDetail, DynamicObject bill){
        // Matches on the head control party of the strategy linked from the scheme entry, not on
        // the strategy entry's own control party.
        return queryControlParty(schemeDetail).equals(bill.getDataEntityType().getName());
    }
    /** 耐差策略分录对照方标是否和当前方案分类一致 来源单或者核心单校验 **/
    private Boolean checkOppositeParty(DynamicObject strategyDetail, DynamicObject bill){
        String oppositeParty = strategyDetail.getDynamicObject(ToleranceStrategyModel.ENTRY_OPPOSITEPARTY).getString("id");
        // Upstream bills of this bill, grouped by key; the opposite party's id is looked for among
        // the keys.
        Map<String, HashSet<Long>> findSourceBills = BOTPHelper.findSourceBills(bill.getDataEntityType().getName(), (Long)bill.getLong("id"));
        String source = queryStrategySource(strategyDetail);
        
        // With upstream bills, a BOTP or CORE source requires the opposite party among them; with
        // none, only a CORE source passes. For example, source CORE with no upstream bill gives
        // true, and source BOTP with no upstream bill gives false.
        if(findSourceBills != null && findSourceBills.size() > 0){
            if(source.contains("BOTP") || source.contains("CORE")){
                return findSourceBills.containsKey(oppositeParty);
            }
        }else if(findSourceBills == null || findSourceBills.size() == 0){
            if(source.contains("CORE")){
                return true;
            }
        }
        
        return Boolean.FALSE;
    }
    private String queryStrategySource(DynamicObject strategyDetail){
        String source = strategyDetail.getString(ToleranceStrategyModel.ENTRY_SOURCE);
        return source;
    }
    /** 
     * @Description: 耐差方案分录对应耐差策略的逐条校验，返回超出耐差的策略信息
     */
    private List<Map<String,String>> catSchemedetail(DynamicObject schemeDetail, DynamicObject bill,Map<String,BigDecimal> querySourceBills){
        // The literal equals ENTRY_TOLERANCESTRATEGY.
        DynamicObject toleranceStrategy = schemeDetail.getDynamicObject("e_tolerancestrategy");
        DynamicObjectCollection strategyDetails = toleranceStrategy.getDynamicObjectCollection(ToleranceStrategyModel.STRATEGYENTRY);
        List<Map<String,String>> list = new ArrayList<>();
        for (DynamicObject strategyDetail : strategyDetails) {
            Map<String,String> message = new HashMap<>();
            // 耐差策略分录中对照方与当前单据标识符 （自己key = 自己key，或者 自己key = 查找的单据标识）
            boolean isSameParty = queryControlPartyFromDetail(strategyDetail).equals(queryOppositeParty(strategyDetail));
            if(isSameParty || checkOppositeParty(strategyDetail,bill)){
                String strategyName = toleranceStrategy.getString(ToleranceStrategyModel.HEAD_NAME);
                    // The upstream comparison needs preloaded source values, so it is skipped when
                    // the map is empty; the self comparison needs none. Each breached entry adds a
                    // message with the strategy name and writes a log record.
                    if((!querySourceBills.isEmpty() && !isSameParty && checkStrategydetail(schemeDetail, strategyDetail, bill, querySourceBills))
                            || (isSameParty && checkStrategydetailOfSelf(schemeDetail, strategyDetail, bill))){
                        message.put("strategyName", strategyName);
                        list.add(message);
                        ToleranceLog.getToleranceLog().insertToleranceLog(bill,strategyDetail,schemeDetail);
                    }
                }            
            
        }
        return list;
    }
    /** 
     * @Description: 耐差明细校验     
     */
    private Boolean checkStrategydetail(DynamicObject schemeDetail, DynamicObject strategyDetail, DynamicObject bill, Map<String,BigDecimal> sourceBillsMap){
        // The limit type and bounds come from the scheme entry, and the two formulas come from the
        // strategy entry.
        String toleranceLimit = schemeDetail.getString(ToleranceSchemeModel.ENTRY_TOLERANCELIMIT);
        BigDecimal upperLimit = schemeDetail.getBigDecimal(ToleranceSchemeModel.ENTRY_UPPERLIMIT);
        BigDecimal lowerLimit = schemeDetail.getBigDecimal(ToleranceSchemeModel.ENTRY_LOWERLIMIT);
        String controlParty = queryControlParty(schemeDetail);
        String oppositeParty = queryOppositeParty(strategyDetail);
        // 对象和字段
        String controlObjectDesc = strategyDetail.getString(ToleranceStrategyModel.ENTRY_CONTROLOBJECTDESC);
        String oppositeObjectDesc = strategyDetail.getString(ToleranceStrategyModel.ENTRY_OPPOSITEOBJECTDESC);
        // Head path: one control value for the whole bill is set against the sum over all its
        // upstream bills.
        if(FormulaUtil.isHead(controlParty,controlObjectDesc)){
            BigDecimal controlResult = FormulaUtil.execFormula(controlObjectDesc,bill);
            // 获取对照方表体字段代码
            List<String> fields = FormulaUtil.getFields(FormulaUtil.getExpression(oppositeObjectDesc));
            // 找寻源单Id
            Map<String,HashSet<Long>> findSourceBills = BOTPHelper.findSourceBills(controlParty, (Long)bill.getLong("id"));
            List<Long> sourcebillids = new ArrayList<>(10);
            // An empty result means no upstream bill, so the strategy is not breached; a null
            // result leaves the id list empty and the opposite value at zero.
            if(findSourceBills != null && findSourceBills.size() == 0){
                return Boolean.FALSE;
            }else if(findSourceBills != null){
                Collection<HashSet<Long>> sourceBillIds = findSourceBills.values();
                for (HashSet<Long> hashSet : sourceBillIds) {
                    sourcebillids.addAll(hashSet);
                }
            }
            
            // 计算结果
            BigDecimal oppositeResult = BigDecimal.ZERO;
            for (Long sourcebillid : sourcebillids) {
                Map<String,Object> varMap = new HashMap<>();
                for (String field : fields) {
                    // The key is the source id followed by the field name, e.g. id 1001 and field
                    // amount give 1001amount; fields with no value are skipped.
                    if(sourceBillsMap.get(sourcebillid+field) == null) continue;
                    varMap.put(field, sourceBillsMap.get(sourcebillid+field));
                }
                // Per-bill results are summed, e.g. two upstream bills yielding 40 and 60 give
                // 100; a bill with no known field adds nothing.
                if(!varMap.isEmpty()){
                    oppositeResult = oppositeResult.add(FormulaUtil.execFormula(oppositeObjectDesc,varMap));
                }
            }
            
            return  isOver(toleranceLimit, upperLimit, lowerLimit, controlResult, oppositeResult);
        }else{
            // Entry path: each row of the entry named by the control formula is checked against
            // its own linked source rows.
            String entryTypeName = FormulaUtil.getEntryTypeName(controlParty, controlObjectDesc);
            
            DynamicObjectCollection controlDetails = bill.getDynamicObjectCollection(entryTypeName);
            // 表体多行对应的下游单据行关联查询，找到id
            Long[] entryIds = controlDetails.stream().map(detail -> {
                return detail.getLong("id");
            }).toArray(Long[]::new);
            Map<Long,HashSet<Long>> idToSidMap = new HashMap<>();
            // 有些新增暂存没入库的，先找寻核心单据，多选下推只能源数据上找核心...
            Long billPk = bill.getLong("id");
            // Row links are looked up only for a saved bill; for id 0 the map stays empty and the
            // core-bill fallback below is used.
            if(billPk != 0){
                idToSidMap = ToleranceQueryUtil.loadSourceRowId(controlParty, entryTypeName, entryIds);
            }
            
            // 参与开关，能否用当前表体进行计算，还是得用核心单据上对应分录的数据
            boolean isCore = false;
            // Fallback: each row's core bill reference supplies the source row instead of a stored
            // link.
            if(idToSidMap == null || idToSidMap.size() == 0){
                for (DynamicObject controlDetail : controlDetails) {
                    List<String> fields = FormulaUtil.getFields(FormulaUtil.getExpression(oppositeObjectDesc));
                    List<String> matchFields = ToleranceQueryUtil.matchEntryFileds(oppositeParty, fields);
                    Long corebillid = controlDetail.getLong(SourcebillInfoEnum.valueOf(controlParty).getCorebillid());
                    String corebilltype = controlDetail.getString(SourcebillInfoEnum.valueOf(controlParty).getCorebilltype());
                    int corebillentryseq = controlDetail.getInt(SourcebillInfoEnum.valueOf(controlParty).getCorebillentryseq());
                    
                    // Any row lacking a core bill id, or with a sequence below 1, ends the whole
                    // check as not breached.
                    if(corebillentryseq < 1 || corebillid == 0 ){
                        return Boolean.FALSE;
                    }else{
                        QFilter[] filters = { 
                                new QFilter("id", "in", corebillid), 
                            };
                        // The core bill is queried for the first matched field, read here as the
                        // source row id, and the 1-based sequence picks the row, e.g. sequence 3
                        // reads index 2.
                        Long sourcebillentryid = (Long) QueryServiceHelper.query(corebilltype, matchFields.get(0), filters).get(corebillentryseq-1).get(0);
                        HashSet<Long> sidSet = new HashSet<>();
                        sidSet.add(sourcebillentryid);
                        idToSidMap.put(controlDetail.getLong("id"),sidSet);
                        // Marks that the links came from core bills, so the plain formula is used
                        // later.
                        isCore = true;
                    }
                }
            }
            
            for (DynamicObject controlDetail : controlDetails) {
                BigDecimal controlResult = FormulaUtil.execFormula(controlObjectDesc,controlDetail);
                List<String> fields = FormulaUtil.getFields(FormulaUtil.getExpression(oppositeObjectDesc));
                List<String> matchFields = ToleranceQueryUtil.matchEntryFileds(oppositeParty, fields);
                // remove Id
                matchFields.remove(0);
                Map<String,Object> varMap = new HashMap<>();
                HashSet<Long> hashSet = idToSidMap.get(controlDetail.getLong("id"));
                // Rows without a source link are skipped.
                if(hashSet == null) continue;
                // All linked source rows write into the same variable names, so with several rows
                // a later value replaces an earlier one instead of adding to it.
                for (Iterator<Long> iterator = hashSet.iterator(); iterator.hasNext();) {
                    Long next = iterator.next();
                    for (int i = 0; i < matchFields.size(); i++) {
                        String sourceBillskey = next + matchFields.get(i);
                        if(sourceBillsMap.get(sourceBillskey) == null)continue;
                        varMap.put(fields.get(i), sourceBillsMap.get(sourceBillskey));
                    }
                }
                // 计算结果
                BigDecimal oppositeResult = BigDecimal.ZERO;
                // Core-derived links and unsaved rows use the plain formula; saved rows go through
                // execFormulaSaved, which also receives the row, both parties and the bill.
                if(isCore ||  controlDetail.getLong("id") == 0){
                    oppositeResult = FormulaUtil.execFormula(oppositeObjectDesc,varMap);
                }else{
                    oppositeResult = FormulaUtil.execFormulaSaved(oppositeObjectDesc,varMap,controlDetail,controlParty,oppositeParty,bill);
                }
                
                
                // The first breaching row decides the result, and later rows are not checked.
                Boolean over = isOver(toleranceLimit, upperLimit, lowerLimit, controlResult, oppositeResult);
                if(over){
                    return over;
                }
            }
        }
        return Boolean.FALSE;
    }
    /** 
     * @Description: 自己 = 自己， 
     * 
     * 
     * 1.根据控制方查询改行表体/表头数据
     *     1.1 表头直接进行公式计算 
     *     1.2 表体按照行者进行公式计算
     * PS：改行子单据取不太合适，而且现在缺少子单据的引用匹配方案，后续子单据问题，做为一个子流程，主体流程只涉及主单据
     *     
     * 2.公式中的对照方对象表头表体信息进行公式计算
     * 
     * 3.根据耐差条目进行相应公式计算，最终得出结果，进行策略校验。只要有一个策略条目不满足，就算阻断，不让关闭
     */
    private Boolean checkStrategydetailOfSelf(DynamicObject schemeDetail, DynamicObject strategyDetail, DynamicObject bill){
        String toleranceLimit = schemeDetail.getString(ToleranceSchemeModel.ENTRY_TOLERANCELIMIT);
        BigDecimal upperLimit = schemeDetail.getBigDecimal(ToleranceSchemeModel.ENTRY_UPPERLIMIT);
        BigDecimal lowerLimit = schemeDetail.getBigDecimal(ToleranceSchemeModel.ENTRY_LOWERLIMIT);
        String controlParty = queryControlParty(schemeDetail);
        // 对象和字段
        String controlObjectDesc = strategyDetail.getString(ToleranceStrategyModel.ENTRY_CONTROLOBJECTDESC);
        String oppositeObjectDesc = strategyDetail.getString(ToleranceStrategyModel.ENTRY_OPPOSITEOBJECTDESC);
        // Both formulas run on the same object: the bill head, or each entry row in turn.
        if(FormulaUtil.isHead(controlParty,controlObjectDesc)){
            BigDecimal controlResult = FormulaUtil.execFormula(controlObjectDesc,bill);
            BigDecimal oppositeResult = FormulaUtil.execFormula(oppositeObjectDesc,bill);
            
            return  isOver(toleranceLimit, upperLimit, lowerLimit, controlResult, oppositeResult);
        }else{
            String entryTypeName = FormulaUtil.getEntryTypeName(controlParty, controlObjectDesc);
            
            DynamicObjectCollection controlDetails = bill.getDynamicObjectCollection(entryTypeName);
            for (DynamicObject controlDetail : controlDetails) {
                BigDecimal controlResult = FormulaUtil.execFormula(controlObjectDesc,controlDetail);
                BigDecimal oppositeResult = FormulaUtil.execFormula(oppositeObjectDesc,controlDetail);
                // The first breaching row returns true.
                Boolean over = isOver(toleranceLimit, upperLimit, lowerLimit, controlResult, oppositeResult);
                if(over){
                    return over;
                }
            }
            
            
        }
        
        return Boolean.FALSE;
    }
    /** 
     * @Description: 根据耐差类型，校验是否超过上、下限
     */
    private Boolean isOver(String toleranceLimit,BigDecimal upperLimit,BigDecimal lowerLimit,BigDecimal controlResult,BigDecimal oppositeResult){
        // Zero on both bounds means no tolerance is set, so nothing counts as over; a zero on only
        // one side leaves that side unchecked.
        if(upperLimit.compareTo(BigDecimal.ZERO) ==0 && lowerLimit.compareTo(BigDecimal.ZERO) ==0){
            return Boolean.FALSE;
        }
        switch (toleranceLimit) {
        // PER bounds are percentages of the opposite value, and dividing by 100 always terminates,
        // so the exact BigDecimal divide does not throw. For example, opposite 100 with upper 10
        // and lower 5 allows control values from 95 to 110; 120 or 90 is over.
        case "PER":
            if(upperLimit.compareTo(BigDecimal.ZERO) ==0){
                return oppositeResult.multiply(BigDecimal.ONE.subtract(lowerLimit.divide(new BigDecimal(100)))).compareTo(controlResult) > 0;
            }else if(lowerLimit.compareTo(BigDecimal.ZERO) ==0){
                return oppositeResult.multiply(upperLimit.divide(new BigDecimal(100)).add(BigDecimal.ONE)).compareTo(controlResult) < 0;
            }else{
                return oppositeResult.multiply(upperLimit.divide(new BigDecimal(100)).add(BigDecimal.ONE)).compareTo(controlResult) < 0
                          || oppositeResult.multiply(BigDecimal.ONE.subtract(lowerLimit.divide(new BigDecimal(100)))).compareTo(controlResult) > 0;
            }
        // NUM bounds are absolute amounts, e.g. opposite 100 with upper 3 and lower 2 allows
        // control values from 98 to 103.
        case "NUM":
            if(upperLimit.compareTo(BigDecimal.ZERO) ==0){
                return oppositeResult.subtract(lowerLimit).compareTo(controlResult) > 0;
            }else if(lowerLimit.compareTo(BigDecimal.ZERO) ==0){
                return oppositeResult.add(upperLimit).compareTo(controlResult) < 0;
            }else{
                return oppositeResult.add(upperLimit).compareTo(controlResult) < 0
                          || oppositeResult.subtract(lowerLimit).compareTo(controlResult) > 0;
            }
        }
        // A limit type other than PER or NUM never counts as over.
        return Boolean.FALSE;
    }
    
    /**
     * 转条件
     *  @param entityKey
     * @param filter
     * @return QFilter 
     */
    private QFilter buildQFilter(String entityKey, String filter) {
        // The stored condition is JSON for a CRCondition; its filter condition is built against
        // the entity's metadata, and buildFilter must run before getQFilter returns the result.
        CRCondition crCondition = (CRCondition) SerializationUtils.fromJsonString(filter, CRCondition.class);// 从String获取条件
        FilterCondition filterCondition = crCondition.getFilterCondition();// 获取页面完整条件 包括嵌套
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);// 根据父单据标识获取元数据对应的MetaData
        FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);// 实例化一个FilterBuilder 通过filterCondition获取到build对象
        filterBuilder.buildFilter();// 获取qFilter
        QFilter qFilter = filterBuilder.getQFilter();
        
        return qFilter;
    }
}
