/*
 * Collects log entries from per-bundle LogService objects and from bundle, framework and service
 * events. It keeps the newest entries in memory for readers and writes each one to standard out, a
 * log file, both or neither. The constructor fixes the output mode, file name and directory, and
 * records rotated files already on disk. getService gives each bundle its own LogServiceImpl,
 * which feeds log; log formats the entry and passes it to printLogFile, which calls logFileManage
 * to rotate and prune files before appending. Every file failure sets outputKind to 1, and nothing
 * here raises it again, so later output goes only to standard out.
 */
package belvinor.bundle.log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogService;

/**
 * Serves as the service factory and as a listener for bundle, framework and service events; each
 * event callback turns its event into one or more entries and sends them through log, the same
 * path that entries from bundles take.
 */
public class LogServiceFactoryImpl implements ServiceFactory,
        BundleListener, FrameworkListener, ServiceListener {
    /**
     * Cap on the entries kept in logs; zero or less keeps none.
     */
    private int maxLogEntryNum;
    /**
     * Number of rotated files allowed before logFileManage deletes the oldest.
     */
    private int maxLogFileNum;
    /**
     * In-memory entries with the newest at index 0, never more than maxLogEntryNum.
     */
    private Vector logs;
    /**
     * Rotation threshold in bytes: the active file is renamed once its length plus the next
     * message would reach this.
     */
    private long maxLogFileSize;

    private int outputKind; // 0:none 1:stdout 2:file 3 and more:stdout and file
    private String fileName = "tsubasa.log";
    private String filePath;

    /**
     * The part of fileName before the first dot; the active file and every rotated file share it,
     * and rotated files carry a numeric timestamp as their extension.
     */
    private String firstName;
    /**
     * Full paths of rotated files, which logFileManage searches to find and delete the oldest.
     */
    private Vector fileList;

    private LogReaderServiceFactoryImpl logReaderServiceFactory;

    LogServiceFactoryImpl(BundleContext bc, int max, int maxFile, long size,
            int outKind, String fName, String fPath) {
        this.maxLogEntryNum = max;
        this.maxLogFileNum = maxFile;
        this.maxLogFileSize = size;
        this.outputKind = outKind;
        this.fileName = fName;
        this.filePath = fPath;

        this.logs = new Vector();
        this.fileList = new Vector();

        // Only the file modes (2 and above) need a name split and a directory; modes 0 and 1 skip
        // all of this.
        if (this.outputKind > 1) {
            String fileExp = null; // as file name after "."
            StringTokenizer stk = new StringTokenizer(this.fileName, ".");

            // Example: "app.log" gives firstName "app" and extension "log"; "app.x.y" gives
            // firstName "app", and the active file becomes "app.log".
            if (stk.countTokens() == 2) {
                // There is one "." in this.fileName.
                this.firstName = stk.nextToken(); // as name before "."
                fileExp = stk.nextToken(); // as name after "."
            }
            else {
                // this.fileName has no "." or a lot of "."s.
                this.firstName = stk.nextToken(); // as name before the first "."
                fileExp = "log";
                this.fileName = this.firstName + ".log"; // as extension "log"
            }

            // With no path given, the bundle's own data area from the framework is used;
            // getDataFile returns null where the platform has no file system support, so output
            // falls back to standard out.
            if (this.filePath == null) {
                File f = bc.getDataFile("");
                if (f == null) {
                    //unable to get dir info
                    this.outputKind = 1;
                    System.out.println("Can't get a logFile. change to "
                            + outputKind);
                    return;
                }
                else {
                    // Backslashes become slashes because later code joins and splits paths only on
                    // "/".
                    this.filePath = f.toString().replace('\\', '/');
                }
            }

            if (this.outputKind > 1) {
                File f = new File(this.filePath);
                // A newly created directory holds no rotated files, so there is nothing to collect
                // after creating it.
                if (!f.exists()) {
                    //directory not exist.
                    mkdirs(this.filePath);
                    return;
                }
                else {
                    // collect the rotated log files already in the directory
                    String[] logList = f.list();
                    for (int i = 0, n = logList.length; i < n; i++) {
                        StringTokenizer st = null;
                        String tempFirstName = null;
                        String tempExName = null;
                        st = new StringTokenizer(logList[i], ".");
                        if (st.countTokens() == 2) {
                            tempFirstName = st.nextToken();
                            tempExName = st.nextToken();
                        }
                        else {
                            continue;
                        }
                        // A file with the same base but another extension was rotated earlier, so
                        // it counts toward maxLogFileNum; the active file, which has the same
                        // extension, is skipped.
                        if ((tempFirstName.equals(this.firstName))
                                && (!tempExName.equals(fileExp))) {
                            if (this.filePath.endsWith("/")) {
                                this.fileList
                                        .addElement(this.filePath + logList[i]);
                            }
                            else {
                                this.fileList.addElement(this.filePath + '/'
                                        + logList[i]);
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Each requesting bundle gets its own LogServiceImpl, bound to that bundle and sharing this
     * factory, so its entries carry the caller's bundle.
     */
    public Object getService(Bundle bundle, ServiceRegistration reg) {
        return new LogServiceImpl(this, bundle);
    }

    public void ungetService(Bundle bundle, ServiceRegistration reg, Object obj) {
    }

    /* check MAX size of log entries */
    public void log(LogEntry logEntry) {
        // New entries go to the front, and once the list grows past the cap the tail, which holds
        // the oldest, is cut. Example with a cap of 2: a third entry makes the size 3, and
        // setSize(2) drops the first one logged.
        if (this.maxLogEntryNum > 0) {
            this.logs.insertElementAt(logEntry, 0); //add log
            if (this.logs.size() > this.maxLogEntryNum) {
                this.logs.setSize(this.maxLogEntryNum); //cut log
            }
        }
        // The reader factory gets every entry, whatever the cap or output mode.
        if (this.logReaderServiceFactory != null) {
            this.logReaderServiceFactory.logged(logEntry);
        }

        /* output log file */
        if (this.outputKind > 0) {
            // Layout of a tagged line: "[date] [TAG] [B: location] [E: exception] [S: reference]
            // message", ending in CRLF; null parts print as "null".
            StringBuffer buf = new StringBuffer();
            buf.append('[').append(new Date(logEntry.getTime()));
            // Only levels 1 to 4 (LogService's ERROR, WARNING, INFO and DEBUG) get a tag. Any
            // other level is written in the free format instead.
            switch (logEntry.getLevel()) {
            case LogService.LOG_ERROR:
                buf.append("] [ERRO] ");
                break;
            case LogService.LOG_DEBUG:
                buf.append("] [DEBG] ");
                break;
            case LogService.LOG_INFO:
                buf.append("] [INFO] ");
                break;
            case LogService.LOG_WARNING:
                buf.append("] [WARN] ");
                break;
            default:
                freeLog(logEntry); //unknown
                return;
            }
            // Entries from framework errors and from some service events carry no bundle, so the
            // location stays null.
            Bundle bundle = logEntry.getBundle();
            String location = null;
            if (bundle != null) {
                location = bundle.getLocation();
            }
            buf.append("[B: ").append(location);
            buf.append("] [E: ").append(logEntry.getException());
            buf.append("] [S: ").append(logEntry.getServiceReference());
            buf.append("] ").append(logEntry.getMessage());
            buf.append("\r\n");
            printLogFile(buf.toString());
        }
        return;
    }

    /* Bundle event listner */
    public void bundleChanged(BundleEvent bundleEvent) {
        // Stays null for event types not listed, such as RESOLVED, and the entry is then logged
        // with a null message.
        String eventName = null;
        Bundle bundle = bundleEvent.getBundle();
        int eventType = bundleEvent.getType();

        switch (eventType) {
        case BundleEvent.INSTALLED:
            eventName = "bundle INSTALLED";
            break;
        case BundleEvent.STARTED:
            eventName = "bundle STARTED";
            break;
        case BundleEvent.STOPPED:
            eventName = "bundle STOPPED";
            break;
        case BundleEvent.UPDATED:
            eventName = "bundle UPDATED";
            break;
        case BundleEvent.UNINSTALLED:
            eventName = "bundle UNINSTALLED";
            break;
        default:
            break;
        }

        ServiceReference[] serviceReferences = null;
        try {
            // getRegisteredServices throws IllegalStateException once the bundle is uninstalled
            // and returns null when it has no registered services; in either case a single entry
            // without a service reference is written.
            serviceReferences = bundle.getRegisteredServices();
        }
        catch (IllegalStateException e) {
            serviceReferences = null;
        }

        if (serviceReferences != null) {
            // One debug entry per registered service, each carrying that service's reference.
            for (int i = 0, n = serviceReferences.length; i < n; i++) {
                log(new LogEntryImpl(bundle, serviceReferences[i],
                        LogService.LOG_DEBUG, eventName, null));

            }
        }
        else {
            log(new LogEntryImpl(bundle, null, LogService.LOG_DEBUG, eventName,
                    null));
        }
        return;
    }

    /* Framework event listener */
    public void frameworkEvent(FrameworkEvent frameworkEvent) {
        String eventName = null;
        Bundle bundle = frameworkEvent.getBundle();
        Throwable throwable = frameworkEvent.getThrowable();
        int eventType = frameworkEvent.getType();

        // Only STARTED and ERROR produce entries; other framework event types are dropped.
        switch (eventType) {
        case FrameworkEvent.STARTED:
            log(new LogEntryImpl(bundle, null, LogService.LOG_DEBUG,
                    "Framework STARTED", null));
            return;
        case FrameworkEvent.ERROR:
            eventName = "Framework ERROR";

            // ERROR entries are logged at LOG_ERROR with the event's throwable. One entry is
            // written per service the bundle has registered, each credited to the bundle its
            // reference names, or a single entry with no bundle when there are none.
            ServiceReference[] serviceReferences = null;
            try {
                serviceReferences = bundle.getRegisteredServices();
            }
            catch (IllegalStateException e) {
                serviceReferences = null;
            }

            if (serviceReferences != null) {
                for (int i = 0, n = serviceReferences.length; i < n; i++) {
                    log(new LogEntryImpl(serviceReferences[i].getBundle(),
                            serviceReferences[i], LogService.LOG_ERROR,
                            eventName, throwable));
                }
            }
            else {
                log(new LogEntryImpl(null, null, LogService.LOG_ERROR,
                        eventName, throwable));
            }
            return;
        default:
            break;
        }
        return;
    }

    /* Service event listner */
    public void serviceChanged(ServiceEvent serviceEvent) {
        String eventName = null;
        ServiceReference reference = serviceEvent.getServiceReference();
        int eventType = serviceEvent.getType();

        switch (eventType) {
        case ServiceEvent.REGISTERED:
            eventName = "service REGISTERED";
            break;
        case ServiceEvent.MODIFIED:
            eventName = "service MODIFIED";
            break;
        case ServiceEvent.UNREGISTERING:
            eventName = "service UNREGISTERING";
            break;
        default:
            break;
        }

        // Debug entry credited to the service's bundle; eventName is null for event types not
        // listed.
        if (reference == null) {
            log(new LogEntryImpl(null, null, LogService.LOG_DEBUG, eventName,
                    null));
            return;
        }
        else {
            log(new LogEntryImpl(reference.getBundle(), reference,
                    LogService.LOG_DEBUG, eventName, null));
            return;
        }
    }

    /**
     * Enumerates the live Vector, newest first, rather than a copy of it.
     */
    Enumeration getLog() {
        return this.logs.elements();
    }

    /**
     * Once this is set, every entry passed to log is also forwarded to the reader factory's logged
     * method.
     */
    void registerLogReaderService(LogReaderServiceFactoryImpl logReaderService) {
        this.logReaderServiceFactory = logReaderService;
    }

    private void freeLog(LogEntry logEntry) {
        StringBuffer str = new StringBuffer();
        int level = logEntry.getLevel();

        // A negative level writes the message alone, with no date or bundle.
        if (level < 0) {
            printLogFile(logEntry.getMessage());
            return;
        }

        // Example: level 5 from a bundle gives "[L=5,\t<date>, B=<location>]", then a newline, a
        // tab and the message, plus a tab-indented line for any exception.
        str.append("[L=");
        str.append(level);
        str.append(",\t");
        str.append(new Date(logEntry.getTime()).toString());

        Bundle bundle = logEntry.getBundle();
        if (bundle != null) {
            str.append(", B=");
            str.append(bundle.getLocation());
        }
        str.append("]\r\n\t");
        str.append(logEntry.getMessage()).append("\r\n");

        Throwable throwable = logEntry.getException();
        if (throwable != null) {
            str.append("\t").append(throwable.toString()).append("\r\n");
        }

        printLogFile(str.toString());
        return;
    }

    private synchronized void printLogFile(String message) {
        String fName = null;
        File file = null;
        // The active file path is rebuilt on every call from filePath and fileName; in modes 0 and
        // 1 file stays null.
        if (this.outputKind > 1) {
            if (this.filePath.endsWith("/")) {
                fName = this.filePath + this.fileName;
            }
            else {
                fName = this.filePath + '/' + this.fileName;
            }
            file = new File(fName);
        }

        // Mode 0 writes nothing, mode 1 writes to stdout only, mode 2 to the file only, and mode 3
        // and above to both; the file cases fall through to the code below.
        switch (this.outputKind) {
        case 0: //none
            return;

        case 1: //standard out
            System.out.println(message);
            return;

        case 2: //file out
            break;

        default: //standard out and file out
            System.out.println(message);
            break;
        }
        if (file == null) {
            System.out
                    .println("LogServiceFactoryImpl.printLogFile(): lost a log file.");
            this.outputKind = 1;
            return;
        }

        // Encoded in the platform default charset; the byte count is what rotation compares with
        // maxLogFileSize.
        byte[] sbuf = message.getBytes();

        //manage the log file
        if (!logFileManage(file, sbuf.length)) {
            System.out
                    .println("LogServiceFactoryImpl.printLogFile: Can't change log file.");
            return;
        }

        //output log
        try {
            // Opening with "rw" creates the file if it is missing, and seeking to its length
            // appends the message.
            RandomAccessFile rfile = new RandomAccessFile(fName, "rw");
            try {
                long len = rfile.length();
                rfile.seek(len);
                rfile.write(sbuf);
            }
            finally {
                // Closed in finally so the handle is released even when the write fails.
                rfile.close();
            }
        }
        catch (IOException e) {
            // After this failure the message itself goes to standard out, and so does every later
            // one.
            System.out
                    .println("LogServiceFactoryImpl.printLogFile(): Can't open a log file: "
                            + e);
            System.out
                    .println("Can't open a log file. So log message output standard out, after this.");
            System.out.println(message);
            this.outputKind = 1;
        }
        return;
    }

    private synchronized boolean logFileManage(File file, int length) {
        // Example with a 1000-byte limit: a 950-byte file plus a 60-byte message gives 1010, so
        // the file is rotated before the write; a 900-byte file would still take the message.
        if ((file.length() + length) >= this.maxLogFileSize) {
            //logFile is over MAX size
            File renamedFile = null;
            String fn = null;
            int tryCount = 0;
            boolean renameFlag = false;

            while (!renameFlag) {
                // The rotated name is firstName plus a timestamp extension: a two-digit year;
                // month, day, hour, minute and second padded to two digits; then milliseconds
                // padded to three. A month of 3 becomes "03" and 7 ms becomes "007", fifteen
                // digits in all.
                Calendar dc = new GregorianCalendar();
                String[] date = new String[7];
                date[0] = String.valueOf(dc.get(Calendar.YEAR));
                date[1] = String.valueOf(dc.get(Calendar.MONTH) + 1);
                date[2] = String.valueOf(dc.get(Calendar.DATE));
                date[3] = String.valueOf(dc.get(Calendar.HOUR_OF_DAY));
                date[4] = String.valueOf(dc.get(Calendar.MINUTE));
                date[5] = String.valueOf(dc.get(Calendar.SECOND));
                date[6] = String.valueOf(dc.get(Calendar.MILLISECOND));
                date[0] = date[0].substring(2, 4);
                // Pads indices 1 to 5; the milliseconds at index 6 are padded separately to three
                // digits.
                for (int i = 1, n = date.length - 1; i < n; i++) {
                    if (date[i].length() < 2) {
                        date[i] = '0' + date[i];
                    }
                }
                while (date[6].length() < 3) {
                    date[6] = '0' + date[6];
                }
                fn = this.filePath + '/' + this.firstName + '.' + date[0]
                        + date[1] + date[2] + date[3] + date[4] + date[5]
                        + date[6];

                renamedFile = new File(fn);

                if (renamedFile == null) {
                    System.out
                            .println("LogServiceFactoryImpl.LogFileManage(): Can't get a renamed log file.");
                    System.out
                            .println("Can't get a renamed log file. So log message output standard out, after this.");
                    this.outputKind = 1;
                    return false;
                }
                // Renaming frees the active name, so the next append starts a new, empty file.
                renameFlag = file.renameTo(renamedFile);
                if (renameFlag) {
                    break;
                }
                //wait before retrying the rename
                try {
                    // Each retry builds a fresh timestamp after the pause, so a different name is
                    // tried; after ten failures output falls back to standard out.
                    Thread.sleep(100); // 0.1sec
                }
                catch (Exception e) {
                }
                tryCount ++;
                if (tryCount >= 10) {
                    System.out
                    .println("LogServiceFactoryImpl.LogFileManage(): Can't get a renamed log file.");
                    System.out
                    .println("Can't get a renamed log file. So log message output standard out, after this.");
                    this.outputKind = 1;
                    return false;
                }
            }
            // Recording fn lets the new rotated file take part in pruning.
            this.fileList.addElement(fn);

            //remove old file
            long minDate = 0;
            int fileNum = 0;
            boolean existFlag = false;
            String deleteFileName = null;

            // Finds the rotated file with the smallest numeric extension, which is the oldest
            // because the fixed-width fields run from year down to milliseconds. fileNum counts
            // the matches after the first, so it is one less than their total.
            for (int i = 0, n = this.fileList.size(); i < n; i++) {
                String sname = null;
                String ename = null;
                StringTokenizer ts = null;

                sname = (String) this.fileList.elementAt(i);
                int point = sname.lastIndexOf("/");
                sname = sname.substring(point + 1);
                ts = new StringTokenizer(sname, ".");
                if (ts.countTokens() == 2) {
                    sname = ts.nextToken();
                    ename = ts.nextToken();
                }
                else {
                    continue;
                }
                long dName = 0;
                if (this.firstName.equals(sname)) {
                    try {
                        // Extensions that are not numbers are skipped.
                        dName = Long.parseLong(ename);
                    }
                    catch (NumberFormatException e) {
                        continue;
                    }
                    if (!existFlag) {
                        minDate = dName;
                        deleteFileName = (String) this.fileList.elementAt(i);
                        existFlag = true;
                        continue;
                    }
                    if (minDate > dName) {
                        minDate = dName;
                        deleteFileName = (String) this.fileList.elementAt(i);
                    }
                    fileNum++;
                }
            }
            // Example with maxLogFileNum 3: when the fourth rotated file is added, fileNum is 3,
            // so the oldest is deleted and three remain.
            if ((fileNum >= this.maxLogFileNum) && (deleteFileName != null)) {
                //delete old file
                File deleteFile = new File(deleteFileName);

                // A failed delete turns off file output and returns false, so printLogFile does
                // not write this message to the file.
                if (!deleteFile.delete()) {
                    System.out
                            .println("Can't delete file. So log messege output standard out, after this.");
                    this.outputKind = 1;
                    return false;
                }
                this.fileList.removeElement(deleteFileName);
            }

            return true;
        }
        return true;
    }

    private boolean mkdirs(String path) {
        // "." and "/" need nothing created and report false.
        if (path.equals(".")) {
            return false;
        }
        String tempPath = "";
        String fullPath = path;

        StringTokenizer st = null;
        // A drive prefix such as "C:" is kept as the start and the rest is walked, so
        // "C:/logs/app" creates "C:/logs" and then "C:/logs/app".
        int driveNum = path.indexOf(":");
        if (driveNum != -1) {
            tempPath = path.substring(0, driveNum + 1);
            fullPath = path.substring(driveNum + 1);
        }
        else if (!path.startsWith("/")) {
            // A relative path, with or without a leading "./" or "../", is walked from the current
            // directory.
            tempPath = ".";
        }
        if (fullPath.equals("/")) {
            return false;
        }
        // Each component is appended and created if it is missing; existing ones are passed over,
        // and the first failed mkdir stops the walk with false.
        st = new StringTokenizer(fullPath, "/");
        while (st.hasMoreTokens()) {
            tempPath = tempPath + '/' + st.nextToken();
            File node = new File(tempPath);

            if (node.exists()) {
                continue;
            }
            else {
                if (!node.mkdir()) {
                    return false;
                }
            }
        }
        return true;
    }
}
