/*
 * Converts invoice-match data between forms. Both convertMatchSchemeToVO overloads produce a
 * MatchSchemeVO from a stored "ap_matchscheme" record: they copy its header fields and its
 * condition entries, but leave out the organization, supplier and material conditions.
 * convertVO2Dyn turns flat MatchResult rows into new, unsaved "ap_matchinvoice" bills. It groups
 * the rows by invoice key and builds a bill only for an invoice whose rows are all fully matched.
 * Each bill gets one entry per result row and, under each entry, one subentry per matched item.
 */
package kd.fi.ap.business.invoicematch.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.vo.MatchResult;
import kd.fi.ap.vo.MatchResultItem;
import kd.fi.ap.vo.MatchSchemeEntryVO;
import kd.fi.ap.vo.MatchSchemeVO;

public class MatchSchemeConverter {

    //根据匹配方案主键创建新的VO对象
    public static MatchSchemeVO convertMatchSchemeToVO(Long matchSchemeId) {
        // Loads the complete scheme record by primary key and hands it to the overload below. That
        // overload reads fields from the record directly, so the id is expected to point to an
        // existing scheme.
        DynamicObject matchScheme = BusinessDataServiceHelper.loadSingle(matchSchemeId, "ap_matchscheme");
        return convertMatchSchemeToVO(matchScheme);
    }

    //根据匹配方案单据创建新的VO对象
    public static MatchSchemeVO convertMatchSchemeToVO(DynamicObject matchScheme) {
        MatchSchemeVO matchSchemeVO = new MatchSchemeVO();
        matchSchemeVO.setSchemePK(matchScheme.getLong("id"));
        matchSchemeVO.setCreateOrg(matchScheme.getDynamicObject("createorg"));
        matchSchemeVO.setNumber(matchScheme.getString("number"));//单据编号
        matchSchemeVO.setName(matchScheme.getString("name"));//方案名称
        matchSchemeVO.setUseOrg(matchScheme.getDynamicObject("useorg"));//使用组织
        matchSchemeVO.setCtrlstrategy(matchScheme.getString("ctrlstrategy"));//控制策略
        matchSchemeVO.setApplicability(matchScheme.getString("applicability_tag"));//适用性
        matchSchemeVO.setRemark(matchScheme.getString("remark"));//备注

        matchSchemeVO.setBiztype(matchScheme.getString("biztype"));//业务类型
        matchSchemeVO.setTimeorder(matchScheme.getString("timeorder"));//业务时序

        matchSchemeVO.setMatchmode(matchScheme.getString("matchmode"));//匹配方式
        matchSchemeVO.setMatchrule(matchScheme.getString("matchrule"));//匹配规则

        matchSchemeVO.setMatchtype(matchScheme.getString("matchtype"));

        matchSchemeVO.setPricetolerance(matchScheme.getBigDecimal("pricetolerance"));//单价公差
        matchSchemeVO.setTaxtolerance(matchScheme.getBigDecimal("taxtolerance"));//税额公差
        matchSchemeVO.setAmttolerance(matchScheme.getBigDecimal("amttolerance"));//金额公差
        matchSchemeVO.setPricetaxtolerance(matchScheme.getBigDecimal("pricetaxtolerance"));//价税合计公差

        //是否允许一张发票对多张钩稽单
        matchSchemeVO.setIsmultiple(matchScheme.getBoolean("ismultiple"));


        // The capacity of 8 is only a starting size and the list grows as needed. Kept entries
        // stay in their stored order.
        List<MatchSchemeEntryVO> entryVoList = new ArrayList<>(8); //匹配条件明细
        DynamicObjectCollection entryCol = matchScheme.getDynamicObjectCollection("entry");
        for (DynamicObject entryInfo : entryCol) {
            String matchfield = entryInfo.getString("matchfield");
            // Each key is compared as a whole string, so only these exact three keys are dropped.
            // For example, entries [org, receivablessupp, entry.material, X] give a list holding
            // only X. Code that reads getMatchSchemeEntrys never sees these three conditions.
            if("org".equals(matchfield)||"receivablessupp".equals(matchfield)||"entry.material".equals(matchfield)){
                continue;//跳过组织、供应商、物料条件
            }

            MatchSchemeEntryVO matchSchemeEntryVO = new MatchSchemeEntryVO();
            matchSchemeEntryVO.setIsforce(entryInfo.getBoolean("isforce"));//是否强匹配
            matchSchemeEntryVO.setIspreset(entryInfo.getBoolean("ispreset"));//是否预置条件
            matchSchemeEntryVO.setMappingfield(entryInfo.getString("mappingfield"));//映射条件
            matchSchemeEntryVO.setMatchfield(matchfield);//匹配条件
            entryVoList.add(matchSchemeEntryVO);
        }
        // The list is set even when it is empty, for example when the scheme has only the three
        // skipped conditions.
        matchSchemeVO.setMatchSchemeEntrys(entryVoList);

        return matchSchemeVO;
    }

