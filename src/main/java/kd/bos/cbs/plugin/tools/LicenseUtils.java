/*
 * Decides whether a form may open by running a license check for a group. In mode types 2 and 4
 * the check always runs. Otherwise, product versions 1.0 to 4.0 skip it and every other version
 * runs it.
 */
package kd.bos.cbs.plugin.tools;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * License检查
 */
public class LicenseUtils {

    private LicenseUtils() {
    }

    public static void checkPerformGroup(PreOpenFormEventArgs e, String groupNumber) {
        int modeType = LicenseServiceHelper.getModeType();
        if (modeType == 2 || modeType == 4) {
            LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(groupNumber);
            // The form is cancelled exactly when no license is found, and the result's message is
            // set even when the license exists.
            e.setCancel(!checkResult.getHasLicense());
            e.setCancelMessage(checkResult.getMsg());
        } else {
            // product versions 1.0 to 4.0 skip the license check
            String productVersion = LicenseServiceHelper.getProductVersion();
            boolean noNeedCheck;
            switch (productVersion) {
                case "1.0":
                case "2.0":
                case "3.0":
                case "4.0":
                    noNeedCheck = true;
                    break;
                case "5.0":
                // "5.0" and any unrecognised version, such as "6.0", fall through to the check.
                default:
                    noNeedCheck = false;
                    break;
            }

            if (noNeedCheck) {
                return;
            }

            LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(groupNumber);
            e.setCancel(!checkResult.getHasLicense());
            e.setCancelMessage(checkResult.getMsg());
            // Only this branch also passes the result's cancel form show parameter to the event.
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        }
    }
}
