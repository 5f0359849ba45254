/*
 * Stand-in for the host platform's request context: who makes the current request, in which
 * account, tenant and language. The host sets it per request (the example API host does so from
 * the "kd.user" header) and per background task (create); until an account or tenant is set, they
 * come from the settings "kd.account" and "kd.tenant", the organisation from "kd.org".
 */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId = Long.getLong("kd.user", 0L);
    private String userName = System.getProperty("kd.username", "administrator");
    private String accountId;
    private String tenantId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Makes the context current for this thread; null drops it (the next get() starts afresh). */
    public static void set(RequestContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    /** A new context, made current for this thread. */
    public static RequestContext create() {
        RequestContext context = new RequestContext();
        set(context);
        return context;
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
        return accountId != null ? accountId : System.getProperty("kd.account", "0");
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId != null ? tenantId : System.getProperty("kd.tenant", "0");
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public long getOrgId() {
        return Long.getLong("kd.org", 0L);
    }

    public Lang getLang() {
        return Lang.valueOf(System.getProperty("kd.lang", "zh_CN"));
    }
}
