/*
 * Stand-in for the host platform's resource text helper: like ResManager, the given default text,
 * formatted with its arguments when there are any.
 */
package kd.bos.bundle;

import kd.bos.dataentity.resource.ResManager;

public class BosRes {

    private BosRes() {
    }

    public static String get(String project, String key, String defaultText, Object... args) {
        return ResManager.loadKDString(defaultText, key, project, args);
    }
}
