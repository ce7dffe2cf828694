// Part of the host stand-in for IntelliJ IDEA 7: the Logger factory, logging to standard error.
package ideastub;

import com.intellij.openapi.diagnostic.Logger;
import org.apache.log4j.Level;

public class HostLogger extends Logger implements Logger.Factory {
    private final String category;

    public HostLogger(String category) {
        this.category = category;
    }

    public Logger getLoggerInstance(String category) {
        return new HostLogger(category);
    }

    private void log(String level, String message, Throwable t) {
        System.err.println(level + " " + category + ": " + message);
        if (t != null) t.printStackTrace();
    }

    /**
     * Debug output is always off and debug messages are dropped here, and setLevel below ignores
     * its argument, unlike IDEA's log4j-backed logger, where debug can be enabled.
     */
    public boolean isDebugEnabled() {
        return false;
    }

    public void debug(String message) {
    }

    public void debug(Throwable t) {
    }

    public void debug(String message, Throwable t) {
    }

    public void error(String message, Throwable t, String... details) {
        log("ERROR", message, t);
    }

    public void info(String message) {
        log("INFO", message, null);
    }

    public void info(String message, Throwable t) {
        log("INFO", message, t);
    }

    public void warn(String message, Throwable t) {
        log("WARN", message, t);
    }

    public void setLevel(Level level) {
    }
}
