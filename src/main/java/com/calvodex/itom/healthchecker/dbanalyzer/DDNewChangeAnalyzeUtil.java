package com.calvodex.itom.healthchecker.dbanalyzer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Analysis of the data-dictionary changes an upgrade brings (DDNewChangeDetails) against the data
 * the database holds.
 */
public class DDNewChangeAnalyzeUtil {

    private static Logger logger = Logger.getLogger("dbanalyzer");
    private DBAParams dbaParams;

    protected DDNewChangeAnalyzeUtil(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }

    protected void doDDNewChangeAnalysis() {
        logger.log(Level.INFO, "DD new change details :: {0}", dbaParams.analyzerConfig.getDDNewChangeProps());
    }
}
