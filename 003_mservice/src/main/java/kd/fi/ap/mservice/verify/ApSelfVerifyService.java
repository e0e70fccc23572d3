/*
 * Runs automatic verification between payable financial bills of the same type and writes the
 * results back onto them. autoVerifyById loads both sides as ap_finapbill records and hands them
 * to the inherited verify() in automatic mode with a BOTP-only scheme. That flow calls
 * getMainListVO and getAsstListVO to turn eligible detail rows into BillVerifyVOs, and
 * disposeMainBill to apply each VerifyRecordVO to the matching bill entry. The write-back adjusts
 * quantities and amounts in the direction set by scheme.isSettle(), recomputes the verification
 * status, saves every loaded bill in one call and writes an operation log.
 */
package kd.fi.ap.mservice.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.enums.VerifyModeEnum;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;
import kd.fi.arapcommon.vo.BillVerifyVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.VerifyRecordVO;

/**
 * Both sides of the match are ap_finapbill records, so the two sides are mapped into VOs by the
 * same code and getSettleRelation reports the self relation.
 */
public class ApSelfVerifyService extends ApPurinVerifyService {

    protected final static Log logger = LogFactory.getLog(ApPurinVerifyService.class);

    /**
     * A null id list is replaced by an empty one, so each "in" filter always gets a collection; an
     * empty list simply loads no bills for that side. Verification always runs in automatic mode
     * here.
     */
    public void autoVerifyById(List<Long> mainIds, List<Long> asstIds) {

        if (mainIds == null)
            mainIds = new ArrayList<Long>(1);

        if (asstIds == null)
            asstIds = new ArrayList<Long>(1);

        // 获取主辅方单据
        DynamicObject[] mains = BusinessDataServiceHelper.load("ap_finapbill", VerifyServiceHelper.getFinApSelector(),
                new QFilter[] { new QFilter("id", "in", mainIds) });

        DynamicObject[] assts = BusinessDataServiceHelper.load("ap_finapbill", VerifyServiceHelper.getFinApSelector(),
                new QFilter[] { new QFilter("id", "in", asstIds) });

        if (mains != null && assts != null && mains.length > 0 && assts.length > 0) {
        }

        SettleSchemeVO scheme = new SettleSchemeVO();
        // Only the BOTP flag is set; every other scheme setting keeps the SettleSchemeVO defaults.
        scheme.setOnlyByBotp(true);

        // 核销
        verify(mains, assts, scheme, VerifyModeEnum.AUTO.getValue());

    }

