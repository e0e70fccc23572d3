// Stand-in for the Cosmic platform: bill numbers from the code rule (kd.bos.host.CodeRules); every entity with a
// bill number has the host's rule
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.CodeRules;
import kd.bos.host.Schemas;

public final class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    public static boolean isExist(String entityNumber, DynamicObject bill, String orgId) {
        return Schemas.type(entityNumber).getProperty("billno") != null;
    }

    public static String getNumber(String entityNumber, DynamicObject bill, String orgId) {
        return CodeRules.next(entityNumber);
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject bill, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = CodeRules.next(entityNumber);
        }
        return numbers;
    }

    /** gives each bill without a number the next one */
    public static void injectNumbers(String entityNumber, List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            String no = bill.getString("billno");
            if (no == null || no.trim().isEmpty()) {
                bill.set("billno", CodeRules.next(entityNumber));
            }
        }
    }
}
