/*
 * Stand-in for the host platform's tab container: the selected tab page and the listeners that
 * hear the user select one (select).
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String selectedTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getSelectedTab() {
        return selectedTab;
    }

    /** The user selects a tab page. */
    public void select(String tabKey) {
        selectedTab = tabKey;
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(event));
    }
}
