/*
 * Stand-in for the host platform's portal menu service: it drives the menu extensions. The
 * extensions are the IPortalAppMenuExtService classes registered for Java's service loader
 * (META-INF/services); each is asked which menus to hide, and the portal shows the others.
 */
package kd.bos.portal.service;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

public class PortalAppMenuService {

    private PortalAppMenuService() {
    }

    /** The menu ids of each app that the user is shown, once every extension has hidden its own. */
    public static Map<String, Set<String>> getShownMenuIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap) {
        Map<String, Set<String>> shown = new LinkedHashMap<>();
        appIdAndMenuIdMap.forEach((appId, menuIds) -> shown.put(appId, new LinkedHashSet<>(menuIds)));
        for (IPortalAppMenuExtService extension : ServiceLoader.load(IPortalAppMenuExtService.class)) {
            Map<String, Set<String>> hidden = extension.getHideMenuIdsByBizAppIds(userId, appIdAndMenuIdMap);
            hidden.forEach((appId, menuIds) -> {
                if (shown.containsKey(appId)) {
                    shown.get(appId).removeAll(menuIds);
                }
            });
        }
        return shown;
    }
}
