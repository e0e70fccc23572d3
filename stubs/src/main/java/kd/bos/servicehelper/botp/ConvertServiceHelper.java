// Stand-in for the Cosmic platform: BOTP conversion (push) of source bills into target bills
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;

public final class ConvertServiceHelper {
    private ConvertServiceHelper() {
    }

    /** the push flow (conversion rules, target bills, links) is a later job */
    public static ConvertOperationResult push(PushArgs args) {
        throw new UnsupportedOperationException("not yet");
    }
}
