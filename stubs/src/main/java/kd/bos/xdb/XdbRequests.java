/*
 * Part of the host stand-in for the sharding engine (XDB): records what the project asked of the
 * engine as a host request whose data is a JSON object of the given names and values, in order.
 */
package kd.bos.xdb;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.HostRequests;

public final class XdbRequests {

    private XdbRequests() {
    }

    public static void record(String service, String action, Object... namesAndValues) {
        Map<String, Object> request = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            request.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        HostRequests.record(service, action, request);
    }
}
