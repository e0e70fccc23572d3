// Stand-in for the AR/AP common module: settlement template (settle rows -> doSettle -> afterSettle; unsettle)
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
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

    /** isRedRecord: the records are red (offsetting) records, which stay */
    public void unSettle(DynamicObject[] settleRecords, boolean isRedRecord) {
        UnSettleParam param = new UnSettleParam();
        param.setRedSettleRecord(isRedRecord);
        unSettle(settleRecords, param);
    }

    /** takes the records back from the main and assistant bills, then deletes them (red records stay) */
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
        if (!param.isRedSettleRecord()) {
            DeleteServiceHelper.delete(settleRecords[0].getDataEntityType(), ids.toArray());
        }
    }
}
