/*
 * Base type that a listed prechange class must extend so the apply and revert steps run it.
 */
package com.calvodex.itom.healthchecker.standalone.preutil;

import java.util.Properties;

public abstract class AbstractServerHealthCheckPreChange {

    public abstract void updateChanges(Properties properties);

    public abstract void revertChanges(Properties properties);
}
