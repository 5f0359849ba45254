/*
 * Stand-in for the host platform's edit control of a field: the field key it edits and whether it
 * must be filled.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;

    public String getFieldKey() {
        return getKey();
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
