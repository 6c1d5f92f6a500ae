/*
 * Holds the settings of one analyzer check: its kind, whether it scans, acts or blocks, and which
 * tables it skips or whitelists for action. The nested SubTaskType enum gives each check a unique
 * numeric ID and builds an ID-to-type lookup when the class loads. It also limits which types
 * accept skip tables or an action whitelist, and the setters here check those sets and throw for
 * any other type. Named categories in issueVSTypeMap must be filled by populateIssueVSTypeMap
 * before any of the isXxx category checks are called.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
*
* This class will initialize the DBASubTask. Each DBASubTask come under Task. Each Task have Scan and Action.
*
*/
public class DBASubTask {

    private static Logger logger = Logger.getLogger("dbanalyzer");

    /**
     * Fixed at construction, since there is no setter; both the subtask name and its numeric ID
     * come from it.
     */
    private SubTaskType subTaskType;//Configure in SubTaskType enum and reference here
    /**
     * A new subtask starts with scan on and both action and block off until a setter changes them.
     */
    private boolean isScan = true;//Enable subtask for scanning
    private boolean isAction = false;//Enable subtask for action
    private boolean isBlock = false;
    /**
     * Null until set, and only the new-change-analysis types accept a value; toString prints null
     * as an empty list.
     */
    private Set<String> skipTables;
    private Set<String> actionSkipTables;//@Deprecated
    /**
     * Null unless set; only COLUMN_NULL_ROWS_IN_DB, FIND_DUPLICATE_ROWS and FIND_ORPHANED_ROWS
     * accept a whitelist.
     */
    private Set<String> actionWhiteListTables;

    protected DBASubTask(SubTaskType subTaskType) {
        this.subTaskType = subTaskType;
    }

    //getters and setters
    protected SubTaskType getSubTaskType() {
        return subTaskType;
    }

    protected String getSubTaskName() {
        return subTaskType.toString();
    }

    protected int getSubTaskID() {
        return subTaskType.getSubTaskTypeID();
    }

    protected boolean isScan() {
        return isScan;
    }

    protected void setScan(boolean isScan) {
        this.isScan = isScan;
    }

    protected boolean isAction() {
        return isAction;
    }

    protected void setAction(boolean isAction) {
        this.isAction = isAction;
    }

    protected boolean isBlock(){ return isBlock;}

    protected void setBlock(boolean isBlock){ this.isBlock = isBlock;}

    protected Set<String> getSkipTables() {
        return skipTables;
    }

    protected void setSkipTables(Set<String> skipTables) {
    	// For any type outside skipTablesSupportedSet it throws an unchecked exception and leaves
    	// the field unchanged. For example, TABLE_MISSING_IN_TD throws, while UK_ADDED_COLUMN
    	// keeps the reference passed in. A null argument passes the check and clears the field.
    	if(DBASubTask.SubTaskType.skipTablesSupportedSet.contains(subTaskType))
    	{
    		this.skipTables = skipTables;
    	}
    	else
        	throw new RuntimeException("'skip.tables' is currently not supported for SubTaskType "+subTaskType.toString());
    }

    @Deprecated
    protected Set<String> getActionSkipTables() {
        return actionSkipTables;
    }

    @Deprecated
    protected void setActionSkipTables(Set<String> actionSkipTables) {
        // Unlike the other table setters, this one stores the set for every type without a support
        // check.
        this.actionSkipTables = actionSkipTables;
    }

    protected Set<String> getActionWhiteListTables() {
        return actionWhiteListTables;
    }

    protected void setActionWhiteListTables(Set<String> actionWhiteListTables) {
    	// Uses the same gate as setSkipTables, but against actionWhiteListSupportedSet. For
    	// example, FIND_DUPLICATE_ROWS is accepted and FIND_TABLE_CORRUPTION throws.
    	if(DBASubTask.SubTaskType.actionWhiteListSupportedSet.contains(subTaskType))
    	{
    		this.actionWhiteListTables = actionWhiteListTables;
    	}
    	else	
    	{
    		throw new RuntimeException("ActionWhiteList is currently not supported for SubTaskType "+subTaskType.toString());
    	}
    }

