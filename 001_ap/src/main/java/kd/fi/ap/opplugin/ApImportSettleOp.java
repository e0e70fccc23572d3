/*
 * Runs settlement for imported settlement records through ApImportSettleService before the
 * transaction, with setDisposeImportBill(true). Record ids that the service reports under
 * "excessErr" or "statusErr" are collected in failPks, and each gets an error naming its bill
 * number. After the transaction those ids are removed from the success list and the result is
 * marked failed. failPks is shared between the two hooks, so the before hook must run first.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.ap.mservice.ApImportSettleService;
import kd.fi.arapcommon.service.rpascheme.AbstractImportSettleService;
import kd.fi.arapcommon.validator.ImportSettleValidator;
import kd.fi.arapcommon.vo.ImportSettleParam;

public class ApImportSettleOp extends AbstractOperationServicePlugIn {
    /**
     * Holds the pks rejected by the settlement service; it is filled in
     * beforeExecuteOperationTransaction and read in afterExecuteOperationTransaction.
     */
    private final List<Object> failPks = new ArrayList<>(2);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> props = e.getFieldKeys();
        props.add("settleresult");
        props.add("mainasstactid");
        props.add("org");
        // billno feeds the error messages built in beforeExecuteOperationTransaction.
        props.add("billno");
        props.add("settlerelation");
        props.add("mainbillid");
        props.add("mainbillnum");
        props.add("maincurrency");
        props.add("totalsettleamt");
        props.add("exchangerate");
        props.add("billentity");
        props.add("entry.asstactid");
        props.add("entry.billnum");
        props.add("entry.settleamt");
        props.add("entry.e_exchangerate");
        props.add("entry.e_billentity");
        props.add("entry.billid");
        props.add("entry.currency");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ImportSettleValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] settleImport = e.getDataEntities();
        // Collectors.toMap throws IllegalStateException if two records share an id, and
        // NullPointerException on a null billno.
        Map<Long, String> billNos = Arrays.stream(settleImport).collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("billno")));
        AbstractImportSettleService service = new ApImportSettleService();
        ImportSettleParam param = new ImportSettleParam();
        param.setDisposeImportBill(true);
        // The result map carries the failed pks as lists under "excessErr" and "statusErr"; either
        // key may be absent.
        Map<String, Object> resultMap = service.execute(settleImport, param);
        Object excessErr = resultMap.get("excessErr");
        if (excessErr != null) {
            failPks.addAll((List<Object>) excessErr);
        }
        Object statusErr = resultMap.get("statusErr");
        if (statusErr != null) {
            failPks.addAll((List<Object>) statusErr);
        }
        // Example: excessErr [7] and statusErr [9] give two error entries with code "101", each
        // formatted with its record's bill number. A pk from outside this batch gets a null bill
        // number.
        if (failPks.size() > 0) {
            for (Object pk : failPks) {
                String billNo = billNos.get((Long) pk);
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("101", ErrorLevel.Error, pk);
                operateErrorInfo.setMessage(ResManager.loadKDString("%s ：结算金额超额或单据状态异常。", "ApImportSettleOp_0", "fi-ap-opplugin", new Object[]{billNo}));
                operationResult.addErrorInfo(operateErrorInfo);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Failures are only reported in beforeExecuteOperationTransaction. Here the whole result
        // is marked unsuccessful and just the failed pks leave the success list, so the other
        // records stay listed as succeeded.
        if (failPks.size() > 0) {
            operationResult.setSuccess(false);
            operationResult.getSuccessPkIds().removeAll(failPks);
        }
    }
}
