/*
 * Sends one email per POST through JavaMail, with the sender, recipient, subject, HTML body and
 * SMTP credentials all taken from request parameters, and session settings such as the mail host
 * also read from the request. GET only writes a usage line. A successful send writes the assigned
 * Message-ID back, and a MessagingException is rethrown unchecked for the container to report.
 */
package pl.ixranix.ipconsole;

import static com.google.common.net.MediaType.HTML_UTF_8;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.util.Collections;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/post")
public final class Post extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    request.setCharacterEncoding(UTF_8.toString());
    response.getWriter().write("Usage: post <from|to|user|password> [subject|content] [properties...]\n");
  }

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // Must run before the first getParameter call, because the container ignores it once
    // parameters are parsed and non-ASCII values would be decoded with its default charset.
    request.setCharacterEncoding(UTF_8.toString());
    Properties props = properties(request);
    // getInstance builds a fresh session, so properties from one request never reach another.
    Session session = Session.getInstance(props);
    try {
      MimeMessage message = new MimeMessage(session);
      message.setFrom(request.getParameter("from"));
      message.setRecipients(Message.RecipientType.TO, request.getParameter("to"));
      message.setSubject(request.getParameter("subject"), UTF_8.toString());
      // Sends the body as "text/html; charset=utf-8".
      message.setContent(request.getParameter("content"), HTML_UTF_8.toString());
      // send saves changes before connecting, which assigns the Message-ID read on the next line.
      Transport.send(message, request.getParameter("user"), request.getParameter("password"));
      String messageID = message.getMessageID();
      response.getWriter().write(messageID + "\n");
    } catch (MessagingException e) {
      throw new RuntimeException(e);
    }
  }

  // Parameters named "-Dkey" become session properties "key".
  private Properties properties(HttpServletRequest request) {
    Properties properties = new Properties();
    for (String name : Collections.list(request.getParameterNames())) {
      if (name.startsWith("-D")) {
        // For example "-Dmail.smtp.host=smtp.example.org" sets "mail.smtp.host"; if a name
        // repeats, getParameter yields its first value.
        properties.setProperty(name.substring("-D".length()), request.getParameter(name));
      }
    }
    return properties;
  }

}
