/*
 * Stand-in for the host platform's query state of an entry grid: the user's filter items and the
 * grid's default filter rows.
 */
package kd.bos.entity.property.entryfilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EntryQueryParam {

    private final List<EntryFilterItemInfo> filterItems;
    private final List<Map<String, List<Object>>> defaultFilterRows;

    public EntryQueryParam(List<EntryFilterItemInfo> filterItems, List<Map<String, List<Object>>> defaultFilterRows) {
        this.filterItems = filterItems == null ? new ArrayList<>() : filterItems;
        this.defaultFilterRows = defaultFilterRows == null ? new ArrayList<>() : defaultFilterRows;
    }

    public List<EntryFilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public List<Map<String, List<Object>>> getDefaultFilterRows() {
        return defaultFilterRows;
    }
}
