// Stand-in for the maker's DataObject: rows of one or more tables, read or to be written together.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataObject {

  private final Map<String, List<Row>> rows = new LinkedHashMap<>();

  public void addRow(Row row) {
    rows.computeIfAbsent(row.getTableName().toLowerCase(Locale.ENGLISH), t -> new ArrayList<>()).add(row);
  }

  public Iterator<Row> getRows(String tableName) {
    return rows.getOrDefault(tableName.toLowerCase(Locale.ENGLISH), Collections.emptyList()).iterator();
  }

  /** The first row of the table, null when it has none. */
  public Row getRow(String tableName) {
    Iterator<Row> it = getRows(tableName);
    return it.hasNext() ? it.next() : null;
  }

  public Row getFirstRow(String tableName) {
    return getRow(tableName);
  }

  /** The first row of the table that agrees with the given row on a column both have. */
  public Row getFirstRow(String tableName, Row joinedRow) {
    for (Iterator<Row> it = getRows(tableName); it.hasNext();) {
      Row row = it.next();
      for (String column : row.getColumns()) {
        if (row.get(column) != null && row.get(column).equals(joinedRow.get(column))) {
          return row;
        }
      }
    }
    return null;
  }

  public int size(String tableName) {
    return rows.getOrDefault(tableName.toLowerCase(Locale.ENGLISH), Collections.emptyList()).size();
  }

  List<Row> getAllRows() {
    List<Row> all = new ArrayList<>();
    rows.values().forEach(all::addAll);
    return all;
  }

  List<String> getTableNames() {
    return new ArrayList<>(rows.keySet());
  }

  /** Puts the tables' rows in the order of the names given (lower case); others keep their place after them. */
  void orderTables(List<String> tableNames) {
    Map<String, List<Row>> ordered = new LinkedHashMap<>();
    tableNames.forEach(t -> ordered.put(t, rows.get(t)));
    ordered.putAll(rows);
    rows.clear();
    rows.putAll(ordered);
  }

  public boolean isEmpty() {
    return rows.isEmpty();
  }

  @Override
  public String toString() {
    return rows.values().toString();
  }
}
