// Stand-in for the maker's ForeignKeyDefinition: the slave table's columns that refer to the master
// table's; constraints 1 deletes the slave rows with their master row, 0 does nothing.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition {

  private String name = null;
  private String masterTableName = null;
  private String slaveTableName = null;
  private int constraints = 0;
  private final List<ForeignKeyColumnDefinition> foreignKeyColumns = new ArrayList<>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getMasterTableName() {
    return masterTableName;
  }

  public void setMasterTableName(String masterTableName) {
    this.masterTableName = masterTableName;
  }

  public String getSlaveTableName() {
    return slaveTableName;
  }

  public void setSlaveTableName(String slaveTableName) {
    this.slaveTableName = slaveTableName;
  }

  public int getConstraints() {
    return constraints;
  }

  public void setConstraints(int constraints) {
    this.constraints = constraints;
  }

  /** ON-DELETE-CASCADE or ON-DELETE-NO-ACTION: the SQL clause with hyphens for spaces. */
  public String getConstraintsAsString() {
    return constraints == 1 ? "ON-DELETE-CASCADE" : "ON-DELETE-NO-ACTION";
  }

  /** The referenced (master) columns, in a list of the caller's own. */
  public List<String> parentColumnNames() {
    return getFkRefColumns();
  }

  public void addForeignKeyColumns(ForeignKeyColumnDefinition columnDefinition) {
    foreignKeyColumns.add(columnDefinition);
  }

  public List<String> getFkColumns() {
    List<String> names = new ArrayList<>();
    foreignKeyColumns.forEach(c -> names.add(c.getLocalColumnDefinition().getColumnName()));
    return names;
  }

  public List<String> getFkRefColumns() {
    List<String> names = new ArrayList<>();
    foreignKeyColumns.forEach(c -> names.add(c.getReferencedColumnDefinition().getColumnName()));
    return names;
  }
}
