/*
 * Writes one tolerance log record per call through a single shared instance. Values are copied
 * from the bill, a strategy detail row and a scheme detail row into a new ap_tolerance_log object.
 * Codes and formulas are turned into readable, localized text, and the object is saved at once.
 */
package kd.fi.ap.business.tolerance;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ToleranceLog {
    /**
     * Created eagerly. The class keeps no fields besides this instance, so the one instance is
     * shared.
     */
    private static ToleranceLog log = new ToleranceLog();
    public static ToleranceLog getToleranceLog(){
        return log;
    }
    private ToleranceLog(){

    }
    public void insertToleranceLog(DynamicObject bill,DynamicObject strategyDetail,DynamicObject schemeDetail){
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("ap_tolerance_log");
        log.set("operationtime", new Date());
        log.set("org",bill.getDynamicObject("org"));
        String source = strategyDetail.getString("e_source");
        // Drops the first and last characters of e_source, then replaces COREBILL with the
        // localized label. e_source must be at least two characters long, or substring throws.
        source = source.substring(1,source.length()-1).replace("COREBILL", ResManager.loadResFormat("核心单据号","ToleranceLog_0","fi-ap-business"));
        log.set("source",source);
        log.set("strategyname",schemeDetail.getDynamicObject("e_tolerancestrategy").get("name"));
        String controlParty = strategyDetail.getDynamicObject("e_controlparty").getString("name");
        String oppositeParty = strategyDetail.getDynamicObject("e_oppositeparty").getString("name");
        log.set("controlparty",controlParty);
        // Control and opposite objects are logged as the formulas' translated text, not the raw
        // JSON.
        log.set("controlobject",FormulaUtil.getExprTran(strategyDetail.getString("e_controlobjectdesc")));
        log.set("oppositeparty",oppositeParty);
        log.set("oppositeobject",FormulaUtil.getExprTran(strategyDetail.getString("e_oppositeobjectdesc")));
        String tolerancelimit = schemeDetail.getString("e_tolerancelimit");
        // The limit type codes NUM and PER are replaced with localized labels wherever they appear
        // in the string.
        tolerancelimit = tolerancelimit.replace(ToleranceCommonModel.NUM,ResManager.loadResFormat("数值","ToleranceLog_1","fi-ap-business")).replace(ToleranceCommonModel.PER,ResManager.loadResFormat("百分比","ToleranceLog_2","fi-ap-business"));
        log.set("tolerancelimit",tolerancelimit);
        log.set("upperlimit",schemeDetail.getString("e_upperlimit"));
        log.set("lowerLimit",schemeDetail.getString("e_lowerlimit"));
        // Each log entry is saved by its own save call.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
