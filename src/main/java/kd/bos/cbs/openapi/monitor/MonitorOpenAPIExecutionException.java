/*
 * A failed monitor API call, carrying the OAM error code that the endpoint answers with.
 */
package kd.bos.cbs.openapi.monitor;

public class MonitorOpenAPIExecutionException extends Exception {

    private static final long serialVersionUID = 3016552541187046371L;

    private final String errorCode;

    public MonitorOpenAPIExecutionException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public MonitorOpenAPIExecutionException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
