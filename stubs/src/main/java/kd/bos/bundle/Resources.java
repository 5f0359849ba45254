/*
 * Stand-in for the host platform's resource lookup: the text of the key in the project's
 * resource bundle on the classpath (<project>.properties, per language as usual), in the
 * current request's language; the default when the project has no such bundle or key.
 */
package kd.bos.bundle;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import kd.bos.lang.Lang;

public class Resources {

    private Resources() {
    }

    public static String get(String project, String key, String defaultText) {
        Locale locale = Locale.forLanguageTag(Lang.get().name().replace('_', '-'));
        try {
            return ResourceBundle.getBundle(project, locale).getString(key);
        } catch (MissingResourceException e) {
            return defaultText;
        }
    }
}
