/*
 * Reads the active count from the given ServerManager and wraps it in a status result, turning any
 * failure into the monitor API's own exception.
 */
package kd.bos.cbs.openapi.monitor.webnodeservice;

import kd.bos.cbs.openapi.monitor.MonitorOpenAPIExecutionException;
import kd.bos.ha.manager.ServerManager;

public class WebNodeHttpPoolStatusQuery {

    private final ServerManager serverManager;

    public WebNodeHttpPoolStatusQuery(final ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    public WebNodeHttpPoolStatusResult getStatus() throws MonitorOpenAPIExecutionException {
        try {
            final int active = this.serverManager.getActiveCount();
            return new WebNodeHttpPoolStatusResult(active);
        } catch (final Exception exception) {
            // Any exception, checked or unchecked, is rethrown with code OAM-10001 and its
            // message, keeping the original as the cause.
            throw new MonitorOpenAPIExecutionException("OAM-10001", exception.getMessage(), exception);
        }
    }

}
