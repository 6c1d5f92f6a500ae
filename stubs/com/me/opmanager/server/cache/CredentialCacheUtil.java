// Stand-in for the maker's CredentialCacheUtil: credentials are not kept in this slice, so none is
// cached.
package com.me.opmanager.server.cache;

public class CredentialCacheUtil {

  private static CredentialCacheUtil cacheUtil = new CredentialCacheUtil();

  public static CredentialCacheUtil getInstance() {
    return cacheUtil;
  }

  public Object getCache(String moName, String type) {
    return null;
  }

  public void removeCache(String moName, String type) {
  }
}
