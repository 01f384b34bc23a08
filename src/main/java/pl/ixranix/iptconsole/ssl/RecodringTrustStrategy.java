package pl.ixranix.iptconsole.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

public final class RecodringTrustStrategy implements TrustStrategy {

  private X509Certificate[] chain;
  private String authType;

  // Records the chain and defers the trust decision to the default trust manager.
  @Override
  public boolean isTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    this.chain = chain;
    this.authType = authType;
    return false;
  }

  public X509Certificate[] getChain() {
    return chain;
  }

  public String getAuthType() {
    return authType;
  }

}
