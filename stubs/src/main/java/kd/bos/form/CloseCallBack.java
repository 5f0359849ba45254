/*
 * Stand-in for the host platform's close callback of a shown form: the plug-in (or plug-in class
 * name) that hears closedCallBack when the shown form closes, and the action id it hears it with.
 */
package kd.bos.form;

public class CloseCallBack {

    private Object plugin;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
