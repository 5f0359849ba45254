/*
 * Stand-in for the host platform's data-sync destination types: the stored code of each type and
 * its display text. The full-text search destination is the one this project's configs use.
 */
package kd.bos.dts.enmu;

public enum DtsDestTypeEnum {

    FULLTEXT("fulltext", "全文检索");

    private final String code;
    private final String value;

    DtsDestTypeEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }

    /** The type of a stored code, or null for a code that is no destination type. */
    public static DtsDestTypeEnum from(String code) {
        for (DtsDestTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
