/*
 * Matches purchase invoice entries against receipt bills of an entity chosen by a subclass,
 * sharing quantities out in base units. mainDataInit reads invoice entries that still have an
 * unrelated amount into MatchResult rows. For each row it converts the unmatched quantity into the
 * material's base unit and captures the scheme field values. loadMatchBill then gathers candidate
 * receipt entries, either through subclass filters plus price tolerance and scheme equalities or
 * from a user selection, and passes them to match. match uses up candidates in query order until
 * each invoice quantity is covered, then computes amounts, tax, differences and the source
 * purchase order. Unit records, conversion ratios and already claimed quantities are cached in
 * instance fields reused across calls, so mainDataInit must run before the loading methods on the
 * same instance.
 */
package kd.fi.ap.business.invoicematch.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.vo.MatchResult;
import kd.fi.ap.vo.MatchResultItem;
import kd.fi.ap.vo.MatchSchemeEntryVO;
import kd.fi.ap.vo.MatchSchemeVO;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.adjustexch.AdjustExchHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.adjexch.BillFieldMappingVO;

/**
 * description:采购发票匹配入库采购/物料入库
 *
 */
public abstract class AbstractInvMatchService {
    private static final Log logger = LogFactory.getLog(AbstractInvMatchService.class);

    /**
     * Unit records by id: base units from materials in invDyn2VO and invoice measure units loaded
     * in match, both read back through this one map.
     */
    Map<Long, DynamicObject> unitMap = new HashMap<>(2);
    /**
     * Measure-unit to base-unit ratios keyed by getCoefficientKey, so each material/unit/base-unit
     * triple is fetched from UnitConvertHelper once per instance.
     */
    Map<String, BigDecimal> coefficientMap = new HashMap<>(2);
    /**
     * Base quantity already claimed per receipt entry id, seeded from unfinished match records by
     * initMatchBaseQtyMap and raised by match after each allocation, so later invoice rows in the
     * same run see earlier claims.
     */
    Map<Long, BigDecimal> matchBaseQtyMap = new HashMap<>(2);
    /**
     * Set only when mainDataInit receives a scheme; invDyn2VO reads it to fill each result's
     * scheme map, and it keeps its value for later calls on this instance.
     */
    private MatchSchemeVO matchSchemeVO;

    /**
     * 采购发票初始化表头信息, 用于匹配入库单
     *
     * @param invoiceIds 采购发票id集合
     * @param matchSchemeVO 发票匹配方案对象
     * @return 发票匹配基础方案信息集合
     */
    public List<MatchResult> mainDataInit(List<Object> invoiceIds, MatchSchemeVO matchSchemeVO) {
        // Maps invoice fields onto match-record extension fields; handleExtField may remove
        // entries from this set before invDyn2VO copies values from it.
        Set<BillFieldMappingVO> fieldMapping = AdjustExchHelper.getBillFieldMapping("ap_invoice", "ap_matchinvoice");

        QFilter filter = new QFilter("id", "in", invoiceIds);
        // Invoices whose unrelated amount is zero are left out of matching.
        filter.and(new QFilter("unrelatedamt", "!=", 0));
        Set<String> invSelector = getInvSelectorStr(fieldMapping);

        // 方案条件，用于增设查询列, 默认列不变
        if (matchSchemeVO != null) {
            // The scheme is kept on the instance so invDyn2VO can record its field values; without
            // a scheme no extra columns are selected.
            this.matchSchemeVO = matchSchemeVO;
            addSchemeSelector(invSelector);
        }

        // Because entry fields are selected, the query yields one row per invoice entry, so each
        // MatchResult describes one entry with its header values repeated.
        DynamicObjectCollection invoiceColl = QueryServiceHelper.query("ap_invoice", String.join(",", invSelector), filter.toArray());
        List<MatchResult> matchResults = new ArrayList<>(invoiceColl.size());
        for (DynamicObject invoice : invoiceColl) {
            MatchResult result = invDyn2VO(invoice, fieldMapping);
            // invDyn2VO returns null when the entry's material cannot be loaded, which drops that
            // entry.
            if (!ObjectUtils.isEmpty(result)) {
                matchResults.add(result);
            }
        }
        return matchResults;
    }

