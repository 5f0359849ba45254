/*
 * Stand-in for the host platform's upgrade status: whether an upgrade of the current account is
 * running, i.e. whether the account is in the setting "upgrade.accounts" (comma-separated ids).
 */
package kd.bos.orm.datasync.agent;

import java.util.Arrays;

import kd.bos.context.RequestContext;

public class UpgraderStatus {

    public static final UpgraderStatus status = new UpgraderStatus();

    private UpgraderStatus() {
    }

    public boolean isUpgradering() {
        String accountId = RequestContext.get().getAccountId();
        return Arrays.stream(System.getProperty("upgrade.accounts", "").split(",")).map(String::trim).anyMatch(accountId::equals);
    }
}