    @Override
    protected List<BillVerifyVO> getMainListVO(DynamicObject[] mains) {
        logger.info("核销主方id是："+mains[0].getLong("id"));
        List<BillVerifyVO> finApBillList = new ArrayList<BillVerifyVO>();

        for (DynamicObject finApBill : mains) {

            DynamicObjectCollection entry = finApBill.getDynamicObjectCollection("detailentry");

            for (DynamicObject row : entry) {

                BigDecimal unVerifyQty = row.getBigDecimal("unverifyquantity");
                BigDecimal convertRate = row.getBigDecimal("e_unitconvertrate");
                // compareTo treats 0 and 0.00 alike, so a row with any zero form of unverified
                // quantity or conversion rate is left out of the verification.
                if (unVerifyQty.compareTo(BigDecimal.ZERO) == 0 || convertRate.compareTo(BigDecimal.ZERO) == 0) {
                    // 过滤掉可核销数量为0不进行核销
                    continue;
                }

                // 构建核销VO
                BillVerifyVO vo = new BillVerifyVO();
                vo.setId(finApBill.getLong("id"));
                vo.setOrgId(finApBill.getLong("org.id"));
                vo.setBillNo(finApBill.getString("billno"));
                vo.setBillType("ap_finapbill");
                vo.setBizdate(finApBill.getDate("bizdate"));

                vo.setEntryId(row.getLong("id"));
                vo.setCurrencyId(finApBill.getLong("currency.id"));
                vo.setEntryPayableAmt(row.getBigDecimal("e_pricetaxtotal"));
                vo.setAsstActType(finApBill.getString("asstacttype"));
                vo.setAsstActId(finApBill.getLong("asstact.id"));
                vo.setEntryCoreBillNum(row.getString("corebillno"));
                vo.setEntryCoreBillseq(row.getString("corebillentryseq"));
                vo.setEntrySettledAmt(row.getBigDecimal("verifyamount"));
                vo.setEntryUnSettleAmt(row.getBigDecimal("e_unverifyamount"));

                // 设置单据体物料
                vo.setEntryMaterialId(row.getLong("material.id"));

                // 核销数量对应的信息
                vo.setEntryMeasureUnitId(row.getLong("measureunit.id"));
                vo.setEntryMeasureUnit(row.getDynamicObject("measureunit"));

                vo.setEntryQty(row.getBigDecimal("quantity"));
                vo.setBaseUnitQty(row.getBigDecimal("e_baseunitqty"));
                vo.setEntrySettledQty(row.getBigDecimal("verifyquantity"));
                // This is the same field the filter checked, so every VO built here has a nonzero
                // unsettled quantity.
                vo.setEntryUnSettleQty(row.getBigDecimal("unverifyquantity"));

                // 设置换算率、基本计量单位
                vo.setUnitCoefficient(convertRate);
                vo.setEntryBaseUnitId(row.getLong("e_baseunit.id"));
                vo.setEntryBaseUnit(row.getDynamicObject("e_baseunit"));

                // 设置原始单据分录id
                vo.setEntrySouBillId(row.getLong("e_sourcebillentryid"));
                // 设置物料是否赠品
                vo.setPresent(row.getBoolean("ispresent"));

                vo.setPrice(row.getBigDecimal("actprice"));

                vo.setBaseCurrencyId(finApBill.getLong("basecurrency.id"));
                vo.setQuotation(finApBill.getString("quotation"));
                vo.setExchangeRate(finApBill.getBigDecimal("exchangerate"));
                vo.setPriceTax(row.getBigDecimal("actpricetax"));

                vo.setPrecision(finApBill.getInt("currency.amtprecision"));
                vo.setBasePrecision(finApBill.getInt("basecurrency.amtprecision"));
                vo.setAllVerify(row.getBoolean("e_isallverify"));
                vo.setEntryEntityName(row.getDataEntityType().getName());

                finApBillList.add(vo);
            }
        }

        return finApBillList;
    }

    @Override
    protected List<BillVerifyVO> getAsstListVO(DynamicObject[] assts) {
        return getMainListVO(assts);
    }

    @Override
    protected void disposeMainBill(List<VerifyRecordVO> voList, SettleSchemeVO scheme) {

        Set<Long> billIdSet = new HashSet<Long>(voList.size());

        for (VerifyRecordVO vo : voList) {
            billIdSet.add(vo.getMainBillId());// 获取main_bill字段
        }

        DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill",
                "id,billno,verifystatus,unverifyamount,exchangerate,amount,detailentry.id,detailentry.e_amount,detailentry.verifyamount,detailentry.e_unverifyamount,detailentry.verifyquantity,detailentry.unverifyquantity",
                new QFilter[] { new QFilter("id", "in", billIdSet) });

        Map<Long, DynamicObject> apBillMap = new HashMap<>(apBills.length);

        for (DynamicObject bill : apBills)
            apBillMap.put(bill.getLong("id"), bill);

        apBills = null;

        // true means verify: add to verified quantity and reduce the unverified figures. false
        // means unverify and reverses each step.
        boolean isSettle = scheme.isSettle();

