/*
 * Decides which portal menus to hide for the current language. A static initializer registers a
 * configuration observer that turns a comma-separated language list into the shared
 * ALGOX_MONITOR_DISPLAY array, always adding zh_CN and en_US to it. getHideMenuIdsByBizAppIds
 * reads that array. It returns an empty map when the current language is in the array, and
 * otherwise returns a fixed map from an app key to the menu ids to hide.
 */
package kd.bos.cbs.plugin.algox;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.lang.Lang;
import kd.bos.portal.service.IPortalAppMenuExtService;
import kd.bos.util.ConfigurationUtil;

public class AlgoXDisplayService implements IPortalAppMenuExtService {
    private static final String ALGOX_MONITOR_DISPLAY_KEY = "algox.jobmonitor.displayOnLang";
    private static Lang[] ALGOX_MONITOR_DISPLAY; // 显示algox监控的语言

    static {
        String defaultDisplayOnLang = String.join(",", Lists.newArrayList(Lang.zh_CN.name(),
                Lang.en_US.name()));

        ConfigurationUtil.observeString(ALGOX_MONITOR_DISPLAY_KEY,
                defaultDisplayOnLang, configValue -> {
                    String v = (String) configValue;

                    if (v == null) {
                        v = defaultDisplayOnLang;
                    } else {
                        // A configured list is extended with the defaults instead of replacing
                        // them, so zh_CN and en_US are always passed to Lang.from. For example,
                        // "xx,zh_CN" becomes "xx,zh_CN,zh_CN,en_US". The Set drops the duplicate
                        // zh_CN, and xx is skipped if Lang.from throws or returns null.
                        v += ',' + defaultDisplayOnLang;
                    }

                    String[] split = v.split(",");
                    Set<Lang> langList = new HashSet<>(v.length());
                    for (String item : split) {
                        try {
                            Lang lang = Lang.from(item);
                            if (lang != null) {
                                langList.add(lang);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    ALGOX_MONITOR_DISPLAY = langList.toArray(new Lang[0]);
                });
    }

    @Override
    public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap) {
        final HashMap<String, Set<String>> result = new HashMap<>();
        // The field is read into a local once, so the loop runs over a single array even if the
        // observer replaces the field during the call.
        final Lang[] algoxMonitorDisplay = ALGOX_MONITOR_DISPLAY;
        for (Lang lang : algoxMonitorDisplay) {
            if (Lang.get().equals(lang))
                return result;
        }

        // Reached only when the current language is not listed; the one app key maps to the two
        // menu ids that are hidden.
        result.put("18XSXYEL8//U", Sets.newHashSet("1721901167522718720", "11GIQAG21RCU"));
        return result;
    }
}
