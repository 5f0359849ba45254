/*
 * Stand-in for the host platform's data-sync helpers: whether data sync is on in this environment
 * (the setting "dts.sync.enable", on unless set to something other than "true"), the accounts of
 * the environment from the account directory, and the display name of an entity from the metadata.
 */
package kd.bos.dts;

import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.EntityMetadataCache;

public class DtsUtils {

    private DtsUtils() {
    }

    public static boolean dtsEnable() {
        return "true".equals(System.getProperty("dts.sync.enable", "true"));
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        return AccountUtils.getAllAccounts();
    }

    public static String getDisplayNameLocaleValue(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName().getLocaleValue();
    }
}
