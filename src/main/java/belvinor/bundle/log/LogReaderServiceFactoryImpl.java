/*
 * Hands each client bundle its own LogReaderServiceImpl and keeps the log listeners they add in
 * two parallel vectors, where the same index pairs a listener with the bundle that added it. A
 * listener is dropped when its reader removes it, when the adding bundle ungets the service, or
 * when that bundle stops. logged passes each entry to every current listener, and getLog returns
 * the stored log from LogServiceFactoryImpl.
 */
package belvinor.bundle.log;

import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;

public class LogReaderServiceFactoryImpl implements ServiceFactory, BundleListener
{
    private LogServiceFactoryImpl logServiceFactory;  
    private Vector logListeners;
    private Vector bundles;

    public LogReaderServiceFactoryImpl(LogServiceFactoryImpl logServiceFactory)
    {
    
	    this.logServiceFactory = logServiceFactory;
		logListeners = new Vector();
		bundles = new Vector();
		logServiceFactory.registerLogReaderService(this);
	}

	public Object getService(Bundle client, ServiceRegistration registration)
	{
        return new LogReaderServiceImpl(this, client);
	}

	public void ungetService(Bundle client, ServiceRegistration registration, Object service)
	{
		// Ungetting the service drops every listener this client added.
		removeLogListener(client);
	}

	synchronized void addLogListener(LogListener listener, Bundle bundle)
	{
		logListeners.addElement(listener);
		bundles.addElement(bundle);
	}

	synchronized void removeLogListener(LogListener listener)
	{
		int index;

    	// Removes every pairing of this listener, whichever bundle added it; a listener added
    	// twice is notified twice until it is removed.
    	while ((index = logListeners.indexOf(listener)) >= 0) {
			logListeners.removeElementAt(index);
			bundles.removeElementAt(index);
		}
	}

	private synchronized void removeLogListener(Bundle bundle)
	{
		int index;

    	while ((index = bundles.indexOf(bundle)) >= 0) {
			logListeners.removeElementAt(index);
			bundles.removeElementAt(index);
		}
	}

    Enumeration getLog()
    {
        return(logServiceFactory.getLog());
    } 

	void logged(LogEntry entry)
	{
		// A copy, so a listener removed meanwhile, even by itself, skips no other one.
		Object[] listeners = logListeners.toArray();
		for (int i = 0; i < listeners.length; i++) {
       		((LogListener)listeners[i]).logged(entry);
		}
	}

	public void bundleChanged(BundleEvent event)
	{
		if (event.getType() == BundleEvent.STOPPED) {
			removeLogListener(event.getBundle());
		}
	}
}
