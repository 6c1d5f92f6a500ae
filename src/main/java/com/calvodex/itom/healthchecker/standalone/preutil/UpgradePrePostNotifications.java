/*
 * A prechange class whose apply and revert steps only write an info log entry and do not use the
 * given properties.
 */
package com.calvodex.itom.healthchecker.standalone.preutil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradePrePostNotifications extends AbstractServerHealthCheckPreChange {

    private static final Logger LOGGER = Logger.getLogger(UpgradePrePostNotifications.class.getName());

    /**
     * Called for the PPM_APPLY action when this class is listed in the prechange configuration.
     */
    @Override
    public void updateChanges(Properties properties) {
        LOGGER.log(Level.INFO, "Inside updateChanges of class UpgradePrePostNotifications after abstraction.");
    }

    @Override
    public void revertChanges(Properties properties) {
        LOGGER.log(Level.INFO, "Inside revertChanges of class UpgradePrePostNotifications.");
    }
}
