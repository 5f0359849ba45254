/*
 * Stand-in for the host platform's control that shows a property of a referenced object: the
 * property shown ("displayProp" in its spec, else the part of its key after the last "_").
 */
package kd.bos.form.field;

public class BasedataPropEdit extends FieldEdit {

    public String getRefDisplayProp() {
        String prop = getSpec().getString("displayProp");
        return prop != null ? prop : getKey().substring(getKey().lastIndexOf('_') + 1);
    }
}
