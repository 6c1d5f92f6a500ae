// Stand-in for the maker's ColumnDefinition: a column of the data dictionary. Data types by the
// dictionary's names (CHAR, NCHAR, SCHAR, INTEGER, TINYINT, BIGINT, DOUBLE, FLOAT, BOOLEAN,
// TIMESTAMP, DATE); maxLength -1 when none is set.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {

  private String columnName = null;
  private String dataType = null;
  private int maxLength = -1;
  private boolean nullable = true;
  private Object defaultValue = null;

  public String getColumnName() {
    return columnName;
  }

  public void setColumnName(String columnName) {
    this.columnName = columnName;
  }

  public String getDataType() {
    return dataType;
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }

  public int getMaxLength() {
    return maxLength;
  }

  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }

  public boolean isNullable() {
    return nullable;
  }

  public void setNullable(boolean nullable) {
    this.nullable = nullable;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
  }
}
