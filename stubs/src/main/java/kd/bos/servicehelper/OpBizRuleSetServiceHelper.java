// Stand-in for the Cosmic platform: registers a business rule on operations of an entity (table t_bas_opbizruleset)
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.host.Store;

public final class OpBizRuleSetServiceHelper {
    private OpBizRuleSetServiceHelper() {
    }

    public static void deleteOpBizRuleSet(String entityNumber, String bizRuleId) {
        Store.get().execute("DELETE FROM t_bas_opbizruleset WHERE fentitynumber = ? AND fbizruleid = ?", entityNumber, bizRuleId);
    }

    public static void saveOpBizRuleSet(String entityNumber, String bizRuleId, List<String> operations) {
        for (String op : operations) {
            Store.get().execute("INSERT INTO t_bas_opbizruleset (fentitynumber, fbizruleid, foperation) VALUES (?, ?, ?)",
                    entityNumber, bizRuleId, op);
        }
    }
}
