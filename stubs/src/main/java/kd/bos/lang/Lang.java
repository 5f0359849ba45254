/*
 * Stand-in for the host platform's language enumeration; get() is the current request's language.
 */
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The language of the given name, or null when there is none. */
    public static Lang from(String name) {
        for (Lang lang : values()) {
            if (lang.name().equals(name)) {
                return lang;
            }
        }
        return null;
    }

    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
