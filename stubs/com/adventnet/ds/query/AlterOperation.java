// Stand-in for the maker's AlterOperation: one change of an AlterTableQuery (operation type, the
// column or constraint it names, and the new definition).
package com.adventnet.ds.query;

public class AlterOperation {

  public static final int ADD_COLUMN = 1;
  public static final int MODIFY_COLUMN = 2;
  public static final int DELETE_COLUMN = 3;
  public static final int ADD_UNIQUE_KEY = 4;
  public static final int MODIFY_UNIQUE_KEY = 5;
  public static final int DELETE_UNIQUE_KEY = 6;
  public static final int ADD_FOREIGN_KEY = 7;
  public static final int MODIFY_FOREIGN_KEY = 8;
  public static final int ADD_PRIMARY_KEY = 9;
  public static final int MODIFY_PRIMARY_KEY = 10;
  public static final int DELETE_PRIMARY_KEY = 11;
  public static final int DELETE_FOREIGN_KEY = 12;
  public static final int ADD_INDEX = 13;
  public static final int MODIFY_INDEX = 14;
  public static final int DROP_INDEX = 15;

  private final int operationType;
  private final String name;
  private final Object definition;
  private String defaultValueConstraintName = null;

  /** name: the column or constraint the operation changes; definition: its new definition. */
  public AlterOperation(int operationType, String name, Object definition) {
    this.operationType = operationType;
    this.name = name;
    this.definition = definition;
  }

  public int getOperationType() {
    return operationType;
  }

  public String getName() {
    return name;
  }

  public Object getDefinition() {
    return definition;
  }

  /** The database's name of the column's default value constraint (databases that name it). */
  public void setDefaultValueConstraintName(String defaultValueConstraintName) {
    this.defaultValueConstraintName = defaultValueConstraintName;
  }

  @Override
  public String toString() {
    return "AlterOperation[" + operationType + ", " + name + "]";
  }
}
