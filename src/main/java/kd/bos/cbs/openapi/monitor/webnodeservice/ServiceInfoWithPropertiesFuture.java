/*
 * Pairs one node's ServiceInfo with the pending request for that node's properties, so a caller
 * can wait on each future and still know which node the answer belongs to. Both fields are final
 * and are set once in the constructor.
 */
package kd.bos.cbs.openapi.monitor.webnodeservice;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import kd.bos.cbs.openapi.monitor.MonitorForwardResponse;
import kd.bos.mservice.monitor.ServiceInfo;

public class ServiceInfoWithPropertiesFuture {

    private final ServiceInfo serviceInfo;

    /**
     * Completes with the forwarded response wrapper rather than a bare list, so callers must
     * unwrap MonitorForwardResponse to reach the properties.
     */
    private final CompletableFuture<MonitorForwardResponse<List<ServiceInfoListResult.KVProperty>>> propertiesFuture;

    public ServiceInfoWithPropertiesFuture(final ServiceInfo serviceInfo, final CompletableFuture<MonitorForwardResponse<List<ServiceInfoListResult.KVProperty>>> propertiesFuture) {
        this.serviceInfo = serviceInfo;
        this.propertiesFuture = propertiesFuture;
    }

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public CompletableFuture<MonitorForwardResponse<List<ServiceInfoListResult.KVProperty>>> getPropertiesFuture() {
        return propertiesFuture;
    }
}
