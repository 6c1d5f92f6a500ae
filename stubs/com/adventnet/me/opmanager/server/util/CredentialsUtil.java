// Stand-in for the maker's CredentialsUtil: credential alarms. Credentials are not kept in this slice,
// so no credential alarm is ever raised and none needs clearing.
package com.adventnet.me.opmanager.server.util;

public class CredentialsUtil {

  private static CredentialsUtil credentialsUtil = new CredentialsUtil();

  public static CredentialsUtil getInstance() {
    return credentialsUtil;
  }

  public void clearDeviceCredentialAlarm(String moName, String displayName, String credentialType) {
  }
}
