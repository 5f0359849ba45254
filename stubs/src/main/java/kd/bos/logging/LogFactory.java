/*
 * Stand-in for the host platform's log factory: loggers over java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs go to the java.util.logging logger of that name, with warn as WARNING and error as SEVERE;
 * the format error fills each "{}" in turn and logs a last Throwable as the cause.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            public void info(String message) {
                logger.log(Level.INFO, message);
            }

            public void info(String message, Throwable t) {
                logger.log(Level.INFO, message, t);
            }

            public void warn(String message) {
                logger.log(Level.WARNING, message);
            }

            public void warn(String message, Throwable t) {
                logger.log(Level.WARNING, message, t);
            }

            public void error(String message) {
                logger.log(Level.SEVERE, message);
            }

            public void error(String message, Throwable t) {
                logger.log(Level.SEVERE, message, t);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, t.getMessage(), t);
            }

            public void error(String format, Object... args) {
                StringBuilder message = new StringBuilder(format);
                for (Object arg : args) {
                    int at = message.indexOf("{}");
                    if (at >= 0) {
                        message.replace(at, at + 2, String.valueOf(arg));
                    }
                }
                Object last = args.length > 0 ? args[args.length - 1] : null;
                logger.log(Level.SEVERE, message.toString(), last instanceof Throwable ? (Throwable) last : null);
            }

            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }
        };
    }
}
