/*
 * Checks payable bills before un-audit and adds an error message to each bill that must not be
 * un-audited. For each bill, validate runs its checks in order: settlement records, transfer and
 * premium records, closed periods, vouchered reversal bills, write-off restrictions, forced red
 * reversal of settlement records, and downstream bills of reversal bills. A failed settlement
 * check ends that bill's checks through continue, while the later checks add their errors and go
 * on. After the loop, isVerifyVoucher runs once over the whole batch and flags every bill whose
 * verification records already have vouchers.
 */
package kd.fi.ap.validator;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.ap.validator.validatorService.ApValidatorService;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.SettleRecordValidateHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description 应付单反审核校验
 */
public class FinApBillUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] datas = this.getDataEntities();
        ApValidatorService vService = new ApValidatorService();
        for (ExtendedDataEntity data : datas) {
            DynamicObject finApBill = (DynamicObject) data.getDataEntity();
            long billId = finApBill.getLong("id");
            // 1.结算记录校验
            String msg;
            String settleStatus = finApBill.getString("settlestatus");
            // An unsettled bill skips the settlement-record check. For any other status, a
            // non-null message from the helper is the only error for this bill, because continue
            // skips all later checks.
            if (APSettleStatusEnum.UNSETTLE.getValue().equals(settleStatus)) {
                // 未结算
            } else if ((msg = SettleRecordValidateHelper.validate4Bill(finApBill.getPkValue(), finApBill.getLong("org.id"), "ap", "unaudit")) != null) {
                this.addErrorMessage(data, msg);
                continue;

            }
            // Transfer-payment and premium bills are checked again whatever their settle status. A
            // message about a generated voucher is replaced by a type-specific one, and istanspay
            // wins when both flags are set. Any other message is added as it is.
            if (finApBill.getBoolean("istanspay") || finApBill.getBoolean("ispremium")) {
                String msg1 = SettleRecordValidateHelper.validate4Bill(finApBill.getPkValue(), finApBill.getLong("org.id"), "ap", "unaudit");
                if (msg1 != null) {
                    // The test is a substring match against the localized resource text.
                    if (msg1.contains(ResManager.loadKDString("已生成凭证", "FinApBillUnAuditValidator_1", "fi-ap-opplugin", new Object[0]))) {
                        if (finApBill.getBoolean("istanspay")) {
                            this.addErrorMessage(data, ResManager.loadKDString("“应付转付”结算记录已生成凭证，无法反审核。", "FinApBillUnAuditValidator_2", "fi-ap-opplugin", new Object[0]));
                            continue;
                        }
                        // 转出质保金的结算记录已生成凭证，无法反审核
                        this.addErrorMessage(data, ResManager.loadKDString("“转出质保金”的结算记录已生成凭证，无法反审核。", "FinApBillUnAuditValidator_10", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }
                    this.addErrorMessage(data, msg1);
                    continue;

                }
            }

            // 3. 应付单结账判断
            String errorMessageOther = vService.closeAccountValidate(data, "ap_finapbill", "bookdate");
            if (!"".equals(errorMessageOther)){
                this.addErrorMessage(data, errorMessageOther);
            }

            // 5.上游暂估应付单的冲回单已生成凭证时不能反审核
            this.busWriteoffVoucher(data);

            // 6.转付业务的冲销单不能反审核
            if (finApBill.getBoolean("iswrittenoff") && finApBill.getBoolean("istanspay")) {
                this.addErrorMessage(data, ResManager.loadKDString("单据编号%s：转付业务的冲销单不允许反审核。",
                        "FinApBillUnAuditValidator_11", "fi-ap-opplugin", finApBill.getString("billno")));
            }

            // 7.质保金的冲销单不能反审核，反审核选项带有 fiap_unaduit_mode 时不校验
            if (finApBill.getBoolean("iswrittenoff")&& !this.getOption().getVariables().containsKey("fiap_unaduit_mode")) {
                long sourcebillid = finApBill.getLong("sourcebillid");
                if (sourcebillid != 0L) {
                    DynamicObject finap = BusinessDataServiceHelper.loadSingle(sourcebillid, "ap_finapbill", "ispremium");
                    if (finap != null && finap.getBoolean("ispremium"))
                        this.addErrorMessage(data, ResManager.loadKDString("质保金的冲销单据不允许反审核。", "FinApBillUnAuditValidator_6", "fi-ap-opplugin", new Object[0]));

                }

            }
            // 8.需要红冲全部结算记录时，存在结算记录的单据不能反审核
            if (!(finApBill.getBoolean("iswrittenoff") || finApBill.getBoolean("istanspay") || finApBill.getBoolean("ispremium")) && CommonSettleServiceHelper.isRedAllSettleRecord()
                    && !("unsettle".equals(finApBill.getString("settlestatus")))) {
                QFilter mainFilter = new QFilter("mainbillid", "=", finApBill.getPkValue());
                QFilter asstFilter = new QFilter("entry.billid", "=", finApBill.getPkValue());
                asstFilter.and(new QFilter("org", "=", finApBill.getLong("org.id")));
                DynamicObject[] mainRecords = BusinessDataServiceHelper.load(
                        "ap_settlerecord", "id,isvoucher,settledate", mainFilter.toArray());
                DynamicObject[] asstRecords = BusinessDataServiceHelper.load(
                        "ap_settlerecord", "id,isvoucher,settledate", asstFilter.toArray());
                // A record matching both filters appears twice, but only a non-zero length
                // matters.
                DynamicObject[] settleRecords = (DynamicObject[]) ArrayUtils.addAll(mainRecords, asstRecords);
                if (settleRecords.length > 0) {
                    String msg1 = ResManager.loadKDString("单据对应的结算记录需要被红冲，请到结算记录列表执行反结算，不允许反审核！", "SettleRecordValidateHelper_5", "fi-arapcommon", new Object[0]);
                    this.addErrorMessage(data, msg1);
                }
            }

            // 9.下游冲回单已存在下游单据时不能反审核

            if (StringUtils.isNotEmpty(finApBill.getString("sourcebilltype"))){
                DynamicObjectCollection busbills = QueryServiceHelper.query("ap_busbill", "id", new QFilter[]{new QFilter("srcfinbillid","=",billId)});
                if (!ObjectUtils.isEmpty(busbills) && !busbills.isEmpty()) {
                    List<Long> pks = ArApHelper.getPks(busbills);
                    Map<String, HashSet<Long>> busBills = BFTrackerServiceHelper.findTargetBills("ap_busbill", pks.toArray(new Long[pks.size()]));
                    boolean chk;
                    for (Map.Entry<String, HashSet<Long>> entry : busBills.entrySet()) {
                        HashSet<Long> targetPks = busBills.get(entry.getKey());
                        chk = false;

                        if ("ap_busbill".equals(entry.getKey())) {
                            QFilter qFilter = new QFilter("id", "in", targetPks);
                            if (QueryServiceHelper.exists(entry.getKey(), new QFilter[]{qFilter})) {
                                chk = true;
                            }
                        } else {
                            chk = true;
                        }

                        if (chk) {
                            addErrorMessage(data, ResManager.loadKDString("下游冲回单已存在下游单据，不能反审核。","FinApBillUnAuditValidator_7", "fi-ap-opplugin", new Object[0]));
                            break;
                        }
                    }
                }
            }
        }
        // This runs over every entity, including bills that already failed above.
        isVerifyVoucher(datas);
    }


    // 根据单据查核销记录，核销记录已生成凭证则不能反审核

    private void isVerifyVoucher(ExtendedDataEntity[] datas) {
        if (EmptyUtils.isEmpty(datas)) {
            return;
        }
        // The cast assumes every bill primary key is a Long.
        List<Long> billPks = new LinkedList<>();

        for (ExtendedDataEntity dataEntity : datas) {
            billPks.add((Long) dataEntity.getBillPkId());
        }
        // The main filter matches records whose header billid is in the batch, and the assistant
        // filter matches records that list a batch bill in an entry. Both keep vouchered records
        // only, and the assistant filter also adds the XDB condition from the helper.
        QFilter mainFilter = new QFilter("billid", "in", billPks);
        QFilter asstFilter = new QFilter("entry.e_billid", "in", billPks);
        QFilter isVoucherFilter = new QFilter("isvoucher", "=", Boolean.TRUE);
        mainFilter.and(isVoucherFilter);
        asstFilter.and(isVoucherFilter);

        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ap_finapbill", billPks.toArray(), false);
        asstFilter.and(commonFilter);
        DataSet mainDataSet = QueryServiceHelper.queryDataSet("FinApBillUnAuditValidator", "ap_verifyrecord", "billid,entry.e_billid", new QFilter[]{mainFilter}, null);
        DataSet asstDataSet = QueryServiceHelper.queryDataSet("FinApBillUnAuditValidator", "ap_verifyrecord", "billid,entry.e_billid", new QFilter[]{asstFilter}, null);
        DataSet recordDataSet = mainDataSet.union(asstDataSet);

        Set<Long> billPksWithRecordsVouchered = new HashSet<>();
        // Each row adds both of its ids, so the set may hold bills outside the batch, but only
        // batch ids are looked up afterwards.
        for (Row record : recordDataSet) {
            billPksWithRecordsVouchered.add(record.getLong("billid"));
            billPksWithRecordsVouchered.add(record.getLong("entry.e_billid"));
        }
        for (ExtendedDataEntity data : datas) {
            Long billPkId = (Long) data.getBillPkId();
            if (billPksWithRecordsVouchered.contains(billPkId)) {
                addErrorMessage(data, ResManager.loadKDString("单据对应的核销记录已经生成凭证，无法反审核。", "FinApBillUnAuditValidator_9", "fi-ap-opplugin", new Object[0]));
            }

        }
    }

    private boolean busWriteoffVoucher(ExtendedDataEntity data) {
        // The check runs only when the bill has a source bill type. The first vouchered ap_busbill
        // that points back through srcfinbillid adds one error and returns false. Otherwise the
        // method returns true, including when no such bills exist.
        DynamicObject finbill = (DynamicObject)data.getDataEntity();
            if (StringUtils.isNotEmpty(finbill.getString("sourcebilltype"))) {
                DynamicObjectCollection writeoffs = QueryServiceHelper.query("ap_busbill", "id,isvoucher", new QFilter[]{new QFilter("srcfinbillid", "=", finbill.getLong("id"))});

                for (DynamicObject writeoff : writeoffs) {
                    if (writeoff.getBoolean("isvoucher")) {
                        this.addErrorMessage(data, ResManager.loadKDString("上游暂估应付单的冲回单据已生成凭证，不能进行反审核操作。", "FinApBillUnAuditValidator_4", "fi-ap-opplugin", new Object[0]));
                        return false;
                    }
                }
            }

        return true;
    }

}
