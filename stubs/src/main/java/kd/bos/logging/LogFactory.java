// Stand-in for the absent platform: hands out loggers backed by java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new JulLog(Logger.getLogger(type.getName()));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String msg) {
            logger.log(Level.INFO, msg);
        }

        @Override
        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        @Override
        public void info(String msg, Throwable t) {
            logger.log(Level.INFO, msg, t);
        }

        @Override
        public void debug(String msg) {
            logger.log(Level.FINE, msg);
        }

        @Override
        public void debug(String format, Object... args) {
            log(Level.FINE, format, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.log(Level.SEVERE, msg, t);
        }

        // Replaces each "{}" with the next argument; a trailing Throwable argument is logged as thrown.
        private void log(Level level, String format, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            for (int at; args != null && i < args.length && (at = format.indexOf("{}", from)) >= 0; i++) {
                sb.append(format, from, at).append(args[i]);
                from = at + 2;
            }
            sb.append(format.substring(from));
            Object last = args == null || args.length == 0 ? null : args[args.length - 1];
            logger.log(level, sb.toString(), last instanceof Throwable && i < args.length ? (Throwable) last : null);
        }
    }
}
