/*
 * Stand-in for the host platform's filter item of an entry grid: property, comparison and value.
 */
package kd.bos.entity.property.entryfilter;

public class EntryFilterItemInfo {

    private final String propName;
    private final String compareType;
    private final Object value;

    public EntryFilterItemInfo(String propName, String compareType, Object value) {
        this.propName = propName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public String getCompareType() {
        return compareType;
    }

    public Object getValue() {
        return value;
    }
}
