/*
 * Builds verification input from two sets of bills and runs an automatic verification that matches
 * only along bill-conversion (BOTP) links. autoVerify logs the call and hands both arrays to the
 * inherited verify method. That method turns them into value objects through getMainListVO and
 * getAsstListVO. disposeMainBill receives the resulting verify records and flattens each record
 * and its entries into rows for VerifyServiceHelper.invokeDisposeMdc. getSettleRelation supplies
 * the OMINSELF relation value stamped on every one of those rows.
 */
package kd.fi.ap.mservice.verify;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.enums.VerifyModeEnum;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.vo.BillVerifyVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.VerifyRecordEntryVO;
import kd.fi.arapcommon.vo.VerifyRecordVO;

/**
 * 采购发票与本期采购入库核销
 *
 */
public class OminSelfVerifyService extends ApPurinVerifyService {

    /**
     * 自动核销
     * 只按单据转换关系(BOTP)进行核销
     * @param mains   主表
     * @param assts   辅表
     */
    public void autoVerify(DynamicObject[] mains, DynamicObject[] assts) {
        // A fresh scheme is built on every call, and its only setting is the BOTP flag, which is
        // set just when both arrays have content.
        SettleSchemeVO scheme =new SettleSchemeVO();

        // One log entry is written on both paths, so an empty call still leaves a trace.
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizAppID("+HKZHSKFXOX");
        appLogInfo.setBizObjID("ap_verifyrecord");
        appLogInfo.setOpName("ominselfautoVerify");
        // A null or empty array on either side ends the call after logging, and verify is never
        // reached.
        if (mains == null || assts == null || mains.length <= 0 || assts.length <= 0) {
            appLogInfo.setOpDescription("main or asst is null");
            LogServiceHelper.addLog(appLogInfo);
        } else {
            // Only the primary keys of the first main bill and the first assistant bill are
            // logged, even when more are passed.
            appLogInfo.setOpDescription(mains[0].getPkValue() + " " + assts[0].getPkValue());
            LogServiceHelper.addLog(appLogInfo);
            // The flag must be set before verify, because the scheme object is what verify
            // receives.
            scheme.setOnlyByBotp(true);
            // The AUTO mode value passed here is the value disposeMainBill compares against each
            // record's settle type when deciding needDisposeRemain.
            verify(mains, assts, scheme, VerifyModeEnum.AUTO.getValue());
        }
    }

