// Stand-in for the AR/AP common module: supplier/customer balances (<app>_newbalance)
package kd.fi.arapcommon.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BalanceService {
    private final String app;

    /** app: "ap" or "ar" */
    public BalanceService(String app) {
        this.app = app;
    }

    /** drops the org's balances, which ending the initialisation again rebuilds */
    public void deleteBalanceByInit(Long orgId) {
        DeleteServiceHelper.delete(app + "_newbalance", new QFilter[]{new QFilter("org", "=", orgId)});
    }
}
