// Stand-in for the Cosmic platform: the host's start; carries out a JSON file of steps as the platform would
package kd.bos.host;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.arapcommon.enums.UpgradeDataRangeEnum;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradePlugin;
import kd.fi.arapcommon.vo.BatchUpdateParam;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.bos.unittest.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.unittest.scene.process.settle.EntryRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.unittest.scene.process.verify.FinApManualVerifyBuilder;
import kd.fi.arapcommon.unittest.scene.process.verify.ManualVerifyUnitTestHelper;
import kd.fi.arapcommon.unittest.scene.process.verify.PurBillManualVerifyBuilder;
import kd.fi.arapcommon.writeback.AbstractDapVoucherWriteBack;
import kd.fi.ai.stub.DapTracker;

/**
 * Steps (a JSON array), each printed as one JSON line:
 * {"op": key, "entity": e, "data": {..}|[..]} or with "billnos"/"ids" of saved bills, "options": {..} (a value
 * {entity: [numbers]} gives the JSON list of their ids), "show": true;
 * {"query": e, "fields": "a,b", "filters": [[field, cp, value], ..], "orderby": "a"};
 * {"sql": "...", "params": [..]};
 * {"push": target entity, "entity": source entity, "billnos"/"ids": [..], "rule": rule id, "save": true, "show": true} pushes the
 * source bills into target bills by the conversion rule (none: the pair's default rule), saved when asked;
 * {"service": "fi.ap.name", "method": m, "args": [..]} calls a service registered by name;
 * {"invoke": class, "method": m, "args": [..]} calls a plug-in or service class the host creates (EC services, web APIs ...),
 * or on a helper class without public constructor its static method; "calls": [{"method", "args"}, ..] several methods of
 * the one instance; a JSON object argument becomes the parameter's bean, or {entity: [numbers]} for data entities;
 * {"task": class, "params": {..}, "org": number} runs a schedule task (in the organisation); {"upgrade": class, "args": [ver,
 * iteration, dbKey, sqlFile]} runs an upgrade plug-in before and after its SQL (an upgrade handle class with "entity" and
 * "range" runs in a batch plug-in);
 * {"voucher": class, "entity": e, "operation": "Create"|"Delete", "billnos"/"ids": [..]} runs a voucher write-back plug-in
 * as the accounting platform does after it made one voucher for those bills (or deleted the vouchers made of them);
 * "booktype": number and "request": id with Create;
 * {"cloud": org number, "invoices": [..]} gives invoices to the organisation's invoice cloud, without "invoices" lists them.
 * {"list": e, "select": [filters], "actions": [client actions], "operation": key, "options": {..},
 * "opened": {"values": {..}, "actions": [..], "show": true}} shows the entity's list with the rows that pass the filters selected,
 * runs client actions and then an operation on it, and a form step on the form they open.
 * {"form": form id, "params": {..}, "values"/"actions"/"show"} opens the form with those custom parameters, then a form step on it
 * ("show": [fields] prints only those of its data).
 * {"settle": relation, "main": [{"entity": e, "billno": n, "amount": a, "row": seq}], "asst": [..], "total": true,
 * "diffcurrency": false} settles by hand as the manual settle page does (a "row" picks one settle row of the bill), or with
 * "api": true through the settle API of that name with the amounts assigned; prints the settle records made;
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
            List<QFilter> filters = filters(step.getJSONArray("filters"));
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : Query.query(step.getString("query"), step.getString("fields"),
                    filters.toArray(new QFilter[0]), step.getString("orderby"), -1)) {
                rows.add(toJson(row));
            }
            result.put("rows", rows);
        } else if (step.containsKey("list")) {
            ListView list = new ListView();
            QFilter selected = null;
            for (QFilter f : filters(step.getJSONArray("select"))) {
                selected = selected == null ? f : selected.and(f);
            }
            list.select(step.getString("list"), selected);
            result.put("list", step.getString("list"));
            result.put("selected", list.getSelectedRows().size());
            form(list, step, result);
        } else if (step.containsKey("form")) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(step.getString("form"));
            if (step.containsKey("params")) {
                parameter.setCustomParams(step.getJSONObject("params"));
            }
            result.put("form", parameter.getFormId());
            form(Forms.open(parameter), step, result);
        } else if (step.containsKey("sql")) {
            String sql = step.getString("sql");
            JSONArray params = step.getJSONArray("params");
            Object[] p = params == null ? new Object[0] : params.toArray();
            if (sql.trim().toLowerCase().startsWith("select")) {
                result.put("rows", Store.get().select(sql, p));
            } else {
                result.put("updated", Store.get().execute(sql, p));
            }
        } else if (step.containsKey("push")) {
            push(step, result);
        } else if (step.containsKey("service")) {
            result.put("service", step.getString("service"));
            result.put("result", plain(Services.invoke(Services.get(step.getString("service")), step.getString("method"), args(step))));
        } else if (step.containsKey("invoke")) {
            Class<?> type = type(step.getString("invoke"));
            // a helper class without public constructor: its static method
            Object target = type.getConstructors().length == 0 ? null : Operations.newInstance(step.getString("invoke"));
            // "calls": [{method, args}, ..] calls several methods on the one instance; the last one's result shows
            JSONArray calls = step.containsKey("calls") ? step.getJSONArray("calls") : new JSONArray(java.util.Collections.singletonList(step));
            Object last = null;
            List<String> methods = new ArrayList<>();
            for (int i = 0; i < calls.size(); i++) {
                methods.add(calls.getJSONObject(i).getString("method"));
                last = target == null ? Services.invokeStatic(type, methods.get(i), args(calls.getJSONObject(i)))
                        : Services.invoke(target, methods.get(i), args(calls.getJSONObject(i)));
            }
            result.put("invoke", step.getString("invoke") + "." + String.join(",", methods));
            result.put("result", plain(last));
        } else if (step.containsKey("task")) {
            result.put("task", step.getString("task"));
            Object task = Operations.newInstance(step.getString("task"));
            Map<String, Object> params = new java.util.HashMap<>();
            if (step.containsKey("org")) {
                kd.bos.context.RequestContext.get().setOrgId((Long) idByNumber("bos_org", step.getString("org")));
            }
            if (step.getJSONObject("params") != null) {
                params.putAll(step.getJSONObject("params"));
            }
            Services.invoke(task, "execute", context(), params);
            result.put("done", true);
        } else if (step.containsKey("upgrade")) {
            result.put("upgrade", step.getString("upgrade"));
            Object plugin = upgradePlugin(step);
            result.put("before", plain(Services.invoke(plugin, "beforeExecuteSqlWithResult", args(step))));
            result.put("after", plain(Services.invoke(plugin, "afterExecuteSqlWithResult", args(step))));
        } else if (step.containsKey("cloud")) {
            cloud(step, result);
        } else if (step.containsKey("voucher")) {
            result.put("voucher", step.getString("voucher"));
            // Create makes one voucher of the bills, Delete deletes the vouchers that were made of them (DAP's tracker)
            List<Long> billIds = ids(step).stream().map(id -> ((Number) id).longValue()).collect(Collectors.toList());
            VoucherOperation operation = VoucherOperation.valueOf(step.getString("operation"));
            Map<Long, Voucher> billToVch = operation == VoucherOperation.Create
                    ? DapTracker.create(step.getString("entity"), billIds, step.getString("booktype"), step.getString("request"))
                    : DapTracker.delete(step.getString("entity"), billIds);
            AbstractDapVoucherWriteBack plugin = (AbstractDapVoucherWriteBack) Operations.newInstance(step.getString("voucher"));
            plugin.writeBack(operation, step.getString("entity"), billToVch);
            result.put("voucherno", billToVch.values().stream().map(Voucher::getVoucherNo).distinct().collect(Collectors.toList()));
            result.put("bills", billToVch.keySet());
        } else if (step.containsKey("settle")) {
            settle(step, result);
        } else if (step.containsKey("manualverify")) {
            manualVerify(step, result);
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** the step's upgrade plug-in; a handle runs in a batch plug-in on the step's "entity" ("range": ALL or HALFYEAR), as upgrade metadata names it */
    private static Object upgradePlugin(JSONObject step) {
        Object plugin = Operations.newInstance(step.getString("upgrade"));
        if (!(plugin instanceof AbstractUpgradeHandle)) {
            return plugin;
        }
        BatchUpdateParam param = new BatchUpdateParam();
        param.setBizObj(step.getString("entity"));
        param.setPlugin(step.getString("upgrade"));
        if (step.containsKey("range")) {
            param.setUpgradeDataRange(UpgradeDataRangeEnum.valueOf(step.getString("range")));
        }
        return new AbstractUpgradePlugin() {
            @Override
            protected BatchUpdateParam getPluginParamVO() {
                return param;
            }
        };
    }

    /** gives invoices to the invoice cloud of an organisation (by number), or lists the invoices it keeps for it */
    private static void cloud(JSONObject step, JSONObject result) {
        InvoiceCloudCfg cfg = KingdeeInvoiceCloudConfig.getConfig(idByNumber("bos_org", step.getString("cloud")));
        JSONObject body = new JSONObject();
        body.put("taxNo", cfg.getTaxRegnum());
        JSONArray invoices = step.getJSONArray("invoices");
        if (invoices != null) {
            invoices.forEach(inv -> ((JSONObject) inv).putIfAbsent("buyerTaxNo", cfg.getTaxRegnum()));
            body.put("invoices", invoices);
        }
        result.put("cloud", step.getString("cloud"));
        result.put("result", APIHelper.call(cfg, invoices == null ? "/invoice/query" : "/invoice/add", body).get("data"));
    }

    private static List<QFilter> filters(JSONArray fs) {
        List<QFilter> filters = new ArrayList<>();
        for (int i = 0; fs != null && i < fs.size(); i++) {
            JSONArray f = fs.getJSONArray(i);
            filters.add(new QFilter(f.getString(0), f.getString(1), f.get(2)));
        }
        return filters;
    }

    /** a form step on a view: "values" set on its data, client "actions" run, an "operation" run on its data (a list: its selected
     *  rows), "show" prints its data, "opened" is a form step on the form the actions open */
    private static void form(FormView view, JSONObject step, JSONObject result) {
        if (step.containsKey("values")) {
            fill(view.getModel().getDataEntity(), step.getJSONObject("values"));
        }
        int opened = view.getChildViews().size();
        int shown = view.getShownForms().size();
        JSONArray actions = step.getJSONArray("actions");
        result.put("messages", actions == null ? null : view.batchInvokeAction(actions.toJSONString()));
        if (step.containsKey("operation")) {
            outcome(view.invokeOperation(step.getString("operation"), options(step)), result);
        }
        List<String> lists = new ArrayList<>();
        for (FormShowParameter p : view.getShownForms().subList(shown, view.getShownForms().size())) {
            if (p instanceof ListShowParameter) {
                lists.add(((ListShowParameter) p).getBillFormId());
            }
        }
        if (!lists.isEmpty()) {
            result.put("lists", lists);
        }
        if (step.get("show") instanceof JSONArray) {
            JSONObject all = toJson(view.getModel().getDataEntity());
            JSONObject data = new JSONObject(true);
            step.getJSONArray("show").forEach(k -> data.put((String) k, all.get(k)));
            result.put("data", data);
        } else if (step.getBooleanValue("show")) {
            result.put("data", toJson(view.getModel().getDataEntity()));
        }
        if (step.containsKey("opened") && view.getChildViews().size() > opened) {
            FormView child = view.getChildViews().get(view.getChildViews().size() - 1);
            JSONObject childResult = new JSONObject(true);
            childResult.put("form", child.getFormShowParameter().getFormId());
            form(child, step.getJSONObject("opened"), childResult);
            result.put("opened", childResult);
        }
    }

    /** a manual settlement (or an assigned one through the settle API) of the main against the assistant bills */
    private static void settle(JSONObject step, JSONObject result) {
        String relation = step.getString("settle");
        result.put("settle", relation);
        JSONArray main = step.getJSONArray("main");
        JSONArray asst = step.getJSONArray("asst");
        DynamicObject first = bill(main.getJSONObject(0));
        long orgId = first.getLong("org.id");
        int settleEntry = ArApHelper.getApSettleParam(orgId);
        Set<Object> before = new HashSet<>(Store.get().load(Schemas.type("ap_settlerecord"), null).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        if (step.getBooleanValue("api")) {
            AssignSettleParam param = new AssignSettleParam(orgId, SettleTypeEnum.MANUAL.getValue(), SettleDetailTypeEnum.BYENTRY.getValue());
            param.setMainDetailParamList(details(main, settleEntry));
            param.setAsstDetailParamList(details(asst, settleEntry));
            ArApServiceAPIFactory.getSettleService(relation).assignSettle(param);
        } else {
            ManualSettleParam param = new ManualSettleParam();
            param.setOrgPk(orgId);
            param.setSettleEntryParam(settleEntry);
            param.setTotal(step.containsKey("total") ? step.getBooleanValue("total") : !main.getJSONObject(0).containsKey("row"));
            param.setDiffCurrencySettle(step.getBooleanValue("diffcurrency"));
            IManualSettleService service = (IManualSettleService) Services.invoke(Services.get("fi.ap.SettleServiceFactory"),
                    "getManualService", relation);
            service.manualSettle(pageRows(main, settleEntry, false), pageRows(asst, settleEntry, true), param);
        }
        List<Object> records = new ArrayList<>();
        for (DynamicObject r : Store.get().load(Schemas.type("ap_settlerecord"), null)) {
            if (!before.contains(r.getPkValue())) {
                JSONObject json = new JSONObject(true);
                for (String f : new String[]{"billno", "settlerelation", "mainbillnum", "totalsettleamt", "localtotalsettleamt", "swappl"}) {
                    json.put(f, toJson(r).get(f));
                }
                JSONObject rows = new JSONObject(true);
                r.getDynamicObjectCollection("entry").forEach(e -> rows.put(e.getString("billnum"), toJson(e).get("settleamt")));
                json.put("rows", rows);
                records.add(json);
            }
        }
        result.put("records", records);
    }

    private static DynamicObject bill(JSONObject item) {
        return BusinessDataServiceHelper.loadSingle(idByNumber(item.getString("entity"), item.getString("billno")), item.getString("entity"));
    }

    /** the settle row of the bill at that position (plan rows of finance bills that settle by plan, else detail or cash rows) */
    private static DynamicObject row(DynamicObject bill, JSONObject item, int settleEntry) {
        if (!item.containsKey("row")) {
            return null;
        }
        String entity = bill.getDataEntityType().getName();
        String key = settleEntry == 2 && bill.containsProperty("planentity") ? "planentity"
                : "ap_finapbill".equals(entity) ? "detailentry" : "entry";
        return bill.getDynamicObjectCollection(key).get(item.getIntValue("row") - 1);
    }

    /** the rows of the manual settle page: a bill (or one of its rows) with the amount to settle now */
    private static DynamicObject[] pageRows(JSONArray items, int settleEntry, boolean asst) {
        List<DynamicObject> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            DynamicObject bill = bill(item);
            DynamicObject row = row(bill, item, settleEntry);
            BigDecimal amount = item.getBigDecimal("amount");
            if (row == null) {
                rows.addAll(Arrays.asList(asst ? ManualSettleUnitTestHelper.buildAsstRowsByTotal(bill, amount, false)
                        : ManualSettleUnitTestHelper.buildMainRowsByTotal(bill, amount, false)));
            } else {
                rows.addAll(Arrays.asList(asst ? ManualSettleUnitTestHelper.buildAsstRowsByEntry(Arrays.asList(new EntryRowVO(bill, row, amount)), false)
                        : ManualSettleUnitTestHelper.buildMainRowsByEntry(bill, row, amount, false)));
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** the assigned amounts of the settle API: on one row, or on the whole bill */
    private static List<SettleDetailParam> details(JSONArray items, int settleEntry) {
        List<SettleDetailParam> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            DynamicObject bill = bill(item);
            DynamicObject row = row(bill, item, settleEntry);
            list.add(new SettleDetailParam(bill.getLong("id"), row == null ? null : row.getLong("id"), item.getBigDecimal("amount"), row != null));
        }
        return list;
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
        Object service = Services.invokeStatic(type("kd.fi.ap.mservice.verify.VerifyServiceFactory"), "getManualService", relation);
        Services.invoke(service, "manualVerify", ManualVerifyUnitTestHelper.buildMainRows(mainRows, false),
                ManualVerifyUnitTestHelper.buildAsstRows(pageRows(asst.getString("entity"), asstIds), false), param);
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

    private static Class<?> type(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("cannot find " + className, e);
        }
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
        if (v instanceof DynamicObject[] || v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof DynamicObject) {
            List<Object> list = new ArrayList<>();
            for (Object o : v instanceof List ? (List<?>) v : java.util.Arrays.asList((DynamicObject[]) v)) {
                list.add(toJson((DynamicObject) o));
            }
            return list;
        }
        if (v instanceof kd.bos.algo.DataSet) {
            // a data set as its rows, field by field
            List<Object> rows = new ArrayList<>();
            for (kd.bos.algo.Row row : (kd.bos.algo.DataSet) v) {
                JSONObject json = new JSONObject(true);
                String[] names = row.getRowMeta().getFieldNames();
                for (int i = 0; i < names.length; i++) {
                    json.put(names[i], row.get(i));
                }
                rows.add(json);
            }
            return rows;
        }
        return v == null ? null : JSON.parse(JSON.toJSONString(v, SerializerFeature.DisableCircularReferenceDetect));
    }

    /** a push from the source bills' list, as a user picks the bills and the rule */
    private static void push(JSONObject step, JSONObject result) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(step.getString("entity"));
        args.setTargetEntityNumber(step.getString("push"));
        args.setRuleId(step.getString("rule"));
        List<ListSelectedRow> rows = new ArrayList<>();
        for (Object id : ids(step)) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(id);
            rows.add(row);
        }
        args.setSelectedRows(rows);
        boolean save = step.getBooleanValue("save");
        ConvertOperationResult r = save ? ConvertServiceHelper.pushAndSave(args) : ConvertServiceHelper.push(args);
        result.put("push", step.getString("entity") + " -> " + step.getString("push"));
        result.put("success", r.isSuccess());
        if (r.getMessage() != null) {
            result.put("message", r.getMessage());
        }
        List<DynamicObject> targets = r.loadTargetDataObjects(null, null);
        if (save && r.isSuccess()) {
            List<Object> ids = new ArrayList<>();
            targets.forEach(t -> ids.add(t.getPkValue()));
            result.put("ids", ids);
            if (Schemas.type(step.getString("push")).getProperty("billno") != null) {
                List<String> billnos = new ArrayList<>();
                targets.forEach(t -> billnos.add(t.getString("billno")));
                result.put("billnos", billnos);
            }
        }
        if (step.getBooleanValue("show")) {
            List<Object> shown = new ArrayList<>();
            targets.forEach(t -> shown.add(toJson(t)));
            result.put("data", shown);
        }
    }

    private static void operate(JSONObject step, JSONObject result) {
        String opKey = step.getString("op");
        String entity = step.getString("entity");
        result.put("op", opKey);
        result.put("entity", entity);
        OperateOption option = options(step);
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
        outcome(r, result);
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

    /** an option naming bills by number, {entity: [numbers]}, as the JSON list of their ids */
    private static String idsOf(JSONObject numbers) {
        List<Object> ids = new ArrayList<>();
        numbers.forEach((entity, nos) -> ((JSONArray) nos).forEach(no -> ids.add(idByNumber(entity, (String) no))));
        return JSON.toJSONString(ids);
    }

    private static OperateOption options(JSONObject step) {
        OperateOption option = OperateOption.create();
        JSONObject options = step.getJSONObject("options");
        if (options != null) {
            options.forEach((k, v) -> option.setVariableValue(k, v instanceof JSONObject ? idsOf((JSONObject) v) : String.valueOf(v)));
        }
        return option;
    }

    private static void outcome(OperationResult r, JSONObject result) {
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
            } else if (p instanceof BasedataProp && e.getValue() instanceof String && ((BasedataProp) p).getKeyProp() == null) {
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
