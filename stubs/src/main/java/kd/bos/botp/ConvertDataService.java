// Stand-in for the Cosmic platform: reads BOTP settings such as table ids
package kd.bos.botp;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Botp;

public class ConvertDataService {
    public TableDefine loadTableDefine(Long tableId) {
        return Botp.table(tableId);
    }
}
