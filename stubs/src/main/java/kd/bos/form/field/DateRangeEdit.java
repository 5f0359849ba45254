/*
 * Stand-in for the host platform's date range control: the start and end date fields it edits
 * ("start" and "end" in its spec, else <key>_start and <key>_end).
 */
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {

    public String getStartDateFieldKey() {
        String start = getSpec().getString("start");
        return start != null ? start : getKey() + "_start";
    }

    public String getEndDateFieldKey() {
        String end = getSpec().getString("end");
        return end != null ? end : getKey() + "_end";
    }
}
