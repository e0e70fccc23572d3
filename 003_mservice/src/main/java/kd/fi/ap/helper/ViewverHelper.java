/*
 * Collects the ids of verification records that refer to given bills. It runs one query on the
 * header bill id and one on the entry bill id, then merges the results.
 */
package kd.fi.ap.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核销记录查询
 */
public class ViewverHelper {

    private ViewverHelper() {
    }

    /**
     * 单据（作为主方或辅方）参与的核销记录主键
     *
     * @param billPks    单据主键
     * @param entityName 单据实体（主键全局唯一，按主键即可定位）
     */
    public static Set<Long> getBillVerifyRecordPKs(Object[] billPks, String entityName) {
        Set<Long> recordPks = new HashSet<>(16);
        // Null or empty input returns an empty set and runs no query.
        if (billPks == null || billPks.length == 0) {
            return recordPks;
        }
        QFilter[] byMain = new QFilter[]{new QFilter("billid", "in", billPks)};
        QFilter[] byAsst = new QFilter[]{new QFilter("entry.e_billid", "in", billPks)};
        for (DynamicObject row : QueryServiceHelper.query("ap_verifyrecord", "id", byMain)) {
            recordPks.add(row.getLong("id"));
        }
        // A record that matches both filters is kept once, because the results go into a set.
        for (DynamicObject row : QueryServiceHelper.query("ap_verifyrecord", "id", byAsst)) {
            recordPks.add(row.getLong("id"));
        }
        return recordPks;
    }
}
