/*
 * Describes one analyzer task, such as a table or column check, and holds its subtasks keyed by
 * SubTaskType so a caller can look up the settings of each check under it. The nested TaskType
 * enum gives each task a unique numeric ID and a reverse lookup built at class load. Subtasks must
 * be attached with setSubTasks before getSubTaskDetails or toString is used, because both read
 * that map directly.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
*
* The Tasks DBATask will be initialized. Tasks are like scanning index,table,column and performing action.
*
*/
public class DBATask {

    private static Logger logger = Logger.getLogger("dbanalyzer");

    private TaskType taskType;//Configure in TaskType enum and reference here
    /**
     * Scanning is on by default.
     */
    private boolean isScan = true;
    /**
     * Never assigned here, since setSkipTables always throws, so it stays null and toString shows
     * it as empty.
     */
    private Set<String> skipTables;
    private Map<DBASubTask.SubTaskType, DBASubTask> dbaSubTasks;//All the subtasks corresponding to this task

    protected DBATask(TaskType taskType) {
        this.taskType = taskType;
    }

    //getters and setters

    protected String getTaskName() {
        return this.taskType.toString();
    }

    protected int getTaskID() {
        return this.taskType.getTaskTypeID();
    }

    protected boolean isScan() {
        return  this.isScan;
    }

    protected void setScan(boolean isScan) {
        this.isScan = isScan;
    }

    protected Set<String> getSkipTables()
    {
        return this.skipTables;
    }

    protected  void setSkipTables(Set<String> skipTables)
    {
        // Rejects every call, unlike DBASubTask, which allows skip tables for some subtask types.
        throw new RuntimeException("'skip.tables' is currently not supported for 'TaskType'");
    }

    protected Map<DBASubTask.SubTaskType, DBASubTask> getSubTasks() {
        return this.dbaSubTasks;
    }

    protected void setSubTasks(Map<DBASubTask.SubTaskType, DBASubTask> dbaSubTasks) {
        this.dbaSubTasks = dbaSubTasks;
    }

    protected DBASubTask getSubTaskDetails(DBASubTask.SubTaskType subTaskType ) {
        // Returns null for a type that has no entry in the attached map.
        return this.dbaSubTasks.get(subTaskType);
    }

    //toString
    @Override
    public String toString()
    {
        // Each subtask's own toString output is nested inside the bracketed task line.
        return "\n[ taskTypeID = "+this.taskType.getTaskTypeID()+" | taskType = "+this.taskType+" | isScan = "+this.isScan+" | skipTablesCount = "+
            (this.skipTables == null ? "''" : this.skipTables.size())+" | skipTables = "+(this.skipTables == null ? "[]" : this.skipTables)+" | dbaSubTasks = "+ this.dbaSubTasks.toString() + " ]";
    }


    /**
    *
    * This Enum is to configure the TaskTypes.
    *
    */
    protected enum TaskType {
        //Analysis
        TABLE_ANALYSIS(1),
        COLUMN_ANALYSIS(2),
        FK_ANALYSIS(3),
        UK_ANALYSIS(4),
        PK_ANALYSIS(5),
        INDEX_ANALYSIS(6),
        DUPLICATE_ROW_ANALYSIS(7),
        ORPHANED_ROW_ANALYSIS(8),

        //Corruption
        TABLE_CORRUPTION(9),
        
        DD_NEW_CHANGE_ANALYSIS(31),

        ;

        /**
         * IDs 1 to 9 cover the analysis and corruption tasks and 31 the new-change analysis. As in
         * DBASubTask, a repeated ID stops class loading.
         */
        private int taskTypeID;
        private static Map<Integer,TaskType> lookup = new HashMap<Integer,TaskType>();
        static
        {
            /*
            *
            * populating the lookup map
            *
            * @thowns RuntimeException if same 'taskTypeID' is configured against multiple 'TaskType'
            *
            */
            for (TaskType taskType : values())
            {
                int taskTypeID = taskType.getTaskTypeID();
                if(lookup.containsKey(taskTypeID))
                {
                    logger.log(Level.SEVERE, "Same 'taskTypeID' cannot be configured for multiple 'TaskType'");
                    throw new RuntimeException("Same 'taskTypeID' cannot be configured for multiple 'TaskType'");
                }

                lookup.put(taskTypeID, taskType);
            }
        }

        private TaskType(int taskTypeID) {
            this.taskTypeID = taskTypeID;
        }

        protected int getTaskTypeID() {
            return this.taskTypeID;
        }

        /**
         * Example: 31 returns DD_NEW_CHANGE_ANALYSIS and 10 returns null.
         */
        protected static TaskType getTaskType(int taskTypeID) {
            return lookup.get(taskTypeID);
        }
    }


}