    //toString
    @Override
    public String toString()
    {
        // Starts with a newline and a tab so that a task's map of subtasks prints as an indented
        // list. A null set shows a count of '' and contents [], which tells an unset set apart
        // from an empty one, shown as 0 and [].
        return "\n\t{ subTaskTypeID = "+this.subTaskType.getSubTaskTypeID()+" | subTaskType = "+this.subTaskType+" | isScan = "+this.isScan+" | isAction = "+this.isAction+
        		" | isBlock = "+this.isBlock+" | skipTablesCount = "+(this.skipTables == null ? "''" : this.skipTables.size())+" | skipTables = "+(this.skipTables == null ? "[]" : this.skipTables)+
                " | actionSkipTablesCount = "+(this.actionSkipTables == null ? "''" : this.actionSkipTables.size())+" | actionSkipTables = "+(this.actionSkipTables == null ? "[]" : this.actionSkipTables) +
        		" | actionWhiteListTablesCount = "+(this.actionWhiteListTables == null ? "''" : this.actionWhiteListTables.size())+" | actionWhiteListTables = "+(this.actionWhiteListTables == null ? "[]" : this.actionWhiteListTables)+" }";
    }


    /**
    *
    * This Enum is to configure the SubTaskTypes.
    *
    */
    protected enum SubTaskType {
        //TableIssue
        TABLE_MISSING_IN_TD(1),
        TABLE_MISSING_IN_DB(2),
        TABLE_STALE_IN_TD(3),
        TABLE_STALE_IN_DB(4),

        //ColumnIssue
        COLUMN_MISSING_IN_TD(21),
        COLUMN_MISSING_IN_DB(22),
        COLUMN_MAX_SIZE_MISMATCH_IN_TD(23),
        COLUMN_MAX_SIZE_MISMATCH_IN_DB(24),
        COLUMN_DATA_TYPE_MISMATCH_IN_TD(25),
        COLUMN_DATA_TYPE_MISMATCH_IN_DB(26),
        COLUMN_EXCESS_IN_TD(27),
        COLUMN_EXCESS_IN_DB(28),
        COLUMN_NOT_NULL_MISMATCH_IN_TD(29),
        COLUMN_NOT_NULL_MISMATCH_IN_DB(30),
        COLUMN_NULL_ROWS_IN_DB(31),

        //FKIssue
        FK_MISSING_IN_TD(41),
        FK_MISSING_IN_DB(42),
        FK_MISMATCH_IN_TD(43),
        FK_MISMATCH_IN_DB(44),
        FK_EXCESS_IN_TD(45),
        FK_EXCESS_IN_DB(46),

        //UKIssue
        UK_MISSING(61),
        UK_MISMATCH_IN_TD(62),
        UK_MISMATCH_IN_DB(63),
        UK_EXCESS_IN_TD(64),
        UK_EXCESS_IN_DB(65),
        UK_NAME_MISMATCH(66),

        //PKIssue
        PK_MISSING_IN_TD(81),
        PK_MISSING_IN_DB(82),
        PK_MISMATCH_IN_TD(83),
        PK_MISMATCH_IN_DB(84),
        PK_EXCESS_IN_TD(85),
        PK_EXCESS_IN_DB(86),

        //IndexIssue
        INDEX_MISSING_IN_TD(101),
        INDEX_MISSING_IN_DB(102),
        INDEX_MISMATCH_IN_TD(103),
        INDEX_MISMATCH_IN_DB(104),
        INDEX_EXCESS_IN_TD(105),
        INDEX_EXCESS_IN_DB(106),

        //Duplicate Row Issue
        FIND_DUPLICATE_ROWS(121),

        //Orphaned Row Issue
        FIND_ORPHANED_ROWS(141),
        
        //Table Corruption
        FIND_TABLE_CORRUPTION(161),

        //New change analysis issues
        NOT_NULL_ADDED_COLUMN(181),
        UK_ADDED_COLUMN(182),
        MAX_SIZE_REDUCED_COLUMN(183),
        DATA_TYPE_MODIFIED_COLUMN(184),
        PK_CONSTRAINT_MODIFIED_COLUMN(185),
        UK_CONSTRAINT_MODIFIED_COLUMN(186),
        ;

