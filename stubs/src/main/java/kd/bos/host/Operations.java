// Stand-in for the Cosmic platform: runs an operation with the plug-ins and validators that the entity schema registers
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * Runs an operation registered in the entity schema on bills, loading them first when it is given
 * ids. The schema's plug-ins get the prepare and add-validators events, and validators drop the
 * bills they refuse; a fatal error drops every bill. Plug-ins may cancel before the transaction.
 * The action then runs between the begin and end events inside a savepoint, which is ended with a
 * failure flag if any step throws. A thread-local counter tells an outer operation from one a
 * plug-in starts, so the unsubmit and delete status rules apply only to the outer one. An
 * operation not registered on the entity fails without running anything, and a KDException after
 * the plug-ins are made fails the result with its message. Save numbers a bill that has no billno
 * and sets status A; submit sets B, audit sets C, and unaudit and unsubmit set A again.
 */
public final class Operations {
    private static final Set<String> TYPES = new HashSet<>(Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete"));

    /**
     * the platform's status rule: audit only a submitted bill, unaudit only an audited one, unsubmit only a submitted one,
     * delete only a saved or submitted one; the statuses an operation starts from and its message for the others
     */
    private static final Map<String, String[]> STATUS_BEFORE = new HashMap<>();

    static {
        STATUS_BEFORE.put("audit", new String[]{"B", "单据状态不是已提交，不能审核。"});
        STATUS_BEFORE.put("unaudit", new String[]{"C", "单据状态不是已审核，不能反审核。"});
        STATUS_BEFORE.put("unsubmit", new String[]{"B", "单据状态不是已提交，不能撤销提交。"});
        STATUS_BEFORE.put("delete", new String[]{"A,B", "单据状态不是暂存或已提交，不能删除。"});
    }

    /** rules that hold for an operation a user starts, not for one a plug-in runs within its own (on bills the code made) */
    private static final Set<String> BY_USER = new HashSet<>(Arrays.asList("unsubmit", "delete"));

    /** how many operations run in this thread, the outer one and those its plug-ins run */
    private static final ThreadLocal<Integer> RUNNING = ThreadLocal.withInitial(() -> 0);

    private Operations() {
    }

    public static OperationResult execute(String opKey, String entity, Object[] ids, OperateOption option) {
        if (ids.length > 0 && Arrays.stream(ids).allMatch(o -> o instanceof DynamicObject)) {
            return execute(opKey, entity, Arrays.copyOf(ids, ids.length, DynamicObject[].class), option);
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids, Schemas.type(entity));
        for (DynamicObject bill : bills) {
            unchanged(bill);
        }
        return execute(opKey, entity, bills, option);
    }

    /**
     * bills the platform loads for an operation are written back with only what the operation sets on them, so that
     * what its plug-ins save in between (through other loads) stays
     */
    public static void unchanged(DynamicObject o) {
        o.getDataEntityState().setSelected(new HashSet<>());
        for (IDataEntityProperty ip : o.getDataEntityType().getProperties()) {
            if (ip instanceof EntryProp) {
                o.getDynamicObjectCollection(ip.getName()).forEach(Operations::unchanged);
            }
        }
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        RUNNING.set(RUNNING.get() + 1);
        try {
            return run(opKey, entity, objects, option);
        } finally {
            RUNNING.set(RUNNING.get() - 1);
        }
    }

    private static OperationResult run(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        MainEntityType type = Schemas.type(entity);
        OperationResult result = new OperationResult();
        result.setBillCount(objects.length);
        JSONObject op = Schemas.operation(entity, opKey);
        if (op == null) {
            result.setSuccess(false);
            result.setMessage("Operation '" + opKey + "' is not registered on entity '" + entity + "'");
            return result;
        }
        String opType = op.getString("type") != null ? op.getString("type") : TYPES.contains(opKey) ? opKey : "none";
        OperateOption opt = option == null ? OperateOption.create() : option;
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", opKey);
        meta.put("type", opType);
        meta.put("name", op.getString("name") == null ? opKey : op.getString("name"));
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String cls : names(op.getJSONArray("plugins"))) {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) newInstance(cls);
            p.setContext(type, meta, opt);
            p.setOperationResult(result);
            plugins.add(p);
        }
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs add = new AddValidatorsEventArgs();
            if (STATUS_BEFORE.containsKey(opType) && type.getProperty("billstatus") != null && (RUNNING.get() == 1 || !BY_USER.contains(opType))) {
                add.addValidator(new StatusRule(opType));
            }
            for (String cls : names(op.getJSONArray("validators"))) {
                add.addValidator((AbstractValidator) newInstance(cls));
            }
            plugins.forEach(p -> p.onAddValidators(add));
            List<DynamicObject> valid = validate(type, opKey, meta, opt, add.getValidators(), objects, result);
            if (valid.isEmpty()) {
                result.setSuccess(false);
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(opKey, valid.toArray(new DynamicObject[0]));
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
            DynamicObject[] data = before.getDataEntities();
            java.sql.Savepoint sp = Store.get().begin();
            boolean ok = false;
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, data);
                plugins.forEach(p -> p.beginOperationTransaction(begin));
                data = begin.getDataEntities();
                if ("pushandsave".equals(opType)) {
                    pushAndSave(op, entity, data);
                } else if ("statusconvert".equals(opType)) {
                    convert(op.getJSONObject("set"), data);
                } else {
                    act(opType, type, data);
                }
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, data);
                plugins.forEach(p -> p.endOperationTransaction(end));
                ok = true;
            } finally {
                Store.get().end(sp, !ok);
            }
            for (DynamicObject d : data) {
                result.getSuccessPkIds().add(d.getPkValue());
            }
            AfterOperationArgs after = new AfterOperationArgs(opKey, data);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
            result.setSuccess(result.isSuccess() && result.getValidateResult().isSuccess());
        } catch (KDException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            OperateErrorInfo info = new OperateErrorInfo(opKey, ErrorLevel.Error, null);
            info.setMessage(e.getMessage());
            result.addErrorInfo(info);
        }
        return result;
    }

    /** runs the validators; returns the bills that none of them refused */
    private static List<DynamicObject> validate(MainEntityType type, String opKey, Map<String, Object> meta, OperateOption opt,
                                                List<AbstractValidator> validators, DynamicObject[] objects, OperationResult result) {
        List<DynamicObject> valid = new ArrayList<>(Arrays.asList(objects));
        for (AbstractValidator v : validators) {
            if (v.getEntityKey() == null) {
                v.setEntityKey(type.getName());
            }
            v.setOperateKey(opKey);
            v.setOperationName((String) meta.get("name"));
            v.setOption(opt);
            v.setValidateResult(new ValidateResult());
            v.initializeConfiguration();
            v.setDataEntities(extend(type, v.getEntityKey(), valid));
            v.initialize();
            v.validate();
            List<OperateErrorInfo> errors = v.getValidateResult().getAllErrorInfo();
            if (errors.isEmpty()) {
                continue;
            }
            result.getValidateResult().addValidateError(v.getValidateResult());
            Set<Object> refused = new HashSet<>();
            // new bills have no id yet: they are told by their position
            Set<DynamicObject> refusedNew = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
            List<DynamicObject> offered = new ArrayList<>(valid);
            for (OperateErrorInfo e : errors) {
                if (e.getErrorLevel() == ErrorLevel.FatalError) {
                    return Collections.emptyList();
                }
                if (e.getErrorLevel() != ErrorLevel.Warning) {
                    refused.add(e.getPkValue());
                    if (isNew(e.getPkValue()) && e.getDataEntityIndex() >= 0 && e.getDataEntityIndex() < offered.size()) {
                        refusedNew.add(offered.get(e.getDataEntityIndex()));
                    }
                }
            }
            valid.removeIf(d -> isNew(d.getPkValue()) ? refusedNew.contains(d) : refused.contains(d.getPkValue()));
        }
        return valid;
    }

    private static boolean isNew(Object pk) {
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L;
    }

    /** the bills, or the rows of the entry that the validator checks */
    private static ExtendedDataEntity[] extend(MainEntityType type, String entityKey, List<DynamicObject> bills) {
        List<ExtendedDataEntity> list = new ArrayList<>();
        DynamicProperty entry = type.getProperty(entityKey);
        for (int i = 0; i < bills.size(); i++) {
            if (entry instanceof EntryProp) {
                int r = 0;
                for (DynamicObject row : bills.get(i).getDynamicObjectCollection(entityKey)) {
                    list.add(new ExtendedDataEntity(row, i, r++));
                }
            } else {
                list.add(new ExtendedDataEntity(bills.get(i), i, 0));
            }
        }
        return list.toArray(new ExtendedDataEntity[0]);
    }

    /** the operation's own action */
    private static void act(String opType, MainEntityType type, DynamicObject[] data) {
        if ("none".equals(opType) || data.length == 0) {
            return;
        }
        if ("delete".equals(opType)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject d : data) {
                ids.add(d.getPkValue());
            }
            Store.get().delete(type, ids);
            return;
        }
        String status = type.getProperty("billstatus") != null ? "billstatus" : type.getProperty("status") != null ? "status" : null;
        for (DynamicObject d : data) {
            // a bill stored the first time gets its creation time, as the platform gives it
            if (!d.getDataEntityState().getFromDatabase() && d.containsProperty("createtime") && d.get("createtime") == null) {
                d.set("createtime", new java.util.Date());
            }
            switch (opType) {
                case "save":
                    if (type.getProperty("billno") != null && (d.getString("billno") == null || d.getString("billno").isEmpty())) {
                        d.set("billno", CodeRules.next(type.getName()));
                    }
                    if (status != null && (d.getString(status) == null || d.getString(status).isEmpty())) {
                        d.set(status, "A");
                    }
                    break;
                case "submit":
                    setIf(d, status, "B");
                    break;
                case "unsubmit":
                case "unaudit":
                    setIf(d, status, "A");
                    setIf(d, "auditor", null);
                    setIf(d, "auditdate", null);
                    break;
                case "audit":
                    setIf(d, status, "C");
                    setIf(d, "auditdate", new java.util.Date());
                    break;
                default:
                    throw new IllegalArgumentException("unknown operation type " + opType);
            }
        }
        Store.get().save(data);
    }

    /** refuses the bills whose status the operation does not start from, with the platform's message */
    private static final class StatusRule extends AbstractValidator {
        private final String opType;

        StatusRule(String opType) {
            this.opType = opType;
        }

        @Override
        public void validate() {
            for (ExtendedDataEntity data : getDataEntities()) {
                String[] rule = STATUS_BEFORE.get(opType);
                if (!Arrays.asList(rule[0].split(",")).contains(data.getDataEntity().getString("billstatus"))) {
                    addErrorMessage(data, rule[1]);
                }
            }
        }
    }

    /**
     * the push-and-save operation (下推并保存): the bills are pushed by the operation's "rule" into its "target" (default: the
     * entity itself) and the targets saved; a failed push or save fails the operation
     */
    private static void pushAndSave(JSONObject op, String entity, DynamicObject[] data) {
        if (data.length == 0) {
            return;
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(entity);
        args.setTargetEntityNumber(op.getString("target") == null ? entity : op.getString("target"));
        args.setRuleId(op.getString("rule"));
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject d : data) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(d.getPkValue());
            rows.add(row);
        }
        args.setSelectedRows(rows);
        ConvertOperationResult pushed = ConvertServiceHelper.pushAndSave(args);
        if (!pushed.isSuccess()) {
            throw new KDBizException(pushed.getMessage());
        }
    }

    /** the status-convert operation (状态转换): sets each value of its "set" on the bills, an "entry.field" on each row */
    private static void convert(JSONObject set, DynamicObject[] data) {
        for (DynamicObject d : data) {
            set.forEach((path, value) -> {
                String[] p = path.split("\\.");
                if (p.length == 1) {
                    d.set(path, value);
                } else {
                    d.getDynamicObjectCollection(p[0]).forEach(row -> row.set(p[1], value));
                }
            });
        }
        Store.get().save(data);
    }

    private static void setIf(DynamicObject d, String field, Object value) {
        if (field != null && d.containsProperty(field)) {
            d.set(field, value);
        }
    }

    private static List<String> names(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            array.forEach(o -> list.add(String.valueOf(o)));
        }
        return list;
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