    // 追加匹配方案字段到查询列
    private void addSchemeSelector(Set<String> invSelector) {
        for (MatchSchemeEntryVO matchSchemeEntry : matchSchemeVO.getMatchSchemeEntrys()) {
            invSelector.add(matchSchemeEntry.getMatchfield());
        }
    }

    // 构建查询字段
    private Set<String> getInvSelectorStr(Set<BillFieldMappingVO> fieldMapping) {
        Set<String> selectors = new HashSet(32);
        selectors.add("id");
        selectors.add("entry.id");
        selectors.add("entry.material");
        selectors.add("entry.e_materialversion");
        selectors.add("entry.spectype");
        selectors.add("entry.e_invname");
        selectors.add("entry.e_invunit");
        selectors.add("entry.measureunit");
        selectors.add("entry.quantity");
        selectors.add("entry.price");
        selectors.add("entry.taxrate");
        selectors.add("entry.e_taxclass");
        selectors.add("entry.discountmode");
        selectors.add("entry.discountrate");
        selectors.add("entry.discountamt");
        selectors.add("entry.e_amount");
        selectors.add("entry.e_tax");
        selectors.add("entry.e_pricetaxtotal");

        selectors.add("billno");
        selectors.add("buyername");
        selectors.add("asstactname");
        selectors.add("asstacttype");
        // The supplier is read through its master id and aliased so invDyn2VO can read it under
        // the plain name.
        selectors.add("receivablessupp.masterid as receivablessupp");
        selectors.add("org");
        selectors.add("currency");
        selectors.add("biztype");
        selectors.add("invoicetype");
        selectors.add("invoicetypef7");
        selectors.add("invoiceno");
        selectors.add("invoicecode");

        selectors.add("entry.e_unrelatedamt");
        selectors.add("entry.e_unmatchamt");
        // The unmatched quantity is what invDyn2VO converts into the base quantity to be matched.
        selectors.add("entry.e_unmatchqty");

        // Extension fields are added last, so mappings whose source column is already listed here
        // are dropped rather than selected twice.
        handleExtField(fieldMapping, selectors, false);
        return selectors;
    }

