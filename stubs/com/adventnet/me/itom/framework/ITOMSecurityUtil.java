// Stand-in for the maker's ITOMSecurityUtil: random keys from a secure random source.
package com.adventnet.me.itom.framework;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

public class ITOMSecurityUtil {

  private static ITOMSecurityUtil securityUtil = new ITOMSecurityUtil();
  private final SecureRandom random = new SecureRandom();

  public static ITOMSecurityUtil getInstance() {
    return securityUtil;
  }

  public String getSecureRandomKey() {
    byte[] key = new byte[16];
    random.nextBytes(key);
    return HexFormat.of().formatHex(key);
  }

  public String getBase64RandomKey() {
    byte[] key = new byte[32];
    random.nextBytes(key);
    return Base64.getEncoder().encodeToString(key);
  }
}
