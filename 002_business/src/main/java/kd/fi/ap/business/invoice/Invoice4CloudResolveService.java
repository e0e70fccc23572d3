/*
 * Turns invoice data collected from an invoice cloud service into receipt invoice (ap_invoice)
 * data packages, and can save them. importInvoice4Cloud is the form-driven path: it reads serial
 * numbers from the front end's returned data, builds a resolve parameter from the open form,
 * queries the cloud for invoice details, copies the form's ext fields onto each invoice VO and
 * then calls genInvoice. genInvoice stores the parameter in the resolveParam field, which every
 * later helper reads, and drops VOs that already exist in ap_invoice. It then builds a header,
 * entry lines and unit prices for each remaining VO, injects bill numbers, assigns preset ids and
 * saves only when the parameter asks for it. Each genInvoice call overwrites the field, so the
 * helpers always see the parameter of the latest call.
 */
package kd.fi.ap.business.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.ap.enums.PZInvTypeEnum;
import kd.fi.arapcommon.business.piaozone.info.InvoiceItemVO;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.enums.BillOperationEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.enums.DiscountModeEnum;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;

/**
 * 解析采集发票业务类
 */

public class Invoice4CloudResolveService {
    private static final Log logger = LogFactory.getLog(Invoice4CloudResolveService.class);

    /**
     * Holds org id, user id, biz type, preset counterparty, preset ids, save flag and origin for
     * the current run. It is assigned only in genInvoice, so every conversion helper must run
     * after that assignment.
     */
    private InvoiceResolveParam resolveParam;

    /**
     * 生成发票入口
     */
    public List<DynamicObject> genInvoice(InvoiceResolveParam resolveParam, List<InvoiceVO> vos) {
        // An empty VO list or an absent parameter returns an empty list at once, before the field
        // is touched or any query runs.
        if (ObjectUtils.isEmpty(vos) || ObjectUtils.isEmpty(resolveParam))
            return new ArrayList<>(2);
        // Must be set before filtering and conversion, because jsonConvertInvoice, buildInvoice,
        // buildHeader, getMapperMap, buildEntry and getAsstact all read it.
        this.resolveParam = resolveParam;
        logger.info("Invoice4CloudResolveService genInvoice vos size " + vos.size() + " : resolveParam is : " + resolveParam);
        // The filter removes entries from the passed list in place and returns that same list, so
        // vos and invoiceVOS are one object and the size logged next is already the filtered size.
        List<InvoiceVO> invoiceVOS = filterErrorInvoices(vos);
        logger.info("Invoice4CloudResolveService filterErrorInvoices genInvoice vos size " + vos.size());
        // When every VO already exists, no coding rule check, numbering or save happens.
        if (invoiceVOS.isEmpty()) {
            return new ArrayList<>(2);
        }
        return jsonConvertInvoice(invoiceVOS);
    }

