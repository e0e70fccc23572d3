// Stand-in for the AR/AP common module: init amounts of one entity and org; gives the assistants' master ids
package kd.fi.arapcommon.init;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractInitAsstactDetail implements IInitAsstactDetail {
    protected final String entityName;
    protected final long orgPk;

    public AbstractInitAsstactDetail(String entityName, long orgPk) {
        this.entityName = entityName;
        this.orgPk = orgPk;
    }

    /** the amount field summed per assistant and currency */
    protected abstract String getAmountField();

    /** id and masterid of every assistant of those types (bd_supplier, bd_customer; users are their own master) */
    protected DataSet getAsstDataSet(List<String> asstTypes) {
        DataSet result = null;
        for (String type : asstTypes) {
            String selector = "bd_supplier".equals(type) || "bd_customer".equals(type) ? "id,masterid" : "id,id masterid";
            DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), type, selector, null, null);
            result = result == null ? ds : result.union(ds);
        }
        return result;
    }
}
