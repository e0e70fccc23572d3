/*
 * Archiving plugin that binds the shared business-bill archiving logic to the ap_busbill entity.
 */
package kd.fi.ap.mservice.archi;

import kd.fi.arapcommon.service.archi.AbstractBusBillArchiPlugin;

public class BusApBillArchiPlugin extends AbstractBusBillArchiPlugin {

    public String getEntityKey() {
        return "ap_busbill";
    }

}
