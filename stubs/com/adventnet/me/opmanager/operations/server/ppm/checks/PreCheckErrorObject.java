// Stand-in for the maker's PreCheckErrorObject: one failed upgrade pre-check.
package com.adventnet.me.opmanager.operations.server.ppm.checks;

public class PreCheckErrorObject {

  private final String errorCode, errorMessage, solution;

  public PreCheckErrorObject(String errorCode, String errorMessage, String solution) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
    this.solution = solution;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getSolution() {
    return solution;
  }
}
