/*
 * Holds one OSGi log record: the constructor copies the bundle, service reference, level, message
 * and throwable it is given and stamps the current wall-clock time. The getters return those
 * values as stored, and nothing in the class changes them after construction.
 */
package belvinor.bundle.log;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;

/**
 * One log record, created by LogServiceImpl or LogServiceFactoryImpl; its time is the moment it
 * was created.
 */
public class LogEntryImpl implements LogEntry {
    private Bundle bundle;
    private ServiceReference reference;
    private int level;
    private String message;
    private Throwable exception;
    private long time;

    LogEntryImpl(Bundle bundle, ServiceReference reference, int level,
            String message, Throwable exception) {
        this.bundle     = bundle;
        this.reference  = reference;
        this.level      = level;
        this.message    = message;
        this.exception  = exception;
        // The time is taken when the entry is built, in milliseconds since the epoch, so entries
        // built in sequence carry non-decreasing times unless the system clock is set back.
        this.time       = System.currentTimeMillis();
    }

    public Bundle getBundle() {
        return this.bundle;
    }

    public ServiceReference getServiceReference() {
        return this.reference;
    }

    public int getLevel() {
        return this.level;
    }

    public String getMessage() {
        return this.message;
    }

    public Throwable getException() {
        return this.exception;
    }

    public long getTime() {
        return this.time;
    }
}
