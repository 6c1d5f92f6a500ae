// Stand-in for the maker's EEOPMTrustManager: the trust manager the upgrade service puts into its
// SSL context in FIPS mode. It trusts what the JVM's trust store (javax.net.ssl.trustStore, which
// the service sets from SSL_TRUSTSTORE) trusts.
package com.me.opmanager.itomee.fw;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EEOPMTrustManager implements X509TrustManager {

  private static EEOPMTrustManager instance = null;
  private final X509TrustManager trustStore;

  private EEOPMTrustManager() throws Exception {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init((KeyStore) null);
    X509TrustManager found = null;
    for (TrustManager tm : factory.getTrustManagers()) {
      if (tm instanceof X509TrustManager) {
        found = (X509TrustManager) tm;
      }
    }
    trustStore = found;
  }

  public static synchronized EEOPMTrustManager getInstance() throws Exception {
    if (instance == null) {
      instance = new EEOPMTrustManager();
    }
    return instance;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    trustStore.checkClientTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    trustStore.checkServerTrusted(chain, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return trustStore.getAcceptedIssuers();
  }
}
