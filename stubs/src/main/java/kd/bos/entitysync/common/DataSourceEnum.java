/*
 * Stand-in for the host platform's sources of an entity sync config: made in the form (BOS) or
 * through the OpenAPI.
 */
package kd.bos.entitysync.common;

public enum DataSourceEnum {
    BOS("BOS"), OPENAPI("OPENAPI");

    private final String code;

    DataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
