/*
 * Stand-in for the host platform's check of whether data transfer is turned on for the current
 * request's account, as the account directory (AccountUtils) has it.
 */
package kd.bos.orm.datasync;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;

public class DtsAccountPower {

    private DtsAccountPower() {
    }

    public static boolean isAccountDtsEnable() {
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        return account != null && account.isDtsEnable();
    }
}
