/*
 * Runs a one-off DB health check at startup to carry out pending restart actions, unless a
 * ppm-applied.txt file exists under the server.home directory. The restart properties file decides
 * the run type through IS_SHC_RESTART, and the isRestartAction system property is set only while
 * the check runs. The restart properties file is deleted after both paths.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is to perform restart action during startup.
 */
public class DBARestartExecutor
{

    /**
     * Static but assigned in the constructor, so it is null until the first instance is built.
     */
    private static Logger logger;
    private static DBARestartExecutor dbaRestartExecutorInstance = null;

    /**
     * The constructor is public, so instances can exist beside the getInstance one; each
     * construction reassigns the shared logger.
     */
    public DBARestartExecutor()
    {
        logger = Logger.getLogger("dbanalyzer");
    }

    public static synchronized DBARestartExecutor getInstance()
    {
        if (dbaRestartExecutorInstance == null)
        {
            dbaRestartExecutorInstance = new DBARestartExecutor();
        }
        return dbaRestartExecutorInstance;
    }

    public void checkAndPerformRestartAction()
    {
        String ppmAppliedFilePath = System.getProperty("server.home") + File.separator + "ppm-applied.txt";
        if (!(new File(ppmAppliedFilePath).exists()))
        {
            Properties initializeProps = new Properties();

            DBAStarter starter;
            // An SHC restart runs as PPM throughout; otherwise the starter is STANDALONE while the
            // properties passed to it say SCHEDULER.
            if (isSHCRestart()) {
                starter = new DBAStarter(DBAConstants.DBAType.PPM);
                initializeProps.put("DBAType", DBAConstants.DBAType.PPM);
            } else {
                starter = new DBAStarter(DBAConstants.DBAType.STANDALONE);
                initializeProps.put("DBAType", DBAConstants.DBAType.SCHEDULER);
            }
            System.setProperty("isRestartAction", "true");

            logger.log(Level.CONFIG, "!!!!************** DBAnalyzer restart action invoked **************!!!!");
            starter.doDBHealthCheck(initializeProps);
            System.clearProperty("isRestartAction");
            logger.log(Level.CONFIG, "!!!!************** DBAnalyzer restart action ended **************!!!!");
        }
        else
        {
            logger.log(Level.INFO, "First start after upgrade hence deleting the old restart property file without action.");
        }
        // Runs on both branches, including the marker-file branch where no check ran.
        deleteRestartProps();
    }

    private boolean isSHCRestart()
    {
        Properties restartProp = new Properties();
        try(FileReader fileReader = new FileReader(FileConstants.RESTART_DBAACTION_PROPS)) {
            restartProp.load(fileReader);
            // A missing or unreadable file, or an absent key, yields false; parseBoolean is true
            // only for "true" in any letter case.
            return Boolean.parseBoolean(restartProp.getProperty("IS_SHC_RESTART", "false"));
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception while parsing RESTART_DBAACTION_PROPS. ", ex);
        }
        return false;
    }

    private void deleteRestartProps()
    {
        if (new File(FileConstants.RESTART_DBAACTION_PROPS).exists())
        {
            // If deletion fails now, deleteOnExit schedules it for a normal JVM shutdown.
            if (new File(FileConstants.RESTART_DBAACTION_PROPS).delete())
                logger.log(Level.INFO, "RESTART_DBAACTION_PROPS deleted successfully.");
            else
            {
                logger.log(Level.SEVERE, "RESTART_DBAACTION_PROPS was NOT deleted. Trying to delete on exit.");
                new File(FileConstants.RESTART_DBAACTION_PROPS).deleteOnExit();
            }
        }
    }
}
