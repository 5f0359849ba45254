/*
 * Stand-in for the host platform's filter grid: the entity it filters, the fields offered, and
 * its state, which holds the condition it was given or the user entered (enter); it starts with an
 * empty condition.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private String entityNumber;
    private List<String> filterFieldKeys = new ArrayList<>();
    private final FilterGridState filterGridState = new FilterGridState();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<String> getFilterFieldKeys() {
        return filterFieldKeys;
    }

    public void setFilterFieldKeys(List<String> filterFieldKeys) {
        this.filterFieldKeys = filterFieldKeys;
    }

    public void SetValue(FilterCondition filterCondition) {
        filterGridState.filterCondition = filterCondition;
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    /** The user enters a condition. */
    public void enter(FilterCondition filterCondition) {
        filterGridState.filterCondition = filterCondition;
    }

    /** The grid's client state. */
    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
