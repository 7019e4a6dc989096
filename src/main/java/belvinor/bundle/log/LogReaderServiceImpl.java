/*
 * Per-client LogReaderService that tags each added listener with the bundle it was created for, so
 * the factory can drop that bundle's listeners when it ungets the service or stops; removal and
 * getLog pass straight to the shared factory.
 */
package belvinor.bundle.log;

import java.util.Enumeration;

import org.osgi.framework.Bundle;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;

public class LogReaderServiceImpl implements LogReaderService
{
	private LogReaderServiceFactoryImpl factory;
    private Bundle clientBundle;
    
	LogReaderServiceImpl(LogReaderServiceFactoryImpl factory, Bundle clientBundle)	
	{
		this.factory = factory;
        this.clientBundle = clientBundle;
	}
    
	public void addLogListener(LogListener listener)
	{
		factory.addLogListener(listener, clientBundle);
	}

	public void removeLogListener(LogListener listener)
	{
		factory.removeLogListener(listener);
	}

	public Enumeration getLog()
	{
		return(factory.getLog());
	}
}
