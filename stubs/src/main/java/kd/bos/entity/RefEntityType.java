/*
 * Stand-in for the host platform's referable entity type: the type of an object that others
 * refer to, with its number and name properties.
 */
package kd.bos.entity;

public class RefEntityType extends MainEntityType {

    private String numberProperty = "number";
    private String nameProperty = "name";

    public RefEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
