/*
 * Stand-in for the host platform's common error codes; each message is a format for the
 * exception's arguments.
 */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode otherUnknow = new ErrorCode("otherUnknow", "%s");
    public static final ErrorCode rabbitmqConfiguration = new ErrorCode("rabbitmqConfiguration", "%s");

    private BosErrorCode() {
    }
}
