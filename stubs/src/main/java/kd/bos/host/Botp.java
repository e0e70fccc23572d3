// Stand-in for the Cosmic platform: BOTP table ids, the link table t_botp_link (source row -> target row), and the
// conversion (push) of source bills into target bills by the conversion rules botp/<rule id>.json on the classpath
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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

    // ---------------------------------------------------------------- links written from the bills' link sub-entries

    /**
     * writes the link rows of a saved bill from the link sub-entries ("<entry>_lk": _stableid, _sbillid, _sid) of its
     * entries, in place of the links written before for those entries
     */
    public static void saveLinks(DynamicObject bill) {
        DynamicObjectType type = bill.getDataEntityType();
        for (IDataEntityProperty ip : type.getProperties()) {
            String lk = ip.getName() + "_lk";
            if (!(ip instanceof EntryProp)
                    || !(((EntryProp) ip).getDynamicCollectionItemPropertyType().getProperty(lk) instanceof EntryProp)) {
                continue;
            }
            List<Map<String, Object>> before = Store.get().select("SELECT * FROM t_botp_link WHERE ftentity = ? AND ftbillid = ? AND ftentrykey = ?",
                    type.getName(), bill.getPkValue(), ip.getName());
            Store.get().execute("DELETE FROM t_botp_link WHERE ftentity = ? AND ftbillid = ? AND ftentrykey = ?",
                    type.getName(), bill.getPkValue(), ip.getName());
            List<Map<String, Object>> after = new ArrayList<>();
            boolean partial = false;
            for (DynamicObject row : bill.getDynamicObjectCollection(ip.getName())) {
                for (DynamicObject link : row.getDynamicObjectCollection(lk)) {
                    long tableId = link.getLong(lk + "_stableid");
                    if (tableId == 0L) {
                        continue;
                    }
                    TableDefine source = table(tableId);
                    JSONObject wb = writeBackRule(source.getEntityNumber(), type.getName(), ip.getName());
                    Map<String, Object> values = wb == null ? null : writeBackValues(wb, bill, row, ip.getName(), link.getLong(lk + "_sid"));
                    if (wb != null && values == null) {
                        partial = true;
                        values = oldValues(before, link.getLong(lk + "_sid"), row.getPkValue());
                    } else if (values != null) {
                        after.add(link(source.getEntityNumber(), link.getLong(lk + "_sbillid"), link.getLong(lk + "_sid"), type.getName(),
                                ip.getName(), values));
                    }
                    Store.get().execute("INSERT INTO t_botp_link (fid, fsentity, fsentrykey, fsbillid, fsentryid, ftentity, ftentrykey,"
                            + " ftbillid, ftentryid, fwriteback) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Store.get().nextId(), source.getEntityNumber(),
                            source.getEntityKey(), link.getLong(lk + "_sbillid"), link.getLong(lk + "_sid"), type.getName(),
                            ip.getName(), bill.getPkValue(), row.getPkValue(), values == null ? null : JSON.toJSONString(values));
                }
            }
            if (!partial) {
                // a save replaces what the bill wrote back before; a partly loaded bill keeps it
                for (Map<String, Object> l : before) {
                    writeBack(l, -1);
                }
                for (Map<String, Object> l : after) {
                    writeBack(l, 1);
                }
            }
        }
    }

    // ---------------------------------------------------------------- write-back (反写) rules

    /**
     * the write-back rule of a pair for the target entry, botp/writeback/&lt;source&gt;-&lt;target&gt;.json: {"source", "target",
     * "entries": {target entry: {"source": source entry, "fields": {source row field: expression over the target row},
     * "head": {source header field: expression over the target row}, "status": {source row field: expression over the source
     * row, set after}, or {"through": expression over the target} (see writeBackValues)}}. A saved target row adds its values to
     * the source row it is linked to; a later save of the target replaces them, deleting it (or its link) takes them off. Null
     * when the pair has none.
     */
    private static JSONObject writeBackRule(String source, String target, String targetEntry) {
        String text = Resources.read("botp/writeback/" + source + "-" + target + ".json");
        JSONObject rule = text == null ? null : JSON.parseObject(text, Feature.OrderedField);
        return rule == null || rule.getJSONObject("entries") == null ? null : rule.getJSONObject("entries").getJSONObject(targetEntry);
    }

    /** {"fields": {..}, "head": {..}} of a target row; null when the (partly loaded) row lacks a field the rule reads */
    private static Map<String, Object> writeBackValues(JSONObject wb, DynamicObject bill, DynamicObject row, String entry, long sourceRowId) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (wb.containsKey("through")) {
            // {"through": expression over the target}: a target row it holds for (a write-off) gives the sources of the row it is
            // linked to what their own rules take from it, e.g. a red row's negative quantity back to its blue row's source row
            List<Object> through = new ArrayList<>();
            String target = bill.getDataEntityType().getName();
            List<Map<String, Object>> ups = Boolean.TRUE.equals(eval(wb.getString("through"), bill, row, entry)) ? Store.get().select(
                    "SELECT * FROM t_botp_link WHERE ftentity = ? AND ftentryid = ? AND fwriteback IS NOT NULL", target, sourceRowId)
                    : Collections.<Map<String, Object>>emptyList();
            for (Map<String, Object> l : ups) {
                JSONObject up = writeBackRule((String) l.get("fsentity"), target, entry);
                if (up == null || up.containsKey("through")) {
                    continue;
                }
                Map<String, Object> v = writeBackValues(up, bill, row, entry, 0L);
                if (v == null) {
                    return null;
                }
                through.add(link((String) l.get("fsentity"), ((Number) l.get("fsbillid")).longValue(),
                        ((Number) l.get("fsentryid")).longValue(), target, entry, v));
            }
            values.put("through", through);
            return values;
        }
        for (String part : new String[]{"fields", "head"}) {
            JSONObject exprs = wb.getJSONObject(part) == null ? new JSONObject() : wb.getJSONObject(part);
            Map<String, Object> map = new LinkedHashMap<>();
            for (String field : exprs.keySet()) {
                for (String v : Expr.variables(exprs.getString(field))) {
                    if (!row.containsProperty(v) && !bill.containsProperty(v)) {
                        return null;
                    }
                }
                Object v = eval(exprs.getString(field), bill, row, entry);
                map.put(field, v == null ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(String.valueOf(v)));
            }
            values.put(part, map);
        }
        return values;
    }

    private static Map<String, Object> oldValues(List<Map<String, Object>> before, long sourceRowId, Object targetRowId) {
        for (Map<String, Object> l : before) {
            if (l.get("fwriteback") != null && ((Number) l.get("fsentryid")).longValue() == sourceRowId
                    && Objects.equals(((Number) l.get("ftentryid")).longValue(), id(targetRowId))) {
                return JSON.parseObject((String) l.get("fwriteback"));
            }
        }
        return null;
    }

    private static Map<String, Object> link(String srcEntity, long srcBillId, long srcRowId, String tarEntity, String tarEntry,
            Map<String, Object> values) {
        Map<String, Object> link = new java.util.HashMap<>();
        link.put("fsentity", srcEntity);
        link.put("fsbillid", srcBillId);
        link.put("fsentryid", srcRowId);
        link.put("ftentity", tarEntity);
        link.put("ftentrykey", tarEntry);
        link.put("fwriteback", JSON.toJSONString(values));
        return link;
    }

    /** adds (sign 1) the values a link row wrote back to its source row and header, or takes them off (-1) */
    private static void writeBack(Map<String, Object> link, int sign) {
        JSONObject values = link.get("fwriteback") == null ? null : JSON.parseObject((String) link.get("fwriteback"));
        if (values != null && values.containsKey("through")) {
            for (Object l : values.getJSONArray("through")) {
                writeBack((JSONObject) l, sign);
            }
            return;
        }
        String srcEntity = (String) link.get("fsentity");
        JSONObject wb = writeBackRule(srcEntity, (String) link.get("ftentity"), (String) link.get("ftentrykey"));
        DynamicObject src = Store.get().loadSingle(srcEntity, ((Number) link.get("fsbillid")).longValue());
        if (values == null || wb == null || src == null) {
            return;
        }
        DynamicObject row = null;
        for (DynamicObject r : src.getDynamicObjectCollection(wb.getString("source"))) {
            if (id(r.getPkValue()) == ((Number) link.get("fsentryid")).longValue()) {
                row = r;
            }
        }
        if (row == null) {
            return;
        }
        java.math.BigDecimal by = java.math.BigDecimal.valueOf(sign);
        JSONObject fields = values.getJSONObject("fields");
        for (String f : fields.keySet()) {
            row.set(f, row.getBigDecimal(f).add(fields.getBigDecimal(f).multiply(by)));
        }
        JSONObject head = values.getJSONObject("head");
        for (String f : head.keySet()) {
            src.set(f, src.getBigDecimal(f).add(head.getBigDecimal(f).multiply(by)));
        }
        JSONObject status = wb.getJSONObject("status") == null ? new JSONObject() : wb.getJSONObject("status");
        DynamicObject r = row;
        for (String f : status.keySet()) {
            r.set(f, Expr.eval(status.getString(f), r::get));
        }
        Store.get().save(new DynamicObject[]{src});
    }

    /** takes off what the links of a target bill (to one source bill, or to all when null) wrote back */
    private static void takeOff(String tarEntity, Object tarBillId, Object srcBillId) {
        for (Map<String, Object> l : Store.get().select("SELECT * FROM t_botp_link WHERE ftentity = ? AND ftbillid = ? AND fwriteback IS NOT NULL",
                tarEntity, tarBillId)) {
            if (srcBillId == null || ((Number) l.get("fsbillid")).longValue() == id(srcBillId)) {
                writeBack(l, -1);
            }
        }
    }

    /** removes the links of deleted bills to their sources */
    public static void unlink(String entity, Collection<?> billIds) {
        for (Object id : billIds) {
            takeOff(entity, id, null);
            Store.get().execute("DELETE FROM t_botp_link WHERE ftentity = ? AND ftbillid = ?", entity, id);
        }
    }

    /** removes the links of a target bill to a source bill, with the link sub-entry rows that hold them */
    public static void unlink(String tarEntity, Object tarBillId, Object srcBillId) {
        takeOff(tarEntity, tarBillId, srcBillId);
        Store.get().execute("DELETE FROM t_botp_link WHERE ftentity = ? AND ftbillid = ? AND fsbillid = ?", tarEntity, tarBillId, srcBillId);
        MainEntityType type = Schemas.type(tarEntity);
        for (IDataEntityProperty ip : type.getProperties()) {
            String lk = ip.getName() + "_lk";
            DynamicObjectType rowType = ip instanceof EntryProp ? ((EntryProp) ip).getDynamicCollectionItemPropertyType() : null;
            if (rowType == null || !(rowType.getProperty(lk) instanceof EntryProp)) {
                continue;
            }
            DynamicObjectType lkType = ((EntryProp) rowType.getProperty(lk)).getDynamicCollectionItemPropertyType();
            String rowKey = rowType.getPrimaryKey().getAlias();
            Store.get().execute("DELETE FROM " + lkType.getAlias() + " WHERE " + lkType.getProperty(lk + "_sbillid").getAlias() + " = ? AND "
                    + rowKey + " IN (SELECT " + rowKey + " FROM " + rowType.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " = ?)",
                    srcBillId, tarBillId);
        }
    }

    // ---------------------------------------------------------------- conversion rules

    /**
     * the conversion rule of that id (botp/&lt;rule id&gt;.json), or without an id the default rule of the pair
     * (botp/&lt;source&gt;-&lt;target&gt;.json); null when there is none for these entities. A rule:
     * {"name", "source", "target", "split": [expressions: one target per distinct value list; default ["id"], one target per source bill; [] merges all],
     * "copy": true (fields of the same name and type are carried), "fields": {target field: expression over the source},
     * "entries": {target entry: {"source": source entry (none: one row from the header), "link": true for the entry whose
     * rows are pushed and linked (one), "copy", "fields"}}}.
     * Expressions (see Expr) read source header fields by name, entry fields by name or as "&lt;entry&gt;.field";
     * "sum(&lt;entry&gt;.field)" is the total of a source entry's rows (for header totals);
     * a text given to a reference is a number of the referenced entity; a field given {"entity", "by", "value"} takes the
     * record of that entity whose field "by" holds the value. An entry mapping's "where" keeps only the source rows for
     * which it is true; "sums": {header field: "&lt;entry&gt;.&lt;field&gt;"} totals the target's rows.
     */
    public static JSONObject rule(String ruleId, String source, String target) {
        String name = ruleId == null || ruleId.isEmpty() ? source + "-" + target : ruleId;
        String text = Resources.read("botp/" + name + ".json");
        JSONObject rule = text == null ? null : JSON.parseObject(text, Feature.OrderedField);
        return rule != null && source.equals(rule.getString("source")) && target.equals(rule.getString("target")) ? rule : null;
    }

    /** enters the rule files into the platform's rule list botp_crlist (default rules marked defrule) */
    static void registerRules() {
        MainEntityType type = Schemas.type("botp_crlist");
        for (String file : Resources.list("botp", ".json")) {
            String name = file.substring(0, file.length() - ".json".length());
            JSONObject rule = JSON.parseObject(Resources.read("botp/" + file));
            boolean byPair = name.equals(rule.getString("source") + "-" + rule.getString("target"));
            if (!Query.load(type, new QFilter("number", "=", name).toArray()).isEmpty()) {
                continue;
            }
            DynamicObject row = new DynamicObject(type);
            row.set("id", name.matches("\\d+") ? Long.parseLong(name) : Store.get().nextId());
            row.set("number", name);
            row.set("sourceentitynumber", rule.getString("source"));
            row.set("targetentitynumber", rule.getString("target"));
            row.set("enabled", Boolean.TRUE);
            row.set("defrule", byPair ? "1" : "0");
            Store.get().save(new DynamicObject[]{row});
        }
    }

    // ---------------------------------------------------------------- push

    /** converts the chosen source bills (or entry rows) into new target bills by the rule, with their link rows; not saved */
    public static ConvertOperationResult push(String source, String target, String ruleId, List<ListSelectedRow> selected) {
        List<String> reports = new ArrayList<>();
        List<DynamicObject> targets = new ArrayList<>();
        JSONObject rule = rule(ruleId, source, target);
        if (rule == null) {
            reports.add(String.format("No conversion rule %s from %s to %s", ruleId == null || ruleId.isEmpty() ? "(default)" : ruleId,
                    source, target));
            return new ConvertOperationResult(false, reports.get(0), reports, targets);
        }
        JSONObject entries = rule.getJSONObject("entries") == null ? new JSONObject() : rule.getJSONObject("entries");
        String linkEntry = null;
        for (String key : entries.keySet()) {
            if (entries.getJSONObject(key).getBooleanValue("link")) {
                linkEntry = key;
            }
        }
        String srcEntry = linkEntry == null ? null : entries.getJSONObject(linkEntry).getString("source");
        String linkWhere = linkEntry == null ? null : entries.getJSONObject(linkEntry).getString("where");
        Map<Long, Set<Long>> chosen = new LinkedHashMap<>();
        for (ListSelectedRow r : selected) {
            Set<Long> rows = chosen.computeIfAbsent(id(r.getPrimaryKeyValue()), k -> new HashSet<>());
            if (r.getEntryPrimaryKeyValue() != null) {
                rows.add(id(r.getEntryPrimaryKeyValue()));
            }
        }
        MainEntityType targetType = Schemas.type(target);
        DynamicObject[] bills = BusinessDataServiceHelper.load(chosen.keySet().toArray(), Schemas.type(source));
        if (bills.length < chosen.size()) {
            reports.add(String.format("%d of the %s bills to push do not exist", chosen.size() - bills.length, source));
        }
        Map<List<Object>, DynamicObject> made = new LinkedHashMap<>();
        Map<DynamicObject, Set<Object>> carried = new IdentityHashMap<>();
        JSONArray split = rule.getJSONArray("split");
        for (DynamicObject bill : bills) {
            List<DynamicObject> rows = new ArrayList<>();
            Set<Long> rowIds = chosen.get(id(bill.getPkValue()));
            if (srcEntry == null) {
                rows.add(null);
            } else {
                for (DynamicObject row : bill.getDynamicObjectCollection(srcEntry)) {
                    if ((rowIds.isEmpty() || rowIds.contains(id(row.getPkValue())))
                            && (linkWhere == null || Boolean.TRUE.equals(eval(linkWhere, bill, row, srcEntry)))) {
                        rows.add(row);
                    }
                }
            }
            if (rows.isEmpty()) {
                reports.add(String.format("Bill %s has no %s rows to push", billNo(bill), srcEntry));
            }
            for (DynamicObject row : rows) {
                List<Object> key = new ArrayList<>();
                for (Object expr : split == null ? Collections.singletonList("id") : split) {
                    Object v = eval(String.valueOf(expr), bill, row, srcEntry);
                    key.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                DynamicObject to = made.get(key);
                if (to == null) {
                    to = new DynamicObject(targetType);
                    map(rule, bill, row, srcEntry, bill, to);
                    made.put(key, to);
                }
                if (carried.computeIfAbsent(to, k -> new HashSet<>()).add(bill.getPkValue())) {
                    for (String tarEntry : entries.keySet()) {
                        JSONObject m = entries.getJSONObject(tarEntry);
                        if (tarEntry.equals(linkEntry)) {
                            continue;
                        }
                        String from = m.getString("source");
                        List<DynamicObject> fromRows = from == null ? Collections.singletonList(null) : bill.getDynamicObjectCollection(from);
                        for (DynamicObject r : fromRows) {
                            // "where": only the source rows for which it is true
                            if (r == null || m.getString("where") == null || Boolean.TRUE.equals(eval(m.getString("where"), bill, r, from))) {
                                map(m, bill, r, from, r == null ? bill : r, to.getDynamicObjectCollection(tarEntry).addNew());
                            }
                        }
                    }
                }
                if (linkEntry != null) {
                    DynamicObject t = to.getDynamicObjectCollection(linkEntry).addNew();
                    map(entries.getJSONObject(linkEntry), bill, row, srcEntry, row == null ? bill : row, t);
                    String lk = linkEntry + "_lk";
                    DynamicObject link = t.getDynamicObjectCollection(lk).addNew();
                    link.set(lk + "_stableid", table(source, srcEntry == null ? source : srcEntry).getTableId());
                    link.set(lk + "_sbillid", bill.getPkValue());
                    link.set(lk + "_sid", row == null ? bill.getPkValue() : row.getPkValue());
                }
            }
        }
        JSONObject sums = rule.getJSONObject("sums");
        for (DynamicObject to : made.values()) {
            // "sums": {header field: "<entry>.<field>"}, the total of the target's rows
            for (String field : sums == null ? Collections.<String>emptySet() : sums.keySet()) {
                String[] path = sums.getString(field).split("\\.");
                java.math.BigDecimal total = java.math.BigDecimal.ZERO;
                for (DynamicObject r : to.getDynamicObjectCollection(path[0])) {
                    total = total.add(r.getBigDecimal(path[1]));
                }
                to.set(field, total);
            }
            // the bill number of the target's code rule, as the platform's convert gives it
            if (to.containsProperty("billno") && (to.getString("billno") == null || to.getString("billno").isEmpty())) {
                to.set("billno", CodeRules.next(target));
            }
            targets.add(to);
        }
        if (targets.isEmpty() && reports.isEmpty()) {
            reports.add("No target bill was made");
        }
        return new ConvertOperationResult(reports.isEmpty(), reports.isEmpty() ? null : String.join("; ", reports), reports, targets);
    }

    private static long id(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v));
    }

    private static String billNo(DynamicObject bill) {
        return bill.containsProperty("billno") ? bill.getString("billno") : String.valueOf(bill.getPkValue());
    }

    /** the value of a rule expression over a source bill and one of its rows */
    private static Object eval(String expr, DynamicObject bill, DynamicObject row, String rowEntry) {
        java.util.regex.Matcher sum = java.util.regex.Pattern.compile("sum\\((\\w+)\\.(\\w+)\\)").matcher(expr.trim());
        if (sum.matches()) {
            // sum(entry.field): the total over the source bill's rows, as a header mapping that sums the rows
            java.math.BigDecimal total = java.math.BigDecimal.ZERO;
            for (DynamicObject r : bill.getDynamicObjectCollection(sum.group(1))) {
                total = total.add(r.getBigDecimal(sum.group(2)));
            }
            return total;
        }
        return Expr.eval(expr, path -> {
            if (row != null && path.startsWith(rowEntry + ".")) {
                return row.get(path.substring(rowEntry.length() + 1));
            }
            return row == null || bill.containsProperty(path.split("\\.")[0]) ? bill.get(path) : row.get(path);
        });
    }

    /** {"entity", "by", "value"}: the id of the record of the entity whose field "by" holds the value of the expression, or null */
    private static Object lookup(JSONObject spec, DynamicObject bill, DynamicObject row, String rowEntry) {
        Object v = eval(spec.getString("value"), bill, row, rowEntry);
        v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        DynamicObject[] found = BusinessDataServiceHelper.load(spec.getString("entity"), "id",
                new QFilter(spec.getString("by"), "=", v).toArray());
        return found.length == 0 ? null : found[0].getPkValue();
    }

    /** sets the target (header or row) from the source by one mapping: same-named fields when it copies, then its fields */
    private static void map(JSONObject m, DynamicObject bill, DynamicObject row, String rowEntry, DynamicObject from, DynamicObject to) {
        DynamicObjectType fromType = from.getDataEntityType();
        if (m.getBooleanValue("copy")) {
            for (IDataEntityProperty ip : to.getDataEntityType().getProperties()) {
                DynamicProperty tp = (DynamicProperty) ip;
                DynamicProperty sp = fromType.getProperty(tp.getName());
                if (sp != null && !(tp instanceof EntryProp) && !"pk".equals(tp.getKind()) && !"seq".equals(tp.getKind())
                        && tp.getClass() == sp.getClass() && tp.getKind().equals(sp.getKind())
                        && (!(tp instanceof BasedataProp) || Objects.equals(((BasedataProp) tp).getBaseEntityId(), ((BasedataProp) sp).getBaseEntityId()))) {
                    to.set(tp.getName(), from.getRaw(tp.getName()));
                }
            }
        }
        JSONObject fields = m.getJSONObject("fields");
        for (String field : fields == null ? Collections.<String>emptySet() : fields.keySet()) {
            Object spec = fields.get(field);
            Object v = spec instanceof JSONObject ? lookup((JSONObject) spec, bill, row, rowEntry) : eval(fields.getString(field), bill, row, rowEntry);
            DynamicProperty p = to.getDataEntityType().getProperty(field);
            if (p instanceof BasedataProp && !(p instanceof ItemClassProp) && v instanceof String) {
                // a number names the reference; a blank text is none
                v = ((String) v).trim().isEmpty() ? null : Runner.idByNumber(((BasedataProp) p).getBaseEntityId(), (String) v);
            }
            to.set(field, v);
        }
    }
}
