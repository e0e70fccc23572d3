// Stand-in for the AR/AP common module: red/blue verification when bills are written off (转销); the subclass unverifies and verifies
package kd.fi.arapcommon.service.writeoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.helper.CommonVerifyServiceHelper;
import kd.fi.arapcommon.vo.RedVerifyRecordParam;

/**
 * A bill written off by a red bill (param: billId the red bill, sourcebillId the bill it writes off) gives back its
 * verification: its verify records get red copies (finGenerateRedVerifyRecord), their quantities and amounts go back
 * onto the bills (finWrittenOffVerify, which then verifies the red bill against its source). The originals stay,
 * marked written off; the red copies are marked as such (e_iswrittenoff).
 */
public abstract class WrittenOffVerifyService {
    /** the verify-record entity, e.g. ap_verifyrecord */
    public String verifyRecordEntity;

    private static final String[] HEAD_AMOUNTS = {"verifyqty", "verifybaseqty", "verifyamount", "verifytaxamount",
        "localverifyamt", "localverifytaxamt", "swappl"};
    private static final String[] ROW_AMOUNTS = {"e_verifyqty", "e_verifybaseqty", "e_verifyamount", "e_verifytaxamount",
        "e_localverifyamt", "e_localverifytaxamt", "e_swappl"};
    /** written-off verifications (red bill against its source) are not given back again */
    private static final List<String> WRITTEN_OFF_RELATIONS = Arrays.asList(VerifyRelationEnum.FINAPWRITTENOFF.getValue(),
            VerifyRelationEnum.PURWRITTENOFF.getValue(), VerifyRelationEnum.PURRETURNWRITTENOFF.getValue(),
            VerifyRelationEnum.PURRECEDWRITTENOFF.getValue());

    protected abstract void unVerify(DynamicObject[] verifyRecords, boolean isRedVerifyRecord);

    protected abstract void autoVerifyById(String billEntityKey, List<Long> mains, List<Long> assts, boolean isReturnBill);

    /**
     * red copies of the source bill's verify records, which are marked written off; returns what the rollback needs:
     * srcrecordids, redrecordids, sourcebillid, billid
     */
    public Map<String, Object> finGenerateRedVerifyRecord(RedVerifyRecordParam param, String billEntityKey) {
        DynamicObject[] originals = givenBack(param.getSourcebillId(), true);
        List<Long> srcIds = new ArrayList<>(originals.length);
        List<Long> redIds = new ArrayList<>(originals.length);
        if (originals.length > 0) {
            DynamicObject[] reds = new DynamicObject[originals.length];
            for (int i = 0; i < originals.length; i++) {
                reds[i] = redCopy(originals[i], param.getRemark());
                srcIds.add(originals[i].getLong("id"));
                originals[i].set("hadwrittenoff", Boolean.TRUE);
                originals[i].getDynamicObjectCollection("entry").forEach(row -> row.set("e_hadwrittenoff", Boolean.TRUE));
            }
            Map<String, Integer> seqs = CommonVerifyServiceHelper.getVerifySeqMap(reds, verifyRecordEntity);
            for (DynamicObject red : reds) {
                red.set("verifyseq", seqs.get(red.getLong("billid") + "-" + red.getDynamicObjectCollection("entry").get(0).getLong("e_billid")));
            }
            OperationResult result = OperationServiceHelper.executeOperate("save", verifyRecordEntity, reds, OperateOption.create());
            OperationHelper.assertResult(result);
            result.getSuccessPkIds().forEach(id -> redIds.add(((Number) id).longValue()));
            SaveServiceHelper.update(originals);
        }
        Map<String, Object> rollBack = new HashMap<>();
        rollBack.put("srcrecordids", srcIds);
        rollBack.put("redrecordids", redIds);
        rollBack.put("sourcebillid", param.getSourcebillId());
        rollBack.put("billid", param.getBillId());
        return rollBack;
    }

    /** the source bill's verification goes back onto its bills, then the red bill verifies its source */
    public void finWrittenOffVerify(RedVerifyRecordParam param, String billEntityKey, boolean isReturnBill) {
        DynamicObject[] originals = givenBack(param.getSourcebillId(), false);
        if (originals.length > 0) {
            unVerify(originals, true);
        }
        autoVerifyById(billEntityKey, Collections.singletonList(param.getSourcebillId()),
                Collections.singletonList(param.getBillId()), isReturnBill);
    }

