/*
 * Stand-in for the host platform's multi-language text property, stored in the "_l" table.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicSimpleProperty {

    public DynamicLocaleProperty() {
    }

    public DynamicLocaleProperty(String name) {
        super(name, String.class);
        setAlias("f" + name);
    }
}
