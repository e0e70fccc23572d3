// Stand-in for the Cosmic platform: the one H2 database behind every DB route, with tables made from the schemas
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public final class Store {
    /** system property (or environment variable KD_DB_URL) that points the store at a file or another URL */
    public static final String URL_SETTING = "kd.db.url";
    private static Store instance;

    private final Connection conn;
    private int depth;
    private final List<Runnable> afterCommit = new ArrayList<>();
    private final List<Runnable> afterRollback = new ArrayList<>();
    private boolean rollbackOnly;

    private Store(Connection conn) {
        this.conn = conn;
    }

    public static synchronized Store get() {
        if (instance == null) {
            String url = System.getProperty(URL_SETTING, System.getenv("KD_DB_URL"));
            if (url == null || url.isEmpty()) {
                url = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";
            }
            url += ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH";
            try {
                Store s = new Store(DriverManager.getConnection(url, "sa", ""));
                s.createTables();
                instance = s;
                Botp.registerRules();
            } catch (SQLException e) {
                throw new IllegalStateException("cannot open the data store " + url, e);
            }
        }
        return instance;
    }

    public Connection connection() {
        return conn;
    }

    // ---------------------------------------------------------------- tables

    private void createTables() throws SQLException {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        for (String entity : Schemas.all()) {
            collect(Schemas.type(entity), tables);
        }
        try (Statement st = conn.createStatement()) {
            // ids beyond the int range, as the platform's are, so that they stay Long when read back from JSON
            st.execute("CREATE SEQUENCE IF NOT EXISTS kd_id START WITH 100000000000000");
            for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
                StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.getKey()).append(" (");
                String sep = "";
                for (Map.Entry<String, String> c : t.getValue().entrySet()) {
                    ddl.append(sep).append(c.getKey()).append(' ').append(c.getValue());
                    sep = ", ";
                }
                st.execute(ddl.append(')').toString());
                for (Map.Entry<String, String> c : t.getValue().entrySet()) {
                    st.execute("ALTER TABLE " + t.getKey() + " ADD COLUMN IF NOT EXISTS " + c.getKey() + ' ' + c.getValue());
                }
            }
            for (String script : Resources.list("ddl", ".sql")) {
                for (String sql : Resources.read("ddl/" + script).split(";\\s*\\n")) {
                    if (!sql.trim().isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
        }
    }

    private static void collect(DynamicObjectType type, Map<String, Map<String, String>> tables) {
        String key = type.getPrimaryKey().getAlias();
        Map<String, String> main = tables.computeIfAbsent(type.getAlias(), k -> new LinkedHashMap<>());
        main.put(key, "BIGINT");
        if (type.getParent() != null) {
            main.put(type.getParent().getPrimaryKey().getAlias(), "BIGINT");
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getDynamicCollectionItemPropertyType(), tables);
            } else if (!"pk".equals(p.getKind())) {
                Map<String, String> cols = main;
                if (p.getTableGroup() != null) {
                    cols = tables.computeIfAbsent(p.getTableGroup(), k -> new LinkedHashMap<>());
                    cols.put(key, "BIGINT");
                    if (type.getParent() != null) {
                        cols.put(type.getParent().getPrimaryKey().getAlias(), "BIGINT");
                    }
                }
                cols.putIfAbsent(p.getAlias(), sqlType(p));
            }
        }
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getKind()) {
            case "int":
            case "seq":
                return "INT";
            case "long":
                return "BIGINT";
            case "ref":
                return ((BasedataProp) p).getKeyProp() == null ? "BIGINT" : "VARCHAR";
            case "decimal":
                return "DECIMAL(38,10)";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "CHAR(1)";
            default:
                return "VARCHAR";
        }
    }

    // ---------------------------------------------------------------- ids and numbers

    public synchronized long nextId() {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR kd_id")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- transactions

    /** starts or joins the transaction; returns the savepoint of a nested one */
    public synchronized Savepoint begin() {
        try {
            if (depth++ == 0) {
                conn.setAutoCommit(false);
                rollbackOnly = false;
                return null;
            }
            return conn.setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void end(Savepoint savepoint, boolean rollback) {
        try {
            if (rollback && savepoint != null) {
                conn.rollback(savepoint);
            }
            rollbackOnly |= rollback && savepoint == null;
            if (--depth > 0) {
                return;
            }
            boolean commit = !rollbackOnly;
            if (commit) {
                conn.commit();
            } else {
                conn.rollback();
            }
            conn.setAutoCommit(true);
            List<Runnable> done = new ArrayList<>(commit ? afterCommit : afterRollback);
            afterCommit.clear();
            afterRollback.clear();
            done.forEach(Runnable::run);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** runs the action when the current transaction ends (at once when none is open) */
    public synchronized void onEnded(Runnable committed, Runnable rolledBack) {
        if (depth == 0) {
            committed.run();
        } else {
            afterCommit.add(committed);
            afterRollback.add(rolledBack);
        }
    }

    public synchronized boolean inTransaction() {
        return depth > 0;
    }

    // ---------------------------------------------------------------- SQL

    public synchronized int execute(String sql, Object... params) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** rows of a select as column label (lower case) to value */
    public List<Map<String, Object>> select(String sql, Object... params) {
        List<String> names = new ArrayList<>();
        List<Map<String, Object>> maps = new ArrayList<>();
        for (Object[] row : selectRows(sql, params, names)) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < row.length; i++) {
                m.put(names.get(i), row[i]);
            }
            maps.add(m);
        }
        return maps;
    }

    /** rows of a select; the column labels (lower case) are added to names */
    public synchronized List<Object[]> selectRows(String sql, Object[] params, List<String> names) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                List<Object[]> rows = new ArrayList<>();
                int n = rs.getMetaData().getColumnCount();
                for (int i = 1; i <= n; i++) {
                    names.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
                }
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 1; i <= n; i++) {
                        row[i - 1] = rs.getObject(i);
                    }
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            ps.setObject(i + 1, v);
        }
    }

    // ---------------------------------------------------------------- ORM

    public synchronized void save(DynamicObject[] objects) {
        Savepoint sp = begin();
        boolean ok = false;
        try {
            for (DynamicObject o : objects) {
                if (DynamicObject.class.equals(o.getClass()) && o.getDataEntityType().getParent() == null) {
                    write(o, null);
                    Botp.saveLinks(o);
                    o.getDataEntityState().setFromDatabase(true);
                }
            }
            ok = true;
        } finally {
            end(sp, !ok);
        }
    }

    private void write(DynamicObject o, Object parentId) {
        DynamicObjectType type = o.getDataEntityType();
        IDataEntityProperty pk = type.getPrimaryKey();
        if (toLong(o.getPkValue()) == 0L) {
            o.set(pk.getName(), nextId());
        }
        Object id = o.getPkValue();
        // a master record stored the first time without a master id is its own master, as the platform gives it
        if (type.getProperty("masterid") != null && !o.getDataEntityState().getFromDatabase() && o.getLong("masterid") == 0L) {
            o.set("masterid", id);
        }
        Map<String, Map<String, Object>> byTable = new LinkedHashMap<>();
        Map<String, Object> main = new LinkedHashMap<>();
        main.put(pk.getAlias(), id);
        byTable.put(type.getAlias(), main);
        if (type.getParent() != null) {
            main.put(type.getParent().getPrimaryKey().getAlias(), parentId);
        }
        Set<String> only = o.getDataEntityState().getSelected();
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp || "pk".equals(p.getKind()) || only != null && !only.contains(p.getName())) {
                continue;
            }
            Map<String, Object> cols = main;
            if (p.getTableGroup() != null) {
                cols = byTable.computeIfAbsent(p.getTableGroup(), k -> new LinkedHashMap<>());
                cols.put(pk.getAlias(), id);
                if (type.getParent() != null) {
                    cols.put(type.getParent().getPrimaryKey().getAlias(), parentId);
                }
            }
            Object v = o.getRaw(p.getName());
            if (p instanceof BasedataProp) {
                v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
            cols.put(p.getAlias(), v);
        }
        for (Map.Entry<String, Map<String, Object>> t : byTable.entrySet()) {
            Map<String, Object> cols = t.getValue();
            String sql = "MERGE INTO " + t.getKey() + " (" + String.join(",", cols.keySet()) + ") KEY (" + pk.getAlias()
                    + ") VALUES (" + String.join(",", Collections.nCopies(cols.size(), "?")) + ")";
            execute(sql, cols.values().toArray());
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof EntryProp) {
                DynamicObjectType entryType = ((EntryProp) ip).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = o.getDynamicObjectCollection(ip.getName());
                if (only == null) {
                    deleteRows(entryType, Collections.singletonList(id));
                } else {
                    // a partly loaded object: its rows are updated in place, those taken out of it deleted
                    List<Object> gone = new ArrayList<>();
                    String key = entryType.getPrimaryKey().getAlias();
                    for (Map<String, Object> r : select("SELECT " + key + " FROM " + entryType.getAlias() + " WHERE "
                            + type.getPrimaryKey().getAlias() + " = ?", id)) {
                        if (rows.stream().noneMatch(row -> toLong(row.getPkValue()) == toLong(r.get(key)))) {
                            gone.add(r.get(key));
                        }
                    }
                    deleteIds(entryType, gone);
                }
                int seq = 1;
                for (DynamicObject row : rows) {
                    row.set("seq", seq++);
                    row.setParent(o);
                    write(row, id);
                }
            }
        }
    }

    private static long toLong(Object v) {
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v));
    }

    /** deletes the rows of a type (and of its split tables and entries) whose parent key is one of these */
    private void deleteRows(DynamicObjectType type, Collection<?> parentIds) {
        if (parentIds.isEmpty()) {
            return;
        }
        String parentCol = type.getParent() == null ? type.getPrimaryKey().getAlias() : type.getParent().getPrimaryKey().getAlias();
        String key = type.getPrimaryKey().getAlias();
        String in = String.join(",", Collections.nCopies(parentIds.size(), "?"));
        Object[] params = parentIds.toArray();
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> r : select("SELECT " + key + " FROM " + type.getAlias() + " WHERE " + parentCol + " IN (" + in + ")", params)) {
            ids.add(r.get(key));
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof EntryProp) {
                deleteRows(((EntryProp) ip).getDynamicCollectionItemPropertyType(), ids);
            }
        }
        if (!ids.isEmpty()) {
            String idIn = String.join(",", Collections.nCopies(ids.size(), "?"));
            for (String split : splitTables(type)) {
                execute("DELETE FROM " + split + " WHERE " + key + " IN (" + idIn + ")", ids.toArray());
            }
        }
        execute("DELETE FROM " + type.getAlias() + " WHERE " + parentCol + " IN (" + in + ")", params);
    }

    /** deletes rows of a type (and of its split tables and entries) by their own keys */
    private void deleteIds(DynamicObjectType type, List<Object> ids) {
        if (ids.isEmpty()) {
            return;
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof EntryProp) {
                deleteRows(((EntryProp) ip).getDynamicCollectionItemPropertyType(), ids);
            }
        }
        String idIn = String.join(",", Collections.nCopies(ids.size(), "?"));
        for (String split : splitTables(type)) {
            execute("DELETE FROM " + split + " WHERE " + type.getPrimaryKey().getAlias() + " IN (" + idIn + ")", ids.toArray());
        }
        execute("DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " IN (" + idIn + ")", ids.toArray());
    }

    private static List<String> splitTables(DynamicObjectType type) {
        List<String> tables = new ArrayList<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            String t = ((DynamicProperty) ip).getTableGroup();
            if (t != null && !tables.contains(t)) {
                tables.add(t);
            }
        }
        return tables;
    }

    public synchronized void delete(MainEntityType type, Collection<?> ids) {
        Savepoint sp = begin();
        boolean ok = false;
        try {
            deleteRows(type, ids);
            Botp.unlink(type.getName(), ids);
            ok = true;
        } finally {
            end(sp, !ok);
        }
    }

    /** loads full objects by primary key; all rows when ids is null */
    public synchronized List<DynamicObject> load(MainEntityType type, Collection<?> ids) {
        if (ids != null && ids.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(read(type, type.getPrimaryKey().getAlias(), ids).keySet());
    }

    public DynamicObject loadSingle(String entity, Object id) {
        List<DynamicObject> list = load(Schemas.type(entity), Collections.singletonList(id));
        return list.isEmpty() ? null : list.get(0);
    }

    /** the object whose field has this value (a reference that names its target by that field), or null */
    public synchronized DynamicObject loadSingleBy(String entity, String field, Object value) {
        MainEntityType type = Schemas.type(entity);
        List<DynamicObject> list = new ArrayList<>(read(type, type.getProperty(field).getAlias(), Collections.singletonList(value)).keySet());
        return list.isEmpty() ? null : list.get(0);
    }

    /** objects of a type (with their split columns and entries) mapped to the value of whereCol */
    private Map<DynamicObject, Object> read(DynamicObjectType type, String whereCol, Collection<?> keys) {
        String key = type.getPrimaryKey().getAlias();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(type.getAlias());
        Object[] params = keys == null ? new Object[0] : keys.toArray();
        if (keys != null) {
            sql.append(" WHERE ").append(whereCol).append(" IN (").append(String.join(",", Collections.nCopies(params.length, "?"))).append(')');
        }
        sql.append(type.getParent() == null ? " ORDER BY " + key : " ORDER BY fseq");
        Map<DynamicObject, Object> objects = new LinkedHashMap<>();
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Map<String, Object> row : select(sql.toString(), params)) {
            DynamicObject o = new DynamicObject(type);
            fill(o, row, null);
            o.getDataEntityState().setFromDatabase(true);
            Object parentKey = row.get(whereCol);
            objects.put(o, parentKey instanceof Number ? ((Number) parentKey).longValue() : parentKey);
            byId.put(o.getPkValue(), o);
        }
        if (objects.isEmpty()) {
            return objects;
        }
        String idIn = String.join(",", Collections.nCopies(byId.size(), "?"));
        for (String split : splitTables(type)) {
            for (Map<String, Object> row : select("SELECT * FROM " + split + " WHERE " + key + " IN (" + idIn + ")", byId.keySet().toArray())) {
                DynamicObject o = byId.get(((Number) row.get(key)).longValue());
                if (o != null) {
                    fill(o, row, split);
                }
            }
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof EntryProp) {
                DynamicObjectType entryType = ((EntryProp) ip).getDynamicCollectionItemPropertyType();
                for (Map.Entry<DynamicObject, Object> r : read(entryType, key, byId.keySet()).entrySet()) {
                    DynamicObject owner = byId.get(r.getValue());
                    if (owner != null) {
                        owner.getDynamicObjectCollection(ip.getName()).add(r.getKey());
                    }
                }
            }
        }
        return objects;
    }

    private static void fill(DynamicObject o, Map<String, Object> row, String table) {
        for (IDataEntityProperty ip : o.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp || !java.util.Objects.equals(p.getTableGroup(), table) || !row.containsKey(p.getAlias())) {
                continue;
            }
            Object v = row.get(p.getAlias());
            if (v instanceof Number && ("pk".equals(p.getKind()) || p instanceof BasedataProp)) {
                v = ((Number) v).longValue();
            } else if (v instanceof BigDecimal && "decimal".equals(p.getKind())) {
                v = ((BigDecimal) v).stripTrailingZeros();
                v = ((BigDecimal) v).scale() < 0 ? ((BigDecimal) v).setScale(0) : v;
            }
            o.set(p.getName(), v);
        }
    }
}
