/*
 * Stand-in for the host platform's archive switch. Settings: archive.enable (archiving is on) and
 * archive.enable.<account id> (archiving is configured for that account; by default as
 * archive.enable).
 */
package kd.bos.archive.config;

import kd.bos.context.RequestContext;

public class AccountEnable {

    private AccountEnable() {
    }

    public static boolean isEnable() {
        return Boolean.getBoolean("archive.enable");
    }

    public static boolean isAccountEnable() {
        String account = RequestContext.get().getAccountId();
        return Boolean.parseBoolean(System.getProperty("archive.enable." + account, String.valueOf(isEnable())));
    }
}
