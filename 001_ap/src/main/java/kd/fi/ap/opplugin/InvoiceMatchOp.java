/*
 * Turns each invoice match record into finance payable bills once the operation transaction ends,
 * linking each generated bill back to its invoice and to the match record. For every record,
 * queryInvoiceBills loads the referenced invoices into the shared invoices field.
 * generateFinApBill then pushes the matched business-bill entries to ap_finapbill through the
 * conversion service, once per invoice, and recomputes quantities, prices and amounts from the
 * invoice lines. updateInvoiceMatchStatus marks those same invoices as fully matched. Because
 * invoices is overwritten for each record, these three calls must run in that order for each
 * record. Bills collected in generateFinapBillMap are later used by setRecordApBillInfo to write
 * bill and entry ids onto the match sub-entries before bills and records are saved.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.MatchResultItem;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.convert.InitConvertHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description : 后台匹配操作插件
 */
public class InvoiceMatchOp extends AbstractOperationServicePlugIn {

    /** 应付单 - 发票匹配 - 返回结果生成财务应付单集合，用于后续更新应付单中发票关联信息字段 */
    private final Map<Long, List<DynamicObject>> generateFinapBillMap = new HashMap<>(64);
    /** 生成财务应付单 - 发票单据集合 */
    private DynamicObject[] invoices;

    /**
     * Lists the match-record fields read later in this plugin so that the data entities handed to
     * endOperationTransaction carry them; a field that a later method reads but that is missing
     * here may not be loaded.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();
        list.add("entry");
        list.add("invoiceid");
        list.add("subentry");
        list.add("billtype");
        list.add("invoiceentryid");
        list.add("price");
        list.add("stockbillid");
        list.add("stockentryid");
        list.add("curamt");
        list.add("curqty");
        list.add("curbaseqty");
        list.add("matchscheme");
        list.add("apbillid");
        list.add("apbillentryid");
        list.add("ismatched");
    }

    /**
     * Adds no validators beyond those registered by the parent.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    /**
     * Processes every record in sequence: load its invoices, push and adjust bills, then close the
     * invoices. Only after all records are done are tax deduction logic, bill saving, write-back
     * and record saving applied, so bills from all records are saved together in one call.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> apBills = new ArrayList<>(dataEntities.length);
        // 批量下推应付单
        for (DynamicObject dataEntity : dataEntities) {
            // Replaces the shared invoices array with this record's invoices; generateFinApBill
            // and updateInvoiceMatchStatus both read it, so this call must come first.
            queryInvoiceBills(dataEntity);
            apBills.addAll(generateFinApBill(dataEntity));
            // Saves this record's invoices immediately, inside the loop, rather than together with
            // the bills.
            updateInvoiceMatchStatus();
        }
        // 更新应付单的税额抵扣逻辑
        InvoiceHelper.updateFinTaxDeductionLogic(apBills.toArray(new DynamicObject[0]), false);
        // Bills are saved before setRecordApBillInfo, which reads their primary keys and those of
        // their detail entries.
        SaveServiceHelper.save(apBills.toArray(new DynamicObject[0]));
        // 设置发票匹配单已匹配标志
        setRecordApBillInfo(dataEntities);
        // 保存匹配记录
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * 查询匹配记录关联的发票数据
     *
     * @param dataEntity 匹配记录单单据头实例
     */
    private void queryInvoiceBills(DynamicObject dataEntity) {
        // Each match entry carries one invoice id; the loaded invoices are what later steps use
        // for amounts, tax and invoice lines.
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entry");

        // A set collapses entries that point to the same invoice, so each invoice is loaded once;
        // the capacity of 1 is only an initial size.
        HashSet<Object> invoiceIdSet = new HashSet<>(1);
        for (DynamicObject entry : entryColl) {
            Object invoiceid = entry.get("invoiceid");
            invoiceIdSet.add(invoiceid);
        }

        // Restricts the load to exactly the invoice ids found on this record's entries.
        QFilter[] filterArr = new QFilter("id", "in", invoiceIdSet).toArray();

        // Every invoice property read later must appear in this field list, including
        // entry.quantity, entry.e_unmatchqty and entry.e_pricetaxtotal for the remaining-amount
        // calculation, and quotation, taxrate, price and measureunit for recalculation.
        invoices = BusinessDataServiceHelper.load("ap_invoice",
            "id,pricetaxtotal,invoicestatus,tax,invoicetype,invoicetypef7,invoicecode,invoiceno,issuedate,asstactname,"
                + "buyername,istaxdeduction,remark,billno,billstatus,serialno,currency,unmatchamt,isincludetax,"
                + "modifier,modifytime,ismatched,quotation,unrelatedamt,entry.e_unrelatedamt,entry.e_relatedamt,"
                + "entry.id,entry.e_unmatchqty,entry.quantity,entry.actpricetax,"
                + "entry.e_unmatchamt,entry.taxrate,entry.taxrateid,entry.discountmode,entry.discountrate,entry.discountamt,"
                + "entry.ispresent,entry.price,entry.e_pricetaxtotal,entry.measureunit", filterArr);
    }

