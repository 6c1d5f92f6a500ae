// Stand-in for the maker's Join: a second table a select query reads, matched on pairs of columns
// (joinType 2: inner join, else left join).
package com.adventnet.ds.query;

public class Join {

  private final String baseTable;
  private final String referenceTable;
  private final String[] baseColumns;
  private final String[] referenceColumns;
  private final int joinType;

  public Join(String baseTable, String referenceTable, String[] baseColumns, String[] referenceColumns, int joinType) {
    this.baseTable = baseTable;
    this.referenceTable = referenceTable;
    this.baseColumns = baseColumns;
    this.referenceColumns = referenceColumns;
    this.joinType = joinType;
  }

  public String getSQL() {
    StringBuilder sql = new StringBuilder(joinType == 2 ? " INNER JOIN " : " LEFT JOIN ").append(referenceTable).append(" ON ");
    for (int i = 0; i < baseColumns.length; i++) {
      sql.append(i == 0 ? "" : " AND ").append(baseTable).append('.').append(baseColumns[i]).append(" = ").append(referenceTable).append('.').append(referenceColumns[i]);
    }
    return sql.toString();
  }
}