    /**
     * 发票云导入，使用前端返回的数据生成发票
     */
    public List<DynamicObject> importInvoice4Cloud(IFormView view, Object returnData, String actionId) {
        logger.info("Invoice4CloudResolveService importInvoice4Cloud returnData" + returnData);
        // Null or empty returned data means nothing was collected, so no notification is shown.
        if (ObjectUtils.isEmpty(returnData))
            return new ArrayList<>(2);
        // Cast without checking; only the "msg" and "invoiceData" keys are read, by
        // getInvoiceSerialNos.
        Map<String, String> cloudJsonMap = (Map<String, String>) returnData;

        // The result is a comma-separated string and may end with a comma when it is built from
        // invoiceData.
        String serialNosStr = getInvoiceSerialNos(cloudJsonMap);
        logger.info("Invoice4CloudResolveService---前段返回的发票流水号是" + serialNosStr);
        if (ObjectUtils.isEmpty(serialNosStr)) {
            view.showErrorNotification(ResManager.loadKDString("请先添加发票", "Invoice4CloudResolveService_0", "fi-ap-business"));
            return new ArrayList<>(2);
        }
        // String.split drops trailing empty strings, so "S1,S2," gives [S1, S2] and "S1,S1" gives
        // [S1] after distinct. A string of only commas such as "," gives an empty list, which the
        // next check catches.
        List<String> serialNos = Arrays.stream(serialNosStr.split(",")).distinct().collect(Collectors.toList());
        if (serialNos.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("未选中发票", "Invoice4CloudResolveService_1", "fi-ap-business"));
            return new ArrayList<>(2);
        }
        // Reads org, biz type and counterparty from the open form, and maps the first distinct
        // serial number to the id carried in actionId.
        InvoiceResolveParam invoiceResolveParam = initInvoiceResolveParam(view, serialNos, actionId);
        // The cloud query is keyed by the single org and receives the raw serial string, not the
        // de-duplicated list.
        Map<Long, String> orgForSerialMap = new HashMap<>(2);
        orgForSerialMap.put(invoiceResolveParam.getOrgId(), serialNosStr);
        // 查询发票详情
        List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
        // Must run before genInvoice so that buildHeader can copy the form's ext values onto
        // matching invoice properties.
        invoiceVOPostProcess(invoiceVOS, view.getModel());
        // For ap_finapbill and ap_payapply forms the parameter turns saving off, so the invoices
        // come back unsaved.
        List<DynamicObject> downloadInvoices = genInvoice(invoiceResolveParam, invoiceVOS);
        // The VO list passed here has already had existing invoices removed by the in-place filter
        // inside genInvoice.
        BizExtendHelper.afterImportInvoice(invoiceVOS, downloadInvoices);
        logger.info("Invoice4CloudResolveService importInvoice4Cloud downloadInvoices size " + downloadInvoices.size());
        return downloadInvoices;

    }

    /**
     * 过滤invoicecode、invoiceno相同或者serialno相同的数据
     *
     * @param invoiceVOS VO
     * @return List<InvoiceVO>
     */
    private List<InvoiceVO> filterErrorInvoices(List<InvoiceVO> invoiceVOS) {
        // Codes, numbers and serial numbers are gathered so that the existence checks run as one
        // batch query each, not one query per VO.
        Set<String> invoiceCodes = new HashSet<>(8);
        Set<String> invoiceNos = new HashSet<>(8);
        Set<String> serialNos = new HashSet<>(8);
        for (InvoiceVO invoiceVO : invoiceVOS) {
            invoiceCodes.add(invoiceVO.getInvoiceCode());
            invoiceNos.add(invoiceVO.getInvoiceNo());
            serialNos.add(invoiceVO.getSerialNo());
        }
        // One query matches existing invoices on any collected code and another on any collected
        // number. The distinct union holds rows that matched either way, and the key built below
        // keeps only exact combinations.
        DataSet hasExistInvoiceCodeDataSet = QueryServiceHelper.queryDataSet("query_exist_inv", "ap_invoice", "invoicecode, invoiceno", new QFilter[]{new QFilter("invoicecode", "in", invoiceCodes)}, "");
        DataSet hasExistInvoiceNoDataSet = QueryServiceHelper.queryDataSet("query_exist_inv", "ap_invoice", "invoicecode, invoiceno", new QFilter[]{new QFilter("invoiceno", "in", invoiceNos)}, "");
        DataSet hasExistInvoiceDataSet = hasExistInvoiceCodeDataSet.union(hasExistInvoiceNoDataSet).distinct();
        // Each existing row is keyed with the same rule applied to the VOs later: code followed by
        // number when both are present, otherwise whichever one is present. For example, code
        // "044" and number "123" give "044123".
        Set<String> hasExistInvCodeAndNos = new HashSet<>(8);
        for (Row invoice : hasExistInvoiceDataSet) {
            String invoiceCode = invoice.getString("invoicecode");
            String invoiceNo = invoice.getString("invoiceno");
            if (!ObjectUtils.isEmpty(invoiceCode) && !ObjectUtils.isEmpty(invoiceNo)) { // 既有发票代码又有发票号码
                hasExistInvCodeAndNos.add(invoiceCode + invoiceNo);
            } else if (!ObjectUtils.isEmpty(invoiceCode)) {  // 只有发票代码
                hasExistInvCodeAndNos.add(invoiceCode);
            } else { // 只有发票号码
                hasExistInvCodeAndNos.add(invoiceNo);
            }
        }
        // Serial numbers are checked separately, so a VO is dropped when either its serial number
        // or its code/number key already exists.
        hasExistInvoiceDataSet = QueryServiceHelper.queryDataSet("query_exist_inv", "ap_invoice", "serialno", new QFilter[]{new QFilter("serialno", "in", serialNos)}, "");
        Set<String> hasExistSerialNos = new HashSet<>(8);
        for (Row invoice : hasExistInvoiceDataSet) {
            hasExistSerialNos.add(invoice.getString("serialno"));
        }

        // The explicit iterator makes remove legal during the loop; a for-each loop with
        // list.remove would throw ConcurrentModificationException.
        for (Iterator<InvoiceVO> iterator = invoiceVOS.iterator(); iterator.hasNext(); ) {
            InvoiceVO invoiceVO = iterator.next();
            String codeAndNoNum;
            if (!ObjectUtils.isEmpty(invoiceVO.getInvoiceCode()) && !ObjectUtils.isEmpty(invoiceVO.getInvoiceNo())) {
                codeAndNoNum = invoiceVO.getInvoiceCode() + invoiceVO.getInvoiceNo();
            } else if (!ObjectUtils.isEmpty(invoiceVO.getInvoiceCode())) {
                codeAndNoNum = invoiceVO.getInvoiceCode();
            } else {
                codeAndNoNum = invoiceVO.getInvoiceNo();
            }
            // A match on either the serial set or the code/number key set removes the VO from the
            // caller's list.
            if (hasExistSerialNos.contains(invoiceVO.getSerialNo()) || hasExistInvCodeAndNos.contains(codeAndNoNum)) {
                iterator.remove();
            }
        }
        // Returns the same list object it received, now holding only invoices not yet in
        // ap_invoice.
        return invoiceVOS;
    }

    /**
     * 发票信息转为动态对象数据包
     *
     * @param invoiceVOS 发票信息
     * @return invoices
     */
    private List<DynamicObject> jsonConvertInvoice(List<InvoiceVO> invoiceVOS) {
        // Output keeps the VO order, so index 0 corresponds to the first surviving VO.
        List<DynamicObject> invoices = new ArrayList<>(invoiceVOS.size());
        // One org object is loaded and shared by every invoice built in this call.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(resolveParam.getOrgId(), "bos_org", "id, number, name");
        // A blank ap_invoice is created only to check that a coding rule exists for this org.
        // Without one the run fails before any invoice is built.
        DynamicObject newBill = BusinessDataServiceHelper.newDynamicObject("ap_invoice");
        if (!CodeRuleServiceHelper.isExist("ap_invoice", newBill, org.getPkValue().toString())) {
            throw new KDBizException(ResManager.loadKDString("请先启用收票单编码规则再进行采集发票！", "InvoiceCloudHelper_0", "fi-ap-common"));
        }
        // Each VO becomes one invoice with its header and entries fully filled in.
        for (InvoiceVO vo : invoiceVOS) {
            invoices.add(buildInvoice(org, vo));
        }
        // Numbers are injected in one batch after all invoices exist, so the coding rule sees the
        // whole set.
        CodeRuleServiceHelper.injectNumbers("ap_invoice", invoices);
        // A preset invoice id always goes to the first invoice. The serial-number map applied next
        // runs later, so its id wins for a matching serial number.
        if (resolveParam.getInvoiceId() != null) {
            // 导入的发票指定了单据id，直接赋值给发票
            invoices.get(0).set("id", resolveParam.getInvoiceId());
        }
        // The map pairs serial numbers with ids; importInvoice4Cloud fills it with just the first
        // serial number and the id from actionId. Invoices whose serial number is not in the map
        // keep their own id.
        if (resolveParam.getSerialNoMap() != null) {
            for (DynamicObject invoice : invoices) {
                String serialno = invoice.getString("serialno");
                Long pk = resolveParam.getSerialNoMap().get(serialno);
                if (pk != null) {
                    invoice.set("id", pk);
                }
            }
        }
        logger.info("Invoice4CloudResolveService jsonConvertInvoice invoices size " + invoices.size());
        // Saving happens only when the parameter asks for it and there is something to save. The
        // save permission is checked against the parameter's app id first.
        if (resolveParam.isNeedSave() && !invoices.isEmpty()) {
            //判断是否有权限
            boolean operationPermission = OperationUtils.hasOperationPermission(resolveParam.getAppId(), "ap_invoice", BillOperationEnum.SAVE);
            if (!operationPermission) {
                throw new KDBizException(ResManager.loadKDString("无收票单的保存权限，请联系管理员", "InvoiceCloudHelper_1", "fi-ap-common"));
            }
            // 保存收票单
            OperateOption option = OperateOption.create();
            // Invoices whose origin is "coordination" carry a "source" variable into the save
            // operation; any other origin gets an option with no variables.
            if ("coordination".equals(resolveParam.getInvoiceOrigin())) {
                option.setVariableValue("source","coordination");
            }
            // All invoices are saved in a single operation, and the result is logged and asserted
            // before returning.
            OperationResult result = OperationServiceHelper.executeOperate("save", "ap_invoice", invoices.toArray(new DynamicObject[0]), option);
            logger.info("---result.success---" + result.isSuccess());
            OperationHelper.assertResult(result);
        }
        logger.info("Invoice4CloudResolveService jsonConvertInvoice invoices size " + invoices.size());
        // The same list is returned whether or not it was saved.
        return invoices;
    }

    /**
     * 构造单个收票单
     *
     * @param org    org
     * @param vo     发票信息
     * @return inv
     */
    private DynamicObject buildInvoice(DynamicObject org, InvoiceVO vo) {
        // Each invoice is created directly from the ap_invoice metadata, and its entry collection
        // is filled further down.
        MainEntityType invoiceEntityType = EntityMetadataCache.getDataEntityType("ap_invoice");
        DynamicObject inv = new DynamicObject(invoiceEntityType);
        // Creator and modifier both come from the parameter's user, and both timestamps are the
        // current time.
        inv.set("creator", resolveParam.getUserId());
        inv.set("createtime", new Date());
        inv.set("modifier", resolveParam.getUserId());
        inv.set("modifytime", new Date());
        inv.set("org", org);
        DynamicObject currency;
        Long currencyId = vo.getCurrencyId();
        // A missing or zero currency id falls back to the currency whose id is 1.
        if (ObjectUtils.isEmpty(currencyId) || currencyId == 0)
            currency = BusinessDataServiceHelper.loadSingleFromCache(1L, "bd_currency");
        else
            currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        inv.set("currency", currency);

        Date invoiceDate = vo.getInvoiceDate();
        // The ap_init settings of the org supply the standard (base) currency and the exchange
        // rate table used below and in buildHeader.
        InitHelper init = new InitHelper(resolveParam.getOrgId(), "ap_init");
        DynamicObject basecurrency = init.getStandardCurrency();
        long srcCurrencyId = currency.getLong("id");
        long destCurrencyId = basecurrency.getLong("id");
        // An indirect quote gives quotation "1", which means base amounts are divided by the rate;
        // a direct quote gives "0", which means they are multiplied.
        boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrencyId, invoiceDate);
        String quotation = isIndirect ? "1" : "0";
        int amtprecision = basecurrency.getInt("amtprecision");
        // Must run after currency is set on inv, because buildHeader reads inv's currency to work
        // out its own rate.
        buildHeader(vo, inv, org, init);

        // Same-currency invoices keep rate 1. Otherwise the rate is looked up for the invoice
        // date, and then for today if that finds nothing. This local rate feeds the entry base
        // amounts, and buildHeader stores its own copy on the header. If both lookups return
        // nothing, the rate is null and entry base amounts are left unset.
        BigDecimal exchangerate = BigDecimal.ONE;
        if (!currency.getPkValue().equals(basecurrency.getPkValue())) {
            exchangerate = BaseDataHelper.getExchangeRate(Long.valueOf(init.getExrateTable().getPkValue().toString()),
                    srcCurrencyId, destCurrencyId, quotation, invoiceDate);
            if (ObjectUtils.isEmpty(exchangerate)) {
                // 以开票日期查不到汇率时，用当前日期查询换算报价
                isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrencyId, new Date());
                quotation = isIndirect ? "1" : "0";
                exchangerate = BaseDataHelper.getExchangeRate(Long.valueOf(init.getExrateTable().getPkValue().toString()),
                        srcCurrencyId, destCurrencyId, quotation, new Date());
            }
        }

        //单据体
        Map<String, DynamicObject> entryMap = getMapperMap(vo.getSalerTaxNo());
        // The mapping table is chosen by seller tax number and links invoice item name, spec and
        // unit to material, expense item and unit.
        DynamicObjectCollection entries = inv.getDynamicObjectCollection("entry");
        EntryProp prop = (EntryProp) invoiceEntityType.findProperty("entry");
        DynamicObjectType entryDT = prop.getDynamicCollectionItemPropertyType();
        // Discounted lines are merged with their discount lines first. A null or empty item list
        // leads to a single quota-style entry built from the header totals.
        List<InvoiceItemVO> mergeItems = getMergeItems(vo.getItems());
        if (mergeItems != null && !mergeItems.isEmpty()) {
            for (int i = 0; i < mergeItems.size(); i++) {
                InvoiceItemVO item = mergeItems.get(i);
                // Entry seq is 1-based and follows the merged order, not the item numbers on the
                // invoice.
                DynamicObject entry = buildEntry(entryDT, item, entryMap, exchangerate, amtprecision, quotation, i + 1);
                entries.add(entry);
            }
        } else {
            entries.add(buildEntry4Quota(entryDT, exchangerate, amtprecision, vo, quotation));
        }
        // Runs after every entry exists and after buildHeader, because it reads the header's
        // currency, base currency and exchange rate.
        calculatorEntryAmt(inv, entries);
        return inv;
    }

    private void calculatorEntryAmt(DynamicObject inv, DynamicObjectCollection entries) {
        // Transaction amounts round to the invoice currency's precision, and local amounts round
        // to the base currency's.
        DynamicObject currency = inv.getDynamicObject("currency");
        int precision = currency.getInt("amtprecision");
        DynamicObject basecurrency = inv.getDynamicObject("basecurrency");
        int localprecision = basecurrency.getInt("amtprecision");
        // This is the rate buildHeader stored on the header, not the local rate computed in
        // buildInvoice.
        BigDecimal rate = inv.getBigDecimal("exchangerate");

        PriceLocalCalculator localCalculator = null;
        IPriceCalculate calculator = null;
        // Each entry gets its own calculator built from quantity, price-tax total, tax rate and
        // discount settings. Only the actual unit price and the actual tax-inclusive unit price
        // are written back; entry amounts stay as they were built.
        for (DynamicObject entry : entries) {
            BigDecimal qty = entry.getBigDecimal("quantity");
            BigDecimal taxRate = entry.getBigDecimal("taxrate");
            String discountMode = entry.getString("discountmode");
            BigDecimal discountRate = entry.getBigDecimal("discountrate");
            BigDecimal pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");
            calculator = new PriceTaxTotalCalculator(qty, pricetaxtotal, taxRate, discountMode, discountRate, precision);

            localCalculator = new PriceLocalCalculator(calculator, rate, localprecision);
            localCalculator.calculate();

            entry.set("actprice", localCalculator.getActunitprice());
            entry.set("actpricetax", localCalculator.getActtaxunitprice());
        }
    }

    /**
     * 按定额发票构造条目
     *
     * @param entryDT   entryDT
     * @return entry
     */
    private DynamicObject buildEntry4Quota(DynamicObjectType entryDT, BigDecimal exchangerate, int amtprecision, InvoiceVO vo, String quotation) {
        // A quota entry is always a single line with seq 1, named after the invoice type.
        DynamicObject entry = new DynamicObject(entryDT);
        entry.set("seq", 1);
        entry.set("e_invname", PZInvTypeEnum.getName(vo.getInvoiceType()));
        // Amount takes the first non-null of invoiceAmount, invoiceMoney and amount. Tax takes
        // taxAmount, and totalTaxAmount when that is null.
        BigDecimal amount = vo.getInvoiceAmount() != null ? vo.getInvoiceAmount() : (vo.getInvoiceMoney() != null ? vo.getInvoiceMoney() : vo.getAmount());
        BigDecimal totalAmount = vo.getTotalAmount();
        BigDecimal taxAmount = vo.getTaxAmount() != null ? vo.getTaxAmount() : vo.getTotalTaxAmount();
        // The cloud invoice type is mapped to a local type code when a mapping exists; otherwise
        // the raw value is kept.
        String invoiceType = (String) StringUtils.defaultIfEmpty(InvoiceType.getValue(vo.getInvoiceType()), vo.getInvoiceType());
        // 客运发票、风景名胜区门票
        if ("PLANE".equals(invoiceType) || "PAYLETTER".equals(invoiceType)) {
            // For PLANE and PAYLETTER the amount is always recomputed as total minus tax.
            amount = totalAmount.subtract(taxAmount);
        }
        // Example with total 106: when amount and tax are both null, the amount is 106 and the tax
        // is 0. When only tax 6 is known, the amount is 100. When amount 100 is known, the tax is
        // recomputed as 6, even if the VO carried its own tax.
        if (amount == null && taxAmount == null) {
            //没有税额和金额，只有价税合计
            amount = totalAmount;
            taxAmount = BigDecimal.ZERO;
        } else if (amount == null && taxAmount != null) {
            amount = totalAmount.subtract(taxAmount);
        } else {
            taxAmount = totalAmount.subtract(amount);//有金额时，税额 = 价税合计 - 金额
        }
        // The price is always the absolute amount, and the quantity carries the sign. An amount of
        // -50 gives price 50 and quantity -1; zero gives price 0 and quantity 1.
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            entry.set("price", amount);
        } else {
            entry.set("price", amount.negate());
        }
        entry.set("e_amount", amount);
        entry.set("quantity", amount.compareTo(BigDecimal.ZERO) >= 0 ? BigDecimal.ONE : BigDecimal.ONE.negate());
        //没有税率时默认0%
        BigDecimal taxRate = EmptyUtils.isNotEmpty(vo.getTaxRate()) ? vo.getTaxRate().multiply(new BigDecimal(100)) : BigDecimal.ZERO;
        //税率为0时根据税额和金额计算出税率
        if (EmptyUtils.isNotEmpty(amount) && amount.compareTo(BigDecimal.ZERO) > 0 && taxRate.compareTo(BigDecimal.ZERO) == 0) {
            // The VO's fractional rate is scaled to a percent, so 0.13 becomes 13. When it is
            // missing or zero and the amount is positive, the rate is derived from the amounts:
            // tax 6 over amount 100 at precision 2 gives 0.06, then 6.00.
            taxRate = taxAmount.divide(amount, amtprecision, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
        }
        // A zero rate skips the lookup. A non-zero rate is matched exactly against bd_taxrate, and
        // when no record matches, only the numeric rate is stored.
        if (taxRate.compareTo(BigDecimal.ZERO) != 0) {
            DynamicObject taxrateObj = BusinessDataServiceHelper.loadSingle("bd_taxrate", "id, name, number", new QFilter[]{new QFilter("taxrate", "=", taxRate)});
            if (!ObjectUtils.isEmpty(taxrateObj)) {
                entry.set("taxrateid", taxrateObj);
            }
        }

        entry.set("taxrate", taxRate);
        entry.set("e_tax", taxAmount);
        entry.set("e_pricetaxtotal", totalAmount);
        // The whole price-tax total starts out as the unrelated amount.
        entry.set("e_unrelatedamt", totalAmount);
        // Quota entries never carry a discount.
        entry.set("discountmode", DiscountModeEnum.NULL.getValue());

        // Direct quote ("0") multiplies and indirect ("1") divides, both rounded to base
        // precision. A total of 106 at direct rate 7 gives 742.00; at indirect rate 0.5 it gives
        // 212.00. A null rate leaves the base fields unset.
        if (exchangerate != null) {
            if ("0".equals(quotation)) {
                entry.set("e_pricetaxtotalbase", totalAmount.multiply(exchangerate).setScale(amtprecision, RoundingMode.HALF_UP));
                entry.set("e_amountbase", amount.multiply(exchangerate).setScale(amtprecision, RoundingMode.HALF_UP));
            } else {
                entry.set("e_pricetaxtotalbase", totalAmount.divide(exchangerate, amtprecision, RoundingMode.HALF_UP));
                entry.set("e_amountbase", amount.divide(exchangerate, amtprecision, RoundingMode.HALF_UP));
            }
        }
        return entry;
    }

    /**
     * 取发票匹配表中匹配关系
     *
     * @param taxNo taxno
     * @return entryMap
     */
    private Map<String, DynamicObject> getMapperMap(String taxNo) {
        // The mapping record is chosen by the run's org and a number equal to the seller tax
        // number. With no record, an empty map comes back and no entry is matched.
        Map<String, DynamicObject> entryMap = new HashMap<>();
        String select = "entry.e_invname, entry.e_invspectype, entry.e_invunit, entry.e_material, entry.e_spectype, entry.e_measureunit, entry.e_expenseitem";
        QFilter qFilter = new QFilter("org", "=", resolveParam.getOrgId());
        qFilter.and(new QFilter("number", "=", taxNo));
        DynamicObject mapper = BusinessDataServiceHelper.loadSingleFromCache("ap_invoicemapper", select, new QFilter[]{qFilter});
        if (!ObjectUtils.isEmpty(mapper)) {
            DynamicObjectCollection entries = mapper.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                // The key joins name, spec and unit and then removes every space. For example
                // "Steel", " 10 mm" and "kg" become "Steel10mmkg", so buildEntry must build its
                // key the same way.
                String key = entry.getString("e_invname") + entry.getString("e_invspectype") + entry.getString("e_invunit");
                entryMap.put(key.replaceAll(" ", ""), entry);
            }
        }
        return entryMap;
    }

    private DynamicObject buildEntry(DynamicObjectType entryDT, InvoiceItemVO item, Map<String, DynamicObject> entryMap, BigDecimal exchangerate, int amtprecision, String quotation, int seq) {
        // seq is the position in the merged list, while e_inventryseq keeps the item's own number
        // from the invoice.
        DynamicObject entry = new DynamicObject(entryDT);
        entry.set("seq", seq);
        entry.set("e_inventryseq", item.getSeq());
        entry.set("e_invname", item.getGoodsName());
        entry.set("e_invspectype", item.getSpecModel());
        entry.set("e_invunit", item.getUnit());
        // The key is built the same way as in getMapperMap. A PUR run takes material and spec from
        // the match, any other biz type takes the expense item, and both take the measure unit.
        String key = item.getGoodsName() + item.getSpecModel() + item.getUnit();
        //通过名称、规格、单位带出物料
        if (entryMap.containsKey(key.replaceAll(" ", ""))) {
            DynamicObject mapperEntry = entryMap.get(key.replaceAll(" ", ""));
            if ("PUR".equals(resolveParam.getBizType())) {
                entry.set("material", mapperEntry.getDynamicObject("e_material"));
                entry.set("spectype", mapperEntry.get("e_spectype"));
            } else
                entry.set("expenseitem", mapperEntry.getDynamicObject("e_expenseitem"));
            entry.set("measureunit", mapperEntry.getDynamicObject("e_measureunit"));
        }
        // With neither quantity nor unit price, the line becomes quantity ±1 at the absolute
        // amount. Otherwise a missing quantity defaults to ±1 by the sign of the amount, and a
        // missing unit price falls back to the signed amount. For example, amount -20, no quantity
        // and unit price 5 give quantity -1 and price 5.
        BigDecimal quantity = item.getNum();
        BigDecimal amount = item.getDetailAmount();
        if (EmptyUtils.isEmpty(quantity) && EmptyUtils.isEmpty(item.getUnitPrice())) {
            if (amount.compareTo(BigDecimal.ZERO) > 0) {
                entry.set("quantity", BigDecimal.ONE);
                entry.set("price", amount);
            } else {
                entry.set("quantity", BigDecimal.ONE.negate());
                entry.set("price", amount.negate());
            }
        } else {
            entry.set("quantity", EmptyUtils.isEmpty(quantity) ? (amount.compareTo(BigDecimal.ZERO) >= 0 ? BigDecimal.ONE : BigDecimal.ONE.negate()) : quantity);
            entry.set("price", EmptyUtils.isEmpty(item.getUnitPrice()) ? amount : item.getUnitPrice());
        }

        entry.set("e_amount", amount);

        // The item's fractional rate becomes a percent, and a missing rate counts as 0. The
        // bd_taxrate lookup runs for every line, including rate 0.
        BigDecimal taxRate = EmptyUtils.isNotEmpty(item.getTaxRate()) ? item.getTaxRate().multiply(new BigDecimal(100)) : BigDecimal.ZERO;
        //只要税率不为空都需要设置
        DynamicObject taxrateObj = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "id, name, number", new QFilter[]{new QFilter("taxrate", "=", taxRate)});
        if (!ObjectUtils.isEmpty(taxrateObj)) {
            entry.set("taxrateid", taxrateObj);
        }
        entry.set("taxrate", taxRate);
        BigDecimal tax = item.getTaxAmount();
        entry.set("e_tax", tax);
        // Only a non-zero discount sets the per-unit discount mode. The discount rate is
        // discountAmt divided by quantity × (1 + rate/100) at 10 decimals: a discount of 11.3,
        // quantity 1 and rate 13 give 11.3 / 1.13 = 10.0000000000.
        BigDecimal discountAmt = item.getDiscountAmt();
        if (!ObjectUtils.isEmpty(discountAmt) && discountAmt.compareTo(BigDecimal.ZERO) != 0) {
            entry.set("discountamt", discountAmt);
            if (exchangerate != null) {
                if ("0".equals(quotation)) {
                    // The local discount follows the same multiply-or-divide rule as the other
                    // base amounts.
                    entry.set("discountlocalamt", discountAmt.multiply(exchangerate).setScale(amtprecision, RoundingMode.HALF_UP));
                } else {
                    entry.set("discountlocalamt", discountAmt.divide(exchangerate, amtprecision, RoundingMode.HALF_UP));
                }
            }
            entry.set("discountmode", DiscountModeEnum.PERUNIT.getValue());
            BigDecimal discountrate = discountAmt.divide(entry.getBigDecimal("quantity").multiply(BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100)))), 10, RoundingMode.HALF_UP);
            entry.set("discountrate", discountrate);
        } else {
            entry.set("discountmode", DiscountModeEnum.NULL.getValue());
        }
        // The price-tax total is the line amount plus its tax, so after a merge it is already net
        // of the discount: 90 + 11.7 = 101.7.
        BigDecimal pricetaxtotal = amount.add(tax);
        entry.set("e_pricetaxtotal", pricetaxtotal);
        entry.set("e_unrelatedamt", pricetaxtotal);
        // A null rate leaves the line's base amounts unset.
        if (exchangerate != null) {
            if ("0".equals(quotation)) {
                entry.set("e_pricetaxtotalbase", pricetaxtotal.multiply(exchangerate).setScale(amtprecision, RoundingMode.HALF_UP));
                entry.set("e_amountbase", amount.multiply(exchangerate).setScale(amtprecision, RoundingMode.HALF_UP));
            } else {
                entry.set("e_pricetaxtotalbase", pricetaxtotal.divide(exchangerate, amtprecision, RoundingMode.HALF_UP));
                entry.set("e_amountbase", amount.divide(exchangerate, amtprecision, RoundingMode.HALF_UP));
            }
        }
        // The tax classification is found by matching the item's goods code to the merge code;
        // when nothing matches, the field stays empty.
        DynamicObject taxclass = BusinessDataServiceHelper.loadSingleFromCache("er_taxclasscode", "id, number, name", new QFilter[]{new QFilter("mergecode", "=", item.getGoodsCode())});
        if (!ObjectUtils.isEmpty(taxclass)) {
            entry.set("e_taxclass", taxclass);
        }
        return entry;
    }

    /**
     * 将被折扣行（折扣类型2）与紧随其后的折扣行（折扣类型1）合并，折扣行金额为负
     *
     * @param items items
     * @return items
     */
    private List<InvoiceItemVO> getMergeItems(List<InvoiceItemVO> items) {
        // Only lists of two or more items are processed. A null, empty or one-item list is
        // returned as the same object, so it can still be null.
        List<InvoiceItemVO> mergeItems = new ArrayList<>();
        if (items != null && items.size() > 1) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                InvoiceItemVO current = items.get(i);
                String discountType = current.getDiscountType();
                // Discount type "2" is merged with the next line when buildMergeItem accepts that
                // line; otherwise, or when it is the last line, it is kept as it is.
                if ("2".equals(discountType)) {
                    // 与下一行合并
                    int j = i + 1;
                    if (j < count) {
                        InvoiceItemVO next = items.get(j);
                        InvoiceItemVO merge = buildMergeItem(current, next);
                        if (merge != null) {
                            mergeItems.add(merge);
                            // Together with the loop's own increment this skips the discount line
                            // that was just folded in. For example, [A(2), A(1), B(0)] becomes [A
                            // merged, B].
                            i++;
                        } else {
                            mergeItems.add(current);
                        }
                    } else {
                        mergeItems.add(current);
                    }
                } else if (discountType == null || "0".equals(discountType)) {
                    // Only types null and "0" are kept here. A line of any other type that was not
                    // folded into a preceding "2" line is left out of the result.
                    mergeItems.add(current);
                }

            }
        } else {
            mergeItems = items;
        }

        return mergeItems;
    }

    //合并同一商品编码的被折扣行和折扣行
    private InvoiceItemVO buildMergeItem(InvoiceItemVO current, InvoiceItemVO next) {
        // Merging needs the next line to be type "1" with the same goods code. The current item
        // object itself is changed, so the input list sees the new values. For example, amount 100
        // and tax 13 merged with -10 and -1.3 give 90 and 11.7, with discount |−11.3| = 11.3.
        InvoiceItemVO merge = null;
        if ("1".equals(next.getDiscountType()) && current.getGoodsCode().equals(next.getGoodsCode())) {
            merge = current;
            merge.setDetailAmount(merge.getDetailAmount().add(next.getDetailAmount()));
            merge.setTaxAmount(merge.getTaxAmount().add(next.getTaxAmount()));
            merge.setDiscountAmt(next.getDetailAmount().add(next.getTaxAmount()).abs());
        }
        return merge;
    }

    /**
     * 构造发票抬头
     *
     * @param vo   VO
     * @param inv  inv
     * @param org  org
     * @param init init
     */
    private void buildHeader(InvoiceVO vo, DynamicObject inv, DynamicObject org, InitHelper init) {
        // Identity, status and date fields are copied straight from the VO, and the receive date
        // is set to now.
        inv.set("serialno", vo.getSerialNo());
        inv.set("invoicestatus", vo.getInvoiceStatus());
        inv.set("checkstatus", vo.getCheckStatus());
        inv.set("invoicecode", vo.getInvoiceCode());
        inv.set("invoiceno", vo.getInvoiceNo());
        Date invoiceDate = vo.getInvoiceDate();
        inv.set("issuedate", invoiceDate);
        inv.set("receivedate", new Date());
        inv.set("biztype", resolveParam.getBizType());
        // The same type mapping is used in buildEntry4Quota, so header and entry agree.
        String invoiceType = (String) StringUtils.defaultIfEmpty(InvoiceType.getValue(vo.getInvoiceType()), vo.getInvoiceType());
        inv.set("invoicetype", invoiceType);
        inv.set("invoicetypef7", InvoiceTypeHelper.getInvoiceTypePK(vo.getInvoiceType()));
        inv.set("billstatus", BillStatusEnum.SAVE.getValue());
        inv.set("remark", StringUtils.trim(vo.getRemark()));
        // Invoices of the OVERSEAS type are flagged as excluding tax.
        if (InvoiceType.OVERSEAS.getValue().equals(invoiceType))
            inv.set("isincludetax", Boolean.FALSE);
        String buyerName = vo.getBuyerName();
        // The buyer org is matched by exact name. When several match, the first value of the
        // loaded map is used; when none match, only the text fields below are set.
        QFilter qfilter = new QFilter("name", "=", buyerName);
        Map<Object, DynamicObject> buyerMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id, number, name", new QFilter[]{qfilter});
        if (!ObjectUtils.isEmpty(buyerMap)) {
            inv.set("buyer", buyerMap.values().toArray(new DynamicObject[0])[0]);
        }
        inv.set("buyername", vo.getBuyerName());
        inv.set("buyertin", vo.getBuyerTaxNo());
        String buyerAddressPhone = vo.getBuyerAddressPhone();
        // A split position of -1 puts the whole text into the phone field. For "Road 5
        // 010-12345678" the last character that is neither a digit nor '-' is the space at index
        // 6, giving address "Road 5 " and phone "010-12345678".
        int buyerPhoneMax = getNumberMaxPosition(buyerAddressPhone, "-");
        if (buyerPhoneMax == -1) {
            inv.set("buyertel", buyerAddressPhone);
        } else {
            inv.set("buyeraddr", StringUtils.substring(buyerAddressPhone, 0, buyerPhoneMax + 1));
            inv.set("buyertel", StringUtils.substring(buyerAddressPhone, buyerPhoneMax + 1));
        }
        String buyerAccount = vo.getBuyerAccount();
        // With no extra allowed character, "Bank A 6222" splits at the space before the digits,
        // giving bank "Bank A " and account "6222".
        int buyerAccountMax = getNumberMaxPosition(buyerAccount, null);
        if (buyerAccountMax == -1) {
            inv.set("buyeracct", buyerAccount);
        } else {
            inv.set("buyerbank", StringUtils.substring(buyerAccount, 0, buyerAccountMax + 1));
            inv.set("buyeracct", StringUtils.substring(buyerAccount, buyerAccountMax + 1));
        }
        String salerTaxNo = vo.getSalerTaxNo();
        String salerName = vo.getSalerName();
        // When a counterparty is found, it also becomes the receivables supplier, and its chosen
        // bank account is stored. When none is found, only the type bd_supplier is set.
        Map<String, Object> asstMap = getAsstact(salerTaxNo, salerName, invoiceType);
        if (asstMap != null) {
            inv.set("asstacttype", asstMap.get("asstActType"));
            inv.set("asstact", asstMap.get("asstAct"));
            inv.set("receivablessupp", asstMap.get("asstAct"));
            inv.set("receivablesacct", asstMap.get("acctBank"));
        } else {
            inv.set("asstacttype", "bd_supplier");
        }
        inv.set("asstactname", salerName);
        inv.set("sellertin", salerTaxNo);
        String salerAddressPhone = vo.getSalerAddressPhone();
        int salerPhoneMax = getNumberMaxPosition(salerAddressPhone, "-");
        if (salerPhoneMax == -1) {
            inv.set("sellertel", salerAddressPhone);
        } else {
            inv.set("selleraddr", StringUtils.substring(salerAddressPhone, 0, salerPhoneMax + 1));
            inv.set("sellertel", StringUtils.substring(salerAddressPhone, salerPhoneMax + 1));
        }
        String salerAccount = vo.getSalerAccount();
        int salerAccountMax = getNumberMaxPosition(salerAccount, null);
        if (salerAccountMax == -1) {
            inv.set("selleracct", salerAccount);
        } else {
            inv.set("sellerbank", StringUtils.substring(salerAccount, 0, salerAccountMax + 1));
            inv.set("selleracct", StringUtils.substring(salerAccount, salerAccountMax + 1));
        }
        // The exchange rate date is always the invoice date, even when the rate itself came from
        // the fallback lookup with today's date.
        DynamicObject basecurrency = init.getStandardCurrency();
        inv.set("basecurrency", basecurrency);
        DynamicObject exratetable = init.getExrateTable();
        inv.set("exratetable", exratetable);
        inv.set("exratedate", invoiceDate);
        DynamicObject currency = inv.getDynamicObject("currency");
        long srcCurrencyId = (Long) currency.getPkValue();
        long destCurrencyId = (Long) basecurrency.getPkValue();
        // The calculation matches buildInvoice's. The rate and quotation stored here are what
        // calculatorEntryAmt reads later.
        BigDecimal exchangeRate = BigDecimal.ONE;
        boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrencyId, invoiceDate);
        String quotation = isIndirect ? "1" : "0";
        if (!currency.getPkValue().equals(basecurrency.getPkValue())) {
            exchangeRate = BaseDataHelper.getExchangeRate(Long.valueOf(init.getExrateTable().getPkValue().toString()),
                    srcCurrencyId, destCurrencyId, quotation, invoiceDate);
            if (ObjectUtils.isEmpty(exchangeRate)) {
                // 以开票日期查不到汇率时，用当前日期查询换算报价
                isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrencyId, new Date());
                quotation = isIndirect ? "1" : "0";
                exchangeRate = BaseDataHelper.getExchangeRate(Long.valueOf(init.getExrateTable().getPkValue().toString()),
                        srcCurrencyId, destCurrencyId, quotation, new Date());
            }
        }
        inv.set("exchangerate", exchangeRate);
        inv.set("quotation", quotation);
        // Unlike the quota entry, the header amount falls back to the price-tax total when all
        // three amount fields are null.
        BigDecimal amount = vo.getInvoiceAmount() != null ? vo.getInvoiceAmount() : (vo.getInvoiceMoney() != null ? vo.getInvoiceMoney() : (vo.getAmount() != null ? vo.getAmount() : vo.getTotalAmount()));
        int amtPrecision = basecurrency.getInt("amtprecision");
        inv.set("amount", amount);
        inv.set("tax", vo.getTaxAmount() != null ? vo.getTaxAmount() : vo.getTotalTaxAmount());
        inv.set("pricetaxtotal", vo.getTotalAmount());
        inv.set("unrelatedamt", vo.getTotalAmount());

        // A null rate, meaning both lookups failed, leaves the header base amounts unset.
        if (exchangeRate != null) {
            if ("0".equals(quotation)) {
                inv.set("amountbase", amount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP));
                inv.set("pricetaxtotalbase", vo.getTotalAmount().multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP));
            } else {
                inv.set("amountbase", amount.divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP));
                inv.set("pricetaxtotalbase", vo.getTotalAmount().divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP));
            }
        }
        // 客运发票、风景名胜区门票
        if ("PLANE".equals(invoiceType) || "PAYLETTER".equals(invoiceType))
            inv.set("amount", inv.getBigDecimal("pricetaxtotal").subtract(inv.getBigDecimal("tax")));
        // The run's org serves as both the payment org and the purchase org.
        inv.set("payorg", org);
        MainEntityType invoiceEntityType = EntityMetadataCache.getDataEntityType("ap_invoice");
        // The payment type takes the default value declared on the combo field's metadata.
        ComboProp paymentTypeProp = (ComboProp) invoiceEntityType.getAllFields().get("paymenttype");
        inv.set("paymenttype", paymentTypeProp.getDefValue());
        inv.set("purorg", org);
        inv.set("lastpaydate", vo.getDueDate());
        inv.set("payee", vo.getPayee());
        inv.set("checker", vo.getReviewer());
        inv.set("drawer", vo.getDrawer());
        inv.set("originalgraphurl", vo.getOriginalGraphUrl());
        //可抵扣或抵扣标志为1时，设为可抵扣
        inv.set("istaxdeduction", "1".equals(vo.getCanBeDeduction()) ? Boolean.TRUE : Boolean.FALSE);
        // An invoice counts as deductible when either canBeDeduction or deductionFlag is "1".
        if (!inv.getBoolean("istaxdeduction")) {
            inv.set("istaxdeduction", "1".equals(vo.getDeductionFlag()) ? Boolean.TRUE : Boolean.FALSE);
        }
        inv.set("synstatus", "notsynchro");
        // Collection from an ap_payapply or ap_finapbill page records that page as the business
        // source.
        inv.set("isreffin", resolveParam.isSrcCollect());
        if (resolveParam.isSrcCollect()) {
            //在应付单页面采集发票/付款申请单页面采集发票
            if ("ap_payapply".equals(resolveParam.getInvoiceOrigin()))
                inv.set("businesssource", "ap_payapply");
            else
                inv.set("businesssource", "ap_finapbill");
        }

        // Extension values are copied only for keys that are property names of ap_invoice; any
        // other key is ignored, and they are set last, after all the fields above.
        Map<String, Object> extFields = vo.getExtFields();
        List<String> fields = inv.getDynamicObjectType().getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
        if (EmptyUtils.isNotEmpty(extFields)) {
            for (Map.Entry<String, Object> entry : extFields.entrySet()) {
                if (!fields.contains(entry.getKey())) {
                    continue;
                }
                inv.set(entry.getKey(), entry.getValue());
            }
        }
    }

    private Map<String, Object> getAsstact(String taxNo, String salerName, String invoiceType) {
        // Stays null, which means no counterparty, when the lookup exits early or finds nothing.
        Map<String, Object> asstactMap = null;
        long orgPk = resolveParam.getOrgId();
        String asstActType = null;
        Long asstAct = null;
        String acctBank = null;
        // A counterparty preset on the parameter, with a type and a non-zero id, wins over any
        // lookup.
        if (resolveParam.getAsstactType() != null && resolveParam.getAsstactId() != 0) {
            //设置过收付款对象，优先使用
            asstActType = resolveParam.getAsstactType();
            asstAct = resolveParam.getAsstactId();
        } else {
            // OVERSEAS invoices are matched by seller name: exact first, then a full-text like
            // match. An empty name returns null.
            if (InvoiceType.OVERSEAS.getValue().equals(invoiceType)) {
                //境外发票特殊处理，通过供应商名称进行匹配
                if (salerName != null && !"".equals(salerName)) {
                    QFilter qfilter = new QFilter("enable", "=", Boolean.TRUE);
                    qfilter.and("status", "=", "C");
                    qfilter.and("name", "=", salerName);
                    DynamicObjectCollection suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgPk, qfilter, "id, number, name, entry_bank.bankaccount");
                    //按名称查不到供应商时，进行模糊查询
                    if (ObjectUtils.isEmpty(suppliers)) {
                        QFilter qfilterFuzzy = new QFilter("enable", "=", Boolean.TRUE);
                        qfilterFuzzy.and("status", "=", "C");
                        qfilterFuzzy.and(new QFilter("name", "ftlike", salerName));
                        suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgPk, qfilterFuzzy, "id, number, name, entry_bank.bankaccount");
                    }
                    if (!ObjectUtils.isEmpty(suppliers)) {
                        asstActType = "bd_supplier";
                        asstAct = suppliers.toArray(new DynamicObject[0])[0].getLong("id");
                    }
                } else {
                    return asstactMap;
                }
            } else {
                // Without a tax number there is nothing to search by, so null is returned.
                if (EmptyUtils.isEmpty(taxNo))
                    return asstactMap;
                    // 先按纳税人识别号查询
                    QFilter qfilter = new QFilter("enable", "=", Boolean.TRUE);
                    // The first filter matches the tax registration number. The second matches the
                    // social credit code, but only on records whose registration number is an
                    // empty string.
                    qfilter.and("status", "=", "C");
                    qfilter.and(new QFilter("tx_register_no", "=", taxNo));
                    // 纳税人识别号为空时按统一社会信用代码查询
                    QFilter qfilterBySocialCode = new QFilter("enable", "=", Boolean.TRUE);
                    qfilterBySocialCode.and("status", "=", "C");
                    qfilterBySocialCode.and(new QFilter("societycreditcode", "=", taxNo));
                    qfilterBySocialCode.and(new QFilter("tx_register_no", "=", ""));
                    // A PUR run searches only suppliers, while any other biz type searches
                    // suppliers and then customers.
                    if ("PUR".equals(resolveParam.getBizType())) {
                        DynamicObjectCollection suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgPk, qfilter, "id, number, name, entry_bank.bankaccount");
                        if (ObjectUtils.isEmpty(suppliers)) {
                            suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgPk, qfilterBySocialCode, "id, number, name, entry_bank.bankaccount");
                        }
                        if (!ObjectUtils.isEmpty(suppliers)) {
                            asstActType = "bd_supplier";
                            asstAct = suppliers.toArray(new DynamicObject[0])[0].getLong("id");
                        }
                    } else {
                        DynamicObjectCollection suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgPk, qfilter, "id, number, name, entry_bank.bankaccount");
                        if (ObjectUtils.isEmpty(suppliers)) {
                            suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgPk, qfilterBySocialCode, "id, number, name, entry_bank.bankaccount");
                        }
                        if (!ObjectUtils.isEmpty(suppliers)) {
                            asstActType = "bd_supplier";
                            asstAct = suppliers.toArray(new DynamicObject[0])[0].getLong("id");
                        } else {
                            DynamicObjectCollection customers = BaseDataServiceHelper.queryBaseData("bd_customer", orgPk, qfilter, "id, number, name, entry_bank.bankaccount");
                            if (ObjectUtils.isEmpty(customers)) {
                                customers = BaseDataServiceHelper.queryBaseData("bd_customer", orgPk, qfilterBySocialCode, "id, number, name, entry_bank.bankaccount");
                            }
                            if (!ObjectUtils.isEmpty(customers)) {
                                asstActType = "bd_customer";
                                asstAct = customers.toArray(new DynamicObject[0])[0].getLong("id");
                            }
                        }
                    }
                    // The last resort is the ap_seller mapping whose number equals the tax number
                    // and whose counterparty is active; both type and id come from it.
                    if (asstAct == null) {
                        QFilter sellerFilter = new QFilter("number", "=", taxNo);
                        sellerFilter.and("asstact.status", "=", "C");
                        sellerFilter.and("asstact.enable", "=", Boolean.TRUE);
                        Map<Object, DynamicObject> sellerMap = BusinessDataServiceHelper.loadFromCache("ap_seller", "id, asstacttype, asstact", new QFilter[]{sellerFilter});
                        if (!ObjectUtils.isEmpty(sellerMap)) {
                            DynamicObject seller = sellerMap.values().toArray(new DynamicObject[0])[0];
                            asstActType = seller.getString("asstacttype");
                            asstAct = seller.getLong("asstact.id");
                        }
                    }
            }
        }
        // Bank accounts are read only for types other than bos_user. With several accounts the
        // first default one is used, otherwise the first row: [X, Y(default)] gives Y, [X, Y]
        // gives X.
        if (asstActType != null || asstAct != null) {
            asstactMap = new HashMap<>();
            if (!"bos_user".equals(asstActType)) {
                if (asstAct != null) {
                    //查询到往来户,给银行账号赋值
                    DynamicObject asst = BusinessDataServiceHelper.loadSingleFromCache(asstAct, asstActType);
                    DynamicObjectCollection bankColls = asst.getDynamicObjectCollection("entry_bank");
                    if (bankColls != null && bankColls.size() > 0) {
                        //如果银行账号有多个，则优先取默认银行，否则取第一个
                        if (bankColls.size() != 1) {
                            for (int i = 0; i < bankColls.size(); i++) {
                                DynamicObject bankInfo = bankColls.get(i);
                                if (bankInfo.getBoolean("isdefault_bank")) {
                                    acctBank = bankInfo.getString("bankaccount");
                                    break;
                                } else {
                                    if (i == 0) {
                                        acctBank = bankInfo.getString("bankaccount");
                                    }
                                }
                            }
                        } else {
                            DynamicObject bankInfo = bankColls.get(0);
                            acctBank = bankInfo.getString("bankaccount");
                        }
                    }
                }
                // For bos_user the map has no acctBank key, so the receivables account on the
                // header ends up unset.
                asstactMap.put("acctBank", acctBank);
            }
            asstactMap.put("asstActType", asstActType);
            asstactMap.put("asstAct", asstAct);
        }
        return asstactMap;
    }

    //找到最后一个非数字字符的位置（不含首个字符），没有则返回-1
    private int getNumberMaxPosition(String txt, String containStr) {
        // The scan runs from the end down to index 1, so index 0 is never tested, and returns the
        // first position found that is not a digit (or containStr). For example "Bank 123" gives
        // 4, while "12345" and null give -1.
        int max = -1;
        if (EmptyUtils.isNotEmpty(txt)) {
            for (int i = txt.length() - 1; i > 0; i--) {
                String s = String.valueOf(txt.charAt(i));
                boolean flag = StringUtils.isEmpty(containStr) ? isNumber(s) : (isNumber(s) || StringUtils.equals(containStr, s));
                if (!flag && i > max) {
                    max = i;
                }
            }
        }
        return max;
    }

    private boolean isNumber(String value) {
        // The pattern is compiled on every call and checks a single character against ASCII digits
        // only.
        Pattern pattern = Pattern.compile("\\d+");
        return pattern.matcher(value).matches();
    }

    private void invoiceVOPostProcess(List<InvoiceVO> invoiceVOs, IDataModel model) {
        // Every form property whose name ends in "ext" is collected with its current value.
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        Map<String, Object> extMap = new HashMap<>(8);
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (!name.endsWith("ext")) {
                continue;
            }
            extMap.put(name, model.getValue(name));
        }
        // The same map object is passed to each VO, and buildHeader later copies the matching keys
        // onto the invoice.
        invoiceVOs.forEach(v -> v.setExtFields(extMap));
    }

    private InvoiceResolveParam initInvoiceResolveParam(IFormView view, List<String> serialNos, String actionId) {
        // This local parameter shadows the field; the field is set only when genInvoice receives
        // this object.
        InvoiceResolveParam resolveParam = new InvoiceResolveParam();
        IDataModel model = view.getModel();
        String entityName = model.getDataEntityType().getName();
        // On ap_finapbill the header counterparty is preset, and the biz type is PUR for suppliers
        // and FEE otherwise. The invoices are marked as collected from a source page and are not
        // saved.
        if ("ap_finapbill".equals(entityName)) {
            DynamicObject asstact = (DynamicObject) model.getValue("asstact");
            DynamicObject org = (DynamicObject) model.getValue("org");
            resolveParam.setAsstactType((String) model.getValue("asstacttype"));
            resolveParam.setAsstactId(asstact.getLong("id"));
            resolveParam.setOrgId(org.getLong("id"));
            resolveParam.setBizType("bd_supplier".equals(model.getValue("asstacttype")) ? "PUR" : "FEE");
            resolveParam.setSrcCollect(true);
            // 此处不保存发票
            resolveParam.setNeedSave(false);
        } else if ("ap_payapply".equals(entityName)) {
            // On ap_payapply the org is the settlement org, and the counterparty comes from the
            // first entry row (index 0).
            DynamicObject org = (DynamicObject) model.getValue("settleorg");
            DynamicObject asstact = (DynamicObject) model.getValue("e_asstact", 0);
            resolveParam.setAsstactType((String) model.getValue("e_asstacttype", 0));
            resolveParam.setAsstactId(asstact.getLong("id"));
            resolveParam.setOrgId(org.getLong("id"));
            resolveParam.setBizType("bd_supplier".equals(model.getValue("e_asstacttype", 0)) ? "PUR" : "FEE");
            resolveParam.setSrcCollect(true);
            // 此处不保存发票
            resolveParam.setNeedSave(false);
        } else {
            // Any other form supplies only the org and its own biz type; the remaining settings
            // are left at the parameter's defaults.
            DynamicObject org = (DynamicObject) model.getValue("org");
            resolveParam.setOrgId(org.getLong("id"));
            resolveParam.setBizType((String) model.getValue("biztype"));
        }
        // actionId中带有单据id，关联到第一个流水号
        Map<String, Long> serialNoMap = new HashMap<>(8);
        // actionId must contain an underscore followed by a numeric id. "x_123" maps id 123 to the
        // first distinct serial number, and jsonConvertInvoice later gives that id to the matching
        // invoice.
        String[] parts = actionId.split("_");
        Long pk = Long.valueOf(parts[1]);
        serialNoMap.put(serialNos.get(0), pk);
        resolveParam.setSerialNoMap(serialNoMap);
        // The app id is what the save permission check uses.
        resolveParam.setAppId(view.getFormShowParameter().getAppId());
        return resolveParam;
    }

    /**
     * 从前端返回的数据中取发票流水号
     *
     * @param cloudJsonMap cloudJsonMap
     * @return serialNos
     */
    private String getInvoiceSerialNos(Map<String, String> cloudJsonMap) {
        // A non-empty "msg" value is used as it is. Otherwise serial numbers are joined from
        // invoiceData, with null entries skipped, and each one is followed by a comma: two entries
        // S1 and S2 give "S1,S2,".
        String serialNosStr = cloudJsonMap.get("msg");
        if (ObjectUtils.isEmpty(serialNosStr)) {
            StringBuilder buf = new StringBuilder();
            logger.info("Invoice4CloudResolveService---传递过来的invoiceData是" + JSON.toJSONString(cloudJsonMap.get("invoiceData")));
            // The value is written out as JSON text and parsed again, so that it can be walked as
            // a JSONArray of objects.
            JSONArray invoiceData = JSON.parseArray(JSON.toJSONString(cloudJsonMap.get("invoiceData")));
            if (invoiceData != null && invoiceData.size() > 0) {
                for (Object invoiceDatum : invoiceData) {
                    JSONObject invoice = (JSONObject) invoiceDatum;
                    if (invoice != null) {
                        String serialNo = invoice.get("serialNo").toString();
                        buf.append(serialNo);
                        buf.append(',');
                    }
                }
                // When invoiceData is absent or empty, the empty "msg" value is returned, and the
                // caller then shows the "add invoices first" notification.
                serialNosStr = buf.toString();
            }
        }
        return serialNosStr;
    }
}
