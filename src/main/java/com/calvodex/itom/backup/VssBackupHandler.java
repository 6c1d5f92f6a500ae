package com.calvodex.itom.backup;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hook of the Windows shadow-copy (VSS) backup into upgrades. A revert listener hears the status a
 * revert step ends with and answers the status that stands; there is no VSS backup off Windows, so
 * the status stands as it came.
 */
public class VssBackupHandler {

    private static final Logger LOGGER = Logger.getLogger(VssBackupHandler.class.getName());
    private static VssBackupHandler vssBackupHandler = null;

    /**
     * One shared instance, made on the first call.
     */
    public static synchronized VssBackupHandler getInstance() {
        if (vssBackupHandler == null) {
            vssBackupHandler = new VssBackupHandler();
        }
        return vssBackupHandler;
    }

    /**
     * The status always comes back unchanged; className is only logged.
     */
    public int upgradeRevertListener(int status, String className) {
        LOGGER.log(Level.INFO, "VssBackupHandler.upgradeRevertListener() :: status {0} from {1}; no VSS backup off Windows", new Object[]{status, className});
        return status;
    }
}
