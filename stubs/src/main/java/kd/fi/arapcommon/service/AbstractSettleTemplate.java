// Stand-in for the AR/AP common module: settlement template (settle rows -> doSettle -> afterSettle; unsettle whole records or rows)
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.UnSettleParam;

public abstract class AbstractSettleTemplate {

    /** the scheme of the running settle or unsettle */
    protected SettleSchemeVO scheme;

    protected abstract List<BillSettleVO> getMainListVO(DynamicObject[] mains);

    protected abstract List<BillSettleVO> getAsstListVO(DynamicObject[] assts);

    protected abstract List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
            SettleSchemeVO scheme, String settleType);

    /** writes the results back and saves the settle records */
    protected abstract void afterSettle(List<SettleRecordVO> resultList, SettleSchemeVO scheme);

    protected abstract SettleRecordVO getSettleRecordVO(DynamicObject settleRecord);

    protected abstract String getSettleRelation();

    public abstract void disposeMainBill(SettleRecordVO vo, SettleSchemeVO scheme);

    public abstract void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme);

    /** writes several results back to their main bills; a subclass adds what its bills need */
    protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
    }

    public void settle(DynamicObject[] mains, DynamicObject[] assts, SettleSchemeVO scheme, String settleType) {
        this.scheme = scheme;
        settleByVO(getMainListVO(mains), getAsstListVO(assts), scheme, settleType);
    }

    public void settleByVO(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        this.scheme = scheme;
        scheme.setSettle(true);
        if (mainList == null || mainList.isEmpty() || asstList == null || asstList.isEmpty()) {
            return;
        }
        afterSettle(doSettle(mainList, asstList, scheme, settleType), scheme);
    }

    /** isRedRecord: the records are offset by red records and stay; red records themselves (iswrittenoff), taken back, go */
    public void unSettle(DynamicObject[] settleRecords, boolean isRedRecord) {
        UnSettleParam param = new UnSettleParam();
        param.setRedSettleRecord(isRedRecord);
        unSettle(settleRecords, param);
    }

    /** takes the records back from the main and assistant bills, then deletes them (records offset by red ones stay) */
    public void unSettle(DynamicObject[] settleRecords, UnSettleParam param) {
        if (settleRecords == null || settleRecords.length == 0) {
            return;
        }
        SettleSchemeVO unScheme = new SettleSchemeVO();
        unScheme.setSettle(false);
        unScheme.setUnSettleByReturn(param.isUnSettleByReturn());
        unScheme.setUnSettleByListOP(param.isUnSettleByListOP());
        this.scheme = unScheme;
        List<SettleRecordVO> vos = new ArrayList<>(settleRecords.length);
        List<SettleRecordEntryVO> entries = new ArrayList<>();
        List<Object> ids = new ArrayList<>(settleRecords.length);
        for (DynamicObject record : settleRecords) {
            SettleRecordVO vo = getSettleRecordVO(record);
            vos.add(vo);
            entries.addAll(vo.getEntrys());
            ids.add(record.getPkValue());
        }
        batchDisposeMainBill(vos, unScheme);
        disposeAsstBill(entries, unScheme);
        if (!param.isRedSettleRecord() || settleRecords[0].getBoolean("iswrittenoff")) {
            String entity = settleRecords[0].getDataEntityType().getName();
            new JournalService().deleteJournals(entity, ids.toArray());
            DeleteServiceHelper.delete(settleRecords[0].getDataEntityType(), ids.toArray());
        }
    }

    /**
     * takes back only the rows of the record that belong to these bills (with the part of the main row set against them);
     * the record keeps its other rows, or goes when none is left
     */
    public void unSettleRows(DynamicObject record, String billEntity, Collection<Long> billIds) {
        List<DynamicObject> rows = record.getDynamicObjectCollection("entry");
        List<DynamicObject> undone = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (billEntity.equals(row.getString("e_billentity")) && billIds.contains(row.getLong("billid"))) {
                undone.add(row);
            }
        }
        if (undone.isEmpty()) {
            return;
        }
        if (undone.size() == rows.size()) {
            unSettle(new DynamicObject[]{record}, false);
            return;
        }
        SettleRecordVO vo = getSettleRecordVO(record);
        BigDecimal all = BigDecimal.ZERO;
        for (SettleRecordEntryVO e : vo.getEntrys()) {
            all = all.add(e.getSettleAmt().abs());
        }
        // the main row's part: in proportion to the rows' amounts, and in local currency each row's local amount less its gain
        BigDecimal part = BigDecimal.ZERO;
        BigDecimal partLocal = BigDecimal.ZERO;
        BigDecimal partSwap = BigDecimal.ZERO;
        int sign = vo.getTotalSettleAmt().signum();
        List<SettleRecordEntryVO> partRows = new ArrayList<>();
        for (SettleRecordEntryVO e : vo.getEntrys()) {
            if (billEntity.equals(e.getBillEntity()) && billIds.contains(e.getBillId())) {
                partRows.add(e);
                part = part.add(vo.getTotalSettleAmt().abs().multiply(e.getSettleAmt().abs()).divide(all, 2, RoundingMode.HALF_UP));
                partLocal = partLocal.add(e.getLocalSettleAmt().abs().subtract(sign < 0 ? e.getSwapPL().negate() : e.getSwapPL()));
                partSwap = partSwap.add(e.getSwapPL());
            }
        }
        if (sign < 0) {
            part = part.negate();
            partLocal = partLocal.negate();
        }
        vo.setEntrys(partRows);
        vo.setTotalSettleAmt(part);
        vo.setLocalTotalSettleamt(partLocal);
        SettleSchemeVO unScheme = new SettleSchemeVO();
        unScheme.setSettle(false);
        this.scheme = unScheme;
        batchDisposeMainBill(Collections.singletonList(vo), unScheme);
        disposeAsstBill(partRows, unScheme);
        rows.removeAll(undone);
        record.set("totalsettleamt", record.getBigDecimal("totalsettleamt").subtract(part));
        record.set("localtotalsettleamt", record.getBigDecimal("localtotalsettleamt").subtract(partLocal));
        record.set("swappl", record.getBigDecimal("swappl").subtract(partSwap));
        JournalService journals = new JournalService();
        journals.deleteJournals(new DynamicObject[]{record});
        SaveServiceHelper.save(new DynamicObject[]{record});
        journals.pushAndSaveJournals(new DynamicObject[]{record});
    }
}
