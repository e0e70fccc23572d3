// Stand-in for the Cosmic platform: writes parameters (bill-type parameters into t_bas_billtypeparameter)
package kd.bos.param;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class ParameterWriter {
    private ParameterWriter() {
    }

    /** saves the serialized parameter of a bill type of a form, replacing the one saved before */
    public static void saveBillTypeParameter(String formId, Long billTypeId, String data) {
        int updated = DB.update(DBRoute.base, "update t_bas_billtypeparameter set fdata = ? where fformid = ? and fbilltypeid = ?",
                new Object[]{data, formId, billTypeId});
        if (updated == 0) {
            DB.update(DBRoute.base, "insert into t_bas_billtypeparameter (fformid, fbilltypeid, fdata) values (?, ?, ?)",
                    new Object[]{formId, billTypeId, data});
        }
    }
}
