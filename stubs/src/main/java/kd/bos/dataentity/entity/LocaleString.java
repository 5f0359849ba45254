/*
 * Stand-in for the host platform's multi-language text: texts by language code.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    /** A text in the current language. */
    public LocaleString(String value) {
        put(RequestContext.get().getLang().name(), value);
    }

    public static LocaleString fromMap(Map<String, String> texts) {
        LocaleString value = new LocaleString();
        if (texts != null) {
            value.putAll(texts);
        }
        return value;
    }

    @Override
    public String getLocaleValue() {
        String value = get(RequestContext.get().getLang().name());
        if (value == null) {
            value = values().stream().filter(v -> v != null).findFirst().orElse(null);
        }
        return value;
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
