/*
 * Handles the upgrade service pack for the AppManager plugin, a zip kept in the UpgradeManager
 * folder. It checks that pack before install and reports whether the servers' installed plugins
 * can take it. Metadata computed from the pack (size, name, build number, checksum) is written to
 * ppm.properties, and the checks read it back from there. So getServicePackProps followed by
 * storePPMProperties must run before the checksum, compatibility and mandatory-version checks mean
 * anything. Signature integrity is checked by loading the update manager jar in a fresh
 * URLClassLoader and calling its verifier by reflection. When that fails, the code tries to get a
 * certificate (download and import, central server, or peer server) and verifies again. Apart from
 * the singleton, all shared state lives in files: ppm.properties, the extracted About.properties,
 * the plugin keystore and um_instance.config.
 */
package com.calvodex.itom.upgrade.handlers;

import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.enterprise.EEPatchVerificationUtil;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.zoho.tools.CertificateUtil;
import com.zoho.tools.util.FileUtil;
import com.zoho.tools.util.NetworkUtil;
import com.zoho.tools.util.ProxyProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Has no per-instance fields, so every caller of the singleton works on the same on-disk files
 * under Constants rather than on in-memory state.
 */
public class AppManagerUpgradeUtil {

    private static Logger logger = Logger.getLogger(AppManagerUpgradeUtil.class.getName());

    /**
     * Created lazily by getInstance and never reset afterwards.
     */
    private static volatile AppManagerUpgradeUtil appManagerUpgradeUtil = null;

    private AppManagerUpgradeUtil() {
    }

    /**
     * The method-level lock makes concurrent first calls build only one instance; each later call
     * returns that same object.
     */
    public static synchronized AppManagerUpgradeUtil getInstance() {
        if (appManagerUpgradeUtil == null) {
            appManagerUpgradeUtil = new AppManagerUpgradeUtil();
        }
        return appManagerUpgradeUtil;
    }

    /**
     * True only when ppm.properties loads with at least one entry and a file named by its PPM_NAME
     * exists in the pack folder; a missing or unreadable ppm.properties gives false.
     */
    public boolean isAPMPluginUpgrade() {
        boolean isAPMPluginUpgrade = false;
        Properties properties = getStoredPPMProperties();
        if (!properties.isEmpty()) {
            String ppmName = properties.getProperty("PPM_NAME", "");
            if (new File(Constants.APM_PPM_DIR + File.separator + ppmName).exists()) {
                isAPMPluginUpgrade = true;
            }
        }
        return isAPMPluginUpgrade;
    }

    /**
     * Both checks must pass. The && skips the checksum when signature integrity fails. Integrity
     * takes the absolute pack path, while the checksum helper takes only the name and builds its
     * own path starting at AppManager/UpgradeManager.
     */
    public boolean doPatchDownloadPreProcess(String ppmName) {
        boolean result = false;
        result = validatePatchIntegrity(Constants.APM_PPM_DIR + File.separator + ppmName) && validatePatchChecksum(ppmName);
        logger.log(Level.INFO, "Patch download pre process result is [ {0} ]", result);
        return result;
    }

