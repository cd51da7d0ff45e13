package lb;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logs the installer's messages by key through java.util.logging to the console. The keys are
 * looked up in the lb.LocalStrings bundle; INFO is the level where none is given.
 */
public class LBLogger {

    private final Logger logger = Logger.getLogger("lb", "lb.LocalStrings");

    private final StringManager stringManager = new StringManager(logger.getResourceBundle());

    public StringManager getStringManager() {
        return stringManager;
    }

    public void logMessage(String key) {
        logMessage(Level.INFO, key, null, null);
    }

    public void logMessage(String key, Object[] args) {
        logMessage(Level.INFO, key, args, null);
    }

    public void logMessage(Level level, String key) {
        logMessage(level, key, null, null);
    }

    public void logMessage(Level level, String key, Object[] args) {
        logMessage(level, key, args, null);
    }

    public void logMessage(Level level, String key, Throwable thrown) {
        logMessage(level, key, null, thrown);
    }

    public void logMessage(Level level, String key, Object[] args, Throwable thrown) {
        LogRecord record = new LogRecord(level, key);
        record.setLoggerName(logger.getName());
        record.setResourceBundle(logger.getResourceBundle());
        record.setParameters(args);
        record.setThrown(thrown);
        logger.log(record);
    }
}
