// Stand-in for the Cosmic platform: the host's start; carries out a JSON file of steps as the platform would
package kd.bos.host;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.unittest.scene.process.verify.FinApManualVerifyBuilder;
import kd.fi.arapcommon.unittest.scene.process.verify.ManualVerifyUnitTestHelper;
import kd.fi.arapcommon.unittest.scene.process.verify.PurBillManualVerifyBuilder;
import kd.fi.arapcommon.writeback.AbstractDapVoucherWriteBack;

/**
 * Steps (a JSON array), each printed as one JSON line:
 * {"op": key, "entity": e, "data": {..}|[..]} or with "billnos"/"ids" of saved bills, "options": {..}, "show": true;
 * {"query": e, "fields": "a,b", "filters": [[field, cp, value], ..], "orderby": "a"};
 * {"sql": "...", "params": [..]};
 * {"service": "fi.ap.name", "method": m, "args": [..]} calls a service registered by name;
 * {"invoke": class, "method": m, "args": [..]} calls a plug-in or service class the host creates (EC services, web APIs ...);
 * {"task": class, "params": {..}} runs a schedule task; {"upgrade": class, "args": [ver, iteration, dbKey, sqlFile]} runs an
 * upgrade plug-in before and after its SQL;
 * {"voucher": class, "entity": e, "operation": "Create"|"Delete", "billnos"/"ids": [..]} runs a voucher write-back plug-in
 * as the accounting platform does after it made (or deleted) one voucher for those bills.
 * {"manualverify": relation, "main": {"entity": e, "billnos": [..]}, "asst": {..}, "mainqty": [..], "allverify": false} does
 * what the manual verify page does: offers the bills' rows (mainqty: the quantities typed on the main rows) to AP's
 * manual verify service of the relation.
 * References in data are given by id, or by number (or bill number) as a string.
 */
