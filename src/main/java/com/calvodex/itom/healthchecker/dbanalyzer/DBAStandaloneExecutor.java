/*
 * Entry point for running the database analyzer as its own process. If a
 * restart_dbaaction.properties file exists in the conf folder under the server.home system
 * property, it hands control to the restart executor. Otherwise it builds a standalone starter and
 * runs the health check, passing the DBA type in a Properties object. Either path ends by
 * terminating the JVM.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
*
* This Class will used for Standalone Execution.
*
*/
public class DBAStandaloneExecutor
{
    private static Logger logger;

    public static void main(String[] args)
    {
        String restartPropFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "restart_dbaaction.properties";
        if (new File(restartPropFilePath).exists()) {
            DBARestartExecutor.getInstance().checkAndPerformRestartAction();
        }
        else {
            DBAStarter starter = new DBAStarter(DBAConstants.DBAType.STANDALONE);
            logger = Logger.getLogger("dbanalyzer");
            logger.log(Level.CONFIG,"!!!!************** DBAnalyzer standalone tool **************!!!!");
            Properties initializeProps = new Properties();
            initializeProps.put("DBAType", DBAConstants.DBAType.STANDALONE);

            //DBA Tool Logic starts here
            starter.doDBHealthCheck(initializeProps);
        }
        System.exit(-1);
    }
}
