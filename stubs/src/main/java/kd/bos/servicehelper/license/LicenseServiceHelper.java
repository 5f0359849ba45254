/*
 * Stand-in for the host platform's licence service. No licence is installed here: the mode type
 * is one in which every group is checked, no product version or product info is known, and a check
 * of any group finds no licence and refuses, with no form to show instead.
 */
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    /** The mode type in which the host checks every group's licence. */
    private static final int MODE_CHECK_ALL = 2;

    private LicenseServiceHelper() {
    }

    public static int getModeType() {
        return MODE_CHECK_ALL;
    }

    public static String getProductVersion() {
        return "";
    }

    /** The installed products' infos: none here. */
    public static List<Map<String, String>> getProductInfos() {
        return new ArrayList<>();
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(false, ResManager.loadKDString("没有%s分组的许可。", "LicenseServiceHelper_0",
            "bos-license", groupNumber), null);
    }
}
