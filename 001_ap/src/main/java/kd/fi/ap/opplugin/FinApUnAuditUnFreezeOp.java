/*
 * Provides the payable-bill names the base unaudit-unfreeze operation works with: the header
 * organization and freeze-state fields, the plan entry entity with its row freeze-state field, and
 * the system parameter key ap_010. onPreparePropertys loads these fields together with the bill's
 * status, number and counterparty.
 */
package kd.fi.ap.opplugin;

import java.util.List;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.arapcommon.service.freeze.BillUnAuditUnFreezeOpBase;

/**
 * Unfreezes payable bills on unaudit.
 */
public class FinApUnAuditUnFreezeOp extends BillUnAuditUnFreezeOpBase {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> selecter = e.getFieldKeys();
        selecter.add("org");
        selecter.add("billstatus");
        selecter.add("freezestate");
        selecter.add("billno");
        selecter.add("asstacttype");
        selecter.add("asstact");
        selecter.add("id");
        selecter.add("planentity");
        // This key must stay consistent with getEntryEntity and getEntryFreezeStateEntity so the
        // row freeze state is loaded.
        selecter.add("planentity.e_freezestate");
    }

    protected String getOrgEntity() {
        return "org";
    }

    protected String getFreezeStateEntity() {
        return "freezestate";
    }

    protected String getEntryFreezeStateEntity() {
        return "e_freezestate";
    }

    protected String getUnAuditAutoUnFreezeSysParamEntity() {
        return "ap_010";
    }

    protected String getEntryEntity() {
        return "planentity";
    }
}
