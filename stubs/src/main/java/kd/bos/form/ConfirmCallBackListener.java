/*
 * Stand-in for the host platform's confirm callback: the callback id that the answer of a confirm
 * comes back with, and optionally the one plug-in that hears it (otherwise all the view's
 * plug-ins hear confirmCallBack).
 */
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
