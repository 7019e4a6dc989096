/*
 * Configures and starts the log bundle. start gathers six settings, first from system properties,
 * then, for any still unset, from a property file named by the URL in belvinor.log.property, and
 * passes them to LogServiceFactoryImpl. Settings land in intProp (entry, fmax, output),
 * maxFileSize (fsize) and strProp (fname, path), matched to keys by array index. sysProp and
 * getcnt record which keys are already set, so the file never overrides a system property. The two
 * factories are then attached as framework listeners and registered as LogService and
 * LogReaderService; stop removes the listeners and registrations.
 */
package belvinor.bundle.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class BundleActivatorImpl implements BundleActivator
{
	private LogServiceFactoryImpl logServiceFactory;
	private LogReaderServiceFactoryImpl logReaderServiceFactory;
	private ServiceRegistration registrationLog;
	private ServiceRegistration registrationReader;
	/**
	 * Order matters: indexes 0-2 are parsed as ints into intProp, 3 as a size in kilobytes, and
	 * 4-5 as strings into strProp at index i - 4.
	 */
	private String keys[] = {"belvinor.log.entry",
				 "belvinor.log.fmax",
				 "belvinor.log.output",
				 "belvinor.log.fsize",
				 "belvinor.log.fname",
				 "belvinor.log.path"
	};
	
	/**
	 * Defaults for entry, fmax and output, replaced wherever a property gives a non-negative
	 * integer.
	 */
	private int intProp[] = {20,
				 3,
				 3
	};

	/**
	 * Defaults for fname and path; the path stays null when neither source sets it.
	 */
	private String strProp[] = {"tsubasa.log",null};
	private boolean sysProp[] = new boolean[keys.length];
	private int getcnt;
	/**
	 * Default fsize in bytes: 0x20000 = 131072, which is 128 KB.
	 */
	private long maxFileSize = 0x20000;

	public BundleActivatorImpl()
	{
	}

	public void start(BundleContext context) throws Exception
	{
		// Boolean.getBoolean is true only when the property's text is "true", ignoring case; it
		// turns on ${name} expansion in the property file URL and in the path.
		boolean doption = Boolean.getBoolean("belvinor.tsubasa.doption");
		for (int i = 0; i < keys.length; i++) {
			long fileSize;
			int value;
			String data = null;
			try {
				data = System.getProperty(keys[i]);
				if (data != null) {
					if (i < 3) {
						value = Integer.parseInt(data);
						if (value < 0) {
							System.out.println("System.Property : "+keys[i]+" illegal value : "+value+".");
							// A rejected value keeps the default and leaves the key unmarked, so
							// the property file may still supply it.
							continue;
						}
						intProp[i] = value;
					}
					else if (i == 3) {
						// value is given in kilobytes
						fileSize = Integer.parseInt(data) << 10;
						// Example: "64" gives 64 << 10 = 65536 bytes; a result of zero or less is
						// refused.
						if (fileSize <= 0) {
							System.out.println("System.Property : "+keys[i]+" illegal value : "+fileSize+".");
							continue;
						}
						maxFileSize = fileSize;
					}
					else if(i > 3) {
						if (data.length() <= 0) {
							System.out.println("System.Property : "+keys[i]+" illegal format : \""+data+"\".");
							continue;
						}
						strProp[i - 4] = data;
					}
					sysProp[i] = true;
					getcnt++;
				}
			}
			catch (Exception e)
			{
				// A non-numeric value lands here without marking the key, so the file can still
				// supply it.
				System.out.println("System Property : "+keys[i]+" get error : "+e);
			}
		}
		
		// The file is read only when at least one key is still unset.
		if (getcnt < keys.length) {
			String prop = System.getProperty("belvinor.log.property");
			if (doption && prop != null) {
				// An unclosed ${ makes checkVariable return null, and then no file is read at all.
				prop = checkVariable(prop);
			}
			if (prop != null) {
				try {
					InputStream logProp;
					// A malformed URL or a failed read is caught below and printed, and start goes
					// on with the values it already has.
					URL propertyUrl = new URL(prop);
					if ((logProp = propertyUrl.openStream()) != null) {
						// The stream is closed even when reading it throws.
						try {
							readProperties(logProp);
						}
						finally {
							logProp.close();
						}
						// strProp[1] is belvinor.log.path.
						if (doption && strProp[1] != null) {
							prop = checkVariable(strProp[1]);
							if (prop != null) {
								// If expansion fails, the unexpanded path is kept.
								strProp[1] = prop;
							}
						}
					}
					else {
						System.out.println("belvinor.log.property : "+prop+" is not exists");
						System.out.println("use a default and SystemProperty.");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		// In ROM execution mode the output value is capped at 1; values 0 and 1 are left alone.
		if (intProp[2] > 1) {
			String mode = System.getProperty("belvinor.tsubasa.exec_mode");
			if (mode != null && mode.equals("ROM")) {
				intProp[2] = 1;
			}
		}
		logServiceFactory = new LogServiceFactoryImpl(context,
															intProp[0],
															intProp[1],
															maxFileSize,
															intProp[2],
															strProp[0],
															strProp[1]
		);
		logReaderServiceFactory = new LogReaderServiceFactoryImpl(logServiceFactory);
		context.addServiceListener(logServiceFactory);
		context.addBundleListener(logServiceFactory);
		context.addBundleListener(logReaderServiceFactory);
		context.addFrameworkListener(logServiceFactory);
		registrationLog = context.registerService("org.osgi.service.log.LogService", logServiceFactory, null);
		// The reader factory builds a separate LogReaderServiceImpl for each client bundle.
		registrationReader = context.registerService("org.osgi.service.log.LogReaderService", logReaderServiceFactory, null);
	}

	public void stop(BundleContext context) throws Exception
	{
		context.removeServiceListener(logServiceFactory);
		context.removeBundleListener(logServiceFactory);
		context.removeFrameworkListener(logServiceFactory);
		// Registrations are nulled after unregistering, so a second stop does not unregister them
		// again.
		if (registrationLog != null) {
			registrationLog.unregister();
			registrationLog = null;
		}
		if (registrationReader != null) {
			registrationReader.unregister();
			registrationReader = null;
		}
		logServiceFactory = null;
		logReaderServiceFactory = null;
	}

	/**
	 * Reads the file line by line and fills a still-unset key from any line that starts with that
	 * key, using the text after the key and one separator character. For example,
	 * "belvinor.log.fmax=5" skips 18 characters to leave "5". A filled key is marked as set, so
	 * the first valid line for each key wins. Spaces after the separator make the number fail to
	 * parse, and the line is reported as a format error.
	 */
	private void readProperties(InputStream logProp) throws Exception
	{
		BufferedReader reader = null;
		String line;
		int value;
		long fileSize;

		reader = new BufferedReader(new InputStreamReader(logProp));
		while (true) {
			if ((line = reader.readLine()) == null) {
				break;
			}
			for (int i = 0; i < keys.length; i++) {
				if (sysProp[i] == false) {
					if (line.startsWith(keys[i])) {
						// skip the key and its separator; a line of the key alone leaves ""
						line = line.substring(Math.min(keys[i].length() +1, line.length()));
						try {
							if (i < 3) {
								value = Integer.parseInt(line);
								if (value < 0) {
									System.out.println(keys[i]+" : illegal value : "+value+".");
									continue;
								}
								intProp[i] = value;
							}
							else if (i == 3) {
								fileSize = Integer.parseInt(line) << 10;
								if (fileSize <= 0) {
									System.out.println(keys[i]+" : illegal value : "+fileSize+".");
									continue;
								}
								maxFileSize = fileSize;
							}
							else if(i > 3) {
								if (line.length() <= 0) {
									System.out.println(keys[i]+" : illegal format : \""+line+"\".");
									continue;
								}
								strProp[i - 4] = line;
							}
							sysProp[i] = true;
							getcnt++;
							// Stop trying other keys once this line has been used.
							break;
						} catch (NumberFormatException e) {
							System.out.println(keys[i]+" line Format ERROR");
							break;
						}
					}
				}
			}
		}
		if (reader != null) {
			reader.close();
		}
	}

	// Replaces the first ${name} in the path with the system property "name",
	// or with the current directory if that property is not set.
	private String checkVariable(String path)
	{
		String dir;
		String head;
		String top;
		String tail;
		String name;
		int index;
		int end;

		if (path == null) {
			return(null);
		}
		// Example: "${user.home}/log" with user.home = "/home/a" gives top "/home/a/" and tail
		// "log", so the result is "/home/a/log"; text without ${ comes back unchanged, and an
		// unclosed ${ yields null.
		if ((index = path.indexOf("${")) != -1) {
			head = path.substring(0, index);
			index += 2;
			if ((end = path.indexOf("}", index)) != -1) {
				tail = path.substring(end + 1);
				name = path.substring(index, end);
				dir = System.getProperty(name);
				if (dir == null) {
					File currentDir = new File(".");
					top = currentDir.getAbsolutePath();
					top = top.replace('\\','/');
					// getAbsolutePath keeps the trailing ".", so "/work/." is trimmed to "/work/".
					if (top.endsWith("/.")) {
						top = top.substring(0, top.length() - 1);
					}
					if (!top.endsWith("/")) {
						top += "/";
					}
				}
				else {
					top = dir.replace('\\','/');
				}
				if (!top.endsWith("/"))
					top += "/";
				// Avoids a doubled slash when the text before ${ already ends in one: "/${d}/a"
				// with d = "/tmp" gives "/tmp/a".
				if (top.startsWith("/") && (head.length() > 0) && head.endsWith("/")) {
					top = top.substring(1);
				}
				if (tail.startsWith("/")) {
					tail = tail.substring(1);
				}
				return(head + top + tail);
			}
			return(null);
		}
		return(path);
	}

}
