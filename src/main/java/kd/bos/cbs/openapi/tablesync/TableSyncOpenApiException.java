/*
 * A rejected table sync request, carrying the error code that the endpoint answers with.
 */
package kd.bos.cbs.openapi.tablesync;

public class TableSyncOpenApiException extends Exception {

    private static final long serialVersionUID = -2217843614046436457L;

    private final String errorCode;

    public TableSyncOpenApiException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
