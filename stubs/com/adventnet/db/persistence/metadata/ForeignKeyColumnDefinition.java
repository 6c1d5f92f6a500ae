// Stand-in for the maker's ForeignKeyColumnDefinition: a column of a foreign key and the column of
// the master table it refers to.
package com.adventnet.db.persistence.metadata;

public class ForeignKeyColumnDefinition {

  private ColumnDefinition localColumnDefinition = null;
  private ColumnDefinition referencedColumnDefinition = null;

  public ColumnDefinition getLocalColumnDefinition() {
    return localColumnDefinition;
  }

  public void setLocalColumnDefinition(ColumnDefinition localColumnDefinition) {
    this.localColumnDefinition = localColumnDefinition;
  }

  public ColumnDefinition getReferencedColumnDefinition() {
    return referencedColumnDefinition;
  }

  public void setReferencedColumnDefinition(ColumnDefinition referencedColumnDefinition) {
    this.referencedColumnDefinition = referencedColumnDefinition;
  }
}
