// Stand-in for the absent platform: a logger with "{}" placeholders.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void info(String msg, Throwable t);

    void debug(String msg);

    void debug(String format, Object... args);

    void error(String msg, Throwable t);
}
