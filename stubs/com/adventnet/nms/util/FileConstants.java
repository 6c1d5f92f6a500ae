// Stand-in for the maker's FileConstants: the paths under the product home (PureUtils.rootDir) that
// the code reads. Folders end with a separator.
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

  private static final String CONF = PureUtils.rootDir + "conf" + File.separator;

  public static final String PORT_PROPERTIES = CONF + "port.properties";
  public static final String DBPARAMS_CONF = CONF + "databaseParams.conf";
  public static final String DATABASE_SCHEMA_CONF = CONF + "DatabaseSchema.conf";
  public static final String RESTART_DBAACTION_PROPS = CONF + "restart_dbaaction.properties";
  public static final String SERVER_XML = CONF + "server.xml";
  public static final String ITOM_FOS_CONF = CONF + "itomfos.conf";
  public static final String UM_INSTANCE_CONFIG = CONF + "um_instance.config";
  public static final String CALVODEX_KEYSTORE = CONF + "calvodex.keystore";
  public static final String BIN_DIR = PureUtils.rootDir + "bin" + File.separator;
  public static final String LIB_DIR = PureUtils.rootDir + "lib" + File.separator;
  public static final String CLASSES_DIR = PureUtils.rootDir + "classes" + File.separator;
  public static final String HTML_DIR = PureUtils.rootDir + "html" + File.separator;
  public static final String PATCH_DIR = PureUtils.rootDir + "Patch" + File.separator;
  public static final String SUPPORT_DIR = PureUtils.rootDir + "support" + File.separator;
  public static final String ARCHIVER_DIR = PureUtils.rootDir + "archiver" + File.separator;
  public static final String MONAGENT_CONF_DIR = PureUtils.rootDir + "agent" + File.separator + "conf" + File.separator;
}
