/*
 * Returns a PurInMatchService for im_purinbill and null for any other bill entity, so callers must
 * check for null.
 */
package kd.fi.ap.business.invoicematch.match;

/**
 * 发票核对依据查询服务获取工厂
 */
public class InvMatchServiceFactory {

    public static AbstractInvMatchService getInvMatchService(String billEntity){
        AbstractInvMatchService matchService = null;
        switch (billEntity) {
            case "im_purinbill":
                matchService = new PurInMatchService();
                break;
            default:
                break;
        }
        return matchService;
    }
}