    // 组装初始化数据结果
    private MatchResult invDyn2VO(DynamicObject invoice, Set<BillFieldMappingVO> fieldMapping) {
        MatchResult result = MatchResult.New();
        result.setInvPk(invoice.getLong("id"));
        result.setInvEntryPk(invoice.getLong("entry.id"));
        result.setBillno(invoice.getString("billno"));
        result.setAsstactname(invoice.getString("asstactname"));
        result.setBuyername(invoice.getString("buyername"));
        result.setAsstacttype(invoice.getString("asstacttype"));
        result.setAsstactId(invoice.getLong("receivablessupp"));
        result.setOrgId(invoice.getLong("org"));
        result.setCurrencyId(invoice.getLong("currency"));
        result.setBiztype(invoice.getString("biztype"));

        // The bill type is the receipt entity the subclass matches against, not the invoice
        // entity.
        result.setBilltype(getMatchBillEntity());

        result.setInvoicetype(invoice.getString("invoicetype"));
        result.setInvoicetypeId(invoice.getLong("invoicetypef7"));
        result.setInvoiceno(invoice.getString("invoiceno"));
        result.setInvoicecode(invoice.getString("invoicecode"));

        result.setMaterialId(invoice.getLong("entry.material"));
        result.setMaterialversion(invoice.getString("entry.e_materialversion"));
        result.setSpectype(invoice.getString("entry.spectype"));
        result.setInvname(invoice.getString("entry.e_invname"));
        result.setInvunit(invoice.getString("entry.e_invunit"));

        result.setMeasureunit(invoice.getLong("entry.measureunit"));
        result.setQuantity(invoice.getBigDecimal("entry.quantity"));
        result.setPrice(invoice.getBigDecimal("entry.price"));
        result.setTaxrate(invoice.getBigDecimal("entry.taxrate"));
        result.setTaxclass(invoice.getLong("entry.e_taxclass"));
        result.setDiscountmode(invoice.getString("entry.discountmode"));
        result.setDiscountrate(invoice.getBigDecimal("entry.discountrate"));
        result.setDiscountamt(invoice.getBigDecimal("entry.discountamt"));
        result.setAmount(invoice.getBigDecimal("entry.e_amount"));
        result.setTax(invoice.getBigDecimal("entry.e_tax"));
        result.setPricetaxtotal(invoice.getBigDecimal("entry.e_pricetaxtotal"));

        // 记录匹配方案字段值
        if (matchSchemeVO != null) {
            Map<String, Object> schemeMap = result.getSchemeMap();
            List<MatchSchemeEntryVO> matchSchemeEntrys = matchSchemeVO.getMatchSchemeEntrys();
            for (MatchSchemeEntryVO matchSchemeEntry : matchSchemeEntrys) {
                // The values captured here become equality values on the receipt's mapped fields
                // in getMatchSchemeFilter.
                schemeMap.put(matchSchemeEntry.getMatchfield(), invoice.get(matchSchemeEntry.getMatchfield()));
            }
        }

        // 扩展字段
        if (!fieldMapping.isEmpty()) {
            for (BillFieldMappingVO mappingVO : fieldMapping) {
                String srcField = mappingVO.getSrcField();
                String srcFieldSite = mappingVO.getSrcFieldSite();
                // Fields on other entities are read through a site-prefixed path, the same way
                // handleExtField added them to the query.
                if (!"ap_invoice".equals(srcFieldSite)) {
                    srcField = srcFieldSite + '.' + srcField;
                }
                result.getExtMap().put(mappingVO.getTargetField(), invoice.get(srcField));
            }
        }

        Long materialId = result.getMaterialId();
        // A material missing from the cache makes the entry unmatchable, and mainDataInit drops
        // it.
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "baseunit");
        if (ObjectUtils.isEmpty(material)) {
            return null;
        }
        DynamicObject baseunit = material.getDynamicObject("baseunit");
        result.setBaseunit(baseunit.getLong("id"));
        // The base unit record is cached so match can reuse it when an invoice measure unit id
        // equals a base unit id.
        unitMap.put(result.getBaseunit(), baseunit);
        String key = getCoefficientKey(materialId, result.getMeasureunit(), result.getBaseunit());
        // 计量单位与基本单位比值
        BigDecimal coefficient = coefficientMap.get(key);
        // The ratio is fetched on first use of a key such as 1001_7_3 and read from coefficientMap
        // afterwards.
        if (coefficient == null) {
            coefficient = UnitConvertHelper.getUnitRateConv(materialId, result.getMeasureunit(), result.getBaseunit());
            coefficientMap.put(key, coefficient);
        }
        // 发票分录只匹配未匹配数量
        BigDecimal baseunitqty = UnitConvertHelper.getBaseunitqty(invoice.getBigDecimal("entry.e_unmatchqty"), coefficient, baseunit);

