/*
 * Stand-in for the host platform's logger.
 */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);

    /** Logs the message with each "{}" replaced by the next argument; a last Throwable is the cause. */
    void error(String format, Object... args);

    boolean isInfoEnabled();
}
