/*
 * Stand-in for the host platform's exception helper: wraps a throwable as an unchecked one.
 */
package kd.bos.xdb.exception;

public class ExceptionUtil {

    private ExceptionUtil() {
    }

    public static RuntimeException wrap(Throwable t) {
        return asRuntimeException(t);
    }

    public static RuntimeException asRuntimeException(Throwable t) {
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }
}
