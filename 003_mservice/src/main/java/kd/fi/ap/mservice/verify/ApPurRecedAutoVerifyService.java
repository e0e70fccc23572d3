/*
 * Auto-verifies purchase receive bills against payable finance bills, reusing the lookup helpers
 * and the purEntity and botpIds fields of ApPurAutoVerifyService. Callers either pass loaded
 * objects of one side, with the other side fetched by the inherited getAsstObjs or getMainObjs, or
 * pass id sets plus a scheme, and both sides are loaded by id. Both routes end in the private
 * overload, which runs ApPurRecedVerifyService in AUTO mode only when both arrays are non-empty.
 */
package kd.fi.ap.mservice.verify;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.VerifyModeEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApPurRecedAutoVerifyService extends ApPurAutoVerifyService {
    private static final Log logger = LogFactory.getLog(ApPurRecedAutoVerifyService.class);
    protected static final String MAIN_PURINBILL = "im_purreceivebill";

    public ApPurRecedAutoVerifyService() {
    }

    /**
     * Sets the inherited fields; the id-based overload loads its main bills from purEntity.
     */
    public ApPurRecedAutoVerifyService(String purEntity, Set<Long> botpIds) {
        this.purEntity = purEntity;
        this.botpIds = botpIds;
    }

    /**
     * isMain tells which side objArr is. The other side is looked up with the same fresh scheme
     * that is then passed to verification.
     */
    public void autoVerify(DynamicObject[] objArr, boolean isMain) throws KDBizException {
        SettleSchemeVO scheme = new SettleSchemeVO();
        DynamicObject[] mains;
        DynamicObject[] assts;
        if (isMain) {
            mains = objArr;
            assts = this.getAsstObjs(objArr, scheme);
        } else {
            assts = objArr;
            mains = this.getMainObjs(objArr, scheme);
        }

        this.autoVerify(mains, assts, scheme);
    }

    public void autoVerify(Set<Long> mainIds, Set<Long> asstIds, SettleSchemeVO scheme) {
        // Returns after logging if any of the ids, the asset ids or the scheme is empty, so
        // nothing is loaded or verified.
        if (!ObjectUtils.isEmpty(mainIds) && !ObjectUtils.isEmpty(asstIds) && !ObjectUtils.isEmpty(scheme)) {
            DynamicObject[] mains = BusinessDataServiceHelper.load(this.purEntity, this.getMainSelector(), new QFilter[]{new QFilter("id", "in", mainIds)});
            DynamicObject[] assts = BusinessDataServiceHelper.load("ap_finapbill", this.getAsstSelector(), new QFilter[]{new QFilter("id", "in", asstIds)});
            this.autoVerify(mains, assts, scheme);
        } else {
            logger.info("ApPurRecedAutoVerifyService autoVerify param is null;return;");
        }
    }

    private void autoVerify(DynamicObject[] mains, DynamicObject[] assts, SettleSchemeVO scheme) {
        if (mains != null && assts != null && mains.length > 0 && assts.length > 0) {
            // The direction argument is ignored by getService below, so 0 has no effect here.
            AbstractVerifyTemplate service = this.getService(0);
            service.verify(mains, assts, scheme, VerifyModeEnum.AUTO.getValue());
        }

    }

    protected AbstractVerifyTemplate getService(int direction) {
        return new ApPurRecedVerifyService();
    }
}
