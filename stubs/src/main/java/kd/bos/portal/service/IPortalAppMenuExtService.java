/*
 * Stand-in for the host platform's portal extension that hides app menus: given the user and the
 * menus of each app, it answers the menu ids to hide per app.
 */
package kd.bos.portal.service;

import java.util.Map;
import java.util.Set;

public interface IPortalAppMenuExtService {

    Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap);
}
