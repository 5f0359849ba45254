/*
 * Forwards a rolling restart request to the web node serving the given instance id. That node's
 * monitor endpoint carries out the restart of the selected apps. check rejects any selection that
 * names a web node, and doForward sends one blocking JSON POST built by buildForward. doForward
 * does not call check itself, so callers run check first to keep web nodes out of the restart.
 * Both methods read the current service list from MserviceInfo at call time.
 */
package kd.bos.cbs.openapi.monitor.webnodeservice;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cbs.openapi.monitor.MonitorForwardResponse;
import kd.bos.cbs.openapi.monitor.MonitorOpenAPIExecutionException;
import kd.bos.cbs.openapi.monitor.MonitorRequestForwarder;
import kd.bos.ha.http.service.api.gracefulrestart.vo.GracefulRestartForm;
import kd.bos.mservice.MserviceInfo;
import kd.bos.mservice.monitor.ServiceInfo;

public class GracefulRestartForwarder {

    private final String[] selectAppNames;
    private final int parallelType;
    private final int restartType;
    private final int customWaitTime;
    private final MserviceInfo mserviceInfo;
    private final String instanceId;

    public GracefulRestartForwarder(String[] selectAppNames,
                                    int parallelType,
                                    int restartType,
                                    int customWaitTime,
                                    MserviceInfo mserviceInfo,
                                    String instanceId) {
        this.selectAppNames = selectAppNames;
        this.parallelType = parallelType;
        this.restartType = restartType;
        this.customWaitTime = customWaitTime;
        this.mserviceInfo = mserviceInfo;
        this.instanceId = instanceId;
    }

    /**
     * Rejects restarting any web node.
     * */
    public void check() throws MonitorOpenAPIExecutionException {
        List<ServiceInfo> serviceInfos = mserviceInfo.getServiceList();
        for (ServiceInfo serviceInfo : serviceInfos) {
            for (String selectAppName : selectAppNames) {
                if (serviceInfo.getAppName().equals(selectAppName) && serviceInfo.isWebNode()) {
                    throw new MonitorOpenAPIExecutionException("OAM-10003", "Can not restart web node");
                }
            }
        }
    }

    /**
     * Finds the web node whose instance id matches this forwarder's instanceId. The restart
     * request is sent to that node.
     */
    private ServiceInfo getCurrentNode() throws MonitorOpenAPIExecutionException {
        List<ServiceInfo> serviceInfos = mserviceInfo.getServiceList();

        // If no web node matches the instance id, just fail
        List<ServiceInfo> webNodes = serviceInfos.stream()
                .filter(node -> node.isWebNode() && node.getInstanceId().equalsIgnoreCase(instanceId))
                .collect(Collectors.toList());

        if (webNodes.isEmpty()) {
            throw new MonitorOpenAPIExecutionException("OAM-10002",
                    "Forward graceful restart request fail, can not find web node info.");
        }
        // If several web nodes share the id, the first in service list order is used.
        return webNodes.get(0);
    }

    /**
     * The request body is a GracefulRestartForm copied from this forwarder's fields. The builder's
     * default timeouts, empty queries and only the proxy header are used.
     */
    MonitorRequestForwarder buildForward() {
        GracefulRestartForm gracefulRestartForm = new GracefulRestartForm();
        gracefulRestartForm.setSelectAppNames(selectAppNames);
        gracefulRestartForm.setRestartType(restartType);
        gracefulRestartForm.setParallelType(parallelType);
        gracefulRestartForm.setCustomWaitTime(customWaitTime);
        // The action is fixed, so every request from this class asks for a rolling restart.
        gracefulRestartForm.setAction("rollingRestart");

        MonitorRequestForwarder.Builder builder = MonitorRequestForwarder.Builder.newBuilder();
        return builder.withEndpoint("/monitor/goldeye/gracefulRestart/")
                .withBody(gracefulRestartForm)
                .build();
    }

    /**
     * Succeeds only when the node replies with code 0. The response data is not read.
     */
    public void doForward() throws MonitorOpenAPIExecutionException {
        MonitorRequestForwarder forwarder = buildForward();
        TypeFactory typeFactory = TypeFactory.defaultInstance();
        // The node's data is parsed as a list of untyped objects, giving
        // MonitorForwardResponse<List<Object>>.
        JavaType responseType = typeFactory.constructParametricType(List.class, Object.class);

        try {
            // getCurrentNode runs inside the try. A missing web node throws OAM-10002 directly,
            // because that exception is not an IOException and so is not rewrapped below.
            MonitorForwardResponse<List<Object>> rsp = forwarder.syncPostJson(getCurrentNode(), responseType);
            // A non-zero code from the node becomes OAM-10001 carrying the node's message.
            if (rsp.getCode() != 0) {
                throw new MonitorOpenAPIExecutionException("OAM-10001", rsp.getMsg());
            }
        } catch (IOException ioException) {
            // HTTP, serialization and parsing failures share the same error code as a rejection
            // reported by the node.
            throw new MonitorOpenAPIExecutionException("OAM-10001", ioException.getMessage(), ioException);
        }
    }
}
