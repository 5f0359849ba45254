/*
 * Stand-in for the host platform's account directory, read from the settings: "kd.accounts" lists
 * the environment's account ids (comma-separated; by default the one account "kd.account"), all
 * of tenant "kd.tenant"; "dts.accounts" lists the accounts that have data transfer turned on.
 */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    private AccountUtils() {
    }

    /** The account of the given id, or null when the environment has none of that id. */
    public static Account getAccountById(String accountId) {
        for (Account account : getAllAccounts()) {
            if (account.getAccountId().equals(accountId)) {
                return account;
            }
        }
        return null;
    }

    /** Every account of the environment. */
    public static List<Account> getAllAccounts() {
        String tenant = System.getProperty("kd.tenant", "0");
        List<String> dtsAccounts = split(System.getProperty("dts.accounts", ""));
        List<Account> accounts = new ArrayList<>();
        for (String id : split(System.getProperty("kd.accounts", System.getProperty("kd.account", "0")))) {
            accounts.add(new Account(id, tenant, dtsAccounts.contains(id)));
        }
        return accounts;
    }

    private static List<String> split(String list) {
        List<String> items = new ArrayList<>(Arrays.asList(list.split(",")));
        items.replaceAll(String::trim);
        items.removeIf(String::isEmpty);
        return items;
    }
}
