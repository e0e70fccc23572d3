// Stand-in for the AR/AP common module: an execution control on another module's bills (bill id -> message)
package kd.fi.arapcommon.excecontrol;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IOthersExecCtrlService {
    Set<String> preparePropertys();

    Map<Long, String> validate(DynamicObject[] bills);
}
