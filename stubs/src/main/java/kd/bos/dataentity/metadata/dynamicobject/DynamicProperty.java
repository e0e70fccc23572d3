// Stand-in for the Cosmic platform: a property of a dynamic entity type, with its storage column
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    // kinds: text, int, long, decimal, date, boolean, combo, ref, entry, pk, seq
    private final String name;
    private final String kind;
    private String column;
    private String table;
    private String displayName;
    private DynamicObjectType parent;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** storage column of this property */
    @Override
    public String getAlias() {
        return column;
    }

    public void setAlias(String column) {
        this.column = column;
    }

    /** split table that holds the column, or null for the owner's table */
    public String getTableGroup() {
        return table;
    }

    public void setTableGroup(String table) {
        this.table = table;
    }

    public boolean isDbIgnore() {
        return column == null;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    public Object getDefaultValue() {
        switch (kind) {
            case "text":
            case "combo":
                return "";
            case "int":
            case "seq":
                return 0;
            case "long":
            case "pk":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** converts a value to this property's type */
    public Object normalize(Object v) {
        if (v == null) {
            return "decimal".equals(kind) ? BigDecimal.ZERO : null;
        }
        switch (kind) {
            case "text":
            case "combo":
                if (v instanceof Boolean) {
                    return ((Boolean) v) ? "1" : "0";
                }
                return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
            case "int":
            case "seq":
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(String.valueOf(v).trim());
            case "long":
            case "pk":
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(String.valueOf(v).trim());
            case "decimal":
                if (v instanceof BigDecimal) {
                    return v;
                }
                String s = String.valueOf(v).trim();
                return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
            case "boolean":
                return toBoolean(v);
            case "date":
                if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
                    return new Date(((Date) v).getTime());
                }
                if (v instanceof String) {
                    return kd.bos.host.Values.parseDate((String) v);
                }
                return v;
            default:
                return v;
        }
    }

    public static Boolean toBoolean(Object v) {
        if (v == null) {
            return Boolean.FALSE;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public String toString() {
        return name;
    }
}