    /** deletes the red copies and takes the written-off mark off the originals */
    public void redVerifyRecordRollBack(Map<String, Object> rollBackMap) {
        List<?> redIds = (List<?>) rollBackMap.get("redrecordids");
        if (redIds != null && !redIds.isEmpty()) {
            DeleteServiceHelper.delete(verifyRecordEntity, new QFilter[]{new QFilter("id", "in", redIds)});
        }
        List<?> srcIds = (List<?>) rollBackMap.get("srcrecordids");
        if (srcIds != null && !srcIds.isEmpty()) {
            DynamicObject[] originals = load(new QFilter("id", "in", srcIds));
            for (DynamicObject original : originals) {
                original.set("hadwrittenoff", Boolean.FALSE);
                original.getDynamicObjectCollection("entry").forEach(row -> row.set("e_hadwrittenoff", Boolean.FALSE));
            }
            SaveServiceHelper.update(originals);
        }
    }

    /**
     * unverifies the red bill against its source (sourcebillid, billid), and puts the source's given-back verification
     * on the bills again: unverifying a red copy takes back what its original gave back
     */
    public void writtenOffVerifyRollBack(Map<String, Object> rollBackMap) {
        Object sourceId = rollBackMap.get("sourcebillid");
        Object billId = rollBackMap.get("billid");
        List<DynamicObject> writtenOff = new ArrayList<>();
        for (DynamicObject record : load(new QFilter("billid", "=", sourceId).and(new QFilter("entry.e_billid", "=", billId)))) {
            if (WRITTEN_OFF_RELATIONS.contains(record.getString("verifyrelation"))) {
                writtenOff.add(record);
            }
        }
        if (!writtenOff.isEmpty()) {
            unVerify(writtenOff.toArray(new DynamicObject[0]), false);
        }
        List<DynamicObject> reds = new ArrayList<>();
        for (DynamicObject record : ofBill(sourceId)) {
            if (isRed(record) && !WRITTEN_OFF_RELATIONS.contains(record.getString("verifyrelation"))) {
                reds.add(record);
            }
        }
        if (!reds.isEmpty()) {
            unVerify(reds.toArray(new DynamicObject[0]), true);
        }
    }

    /** the records of the bill (as main or other side) that it gives back when written off (those without red copies yet) */
    private DynamicObject[] givenBack(Object billId, boolean withoutRedCopy) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject record : ofBill(billId)) {
            if (!isRed(record) && !(withoutRedCopy && record.getBoolean("hadwrittenoff"))
                    && !WRITTEN_OFF_RELATIONS.contains(record.getString("verifyrelation"))) {
                records.add(record);
            }
        }
        return records.toArray(new DynamicObject[0]);
    }

    private DynamicObject[] ofBill(Object billId) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (QFilter filter : new QFilter[]{new QFilter("billid", "=", billId), new QFilter("entry.e_billid", "=", billId)}) {
            for (DynamicObject record : load(filter)) {
                records.put(record.getPkValue(), record);
            }
        }
        return records.values().toArray(new DynamicObject[0]);
    }

    private DynamicObject[] load(QFilter filter) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(verifyRecordEntity, filter.toArray(), null, -1);
        return BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject(verifyRecordEntity).getDataEntityType());
    }

    private static boolean isRed(DynamicObject record) {
        return record.getDynamicObjectCollection("entry").stream().anyMatch(row -> row.getBoolean("e_iswrittenoff"));
    }

    /** the record with its verified quantities and amounts negated, its rows marked written off */
    private DynamicObject redCopy(DynamicObject original, String remark) {
        DynamicObject red = BusinessDataServiceHelper.newDynamicObject(verifyRecordEntity);
        copy(original, red);
        negate(red, HEAD_AMOUNTS);
        for (DynamicObject row : original.getDynamicObjectCollection("entry")) {
            DynamicObject redRow = red.getDynamicObjectCollection("entry").addNew();
            copy(row, redRow);
            negate(redRow, ROW_AMOUNTS);
            redRow.set("e_iswrittenoff", Boolean.TRUE);
            redRow.set("e_writtenoffremark", remark);
        }
        return red;
    }

    private static void copy(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            if (!(p instanceof EntryProp) && !p.getName().equals(from.getDataEntityType().getPrimaryKey().getName())
                    && !"seq".equals(p.getName())) {
                to.set(p.getName(), from.get(p.getName()));
            }
        }
    }

    private static void negate(DynamicObject o, String[] fields) {
        for (String f : fields) {
            BigDecimal v = o.getBigDecimal(f);
            o.set(f, v == null ? null : v.negate());
        }
    }
}