    /**
     * The flag defaults to "true", so a missing key or missing file means not failed.
     * Boolean.parseBoolean ignores case, so any value other than "true" in some casing, for
     * example "no", reports a failure.
     */
    public boolean isAPMPatchIntegrityFailed() {
        boolean isAPMPatchIntegrityFailed = false;
        try {
            isAPMPatchIntegrityFailed = !Boolean.parseBoolean(getStoredPPMProperties().getProperty("IS_PATCH_INTEGRITY_VERIFIED", "true"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while verifying Applications Manager plugin service pack integrity status", e);
        }
        return isAPMPatchIntegrityFailed;
    }

    /**
     * Compares the CHECK_SUM stored by storePPMProperties against a checksum computed now from the
     * file on disk. A missing CHECK_SUM makes expected null, so equals is false. A null current
     * checksum throws inside the try. Both cases end in the warning and false.
     */
    public boolean validatePatchChecksum(String ppmName) {
        try {
            String expectedChecksum = getStoredPPMProperties().getProperty("CHECK_SUM");
            String currentChecksum = WhitelistScanUtil.getInstance().getFileChecksum("AppManager" + File.separator + "UpgradeManager" + File.separator + ppmName);
            logger.log(Level.INFO, "Validating service pack with expectedChecksum [ {0} ] and currentChecksum [ {1} ]", new Object[]{expectedChecksum, currentChecksum});
            if (currentChecksum.equals(expectedChecksum)) {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while validating the patch checksum", e);
        }
        logger.log(Level.WARNING, "Failure in validating the Applications Manager plugin service pack checksum");
        return false;
    }

    /**
     * Never returns null. A missing file gives empty Properties, and a read error gives whatever
     * loaded before the error. Callers therefore test isEmpty or rely on getProperty defaults.
     */
    public Properties getStoredPPMProperties() {
        Properties properties = new Properties();
        File storedProps = new File(Constants.APM_PPM_DIR + File.separator + "ppm.properties");
        if (storedProps.exists()) {
            try (FileInputStream fis = new FileInputStream(storedProps.getAbsolutePath())) {
                properties.load(fis);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Exception occurred while getting the stored PPM properties", e);
            }
        } else {
            logger.log(Level.WARNING, "The apm plugin ppm.properties file does not exists [ {0} ]", storedProps.getAbsolutePath());
        }
        logger.log(Level.INFO, "The stored service pack properties are [ {0} ]", properties);
        return properties;
    }

    /**
     * Replaces the whole file with exactly the given keys; Properties.store also writes a comment
     * and timestamp header. Errors are only logged, so a caller cannot tell whether the write
     * happened.
     */
    public void storePPMProperties(Properties properties) {
        File ppmPropsFile = new File(Constants.APM_PPM_DIR + File.separator + "ppm.properties");
        File parentDir = ppmPropsFile.getParentFile();
        // mkdirs runs inside the log call, so its boolean result is what gets logged.
        if (!parentDir.exists()) {
            logger.log(Level.INFO, "Creating the parent directories [ {0} ]", parentDir.mkdirs());
        }
        try (FileOutputStream fos = new FileOutputStream(ppmPropsFile.getAbsolutePath())) {
            properties.store(fos, "APM plugin service pack properties");
            logger.log(Level.INFO, "The service pack properties are stored successfully");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while storing PPM properties", e);
        }
    }

    /**
     * Builds the four keys that the other methods read back from ppm.properties: SIZE, PPM_NAME,
     * BUILD_NUMBER and CHECK_SUM. If the pack cannot be opened, the result is empty. If a later
     * step throws, the keys already set stay in the result, because the exception is only logged.
     */
    public Properties getServicePackProps(String ppmName) {
        Properties ppmProps = new Properties();
        String ppmPath = Constants.APM_PPM_DIR + File.separator + ppmName;
        logger.log(Level.INFO, "Going to get service pack properties from [ {0} ]", ppmPath);
        // Opening in "r" mode throws when the file is missing, before any key is set; the file is
        // opened only to read its length.
        try (RandomAccessFile raf = new RandomAccessFile(ppmPath, "r")) {
            ppmProps.setProperty("SIZE", String.valueOf(raf.length()));
            ppmProps.setProperty("PPM_NAME", ppmName);
            // Returns -1 when extraction is refused or fails. A missing or non-numeric build
            // number throws NumberFormatException, which the catch below turns into a partial
            // result.
            ppmProps.setProperty("BUILD_NUMBER", String.valueOf(getAPMBuildNumFromPPM(ppmName)));
            ppmProps.setProperty("CHECK_SUM", WhitelistScanUtil.getInstance().getFileChecksum("AppManager" + File.separator + "UpgradeManager" + File.separator + ppmName));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while retrieving the APM plugin ppm props", e);
        }
        logger.log(Level.INFO, "The service pack properties are [ {0} ]", ppmProps);
        return ppmProps;
    }

    /**
     * Extracts the zip entry conf/About.properties into About.properties in the pack folder and
     * parses product.build.number from it. Returns -1 when the name points outside the folder or
     * the extracted file cannot be read. A parse failure of the number is a NumberFormatException,
     * not an IOException, so it leaves this method.
     */
    public long getAPMBuildNumFromPPM(String ppmName) {
        long buildNumber = -1;
        String ppmPath = Constants.APM_PPM_DIR + File.separator + ppmName;
        File aboutFile = new File(Constants.APM_PPM_DIR + File.separator + "About.properties");
        // Removes the copy left by an earlier call, so the build number cannot come from another
        // pack's extract.
        if (aboutFile.exists()) {
            logger.log(Level.INFO, "Deleting the old About.properties file [ {0} ]", aboutFile.delete());
        }
        try {
            // Both sides are canonicalised, so a name like "../other.zip" resolves outside the
            // folder and is refused before any read. The trailing separator in the prefix test
            // stops a sibling folder such as "UpgradeManagerOld" from passing.
            String destinationFile = new File(ppmPath).getCanonicalPath();
            String destinationDir = new File(Constants.APM_PPM_DIR).getCanonicalPath();
            if (!(destinationFile.startsWith(destinationDir + File.separator))) {
                logger.log(Level.SEVERE, "The service pack file name [ {0} ] is outside the [ {1} ] directory. Hence returning without unzipping.", new Object[]{destinationFile, destinationDir});
                return buildNumber;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while validating supplied service pack path ", e);
            return buildNumber;
        }
        // The output file is opened together with the input, so About.properties is created,
        // possibly empty, even when the zip has no matching entry. An empty file then yields no
        // build number.
        try (FileInputStream fileInputStream = new FileInputStream(ppmPath);
             BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
             ZipInputStream zin = new ZipInputStream(bufferedInputStream);
             OutputStream out = new FileOutputStream(aboutFile.getAbsolutePath())
        ) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // Only this exact entry name is copied, and the output path is fixed, so names
                // inside the zip never decide where bytes are written. If the name appears more
                // than once, the copies are appended one after another.
                if (entry.getName().equals("conf/About.properties")) {
                    byte[] buffer = new byte[9000];
                    int len;
                    while ((len = zin.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while extracting the about.properties file ", e);
        }

        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(aboutFile.getAbsolutePath())) {
            properties.load(fis);
            buildNumber = Long.parseLong(properties.getProperty("product.build.number"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Exception occurred while loading the about.properties file ", e);
        }
        return buildNumber;
    }

    /**
     * Returns -1 when the file is missing or unreadable, when SKIP_APM_MANDATORY_CHECK is anything
     * other than "false" (any case), or when APM_BUILD_NUMBER is absent. For example,
     * SKIP_APM_MANDATORY_CHECK=TRUE gives -1, and checkForMandatoryUpgrade treats that as no
     * mandatory version.
     */
    private int getApmPluginMandatoryVersion(File file) {
        int apmPluginMandatoryVersion = -1;
        Properties properties = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
                logger.log(Level.INFO, "The apm Plugin details properties are [ {0} ]", properties);
                if (properties.getProperty("SKIP_APM_MANDATORY_CHECK", "false").equalsIgnoreCase("false")) {
                    apmPluginMandatoryVersion = Integer.parseInt(properties.getProperty("APM_BUILD_NUMBER", "-1"));
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while getting the stored PPM properties", e);
            }
        }
        logger.log(Level.INFO, "Returning the apm Plugin mandatory version as [ {0} ]", apmPluginMandatoryVersion);
        return apmPluginMandatoryVersion;
    }

    /**
     * Returns an empty string unless the stored pack's build is below the mandatory version. The
     * checks run in this order, and each one can end the method with "": plugin not installed, no
     * details file, mandatory version not positive, then any listed server.
     */
    public String checkForMandatoryUpgrade() {
        String result = "";
        int apmPluginMandatoryVersion;
        File apmPluginPropsFile = new File(UpgradeManagerConstants.UM_DIR + File.separator + "PlugInDetails.properties");
        if (!CommonUtil.isAppManagerInstalled()) {
            logger.log(Level.WARNING, "The apm plugin is not installed in the service");
            return result;
        }

        if (!apmPluginPropsFile.exists()) {
            logger.log(Level.WARNING, "The apm plugin details files does not exist in [ {0} ]", apmPluginPropsFile.getAbsolutePath());
            return result;
        }
        apmPluginMandatoryVersion = getApmPluginMandatoryVersion(apmPluginPropsFile);
        if (apmPluginMandatoryVersion <= 0) {
            return result;
        }
        List<String> incompatibleServerList = new ArrayList<>();
        // Each entry describes one server. Servers whose plugin build reads "NOT INSTALLED" (any
        // case, after trimming) are skipped. A row whose build fails to parse is logged and left
        // out of the list.
        for (Properties serverPluginProps : UpgradeManagerUtil.getInstance().getCurrentUMDetails()) {
            try {
                if (!getString(serverPluginProps.get("PLUGINBUILDNUMBER")).trim().equalsIgnoreCase("NOT INSTALLED")) {
                    // A server is listed when its build is at or above the mandatory version, or
                    // when its compatibility flag is not "true". A missing flag becomes the text
                    // "null" through String.valueOf, which parses as false, so that server is
                    // listed too.
                    if (getLong(serverPluginProps.get("PLUGINBUILDNUMBER")) >= apmPluginMandatoryVersion || !Boolean.parseBoolean(String.valueOf(serverPluginProps.get("ISAPMCOMPATIBLEWITHOPM")))) {
                        incompatibleServerList.add(getString(serverPluginProps.get("PROBENAME")));
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while validating the build number compatibility", e);
            }
        }

        // A single listed server is enough to return "" here, so no mandatory-upgrade message is
        // produced.
        if (!incompatibleServerList.isEmpty()) {
            logger.log(Level.WARNING, "The Applications Manager plugin installed in servers [ {0} ] are not compatible for mandatory upgrade", incompatibleServerList);
            return result;
        }

        // The build is read from ppm.properties, with -1 when it is absent. Example: mandatory
        // 1200 and stored 1100 give the "for.given.ppm" message with three arguments; no stored
        // build (-1) gives the shorter message.
        int suppliedAPMVersion = Integer.parseInt(getStoredPPMProperties().getProperty("BUILD_NUMBER", "-1"));
        // Boolean.getBoolean reads a JVM system property, so starting with
        // -Dskip.apm.plugin.mandatory.upgrade.version=true suppresses the message even when the
        // supplied build is too old.
        if (suppliedAPMVersion < apmPluginMandatoryVersion && !Boolean.getBoolean("skip.apm.plugin.mandatory.upgrade.version")) {
            if (suppliedAPMVersion <= -1) {
                result = MessageFormat.format(NmsUtil.GetString("webclient.upgrade.manager.apm.mandatory.upgrade.failure"), UpgradeManagerUtil.getInstance().getStoredPPMProps().getProperty("BUILD_NUMBER", "-1"), apmPluginMandatoryVersion);
            } else {
                result = MessageFormat.format(NmsUtil.GetString("webclient.upgrade.manager.apm.mandatory.upgrade.failure.for.given.ppm"), UpgradeManagerUtil.getInstance().getStoredPPMProps().getProperty("BUILD_NUMBER", "-1"), apmPluginMandatoryVersion, suppliedAPMVersion);
            }
        }
        return result;
    }

    /**
     * Returns "" when every server with an installed plugin can take the stored pack; otherwise
     * returns a localized message. Example: pack build 1500 with a server already on 1500 lists
     * that server, because the test is at-or-above.
     */
    public String doCompatibilityVerification() {
        List<String> incompatibleServerList = new ArrayList<>();
        Properties storedPPMProperties = getStoredPPMProperties();
        try {
            long ppmBuildNumber = Long.parseLong(storedPPMProperties.getProperty("BUILD_NUMBER", "-1"));
            // A missing BUILD_NUMBER defaults to -1, which falls below 1, so the method returns
            // the validation failure with the pack name; the server rows are not read.
            if (ppmBuildNumber < 1) {
                return MessageFormat.format(NmsUtil.GetString("webclient.opmanager.general.ppm.validation.failure"), storedPPMProperties.getProperty("PPM_NAME", ""));
            }
            // Iterating through all the results.
            for (Properties properties : UpgradeManagerUtil.getInstance().getCurrentUMDetails()) {
                // -1 marks "not installed" or an unparseable build, and such servers are never
                // listed below.
                long buildNumber = -1;
                try {
                    if (!getString(properties.get("PLUGINBUILDNUMBER")).trim().equalsIgnoreCase("NOT INSTALLED")) {
                        buildNumber = getLong(properties.get("PLUGINBUILDNUMBER"));
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while getting the installed apm plugin build number", e);
                }
                // The flag goes through getString, so a missing value becomes "null", parses as
                // false, and lists the server even when its build is lower than the pack's.
                if (buildNumber != -1 && (buildNumber >= ppmBuildNumber || !Boolean.parseBoolean(getString(properties.get("ISAPMCOMPATIBLEWITHOPM"))))) {
                    incompatibleServerList.add(getString(properties.get("PROBENAME")));
                }
            }

            if (incompatibleServerList.isEmpty()) {
                return "";
            } else {
                logger.log(Level.WARNING, "The Applications Manager plugin installed in servers [ {0} ] are not compatible for upgrade", incompatibleServerList);
                // The long build is narrowed through Integer.parseInt. A value beyond int range
                // throws, and the catch below turns that into the generic validation failure
                // message.
                return MessageFormat.format(NmsUtil.GetString("webclient.apm.plugin.is.not.compatible.for.upgrade"), Integer.parseInt(String.valueOf(ppmBuildNumber)), FrameworkUtil.getProductName(FrameworkUtil.getProductId()));
            }


        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while validating the build number compatibility", e);
            return MessageFormat.format(NmsUtil.GetString("webclient.opmanager.general.ppm.validation.failure"), storedPPMProperties.getProperty("PPM_NAME", ""));
        }
    }

    /**
     * Returns the stored build only when IS_PATCH_INTEGRITY_VERIFIED is exactly "true"
     * (case-sensitive here, unlike isAPMPatchIntegrityFailed) or absent, and BUILD_NUMBER is
     * present; otherwise -1. A non-integer BUILD_NUMBER is logged and also gives -1.
     */
    public int getAppManagerPPMBuildNumber() {
        int buildNumber = -1;
        Properties properties = getStoredPPMProperties();
        if (properties != null) {
            try {
                if (properties.getProperty("IS_PATCH_INTEGRITY_VERIFIED", "true").equals("true") && properties.containsKey("BUILD_NUMBER")) {
                    buildNumber = getInt(properties.get("BUILD_NUMBER"));
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getting the apm service pack build number ", e);
            }
        }
        logger.log(Level.INFO, "Returning Applications Manager plugin ppm buildnumber as [ {0} ]", buildNumber);
        return buildNumber;
    }

    /**
     * Returns "" on import, or a user-facing message when the certificate is self-signed or any
     * step throws. The certificate goes into the keystore under APM_CONF_DIR.
     */
    public String importCertificate(String certFile) {
        String result = "";
        try {
            if (!CertificateUtil.isSelfSigned(certFile)) {
                logger.log(Level.INFO, "Going to import certificate file in keystore [ {0} ]", certFile);
                // Passing null makes getKeystorePassword open and close its own loader. If the
                // lookup fails it returns "", and that empty password is passed on to the import.
                String keyStorePass = getKeystorePassword(null);
                CertificateUtil.importCertificate(certFile, Constants.APM_CONF_DIR, keyStorePass);
                String alias = CertificateUtil.getAlias(certFile, Constants.APM_CONF_DIR, keyStorePass);
                logger.log(Level.INFO, "Certificate imported successfully with alias :: [ {0} ]", alias);
            } else {
                result = "The provided APM plugin PPM validation certificate is self signed. Please import the proper certificate to retry the validation and proceed with the upgrade.";
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while importing the certificate ", e);
            result = "Problem in importing the certificate for Applications Manager plugin service pack validation. Please try again with proper certificate and if the issue persists, Please contact our support team";
        }
        return result;
    }

    /**
     * The keystore password is read by reflection from the update manager jar:
     * UpdateManagerUtil.getInstanceConfig(path).getKeyStorePassword(). On any failure it returns
     * an empty string. The loader it creates is closed before it returns; a loader it receives
     * stays open for its caller.
     */
    private String getKeystorePassword(URLClassLoader classLoader) {
        String keystorePassword = "";
        // Captured before the parameter is reassigned below, so finally closes only a loader
        // created here.
        boolean isOwnLoader = classLoader == null;
        try {
            if (classLoader == null) {
                classLoader = new URLClassLoader(new URL[]{new URL("file:" + Constants.APM_ADV_JAR)});
            }
            Class<?> updateManagerClass = classLoader.loadClass("com.adventnet.tools.update.UpdateManagerUtil");
            Class<?> instanceConfigClass = classLoader.loadClass("com.adventnet.tools.update.installer.InstanceConfig");

            Class<?>[] parameterTypes = {String.class};
            // The config path is chosen by the host build number; see getAPMUMInstanceConfigPath.
            Object[] arguments = {getAPMUMInstanceConfigPath()};

            Method m = updateManagerClass.getMethod("getInstanceConfig", parameterTypes);

            // getInstanceConfig is invoked with a Class object as the receiver; for a static
            // method Method.invoke ignores the receiver.
            Object output = instanceConfigClass.cast(m.invoke(updateManagerClass, arguments));

            m = instanceConfigClass.getMethod("getKeyStorePassword");
            keystorePassword = (String) m.invoke(output);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting the keystore password ", e);
        } finally {
            try {
                if (isOwnLoader && classLoader != null) {
                    classLoader.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while closing the classloader ", e);
            }
        }

        return keystorePassword;
    }

    /**
     * True only when verifyPatch returns the very object held in the SUCCESS field of
     * PatchIntegrityState. The identity comparison holds because both come from classes loaded by
     * this one loader. Any reflective failure gives false.
     */
    private boolean isPatchIntegritySuccess(String ppmPath) {
        boolean isPatchIntegritySuccess = false;
        logger.log(Level.INFO, "Going to verify the patch integrity status of ppm [ {0} ]", ppmPath);
        URLClassLoader classLoader = null;
        try {
            classLoader = new URLClassLoader(
                    new URL[]{new URL("file:" + Constants.APM_ADV_JAR)});
            // A new loader is made on every call, so the verifier sees the current jar and
            // keystore contents each time.
            Class<?> patchIntegrityStateClass = classLoader.loadClass("com.adventnet.tools.update.installer.PatchIntegrityState");
            Class<?> patchIntegrityVerifierClass = classLoader.loadClass("com.adventnet.tools.update.installer.PatchIntegrityVerifier");

            Class<?>[] patchVerifierParams = {String.class, String.class, String.class};
            // The same class loader is passed in, so getKeystorePassword resolves its classes from
            // this loader. It stays open for verifyPatch below and is closed in the finally block.
            Object[] patchVerifierArgs = {ppmPath, Constants.APM_CONF_DIR, getKeystorePassword(classLoader)};

            Method m = patchIntegrityVerifierClass.getMethod("verifyPatch",
                    patchVerifierParams);
            Object patchOutput = patchIntegrityStateClass.cast(m.invoke(patchIntegrityVerifierClass,
                    patchVerifierArgs));

            // The field is static, so the argument to f.get is ignored.
            Field f = patchIntegrityStateClass.getDeclaredField("SUCCESS");
            Object successState = f.get(patchIntegrityStateClass);
            if (successState == patchOutput) {
                isPatchIntegritySuccess = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while validating the patch integrity ", e);
        } finally {
            try {
                if (classLoader != null) {
                    classLoader.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while closing the classloader ", e);
            }
        }
        logger.log(Level.INFO, "isPatchIntegritySuccess is [ {0} ]", isPatchIntegritySuccess);
        return isPatchIntegritySuccess;
    }

    /**
     * For host builds at or above 170000, the URL comes from the CERT_URL field of
     * UpdateManagerUtil. A certificate link entry in the resources file, if present, overrides it.
     * Lower builds use a fixed address. Any failure leaves the value from the last completed step,
     * starting from "".
     */
    public String getPPMVerificationCertificateURL() {
        logger.log(Level.INFO, "Fetching the certificate url from UpdateManager");
        String certificateURL = "";
        try {
            if (CommonUtil.fetchBuildNumber() >= 170000) {
                Class<?> updateManagerClass;
                try (URLClassLoader classLoader = new URLClassLoader(new URL[]{new URL("file:" + Constants.APM_ADV_JAR)})) {
                    updateManagerClass = classLoader.loadClass("com.adventnet.tools.update.UpdateManagerUtil");
                }
                Field field = updateManagerClass.getDeclaredField("CERT_URL");
                // CERT_URL is read from a fresh instance made with the no-argument constructor, so
                // the class must have an accessible one.
                Object instance = updateManagerClass.getDeclaredConstructor().newInstance();
                certificateURL = (String) field.get(instance);

                try {
                    File apmUMResource = new File(Constants.APM_UM_RESOURCE);
                    if (apmUMResource.exists()) {
                        Properties properties = new Properties();
                        try (InputStream input = new FileInputStream(apmUMResource)) {
                            properties.load(input);
                            // The resources file takes priority over the CERT_URL value read
                            // above.
                            if (properties.containsKey("applications.manager.upgrade.certificate.link")) {
                                certificateURL = properties.getProperty("applications.manager.upgrade.certificate.link");
                                logger.log(Level.INFO, "The certificate url fetched from properties is [ {0} ]", certificateURL);
                            }
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Exception occurred while getting the certificate url from the properties ", ex);
                        }
                    } else {
                        logger.log(Level.WARNING, "The [ {0} ] file does not exists", apmUMResource.getAbsolutePath());
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while checking for certificate url from the properties ", e);
                }
            } else {
                certificateURL = "https://downloads.vendor.example/certificate/ppmsigner_publickey.crt";
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting the PPM ", e);
        }
        logger.log(Level.INFO, "The certificate url fetched is [ {0} ]", certificateURL);
        return certificateURL;
    }


    /**
     * Verification escalates in this order: file exists; verify; download, import and verify
     * again. After that, an active probe server fetches verifiers from the central server and
     * verifies once more. A non-active server copies the keystore and config from its peer and
     * verifies. Returns true at the first success.
     */
    public boolean validatePatchIntegrity(String ppmPath) {
        File ppmFile = new File(ppmPath);
        // Validation 1: Whether PPM file exist or not
        if (!ppmFile.exists()) {
            logger.log(Level.INFO, "The Applications Manager plugin service pack does not exist in the supplied [ {0} ] directory.", ppmFile.getAbsolutePath());
            return false;
        }
        try {
            if (isPatchIntegritySuccess(ppmPath)) {
                return true;
            }
            // Fetch the verification certificate, import it and verify again
            String certificateURL = getPPMVerificationCertificateURL();
            // The certificate is written as latest.crt in a temporary folder under the patch
            // directory; finally deletes that folder whether or not the download worked.
            Path certTempDir = Paths.get(FileConstants.PATCH_DIR, "apm_plugin_certificate_temp_dir");
            Path certFileFilePath = Paths.get(certTempDir.toString(), "latest.crt");
            String certFile = certFileFilePath.toString();
            HttpURLConnection conn = null;
            try {
                logger.log(Level.INFO, "The certificate temporary directory created [ {0} ]", certTempDir.toFile().mkdirs());
                ProxyProperties properties = NetworkUtil.getProxy();
                // A direct connection is tried first. The proxy is used only when one is
                // configured and the URL is reachable through it. If neither works, no file is
                // written and the import is skipped.
                if (NetworkUtil.urlReachable(certificateURL, null)) {
                    logger.log(Level.INFO, "Proceeding to download certificate without proxy");
                    conn = NetworkUtil.getConnection(certificateURL, null);
                    conn.connect();
                    NetworkUtil.downloadFile(certFile, conn);
                    logger.log(Level.INFO, "The status of certificate downloaded without proxy [ {0} ]", Files.exists(certFileFilePath));
                } else if (properties != null && NetworkUtil.urlReachable(certificateURL, properties)) {
                    logger.log(Level.INFO, "Going to download certificate with proxy");
                    conn = NetworkUtil.getConnection(certificateURL, NetworkUtil.getProxy());
                    conn.connect();
                    NetworkUtil.downloadFile(certFile, conn);
                    logger.log(Level.INFO, "The status of certificate downloaded with proxy [ {0} ]", Files.exists(certFileFilePath));
                } else {
                    logger.info("The net connection is not active or the site not reachable, so skipping auto import of certificate from vendor site");
                }
                // The message returned by importCertificate is ignored; the second
                // isPatchIntegritySuccess call below decides the outcome.
                if (Files.exists(certFileFilePath)) {
                    logger.log(Level.INFO, "The certificate file is present. Hence going to import it in keystore :: certFileFilePath [ {0} ]", certFile);
                    importCertificate(certFile);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while downloading certificate from configured URL ", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                // Runs after disconnect, so the file is no longer being written when the folder is
                // removed.
                if (Files.exists(certTempDir)) {
                    try {
                        logger.log(Level.INFO, "Going to delete the temporary folder where the certificate file was downloaded :: certTempDir [ {0} ]", certTempDir);
                        FileUtil.deleteFiles(new String[]{certTempDir.toString()});
                        logger.log(Level.INFO, "Temporary folder where the certificate file was downloaded was deleted :: status [ {0} ]", Files.exists(certTempDir));
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception occurred while deleting the temporary folder", e);
                    }
                }
            }
            if (isPatchIntegritySuccess(ppmPath)) {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while validating the Applications manager plugin service pack", e);
        }
        // Only a probe on an active server tries the central download; an active non-probe returns
        // false with no further attempt.
        if (UpgradeManagerUtil.getInstance().isServerActive(UpgradeManagerUtil.getInstance().getCurrentServerMode())) {
            if (NmsUtil.isProbe && downloadPatchVerifiers()) {
                logger.log(Level.INFO, "The patch verifiers are successfully downloaded from central server");
                return isPatchIntegritySuccess(ppmPath);
            }
            return false;
        }
        // && stops on a failed pull, so the pack is verified again only after both files have been
        // copied.
        return pullCertificateFromPeerServer() && isPatchIntegritySuccess(ppmPath);
    }

    /**
     * The peer is the opposite role: PRIMARY pulls from STANDBY, and any other mode pulls from
     * PRIMARY. The keystore and um_instance.config are copied to the same relative paths. Returns
     * true when neither pull throws.
     */
    private boolean pullCertificateFromPeerServer() {
        try {
            String peerServerType = UpgradeManagerUtil.getInstance().getCurrentServerMode().equals("PRIMARY") ? "STANDBY" : "PRIMARY";
            String calvoDexKeystore = "AppManager" + File.separator + "conf" + File.separator + "calvodex.keystore";
            // Uses the same build-number rule as getAPMUMInstanceConfigPath, but as a path
            // relative to the install root.
            String umInstanceConfig = "AppManager" + File.separator + (CommonUtil.fetchBuildNumber() >= 170000 ? "conf" : "working" + File.separator + "conf") + File.separator + "um_instance.config";
            UpgradeManagerUtil.getInstance().pullFileFromPeerServer(calvoDexKeystore, calvoDexKeystore, peerServerType);
            UpgradeManagerUtil.getInstance().pullFileFromPeerServer(umInstanceConfig, umInstanceConfig, peerServerType);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred downloading apm plugin ppm validation certificate from peer server ", e);
            return false;
        }
    }

    /**
     * Tries the central certificate download up to the max count, sleeping only between attempts.
     * With the defaults (3 attempts, 2 s) that is at most two sleeps, 4 s in total. A max count of
     * 0 returns false at once. A non-integer system property throws NumberFormatException.
     */
    public boolean downloadPatchVerifiers() {
        // Defining the parameters
        int retryCount = 0;
        int retryDelayInSecs = Integer.parseInt(System.getProperty("um.verifier.retry.delay", "2"));
        int retryMaxCount = Integer.parseInt(System.getProperty("um.verifier.retry.max.count", "3"));
        int productType = 1;

        // Check and download PPM verification certificate
        logger.log(Level.INFO, "The Application manager plugin certificate download configuration :: retryDelayInSecs [ {0} ] :: retryMaxCount [ {1} ] :: productType [ {2} ]", new Object[]{retryDelayInSecs, retryMaxCount, productType});
        while (retryCount < retryMaxCount) {
            boolean certFromCentralStatus = EEPatchVerificationUtil.getInstance().downloadCertFromCentral(productType, true);
            // The counter is advanced inside the log arguments, so the logged count is the number
            // of the attempt just made.
            logger.log(Level.INFO, "The Application manager plugin certificate download status [ {0} ] :: retry count [ {1} ]", new Object[]{certFromCentralStatus, ++retryCount});
            if (certFromCentralStatus) {
                return true;
            }
            // No sleep after the final attempt; the loop ends and returns false.
            if (retryCount == retryMaxCount) {
                logger.log(Level.SEVERE, "The Application manager plugin certificate download has reached maximum retry count [ {0} ], hence giving up.", retryMaxCount);
            } else {
                try {
                    logger.log(Level.INFO, "The Application manager plugin certificate download will be retried in [ {0} ] seconds", retryDelayInSecs);
                    TimeUnit.SECONDS.sleep(retryDelayInSecs);
                } catch (InterruptedException e) {
                    // An interrupt only cuts that wait short; the loop goes on to the next
                    // attempt.
                    logger.log(Level.SEVERE, "The Application manager plugin certificate download has been interrupted ", e);
                }
            }
        }
        return false;
    }

    /**
     * Returns quietly when the plugin is not installed, no pack name is stored, or the pack file
     * is already present. Otherwise it downloads from the peer, rewrites ppm.properties and
     * validates the pack. Failures are logged and rethrown.
     */
    public void checkAndPullPPMFromPeerServer(String peerServerType) throws Exception {
        Properties apmProps = getStoredPPMProperties();
        String apmPluginPPMFileName = apmProps.getProperty("PPM_NAME", "");
        logger.log(Level.INFO, "Going to check and pull APM plugin service pack from peer server :: apmPluginPPMFileName [ {0} ] :: peerServerType [ {1} ]", new Object[]{apmPluginPPMFileName, peerServerType});
        if (!CommonUtil.isAppManagerInstalled()) {
            logger.log(Level.WARNING, "The Application manager plugin is not installed in standby server");
            return;
        }
        try {
            if (apmPluginPPMFileName == null || apmPluginPPMFileName.isEmpty()) {
                logger.log(Level.INFO, "The Application manager plugin upgrade is skipped in primary server Hence skipping the service pack pull");
                return;
            }
            File ppmFile = new File(Constants.APM_PPM_DIR + File.separator + apmPluginPPMFileName);
            // Validation: If the PPM file is already present then skipping the pull
            if (ppmFile.exists()) {
                logger.log(Level.INFO, "The apm plugin [ {0} ] PPM file already exist and check-sum matches with the peer server PPM file. So skipping PPM pull.", ppmFile.getAbsolutePath());
                return;
            }
            UpgradeManagerUtil umUtil = UpgradeManagerUtil.getInstance();
            // The folder is created and then passed to deleteFiles before the download begins.
            umUtil.createDirs(Constants.APM_PPM_DIR);
            umUtil.deleteFiles(new File(Constants.APM_PPM_DIR));
            // The stored properties are reused as the downloader's settings, with these keys added
            // for file, source server, target folder and logger.
            apmProps.setProperty("fileName", apmPluginPPMFileName);
            apmProps.setProperty("serverType", peerServerType);
            apmProps.put("isApmPluginPPM", true);
            apmProps.put("isSecondaryDownload", true);
            apmProps.setProperty("loggerName", "itom.upgrade.manager");
            apmProps.setProperty("directory", Constants.APM_PPM_DIR);
            // run() is called directly, so the download finishes on this thread before the checks
            // below.
            new RegionalPPMDownloader(apmProps).run();
            // ppm.properties is rewritten from the downloaded file, so PPM_NAME, BUILD_NUMBER and
            // CHECK_SUM now describe the local copy.
            storePPMProperties(getServicePackProps(apmPluginPPMFileName));
            if (!ppmFile.exists()) {
                throw new Exception("Invalid [ " + apmPluginPPMFileName + " ] file present in UpgradeManager folder.");
            }
            // A failed integrity or checksum check is reported through this exception.
            if (!doPatchDownloadPreProcess(apmPluginPPMFileName)) {
                throw new Exception("Unable to pull certificate file from peer server.");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while pulling the Applications Manager plugin service pack from peer server ", e);
            throw e;
        }
    }

    /**
     * Example: at build 170000 or above the result is <AppManager home>/conf/um_instance.config;
     * below it, <AppManager home>/working/conf/um_instance.config.
     */
    public String getAPMUMInstanceConfigPath() {
        return Constants.APM_HOME_DIR + File.separator + (CommonUtil.fetchBuildNumber() >= 170000 ? "conf" : "working" + File.separator + "conf") + File.separator + "um_instance.config";
    }


    /**
     * A null becomes "null" through String.valueOf, so parsing throws NumberFormatException rather
     * than returning a default.
     */
    private long getLong(Object o) throws Exception {
        return Long.parseLong(String.valueOf(o));
    }

    private int getInt(Object o) throws Exception {
        return Integer.parseInt(String.valueOf(o));
    }

    /**
     * Unlike getLong and getInt, this never throws; null becomes the text "null".
     */
    private String getString(Object o) throws Exception {
        return String.valueOf(o);
    }

    /**
     * All paths derive from PureUtils.rootDir when the class is initialised. APM_PPM_DIR resolves
     * to the same folder as APM_HOME_DIR/UpgradeManager.
     */
    public static class Constants {
        public static final String OPM_HOME_DIR = PureUtils.rootDir;
        public static final String APM_HOME_DIR = OPM_HOME_DIR + File.separator + "AppManager";
        public static final String APM_CONF_DIR = APM_HOME_DIR + File.separator + "conf";
        public static final String APM_ME_KEYSTORE_PATH = APM_CONF_DIR + File.separator + "calvodex.keystore";
        public static final String APM_PPM_DIR = OPM_HOME_DIR + File.separator + "AppManager" + File.separator + "UpgradeManager";
        public static final String APM_ADV_JAR = APM_HOME_DIR + File.separator + "working" + File.separator + "classes" + File.separator + "AdventNetUpdateManagerInstaller.jar";
        public static final String APM_UM_RESOURCE = APM_HOME_DIR + File.separator + "working" + File.separator + "html" + File.separator + "UpdateManagerResources_en_US.properties";
    }
}