    /**
     * Emits one BillVerifyVO per billentry row whose unverifyqty is not zero. Bill-level fields
     * are copied onto every entry VO of the same bill.
     */
    @Override
    protected List<BillVerifyVO> getMainListVO(DynamicObject[] mains) {
        List<BillVerifyVO> mainList =new ArrayList<>();
        // The cache lives for one call and is shared by all main bills in it, so each
        // material/unit/base-unit triple is looked up at most once per call.
        Map<String, BigDecimal> unitrateCache = new HashMap<>();
        for (DynamicObject main : mains){
            // The bill total sums the amount of every entry, including entries skipped below. For
            // entries of 100 and 50 where only the first has unverified quantity, the single VO
            // gets payableAmt 150.
            BigDecimal mainAmount  = BigDecimal.ZERO;
            DynamicObjectCollection mainEntrys = main.getDynamicObjectCollection("billentry");
            for (DynamicObject mainEntry : mainEntrys) {
                mainAmount = mainAmount.add(mainEntry.getBigDecimal("amount"));
            }
            for (DynamicObject mainEntry : mainEntrys) {
                // compareTo treats 0 and 0.00 as equal, so scale does not matter. Negative
                // unverified quantities pass this test and are kept.
                if (BigDecimal.ZERO.compareTo(mainEntry.getBigDecimal("unverifyqty")) != 0) {
                    BillVerifyVO vo = new BillVerifyVO();
                    vo.setId(main.getLong("id"));
                    vo.setOrgId(mainEntry.getLong("entrysettleorg.id"));
                    vo.setBillNo(main.getString("billno"));
                    vo.setCurrencyId(main.getLong("settlecurrency.id"));
                    vo.setBillType(main.getDataEntityType().getName());
                    vo.setBizdate(main.getDate("biztime"));
                    vo.setPayableAmt(mainAmount);
                    vo.setAsstActType("bd_supplier");
                    vo.setAsstActId(main.getLong("supplier.id"));

                    long entryId = mainEntry.getLong("id");
                    vo.setEntryId(entryId);
                    BigDecimal amount = mainEntry.getBigDecimal("amount");
                    vo.setEntryPayableAmt(amount);
                    // The unsettled amount starts at the full entry amount; it is not scaled to
                    // the unverified quantity.
                    vo.setEntryUnSettleAmt(amount);
                    vo.setEntryMaterialId(mainEntry.getLong("material.masterid.id"));
                    //单位换算
                    String key = vo.getEntryMaterialId() + "-" + mainEntry.getLong("unit.id") + "-" + mainEntry.getLong("baseunit.id");
                    BigDecimal unitrate = BigDecimal.ONE;
                    BigDecimal target = unitrateCache.get(key);
                    if (target != null) {
                        unitrate = target;
                    } else {
                        // 缓存没有的时候查询
                        unitrate = UnitConvertHelper.getUnitRateConv(vo.getEntryMaterialId(), mainEntry.getLong("unit.id"), mainEntry.getLong("baseunit.id"));
                        // The looked-up rate is stored so that later entries with the same triple
                        // reuse it.
                        unitrateCache.put(key,unitrate);
                    }
                    vo.setUnitCoefficient(unitrate);
                    BigDecimal qty = mainEntry.getBigDecimal("qty");
                    vo.setEntryQty(qty);
                    vo.setBaseUnitQty(mainEntry.getBigDecimal("baseqty"));
                    vo.setPrice(mainEntry.getBigDecimal("actualprice"));
                    vo.setEntryMeasureUnitId(mainEntry.getLong("unit.id"));
                    vo.setEntryMeasureUnit(mainEntry.getDynamicObject("unit"));
                    vo.setEntryBaseUnitId(mainEntry.getLong("baseunit.id"));
                    vo.setEntryBaseUnit(mainEntry.getDynamicObject("baseunit"));
                    // The quantity still open for matching is the entry's unverifyqty.
                    vo.setEntryUnSettleQty(mainEntry.getBigDecimal("unverifyqty"));
                    vo.setPresent(mainEntry.getBoolean("ispresent"));
                    vo.setBaseCurrencyId(main.getLong("currency.id"));
                    vo.setQuotation(main.getString("quotation"));
                    vo.setExchangeRate(main.getBigDecimal("exchangerate"));

                    vo.setEntryCoreBillNum(mainEntry.getString("mainbillnumber"));
                    vo.setEntryCoreBillseq(mainEntry.getString("mainbillentryseq"));
                    vo.setPriceTax(mainEntry.getBigDecimal("actualtaxprice"));
                    // Precision comes from the settlement currency, while base precision comes
                    // from the bill's currency field, which is also used as the base currency id.
                    vo.setPrecision(main.getInt("settlecurrency.amtprecision"));
                    vo.setBasePrecision(main.getInt("currency.amtprecision"));
                    vo.setEntryEntityName(mainEntry.getDataEntityType().getName());
                    vo.setEntryMaterialVersion(mainEntry.getLong("mversion.id"));
                    // A null spec or aux property becomes an empty string here.
                    vo.setEntryMaterialSpecType(mainEntry.getString("material.masterid.modelnum") != null ? mainEntry.getString("material.masterid.modelnum") : "");
                    vo.setEntryMaterialAuxProp(mainEntry.getString("auxpty") != null ? mainEntry.getString("auxpty") : "");
                    vo.setEntryMaterialConfigNumber(mainEntry.getLong("configuredcode.id"));
                    vo.setEntryMaterialTrackNumber(mainEntry.getLong("tracknumber.id"));

                    mainList.add(vo);
                }
            }
        }
        return mainList;
    }

