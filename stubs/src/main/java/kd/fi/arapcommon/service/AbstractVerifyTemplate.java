// Stand-in for the AR/AP common module: verification template (verify rows -> doVerify -> afterVerify; unverify)
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.arapcommon.vo.BillVerifyVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.UnVerifyParam;
import kd.fi.arapcommon.vo.VerifyRecordEntryVO;
import kd.fi.arapcommon.vo.VerifyRecordVO;

public abstract class AbstractVerifyTemplate {

    protected final Log logger = LogFactory.getLog(getClass());

    protected abstract List<BillVerifyVO> getMainListVO(DynamicObject[] mains);

    protected abstract List<BillVerifyVO> getAsstListVO(DynamicObject[] assts);

    protected abstract List<VerifyRecordVO> doVerify(List<BillVerifyVO> mainList, List<BillVerifyVO> asstList,
            SettleSchemeVO scheme, String settleType);

    /** saves the verify records and writes them back */
    protected abstract void afterVerify(List<VerifyRecordVO> resultList, SettleSchemeVO scheme);

    protected abstract VerifyRecordVO converDyn2VO(DynamicObject verifyRecord);

    protected abstract void disposeAsstBill(List<VerifyRecordEntryVO> entryList, SettleSchemeVO scheme);

    protected abstract void disposeMainBill(List<VerifyRecordVO> voList, SettleSchemeVO scheme);

    protected abstract String getSettleRelation();

    public void verify(DynamicObject[] mains, DynamicObject[] assts, SettleSchemeVO scheme, String settleType) {
        verifyByVO(getMainListVO(mains), getAsstListVO(assts), scheme, settleType);
    }

    public void verifyByVO(List<BillVerifyVO> mainList, List<BillVerifyVO> asstList, SettleSchemeVO scheme, String settleType) {
        if (mainList == null || mainList.isEmpty() || asstList == null || asstList.isEmpty()) {
            return;
        }
        afterVerify(doVerify(mainList, asstList, scheme, settleType), scheme);
    }

    public void unVerify(DynamicObject[] verifyRecords) {
        unVerify(verifyRecords, new UnVerifyParam());
    }

    /** takes the records back from the assistant and main bills, then deletes them (red records stay) */
    public void unVerify(DynamicObject[] verifyRecords, UnVerifyParam param) {
        if (verifyRecords == null || verifyRecords.length == 0) {
            return;
        }
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(false);
        scheme.setRedVerifyRecord(param.isRedVerifyRecord());
        List<VerifyRecordVO> vos = new ArrayList<>(verifyRecords.length);
        List<VerifyRecordEntryVO> entries = new ArrayList<>();
        List<Object> ids = new ArrayList<>(verifyRecords.length);
        for (DynamicObject record : verifyRecords) {
            VerifyRecordVO vo = converDyn2VO(record);
            vos.add(vo);
            entries.addAll(vo.getVrEntrys());
            ids.add(record.getPkValue());
        }
        disposeAsstBill(entries, scheme);
        disposeMainBill(vos, scheme);
        logger.info("unverify " + ids.size() + " records of " + getSettleRelation());
        if (!param.isRedVerifyRecord()) {
            DeleteServiceHelper.delete(verifyRecords[0].getDataEntityType(), ids.toArray());
        }
    }
}
