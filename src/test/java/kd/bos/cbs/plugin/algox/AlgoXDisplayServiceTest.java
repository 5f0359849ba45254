/*
 * Tests that the portal hides the AlgoX job-monitor menus for a language outside the configured
 * list (by default zh_CN and en_US) and shows them otherwise.
 */
package kd.bos.cbs.plugin.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.portal.service.PortalAppMenuService;

class AlgoXDisplayServiceTest {

    @Test
    void jobMonitorMenusAreHiddenUnlessLanguageIsListed() {
        Map<String, Set<String>> menus = Map.of("18XSXYEL8//U", Set.of("1721901167522718720", "11GIQAG21RCU", "m1"),
            "other", Set.of("1721901167522718720"));
        String lang = System.getProperty("kd.lang");
        try {
            System.setProperty("kd.lang", "zh_TW");
            assertEquals(Map.of("18XSXYEL8//U", Set.of("m1"), "other", Set.of("1721901167522718720")),
                PortalAppMenuService.getShownMenuIds(1L, menus));
            System.setProperty("kd.lang", "en_US");
            assertEquals(menus, PortalAppMenuService.getShownMenuIds(1L, menus));
        } finally {
            if (lang == null) {
                System.clearProperty("kd.lang");
            } else {
                System.setProperty("kd.lang", lang);
            }
        }
    }
}
