/*
 * Stand-in for the host platform's property of a field that mirrors a property of a base data
 * field of the same object (the entity file's "refprop" kind, with "ref": "<basedata field>.<its
 * property>"): the form's model fills it when the base data field is set, and it is saved with
 * the object.
 */
package kd.bos.entity.property;

public class BasedataPropFieldProp extends TextProp {

    private String basedataField;
    private String refProp;

    public String getBasedataField() {
        return basedataField;
    }

    public String getRefProp() {
        return refProp;
    }

    /** The mirrored path: the base data field and its property, "field.property". */
    public void setRef(String ref) {
        int dot = ref.indexOf('.');
        basedataField = ref.substring(0, dot);
        refProp = ref.substring(dot + 1);
    }
}
