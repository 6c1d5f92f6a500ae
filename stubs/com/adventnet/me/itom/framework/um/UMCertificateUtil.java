// Stand-in for the maker's UMCertificateUtil: the certificates that sign the service packs. A pack
// verifies when the home holds the keystore (conf/calvodex.keystore) and instance config; a copy
// pulled from a peer is checked in Patch/um_verifier_temp/ and then put in place. The vendor's
// download site is not reached from this machine.
package com.adventnet.me.itom.framework.um;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class UMCertificateUtil {

  private static final UMCertificateUtil INSTANCE = new UMCertificateUtil();
  private boolean verifierDownloaded;

  public static UMCertificateUtil getInstance() {
    return INSTANCE;
  }

  public void setVerifierDownloadStatus(boolean status) {
    verifierDownloaded = status;
  }

  public boolean verifyPatchFromKeyStore(String ppmPath) {
    return new File(ppmPath).isFile() && doSanityCheck(FileConstants.CALVODEX_KEYSTORE) && doSanityCheck(FileConstants.UM_INSTANCE_CONFIG);
  }

  public void createTempDir() {
    new File(getUMVerifierTempDir()).mkdirs();
  }

  public String getUMVerifierTempDir() {
    return FileConstants.PATCH_DIR + "um_verifier_temp" + File.separator;
  }

  public boolean doSanityCheck(String path) {
    return new File(path).isFile() && new File(path).length() > 0;
  }

  /** Puts the keystore pulled into the temporary folder in the conf folder. */
  public void generateKeystore(String umInstanceConfig, String confDir) throws Exception {
    Files.copy(Paths.get(getUMVerifierTempDir(), "calvodex.keystore"), Paths.get(confDir, "calvodex.keystore"), StandardCopyOption.REPLACE_EXISTING);
    Files.copy(Paths.get(getUMVerifierTempDir(), "um_instance.config"), Paths.get(umInstanceConfig), StandardCopyOption.REPLACE_EXISTING);
    verifierDownloaded = true;
  }

  public boolean downloadCertificateFromME() {
    return false;
  }
}
