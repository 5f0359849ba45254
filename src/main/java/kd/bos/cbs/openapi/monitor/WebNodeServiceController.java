/*
 * Exposes the open API endpoint that lists the cluster's service nodes, optionally with selected
 * system properties read from each node. A request first passes the user check. Then
 * ClusterServiceInfoQuery does the work against the registry returned by ServiceInfoFactory. A
 * MonitorOpenAPIExecutionException from either step is logged and turned into a failed result that
 * carries the exception's error code. The graceful restart endpoint passes the same user check,
 * then GracefulRestartForwarder checks the selection and forwards it to the current web node.
 */
package kd.bos.cbs.openapi.monitor;

import java.io.Serializable;

import kd.bos.cbs.openapi.monitor.webnodeservice.ClusterServiceInfoQuery;
import kd.bos.cbs.openapi.monitor.webnodeservice.GetServiceInfoParam;
import kd.bos.cbs.openapi.monitor.webnodeservice.GracefulRestartFormParam;
import kd.bos.cbs.openapi.monitor.webnodeservice.GracefulRestartForwarder;
import kd.bos.cbs.openapi.monitor.webnodeservice.ServiceInfoListResult;
import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiErrorCodes;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;

@ApiController(value = "bos", desc = "Web node service operator interface")
@ApiMapping("webNodeService")
public class WebNodeServiceController implements Serializable {

    private static final Log log = LogFactory.getLog(WebNodeServiceController.class);

    @ApiErrorCodes({
            @ApiErrorCode(code = "OAM-10001", desc = "Failed to get cluster node information, unexpected error"),
            @ApiErrorCode(code = "OAM-10002", desc = "Failed to get cluster node information, execution timeout")
    })
    @ApiPostMapping(value = "getServiceList", desc = "Get the service node information of the cluster")
    public CustomApiResult<ServiceInfoListResult> getServiceInfoList(@ApiRequestBody GetServiceInfoParam param) {
        try {
            // This check must run before the query. A rejected user throws here, so no node is
            // contacted, and the catch below returns OAM-10001.
            checkMCUser();
            // A null properties value makes the query list every service without asking any node
            // for properties.
            ClusterServiceInfoQuery query = new ClusterServiceInfoQuery(param.getProperties(), ServiceInfoFactory.get());
            return CustomApiResult.success(query.query());
        } catch (MonitorOpenAPIExecutionException exception) {
            log.warn("Cause Exception when getServiceInfoList, error: " + exception.getMessage(), exception);
            // The code is OAM-10001 for a failed user check or an unexpected error, and OAM-10002
            // when waiting for node properties runs out of time.
            return CustomApiResult.fail(exception.getErrorCode(), exception.getMessage());
        }
    }

    @ApiErrorCodes({
            @ApiErrorCode(code = "OAM-10001", desc = "Failed to forward the graceful restart, unexpected error"),
            @ApiErrorCode(code = "OAM-10002", desc = "Failed to forward the graceful restart, no web node found"),
            @ApiErrorCode(code = "OAM-10003", desc = "Failed to forward the graceful restart, a web node is selected")
    })
    @ApiPostMapping(value = "gracefulRestart", desc = "Rolling restart the selected services of the cluster")
    public CustomApiResult<Void> gracefulRestart(@ApiRequestBody GracefulRestartFormParam param) {
        try {
            checkMCUser();
            GracefulRestartForwarder forwarder = new GracefulRestartForwarder(param.getSelectAppNames(),
                    param.getParallelType(), param.getRestartType(), param.getCustomWaitTime(),
                    ServiceInfoFactory.get(), Instance.getInstanceId());
            forwarder.check();
            forwarder.doForward();
            return CustomApiResult.success(null);
        } catch (MonitorOpenAPIExecutionException exception) {
            log.warn("Cause Exception when gracefulRestart, error: " + exception.getMessage(), exception);
            return CustomApiResult.fail(exception.getErrorCode(), exception.getMessage());
        }
    }

    /**
     * Returns normally only when the request context's current user id is 0. Any other id ends the
     * call with an OAM-10001 exception.
     */
    void checkMCUser() throws MonitorOpenAPIExecutionException {
        // Only a current user id of 0 is accepted.
        long currUserId = RequestContext.get().getCurrUserId();
        if (0L == currUserId) {
            return;
        }
        // By releasing the exception to terminate the execution of the interface.
        throw new MonitorOpenAPIExecutionException("OAM-10001", "Auth fail");
    }
}
