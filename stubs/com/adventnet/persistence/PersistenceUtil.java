// Stand-in for the maker's PersistenceUtil: tables in the order their foreign keys need (a referred
// table before the tables referring to it), by the loaded metadata.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

public class PersistenceUtil {

  public static List<String> sortTables(List<String> tableNames) {
    List<String> sorted = new ArrayList<>();
    for (String table : tableNames) {
      addParentsFirst(table, tableNames, sorted, new ArrayList<>());
    }
    return sorted;
  }

  private static void addParentsFirst(String table, List<String> tableNames, List<String> sorted, List<String> visiting) {
    if (sorted.contains(table) || visiting.contains(table)) {
      return;
    }
    visiting.add(table);
    TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
    if (td != null) {
      for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
        for (String parent : tableNames) {
          if (parent.equalsIgnoreCase(fk.getMasterTableName())) {
            addParentsFirst(parent, tableNames, sorted, visiting);
          }
        }
      }
    }
    sorted.add(table);
  }
}
