// Stand-in for the AR/AP common module: period close records (<app>_closerecord)
package kd.fi.arapcommon.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class CloseRecordService {
    private final String app;

    /** app: "ap" or "ar" */
    public CloseRecordService(String app) {
        this.app = app;
    }

    /** drops the org's close records when its initialisation is reopened */
    public void deleteCloseRecordByAntiInit(Long orgId) {
        DeleteServiceHelper.delete(app + "_closerecord", new QFilter[]{new QFilter("org", "=", orgId)});
    }
}
