/*
 * Integration test that drives an HTTP service expected on localhost:8080 against an in-process
 * GreenMail mail server. The post test sends form fields and checks the mail that arrives over
 * SMTP. The shake test asks for a TLS handshake with GreenMail's SMTPS port and parses the
 * reported certificate. The request helper sends each call and returns either the body or the
 * status code.
 */
package pl.ixranix.ipconsole;

import static com.icegreen.greenmail.util.ServerSetupTest.SMTP;
import static com.icegreen.greenmail.util.ServerSetupTest.SMTPS;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.CharStreams;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class IpconsoleIT {

  /**
   * Starts GreenMail on its test SMTP and SMTPS ports with a single account, alice with password
   * secret, so the service can log in.
   */
  @RegisterExtension
  static final GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup[] {SMTP, SMTPS})
      .withConfiguration(GreenMailConfiguration.aConfig().withUser("alice@example.org", "alice", "secret"));

  @Test
  void postSendsOneMailFromTheFormFields() throws Exception {
    // With no form the helper sends a GET, and the service answers with its usage text.
    assertEquals("Usage: post <from|to|user|password> [subject|content] [properties...]\n", request("/post", null));
    // The two comma-separated recipients and the -D entries are part of the form, and the entries
    // point the service at GreenMail's SMTP port; the subject is URL-encoded so its non-ASCII
    // letters survive the form encoding.
    String form = "from=alice@example.org&to=bob@example.org,carol@example.org&user=alice"
        + "&subject=" + URLEncoder.encode("Zażółć gęślą jaźń", "UTF-8")
        + "&content=" + URLEncoder.encode("<p>Hello</p>", "UTF-8")
        + "&-Dmail.smtp.host=localhost&-Dmail.smtp.port=" + SMTP.getPort();
    // The password is appended here rather than in the form, so the same form can be reused later
    // with a wrong password.
    String messageId = request("/post", form + "&password=secret").trim();
    MimeMessage[] received = greenMail.getReceivedMessages();
    // Each of the two recipients gets a copy, and all copies share one Message-ID.
    assertEquals(2, received.length);
    for (MimeMessage message : received) {
      assertEquals(messageId, message.getMessageID());
      assertEquals("Zażółć gęślą jaźń", message.getSubject());
      assertEquals("<p>Hello</p>", message.getContent());
    }
    // GreenMail rejects the wrong password and the service answers a non-200 status, which the
    // helper returns as "500".
    assertEquals("500", request("/post", form + "&password=wrong"));
  }

  @Test
  void shakePrintsWhatFailedAndTheServersChain() throws Exception {
    assertEquals("Usage: shake <host>:<port>\n", request("/shake", null));
    String answer = request("/shake?localhost:" + SMTPS.getPort(), null);
    assertTrue(answer.startsWith("javax.net.ssl.SSLHandshakeException"), answer);
    // The PEM is taken from the first BEGIN marker to the end of the answer.
    String pem = answer.substring(answer.indexOf("-----BEGIN CERTIFICATE-----"));
    X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(pem.getBytes(UTF_8)));
    assertTrue(certificate.getSubjectX500Principal().getName().contains("GreenMail"));
    assertTrue(answer.contains(certificate.toString()));

    int closedPort;
    // Binding port 0 gets a free port, and closing the socket leaves nothing listening there, so
    // the connection attempt is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    answer = request("/shake?localhost:" + closedPort, null);
    assertTrue(answer.startsWith("java.net.ConnectException"), answer);
    // When no connection is made, no certificate is printed.
    assertFalse(answer.contains("CERTIFICATE"));
  }

  // Answers the body, or the status code when it is not 200.
  private static String request(String path, String form) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
    if (form != null) {
      // Enabling output makes HttpURLConnection send a POST with the form as its body.
      connection.setDoOutput(true);
      connection.getOutputStream().write(form.getBytes(UTF_8));
    }
    // Non-200 responses return the code as text, for example "500".
    if (connection.getResponseCode() != 200) {
      return String.valueOf(connection.getResponseCode());
    }
    return CharStreams.toString(new InputStreamReader(connection.getInputStream(), UTF_8));
  }

}
