// Stand-in for the App Manager plug-in's pack verifier (its installer jar, a host program not rebuilt
// here), in a plain form: a pack is signed by the certificate it carries as META-INF/signer.crt, and
// it verifies when the keystore of the conf folder (calvodex.keystore) holds that certificate.
package com.adventnet.tools.update.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PatchIntegrityVerifier {

  public static PatchIntegrityState verifyPatch(String ppmPath, String confDir, String keystorePassword) {
    try (ZipFile pack = new ZipFile(ppmPath); InputStream store = new FileInputStream(new File(confDir, "calvodex.keystore"))) {
      ZipEntry signer = pack.getEntry("META-INF/signer.crt");
      if (signer == null) {
        return PatchIntegrityState.FAILURE;
      }
      Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(pack.getInputStream(signer));
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(store, keystorePassword.toCharArray());
      return keyStore.getCertificateAlias(cert) != null ? PatchIntegrityState.SUCCESS : PatchIntegrityState.FAILURE;
    } catch (Exception e) {
      return PatchIntegrityState.FAILURE;
    }
  }
}
