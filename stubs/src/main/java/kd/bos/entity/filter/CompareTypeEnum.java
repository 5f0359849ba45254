/*
 * Stand-in for the host platform's comparison types of a filter row, each with its id (here the
 * comparison's own operator text).
 */
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("="), NOTEQUAL("<>"), GREATER(">"), GREATEROREQUAL(">="), LESS("<"), LESSOREQUAL("<="),
    LIKE("like"), IN("in"), NOTIN("not in"), ISNULL("is null"), ISNOTNULL("is not null"), BETWEEN("between");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The comparison type with the id, or null. */
    public static CompareTypeEnum getCompareType(String id) {
        for (CompareTypeEnum type : values()) {
            if (type.id.equalsIgnoreCase(id)) {
                return type;
            }
        }
        return null;
    }
}