        /**
         * IDs come in blocks of twenty per issue family: tables from 1, columns from 21, foreign
         * keys from 41, and so on up to 181 for new-change analysis. Each ID must be unique, or
         * loading the enum fails.
         */
        private int subTaskTypeID;
        /**
         * Filled once in the static block below and read by getSubTaskType.
         */
        private static Map<Integer,SubTaskType> lookup = new HashMap<Integer,SubTaskType>();
        /**
         * Public and mutable. It is empty until populateIssueVSTypeMap runs and is keyed by the
         * category names the isXxx methods look up.
         */
        public static Map<String, List<SubTaskType>> issueVSTypeMap = new HashMap<String, List<SubTaskType>>();
        /**
         * Types for which DBASubTask.setSkipTables is allowed; the set is fixed at class load.
         */
        private static Set<SubTaskType> skipTablesSupportedSet = new HashSet<SubTaskType>();
        private static Set<SubTaskType> actionWhiteListSupportedSet = new HashSet<SubTaskType>();
        static
        {
            /*
            *
            * populating the lookup map
            *
            * @thowns RuntimeException if same 'subTaskTypeID' is configured against multiple 'SubTaskType'
            *
            */
            for (SubTaskType subTaskType : values())
            {
                // A repeated ID would otherwise make lookup keep only the last type for that ID,
                // so enum initialization stops instead. The exception then surfaces as an
                // initialization error on first use of the enum.
                int subTaskTypeID = subTaskType.getSubTaskTypeID();
                if(lookup.containsKey(subTaskTypeID))
                {
                    logger.log(Level.SEVERE, "Same 'subTaskTypeID' cannot be configured for multiple 'SubTaskType'");
                    throw new RuntimeException("Same 'subTaskTypeID' cannot be configured for multiple 'SubTaskType'");
                }

                lookup.put(subTaskTypeID, subTaskType);
            }
            
            //populate the skipTables supported set here
            skipTablesSupportedSet.add(NOT_NULL_ADDED_COLUMN);
            skipTablesSupportedSet.add(UK_ADDED_COLUMN);
            skipTablesSupportedSet.add(MAX_SIZE_REDUCED_COLUMN);
            skipTablesSupportedSet.add(DATA_TYPE_MODIFIED_COLUMN);
            skipTablesSupportedSet.add(PK_CONSTRAINT_MODIFIED_COLUMN);
            skipTablesSupportedSet.add(UK_CONSTRAINT_MODIFIED_COLUMN);
            
            //populate the actionWhiteListSupportedSet here
            actionWhiteListSupportedSet.add(SubTaskType.COLUMN_NULL_ROWS_IN_DB);
            actionWhiteListSupportedSet.add(SubTaskType.FIND_DUPLICATE_ROWS);
            actionWhiteListSupportedSet.add(SubTaskType.FIND_ORPHANED_ROWS);
        }

        private SubTaskType(int subTaskTypeID) {
            this.subTaskTypeID = subTaskTypeID;
        }

        protected int getSubTaskTypeID() {
            return this.subTaskTypeID;
        }

        /**
         * Example: 141 returns FIND_ORPHANED_ROWS, while 5 returns null because no type has that
         * ID.
         */
        protected static SubTaskType getSubTaskType(int subTaskTypeID) {
            return lookup.get(subTaskTypeID);
        }

