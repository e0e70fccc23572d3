/*
 * Confirms a payable transfer. It registers a transfer validator and a decimal-scope validator,
 * then inside the transaction converts the single transfer form into push parameters. These go to
 * the FINAPTRANSFER push service for the detailentry entries of ap_finapbill.
 * dynamicObjectCovertParam builds one parameter per entry row that has a non-zero amount or tax.
 * Each parameter gets a target field map filled from header and row values plus configured
 * extension fields. All plan rows are attached to the first parameter only.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.ap.validator.TransferPayValidator;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.ArApTransferHelper;
import kd.fi.arapcommon.model.FinApBillModel;
import kd.fi.arapcommon.validator.DecimalScopeValidator;

public class TransferPayConfimOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TransferPayValidator());
        e.addValidator(new DecimalScopeValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the first data entity is read, so any further entities in the operation produce no
        // push parameters.
        DynamicObject transferInfo = e.getDataEntities()[0];
        List<AssignBillPushParam> paramList = dynamicObjectCovertParam(transferInfo);
        ArApServiceAPIFactory.getPushBillService(ServiceNameEnum.FINAPTRANSFER.getValue())
                .assignBillEntryPush("ap_finapbill", "detailentry", paramList);
    }

    /**
     * At least one entry row must have a non-zero amount or tax, because the plan rows are
     * attached to paramList.get(0), and that call throws IndexOutOfBoundsException on an empty
     * list.
     */
    private List<AssignBillPushParam> dynamicObjectCovertParam(DynamicObject transferInfo) {
        FinApBillModel finApBillModel = new FinApBillModel();
        List<AssignBillPushParam> paramList = new ArrayList<>(2);
        String transferType = transferInfo.getString("methodtype");
        // Extension fields configured for transferpaybill are grouped under "head", "detailentry"
        // and "planentity". Each field is copied by the same name from the header, the entry row
        // or the plan row into the matching target map.
        Map<String, Set<String>> extendFieldMap = ArApTransferHelper.getTransferExtendFields("transferpaybill");
        Set<String> headExtendFields = extendFieldMap.get("head");
        Set<String> materialExtendFields = extendFieldMap.get("detailentry");
        Set<String> planExtendFields = extendFieldMap.get("planentity");
        DynamicObjectCollection entry = transferInfo.getDynamicObjectCollection("entry");
        for (DynamicObject transRow : entry) {
            BigDecimal transAmount = transRow.getBigDecimal("transamount");
            BigDecimal transTax = transRow.getBigDecimal("transtax");
            // compareTo ignores scale, so 0.00 counts as zero. A row with amount 0 and tax 0 is
            // skipped, while amount 0 with tax 5 is kept.
            if (BigDecimal.ZERO.compareTo(transAmount) == 0 && BigDecimal.ZERO.compareTo(transTax) == 0) {
                continue;
            }
            // Each parameter targets one source finance bill entry, identified by the row's
            // finbillid and finentryid.
            AssignBillPushParam pushParam = new AssignBillPushParam(transRow.getLong("finbillid"),
                    transRow.getLong("finentryid"));
            // methodtype is read as a string, and only the exact value "true" selects summary. Any
            // other value, including null, gives dispersed.
            pushParam.setTransferType("true".equals(transferType) ? "summary" : "dispersed");
            // Header values are repeated into every row's map, so every pushed entry carries the
            // same payee, counterparty, purchasing, settlement and date values. Target keys come
            // from FinApBillModel constants, while source keys are the transfer form's own names;
            // for example, transdate feeds the target business date.
            Map<String, Object> tarFieldValueMap = new HashMap<>(16);
            tarFieldValueMap.put(finApBillModel.HEAD_PAYEEBANKNUM, transferInfo.getString("payeebanknum"));
            tarFieldValueMap.put(finApBillModel.HEAD_BEBANK, transferInfo.getDynamicObject("bebank"));
            tarFieldValueMap.put(finApBillModel.HEAD_ASSTACTTYPE, transferInfo.getString("asstacttype"));
            tarFieldValueMap.put(finApBillModel.HEAD_ASSTACT, transferInfo.getDynamicObject("asstact"));
            tarFieldValueMap.put(finApBillModel.HEAD_REMARK, transferInfo.getString("remark"));
            tarFieldValueMap.put(finApBillModel.HEAD_EXCHANGERATE, transferInfo.getBigDecimal("head_exchangerate"));

            tarFieldValueMap.put(finApBillModel.E_TAXRATEID, transRow.getDynamicObject("taxrateid"));
            tarFieldValueMap.put(finApBillModel.E_QUANTITY, transRow.getBigDecimal("transqty"));
            // The amount and tax are the same values tested in the zero check above.
            tarFieldValueMap.put(finApBillModel.E_AMOUNT, transAmount);
            tarFieldValueMap.put(finApBillModel.E_TAX, transTax);
            tarFieldValueMap.put(finApBillModel.HEAD_PAYCOND, transferInfo.getDynamicObject("paycond"));
            tarFieldValueMap.put(finApBillModel.HEAD_SETTLEMENTTYPE, transferInfo.getDynamicObject("settlementtype"));
            tarFieldValueMap.put(finApBillModel.HEAD_PURORG, transferInfo.getDynamicObject("purorg"));
            tarFieldValueMap.put(finApBillModel.HEAD_PURCHASER, transferInfo.getDynamicObject("purchaser"));
            tarFieldValueMap.put(finApBillModel.HEAD_PURDEPT, transferInfo.getDynamicObject("purdept"));
            tarFieldValueMap.put(finApBillModel.HEAD_BIZDATE, transferInfo.getDate("transdate"));
            tarFieldValueMap.put(finApBillModel.HEAD_DUEDATE, transferInfo.getDate("duedate"));
            for (String headExtendField : headExtendFields) {
                tarFieldValueMap.put(headExtendField, transferInfo.get(headExtendField));
            }

            for (String materialExtendField : materialExtendFields) {
                tarFieldValueMap.put(materialExtendField, transRow.get(materialExtendField));
            }

            pushParam.setTarFieldValueMap(tarFieldValueMap);
            paramList.add(pushParam);
        }

        // 设置计划信息
        AssignBillPushParam pushParam = paramList.get(0);
        // Plan rows are gathered once and attached only to the first push parameter taken just
        // above, not to every parameter.
        DynamicObjectCollection planEntry = transferInfo.getDynamicObjectCollection("planentry");
        List<Map<String, Object>> planEntryParams = new ArrayList<>(planEntry.size());
        for (DynamicObject planRow : planEntry) {
            Map<String, Object> tarPlanFieldValueMap = new HashMap<>(16);
            // Six fixed plan fields are copied under identical key names, followed by the
            // configured plan extension fields.
            tarPlanFieldValueMap.put("p_billno", planRow.get("p_billno"));
            tarPlanFieldValueMap.put("p_billid", planRow.get("p_billid"));
            tarPlanFieldValueMap.put("p_entryid", planRow.get("p_entryid"));
            tarPlanFieldValueMap.put("p_transpricetaxtotal", planRow.get("p_transpricetaxtotal"));
            tarPlanFieldValueMap.put("p_splitdimensionid", planRow.get("p_splitdimensionid"));
            tarPlanFieldValueMap.put("p_payrate", planRow.get("p_payrate"));
            for (String fieldName : planExtendFields) {
                tarPlanFieldValueMap.put(fieldName, planRow.get(fieldName));
            }
            planEntryParams.add(tarPlanFieldValueMap);
        }
        // The target map list stays empty when the form has no plan rows.
        pushParam.setTarInvEntrys(planEntryParams);
        return paramList;
    }

}