    /**
     * Returns one new, unsaved bill per fully matched invoice, and an empty list for empty input
     * or when no invoice qualifies. groupingBy collects into a HashMap, so the bills come out in
     * map iteration order, not input order. A result with a null invoice key makes groupingBy
     * throw.
     */
    public static List<DynamicObject> convertVO2Dyn(final List<MatchResult> matchResults) {
        Map<Long, List<MatchResult>> matchMap = matchResults.stream().collect(Collectors.groupingBy(MatchResult::getInvPk));
        List<DynamicObject> matchBillList = new ArrayList<>(matchMap.size());

        EntryProp entryProp;
        EntryProp subentryProp;
        // These two types are shared across all invoices of the call, so each metadata lookup runs
        // at most once per call.
        DynamicObjectType entryType = null, subentryType = null;

        for (Map.Entry<Long, List<MatchResult>> matchEntry : matchMap.entrySet()) {
            List<MatchResult> matchResultList = matchEntry.getValue();

            //如果某张发票全部得到匹配则把匹配结果写入相应的匹配单
            boolean isAllMatch = true;
            // An invoice counts as fully matched only if every row has at least one item and the
            // items' curbaseqty adds up to the row's baseqty. For example, baseqty 10 with items 4
            // and 6 passes, but items 4 and 5 reject the whole invoice. compareTo ignores scale,
            // so 10 and 10.00 are equal.
            for (MatchResult matchResult : matchResultList) {
                List<MatchResultItem> matchResultItemList = matchResult.getItems();
                if(matchResultItemList.isEmpty()){
                    isAllMatch = false; //只要有一行没匹配上则整单不匹配
                    break;
                }
                //判断本行是否全部匹配上，累加所有钩稽数量
                BigDecimal curBaseqty = BigDecimal.ZERO;
                for (MatchResultItem matchResultItem : matchResultItemList) {
                    curBaseqty = curBaseqty.add(matchResultItem.getCurbaseqty());
                }
                //判断累加起来的钩稽数量是否和行基本数量相等
                if (matchResult.getBaseqty().compareTo(curBaseqty) != 0) {
                    isAllMatch = false; //行钩稽数量不相等则该发票不匹配
                    break;
                }
            }

            if (isAllMatch) {
                // The header fields come from the first row only, so the rows of one invoice are
                // taken to share org, counterparty, types, scheme and currency. groupingBy never
                // creates an empty group, so get(0) always has a row.
                MatchResult result = matchResultList.get(0);
                //添加发票的主单信息
                DynamicObject matchinvoice = BusinessDataServiceHelper.newDynamicObject("ap_matchinvoice");
                matchinvoice.set("org", result.getOrgId());
                matchinvoice.set("asstactname", result.getAsstactname());
                matchinvoice.set("buyername", result.getBuyername());
                matchinvoice.set("invoicetype", result.getInvoicetype());
                matchinvoice.set("biztype", result.getBiztype());
                matchinvoice.set("billtype", result.getBilltype());
                matchinvoice.set("matchscheme", result.getMatchschemeId());
                matchinvoice.set("asstacttype", result.getAsstacttype());
                matchinvoice.set("asstact", result.getAsstactId());
                matchinvoice.set("currency", result.getCurrencyId());

                //发票行信息
                for (MatchResult matchResult : matchResultList) {
                    //找到发票实体的明细类型
                    if (entryType == null) {
                        // The entry type is read from the new bill's own entity name, so it
                        // follows the "ap_matchinvoice" metadata and is then reused for every
                        // later row and bill.
                        entryProp = (EntryProp) EntityMetadataCache.getDataEntityType(matchinvoice.getDataEntityType().getName()).findProperty("entry");
                        entryType = entryProp.getDynamicCollectionItemPropertyType();
                    }
                    DynamicObject entry = new DynamicObject(entryType);
                    entry.set("invoiceid", matchResult.getInvPk());
                    entry.set("invoiceentryid", matchResult.getInvEntryPk());
                    entry.set("invoicebillno", matchResult.getBillno());
                    entry.set("invoicecode", matchResult.getInvoicecode());
                    entry.set("invoiceno", matchResult.getInvoiceno());
                    entry.set("material", matchResult.getMaterialId());
                    entry.set("e_materialversion", matchResult.getMaterialversion());
                    entry.set("spectype", matchResult.getSpectype());
                    entry.set("measureunit", matchResult.getMeasureunit());
                    entry.set("quantity", matchResult.getQuantity());
                    entry.set("e_baseunit", matchResult.getBaseunit());
                    entry.set("e_baseqty", matchResult.getBaseqty());
                    entry.set("price", matchResult.getPrice());
                    entry.set("e_amount", matchResult.getAmount());
                    entry.set("taxrate", matchResult.getTaxrate());
                    entry.set("e_tax", matchResult.getTax());
                    entry.set("discountmode", matchResult.getDiscountmode());
                    entry.set("discountrate", matchResult.getDiscountrate());
                    entry.set("discountamt", matchResult.getDiscountamt());
                    entry.set("e_pricetaxtotal", matchResult.getPricetaxtotal());
                    entry.set("e_taxclass", matchResult.getTaxclass());
                    entry.set("amountdiff", matchResult.getAmountdiff());
                    entry.set("taxdiff", matchResult.getTaxdiff());
                    entry.set("pricetaxtotaldiff", matchResult.getPricetaxtotaldiff());
                    entry.set("entrylog", matchResult.getLogmsg());
                    //写入扩展字段
                    Map<String, Object> extMap = matchResult.getExtMap();
                    // Extension values are written after the fixed fields, so an extension key
                    // with the same name as a fixed field overwrites that field's value.
                    for (Map.Entry<String, Object> extEntry : extMap.entrySet()) {
                        entry.set(extEntry.getKey(), extEntry.getValue());
                    }

                    //写钩稽单据子单据信息
                    List<MatchResultItem> matchResultItemList = matchResult.getItems();
                    for (MatchResultItem matchResultItem : matchResultItemList) {
                        //找到发票实体的子分录类型
                        if (subentryType == null) {
                            // Same lazy lookup as the entry type, but for the "subentry" property
                            // of the bill entity.
                            subentryProp = (EntryProp) EntityMetadataCache.getDataEntityType(matchinvoice.getDataEntityType().getName()).findProperty("subentry");
                            subentryType = subentryProp.getDynamicCollectionItemPropertyType();
                        }
                        DynamicObject subentry = new DynamicObject(subentryType);
                        subentry.set("orderbill", matchResultItem.getOrderbillno());
                        subentry.set("orderbillid", matchResultItem.getOrderId());
                        subentry.set("stockbill", matchResultItem.getBillno());
                        subentry.set("stockbillid", matchResultItem.getBillId());
                        subentry.set("stockentryid", matchResultItem.getEntryId());
                        subentry.set("s_material", matchResultItem.getMaterialId());
                        subentry.set("s_materialname", matchResultItem.getMaterialname());
                        subentry.set("unit", matchResultItem.getUnitId());
                        subentry.set("qty", matchResultItem.getQty());
                        subentry.set("baseunit", matchResultItem.getBaseunitId());
                        subentry.set("baseqty", matchResultItem.getBaseqty());
                        subentry.set("s_price", matchResultItem.getPrice());
                        subentry.set("s_taxrate", matchResultItem.getTaxrate());
                        subentry.set("uninvoicedqty", matchResultItem.getUninvoicedqty());
                        subentry.set("uninvoicedbaseqty", matchResultItem.getUninvoicedbaseqty());
                        subentry.set("curqty", matchResultItem.getCurqty());
                        subentry.set("curbaseqty", matchResultItem.getCurbaseqty());
                        subentry.set("uninvoicedamt", matchResultItem.getUninvoicedamt());
                        subentry.set("curamtandtax", matchResultItem.getCuramtandtax());
                        subentry.set("curtax", matchResultItem.getCurtax());
                        subentry.set("curamt", matchResultItem.getCuramt());
                        subentry.set("amount", matchResultItem.getAmount());
                        subentry.set("taxamount", matchResultItem.getTaxamount());
                        subentry.set("amountandtax", matchResultItem.getAmountandtax());
                        subentry.set("biztime", matchResultItem.getBiztime());
                        subentry.set("pricediff", matchResultItem.getPricediff());

                        // Item-level extension values are copied last, the same way as the
                        // row-level ones.
                        Map<String, Object> extSubMap = matchResultItem.getExtSubMap();
                        for (Map.Entry<String, Object> extSubEntry : extSubMap.entrySet()) {
                            subentry.set(extSubEntry.getKey(), extSubEntry.getValue());
                        }

                        // Each subentry is nested inside its own invoice row's entry, not added to
                        // the bill directly.
                        entry.getDynamicObjectCollection("subentry").add(subentry);

                    }

                    // The entry is attached after all of its subentries are filled in, which keeps
                    // the bill's entries in the same order as the invoice's result rows.
                    matchinvoice.getDynamicObjectCollection("entry").add(entry);

                }

                // Only fully matched invoices reach this line. The others are left out with no
                // error or log.
                matchBillList.add(matchinvoice);
            }

        }

        return matchBillList;
    }
}
