// Stand-in for the Cosmic platform: ORM queries worked out in Java over the loaded rows of an entity
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** one joined row: the header and the chosen row of each entry in play */
    private static final class Ctx {
        final DynamicObject head;
        final Map<String, DynamicObject> rows;

        Ctx(DynamicObject head, Map<String, DynamicObject> rows) {
            this.head = head;
            this.rows = rows;
        }
    }

    /** full objects whose header or some entry row matches all filters */
    public static List<DynamicObject> load(MainEntityType type, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (QFilter f : nonNull(filters)) {
            paths.addAll(f.properties());
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject head : candidates(type, filters)) {
            for (Ctx ctx : expand(type, head, paths)) {
                if (matches(type, ctx, filters)) {
                    result.add(head);
                    break;
                }
            }
        }
        return result;
    }

    /** flat rows with the selected fields (by alias, else by the path as written) */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Schemas.type(entity);
        List<String[]> columns = parseSelect(type, selectFields);
        List<String> paths = new ArrayList<>();
        for (String[] c : columns) {
            paths.addAll(java.util.Arrays.asList(isPath(c[0]) ? new String[]{c[0]} : Expr.variables(c[0])));
        }
        for (QFilter f : nonNull(filters)) {
            paths.addAll(f.properties());
        }
        List<String[]> order = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : orderBy.split(",")) {
                String[] t = o.trim().split("\\s+");
                order.add(t);
                paths.add(t[0]);
            }
        }
        List<Ctx> rows = new ArrayList<>();
        for (DynamicObject head : candidates(type, filters)) {
            for (Ctx ctx : expand(type, head, paths)) {
                if (matches(type, ctx, filters)) {
                    rows.add(ctx);
                }
            }
        }
        if (!order.isEmpty()) {
            rows.sort((a, b) -> {
                for (String[] o : order) {
                    Integer c = Values.compare(resolve(type, a, o[0]), resolve(type, b, o[0]));
                    if (c != null && c != 0) {
                        return o.length > 1 && "desc".equalsIgnoreCase(o[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] c : columns) {
            if (rowType.getProperty(c[1]) == null) {
                rowType.registerProperty(new DynamicProperty(c[1], "object"));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Ctx ctx : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] c : columns) {
                row.set(c[1], isPath(c[0]) ? resolve(type, ctx, c[0]) : Expr.eval(c[0], path -> resolve(type, ctx, path)));
            }
            result.add(row);
        }
        return result;
    }

    /** select items as {path, name}; "a.b as x", "a.b x" and "a.b" */
    public static List<String[]> parseSelect(MainEntityType type, String selectFields) {
        List<String[]> columns = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            if ("*".equals(s)) {
                for (IDataEntityProperty p : type.getProperties()) {
                    if (!(p instanceof EntryProp)) {
                        columns.add(new String[]{p.getName(), p.getName()});
                    }
                }
                continue;
            }
            String[] t = s.split("(?i)\\s+as\\s+");
            if (t.length == 1) {
                t = s.split("\\s+");
                t = t.length == 2 ? t : new String[]{s};
            }
            columns.add(new String[]{t[0].trim(), t.length > 1 ? t[t.length - 1].trim() : t[0].trim()});
        }
        return columns;
    }

    /** a field path, not a constant or an expression */
    private static boolean isPath(String s) {
        return s.matches("[A-Za-z_][\\w.]*") && !"null".equalsIgnoreCase(s);
    }

    private static QFilter[] nonNull(QFilter[] filters) {
        if (filters == null) {
            return new QFilter[0];
        }
        List<QFilter> list = new ArrayList<>();
        for (QFilter f : filters) {
            if (f != null) {
                list.add(f);
            }
        }
        return list.toArray(new QFilter[0]);
    }

    private static boolean matches(MainEntityType type, Ctx ctx, QFilter[] filters) {
        for (QFilter f : nonNull(filters)) {
            if (!f.test(path -> resolve(type, ctx, path))) {
                return false;
            }
        }
        return true;
    }

    /** headers to look at: by primary key where a top-level filter names it, else all */
    private static List<DynamicObject> candidates(MainEntityType type, QFilter[] filters) {
        for (QFilter f : nonNull(filters)) {
            if ("id".equals(f.getProperty()) && f.getNests().isEmpty() && ("=".equals(f.getCP()) || "in".equals(f.getCP()))) {
                return Store.get().load(type, ids(f.getValue()));
            }
        }
        return Store.get().load(type, null);
    }

    static Collection<Object> ids(Object value) {
        Set<Object> ids = new LinkedHashSet<>();
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                ids.add(id(v));
            }
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                ids.add(id(java.lang.reflect.Array.get(value, i)));
            }
        } else if (value != null) {
            ids.add(id(value));
        }
        ids.remove(null);
        return ids;
    }

    /** an id as stored; null stays null (no row has it) */
    private static Object id(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = String.valueOf(v).trim();
        return s.matches("-?\\d+") ? (Object) Long.parseLong(s) : s;
    }

    /** the entry type that a path starts in, or null for the header */
    private static DynamicObjectType entryOf(MainEntityType type, String path) {
        String first = path.split("\\.")[0];
        DynamicProperty p = type.getProperty(first);
        if (p instanceof EntryProp) {
            DynamicObjectType e = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            String[] segs = path.split("\\.");
            if (segs.length > 1 && e.getProperty(segs[1]) instanceof EntryProp) {
                return ((EntryProp) e.getProperty(segs[1])).getDynamicCollectionItemPropertyType();
            }
            return e;
        }
        if (p != null) {
            return null;
        }
        DynamicProperty f = type.findProperty(first);
        return f == null ? null : f.getParent();
    }

    private static List<Ctx> expand(MainEntityType type, DynamicObject head, List<String> paths) {
        List<DynamicObjectType> entries = new ArrayList<>();
        for (String path : paths) {
            for (DynamicObjectType e = entryOf(type, path); e != null && e.getParent() != null; e = e.getParent()) {
                if (!entries.contains(e)) {
                    entries.add(e);
                }
            }
        }
        entries.sort((a, b) -> depth(a) - depth(b));
        List<Ctx> ctxs = Collections.singletonList(new Ctx(head, new HashMap<>()));
        for (DynamicObjectType e : entries) {
            List<Ctx> next = new ArrayList<>();
            for (Ctx ctx : ctxs) {
                DynamicObject owner = e.getParent().getParent() == null ? head : ctx.rows.get(e.getParent().getName());
                List<DynamicObject> rows = owner == null ? Collections.emptyList() : owner.getDynamicObjectCollection(e.getName());
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> m = new HashMap<>(ctx.rows);
                    m.put(e.getName(), null);
                    next.add(new Ctx(head, m));
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> m = new HashMap<>(ctx.rows);
                    m.put(e.getName(), row);
                    next.add(new Ctx(head, m));
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    private static int depth(DynamicObjectType t) {
        int d = 0;
        for (DynamicObjectType p = t.getParent(); p != null; p = p.getParent()) {
            d++;
        }
        return d;
    }

    private static Object resolve(MainEntityType type, Ctx ctx, String path) {
        String first = path.split("\\.")[0];
        DynamicProperty p = type.getProperty(first);
        Object v;
        if (p instanceof EntryProp) {
            String rest = path.substring(first.length() + 1);
            DynamicObjectType e = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            String second = rest.split("\\.")[0];
            if (e.getProperty(second) instanceof EntryProp && rest.length() > second.length()) {
                DynamicObject sub = ctx.rows.get(second);
                v = sub == null ? null : sub.get(rest.substring(second.length() + 1));
            } else {
                DynamicObject row = ctx.rows.get(first);
                v = row == null ? null : row.get(rest);
            }
        } else if (p != null) {
            v = ctx.head.get(path);
        } else {
            DynamicObjectType e = entryOf(type, path);
            if (e == null) {
                throw new IllegalArgumentException("Field '" + path + "' is not declared on entity '" + type.getName() + "'");
            }
            DynamicObject row = ctx.rows.get(e.getName());
            v = row == null ? null : row.get(path);
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
