/*
 * Stand-in for the host platform's service factory: a service is the first implementation of its
 * interface that java.util.ServiceLoader finds (listed under META-INF/services).
 */
package kd.bos.service;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, t -> ServiceLoader.load(t).findFirst()
            .orElseThrow(() -> new IllegalStateException("No service " + t.getName()))));
    }
}