public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner <steps.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        run(JSON.parseArray(text), System.out);
    }

    public static void run(JSONArray steps, java.io.PrintStream out) {
        int n = 0;
        for (Object o : steps) {
            JSONObject step = JSON.parseObject(JSON.toJSONString(o), Feature.OrderedField);
            JSONObject result = new JSONObject(true);
            result.put("step", ++n);
            try {
                run(step, result);
            } catch (RuntimeException e) {
                result.put("exception", e.getClass().getName() + ": " + e.getMessage());
                if (Boolean.getBoolean("kd.log")) {
                    e.printStackTrace();
                }
            }
            out.println(JSON.toJSONString(result, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat,
                    SerializerFeature.DisableCircularReferenceDetect));
        }
    }

    private static void run(JSONObject step, JSONObject result) {
        if (step.containsKey("op")) {
            operate(step, result);
        } else if (step.containsKey("query")) {
            result.put("query", step.getString("query"));
            List<QFilter> filters = new ArrayList<>();
            JSONArray fs = step.getJSONArray("filters");
            for (int i = 0; fs != null && i < fs.size(); i++) {
                JSONArray f = fs.getJSONArray(i);
                filters.add(new QFilter(f.getString(0), f.getString(1), f.get(2)));
            }
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : Query.query(step.getString("query"), step.getString("fields"),
                    filters.toArray(new QFilter[0]), step.getString("orderby"), -1)) {
                rows.add(toJson(row));
            }
            result.put("rows", rows);
        } else if (step.containsKey("sql")) {
            String sql = step.getString("sql");
            JSONArray params = step.getJSONArray("params");
            Object[] p = params == null ? new Object[0] : params.toArray();
            if (sql.trim().toLowerCase().startsWith("select")) {
                result.put("rows", Store.get().select(sql, p));
            } else {
                result.put("updated", Store.get().execute(sql, p));
            }
        } else if (step.containsKey("service")) {
            result.put("service", step.getString("service"));
            result.put("result", plain(Services.invoke(Services.get(step.getString("service")), step.getString("method"), args(step))));
        } else if (step.containsKey("invoke")) {
            result.put("invoke", step.getString("invoke") + "." + step.getString("method"));
            Object target = Operations.newInstance(step.getString("invoke"));
            result.put("result", plain(Services.invoke(target, step.getString("method"), args(step))));
        } else if (step.containsKey("task")) {
            result.put("task", step.getString("task"));
            Object task = Operations.newInstance(step.getString("task"));
            Map<String, Object> params = new java.util.HashMap<>();
            if (step.getJSONObject("params") != null) {
                params.putAll(step.getJSONObject("params"));
            }
            Services.invoke(task, "execute", context(), params);
            result.put("done", true);
        } else if (step.containsKey("upgrade")) {
            result.put("upgrade", step.getString("upgrade"));
            Object plugin = Operations.newInstance(step.getString("upgrade"));
            result.put("before", plain(Services.invoke(plugin, "beforeExecuteSqlWithResult", args(step))));
            result.put("after", plain(Services.invoke(plugin, "afterExecuteSqlWithResult", args(step))));
        } else if (step.containsKey("voucher")) {
            result.put("voucher", step.getString("voucher"));
            Voucher voucher = new Voucher(Store.get().nextId(), CodeRules.next("ai_voucher"));
            Map<Long, Voucher> billToVch = new java.util.LinkedHashMap<>();
            for (Object id : ids(step)) {
                billToVch.put(((Number) id).longValue(), voucher);
            }
            AbstractDapVoucherWriteBack plugin = (AbstractDapVoucherWriteBack) Operations.newInstance(step.getString("voucher"));
            plugin.writeBack(VoucherOperation.valueOf(step.getString("operation")), step.getString("entity"), billToVch);
            result.put("voucherno", voucher.getVoucherNo());
            result.put("bills", billToVch.keySet());
        } else if (step.containsKey("manualverify")) {
            manualVerify(step, result);
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** the manual verify page: its rows of the chosen bills, handed to the relation's manual verify service */
    private static void manualVerify(JSONObject step, JSONObject result) {
        String relation = step.getString("manualverify");
        result.put("manualverify", relation);
        JSONObject main = step.getJSONObject("main");
        JSONObject asst = step.getJSONObject("asst");
        List<Object> mainIds = ids(main);
        List<Object> asstIds = ids(asst);
        List<Map<String, Object>> mainRows = pageRows(main.getString("entity"), mainIds);
        JSONArray typed = step.getJSONArray("mainqty");
        for (int i = 0; typed != null && i < typed.size() && i < mainRows.size(); i++) {
            Map<String, Object> row = mainRows.get(i);
            BigDecimal amount = (BigDecimal) row.get("curverifyamt");
            row.put("curverifyqty", typed.getBigDecimal(i));
            if (amount != null && amount.signum() != 0) {
                row.put("curverifyamt", typed.getBigDecimal(i).multiply((BigDecimal) row.get("unitprice")));
            }
        }
        DynamicObject first = Store.get().loadSingle(main.getString("entity"), mainIds.get(0));
        Object param = Operations.newInstance("kd.fi.ap.vo.ManualVerifyParam");
        Services.invoke(param, "setOrgId", first.getLong("org.id"));
        Services.invoke(param, "setSupplierId", first.getLong(first.containsProperty("supplier") ? "supplier.id" : "asstact.id"));
        Services.invoke(param, "setVerifyRelation", relation);
        Services.invoke(param, "setAllVerify", step.getBooleanValue("allverify"));
        try {
            Object service = Class.forName("kd.fi.ap.mservice.verify.VerifyServiceFactory")
                    .getMethod("getManualService", String.class).invoke(null, relation);
            Services.invoke(service, "manualVerify", ManualVerifyUnitTestHelper.buildMainRows(mainRows, false),
                    ManualVerifyUnitTestHelper.buildAsstRows(pageRows(asst.getString("entity"), asstIds), false), param);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        result.put("records", ManualVerifyUnitTestHelper.getVerifyRecordIds(mainIds.toArray(new Long[0]), asstIds.toArray(new Long[0]), false));
    }

    private static List<Map<String, Object>> pageRows(String entity, List<Object> ids) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object id : ids) {
            long billId = ((Number) id).longValue();
            rows.addAll("ap_finapbill".equals(entity) ? FinApManualVerifyBuilder.build(billId) : PurBillManualVerifyBuilder.build(entity, billId));
        }
        return rows;
    }

    /** the saved bills a step names by "ids" or "billnos" */
    private static List<Object> ids(JSONObject step) {
        List<Object> ids = new ArrayList<>();
        if (step.containsKey("ids")) {
            ids.addAll(step.getJSONArray("ids"));
        }
        JSONArray numbers = step.getJSONArray("billnos");
        for (int i = 0; numbers != null && i < numbers.size(); i++) {
            ids.add(idByNumber(step.getString("entity"), numbers.getString(i)));
        }
        return ids;
    }

    private static Object[] args(JSONObject step) {
        JSONArray args = step.getJSONArray("args");
        return args == null ? new Object[0] : args.toArray();
    }

    /** the platform's current request context */
    private static Object context() {
        try {
            return Class.forName("kd.bos.context.RequestContext").getMethod("get").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** a result as printable JSON: data entities by their fields, other objects by their getters */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return toJson((DynamicObject) v);
        }
        if (v instanceof DynamicObject[]) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject o : (DynamicObject[]) v) {
                list.add(toJson(o));
            }
            return list;
        }
        return v == null ? null : JSON.parse(JSON.toJSONString(v, SerializerFeature.DisableCircularReferenceDetect));
    }

    private static void operate(JSONObject step, JSONObject result) {
        String opKey = step.getString("op");
        String entity = step.getString("entity");
        result.put("op", opKey);
        result.put("entity", entity);
        OperateOption option = OperateOption.create();
        JSONObject options = step.getJSONObject("options");
        if (options != null) {
            options.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        MainEntityType type = Schemas.type(entity);
        OperationResult r;
        if (step.containsKey("data")) {
            Object data = step.get("data");
            JSONArray list = data instanceof JSONArray ? (JSONArray) data : new JSONArray(java.util.Collections.singletonList(data));
            DynamicObject[] objects = new DynamicObject[list.size()];
            for (int i = 0; i < objects.length; i++) {
                objects[i] = new DynamicObject(type);
                fill(objects[i], list.getJSONObject(i));
            }
            r = Operations.execute(opKey, entity, objects, option);
        } else {
            r = Operations.execute(opKey, entity, ids(step).toArray(), option);
        }
        result.put("success", r.isSuccess());
        result.put("ids", r.getSuccessPkIds());
        if (r.getMessage() != null) {
            result.put("message", r.getMessage());
        }
        List<String> errors = new ArrayList<>();
        for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
            errors.add(info.getMessage());
        }
        result.put("errors", errors);
        List<DynamicObject> saved = Store.get().load(type, r.getSuccessPkIds());
        if (type.getProperty("billno") != null) {
            List<String> billnos = new ArrayList<>();
            saved.forEach(o -> billnos.add(o.getString("billno")));
            result.put("billnos", billnos);
        }
        if (step.getBooleanValue("show")) {
            List<Object> shown = new ArrayList<>();
            saved.forEach(o -> shown.add(toJson(o)));
            result.put("data", shown);
        }
    }

    private static String numberField(DynamicObjectType type) {
        return type.getProperty("billno") != null ? "billno" : "number";
    }

    /** the id of the entity's data with that number (or bill number) */
    public static Object idByNumber(String entity, String number) {
        MainEntityType type = Schemas.type(entity);
        List<DynamicObject> found = Query.load(type, new QFilter(numberField(type), "=", number).toArray());
        if (found.isEmpty()) {
            throw new IllegalArgumentException(entity + " '" + number + "' does not exist");
        }
        return found.get(0).getPkValue();
    }

    /** sets the fields of an object (and rows of its entries) from JSON */
    public static void fill(DynamicObject o, JSONObject data) {
        DynamicObjectType type = o.getDataEntityType();
        List<Map.Entry<String, Object>> refs = new ArrayList<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p == null) {
                throw new IllegalArgumentException("Field '" + e.getKey() + "' is not declared on entity '" + type.getName() + "'");
            }
            if (p instanceof EntryProp) {
                for (Object row : (JSONArray) e.getValue()) {
                    fill(o.getDynamicObjectCollection(p.getName()).addNew(), (JSONObject) row);
                }
            } else if (p instanceof BasedataProp && e.getValue() instanceof String) {
                refs.add(e);
            } else {
                o.set(p.getName(), e.getValue());
            }
        }
        for (Map.Entry<String, Object> e : refs) {
            DynamicProperty p = type.getProperty(e.getKey());
            String target = p instanceof ItemClassProp ? o.getString(((ItemClassProp) p).getTypePropName()) : ((BasedataProp) p).getBaseEntityId();
            o.set(p.getName(), idByNumber(target, (String) e.getValue()));
        }
    }

    /** the fields of an object as JSON; references show their id and number */
    public static JSONObject toJson(DynamicObject o) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty ip : o.getDataEntityType().getProperties()) {
            Object v = o.get(ip.getName());
            if (ip instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : o.getDynamicObjectCollection(ip.getName())) {
                    rows.add(toJson(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                String nf = numberField(ref.getDataEntityType());
                v = ref.containsProperty(nf) ? ref.getPkValue() + " " + ref.getString(nf) : ref.getPkValue();
            } else if (v instanceof BigDecimal) {
                v = ((BigDecimal) v).stripTrailingZeros().toPlainString();
            } else if (v instanceof Date) {
                v = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            }
            json.put(ip.getName(), v);
        }
        return json;
    }
}
