package com.calvodex.itom.healthchecker.dbanalyzer;

import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.GranularBlock;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.zoho.dddiff.DataDictionaryDiff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Granular blocking of an upgrade: of the issues isBlock recorded in blockVerifierMap, those the
 * upgrade's data-dictionary diff touches become the blocked issues of their tables
 * (granularBlockedMap), and any of them stops the upgrade. An issue is touched when the diff adds,
 * modifies or drops the table itself, or one of the columns, keys or indexes the issue names, of
 * the kind its task analyzes; row issues name their table and are touched by any change of the
 * keys they rest on.
 */
public class DBAGranularUtil {

    private static Logger logger = Logger.getLogger("dbanalyzer");
    private DBAParams dbaParams;

    protected DBAGranularUtil(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }

    /**
     * Sets isExit when any table has a blocked issue. Change kinds that GranularBlock does not
     * know are logged and skipped.
     */
    protected void performGranularBlock() {
        DataDictionaryDiff ddDiff = dbaParams.analyzerConfig.getDDDiff();
        logger.log(Level.INFO, "blockVerifierMap :: {0} :: DD diff :: {1}", new Object[]{dbaParams.blockVerifierMap, ddDiff});
        for (Map.Entry<String, Map<SubTaskType, List<String>>> entry : dbaParams.blockVerifierMap.entrySet()) {
            String tableName = entry.getKey();
            List<SubTaskType> blocked = new ArrayList<>();
            for (Map.Entry<String, List<String>> change : ddDiff.getChanges(tableName).entrySet()) {
                GranularBlock granularBlock = GranularBlock.getgranularBlock(change.getKey());
                if (granularBlock == null) {
                    logger.log(Level.WARNING, "Unknown DD diff change {0} of table {1}", new Object[]{change.getKey(), tableName});
                    continue;
                }
                for (Map.Entry<SubTaskType, List<String>> issue : entry.getValue().entrySet()) {
                    // Each issue is added once per table, however many changes touch it.
                    if (!blocked.contains(issue.getKey()) && isTouched(tableName, issue.getKey(), issue.getValue(), granularBlock, change.getValue())) {
                        blocked.add(issue.getKey());
                    }
                }
            }
            if (!blocked.isEmpty()) {
                dbaParams.granularBlockedMap.put(tableName, blocked);
                dbaParams.isExit = true;
            }
        }
        logger.log(Level.INFO, "granularBlockedMap :: {0}", dbaParams.granularBlockedMap);
    }

    private boolean isTouched(String tableName, SubTaskType subTaskType, List<String> names, GranularBlock granularBlock, List<String> changedNames) {
        String type = granularBlock.getType();
        // A change of the table itself blocks every recorded issue of the table, whatever its
        // task.
        if (granularBlock == GranularBlock.ADDED || granularBlock == GranularBlock.MODIFIED || granularBlock == GranularBlock.DROPPED || type.endsWith("TABLE")) {
            return true;
        }
        // With no names recorded, every change of the task's kind counts. Otherwise a name must
        // equal the table or a changed name, with case ignored.
        boolean isNamed = names.isEmpty() || names.stream().anyMatch(name -> name.equalsIgnoreCase(tableName) || changedNames.stream().anyMatch(name::equalsIgnoreCase));
        switch (dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)) {
            case COLUMN_ANALYSIS:
                return type.endsWith("COLUMN") && isNamed;
            case FK_ANALYSIS:
                return type.endsWith("FK") && isNamed;
            case UK_ANALYSIS:
                return type.endsWith("UK") && isNamed;
            // A table has one primary key, so any PK change touches PK issues without a name
            // check.
            case PK_ANALYSIS:
                return type.endsWith("PK");
            case INDEX_ANALYSIS:
                return type.endsWith("IDX") && isNamed;
            // Row issues ignore names; a change of the kind of key they rest on is enough.
            case DUPLICATE_ROW_ANALYSIS:
                return type.endsWith("PK") || type.endsWith("UK");
            case ORPHANED_ROW_ANALYSIS:
                return type.endsWith("FK");
            // Task types not listed never block.
            default:
                return false;
        }
    }
}
