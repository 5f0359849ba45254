/*
 * Stand-in for the host platform's request context: who makes the current request, in which
 * account and language. The host sets it per request (the example API host does so from the
 * "kd.user" header); the account and organisation come from the settings "kd.account" and
 * "kd.org".
 */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId = Long.getLong("kd.user", 0L);
    private String userName = System.getProperty("kd.username", "administrator");

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public String getAccountId() {
        return System.getProperty("kd.account", "0");
    }

    public long getOrgId() {
        return Long.getLong("kd.org", 0L);
    }

    public Lang getLang() {
        return Lang.valueOf(System.getProperty("kd.lang", "zh_CN"));
    }
}