    /**
     * Mirrors getMainListVO for assistant bills, with these differences: the unit rate is queried
     * per entry without a cache, the source entry id is recorded, price is derived from amount,
     * and no core-bill or unsettled-amount fields are set.
     */
    @Override
    protected List<BillVerifyVO> getAsstListVO(DynamicObject[] assts) {
        List<BillVerifyVO> asstList = new ArrayList<>();
        for (DynamicObject asst : assts){
            // As on the main side, this total covers all entries of the bill, including those
            // filtered out below.
            BigDecimal mainAmount = BigDecimal.ZERO;
            DynamicObjectCollection asstEntrys = asst.getDynamicObjectCollection("billentry");
            for (DynamicObject asstEntry : asstEntrys) {
                mainAmount = mainAmount.add(asstEntry.getBigDecimal("amount"));
            }
            for (DynamicObject asstEntry : asstEntrys) {
                if (BigDecimal.ZERO.compareTo(asstEntry.getBigDecimal("unverifyqty")) != 0) {
                    BillVerifyVO vo = new BillVerifyVO();
                    vo.setId(asst.getLong("id"));
                    vo.setOrgId(asstEntry.getLong("entrysettleorg.id"));
                    vo.setBillNo(asst.getString("billno"));
                    vo.setCurrencyId(asst.getLong("settlecurrency.id"));
                    vo.setBillType(asst.getDataEntityType().getName());
                    vo.setBizdate(asst.getDate("biztime"));
                    vo.setPayableAmt(mainAmount);
                    vo.setAsstActType("bd_supplier");
                    vo.setAsstActId(asst.getLong("supplier.id"));

                    vo.setEntryId(asstEntry.getLong("id"));
                    // Records the srcbillentryid value of the entry, its link back to a source
                    // entry.
                    vo.setEntrySouBillId(asstEntry.getLong("srcbillentryid"));
                    BigDecimal amount = asstEntry.getBigDecimal("amount");
                    vo.setEntryPayableAmt(amount);
                    vo.setEntryMaterialId(asstEntry.getLong("material.masterid.id"));
                    //单位换算
                    BigDecimal unitrate = UnitConvertHelper.getUnitRateConv(vo.getEntryMaterialId(), asstEntry.getLong("unit.id"), asstEntry.getLong("baseunit.id"));
                    vo.setUnitCoefficient(unitrate);
                    BigDecimal qty = asstEntry.getBigDecimal("qty");
                    vo.setEntryQty(qty);
                    vo.setBaseUnitQty(asstEntry.getBigDecimal("baseqty"));
                    // Price is amount divided by qty, rounded half-up to 10 decimal places; for
                    // example, 100 / 3 gives 33.3333333333. A zero qty makes divide throw
                    // ArithmeticException.
                    vo.setPrice(amount.divide(qty, 10, RoundingMode.HALF_UP)); // 原金额/数量
                    vo.setEntryMeasureUnitId(asstEntry.getLong("unit.id"));
                    vo.setEntryMeasureUnit(asstEntry.getDynamicObject("unit"));
                    vo.setEntryBaseUnitId(asstEntry.getLong("baseunit.id"));
                    vo.setEntryBaseUnit(asstEntry.getDynamicObject("baseunit"));
                    vo.setEntryUnSettleQty(asstEntry.getBigDecimal("unverifyqty"));
                    vo.setPresent(asstEntry.getBoolean("ispresent"));
                    vo.setBaseCurrencyId(asst.getLong("currency.id"));
                    vo.setQuotation(asst.getString("quotation"));
                    vo.setExchangeRate(asst.getBigDecimal("exchangerate"));

                    vo.setPriceTax(asstEntry.getBigDecimal("actualtaxprice"));
                    vo.setPrecision(asst.getInt("settlecurrency.amtprecision"));
                    vo.setBasePrecision(asst.getInt("currency.amtprecision"));
                    vo.setEntryEntityName(asstEntry.getDataEntityType().getName());
                    vo.setEntryMaterialVersion(asstEntry.getLong("mversion.id"));
                    vo.setEntryMaterialSpecType(asstEntry.getString("material.masterid.modelnum") != null ? asstEntry.getString("material.masterid.modelnum") : "");
                    vo.setEntryMaterialAuxProp(asstEntry.getString("auxpty") != null ? asstEntry.getString("auxpty") : "");
                    vo.setEntryMaterialConfigNumber(asstEntry.getLong("configuredcode.id"));
                    vo.setEntryMaterialTrackNumber(asstEntry.getLong("tracknumber.id"));

                    asstList.add(vo);
                }
            }
        }
        return asstList;
    }


