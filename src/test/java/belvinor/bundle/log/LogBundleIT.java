/*
 * Integration tests that each start a fresh Felix framework through start(). That method sets the
 * requested system properties, sends System.out into a buffer, installs the bundle from the jar
 * named by the bundle.jar property and starts it. Tests fetch services with service(), read stored
 * messages with messages() and inspect console text, files and events. tearDown restores
 * System.out, stops the framework and clears every belvinor.* property, so settings from one test
 * do not reach the next.
 */
package belvinor.bundle.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

/**
 * Runs the packaged bundle in a real Felix framework, whose system bundle exports
 * org.osgi.service.log so that the test is a client of the bundle's services.
 */
public class LogBundleIT {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Framework framework;
    private Bundle logBundle;
    /**
     * Saved before any test redirects output, so tearDown can put the real console back.
     */
    private PrintStream stdout = System.out;
    /**
     * Collects everything printed after the redirect in start(); tests search this text for
     * console log lines.
     */
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    @After
    public void tearDown() throws Exception {
        System.setOut(stdout);
        if (framework != null) {
            framework.stop();
            // Waits up to 10 seconds for shutdown, so the bundle is stopped before its properties
            // are cleared.
            framework.waitForStop(10000);
        }
        // stringPropertyNames returns a set that is not backed by the properties, so clearing
        // entries inside the loop does not disturb the iteration.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("belvinor.")) {
                System.clearProperty(key);
            }
        }
    }

    /**
     * Sets the settings (key, value pairs) as system properties, then starts a framework with the
     * log bundle, so that it also sees the framework's STARTED event.
     */
    private BundleContext start(String... settings) throws Exception {
        // Settings are read in key, value pairs. For example, start("a", "1", "b", "2") sets a=1
        // and b=2. An odd count fails at settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        Map<String, String> config = new HashMap<>();
        // A new storage folder for each call means no bundle cache carries over between tests.
        config.put(Constants.FRAMEWORK_STORAGE, tmp.newFolder().getPath());
        // The system bundle exports the log API, so the bundle and this test resolve the same
        // LogService and LogReaderService classes.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.log;version=1.3");
        framework = new FrameworkFactory().newFramework(config);
        framework.init();
        // Redirecting after init() but before the bundle starts captures the bundle's startup
        // reports, such as the illegal-value message.
        System.setOut(new PrintStream(out, true));
        logBundle = framework.getBundleContext().installBundle(
                new File(System.getProperty("bundle.jar")).toURI().toString());
        logBundle.start();
        framework.start();
        return framework.getBundleContext();
    }

    private <T> T service(BundleContext context, Class<T> type) {
        // Takes the reference the framework returns for the type and never ungets the service;
        // framework shutdown in tearDown releases it.
        return context.getService(context.getServiceReference(type));
    }

    /** Installs a bundle that has only a manifest. */
    private Bundle install(BundleContext context, String name) throws Exception {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        main.putValue(Constants.BUNDLE_SYMBOLICNAME, name);
        File jar = tmp.newFile(name + ".jar");
        // Closing the stream writes the manifest, which is the jar's only content.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return context.installBundle(jar.toURI().toString());
    }

    private List<String> messages(BundleContext context) {
        List<String> messages = new ArrayList<>();
        // Messages are gathered in the order getLog yields them, which the other tests show to be
        // newest first.
        for (Enumeration<?> e = service(context, LogReaderService.class).getLog(); e.hasMoreElements();) {
            messages.add(((LogEntry) e.nextElement()).getMessage());
        }
        return messages;
    }

    @Test
    public void registersBothServicesWhileActive() throws Exception {
        BundleContext context = start();
        assertNotNull(context.getServiceReference(LogService.class));
        assertNotNull(context.getServiceReference(LogReaderService.class));
        // Stopping the bundle must withdraw both registrations, so both lookups return null
        // afterwards.
        logBundle.stop();
        assertNull(context.getServiceReference(LogService.class));
        assertNull(context.getServiceReference(LogReaderService.class));
    }

    @Test
    public void readsSystemPropertiesReportsIllegalOnesAndCapsOutputInRomMode() throws Exception {
        File dir = tmp.newFolder();
        // -5 is rejected for belvinor.log.entry and reported on the console. In ROM mode, 25
        // errors leave 20 stored entries, message 24 still reaches stdout, and nothing is written
        // under the path.
        BundleContext context = start("belvinor.log.entry", "-5", "belvinor.log.output", "3",
                "belvinor.log.path", dir.getPath(), "belvinor.tsubasa.exec_mode", "ROM");
        LogService log = service(context, LogService.class);
        for (int i = 0; i < 25; i++) {
            log.log(LogService.LOG_ERROR, "message " + i);
        }
        assertTrue(out.toString().contains("belvinor.log.entry illegal value : -5."));
        assertEquals(20, messages(context).size());
        assertTrue(out.toString().contains("message 24"));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void tagsLevelsOnStandardOutput() throws Exception {
        LogService log = service(start("belvinor.log.output", "1"), LogService.class);
        String[] tags = {"ERRO", "WARN", "INFO", "DEBG"};
        for (int level = 1; level <= 4; level++) {
            log.log(level, "level " + level);
            // Level n maps to tags[n - 1], so level 2 expects "[WARN]". The entry comes from the
            // System Bundle because the service was obtained through the framework's context.
            assertTrue(out.toString().contains("] [" + tags[level - 1] + "] [B: System Bundle] [E: null] [S: null] level " + level));
        }
        log.log(5, "level 5");
        // A level outside 1 to 4 uses another layout: "[L=5," with a tab, the bundle name, then
        // CRLF, a tab, the message and CRLF. (?s) lets .* cross line breaks.
        assertTrue(out.toString().matches("(?s).*\\[L=5,\t[^\\]]*, B=System Bundle\\]\r\n\tlevel 5\r\n.*"));
        log.log(-1, "bare");
        // A negative level prints the bare message between line separators.
        assertTrue(out.toString().contains(System.lineSeparator() + "bare" + System.lineSeparator()));
    }

    @Test
    public void readsPropertyFileBehindSystemPropertiesAndExpandsPath() throws Exception {
        File file = tmp.newFile("log.properties");
        // The file gives entry=1, output=2 and a path using ${belvinor.test.home}. The system
        // property entry=3 should override the file's value, while the file's output and path take
        // effect with the placeholder expanded.
        Files.write(file.toPath(), ("belvinor.log.entry=1\nbelvinor.log.output=2\n"
                + "belvinor.log.path=${belvinor.test.home}/logs\n").getBytes());
        BundleContext context = start("belvinor.log.property", file.toURI().toString(),
                "belvinor.log.entry", "3", "belvinor.tsubasa.doption", "true",
                "belvinor.test.home", tmp.getRoot().getPath());
        LogService log = service(context, LogService.class);
        for (int i = 0; i < 5; i++) {
            log.log(LogService.LOG_ERROR, "message " + i);
        }
        // Three entries kept, not one, shows that the system property won over the file.
        assertEquals(3, messages(context).size());
        // The file sits under the expanded path, which is the temporary root plus "/logs".
        String text = new String(Files.readAllBytes(new File(tmp.getRoot(), "logs/tsubasa.log").toPath()));
        assertTrue(text.contains("message 4"));
    }

    @Test(timeout = 10000)
    public void logsEntriesTaggedWithTheCallerToReaderAndListeners() throws Exception {
        BundleContext context = start("belvinor.log.entry", "3");
        Bundle client = install(context, "client");
        client.start();
        LogService log = service(client.getBundleContext(), LogService.class);
        LogReaderService reader = service(context, LogReaderService.class);
        // Bundle events reach the log on the framework's event thread; the client's STARTED is
        // waited for, so that only the test's entries follow it.
        LogEntry newest;
        // The first element of getLog is the newest entry. Polling stops once that entry is the
        // client's STARTED event, so no later bundle event can slip in among the test's entries.
        while ((newest = (LogEntry) reader.getLog().nextElement()).getBundle() != client
                || !"bundle STARTED".equals(newest.getMessage())) {
            Thread.sleep(10);
        }
        List<String> heard = new ArrayList<>();
        LogListener listener = entry -> heard.add(entry.getMessage());
        reader.addLogListener(listener);
        for (String message : new String[] {"one", "two", "three", "four"}) {
            log.log(LogService.LOG_INFO, message);
        }
        reader.removeLogListener(listener);
        log.log(LogService.LOG_INFO, "five");
        // The check runs right after logging, so it expects each listener call for one to four to
        // have happened by then, and five to be missed after removal.
        assertEquals(Arrays.asList("one", "two", "three", "four"), heard);
        Enumeration<?> entries = reader.getLog();
        // With capacity 3, only the three newest remain, newest first: five, four, three. The
        // STARTED entry and one and two have been pushed out.
        for (String message : new String[] {"five", "four", "three"}) {
            LogEntry entry = (LogEntry) entries.nextElement();
            assertEquals(message, entry.getMessage());
            assertSame(client, entry.getBundle());
        }
        assertFalse(entries.hasMoreElements());
    }

    @Test(timeout = 10000)
    public void logsFrameworkBundleAndServiceEvents() throws Exception {
        // A capacity of 100 leaves room for every framework, service and bundle event this test
        // produces.
        BundleContext context = start("belvinor.log.entry", "100");
        ServiceRegistration<Runnable> registration = context.registerService(Runnable.class, () -> { }, null);
        ServiceReference<Runnable> reference = registration.getReference();
        registration.unregister();
        Bundle other = install(context, "other");
        other.start();
        // The service events carry bundle 0 because the registration went through the framework's
        // context. A " mine" suffix marks an entry whose service reference is the very reference
        // of that registration.
        List<String> expected = Arrays.asList("Framework STARTED 0", "service REGISTERED 0 mine",
                "service UNREGISTERING 0 mine", "bundle INSTALLED " + other.getBundleId(),
                "bundle STARTED " + other.getBundleId());
        List<String> seen = new ArrayList<>();
        // Bundle and framework events reach the log on the framework's event thread.
        while (!seen.containsAll(expected)) {
            Thread.sleep(10);
            // seen is rebuilt from a fresh enumeration on each pass, and the test's timeout ends
            // the loop if an event never appears.
            seen.clear();
            for (Enumeration<?> e = service(context, LogReaderService.class).getLog(); e.hasMoreElements();) {
                LogEntry entry = (LogEntry) e.nextElement();
                seen.add(entry.getMessage() + " " + entry.getBundle().getBundleId()
                        + (entry.getServiceReference() == reference ? " mine" : ""));
            }
        }
    }

    @Test
    public void rotatesLogFilesCountingThoseFoundAtStart() throws Exception {
        // A relative path, created below the current folder.
        File dir = new File("target/" + tmp.getRoot().getName() + "/logs");
        // With fsize 1 and fmax 2, logging about 4 KB must rotate out more than two files, yet
        // exactly two rotated files stay.
        BundleContext context = start("belvinor.log.output", "2", "belvinor.log.path", dir.getPath(),
                "belvinor.log.fsize", "1", "belvinor.log.fmax", "2");
        logKilobytes(context, 4);
        List<String> first = rotated(dir);
        assertEquals(2, first.size());
        logBundle.stop();
        logBundle.start();
        // After the restart, the two rotated files already on disk count toward fmax. Two more KB
        // therefore removes the smallest earlier name and keeps the total at two.
        logKilobytes(context, 2);
        List<String> now = rotated(dir);
        assertEquals(2, now.size());
        assertFalse(now.contains(first.get(0)));
        assertTrue(new File(dir, "tsubasa.log").isFile());
    }

    /** Logs about n KB, a millisecond apart so that each rotation gets its own name. */
    private void logKilobytes(BundleContext context, int n) throws Exception {
        LogService log = service(context, LogService.class);
        // With each line taken as roughly 100 bytes, n = 4 logs 40 lines.
        for (int i = 0; i < n * 10; i++) {
            log.log(LogService.LOG_ERROR, "message " + i);
            Thread.sleep(1);
        }
    }

    private List<String> rotated(File dir) {
        // Only names made of "tsubasa." and exactly 15 digits count as rotated, which excludes
        // tsubasa.log. Names of equal length sort in numeric order, so element 0 is the smallest.
        List<String> names = new ArrayList<>(Arrays.asList(dir.list((d, name) -> name.matches("tsubasa\\.\\d{15}"))));
        names.sort(null);
        return names;
    }
}
