// Stand-in for the maker's DataDictionaryDiff: the difference between the data dictionaries of two
// builds, handed to the DB analyzer by the upgrade tool: per table, the names each kind of change
// touches (kinds as ADDED, MODIFIEDCOLUMN, DROPPEDFK, ADDEDIDX ...: the operation, then TABLE,
// COLUMN, PK, FK, UK or IDX).
package com.zoho.dddiff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataDictionaryDiff {

  private final Map<String, Map<String, List<String>>> changes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public void addChange(String tableName, String kind, String name) {
    changes.computeIfAbsent(tableName, t -> new LinkedHashMap<>()).computeIfAbsent(kind, k -> new ArrayList<>()).add(name);
  }

  /** The table's changes: kind to names; empty when the upgrade leaves the table alone. */
  public Map<String, List<String>> getChanges(String tableName) {
    return changes.getOrDefault(tableName, Collections.emptyMap());
  }

  @Override
  public String toString() {
    return changes.toString();
  }
}
