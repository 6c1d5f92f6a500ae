package com.calvodex.itom.healthchecker.standalone.base;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.tools.update.XmlParser;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Runs the health check of a service pack on this server without applying it: the pack is laid out
 * in a working folder under Patch/ named after the health-check analyzer
 * (server.health.check.analyzer.name), its inf.xml must hold the actions for this kind of server
 * (CENTRAL or BE), and the folder is removed again.
 */
public class HealthCheckProcessor {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
    private static HealthCheckProcessor healthCheckProcessor = null;

    public static synchronized HealthCheckProcessor getInstance() {
        if (healthCheckProcessor == null) {
            healthCheckProcessor = new HealthCheckProcessor();
        }
        return healthCheckProcessor;
    }

    /**
     * isValidation: a quick-fix pack checked before it is accepted; otherwise the check of a pack
     * about to be applied, whose progress this server's upgrade row shows.
     */
    public boolean executePatch(String ppmPath, boolean isValidation) throws Exception {
        File patchDir = new File(FileConstants.PATCH_DIR + System.getProperty("server.health.check.analyzer.name", "serverhealth"));
        LOGGER.log(Level.INFO, "Running the health check of [ {0} ] in [ {1} ] isValidation [ {2} ]", new Object[]{ppmPath, patchDir, isValidation});
        try {
            extract(ppmPath, patchDir);
            if (!isValidation) {
                HealthCheckService.getInstance().reportProgress(50);
            }
            String context = NmsUtil.isCentral ? "CENTRAL" : "BE";
            boolean result = new XmlParser(new File(patchDir, "inf.xml").getPath()).getXmlData().getContextTable().containsKey(context);
            LOGGER.log(Level.INFO, "The health check result of [ {0} ] for context [ {1} ] is [ {2} ]", new Object[]{ppmPath, context, result});
            return result;
        } finally {
            delete(patchDir);
        }
    }

    private void extract(String ppmPath, File patchDir) throws Exception {
        Path base = patchDir.getCanonicalFile().toPath();
        try (ZipFile zip = new ZipFile(ppmPath)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                Path target = base.resolve(entry.getName()).normalize();
                if (!target.startsWith(base)) {
                    throw new SecurityException("Entry outside the patch folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