        // The entry's still unmatched quantity, converted with the ratio and the base unit record,
        // is the base quantity match shares out, so a partly matched entry offers only its
        // remainder.
        result.setBaseqty(baseunitqty);
        return result;
    }

    /**
     * 采购入库加载单据: 获取采购入库单列表-->执行匹配-->提取结果
     *
     * @param matchResults 匹配数据基础信息列表
     * @param matchSchemeVO 匹配方案信息对象
     *
     * @return 实际匹配的明细信息集合
     */
    public List<MatchResult> loadMatchBill(List<MatchResult> matchResults, MatchSchemeVO matchSchemeVO) {
        // Mappings run from the receipt entity onto the match record; the same set serves every
        // result's query and item conversion.
        Set<BillFieldMappingVO> fieldMapping = AdjustExchHelper.getBillFieldMapping(getMatchBillEntity(), "ap_matchinvoice");
        for (MatchResult matchResult : matchResults) {
            matchResult.setMatchschemeId(matchSchemeVO.getSchemePK());

            List<MatchResultItem> items = matchResult.getItems();
            // 查询构造
            QFilter schemeFilter = getMatchSchemeFilter(matchResult, matchSchemeVO);
            // Candidates are ordered by business time in the scheme's direction, which decides
            // which receipts match uses up first.
            String orderBys = "biztime " + matchSchemeVO.getTimeorder();
            StringBuilder builder =new StringBuilder("MatchFilter:");
            builder.append(schemeFilter);
            logger.info(builder.toString());

            // Each invoice entry gets its own candidate query, and the rows are appended to the
            // result's existing item list.
            DynamicObjectCollection billColl = QueryServiceHelper.query(getMatchBillEntity(), getMatchSelectorStr(fieldMapping), new QFilter[] {schemeFilter},
                orderBys);
            handleMatchItems(billColl, items, fieldMapping);
        }
        // All results are matched together, so claims recorded in matchBaseQtyMap by one invoice
        // entry reduce what later entries can take.
        return match(matchResults);
    }

    // 执行匹配动作, 包括绑定明细余量的 获取,计算,清空余量  计量单位换算
    public List<MatchResult> match(List<MatchResult> matchResults) {
        Map<Object, Long> orderIdMap = new HashMap<>(2);
        // Amount precision comes from the first result's currency and is applied to every result;
        // an empty list fails at get(0).
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(matchResults.get(0).getCurrencyId(), "bd_currency", "amtprecision");
        int precision = currency.getInt("amtprecision");

        for (MatchResult matchResult : matchResults) {
            BigDecimal invPrice = matchResult.getPrice();
            Long unitId = matchResult.getMeasureunit();
            // The invoice entry's measure unit record is passed to getUnitQty when a partial base
            // quantity is converted back to a receipt quantity.
            DynamicObject unit = unitMap.get(unitId);
            if (unit == null) {
                unit = BusinessDataServiceHelper.loadSingleFromCache(unitId, "bd_measureunits", "precisionaccount,precision");
                unitMap.put(unitId, unit);
            }

            // Remaining invoice base quantity to share out; it shrinks as items are used up.
            BigDecimal baseqty = matchResult.getBaseqty();

            List<MatchResultItem> items = matchResult.getItems();
            BigDecimal matchAmt = BigDecimal.ZERO;
            BigDecimal matchTax = BigDecimal.ZERO;
            BigDecimal matchBaseQty = BigDecimal.ZERO;
            Iterator<MatchResultItem> iterator = items.iterator();
            // Only items that receive an allocation are kept, and they replace the result's item
            // list after the loop.
            List<MatchResultItem> matchItems = new ArrayList<>(1);
            while (iterator.hasNext()) {
                MatchResultItem item = iterator.next();
                Long entryId = (Long) item.getEntryId();
                // Once the invoice quantity is used up, the remaining candidates are left out.
                if (baseqty.signum() == 0) {
                    break;
                }
                // A receipt whose base quantity sign differs from the invoice's, such as a
                // negative return against a positive invoice, is skipped.
                if (baseqty.signum() != item.getBaseqty().signum()) {
                    logger.info("Match SignumDiff:" + item.getBillno() + item.getBaseqty());
                    continue;
                }
                BigDecimal remainjoinpricebaseqty = item.getUninvoicedbaseqty();
                // 入库余量减去其他未完成匹配记录已占用的基本数量
                BigDecimal matchedMapBaseQty = initMatchBaseQtyMap(matchResult).get(entryId);
                boolean isRecalculate = false;
                if (matchedMapBaseQty != null) {
                    // Compared by absolute value so negative quantities work too: uninvoiced 5
                    // with 5 claimed is skipped, while uninvoiced 8 with 5 claimed leaves 3.
                    if (remainjoinpricebaseqty.abs().compareTo(matchedMapBaseQty.abs()) <= 0) {
                        logger.info("Match ResultRecordUsed:" + item.getBillno());
                        continue;
                    }
                    remainjoinpricebaseqty = remainjoinpricebaseqty.subtract(matchedMapBaseQty);
                    // Marks the remainder as reduced, which forces the quantity below to be
                    // converted rather than copied.
                    isRecalculate = true;
                    logger.info("Match ResultRecordUsed:" + item.getBillno() + remainjoinpricebaseqty);
                }

                logger.info("Match KeyInfo:" + item.getBillno() + "收票单剩余基本数量：" + matchResult.getBillno() + baseqty + "未开票基本数量：" + remainjoinpricebaseqty);
                // When the invoice needs more than this receipt offers, the receipt is taken
                // whole; otherwise the invoice's remainder is taken. With invoice 10 and receipts
                // of 6 then 8, the first gives 6 leaving 4, the second gives 4 leaving 0, and the
                // next pass breaks.
                boolean isAllMatch = baseqty.abs().compareTo(remainjoinpricebaseqty.abs()) > 0;
                BigDecimal curMatchBaseQty = isAllMatch ? remainjoinpricebaseqty : baseqty;
                baseqty = baseqty.subtract(curMatchBaseQty);
                matchBaseQty = matchBaseQty.add(curMatchBaseQty);
                item.setCurbaseqty(curMatchBaseQty);

                // The ratio for the receipt's unit is cached under the same key format as the
                // invoice's.
                String key = getCoefficientKey(item.getMaterialId(), item.getUnitId(), item.getBaseunitId());
                // 计量单位与基本单位比值
                BigDecimal coefficient = coefficientMap.get(key);
                if (coefficient == null) {
                    coefficient = UnitConvertHelper.getUnitRateConv(item.getMaterialId(), item.getUnitId(), item.getBaseunitId());
                    coefficientMap.put(key, coefficient);
                }

                // 剩余基本数量以剩余数量是否小于基本数量差值判断, 全匹配, 使用数量一致
                BigDecimal curqty = isAllMatch && !isRecalculate ? item.getUninvoicedqty() : UnitConvertHelper.getUnitQty(curMatchBaseQty, coefficient, unit);

                // On a whole, unreduced take the receipt's own uninvoiced quantity is used
                // directly, avoiding conversion round-off; otherwise the allocated base quantity
                // is converted with the receipt ratio and the invoice measure unit record.
                item.setCurqty(curqty);
                // 按照税率计算金额、税额、价税合计
                BigDecimal curMatchAmt = curqty.multiply(item.getPrice()).setScale(precision, 4);
                matchAmt = matchAmt.add(curMatchAmt);
                // Tax treats the rate as a percentage: amount 200.00 at rate 13 gives 26.00.
                BigDecimal curMatchTax = curMatchAmt.multiply(item.getTaxrate()).divide(new BigDecimal(100), precision, 4);
                matchTax = matchTax.add(curMatchTax);

                item.setCuramt(curMatchAmt);
                item.setCurtax(curMatchTax);
                item.setCuramtandtax(curMatchAmt.add(curMatchTax));
                // A positive difference means the receipt price is above the invoice price.
                item.setPricediff(item.getPrice().subtract(invPrice));
                // The map keeps a running total per entry, so a claim of 3 on top of 5 already
                // claimed is stored as 8.
                if (matchedMapBaseQty != null) {
                    curMatchBaseQty = matchedMapBaseQty.add(curMatchBaseQty);
                }
                matchBaseQtyMap.put(entryId, curMatchBaseQty);

                matchItems.add(item);
            }
            matchResult.setItems(matchItems);

            // Differences are invoice totals minus matched totals; the price-and-tax difference is
            // the sum of the two.
            matchResult.setAmountdiff(matchResult.getAmount().subtract(matchAmt));
            matchResult.setTaxdiff(matchResult.getTax().subtract(matchTax));
            matchResult.setPricetaxtotaldiff(matchResult.getAmountdiff().add(matchResult.getTaxdiff()));

            // A non-zero remainder means receipts ran out before the invoice entry was covered.
            if (baseqty.signum() != 0) {
                matchResult.setLogmsg(ResManager.loadKDString("没有可匹配的数据。", "AbstractInvMatchService_0", "fi-ap-business", new Object[0]));
            }
            // When nothing was allocated, this message replaces the one set above.
            if (matchBaseQty.signum() == 0) {
                matchResult.setLogmsg(ResManager.loadKDString("发票未匹配完成。", "AbstractInvMatchService_1", "fi-ap-business", new Object[0]));
            }

            // 查找匹配单据的来源采购订单
            Set<Object> matchBillIdSet = items.stream().map(MatchResultItem::getBillId).collect(Collectors.toSet());
            // Source bills are traced from the items loaded before matching, not only the kept
            // ones; orderIdMap spans all results, so each receipt is traced once.
            for (Object matchBillId : matchBillIdSet) {
                if (orderIdMap.get(matchBillId) != null) {
                    continue;
                }

                Set<Long> souBillIds = BOTPHelper.findSouBillIds(getMatchBillEntity(), (Long) matchBillId, "pm_purorderbill");
                if (!souBillIds.isEmpty()) {
                    // When a receipt traces to several purchase orders, only the one the set's
                    // iterator yields first is recorded.
                    Long orderId = souBillIds.iterator().next();
                    orderIdMap.put(matchBillId, orderId);
                }
            }
        }

        // Order numbers for all traced orders are fetched in one query after the loop.
        DynamicObjectCollection orderBills = QueryServiceHelper.query("pm_purorderbill", "id,billno", new QFilter[] {new QFilter("id", "in", orderIdMap.values())});
        Map<Long, String> orderBillMap = orderBills.stream().collect(Collectors.toMap((orderBill) -> {
            return orderBill.getLong("id");
        }, (orderBill) -> {
            return orderBill.getString("billno");
        }));
        // Every kept item whose receipt traced to an order gets that order's id and number.
        for (MatchResult matchResult : matchResults) {
            List<MatchResultItem> items = matchResult.getItems();
            for (MatchResultItem item : items) {
                Object billId = item.getBillId();
                Long orderId = orderIdMap.get(billId);
                if (EmptyUtils.isNotEmpty(orderId)) {
                    item.setOrderId(orderId);
                    item.setOrderbillno(orderBillMap.get(orderId));
                }
            }
        }
        return matchResults;
    }

    /**
     * 首次调用时汇总其他未完成匹配记录(排除当前记录)按入库明细id累计的基本数量, 之后直接返回已缓存的结果
     */
    public Map<Long, BigDecimal> initMatchBaseQtyMap(MatchResult matchResult) {
        // The map is loaded only while empty; once it holds entries, from the query or from match,
        // it is returned as is, so the excluded record id is the one passed on the loading call.
        if (!matchBaseQtyMap.isEmpty()) {
            return matchBaseQtyMap;
        }
        logger.info("initMatchBaseQtyMap:" + matchResult.getMatchResultPk());
        // Reads each unfinished match record's sub-entry rows, one row per claimed receipt entry,
        // leaving out the given record.
        DynamicObjectCollection matchColl = QueryServiceHelper.query("ap_matchinvoice",
            "id,entry.subentry.stockentryid stockentryid,entry.subentry.curbaseqty curbaseqty",
            new QFilter[] {new QFilter("ismatched", "=", false),
                new QFilter("id", "!=", matchResult.getMatchResultPk())});
        // Rows for the same receipt entry are summed, so claims of 2 and 3 give 5.
        for (DynamicObject matchRecord : matchColl) {
            long stockentryid = matchRecord.getLong("stockentryid");
            BigDecimal curbaseqty = matchRecord.getBigDecimal("curbaseqty");
            BigDecimal v = matchBaseQtyMap.get(stockentryid);
            if (v != null) {
                curbaseqty = curbaseqty.add(v);
            }
            matchBaseQtyMap.put(stockentryid, curbaseqty);
        }
        return matchBaseQtyMap;
    }

    // 换算系数缓存键
    protected String getCoefficientKey(Long materialId, Long unitId, Long baseunitId) {
        // Key format is material_unit_baseunit; a null id becomes the text null in the key.
        return materialId + "_" + unitId + "_" + baseunitId;
    }

    /**
     * 获取匹配单据的查询列
     */
    private String getMatchSelectorStr(Set<BillFieldMappingVO> fieldMapping) {
        // Base columns shared by all receipt entities; the subclass adds its own through
        // getMatchSelector, then extension fields follow.
        Set<String> selectors = new HashSet(32);
        selectors.add("id");
        selectors.add("org");
        selectors.add("billno");
        getMatchSelector(selectors);
        handleExtField(fieldMapping, selectors, true);
        return String.join(",", selectors);
    }

    // 子类追加查询列
    protected abstract void getMatchSelector(Set<String> selectors);

    /**
     * 处理扩展字段: 已存在于查询列的字段从映射中移除, 其余按字段所在实体拼接后加入查询列
     */
    protected void handleExtField(Set<BillFieldMappingVO> fieldMapping, Set<String> selectors, boolean isSub) {
        // An empty mapping set leaves the selector list unchanged.
        if (fieldMapping.isEmpty()) {
            return;
        }
        Iterator<BillFieldMappingVO> iterator = fieldMapping.iterator();
        while (iterator.hasNext()) {
            BillFieldMappingVO mappingVO = iterator.next();
            String srcField = mappingVO.getSrcField();
            String srcFieldSite = mappingVO.getSrcFieldSite();
            // A mapping whose bare source field is already selected is removed from the mapping
            // set itself, so the conversion methods that walk the set afterwards no longer copy
            // that field into the extension map.
            if (selectors.contains(srcField)) {
                iterator.remove();
                continue;
            }
            // isSub makes the receipt entity the home entity; otherwise the invoice is. Fields
            // sited elsewhere get a prefix, so field f on site s is selected as s.f.
            String ENTITY_INVOICEMATCH = isSub ? getMatchBillEntity() : "ap_invoice";
            if (!ENTITY_INVOICEMATCH.equals(srcFieldSite)) {
                srcField = srcFieldSite + '.' + srcField;
            }
            selectors.add(srcField);
        }
    }

    // 提取填充入库单方法
    private void handleMatchItems(DynamicObjectCollection billColl, List<MatchResultItem> items, Set<BillFieldMappingVO> fieldMapping) {
        // Each row becomes one item appended in query order, which is the order match uses them
        // up.
        for (DynamicObject bill : billColl) {
            MatchResultItem item = matchBill2Vo(bill, fieldMapping);
            items.add(item);
        }
    }

    /**
     * 将匹配单据数据转换为匹配明细
     */
    protected MatchResultItem matchBill2Vo(DynamicObject bill, Set<BillFieldMappingVO> fieldMapping) {
        // The base version sets only identity and extension values on the item.
        MatchResultItem item = new MatchResultItem();
        item.setBillEntity(getMatchBillEntity());
        item.setBillId(bill.getLong("id"));
        item.setBillno(bill.getString("billno"));
        // 扩展字段
        if (!fieldMapping.isEmpty()) {
            for (BillFieldMappingVO mappingVO : fieldMapping) {
                String srcField = mappingVO.getSrcField();
                String srcFieldSite = mappingVO.getSrcFieldSite();
                // Prefixing mirrors handleExtField with isSub true, so the read key matches the
                // selected column.
                if (!getMatchBillEntity().equals(srcFieldSite)) {
                    srcField = srcFieldSite + '.' + srcField;
                }
                item.getExtSubMap().put(mappingVO.getTargetField(), bill.get(srcField));
            }
        }
        return item;
    }

    /**
     * 构建匹配方案过滤条件: 默认条件、单价容差及方案字段
     */
    protected QFilter getMatchSchemeFilter(MatchResult item, MatchSchemeVO matchSchemeVO) {
        // Starts from receipts in status C that pass the subclass filter for this invoice entry.
        QFilter filter = getDefaultFilter(item);

        BigDecimal price = item.getPrice();
        BigDecimal pricetolerance = matchSchemeVO.getPricetolerance();
        // Zero tolerance requires an exact price; a positive tolerance allows a band, so price 10
        // with tolerance 0.5 accepts 9.5 to 10.5; a negative tolerance adds no price condition.
        if (pricetolerance.signum() == 0) {
            filter.and(new QFilter("billentry.price", "=", price));
        } else if (pricetolerance.signum() > 0) {
            filter.and(new QFilter("billentry.price", "<=", price.add(pricetolerance)));
            // 浮动价差
            filter.and(new QFilter("billentry.price", ">=", price.subtract(pricetolerance)));
        }
        // 过滤方案
        List<MatchSchemeEntryVO> matchSchemeEntrys = matchSchemeVO.getMatchSchemeEntrys();
        Map<String, Object> schemeMap = item.getSchemeMap();
        // Each scheme entry requires the receipt's mapped field to equal the invoice value
        // invDyn2VO stored in the scheme map.
        for (MatchSchemeEntryVO matchSchemeEntryVO : matchSchemeEntrys) {
            filter.and(new QFilter(matchSchemeEntryVO.getMappingfield(), "=", schemeMap.get(matchSchemeEntryVO.getMatchfield())));
        }
        return filter;
    }

    // 构建默认过滤条件
    protected QFilter getDefaultFilter(MatchResult matchResult) {
        QFilter filter = new QFilter("billstatus", "=", "C");
        return filter.and(getMatchBillFilter(matchResult));
    } 

    // 不同的数据查询filter
    protected abstract QFilter getMatchBillFilter(MatchResult matchResult);

    /**
     * 手工加载单据
     *
     * @param result 发票待匹配数据
     * @param selectIds 选择的待匹配数据id 
     * @param selectEntryIds 待匹配数据的明细id 
     * @return 实际匹配的明细信息集合
     */
    public MatchResult loadMatchBill(MatchResult result, Set<Object> selectIds, Set<Object> selectEntryIds) {
        Set<BillFieldMappingVO> fieldMapping = AdjustExchHelper.getBillFieldMapping(getMatchBillEntity(), "ap_matchinvoice");

        // Restricted to the selected bills and, within them, the selected entries.
        QFilter filter = new QFilter("id", "in", selectIds);
        filter.and(new QFilter("billentry.id", "in", selectEntryIds));
        List<MatchResultItem> items = result.getItems();
        // Newest receipts come first, so match uses them up before older ones.
        DynamicObjectCollection billColl = QueryServiceHelper.query(getMatchBillEntity(), getMatchSelectorStr(fieldMapping), filter.toArray(), "biztime desc");
        // Loaded rows are appended to the result's items; the next step removes every item whose
        // material differs from the invoice's.
        handleMatchItems(billColl, items, fieldMapping);
        // 手工绑定 物料不一样 以发票的物料为准
        items.removeIf(item -> !result.getMaterialId().equals(item.getMaterialId()));

        // The single result goes through the same allocation as the automatic path, including the
        // claims in matchBaseQtyMap.
        List<MatchResult> list = new ArrayList<>(1);
        list.add(result);
        List<MatchResult> matchResults = match(list);
        return matchResults.get(0);
    }

    // 配置入库对象
    protected abstract String getMatchBillEntity();

}
