/*
 * Stand-in for the host platform's configuration centre: settings are system properties, and an
 * observer is called once with the current value.
 */
package kd.bos.util;

import java.util.function.Consumer;

public class ConfigurationUtil {

    private ConfigurationUtil() {
    }

    public static void observeInteger(String key, int defaultValue, Consumer<Integer> observer) {
        observer.accept(Integer.getInteger(key, defaultValue));
    }

    public static void observeString(String key, String defaultValue, Consumer<String> observer) {
        observer.accept(System.getProperty(key, defaultValue));
    }
}
