// Stand-in for the host platform: loggers that write through slf4j.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = LoggerFactory.getLogger(type);
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String format, Object... args) {
                logger.info(format, args);
            }

            @Override
            public void warn(String message) {
                logger.warn(message);
            }

            @Override
            public void error(String message) {
                logger.error(message);
            }

            @Override
            public void error(Throwable e) {
                logger.error(String.valueOf(e.getMessage()), e);
            }

            @Override
            public void error(String message, Throwable e) {
                logger.error(message, e);
            }

            @Override
            public void error(String format, Object... args) {
                logger.error(format, args);
            }
        };
    }
}
