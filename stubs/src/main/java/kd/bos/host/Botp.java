// Stand-in for the Cosmic platform: BOTP table ids and the link table t_botp_link (source row -> target row)
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;

public final class Botp {
    private Botp() {
    }

    /** the table id of an entity's header (key = entity number) or entry; made on first use */
    public static synchronized TableDefine table(String entityNumber, String entityKey) {
        String sql = "SELECT ftableid FROM t_botp_tabledefine WHERE fentitynumber = ? AND fentitykey = ?";
        List<Map<String, Object>> rows = Store.get().select(sql, entityNumber, entityKey);
        long id;
        if (rows.isEmpty()) {
            id = Store.get().nextId();
            Store.get().execute("INSERT INTO t_botp_tabledefine (ftableid, fentitynumber, fentitykey) VALUES (?, ?, ?)",
                    id, entityNumber, entityKey);
        } else {
            id = ((Number) rows.get(0).get("ftableid")).longValue();
        }
        return new TableDefine(id, entityNumber, entityKey);
    }

    public static TableDefine table(long tableId) {
        List<Map<String, Object>> rows = Store.get().select(
                "SELECT fentitynumber, fentitykey FROM t_botp_tabledefine WHERE ftableid = ?", tableId);
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("No BOTP table with id " + tableId);
        }
        return new TableDefine(tableId, (String) rows.get(0).get("fentitynumber"), (String) rows.get(0).get("fentitykey"));
    }

    /**
     * link rows whose side ("s" source or "t" target) is of the entity (and entry key, when not null) and whose
     * bill or entry id (column "billid" or "entryid") is one of the ids
     */
    public static List<Map<String, Object>> links(String side, String entity, String entryKey, String idColumn, Collection<?> ids) {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        List<Object> params = new ArrayList<>(ids);
        params.add(entity);
        StringBuilder sql = new StringBuilder("SELECT * FROM t_botp_link WHERE f").append(side).append(idColumn).append(" IN (")
                .append(String.join(",", Collections.nCopies(ids.size(), "?"))).append(") AND f").append(side).append("entity = ?");
        if (entryKey != null) {
            sql.append(" AND f").append(side).append("entrykey = ?");
            params.add(entryKey);
        }
        return Store.get().select(sql.append(" ORDER BY fid").toString(), params.toArray());
    }

    /** the source ("s") or target ("t") row of a link row */
    public static BFRowId row(Map<String, Object> link, String side) {
        String entity = (String) link.get("f" + side + "entity");
        return new BFRowId(table(entity, entity).getTableId(), ((Number) link.get("f" + side + "billid")).longValue(),
                ((Number) link.get("f" + side + "entryid")).longValue());
    }
}