    /**
     * 下推生成财务应付单后，将匹配记录关联应付单信息回写
     *
     * @param records 匹配记录集合
     */
    private void setRecordApBillInfo(DynamicObject[] records) {
        // Marks every record as matched, then fills apbillid and apbillentryid on each sub-entry
        // whose stock entry produced a bill entry.
        for (DynamicObject record : records) {
            record.set("ismatched", true);
            DynamicObjectCollection matchEntries = record.getDynamicObjectCollection("entry");
            for (DynamicObject matchEntry : matchEntries) {
                // generateFinapBillMap is keyed by invoice id and is never cleared, so it holds
                // the bills of all records processed in this operation; a later record matching
                // the same invoice replaces the earlier list.
                List<DynamicObject> apBills = generateFinapBillMap.get(matchEntry.getLong("invoiceid"));
                if (EmptyUtils.isNotEmpty(apBills)) {
                    // Indexes all detail entries of the invoice's bills by their source entry id;
                    // Collectors.toMap throws IllegalStateException if two entries carry the same
                    // source entry id.
                    Map<String, DynamicObject> sourceEntryIdMap = apBills.stream()
                        .map(apBill -> apBill.getDynamicObjectCollection("detailentry"))
                        .flatMap(Collection::stream)
                        .collect(Collectors.toMap(entry -> entry.getString("e_sourcebillentryid"), entry -> entry));
                    DynamicObjectCollection subentryColl = matchEntry.getDynamicObjectCollection("subentry");
                    for (DynamicObject subentry : subentryColl) {
                        // Sub-entries are matched on their stockentryid compared as a string, the
                        // same form used for the map keys; a sub-entry with no bill entry is left
                        // untouched.
                        DynamicObject apBillEntry = sourceEntryIdMap.get(subentry.getString("stockentryid"));
                        if (apBillEntry != null) {
                            // The bill id comes from the entry's parent object, that is, the bill
                            // that owns the detail entry.
                            subentry.set("apbillid", ((DynamicObject)apBillEntry.getParent()).getPkValue());
                            subentry.set("apbillentryid", apBillEntry.getPkValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * 匹配记录单生成财务应付单
     *
     * @param dataEntity 匹配记录单单据头实例
     */
    private List<DynamicObject> generateFinApBill(DynamicObject dataEntity) {
        // 得到匹配结果集合
        List<MatchResultItem> results = getResults(dataEntity);
        // Groups match items by invoice, so each invoice gets its own push and its own set of
        // bills.
        Map<Long, List<MatchResultItem>> group =
            results.stream().collect(Collectors.groupingBy(MatchResultItem::getInvPk));
        // Maps each loaded invoice by id so that a group key can be resolved to its invoice;
        // invoices that were not loaded yield null here.
        Map<Long, DynamicObject> invIdMap =
            Arrays.stream(invoices).collect(Collectors.toMap(inv -> inv.getLong("id"), inv -> inv));
        // 设置财务应付单"发票编码"、"发票代码"、"发票类型"、"发票号码"、"金额"、"合计金额"(为发票金额)、"开票日期"等
        List<DynamicObject> finBills = new ArrayList<>(64);
        // For each invoice: push, recalculate, reconcile totals against the invoice, attach the
        // invoice line, split plans, then record the bills.
        for (Map.Entry<Long, List<MatchResultItem>> keyVal : group.entrySet()) {
            List<MatchResultItem> items = keyVal.getValue();
            // All items of one invoice go into a single push, so one invoice may yield several
            // target bills.
            PushArgs args = getPushArgs(items);
            ConvertOperationResult pushResult = ConvertServiceHelper.push(args);
            boolean success = pushResult.isSuccess();
            // A failed push stops the whole operation with the push message and its bill reports.
            if (!success) {
                throw new KDBizException(new ErrorCode("InvoiceMatchPushBotp", pushResult.getMessage()),
                    new Object[] {pushResult.getBillReports()});
            }
            // Target objects are materialized as ap_finapbill, with referenced data resolved
            // through BusinessDataServiceHelper.loadRefence.
            IRefrencedataProvider refDataProvider = BusinessDataServiceHelper::loadRefence;
            MainEntityType mainType = MetadataServiceHelper.getDataEntityType("ap_finapbill");
            List<DynamicObject> finApBills = pushResult.loadTargetDataObjects(refDataProvider, mainType);
            // The invoice whose amounts drive the recalculation and the final reconciliation.
            DynamicObject invoice = invIdMap.get(keyVal.getKey());
            // 下推的应付单按匹配记录中关联的业务单据重新计算最终的数量、单价和金额信息
            reCalculateFinApBills(finApBills, items, dataEntity, invoice);
            // 如果下推的应付单与发票的金额不一致,则在最后一个单据做调整
            int i = 0;
            BigDecimal finAmt = BigDecimal.ZERO; // 应付单金额合计
            BigDecimal finTax = BigDecimal.ZERO; // 应付单税额合计
            BigDecimal finAmtAndTax = BigDecimal.ZERO; // 应付单价税合计
            // The invoice amount excluding tax is derived as price-tax total minus tax, for
            // example 1130 - 130 = 1000.
            BigDecimal invAmtAndTax = invoice.getBigDecimal("pricetaxtotal"); // 发票价税合计
            BigDecimal invTax = invoice.getBigDecimal("tax"); // 发票税额
            BigDecimal invAmt = invAmtAndTax.subtract(invTax); // 发票金额
            // 调整到发票剩余未关联的价税合计，且不超过发票未匹配数量的价税合计（已在工作台匹配的数量不再计入），
            // 税额为发票税额减去已关联部分按比例的税额（整张发票匹配即发票税额）
            int precision = finApBills.get(0).getInt("currency.amtprecision");
            // Starts from the full invoice total and subtracts each line's share already matched
            // elsewhere: e_pricetaxtotal × (quantity − e_unmatchqty) / quantity. For example, with
            // a line of 1130, quantity 10 and 4 still unmatched, 678 is removed, leaving 452.
            BigDecimal leftAmtAndTax = invAmtAndTax;
            for (DynamicObject row : invoice.getDynamicObjectCollection("entry")) {
                BigDecimal qty = row.getBigDecimal("quantity");
                // Lines with zero quantity are skipped, which avoids dividing by zero.
                if (qty.signum() != 0) {
                    leftAmtAndTax = leftAmtAndTax.subtract(row.getBigDecimal("e_pricetaxtotal")
                            .multiply(qty.subtract(row.getBigDecimal("e_unmatchqty"))).divide(qty, precision, BigDecimal.ROUND_HALF_UP));
                }
            }
            // The invoice's unrelated amount caps the target when its absolute value is smaller,
            // for example 400 instead of 452; the chosen value keeps its own sign.
            BigDecimal unrelatedAmt = invoice.getBigDecimal("unrelatedamt");
            leftAmtAndTax = unrelatedAmt.abs().compareTo(leftAmtAndTax.abs()) < 0 ? unrelatedAmt : leftAmtAndTax;
            // Tax is scaled in proportion to the remaining price-tax total. With tax 130, total
            // 1130 and 400 remaining, the result is 130 − 130 × 730 / 1130 = 130 − 83.98 = 46.02.
            // This needs a nonzero invoice total.
            BigDecimal leftTax = invTax.subtract(invTax.multiply(invAmtAndTax.subtract(leftAmtAndTax))
                    .divide(invAmtAndTax, precision, BigDecimal.ROUND_HALF_UP));
            // Running totals cover each bill up to the current one, so when i reaches the list
            // size they hold the totals of all bills, and only that last bill absorbs the
            // difference.
            for (DynamicObject finbill : finApBills) {
                finAmt = finAmt.add(finbill.getBigDecimal("amount"));
                finTax = finTax.add(finbill.getBigDecimal("tax"));
                finAmtAndTax = finAmtAndTax.add(finbill.getBigDecimal("pricetaxtotal"));
                i++;
                // 最后一个单据做调整
                if (i == finApBills.size()) {
                    // A positive difference means the bills exceed the target. For example, bills
                    // totalling 402 against a target of 400 give a difference of 2, which is
                    // subtracted from the last bill and its last entry.
                    BigDecimal diffAmtAndTax = finAmtAndTax.subtract(leftAmtAndTax);
                    // The target amount excluding tax is the remaining price-tax total minus the
                    // remaining tax, for example 400 − 46.02 = 353.98.
                    BigDecimal diffAmt = finAmt.subtract(leftAmtAndTax.subtract(leftTax));
                    BigDecimal diffTax = finTax.subtract(leftTax);
                    DynamicObjectCollection entryColl = finbill.getDynamicObjectCollection("detailentry");
                    // Adjustments go onto the last detail entry, which assumes the recalculated
                    // bill kept at least one entry.
                    DynamicObject finalEntry = entryColl.get(entryColl.size() - 1);
                    // When the price-tax total differs, amount, tax and every outstanding balance
                    // are corrected, and isfxpricetaxtotal flags the adjustment.
                    if (diffAmtAndTax.signum() != 0) {
                        finbill.set("isfxpricetaxtotal", true);
                        finbill.set("pricetaxtotal", finbill.getBigDecimal("pricetaxtotal").subtract(diffAmtAndTax));
                        finbill.set("amount", finbill.getBigDecimal("amount").subtract(diffAmt));
                        finbill.set("tax", finbill.getBigDecimal("tax").subtract(diffTax));
                        finalEntry.set("e_pricetaxtotal",
                            finalEntry.getBigDecimal("e_pricetaxtotal").subtract(diffAmtAndTax));
                        finalEntry.set("e_amount", finalEntry.getBigDecimal("e_amount").subtract(diffAmt));
                        finalEntry.set("e_tax", finalEntry.getBigDecimal("e_tax").subtract(diffTax));
                        finbill.set("uninvoicedamt", finbill.getBigDecimal("uninvoicedamt").subtract(diffAmtAndTax));
                        finbill.set("unverifyamount", finbill.getBigDecimal("unverifyamount").subtract(diffAmt));
                        finbill.set("unsettleamount", finbill.getBigDecimal("unsettleamount").subtract(diffAmtAndTax));
                        finalEntry.set("unlockamt", finalEntry.getBigDecimal("unlockamt").subtract(diffAmtAndTax));
                        finalEntry.set("unsettleamt", finalEntry.getBigDecimal("unsettleamt").subtract(diffAmtAndTax));
                        finalEntry.set("e_uninvoicedamt",
                            finalEntry.getBigDecimal("e_uninvoicedamt").subtract(diffAmtAndTax));
                        finalEntry.set("e_unverifyamount",
                            finalEntry.getBigDecimal("e_unverifyamount").subtract(diffAmt));
                    } else if (diffAmt.signum() != 0) {
                        finbill.set("isfx", true);
                        finbill.set("amount", finbill.getBigDecimal("amount").subtract(diffAmt));
                        finbill.set("tax", finbill.getBigDecimal("tax").subtract(diffTax));
                        finalEntry.set("e_amount", finalEntry.getBigDecimal("e_amount").subtract(diffAmt));
                        finalEntry.set("e_tax", finalEntry.getBigDecimal("e_tax").subtract(diffTax));
                        finbill.set("unverifyamount", finbill.getBigDecimal("unverifyamount").subtract(diffAmt));
                        finalEntry.set("e_unverifyamount",
                            finalEntry.getBigDecimal("e_unverifyamount").subtract(diffAmt));
                    }
                }
                // Every bill from this invoice, not just the last one, gets a new invoice line
                // with seq 1 appended to its inventry collection.
                DynamicObjectCollection invEntrys = finbill.getDynamicObjectCollection("inventry");
                DynamicObject invEntry = new DynamicObject(invEntrys.getDynamicObjectType());
                invEntry.set("seq", 1);
                invEntry.set("invid", invoice.getPkValue());
                invEntry.set("i_invoicetype", invoice.getString("invoicetype"));
                invEntry.set("i_invoicetypef7", invoice.get("invoicetypef7"));
                invEntry.set("i_invoicecode", invoice.getString("invoicecode"));
                invEntry.set("i_invoiceno", invoice.getString("invoiceno"));
                invEntry.set("i_invoicedate", invoice.getDate("issuedate"));
                // The invoice line records the full invoice totals, not the remaining amounts used
                // for reconciliation.
                invEntry.set("i_pricetaxtotal", invAmtAndTax);
                invEntry.set("i_taxrate", InvoiceCollectHelper.calculateTaxRate(invoice));
                invEntry.set("i_tax", invTax);
                invEntry.set("i_amount", invAmt);
                invEntry.set("i_asstactname", invoice.getString("asstactname"));
                invEntry.set("i_buyername", invoice.getString("buyername"));
                invEntry.set("i_istaxdeduction", invoice.getBoolean("istaxdeduction"));
                invEntry.set("i_remark", invoice.getString("remark"));
                // A fixed source-type code for lines created by this matching operation.
                invEntry.set("i_srctype", "5");
                invEntry.set("i_billno", invoice.getString("billno"));
                // i_issupplement is "1" when the invoice's billstatus is "C", otherwise "0".
                invEntry.set("i_issupplement", "C".equals(invoice.getString("billstatus")) ? "1" : "0");
                invEntry.set("i_serialno", invoice.getString("serialno"));
                invEntry.set("i_canuseamt", invAmtAndTax);
                // 本单占用的发票金额，应付单随之全部开票
                invEntry.set("i_usedamt", finbill.getBigDecimal("pricetaxtotal"));
                // The bill is treated as fully invoiced. This replaces the uninvoicedamt
                // correction above, and each entry's invoiced amount becomes its price-tax total.
                finbill.set("uninvoicedamt", BigDecimal.ZERO);
                for (DynamicObject row : finbill.getDynamicObjectCollection("detailentry")) {
                    row.set("e_invoicedamt", row.get("e_pricetaxtotal"));
                    row.set("e_uninvoicedamt", BigDecimal.ZERO);
                }
                invEntry.set("i_currency", invoice.get("currency"));
                // The line is only attached in memory; it is persisted when the bills are saved in
                // endOperationTransaction.
                invEntrys.add(invEntry);
            }
            // 拆分生成计划
            PlanSplitAndBuilder.splitAndBuild(finApBills.toArray(new DynamicObject[0]));
            // Bills are collected only after plan splitting, so the split results are part of what
            // gets saved.
            finBills.addAll(finApBills);
            // Remembers this invoice's bills for the later write-back onto match sub-entries.
            generateFinapBillMap.put(keyVal.getKey(), finApBills);
        }
        // 设置财务应付单"按发票匹配"标识
        for (DynamicObject trgBill : finBills) {
            // Flags every generated bill as created by invoice matching, with a fixed
            // bill-source-type code.
            trgBill.set("isinvoicematch", true);
            trgBill.set("billsrctype", "2");
            // 获取单据编码
            if (EmptyUtils.isEmpty(trgBill.getString("billno"))) {
                String billno = CodeRuleServiceHelper.getNumber("ap_finapbill", trgBill,
                    trgBill.getDynamicObject("org").getPkValue().toString());
                trgBill.set("billno", billno);
            }
        }
        return finBills;
    }

    /**
     * 构造一对多下推参数
     *
     * @param items 匹配结果项集合
     */
    private PushArgs getPushArgs(List<MatchResultItem> items) {
        // Builds one selected row per match item, identifying the source bill, its entry and its
        // entry entity key.
        List<ListSelectedRow> selectedRows = new ArrayList<>(64);
        for (MatchResultItem item : items) {
            ListSelectedRow row = new ListSelectedRow();
            row.setEntryPrimaryKeyValue(item.getEntryId());
            row.setEntryEntityKey(item.getBillEntity());
            row.setPrimaryKeyValue(item.getBillId());
            selectedRows.add(row);
        }
        PushArgs args = new PushArgs();
        // The source entity comes from the first item; all items in a group carry the record's
        // billtype, so they share it.
        args.setSourceEntityNumber(items.get(0).getBillEntity());
        args.setTargetEntityNumber("ap_finapbill");
        args.setSelectedRows(selectedRows);
        // Passes the configured maximum push row count to the conversion service.
        args.addCustomParam("bos_max_push_rows", ArApHelper.getMaxPushRows());
        return args;
    }

    /**
     * 单据转换生成财务应付单重新计算金额
     *
     * @param finBills 下推的应付单
     * @param recordItems 匹配记录
     * @param record 匹配记录单
     * @param invoice 发票
     */
    private void reCalculateFinApBills(List<DynamicObject> finBills, List<MatchResultItem> recordItems,
        DynamicObject record, DynamicObject invoice) {
        // 根据发票分录重新计算应付单分录的单价、金额、税额
        Long invoiceId = invoice.getLong("id");
        // 匹配记录项集合
        // < 单据分录ID, 匹配记录项 >
        Map<Object, MatchResultItem> recordItemMap = new HashMap<>(recordItems.size());
        // Keeps only items for this invoice, keyed by source entry id; a second item for the same
        // entry raises a business exception, because each bill entry can take only one match item.
        for (MatchResultItem recordItem : recordItems) {
            if (invoiceId.equals(recordItem.getInvPk())) {
                Object entryId = recordItem.getEntryId();
                MatchResultItem item = recordItemMap.get(entryId);
                if (item != null) {
                    // 不符合业务要求，不允许进行后续操作。
                    throw new KDBizException(ResManager.loadKDString("不符合业务要求，不允许进行后续操作。",
                        "InvoiceMatchOp_0", "fi-ap-opplugin", new Object[0]));
                }
                recordItemMap.put(entryId, recordItem);
            }
        }
        // 发票分录
        Map<Long, DynamicObject> invoiceEntryMap = new HashMap<>(invoices.length);
        // Invoice lines indexed by id; each item's invoice-entry key picks the line supplying
        // unit, tax rate, price and discounts.
        invoiceEntryMap.putAll(invoice.getDynamicObjectCollection("entry").stream().collect(Collectors.toMap(entry->entry.getLong("id"),entry->entry)));
        // 应付匹配方案
        DynamicObject matchScheme = record.getDynamicObject("matchscheme");
        // 匹配口径字段：数量/金额/基本单位数量
        String matchType = "QTY";
        // 匹配方式：按金额/按单价
        String invMatch = "ENTRY";
        if (matchScheme != null) {
            matchType = matchScheme.getString("matchtype");
            invMatch = matchScheme.getString("matchmode");
        }
        // The quotation mode is read from invoices[0], the first loaded invoice of the record.
        String quotation = invoices[0].getString("quotation");
        // Rebuilds each bill from its kept entries. After the loop, header totals equal the sums
        // of those entries, and the header local tax is derived as local price-tax total minus
        // local amount.
        for (DynamicObject finBill : finBills) {
            // 应付单价税合计
            BigDecimal payableAmount = BigDecimal.ZERO;
            BigDecimal adjustamtlocal = BigDecimal.ZERO;
            // 应付单不含税金额
            BigDecimal amount = BigDecimal.ZERO;
            // 应付单总金额本位币
            BigDecimal amountbase = BigDecimal.ZERO;
            // 应付单总价税合计本位币
            BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
            // 应付单总税额
            BigDecimal tax = BigDecimal.ZERO;
            // 应付单未结算金额
            BigDecimal unSettleAmount = BigDecimal.ZERO;
            // 总价差
            BigDecimal adjustamt = BigDecimal.ZERO;
            // 待结算金额
            BigDecimal unVerifyAmount = BigDecimal.ZERO;
            // 汇率
            BigDecimal exchangeRate = finBill.getBigDecimal("exchangerate");
            // 是否按金额匹配
            boolean isbasedonamt = matchType.equals("AMT");
            // 币别精度
            int precision = finBill.getInt("currency.amtprecision");
            // 应付单单据体
            DynamicObjectCollection detailEntry = finBill.getDynamicObjectCollection("detailentry");
            // Entries whose source entry has no match item for this invoice are removed through
            // the iterator, which avoids a ConcurrentModificationException while looping.
            Iterator<DynamicObject> iterator = detailEntry.iterator();
            while (iterator.hasNext()) {
                DynamicObject finBillEntry = iterator.next();
                MatchResultItem item = recordItemMap.get(finBillEntry.getLong("e_sourcebillentryid"));
                if (item == null) {
                    iterator.remove();
                    continue;
                }
                // The invoice line must exist, since its measureunit is read without a null check.
                DynamicObject invoiceEntry = invoiceEntryMap.get(item.getInvEntryPk());
                // 匹配基本数量
                BigDecimal matchBaseQty = item.getCurbaseqty();
                // 发票单位 跟应付单单位是一致的
                DynamicObject measureunit = invoiceEntry.getDynamicObject("measureunit");
                // A missing matched base quantity counts as zero, which makes the entry's quantity
                // zero as well.
                if (matchBaseQty == null) {
                    matchBaseQty = BigDecimal.ZERO;
                }
                // 单位转换率
                BigDecimal covertRate = BigDecimal.ONE;
                // 物料
                DynamicObject material = finBillEntry.getDynamicObject("material");
                // 应付单基本单位
                DynamicObject baseUnit = finBillEntry.getDynamicObject("e_baseunit");
                // 设定开票单位
                finBillEntry.set("measureunit", measureunit);
                // With a material, the rate converts the invoice unit to the bill's base unit; a
                // missing rate, or no material at all, falls back to 1.
                if (!ObjectUtils.isEmpty(material)) {
                    // 计算换算率 应付单单位换算成基本单位
                    covertRate = InitConvertHelper.getUnitRateConv(material.getLong("id"), measureunit.getLong("id"),
                            baseUnit.getLong("id"));
                    covertRate = covertRate == null ? BigDecimal.ONE : covertRate;
                }
                // The base quantity comes straight from the match, and the unit quantity is
                // derived from it through the conversion rate and the invoice unit.
                finBillEntry.set("e_unitconvertrate", covertRate);
                finBillEntry.set("e_baseunitqty", matchBaseQty);
                // 根据换算率算出应付单单位数量
                BigDecimal unitQty = UnitConvertHelper.getUnitQty(matchBaseQty, covertRate, measureunit);
                finBillEntry.set("quantity", unitQty);
                finBillEntry.set("unverifyquantity", unitQty);
                // 数量
                BigDecimal matchQty = unitQty;
                // 匹配金额
                BigDecimal matchAmt = item.getMatchAmt();
                // 税率
                BigDecimal taxRate = invoiceEntry.getBigDecimal("taxrate");
                //税码
                DynamicObject taxRateDyb=invoiceEntry.getDynamicObject("taxrateid");
                // 折扣方式
                String discountMode = invoiceEntry.getString("discountmode");
                // 折扣率
                BigDecimal discountRate = invoiceEntry.getBigDecimal("discountrate");
                // 折扣额
                BigDecimal discountamt = invoiceEntry.getBigDecimal("discountamt");
                // 调整金额
                BigDecimal eAdjustamount = BigDecimal.ZERO;
                // 计算器
                PriceLocalCalculator localCalculator = null;
                // The two calculators share the quantity, tax rate, discounts, precision and a
                // zero adjustment, and differ in whether price-tax total or unit price is the
                // starting point.
                IPriceCalculate calculator = null;
                // 未匹配数量
                BigDecimal unmatchQty = BigDecimal.ZERO;
                // Matching by amount type, or any mode other than ENTRY, starts from the matched
                // price-tax amount. Otherwise the invoice unit price times the matched quantity
                // drives the amounts, for example 5 × 100 before tax and discounts.
                if (isbasedonamt || !"ENTRY".equals(invMatch)) { // 按金额计算
                    // 以价税合计为基准重新计算
                    calculator = new PriceTaxTotalCalculator(matchQty, matchAmt, taxRate, discountMode, discountRate,
                        precision, eAdjustamount, discountamt);

                } else { // 按分录计算
                    // 发票单价
                    BigDecimal price = invoiceEntry.getBigDecimal("price");
                    // 根据单价反算金额
                    calculator = new UnitPriceCalculator(matchQty, price, taxRate, discountMode, discountRate, precision,
                        eAdjustamount, discountamt);
                }
                // 计算
                localCalculator = new PriceLocalCalculator(calculator, exchangeRate, precision, quotation);
                // Wraps the chosen calculator with the bill's exchange rate and quotation mode, so
                // that foreign and local-currency figures come from a single calculation.
                localCalculator.calculate();
                // 本位币金额
                BigDecimal e_amountbase = localCalculator.getAmountlocal();
                // 本位币价税合计
                BigDecimal e_pricetaxtotalbase = localCalculator.getPricetaxtotallocal();
                // 价税合计
                BigDecimal e_pricetaxtotal = localCalculator.getPricetaxtotal();
                // 金额
                BigDecimal e_amount = localCalculator.getAmount();
                // 税额
                BigDecimal e_tax = localCalculator.getTax();
                // 分录累加
                amountbase = amountbase.add(e_amountbase);
                // Accumulates entry figures into the header totals that are assigned after the
                // loop; the to-verify amount follows the amount excluding tax and the unsettled
                // amount follows the price-tax total.
                pricetaxtotalbase = pricetaxtotalbase.add(e_pricetaxtotalbase);
                payableAmount = payableAmount.add(e_pricetaxtotal);
                amount = amount.add(e_amount);
                tax = tax.add(e_tax);
                // 待结算金额
                unVerifyAmount = unVerifyAmount.add(e_amount);
                // 未结算金额
                unSettleAmount = unSettleAmount.add(e_pricetaxtotal);
                // 总价差
                adjustamt = adjustamt.add(localCalculator.getAdjustamt());
                // 总价差 本位币
                adjustamtlocal = adjustamtlocal.add(localCalculator.getAdjustamtlocal());
                // 设置应付单分录
                // 单价
                finBillEntry.set("price", localCalculator.getUnitprice());
                // 含税单价
                finBillEntry.set("pricetax", localCalculator.getTaxunitprice());
                // 实际不含税单价
                finBillEntry.set("actprice", localCalculator.getActunitprice());
                // 实际含税单价
                finBillEntry.set("actpricetax", localCalculator.getActtaxunitprice());
                // 应付单金额
                finBillEntry.set("e_amount", e_amount);
                // Entry outstanding balances (unlocked, unsettled and uninvoiced) all start at the
                // entry's price-tax total, and the to-verify amount starts at the amount excluding
                // tax; reconciliation in generateFinApBill may later adjust them.
                finBillEntry.set("e_amountbase", e_amountbase);
                // 应付单税额
                finBillEntry.set("e_tax", e_tax);
                // 应付单税额本位币
                finBillEntry.set("e_taxlocalamt", localCalculator.getTaxlocal());
                // 应付单价税合计
                finBillEntry.set("e_pricetaxtotal", e_pricetaxtotal);
                // 未锁定金额
                finBillEntry.set("unlockamt", localCalculator.getPricetaxtotal());
                // 未结算金额
                finBillEntry.set("unsettleamt", localCalculator.getPricetaxtotal());
                // 未开票金额 暂时赋值为未结算金额
                finBillEntry.set("e_uninvoicedamt", localCalculator.getPricetaxtotal());
                // 待结算金额
                finBillEntry.set("e_unverifyamount", e_amount);
                // 应付单价税合计本位币
                finBillEntry.set("e_pricetaxtotalbase", e_pricetaxtotalbase);
                // 未结算金额本位币
                finBillEntry.set("unsettleamtbase", e_pricetaxtotalbase);
                // 价差
                finBillEntry.set("e_adjustamount", localCalculator.getAdjustamt());
                // 价差本位币
                finBillEntry.set("e_adjustlocalamt", localCalculator.getAdjustamtlocal());
                // 税率id
                finBillEntry.set("taxrateid", taxRateDyb);
                // 折扣方式
                finBillEntry.set("discountmode", localCalculator.getDiscountmode());
                // 折扣率
                finBillEntry.set("discountrate", localCalculator.getDiscountrate());
                // 折扣额
                finBillEntry.set("discountamount", localCalculator.getDiscountamount());
                // 折扣额本位币
                finBillEntry.set("discountlocalamt", localCalculator.getDiscountamountlocal());
                // 是否赠品
                finBillEntry.set("ispresent", invoiceEntry.get("ispresent"));
            }
            // 设置应付单
            finBill.set("pricetaxtotal", payableAmount);
            // 未开票金额
            finBill.set("uninvoicedamt", payableAmount);
            // 应付单本位币价税合计
            finBill.set("pricetaxtotalbase", pricetaxtotalbase);
            // 应付单不含税金额
            finBill.set("amount", amount);
            // 应付单本位币金额
            finBill.set("amountbase", amountbase);
            // 应付单税额
            finBill.set("tax", tax);
            // 应付单税额本位币
            finBill.set("taxlocamt", pricetaxtotalbase.subtract(amountbase));
            // 待结算金额
            finBill.set("unverifyamount", unVerifyAmount);
            // 未结算金额
            finBill.set("unsettleamount", unSettleAmount);
            // 未结算金额本位币
            finBill.set("unsettleamountbase", pricetaxtotalbase);
            // 总价差
            finBill.set("adjustamount", adjustamt);
            // 总价差本位币
            finBill.set("adjustlocalamt", adjustamtlocal);
        }
    }

    /**
     * 返回匹配记录单匹配结果集合
     *
     * @param dataEntity 匹配记录单单据头实例
     */
    private List<MatchResultItem> getResults(DynamicObject dataEntity) {
        // Flattens the record into one result item per sub-entry, combining invoice data from the
        // parent entry, source bill data from the sub-entry and the bill type from the header.
        List<MatchResultItem> results = new ArrayList<>(64);
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entryColl) {
            DynamicObjectCollection subentryColl = entry.getDynamicObjectCollection("subentry");
            for (DynamicObject subEntry : subentryColl) {
                MatchResultItem item = new MatchResultItem();
                item.setInvPk(entry.getLong("invoiceid"));
                item.setInvEntryPk(entry.getLong("invoiceentryid"));
                // Price comes from the parent entry, so all sub-entries under one invoice line
                // share it.
                item.setPrice(entry.getBigDecimal("price"));
                item.setBillEntity(dataEntity.getString("billtype"));
                item.setBillId(subEntry.getLong("stockbillid"));
                item.setEntryId(subEntry.getLong("stockentryid"));
                item.setMatchAmt(subEntry.getBigDecimal("curamt"));
                item.setMatchQty(subEntry.getBigDecimal("curqty"));
                item.setCurbaseqty(subEntry.getBigDecimal("curbaseqty"));
                // 默认按照数量匹配
                item.setMatchType("QTY");
                results.add(item);
            }
        }
        return results;
    }

    /** 将匹配单对应发票的未匹配金额、数量及未关联金额清零，发票已匹配 */
    private void updateInvoiceMatchStatus() {
        // One timestamp and the current user id are shared by all invoices updated in this call.
        Date date = new Date();
        String uid = RequestContext.get().getUid();
        // Every invoice loaded for the current record is closed out: unmatched and unrelated
        // amounts become zero and the related amount becomes the line's full price-tax total,
        // regardless of how much this record actually covered.
        for (DynamicObject invoice : invoices) {
            DynamicObjectCollection invoiceEntryColl = invoice.getDynamicObjectCollection("entry");
            for (DynamicObject invoiceEntry : invoiceEntryColl) {
                invoiceEntry.set("e_unmatchamt", BigDecimal.ZERO);
                invoiceEntry.set("e_unmatchqty", BigDecimal.ZERO);
                invoiceEntry.set("e_unrelatedamt", BigDecimal.ZERO);
                invoiceEntry.set("e_relatedamt", invoiceEntry.get("e_pricetaxtotal"));
            }
            invoice.set("unmatchamt", BigDecimal.ZERO);
            invoice.set("unrelatedamt", BigDecimal.ZERO);
            invoice.set("ismatched", Boolean.TRUE);
            invoice.set("modifier", uid);
            invoice.set("modifytime", date);
        }
        // Saves the invoices at once, separately from the bills and records saved later in
        // endOperationTransaction.
        SaveServiceHelper.save(invoices);
    }
}
