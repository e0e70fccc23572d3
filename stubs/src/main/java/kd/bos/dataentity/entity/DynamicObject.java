// Stand-in for the Cosmic platform: a data entity over its dynamic type
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.host.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp instanceof EntryProp) {
                values.put(dp.getName(), new DynamicObjectCollection(((EntryProp) dp).getDynamicCollectionItemPropertyType(), this));
            } else {
                values.put(dp.getName(), dp.getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? (type.getProperty("id") == null ? null : get("id")) : values.get(pk.getName());
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("Field '" + name + "' is not declared on entity '" + type.getName() + "'");
        }
        return p;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return value(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = property(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof BasedataProp) {
                Object raw = values.get(head.getName());
                if ("id".equals(rest) && !(raw instanceof DynamicObject)) {
                    return raw;
                }
                String key = ((BasedataProp) head).getKeyProp();
                DynamicObject ref = key == null ? getDynamicObject(head.getName())
                        : raw == null ? null : Store.get().loadSingleBy(((BasedataProp) head).getBaseEntityId(), key, raw);
                return ref == null ? null : ref.get(rest);
            }
        }
        return value(property(name));
    }

    private Object value(DynamicProperty p) {
        Object v = values.get(p.getName());
        // a reference by another field than the id keeps that value; its fields are read by path
        if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject) && ((BasedataProp) p).getKeyProp() == null) {
            String target = p instanceof ItemClassProp ? getString(((ItemClassProp) p).getTypePropName())
                    : ((BasedataProp) p).getBaseEntityId();
            DynamicObject ref = target == null || target.isEmpty() ? null : Store.get().loadSingle(target, v);
            if (ref != null) {
                values.put(p.getName(), ref);
            }
            return ref;
        }
        return v;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = property(name);
        if (state.getSelected() != null) {
            state.getSelected().add(name);
        }
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    rows.addAll((Collection<DynamicObject>) value);
                }
            }
        } else if (p instanceof BasedataProp) {
            if (value instanceof DynamicObject || value == null) {
                values.put(name, value);
            } else {
                Object id = value instanceof Number ? (Object) ((Number) value).longValue() : value;
                values.put(name, Long.valueOf(0L).equals(id) || "".equals(id) ? null : id);
            }
        } else {
            values.put(name, p.normalize(value));
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }

    /** the value of the property at that position of the type (query rows: the selected fields in order) */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public String getString(int index) {
        return getString(type.getProperties().get(index).getName());
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return (BigDecimal) new DynamicProperty(name, "decimal").normalize(v);
    }

    public boolean getBoolean(String name) {
        return DynamicProperty.toBoolean(get(name));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date || v == null ? (Date) v : (Date) new DynamicProperty(name, "date").normalize(v);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : String.valueOf(v));
    }

    /** the stored value without loading a reference (an id or an object) */
    public Object getRaw(String name) {
        return values.get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