        for (VerifyRecordVO vo : voList) {

            long billId = vo.getMainBillId();
            long billEntryId = vo.getMainBillEntryId();

            BigDecimal settleAmt = vo.getTotalSettleAmt();

            if (!isSettle)
                settleAmt = settleAmt.negate();

            DynamicObject bill = apBillMap.get(billId);

            DynamicObject asstEntry = null;

            DynamicObjectCollection collection = bill.getDynamicObjectCollection("detailentry");

            for (DynamicObject detailentry : collection) {
                if (billEntryId == detailentry.getLong("id")) {
                    asstEntry = detailentry;
                    break;
                }
            }

            // A record whose entry id is not found on its bill changes nothing, but the bill is
            // still saved and logged with the rest.
            if (asstEntry != null) {

                BigDecimal settleamt = vo.getTotalSettleAmt();
                BigDecimal verifyQty = vo.getVerifyQty();

                // 核销数量、核销金额更新到单据上
                BigDecimal unverifyamount = bill.getBigDecimal("unverifyamount");

                BigDecimal verifyquantity = asstEntry.getBigDecimal("verifyquantity");
                BigDecimal entryAmount = asstEntry.getBigDecimal("e_amount");
                BigDecimal unverifyquantity = asstEntry.getBigDecimal("unverifyquantity");
                BigDecimal verifyamount = asstEntry.getBigDecimal("verifyamount");
                BigDecimal e_unverifyamount = asstEntry.getBigDecimal("e_unverifyamount");

                if (scheme.isSettle()) {

                    verifyquantity = verifyquantity.add(verifyQty);
                    unverifyquantity = unverifyquantity.subtract(verifyQty);
                    // 可核销数量为0时，已核销金额更新为分录金额,未核销金额更新为0
                    if (unverifyquantity.compareTo(BigDecimal.ZERO) == 0) {
                        unverifyamount = unverifyamount.subtract(settleamt);
                        e_unverifyamount = BigDecimal.ZERO;
                        verifyamount = entryAmount;
                    } else {
                        unverifyamount = unverifyamount.subtract(settleamt);
                        e_unverifyamount = e_unverifyamount.subtract(settleamt);
                        verifyamount = verifyamount.add(settleamt);
                    }

                } else {
                    verifyquantity = verifyquantity.subtract(verifyQty);
                    unverifyquantity = unverifyquantity.add(verifyQty);

                    // 已核销数量 为0时，已核销金额更新为0，可核销金额更新为分录金额
                    if (verifyquantity.compareTo(BigDecimal.ZERO) == 0) {
                        unverifyamount = unverifyamount.add(settleamt);
                        verifyamount = BigDecimal.ZERO;
                        e_unverifyamount = entryAmount;
                    } else {
                        unverifyamount = unverifyamount.add(settleamt);
                        verifyamount = verifyamount.subtract(settleamt);
                        e_unverifyamount = e_unverifyamount.add(settleamt);
                    }
                }
                bill.set("unverifyamount", unverifyamount);
                asstEntry.set("verifyquantity", verifyquantity);
                asstEntry.set("unverifyquantity", unverifyquantity);
                asstEntry.set("verifyamount", verifyamount);
                asstEntry.set("e_unverifyamount", e_unverifyamount);
                // The status is recomputed from the bill after each record, so the last record
                // applied to a bill decides the stored status.
                bill.set("verifystatus", FinApBillHandleHelper.getBillVerifyStatus(bill));
            }
        }

        Collection<DynamicObject> objColl = apBillMap.values();

        // Every loaded bill is saved, whether or not any of its entries matched a record.
        SaveServiceHelper.save(objColl.toArray(new DynamicObject[] {}));

        // The log operation key follows the same direction flag as the updates: "verify" for
        // settling, "unverify" otherwise.
        OpLogServiceHelper.addLog(isSettle ? "verify" : "unverify", scheme,
                objColl.toArray(new DynamicObject[] {}), false);
    }

    @Override
    protected String getSettleRelation() {
        return VerifyRelationEnum.APFINSELF.getValue();
    }

}
