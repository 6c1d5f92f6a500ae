// Stand-in for the maker's Criteria: a condition on columns, joined with and, that becomes a SQL
// WHERE clause whose values are bound as parameters. Comparators as the callers pass them:
// 0 equal, 1 not equal, 8 in (the value an array or collection).
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Criteria {

  private final Column column;
  private final Object value;
  private final int comparator;
  private final Criteria left;
  private final Criteria right;
  private final String operator;

  public Criteria(Column column, Object value, int comparator) {
    this(column, value, comparator, null, null, null);
  }

  private Criteria(Column column, Object value, int comparator, Criteria left, Criteria right, String operator) {
    this.column = column;
    this.value = value;
    this.comparator = comparator;
    this.left = left;
    this.right = right;
    this.operator = operator;
  }

  public Criteria and(Criteria criteria) {
    return new Criteria(null, null, 0, this, criteria, " AND ");
  }

  /** The column of the condition (of its first part when joined). */
  public Column getColumn() {
    return left != null ? left.getColumn() : column;
  }

  /** The condition as SQL with a '?' for each value, the values appended in their order. */
  public String toSQL(List<Object> values) throws QueryConstructionException {
    if (left != null) {
      return "(" + left.toSQL(values) + operator + right.toSQL(values) + ")";
    }
    String col = column.getTableAlias() + "." + column.getColumnName();
    switch (comparator) {
      case 0:
      case 1:
        if (value == null) {
          return col + (comparator == 0 ? " IS NULL" : " IS NOT NULL");
        }
        values.add(value);
        return col + (comparator == 0 ? " = ?" : " <> ?");
      case 8:
        List<?> list = value instanceof Object[] ? Arrays.asList((Object[]) value)
            : value instanceof Collection ? List.copyOf((Collection<?>) value) : Arrays.asList(value);
        if (list.isEmpty()) {
          return "1 = 0";
        }
        values.addAll(list);
        return col + " IN (" + "?, ".repeat(list.size() - 1) + "?)";
      default:
        throw new QueryConstructionException("Comparator " + comparator + " is not supported");
    }
  }

  @Override
  public String toString() {
    return left != null ? "(" + left + operator + right + ")" : column + " [" + comparator + "] " + value;
  }
}
