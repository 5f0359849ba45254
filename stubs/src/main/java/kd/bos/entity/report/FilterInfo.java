/*
 * Stand-in for the host platform's report filter: the filter items (field key and value) that a
 * report query is run with.
 */
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterInfo {

    private final Map<String, Object> filterItems = new LinkedHashMap<>();

    public void addFilterItem(String propName, Object value) {
        filterItems.put(propName, value);
    }

    public Object getValue(String propName) {
        return filterItems.get(propName);
    }

    public Map<String, Object> getFilterItems() {
        return filterItems;
    }
}
