// Stand-in for the AR/AP common module: pushes premium (retention) bills from AP bills and saves them
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public final class PremiumConvertServiceHelper {
    /** the premium rule of finance AP bills (botp/ap_finapbill_premium.json) */
    private static final String PREMIUM_RULE = "ap_finapbill_premium";

    private PremiumConvertServiceHelper() {
    }

    /** pushes one premium bill from each bill (by id) with the premium rule and saves them */
    public static void pushAndSave(Map<Long, DynamicObject> bills, String entity) {
        List<ListSelectedRow> rows = new ArrayList<>(bills.size());
        for (Long id : bills.keySet()) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(id);
            rows.add(row);
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(entity);
        args.setTargetEntityNumber(entity);
        args.setRuleId(PREMIUM_RULE);
        args.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
