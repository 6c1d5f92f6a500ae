// Stand-in for the maker's MetaDataUtil: the table definitions of the loaded modules (the stored
// metadata, TD), as PersistenceInitializer.loadModule registers them.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MetaDataUtil {

  private static final Map<String, TableDefinition> TABLES = new LinkedHashMap<>();

  public static synchronized Set<String> getAllModuleNames() {
    Set<String> modules = new LinkedHashSet<>();
    TABLES.values().forEach(td -> modules.add(td.getModuleName()));
    return modules;
  }

  public static synchronized List<TableDefinition> getTableDefinitions() {
    return new ArrayList<>(TABLES.values());
  }

  public static synchronized TableDefinition getTableDefinitionByName(String tableName) {
    return TABLES.get(tableName.toLowerCase(Locale.ENGLISH));
  }

  public static synchronized void addTableDefinition(String moduleName, TableDefinition td) {
    td.setModuleName(moduleName);
    TABLES.put(td.getTableName().toLowerCase(Locale.ENGLISH), td);
  }

  public static synchronized void removeTableDefinition(String tableName) {
    TABLES.remove(tableName.toLowerCase(Locale.ENGLISH));
  }

  public static synchronized String getModuleNameOfTable(String tableName) {
    TableDefinition td = getTableDefinitionByName(tableName);
    return td == null ? null : td.getModuleName();
  }

  /** The foreign keys of the loaded tables that refer to the table; null when none does. */
  public static synchronized List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName) {
    List<ForeignKeyDefinition> fks = new ArrayList<>();
    for (TableDefinition td : TABLES.values()) {
      for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
        if (fk.getMasterTableName().equalsIgnoreCase(tableName)) {
          fks.add(fk);
        }
      }
    }
    return fks.isEmpty() ? null : fks;
  }
}
