/*
 * Stand-in for the host platform's value of a filter row (a bean that fastjson round-trips).
 */
package kd.bos.entity.filter;

public class FilterValue {

    private Object value;

    public FilterValue() {
    }

    public FilterValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
