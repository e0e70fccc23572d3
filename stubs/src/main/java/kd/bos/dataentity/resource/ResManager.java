// Stand-in for the Cosmic platform: resource strings (the text given in the code is the one language here)
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        String s = text;
        for (int i = 0; i < args.length; i++) {
            s = s.replace("%" + (i + 1), String.valueOf(args[i]));
        }
        return s.contains("%s") || s.contains("%d") ? String.format(s, args) : s;
    }
}
