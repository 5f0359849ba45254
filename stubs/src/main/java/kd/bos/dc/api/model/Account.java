/*
 * Stand-in for the host platform's account (data centre) record: its id, tenant and whether data
 * transfer is turned on for it. AccountUtils builds them from the settings.
 */
package kd.bos.dc.api.model;

public class Account {

    private final String accountId;
    private final String tenantId;
    private final boolean dtsEnable;

    public Account(String accountId, String tenantId, boolean dtsEnable) {
        this.accountId = accountId;
        this.tenantId = tenantId;
        this.dtsEnable = dtsEnable;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public boolean isDtsEnable() {
        return dtsEnable;
    }
}
