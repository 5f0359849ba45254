/*
 * A rejected entity sync query, carrying the error code that the endpoint answers with.
 */
package kd.bos.cbs.openapi.entitysync;

public class EntitySyncOpenApiException extends Exception {

    private static final long serialVersionUID = 5410939120716395837L;

    private final String errorCode;

    public EntitySyncOpenApiException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
