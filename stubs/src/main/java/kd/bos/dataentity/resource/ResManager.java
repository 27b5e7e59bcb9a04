/*
 * Stand-in for the platform (kd.bos): localized texts. The stand-in has one language, so the
 * text is the given one, formatted only when arguments are given.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * This stub ignores resourceId and systemType; the platform looks the text up by them.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
