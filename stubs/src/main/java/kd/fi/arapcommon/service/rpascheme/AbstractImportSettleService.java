// Stand-in for the AR/AP common module: settlement of imported settle bills; the subclass names the templates
package kd.fi.arapcommon.service.rpascheme;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.ImportSettleParam;

public abstract class AbstractImportSettleService {

    protected abstract AbstractSettleTemplate getSettleService(String settleRelation);

    /** settlement engine: settles each imported bill's rows; answers excessErr / statusErr id lists (a later job) */
    public Map<String, Object> execute(DynamicObject[] importBills, ImportSettleParam param) {
        throw new UnsupportedOperationException("not yet");
    }
}
