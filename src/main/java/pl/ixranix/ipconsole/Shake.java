/*
 * Opens a TLS connection to a host and port given in the request and prints the certificate chain
 * the server presents. A RecodringTrustStrategy captures the chain during the handshake. Handshake
 * errors go to the response instead of stopping it, so a chain that fails validation is still
 * shown. Each certificate is printed as text followed by a PEM block.
 */
package pl.ixranix.ipconsole;

import static com.google.common.net.HostAndPort.fromString;
import static org.apache.http.ssl.SSLContexts.custom;

import com.google.common.net.HostAndPort;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pl.ixranix.iptconsole.ssl.RecodringTrustStrategy;

@WebServlet("/shake")
public final class Shake extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    boolean requestHasNoParameters = !request.getParameterNames().hasMoreElements();
    if (requestHasNoParameters) {
      response.getWriter().write("Usage: shake <host>:<port>\n");
      return;
    }
    // The target is the parameter name itself, so "/shake?example.org:443" yields
    // "example.org:443". Only the first name is used.
    String authority = request.getParameterNames().nextElement();
    HostAndPort hostAndPort = fromString(authority);
    try {
      RecodringTrustStrategy recorder = new RecodringTrustStrategy();
      // The strategy is consulted first, and because it answers false, the default trust manager
      // still decides.
      SSLContext sslContext = custom().loadTrustMaterial(recorder).build();
      try (SSLSocket connection = (SSLSocket)
          sslContext.getSocketFactory().createSocket(
              hostAndPort.getHost(),
              hostAndPort.getPort())) {
        // Forces the handshake now, because the chain is recorded only while certificates are
        // being checked.
        connection.startHandshake();
      } catch (Exception e) {
        e.printStackTrace(response.getWriter());
      }
      // The chain stays unset when the handshake fails before the server sends certificates.
      if (recorder.getChain() != null) {
        for (X509Certificate certificate: recorder.getChain()) {
          // The MIME encoder wraps the Base64 text into lines of 76 characters.
          Base64.Encoder encoder = Base64.getMimeEncoder();
          byte[] bytes = certificate.getEncoded();
          response.getWriter().write(certificate.toString());
          response.getWriter().write("\n-----BEGIN CERTIFICATE-----\n");
          response.getWriter().write(encoder.encodeToString(bytes));
          response.getWriter().write("\n-----END CERTIFICATE-----\n");
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
