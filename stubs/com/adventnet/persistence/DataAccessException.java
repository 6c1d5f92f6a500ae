// Stand-in for the maker's DataAccessException: a failed read or write of the product's tables.
package com.adventnet.persistence;

public class DataAccessException extends Exception {

  public DataAccessException(String message, Throwable cause) {
    super(message, cause);
  }
}
