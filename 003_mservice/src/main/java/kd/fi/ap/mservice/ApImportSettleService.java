/*
 * Gives the import settle base class the settle template for a relation by looking it up in
 * SettleServiceFactory.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.rpascheme.AbstractImportSettleService;

/**
 * 导入核销服务
 *
 */
public class ApImportSettleService extends AbstractImportSettleService {

    @Override
    protected AbstractSettleTemplate getSettleService(String settleRelation) {
        return SettleServiceFactory.getService(settleRelation);
    }
}
