/*
 * Stand-in for the host platform's sync handler (the host's spelling). The sync engine is not
 * rebuilt: each bill it is given to sync now (handleNormal) or to retry (handleRetry) is recorded
 * as a host request, with its parameters.
 */
package kd.bos.entitysync.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.HostRequests;

public class Hanlder {

    public void handleNormal(Object bill, Map<String, Object> params) {
        record("handleNormal", bill, params);
    }

    public void handleRetry(Object bill, Map<String, Object> params) {
        record("handleRetry", bill, params);
    }

    static void record(String action, Object bill, Map<String, Object> params) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("bill", bill);
        request.put("billType", bill.getClass().getSimpleName());
        request.put("params", params);
        HostRequests.record("entitysync", action, request);
    }
}
