/*
 * Reads an application parameter for an organisation through the arapcommon helper and converts
 * the raw value to boolean or int. Both integer readers use toInt for the conversion.
 */
package kd.fi.ap.helper;

/**
 * 应付系统参数（按组织）读取：布尔、整数，以及空值按 0 处理的整数
 */
public class SystemParameterHelper {

    private SystemParameterHelper() {
    }

    public static boolean getParameterBoolean(long orgId, String key) {
        Object value = kd.fi.arapcommon.helper.SystemParameterHelper.getAPAppParameter(orgId, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A non-Boolean value counts as true only when its text is "true" in any case, or "1";
        // null and all other values give false.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public static Integer getParameterInteger(long orgId, String key) {
        Object value = kd.fi.arapcommon.helper.SystemParameterHelper.getAPAppParameter(orgId, key);
        return value == null || value.toString().isEmpty() ? null : toInt(value);
    }

    /** 参数未设置时为 0 */
    public static int getParameterNull(long orgId, String key) {
        Object value = kd.fi.arapcommon.helper.SystemParameterHelper.getAPAppParameter(orgId, key);
        // Null or an empty string gives 0 here, where getParameterInteger gives null.
        return value == null || value.toString().isEmpty() ? 0 : toInt(value);
    }

    private static int toInt(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof Number) {
            // intValue truncates, so 2.7 gives 2.
            return ((Number) value).intValue();
        }
        String str = value.toString();
        if ("true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str)) {
            return Boolean.parseBoolean(str) ? 1 : 0;
        }
        // Surrounding spaces are trimmed, so " 12 " gives 12; text that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(str.trim());
    }
}