    /**
     * 处理入库的暂估结算 mdc
     * @param voList  voList
     * @param scheme  scheme
     */
    @Override
    protected void disposeMainBill(List<VerifyRecordVO> voList, SettleSchemeVO scheme) {
        // A null or empty record list sends nothing. Otherwise, every record contributes one row
        // for its main entry plus one row per record entry, and all rows go out in a single call.
        if (voList != null && voList.size() > 0) {
            // The initial capacity counts only the record rows; the list grows as entry rows are
            // added.
            List<Map<String, Object>> disposeList = new ArrayList<>(voList.size());
            for (VerifyRecordVO vo : voList) {
                Map<String, Object> rowMap = new HashMap<>();
                rowMap.put("entity", vo.getBillType());
                rowMap.put("entrypk", vo.getMainBillEntryId());
                rowMap.put("verifyqty", vo.getVerifyQty());
                rowMap.put("verifybaseqty", vo.getVerifyBaseQty());
                //自动核销的情况不需要处理剩余部分
                boolean needDisposeRemain = !VerifyModeEnum.AUTO.getValue().equals(vo.getSettleType());
                rowMap.put("needDisposeRemain", needDisposeRemain);
                // Every row carries the same relation value from getSettleRelation.
                rowMap.put("verifyrelation", getSettleRelation());
                rowMap.put("verifytype", vo.getSettleType()); // 核销方式
                rowMap.put("verifyamt", vo.getVerifyAmt());
                disposeList.add(rowMap);

                // Entry rows take their entity, key, quantities and amount from the entry, but
                // their verify type and remain flag from the parent record.
                List<VerifyRecordEntryVO> vrEntrys = vo.getVrEntrys();
                for (VerifyRecordEntryVO entryVo : vrEntrys) {
                    Map<String, Object> entryRowMap = new HashMap<>();
                    entryRowMap.put("entity", entryVo.getBillType());
                    entryRowMap.put("entrypk", entryVo.getBillEntryId());
                    entryRowMap.put("verifyqty", entryVo.getVerifyQty());
                    entryRowMap.put("verifybaseqty", entryVo.getVerifyBaseQty());
                    entryRowMap.put("needDisposeRemain", needDisposeRemain);
                    entryRowMap.put("verifyrelation", getSettleRelation());
                    entryRowMap.put("verifytype", vo.getSettleType());
                    entryRowMap.put("verifyamt", entryVo.getVerifyAmt());
                    disposeList.add(entryRowMap);
                }
            }
            // The scheme's settle flag is passed through unchanged alongside the rows.
            VerifyServiceHelper.invokeDisposeMdc(disposeList, scheme.isSettle());
        }
    }

    /**
     * Returns the OMINSELF relation, which disposeMainBill writes into every row it sends.
     */
    @Override
    protected String getSettleRelation() {
        //发票-本期采购入库
        return VerifyRelationEnum.OMINSELF.getValue();
    }

}
