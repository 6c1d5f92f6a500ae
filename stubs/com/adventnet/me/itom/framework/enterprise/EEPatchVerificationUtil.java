// Stand-in for the maker's EEPatchVerificationUtil: a probe's patch verifiers (the keystore and
// instance config that sign packs) come from its central. The central of this slice does not serve
// them, so a probe has only those its own home holds.
package com.adventnet.me.itom.framework.enterprise;

import com.adventnet.me.itom.framework.um.UMCertificateUtil;

public class EEPatchVerificationUtil {

  private static final EEPatchVerificationUtil INSTANCE = new EEPatchVerificationUtil();

  public static EEPatchVerificationUtil getInstance() {
    return INSTANCE;
  }

  /** Whether the pack verifies with the verifiers this probe holds. */
  public boolean downloadPatchVerifiers(int productType, String ppmPath) {
    return UMCertificateUtil.getInstance().verifyPatchFromKeyStore(ppmPath);
  }

  public boolean downloadCertFromCentral(int productType, boolean isApm) {
    return false;
  }
}
