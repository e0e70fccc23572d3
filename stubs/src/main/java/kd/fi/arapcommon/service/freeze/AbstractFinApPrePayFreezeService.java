// Stand-in for the AR/AP common module: freezes / unfreezes the prepayment amounts of AP bills; subclasses per business event
package kd.fi.arapcommon.service.freeze;

import java.util.Set;

public abstract class AbstractFinApPrePayFreezeService {

    /** write-back flow: sets the freeze state of the prepayment AP bills linked to the bills (a later job) */
    public void freeze(Set<Long> billIds, boolean isFreeze) {
        throw new UnsupportedOperationException("not yet");
    }
}
