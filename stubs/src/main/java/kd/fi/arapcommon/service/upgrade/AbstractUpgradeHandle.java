// Stand-in for the AR/AP common module: batch data upgrade of one bill entity; selects the bill ids, the subclass upgrades them
package kd.fi.arapcommon.service.upgrade;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.UpgradeDataRangeEnum;
import kd.fi.arapcommon.vo.BatchUpdateParam;
import kd.fi.arapcommon.vo.UpgradeConfigEntryVO;

public abstract class AbstractUpgradeHandle {
    /** how many bills (or rows) one batch upgrades */
    protected static final int UPGRADE_ENTRY_NUMBER = 1000;

    protected abstract void upgrade(List<Long> billIds);

    /** reads what every batch needs, once before the first */
    protected void initUpgradeArgs() {
    }

    /** extra SQL condition on the main table, or null */
    public String getQueryFilter() {
        return null;
    }

    /** extra ORM condition on the entity, or null */
    public QFilter getQFilter() {
        return null;
    }

    /** the main-table date column the data range applies to */
    public String getDateFieldName() {
        return "fbizdate";
    }

    /** the ids of the bills in the table and date range that meet getQueryFilter() */
    protected String queryBillIdSql(UpgradeConfigEntryVO entryVO) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sql = "select fid from " + entryVO.getTableName() + " where " + getDateFieldName() + " >= '"
                + f.format(entryVO.getDataStartDate()) + "'";
        if (entryVO.getDataEndTime() != null) {
            sql += " and " + getDateFieldName() + " <= '" + f.format(entryVO.getDataEndTime()) + "'";
        }
        String filter = getQueryFilter();
        return filter == null || filter.trim().isEmpty() ? sql : sql + " and " + filter;
    }

    /** upgrades the param's bills (data range ALL or the last half year) batch by batch; answers how many */
    public int execute(BatchUpdateParam param) {
        initUpgradeArgs();
        Calendar start = Calendar.getInstance();
        if (param.getUpgradeDataRange() == UpgradeDataRangeEnum.HALFYEAR) {
            start.add(Calendar.MONTH, -6);
        } else {
            start.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
        }
        String table = EntityMetadataCache.getDataEntityType(param.getBizObj()).getAlias();
        UpgradeConfigEntryVO entryVO = new UpgradeConfigEntryVO(table, start.getTime(), new Date());
        List<Long> ids = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet(getClass().getSimpleName(), new DBRoute("ap"), queryBillIdSql(entryVO))) {
            for (Row row : rows) {
                Long id = row.getLong("fid");
                if (id != null && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        QFilter qFilter = getQFilter();
        if (qFilter != null && !ids.isEmpty()) {
            List<Long> kept = new ArrayList<>();
            for (Object id : QueryServiceHelper.queryPrimaryKeys(param.getBizObj(),
                    new QFilter[]{qFilter, new QFilter("id", "in", ids)}, null, -1)) {
                kept.add(((Number) id).longValue());
            }
            ids = kept;
        }
        for (int from = 0; from < ids.size(); from += UPGRADE_ENTRY_NUMBER) {
            upgrade(new ArrayList<>(ids.subList(from, Math.min(ids.size(), from + UPGRADE_ENTRY_NUMBER))));
        }
        return ids.size();
    }
}
