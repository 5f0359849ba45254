/*
 * Stand-in for the host platform's definitions of the data-sync message queues: the queue names
 * of the setting "dts.mq.queues" (comma-separated).
 */
package kd.bos.dts.service;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class DtsMQueueDefManager {

    private DtsMQueueDefManager() {
    }

    public static Set<String> getCurrentDtsQueueNames() {
        Set<String> names = new LinkedHashSet<>();
        Arrays.stream(System.getProperty("dts.mq.queues", "").split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(names::add);
        return names;
    }
}
