// Stand-in for the Cosmic platform: turns saved filter rows into a QFilter on an entity
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /** the third argument (a form-side option) does not change the filter here */
    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean option) {
        this(type, condition);
    }

    public void buildFilter() {
        qFilter = null;
        if (condition == null) {
            return;
        }
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            if (type.findProperty(row.getFieldName().split("\\.")[0]) == null) {
                throw new IllegalArgumentException("Field '" + row.getFieldName() + "' is not declared on entity '" + type.getName() + "'");
            }
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            if (qFilter == null) {
                qFilter = f;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(f);
            } else {
                qFilter.and(f);
            }
        }
    }

    /** the argument (a flex-field option) does not change the filter here */
    public void buildFilter(boolean option) {
        buildFilter();
    }

    /** the filter, or null when there are no rows */
    public QFilter getQFilter() {
        return qFilter;
    }
}
