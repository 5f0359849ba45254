/*
 * Stand-in for the host platform's list plug-in events: the list's filters, its data provider,
 * the formatting of each cell and a click on a cell's link. A list view wires them to its list.
 */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;

public interface IListPlugin {

    default void setFilter(SetFilterEvent e) {
    }

    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    default void packageData(PackageDataEvent e) {
    }

    default void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
