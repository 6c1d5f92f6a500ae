/*
 * Writes cached agent last-contact times to the AgentObject table from a long-running loop; on its
 * first pass the loop also schedules the ping notifier. The loop flushes agentVsTimeMap every five
 * minutes while it holds entries and blocks on waitForUpdate while it is empty, until another
 * thread calls notify on that monitor. Flushed entries stay in the map, so they are written again
 * on every later pass. The statement ID is resolved once, in the static initializer, before any
 * flush. shutdown stops the loop, wakes a waiting thread, clears the cache and drops the
 * singleton.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentSocketNotifier;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;

import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

public class AgentAvailabilityHandler implements Runnable {
    /**
     * Built lazily by getInstance and reset to null by shutdown, so the next getInstance builds a
     * new instance.
     */
    private static AgentAvailabilityHandler handler = null;
    /**
     * Agent key to last-contact time, both numeric strings. updateLastUpdatedTime drops a key that
     * is no agent key (the unique ID of an agent whose registration was refused).
     */
    public static ConcurrentHashMap agentVsTimeMap = new ConcurrentHashMap();
    private static String updateLastUpdatedTimeSql = "UPDATE AgentObject SET LASTUPDATEDTIME=? WHERE AGENTKEY=?";
    /**
     * Holds -1 until the static initializer replaces it with the pool's ID for
     * updateLastUpdatedTimeSql.
     */
    private static int psIDForUpdateLastUpdatedTimeSql = -1;
    /**
     * run waits on this monitor while the cache is empty; shutdown calls notifyAll on it.
     */
    public static Object waitForUpdate = new Object();
    /**
     * Records the last wait state that run entered, using the THREAD_* codes from AgentConstants.
     */
    public static int currentStatus = AgentConstants.THREAD_RUNNABLE;
    /**
     * Volatile, so the false written by shutdown is seen by the thread running the loop.
     */
    private static volatile boolean isRunnable = true;
    private static boolean isFirstStart = true;
    
    /**
     * Synchronized, so concurrent first calls share one instance.
     */
    public static synchronized AgentAvailabilityHandler getInstance() {
        if (AgentAvailabilityHandler.handler == null) {
            AgentAvailabilityHandler.handler = new AgentAvailabilityHandler();
        }
        return AgentAvailabilityHandler.handler;
    }
    
    private AgentAvailabilityHandler() {
        // Setting this back to true lets a fresh instance loop again after an earlier shutdown.
        AgentAvailabilityHandler.isRunnable = true;
        AgentLogger.printLog(3, "AgentAvailabilityHandler started....................");
    }
    
    @Override
    public void run() {
        while (AgentAvailabilityHandler.isRunnable) {
            try {
                // On the first pass, start the ping scheduler and wait before flushing the cache
                if (AgentAvailabilityHandler.isFirstStart) {
                    this.initAgentSocketNotifier();
                    // 480000 ms is 8 minutes between scheduling the notifier and the first flush.
                    Thread.sleep(480000L);
                    AgentAvailabilityHandler.isFirstStart = false;
                }
            }
            catch (final Exception e) {
                e.printStackTrace();
            }
            // A non-empty cache is flushed and then the thread sleeps 300000 ms, which is 5
            // minutes; a shutdown during that sleep takes effect only when the sleep ends.
            if (!AgentAvailabilityHandler.agentVsTimeMap.isEmpty()) {
                this.updateLastUpdatedTime();
                try {
                    AgentLogger.printLog(4, "Going to THREAD_TIMED_WAITING for agentVsTimeMap update - Thread ID -" + Thread.currentThread().getId());
                    AgentAvailabilityHandler.currentStatus = AgentConstants.THREAD_TIMED_WAITING;
                    Thread.sleep(300000L);
                }
                catch (final Exception e2) {
                    e2.printStackTrace();
                }
            }
            else {
                try {
                    // Object.wait needs the monitor held, hence the synchronized block; after
                    // waking, the loop re-checks isRunnable and the cache.
                    synchronized (AgentAvailabilityHandler.waitForUpdate) {
                        AgentAvailabilityHandler.currentStatus = AgentConstants.THREAD_WAITING;
                        AgentAvailabilityHandler.waitForUpdate.wait();
                    }
                }
                catch (final InterruptedException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Takes a pooled statement, adds one batched UPDATE per numeric key, runs the batch and, on an
     * MSP probe, also sends the whole map; exceptions are printed and never rethrown.
     */
    public void updateLastUpdatedTime() {
        PreparedStatementWrapper wrapper = null;
        final ConnectionPool cp = ConnectionPool.getInstance();
        try {
            AgentLogger.printLog(4, "AgentAvailabilityHandle.updateLastUpdatedTime() :: Updating the LastUpdatedTime from cache into DB");
            wrapper = cp.fetchPreparedStatement(AgentAvailabilityHandler.psIDForUpdateLastUpdatedTimeSql);
            final PreparedStatement preparedStmt = wrapper.getPreparedStatement();
            // ConcurrentHashMap iterators are weakly consistent, so removing keys during this loop
            // throws no ConcurrentModificationException.
            final Iterator it = AgentAvailabilityHandler.agentVsTimeMap.keySet().iterator();
            while (it.hasNext()) {
                final String agentKey = (String) it.next();
                final String time = (String) AgentAvailabilityHandler.agentVsTimeMap.get(agentKey);
                if (!APIUtil.getInstance().isNumber(agentKey)) {
                    AgentAvailabilityHandler.agentVsTimeMap.remove(agentKey);
                    continue;
                }
                // Example: key "1234" with time "1700000000000" binds
                // LASTUPDATEDTIME=1700000000000 for AGENTKEY=1234. A non-numeric time throws here,
                // and that skips the whole batch.
                preparedStmt.setLong(1, Long.parseLong(time));
                preparedStmt.setLong(2, Long.parseLong(agentKey));
                preparedStmt.addBatch();
            }
            cp.executeBatch(preparedStmt);
            if (NmsUtil.isMSPProbe) {
                final DataObject dObj = new DataObject();
                // The data sent is the map after non-numeric keys were removed.
                dObj.setObjectData(AgentAvailabilityHandler.agentVsTimeMap);
                ITOMEEDataTransfer.getInstance().sendData(dObj, 385, 2);
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                // Runs on success and on failure, so the pooled statement always goes back to the
                // pool.
                cp.returnPreparedStatement(wrapper);
            }
            catch (final Exception e2) {
                e2.printStackTrace();
            }
        }
    }
    
    private void initAgentSocketNotifier() {
        try {
            final Timer timer = new Timer();
            final AgentSocketNotifier agentSocketNotifier = AgentSocketNotifier.getInstance("ping");
            // First run after 100 ms, then every pingInterval minutes; for example, pingInterval 5
            // gives 5 * 60 * 1000 = 300000 ms.
            timer.schedule(agentSocketNotifier, 100L, agentSocketNotifier.pingInterval * 60 * 1000);
            AgentLogger.printLog(3, "Initiated AgentSocketNotifier Scheduler!!!");
        }
        catch (final Exception e) {
            AgentLogger.printErr(3, "Failed to initiate AgentSocketNotifier!!! ", e);
        }
    }
    
    public void shutdown() {
        try {
            AgentLogger.printLog(3, "AgentAvailabilityHandler shutdown");
            if (AgentAvailabilityHandler.isRunnable) {
                // The flag is cleared before notifyAll, so the woken thread sees false and leaves
                // the loop.
                AgentAvailabilityHandler.isRunnable = false;
            }
            synchronized (AgentAvailabilityHandler.waitForUpdate) {
                AgentAvailabilityHandler.waitForUpdate.notifyAll();
            }
            if (!AgentAvailabilityHandler.agentVsTimeMap.isEmpty()) {
                // Clearing the map discards any times not yet written.
                AgentAvailabilityHandler.agentVsTimeMap.clear();
            }
            if (AgentAvailabilityHandler.handler != null) {
                AgentAvailabilityHandler.handler = null;
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    static {
        // Runs at class load, so every flush uses the pool's resolved statement ID.
        AgentAvailabilityHandler.psIDForUpdateLastUpdatedTimeSql = ConnectionPool.getInstance().getPreparedStatementID(AgentAvailabilityHandler.updateLastUpdatedTimeSql);
    }
}