        //Following are issue vs type related methods
        protected static void populateIssueVSTypeMap()
        {
            // Each call builds fresh lists and replaces the map entries, so calling it again
            // undoes any outside changes to these four categories.
            List<SubTaskType> excessIssueList = new ArrayList<SubTaskType>();
            excessIssueList.add(COLUMN_EXCESS_IN_TD);
            excessIssueList.add(COLUMN_EXCESS_IN_DB);
            excessIssueList.add(FK_EXCESS_IN_TD);
            excessIssueList.add(FK_EXCESS_IN_DB);
            excessIssueList.add(UK_EXCESS_IN_TD);
            excessIssueList.add(UK_EXCESS_IN_DB);
            excessIssueList.add(PK_EXCESS_IN_TD);
            excessIssueList.add(PK_EXCESS_IN_DB);
            excessIssueList.add(INDEX_EXCESS_IN_TD);
            excessIssueList.add(INDEX_EXCESS_IN_DB);

            issueVSTypeMap.put("excessIssues", excessIssueList);

            List<SubTaskType> scanWithActionList = new ArrayList<SubTaskType>();
            // FIND_TABLE_CORRUPTION is the only type in this category.
            scanWithActionList.add(FIND_TABLE_CORRUPTION);

            issueVSTypeMap.put("scanWithActionIssues", scanWithActionList);

            List<SubTaskType> newChangeAnalysisList = new ArrayList<SubTaskType>();
            newChangeAnalysisList.add(NOT_NULL_ADDED_COLUMN);
            newChangeAnalysisList.add(UK_ADDED_COLUMN);
            newChangeAnalysisList.add(MAX_SIZE_REDUCED_COLUMN);
            newChangeAnalysisList.add(DATA_TYPE_MODIFIED_COLUMN);
            newChangeAnalysisList.add(PK_CONSTRAINT_MODIFIED_COLUMN);
            newChangeAnalysisList.add(UK_CONSTRAINT_MODIFIED_COLUMN);

            issueVSTypeMap.put("newChangeAnalysisIssues", newChangeAnalysisList);

            // Holds mostly the IN_DB variants, plus UK_MISMATCH_IN_TD, UK_EXCESS_IN_TD and the
            // duplicate, orphaned and corruption checks. No TABLE_* type, no COLUMN_EXCESS_* type
            // and not COLUMN_NULL_ROWS_IN_DB is included.
            List<SubTaskType> schedulerRestartActionList = new ArrayList<SubTaskType>();

            schedulerRestartActionList.add(SubTaskType.COLUMN_MISSING_IN_DB);
            schedulerRestartActionList.add(SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_DB);
            schedulerRestartActionList.add(SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB);
            schedulerRestartActionList.add(SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_DB);
            schedulerRestartActionList.add(SubTaskType.FK_MISSING_IN_DB);
            schedulerRestartActionList.add(SubTaskType.FK_MISMATCH_IN_DB);
            schedulerRestartActionList.add(SubTaskType.FK_EXCESS_IN_DB);
            schedulerRestartActionList.add(SubTaskType.UK_MISSING);
            schedulerRestartActionList.add(SubTaskType.UK_MISMATCH_IN_TD);
            schedulerRestartActionList.add(SubTaskType.UK_MISMATCH_IN_DB);
            schedulerRestartActionList.add(SubTaskType.UK_EXCESS_IN_TD);
            schedulerRestartActionList.add(SubTaskType.UK_EXCESS_IN_DB);
            schedulerRestartActionList.add(SubTaskType.UK_NAME_MISMATCH);
            schedulerRestartActionList.add(SubTaskType.PK_MISSING_IN_DB);
            schedulerRestartActionList.add(SubTaskType.PK_MISMATCH_IN_DB);
            schedulerRestartActionList.add(SubTaskType.PK_EXCESS_IN_DB);
            schedulerRestartActionList.add(SubTaskType.INDEX_MISSING_IN_DB);
            schedulerRestartActionList.add(SubTaskType.INDEX_MISMATCH_IN_DB);
            schedulerRestartActionList.add(SubTaskType.INDEX_EXCESS_IN_DB);
            schedulerRestartActionList.add(SubTaskType.FIND_DUPLICATE_ROWS);
            schedulerRestartActionList.add(SubTaskType.FIND_ORPHANED_ROWS);
            schedulerRestartActionList.add(SubTaskType.FIND_TABLE_CORRUPTION);

            issueVSTypeMap.put("schedulerRestartAction", schedulerRestartActionList);
        }

        protected static boolean isExcessIssue(SubTaskType subTaskType)
        {
            // Throws NullPointerException if populateIssueVSTypeMap has not run, because the map
            // lookup then returns null; the same holds for the three checks below.
            return issueVSTypeMap.get("excessIssues").contains(subTaskType);

        }

        protected static boolean isScanWithActionIssue(SubTaskType subTaskType)
        {
            return issueVSTypeMap.get("scanWithActionIssues").contains(subTaskType);

        }

        protected static boolean isNewChangeAnalysisIssue(SubTaskType subTaskType)
        {
            return issueVSTypeMap.get("newChangeAnalysisIssues").contains(subTaskType);

        }

        protected static boolean isSchedulerRestartAction(SubTaskType subTaskType)
        {
            // Example: FK_MISSING_IN_DB returns true and FK_MISSING_IN_TD returns false.
            return issueVSTypeMap.get("schedulerRestartAction").contains(subTaskType);

        }
    }


}
