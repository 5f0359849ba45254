/*
 * Stand-in for the host platform's log factory: loggers over java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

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
        };
    }
}
