// Stand-in for the maker's MetaDataException: a data dictionary that cannot be read.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {

  public MetaDataException(String message, Throwable cause) {
    super(message, cause);
  }
}
