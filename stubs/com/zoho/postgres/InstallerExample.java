// Example of the installer's part (the Update Manager is not rebuilt) after it has laid a pack that
// brings a new PostgreSQL: it records the pack in InstalledPatchDetails (PATCHID = the patchversion
// property, handed to the plug-ins as pg.migration.patch.id) and calls the pack's post processor,
// ITOMPostgresPostProcessor, with the properties given as key=value arguments:
//   InstallerExample <install|revert> patchversion=... context=... [key=value ...]
// It prints the status and exits 0 when it is 1. Product home: -Dserver.home (server.dir defaults to it).
package com.zoho.postgres;

import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.zoho.postgres.migrate.ITOMPostgresPostProcessor;

import java.util.Properties;

public class InstallerExample {

  public static void main(String[] args) throws Exception {
    if (System.getProperty("server.dir") == null) {
      System.setProperty("server.dir", PureUtils.rootDir);
    }
    Properties properties = new Properties();
    for (int i = 1; i < args.length; i++) {
      String[] keyValue = args[i].split("=", 2);
      properties.setProperty(keyValue[0], keyValue[1]);
    }
    String patchId = properties.getProperty("patchversion");
    PersistenceInitializer.initialize(PureUtils.rootDir + "conf");
    Row entry = new Row("InstalledPatchDetails");
    entry.set("PATCHID", patchId);
    DataAccess.delete("InstalledPatchDetails", entry);
    entry.set("STATUS", "INPROGRESS");
    DataObject dataObject = DataAccess.constructDataObject();
    dataObject.addRow(entry);
    DataAccess.add(dataObject);
    PersistenceInitializer.stopDB();
    System.setProperty("pg.migration.patch.id", patchId);

    ITOMPostgresPostProcessor postProcessor = new ITOMPostgresPostProcessor();
    int status = "revert".equals(args[0]) ? postProcessor.revert(properties) : postProcessor.install(properties);
    System.out.println("status " + status);
    System.exit(status == 1 ? 0 : 1);
  }
}
