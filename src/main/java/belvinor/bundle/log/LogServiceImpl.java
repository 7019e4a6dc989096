/*
 * Gives one bundle a LogService whose four log overloads each build an entry stamped with that
 * bundle, plus any service reference and exception. Each entry goes to the shared factory's log
 * method for storage, forwarding and output.
 */
package belvinor.bundle.log;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class LogServiceImpl implements LogService {
    private Bundle bundle;
    private LogServiceFactoryImpl logServiceFactory;

    LogServiceImpl(LogServiceFactoryImpl logServiceFactory, Bundle bundle) {
        this.bundle             = bundle;
        this.logServiceFactory  = logServiceFactory;
    }

    public void log(int level, String message) {
        logRequest(this.bundle, null, level, message, null);
    }

    public void log(int level, String message, Throwable exception) {
        logRequest(this.bundle, null, level, message, exception);
    }

    public void log(ServiceReference reference, int level, String message) {
        logRequest(this.bundle, reference, level, message, null);
    }

    public void log(ServiceReference reference, int level, String message,
            Throwable exception) {
        logRequest(this.bundle, reference, level, message, exception);
    }

    /**
     * The level is passed through unchecked, so levels outside the four constants reach the
     * factory's free format.
     */
    private void logRequest(Bundle bundle, ServiceReference reference,
            int level, String message, Throwable exception) {
        LogEntryImpl logEntry = new LogEntryImpl(bundle, reference, level,
                message, exception);

        this.logServiceFactory.log(logEntry);
    }
}
