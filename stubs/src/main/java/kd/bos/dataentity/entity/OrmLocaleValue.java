/*
 * Stand-in for the platform (kd.bos): a multi-language text, locale to text. The stand-in's
 * locale is zh_CN.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class OrmLocaleValue extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public static final String LOCALE = "zh_CN";

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String text) {
        if (text != null) {
            put(LOCALE, text);
        }
    }

    /** The text of the current locale, else of any locale, else "". */
    public String getLocaleValue() {
        String text = get(LOCALE);
        if (text == null && !isEmpty()) {
            text = values().iterator().next();
        }
        return text == null ? "" : text;
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
