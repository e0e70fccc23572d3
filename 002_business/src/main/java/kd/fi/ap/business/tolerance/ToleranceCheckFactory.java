/*
 * Creates tolerance check services by mark. A static table maps BOTP, CORE and SELF to class
 * names, which are loaded by reflection and built through a public constructor taking VoTest.
 */
package kd.fi.ap.business.tolerance;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ToleranceCheckFactory {
    private static final Log logger = LogFactory.getLog(ToleranceCheckFactory.class);
    private static Map<String, String> checkServiceMap = new HashMap<>();
    static {
        checkServiceMap.put("BOTP", "kd.fi.ap.business.tolerance.ToleranceCheckBOTP");
        checkServiceMap.put("CORE", "kd.fi.ap.business.tolerance.ToleranceCheckCORE");
        checkServiceMap.put("SELF", "kd.fi.ap.business.tolerance.ToleranceCheckSELF");
    }
    public static IToleranceCheckService createCheckService(String serviceMark,VoTest votest) {
        String classPath = checkServiceMap.get(serviceMark);
        IToleranceCheckService checkService = null;
        try {
            Class<?> clazz = Class.forName(classPath);
            Constructor<?> constructor = clazz.getConstructor(VoTest.class);
            // Any failure returns null and is logged by message only: an unknown mark giving a
            // null class name, a missing class or constructor, or a class that does not implement
            // the interface. Callers must check for null.
            checkService = (IToleranceCheckService) constructor.newInstance(votest);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return checkService;
    }
}
