/*
 * Applies queued quick-fix packs to a stopped server installation. main builds one instance, and
 * StartProcess finds the home directory from the working directory and sets up a rotating file
 * log. It then stops early if bin/.lock exists, if the quickfixer/qppm folder is missing or has no
 * files, or if the system preference store can't be written. For each .qpm file, applyQPPMs
 * renames it to .ppm, reads QPMNAME from its embedded build.properties and runs an external
 * UpdateManager JVM through executeCommand. installPPM sorts that output into installed, reverted
 * or failed and merges the result into fixHistory.properties. The pack is then moved to the backup
 * folder; serverHome, lastFixStatus and lastFixInstallTime carry state between these steps.
 */
package com.calvodex.silentmigration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SilentPatchUpdater {

    /**
     * initLogger attaches the file handler, so records logged before it runs, such as the one from
     * getServerHome, still go through the parent handlers.
     */
    private Logger logger = Logger.getLogger(SilentPatchUpdater.class.getName());

    /**
     * FileHandler replaces %g with the generation number, giving silentupdation0.log to
     * silentupdation4.log for the count of 5 set in initLogger.
     */
    private final String silentUpdationLog = "logs" + File.separator + "silentupdation%g.log";

    private final String quickFixerFolderName = "quickfixer";

    /**
     * Relative to serverHome; processed packs land here under their original .qpm names.
     */
    private final String quickFixBackupFolder = "Patch" + File.separator + "PatchBackup" + File.separator + "QuickFixerBackup";

    /**
     * Relative to serverHome; storeProperties merges new keys into this file rather than replacing
     * it.
     */
    private final String quickFixHistoryFile = "conf" + File.separator + "User-Conf" + File.separator + "fixHistory.properties";

    private final String lastFixStatusProperty = "LastQuickFixerStatus";

    private final String lastFixNameProperty = "LastQuickFixerName";

    private final String lastFixInstallTimeProperty = "LastQuickFixerInstallTime";

    private final String qpmExt = ".qpm";

    private final String ppmExt = ".ppm";

    /**
     * applyQPPMs sets this back to "failed" before each pack, and only the success branch of
     * installPPM sets it to "successful".
     */
    private String lastFixStatus = "failed";

    /**
     * Set per pack in applyQPPMs and written as LastQuickFixerInstallTime by updatePropertiesFile.
     */
    private String lastFixInstallTime = "";

    /**
     * Rebuilt by loadMessages for each pack and holds the install, revert and exception maps in
     * that order.
     */
    private List messageMaps = null;

    private HashMap installSuccessMap = null;

    private HashMap revertSuccessMap = null;

    private HashMap exceptionMap = null;

    /**
     * Filled by StartProcess before anything else runs; installPPM and applyQPPMs read it.
     */
    private String serverHome = "";

    public static void main(String[] args) {
	SilentPatchUpdater sPatchUpdateObj = new SilentPatchUpdater();
	sPatchUpdateObj.StartProcess();
    }

    /**
     * Each check returns early, so the order decides what gets created: the log and backup folder
     * exist even when no pack is waiting. Any exception is logged rather than thrown.
     */
    private void StartProcess() {
	try {
	    serverHome = getServerHome();
	    initLogger(serverHome);

	    logger.log(Level.INFO, "SilentUpdation Class is initialized");

	    String binPath = serverHome + File.separator + "bin" + File.separator;
	    String lockFile = binPath + ".lock";

	    File lock = new File(lockFile);
	    // A .lock file under bin marks the product as running, and no pack is touched while it
	    // exists.
	    if (lock.isFile()) {
		logger.log(Level.INFO, "PRODUCT IS RUNNING as .lock exist");
		return;
	    }
	    String fixesHome = serverHome + File.separator + "quickfixer" + File.separator + "qppm";
	    File fixFolder = new File(fixesHome);
	    String backupHome = serverHome + File.separator + quickFixBackupFolder;
	    File backupFolder = new File(backupHome);
	    if (!backupFolder.exists()) {
		backupFolder.mkdir();
	    }
	    if (!fixFolder.exists()) {
		return;
	    }
	    logger.log(Level.INFO, "QuickFixer Folder Exist");

	    // Only regular files count, so subfolders of qppm never make the list non-empty.
	    File[] filesList = fixFolder.listFiles(new FileFilter() {
		@Override
		public boolean accept(File pathname) {
		    return pathname.isFile();
		}
	    });
	    if (filesList.length > 0) {

		// The admin probe runs only when there is at least one file, so an empty folder never
		// touches the preference store.
		if (!isRunningOnAdminMode()) {
		    return;
		}
		logger.log(Level.INFO, "Files Present in QuickFixer Folder: ");
		for (File file : filesList) {
		    logger.log(Level.INFO, file.getName());
		}
		applyQPPMs(filesList, fixesHome, backupHome, false);
		return;
	    } else {
		logger.log(Level.INFO, "NO QPM Found..");
		return;
	    }

	} catch (Exception e) {
	    logger.log(Level.SEVERE, "Exception occurred in SilentUpdation : ", e);
	}
    }

    /**
     * Checks rights by writing, removing and flushing a key in the system-wide preference tree. An
     * exception from any of those steps means the caller gives up; otherwise it returns true.
     */
    private boolean isRunningOnAdminMode() {
	boolean runsOnAdminMode = true;
	try {
	    Preferences prefs = Preferences.systemRoot();
	    prefs.put("isAdminMode", "true");
	    prefs.remove("isAdminMode");
	    prefs.flush();

	    logger.log(Level.INFO, "SilentPatchUpdater :: User has full Administrator Privilege");
	} catch (Exception e) {
	    runsOnAdminMode = false;
	    logger.log(Level.INFO, "SilentPatchUpdater :: You do not have the administrator permission or full control access to install the qpm pack");
	    System.out.println("You do not have the administrator permission or full control access to install the qpm pack");
	}
	return runsOnAdminMode;
    }

    /**
     * Handles only names containing ".qpm"; other files stay in qppm. replace changes every
     * occurrence, e.g. "fix1.qpm" becomes "fix1.ppm" and "a.qpm.bak" becomes "a.ppm.bak".
     */
    private void applyQPPMs(File[] filesList, String fixesHome, String backupHome, boolean isOndemandQuickFix) throws Exception {
	String ppmName = "";
	String fixName = "";
	for (File file : filesList) {
	    if (file.getName().contains(this.qpmExt)) {
		fixName = file.getName();
		logger.log(Level.INFO, "Going to apply : " + fixName);
		ppmName = fixName.replace(this.qpmExt, this.ppmExt);

		logger.log(Level.INFO, "Renamed qpm :::: " + ppmName);

		try {
		    // move logs failures instead of throwing. If the rename fails, the extraction below
		    // finds no .ppm file and returns false, so nothing is installed.
		    move(fixesHome + File.separator + fixName, fixesHome + File.separator + ppmName);
		    logger.log(java.util.logging.Level.SEVERE, "Renamed the QPM file: " + fixName + " to PPM file: " + ppmName);
		    loadMessages();
		    // The time and status are reset before each pack so that the history written by
		    // installPPM describes this pack and not the one before it.
		    SimpleDateFormat time_formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		    lastFixInstallTime = time_formatter.format(System.currentTimeMillis());
		    lastFixStatus = "failed";
		    // build.properties is unpacked into the qppm folder itself; loadProps reads it from
		    // there and it is deleted after the install.
		    if (extractFileFromZip(fixesHome + File.separator + ppmName, fixesHome, "build.properties")) {
			String patchName = loadProps(fixesHome);
			logger.log(java.util.logging.Level.SEVERE, "Patch Name from the build : " + patchName);
			if (!patchName.equals("")) {
			    // The history key is QPMNAME plus ".qpm", e.g. QPMNAME "Fix42" gives keys such as
			    // "Fix42.qpm.status".
			    installPPM(fixesHome + File.separator + ppmName, this.serverHome, patchName + this.qpmExt, messageMaps, isOndemandQuickFix);
			    new File(fixesHome + File.separator + "build.properties").delete();
			}
		    }
		} catch (Exception e) {
		    logger.log(java.util.logging.Level.SEVERE, "Exception occured " + e);
		}
		// This sits outside the try, so the pack is moved to backup whether or not it installed.
		// That keeps the next run from applying it again.
		move(fixesHome + File.separator + ppmName, backupHome + File.separator + fixName);
	    }
	}
    }

    /**
     * Returns QPMNAME from build.properties in the given folder, or "" when the key is absent or
     * the file can't be read.
     */
    private static String loadProps(String filePath) {
	String qpmName = "";
	Properties prop = new Properties();
	InputStream input = null;
	try {
	    input = new FileInputStream(filePath + File.separator + "build.properties");
	    // load a properties file
	    prop.load(input);
	    qpmName = prop.getProperty("QPMNAME", "");
	} catch (IOException ex) {
	    ex.printStackTrace();
	} finally {
	    if (input != null) {
		try {
		    input.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	}
	return qpmName;
    }

    /**
     * Sets up a 5 MB, 5-file, append-mode FileHandler under serverHome/logs and turns off parent
     * handlers, so later records go only to that file. Each line reads "date time  [logger]
     * [LEVEL] : message", followed by any stack trace.
     */
    private void initLogger(String serverHome) {
	try {
	    String logFileLocation = serverHome + File.separator + "logs";
	    File logfolder = new File(logFileLocation);
	    if (!logfolder.exists()) {
		logfolder.mkdir();
	    }
	    logger.setUseParentHandlers(false);
	    String logFileName = serverHome + File.separator + silentUpdationLog;
	    FileHandler handler = new FileHandler(logFileName, 5 * 1024 * 1024, 5, true);
	    SimpleFormatter logFormatter = new SimpleFormatter() {
		private Date dat = new Date();
		private static final String FORMAT = "{0,date} {0,time}";
		private MessageFormat formatter;
		private Object[] args = new Object[1];
		private String lineSeparator = System.getProperty("line.separator");

		@Override
		public synchronized String format(LogRecord record) {
		    StringBuffer sb = new StringBuffer();
		    dat.setTime(record.getMillis());
		    args[0] = dat;
		    StringBuffer text = new StringBuffer();
		    // The MessageFormat is built on first use and then reused.
		    if (formatter == null) {
			formatter = new MessageFormat(FORMAT);
		    }
		    formatter.format(args, text, null);
		    sb.append(text);
		    sb.append(" ");
		    sb.append(" [");
		    sb.append(record.getLoggerName());
		    sb.append("] ");
		    String message = formatMessage(record);
		    sb.append(" [");
		    sb.append(record.getLevel().getLocalizedName());
		    sb.append("] ");
		    sb.append(": ");
		    sb.append(message);

		    if (record.getThrown() != null) {
			try {
			    StringWriter sw = new StringWriter();
			    PrintWriter pw = new PrintWriter(sw);
			    record.getThrown().printStackTrace(pw);
			    pw.close();
			    sb.append(sw.toString());
			} catch (Exception ex) {
			}
		    }
		    sb.append(lineSeparator);
		    return sb.toString();
		}
	    };

	    handler.setFormatter(logFormatter);
	    logger.addHandler(handler);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Builds fresh maps on each call, so every pack starts from the same message set.
     */
    private void loadMessages() {
	messageMaps = new ArrayList();
	installSuccessMap = new HashMap();
	revertSuccessMap = new HashMap();
	exceptionMap = new HashMap();

	installSuccessMap.put("install", "Service Pack installed successfully");
	revertSuccessMap.put("revertMsp", "Uninstallation Completed");
	revertSuccessMap.put("revertIntp", "Uninstalled successfully");
	exceptionMap.put("NullPointer", "might be null in row");
	exceptionMap.put("Fatal error", "some problem ");
	exceptionMap.put("NumberFormatException", "number mismatch ");
	exceptionMap.put("Could not create connection", "connection failed");
	exceptionMap.put("Error occurred :: Irrevertable exception occurred.", "Irrevertable exception occurred");
	exceptionMap.put("The ppm file that you have specified is not compatible with this product.", "Compatible issue");

	messageMaps.add(installSuccessMap);
	messageMaps.add(revertSuccessMap);
	messageMaps.add(exceptionMap);

    }

    /**
     * Merges five keys into the history file. For example, fixName "Fix42.qpm" with status
     * "installed" writes Fix42.qpm.status, Fix42.qpm.updatedtime in epoch millis, and the three
     * LastQuickFixer keys. Failures are only logged, and status is returned unchanged.
     */
    private String updatePropertiesFile(String serverHome, String fixName, String status, boolean isOndemandQuickFix) {
	try {
	    String propertyFile = serverHome + File.separator + quickFixHistoryFile;
	    Properties fixHistory = new Properties();
	    fixHistory.setProperty(fixName + ".status", status);
	    fixHistory.setProperty(fixName + ".updatedtime", String.valueOf(System.currentTimeMillis()));
	    // The status here comes from the lastFixStatus field, not the parameter, so a reverted
	    // pack records "reverted" for its own status and "failed" as the last status.
	    fixHistory.setProperty(lastFixStatusProperty, lastFixStatus);
	    fixHistory.setProperty(lastFixNameProperty, fixName);
	    fixHistory.setProperty(lastFixInstallTimeProperty, lastFixInstallTime);

	    storeProperties(fixHistory, propertyFile, true, null);

	} catch (Exception e) {
	    logger.log(java.util.logging.Level.SEVERE, "Exception occured " + e);
	}
	return status;
    }

    /**
     * Runs the updater class from the installer jar in lib with the bundled JRE under
     * serverHome/jre. It waits up to ten minutes and records the outcome by searching the output
     * text. Any exception is recorded as "failed".
     */
    private void installPPM(String ppmPath, String homePath, String fixName, List ppmProcessMessage, boolean isOndemandQuickFix) {
	try {

	    File installerJar = new File(serverHome + File.separator + "lib" + File.separator + "AdventNetUpdateManagerInstaller.jar");

	    List<String> commandList = new ArrayList<String>();
	    commandList.add(serverHome + File.separator + "jre" + File.separator + "bin" + File.separator + "java");
	    commandList.add("-cp");
	    commandList.add(installerJar.getCanonicalPath());
	    // These JVM options come before the main class name, so they go to the java launcher
	    // rather than to UpdateManager.
	    commandList.add("-Xmx1024m");
	    commandList.add("-Dtools.discSpaceCheck=false"); // NO I18N
	    commandList.add("-XX:+HeapDumpOnOutOfMemoryError");
	    commandList.add("com.adventnet.tools.update.installer.UpdateManager");
	    commandList.add("-u");
	    commandList.add("conf");
	    commandList.add("-c");
	    commandList.add("-option");
	    commandList.add("i");
	    commandList.add("-ppmPath");
	    commandList.add(ppmPath);
	    commandList.add("-h");
	    commandList.add(this.serverHome);

	    logger.log(java.util.logging.Level.INFO, "*********************PPM INSTALLATION PROCESS STARTED *********************");
	    logger.log(java.util.logging.Level.INFO, "Command List for PPM Installation : " + commandList);

	    // 10 * 60 * 1000 = 600000 ms.
	    Properties outputProps = executeCommand(commandList.toArray(new String[0]), 10 * 60 * 1000);

	    String result = outputProps.getProperty("output", "");

	    logger.log(java.util.logging.Level.INFO, "Script result : " + result);

	    // The success text is checked first, so output that holds both success and revert text
	    // counts as installed.
	    if (result.contains("Service Pack installed successfully")) {
		logger.log(java.util.logging.Level.INFO, "Installation Success");
		// Only success changes lastFixStatus; it is set back to "failed" before each fix.
		this.lastFixStatus = "successful";
		updatePropertiesFile(homePath, fixName, "installed", isOndemandQuickFix);
		return;
	    } else if (result.contains("Uninstallation Completed") || result.contains("Uninstalled successfully")) {
		logger.log(java.util.logging.Level.INFO, "Installation Reverted");
		updatePropertiesFile(homePath, fixName, "reverted", isOndemandQuickFix);
		return;
	    } else {
		logger.log(java.util.logging.Level.INFO, "Installation Failed");
		updatePropertiesFile(homePath, fixName, "failed", isOndemandQuickFix);
		return;
	    }
	} catch (Exception e) {
	    logger.log(java.util.logging.Level.SEVERE, "Exception while installing ppm " + e);
	    updatePropertiesFile(homePath, fixName, "failed", isOndemandQuickFix);
	}
    }

    private String getServerHome() {
	String rootDir = System.getProperty("user.dir");
	rootDir = rootDir.replace(File.separatorChar, '/');
	// Strips a trailing "bin" directory so the home is its parent, e.g. "C:/app/bin" becomes
	// "C:/app". Separators are normalised to '/' first so the check works on Windows. Only a last
	// path element "bin" counts, so "/opt/cabin" stays as it is.
	if (rootDir.endsWith("/bin")) {
	    rootDir = rootDir.substring(0, rootDir.length() - 4);
	}
	logger.log(java.util.logging.Level.INFO, "SilentInstallation Home Dir : " + rootDir);
	return rootDir;
    }

    /**
     * With append set and the file present, existing keys are loaded first and props overrides
     * them. Keys not in props survive, and same-named keys are replaced. Otherwise the file is
     * rewritten with props alone. Errors are logged, not rethrown.
     */
    private void storeProperties(Properties props, String confFileName, boolean append, String comments) throws Exception {
	Properties writeProps = new Properties();
	InputStream ism = null;
	OutputStream osm = null;
	try {
	    if (isFileExists(confFileName) && append) {
		// load reads the whole file before writeFile truncates it, so the old entries are in
		// memory before the file is reopened for writing.
		ism = readFile(confFileName);
		writeProps.load(ism);
	    }
	    writeProps.putAll(props);
	    osm = writeFile(confFileName);
	    writeProps.store(osm, comments);
	} catch (Exception ex) {
	    logger.log(Level.WARNING, "Caught exception while storing properties: " + props + " with filename: " + confFileName, ex);
	} finally {
	    try {
		if (ism != null) {
		    ism.close();
		}
		if (osm != null) {
		    osm.close();
		}
	    } catch (Exception ex) {
		logger.log(Level.SEVERE, "Exception occured " + ex);
	    }
	}
    }

    private boolean isFileExists(String fileName) {
	File file = new File(fileName);
	if (file.exists()) {
	    return true;
	}
	return false;
    }

    /**
     * Returns null when the file is absent; storeProperties checks existence before calling.
     */
    private InputStream readFile(String fileName) throws Exception {
	InputStream fis = null;
	try {
	    if (new File(fileName).exists()) {
		fis = new FileInputStream(fileName);
	    }
	    return fis;
	} catch (Exception e) {
	    logger.log(Level.WARNING, "Exception occurred while reading file", e);
	    if (fis != null) {
		fis.close();
	    }
	    throw e;
	}
    }

    /**
     * Creates missing parent folders and truncates any existing file; the caller must close the
     * stream.
     */
    private OutputStream writeFile(String fileName) throws IOException {
	OutputStream fos = null;
	try {
	    File parentDir = new File(fileName).getParentFile();
	    if (!parentDir.exists()) {
		parentDir.mkdirs();
	    }
	    fos = new FileOutputStream(fileName);
	    return fos;

	} catch (IOException e) {
	    logger.log(Level.WARNING, "Exception occurred while writing file", e);
	    if (fos != null) {
		fos.close();
	    }
	    throw e;

	}
    }

    /**
     * The target's folders and an empty target file are created before the atomic move. Failures
     * are only logged, so the caller carries on with the source still in place.
     */
    private void move(String oldLocation, String newLocation) {
	try {
	    File newFile = new File(newLocation);
	    newFile.getParentFile().mkdirs();
	    newFile.createNewFile();
	    Files.move(Paths.get(oldLocation), Paths.get(newLocation), StandardCopyOption.ATOMIC_MOVE);
	    logger.log(Level.INFO, oldLocation + " is successfully moved to " + newLocation);
	} catch (Exception e) {
	    logger.log(Level.SEVERE, "Exception occured while moving the file " + oldLocation);
	}
    }

    /**
     * A null timeout makes the overload below use 5000 ms.
     */
    public Properties executeCommand(String[] cmdArr) throws Exception {
	return executeCommand(cmdArr, null);
    }

    /**
     * Runs the command with stderr merged into stdout and returns a Properties holding "exitCode"
     * (the Integer exit value, absent when the process outlives the timeout) and "output" (the
     * trimmed, newline-joined lines). A null timeout means 5000 ms, measured from just before the
     * process starts.
     */
    public Properties executeCommand(String[] cmdArr, Integer timeoutInMillis) throws Exception {
	Process p = null;
	try {
	    Properties toRet = new Properties();
	    ProcessBuilder pb = new ProcessBuilder(cmdArr);
	    pb.redirectErrorStream(true);
	    Date d0 = new Date();
	    p = pb.start();
	    // Closing stdin at once means the child sees end of input instead of waiting for data that
	    // never comes.
	    p.getOutputStream().close();

	    StringBuilder sb = new StringBuilder();
	    StringBuilder buffer = new StringBuilder();

	    // The joined command, with a trailing space, is used only in log messages.
	    for (String cmd : cmdArr) {
		buffer.append(cmd).append(" ");
	    }

	    String command = buffer.toString();
	    // A separate thread drains the merged output while this thread waits, so the child can't
	    // block on a full pipe.
	    CommandOutputListener col = new CommandOutputListener(p, sb, command);
	    col.start();

	    // For example, installPPM passes 600000, while the one-argument overload gives 5000.
	    int timeout = timeoutInMillis != null ? timeoutInMillis.intValue() : 5000;

	    // This waits for the process no longer than the timeout; one still running then is ended
	    // in the finally below, and the wait for the reader thread stops at once.
	    if (p.waitFor(timeout, TimeUnit.MILLISECONDS)) {
		// exitCode is stored with put as an Integer, so it must be read with get; getProperty
		// returns null for non-String values.
		toRet.put("exitCode", p.exitValue());
	    }

	    // wait for the output reader to drain, but never past the timeout
	    while (col.isAlive()) {
		try {
		    Thread.sleep(10);
		} catch (Exception ex) {
		    ex.printStackTrace();
		    logger.log(Level.WARNING, "Exception while reading output for the command: " + command, ex);
		}
		Date d1 = new Date();
		if (d1.getTime() > (d0.getTime() + timeout)) {
		    logger.log(Level.WARNING, "Timed out. Thread interrupted for the command " + command);
		    col.interrupt();
		    break;
		}
	    }
	    // This holds whatever the reader has appended so far, trimmed, which may be partial if it
	    // was interrupted.
	    toRet.setProperty("output", sb.toString().trim());
	    return toRet;
	} finally {
	    if (p != null) {
		// destroy runs on every path, including after a normal exit.
		p.destroy();
	    }
	}
    }

    /**
     * Scans entries in order for an exact name match, so "dir/build.properties" does not match
     * "build.properties". It copies the first match into destDir and stops. It returns false when
     * there is no match, the archive can't be read, or the entry is rejected; exceptions are only
     * printed.
     */
    private static boolean extractFileFromZip(String zipFilePath, String destDir, String fileNameToSearch) {

	boolean fileExtracted = false;
	File dir = new File(destDir);
	// create output directory if it doesn't exist
	if (!dir.exists()) {
	    dir.mkdirs();
	}

	FileInputStream fis = null;
	ZipInputStream zis = null;
	FileOutputStream fos = null;

	try {
	    //buffer for read and write data to file
	    byte[] buffer = new byte[1024];
	    fis = new FileInputStream(zipFilePath);
	    zis = new ZipInputStream(fis);
	    ZipEntry ze = null;

	    // used to avoid the ZIP slip vulnerability
	    String canonicalDestinationDirPath = dir.getCanonicalPath();

	    while ((ze = zis.getNextEntry()) != null) {
		String fileName = ze.getName();
		if (fileName.equals(fileNameToSearch)) {
		    // reject entries that resolve outside the target directory (ZIP slip)
		    File newFile = new File(destDir + File.separator + fileName);
		    String canonicalDestinationFile = newFile.getCanonicalPath();
		    // The separator is added so that a sibling such as "/x/qppm2" fails the prefix check
		    // for "/x/qppm".
		    if (!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator)) {
			throw new Exception("Entry is outside of the target directory : " + fileName);
		    }
		    fos = new FileOutputStream(newFile);
		    int len;
		    // read returns -1 at the end of the current entry, which ends the copy.
		    while ((len = zis.read(buffer)) > 0) {
			fos.write(buffer, 0, len);
		    }
		    fos.flush();
		    fileExtracted = true;
		    break;
		}
		// closeEntry skips the rest of a non-matching entry before the next getNextEntry.
		zis.closeEntry();
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (fos != null) {
		try {
		    fos.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	    if (zis != null) {
		try {
		    zis.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	    if (fis != null) {
		try {
		    fis.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	}

	return fileExtracted;
    }

    /**
     * Reads the child's merged output as UTF-8, one line at a time, into the shared builder. The
     * lines are joined with "\n" and there is no trailing newline. It ends when the stream closes,
     * either because the process exited or because it was destroyed.
     */
    private class CommandOutputListener extends Thread {

	Process p = null;
	StringBuilder sb = null;
	String command = null;

	public CommandOutputListener(Process p, StringBuilder sb, String command) {
	    this.p = p;
	    this.sb = sb;
	    this.command = command;
	}

	@Override
	public void run() {
	    Scanner s = null;
	    try {
		s = new Scanner(new BufferedReader(new InputStreamReader(this.p.getInputStream(), "UTF-8")));
		// The first line is added without a separator, so lines "a" and "b" become "a\nb".
		// Scanner's hasNextLine returns false on an I/O error instead of throwing.
		if (s.hasNextLine()) {
		    sb.append(s.nextLine());
		}
		while (s.hasNextLine()) {
		    sb.append("\n").append(s.nextLine());
		}
	    } catch (Exception ex) {
		ex.printStackTrace();
		logger.log(Level.WARNING, "Exception while reading output for the command " + command, ex);
	    } finally {
		try {
		    if (s != null) {
			s.close();
		    }
		} catch (Exception ex) {
		    ex.printStackTrace();
		    logger.log(Level.WARNING, "Exception while closing Scanner :", ex);
		}
	    }
	}
    }
}
