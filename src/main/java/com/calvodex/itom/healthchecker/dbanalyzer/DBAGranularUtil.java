package com.calvodex.itom.healthchecker.dbanalyzer;

import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Granular blocking of an upgrade: the issues isBlock recorded in blockVerifierMap become the
 * blocked issues of their tables (granularBlockedMap), and any of them stops the upgrade.
 */
public class DBAGranularUtil {

    private static Logger logger = Logger.getLogger("dbanalyzer");
    private DBAParams dbaParams;

    protected DBAGranularUtil(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }

    protected void performGranularBlock() {
        for (Map.Entry<String, Map<SubTaskType, List<String>>> entry : dbaParams.blockVerifierMap.entrySet()) {
            List<SubTaskType> blocked = new ArrayList<>(entry.getValue().keySet());
            if (!blocked.isEmpty()) {
                dbaParams.granularBlockedMap.put(entry.getKey(), blocked);
                dbaParams.isExit = true;
            }
        }
        logger.log(Level.INFO, "granularBlockedMap :: {0}", dbaParams.granularBlockedMap);
    }
}
