// Stand-in for the Cosmic platform: raw SQL on the host's one H2 database
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.host.Store;

public final class DB {
    private DB() {
    }

    private static Object[] plain(Object[] params) {
        if (params == null) {
            return new Object[0];
        }
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
        }
        return values;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        String rest = ifNotExists(sql);
        if (rest == null) {
            Store.get().execute(sql, plain(params));
        } else if (!rest.isEmpty()) {
            Store.get().execute(rest, plain(params));
        }
        return true;
    }

    /**
     * KSQL's "IF NOT EXISTS (query) statement": the statement when the query finds no row, "" when it finds one;
     * null for any other SQL
     */
    private static String ifNotExists(String sql) {
        String s = sql.trim();
        if (!s.toUpperCase().matches("(?s)IF\\s+NOT\\s+EXISTS\\s*\\(.*")) {
            return null;
        }
        int open = s.indexOf('(');
        int depth = 0;
        int close = open;
        do {
            char c = s.charAt(close++);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
        } while (depth > 0);
        boolean found = !Store.get().select(s.substring(open + 1, close - 1)).isEmpty();
        return found ? "" : s.substring(close).trim();
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Store.get().execute(sql, plain(params));
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Store.get().execute(sql, plain(params.get(i)));
        }
        return counts;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = Store.get().selectRows(sql, plain(params), names);
        return new DataSet(new kd.bos.algo.RowMeta(names), rows);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (Store.get()) {
            try (PreparedStatement ps = Store.get().connection().prepareStatement(sql)) {
                Object[] values = plain(params);
                for (int i = 0; i < values.length; i++) {
                    ps.setObject(i + 1, values[i] instanceof java.util.Date && !(values[i] instanceof java.sql.Timestamp)
                            ? new java.sql.Timestamp(((java.util.Date) values[i]).getTime()) : values[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            }
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static long genGlobalLongId() {
        return Store.get().nextId();
    }
}
