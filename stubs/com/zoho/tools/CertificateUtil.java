// Stand-in for the maker's CertificateUtil: X.509 certificates and the keystore (calvodex.keystore,
// PKCS12) of a conf folder.
package com.zoho.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateUtil {

  public static boolean isSelfSigned(String certFile) throws Exception {
    X509Certificate cert = read(certFile);
    return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
  }

  public static void importCertificate(String certFile, String confDir, String password) throws Exception {
    File file = new File(confDir, "calvodex.keystore");
    KeyStore store = load(file, password);
    store.setCertificateEntry(alias(read(certFile)), read(certFile));
    try (OutputStream out = new FileOutputStream(file)) {
      store.store(out, password.toCharArray());
    }
  }

  public static String getAlias(String certFile, String confDir, String password) throws Exception {
    return load(new File(confDir, "calvodex.keystore"), password).getCertificateAlias(read(certFile));
  }

  private static String alias(X509Certificate cert) {
    return cert.getSerialNumber().toString(16);
  }

  private static X509Certificate read(String certFile) throws Exception {
    try (InputStream in = new FileInputStream(certFile)) {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
  }

  private static KeyStore load(File file, String password) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        store.load(in, password.toCharArray());
      }
    } else {
      store.load(null, null);
    }
    return store;
  }
}
