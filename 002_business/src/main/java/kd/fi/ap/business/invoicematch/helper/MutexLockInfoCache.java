/*
 * Maps an operation key to its localized display name for lock messages. Only "invoicematch" is
 * registered, so any other key returns null.
 */
package kd.fi.ap.business.invoicematch.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class MutexLockInfoCache {
	
    private static final Map<String, String> infoMap = new HashMap<String, String>(64);
    
    static{// 操作标识到操作名称的映射
    	infoMap.put("invoicematch", ResManager.loadKDString("收票匹配", "MutexLockInfoCache_0",
                "fi-ap-business", new Object[0]));
    }
	
	
    public static String getLockOperateName(String operateKey) {
        return infoMap.get(operateKey);
    }
}
