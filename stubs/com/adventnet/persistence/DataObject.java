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

  List<Row> getAllRows() {
    List<Row> all = new ArrayList<>();
    rows.values().forEach(all::addAll);
    return all;
  }

  public boolean isEmpty() {
    return rows.isEmpty();
  }

  @Override
  public String toString() {
    return rows.values().toString();
  }
}
