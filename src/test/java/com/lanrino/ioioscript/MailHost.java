package com.lanrino.ioioscript;

import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.InputStream;
import java.net.ServerSocket;
import java.security.Provider;
import java.security.Security;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The mail provider's part: SMTPS and IMAPS on 127.0.0.1 (GreenMail) with the user me/secret, whose
 * inbox holds a plain, a mixed and an alternative message; the device trusts the server's certificate.
 * The script's OnMail(host, smtpPort, imapPort) is called with the ports; then what the server got is printed.
 */
public class MailHost implements ScriptHost.Action {
    public static GreenMail server;
    public static int smtpPort, imapPort;

    @Override
    public void act(ScriptHost host) throws Exception {
        start();
        host.activity.webView.evaluateJavascript("OnMail('127.0.0.1', " + smtpPort + ", " + imapPort + ")", null);
        host.run(3000);
        for (MimeMessage message : server.getReceivedMessages()) {
            System.out.println("== server holds: " + describe(message));
        }
        server.stop();
    }

    /** Starts the server on free ports, fills the inbox and makes the server's certificate trusted. */
    public static void start() throws Exception {
        smtpPort = freePort();
        imapPort = freePort();
        server = new GreenMail(new ServerSetup[] {new ServerSetup(smtpPort, "127.0.0.1", "smtps"),
                new ServerSetup(imapPort, "127.0.0.1", "imaps")});
        // The server is no Android device: it runs on the JDK's TLS, whose curve tables must be built
        // without the Conscrypt provider that the host puts first.
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        try {
            SSLContext jdk = SSLContext.getInstance("TLS");
            jdk.init(null, null, null);
            jdk.createSSLEngine();
            server.start();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }
        server.setUser("me@localhost", "me", "secret").deliver(message("Weekly report", "Sales are \"up\".\nDon't worry.", null));
        server.getUserManager().getUser("me").deliver(message("Photos", "See the photo.", "image/png"));
        server.getUserManager().getUser("me").deliver(message("Newsletter", "News in plain text.", "text/html"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(new DummySSLServerSocketFactory().getKeyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
    }

    /** A message to me: plain text, or mixed with an attached second part, or text and HTML alternatives. */
    static MimeMessage message(String subject, String text, String second) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
        message.setFrom("friend@localhost");
        message.setRecipients(MimeMessage.RecipientType.TO, "me@localhost");
        message.setRecipients(MimeMessage.RecipientType.CC, "boss@localhost");
        message.setSubject(subject);
        if (second == null) {
            message.setText(text);
        } else {
            boolean html = second.equals("text/html");
            MimeMultipart multipart = new MimeMultipart(html ? "alternative" : "mixed");
            MimeBodyPart body = new MimeBodyPart();
            body.setText(text);
            MimeBodyPart other = new MimeBodyPart();
            if (html) {
                other.setContent("<b>News</b> in HTML.", second);
            } else {
                other.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] {1, 2}, second)));
                other.setFileName("photo.png");
            }
            multipart.addBodyPart(body);
            multipart.addBodyPart(other);
            message.setContent(multipart);
        }
        message.saveChanges();
        return message;
    }

    static String describe(MimeMessage message) throws Exception {
        StringBuilder out = new StringBuilder(message.getSubject()).append(" from ");
        for (Address address : message.getFrom()) {
            out.append(address).append(' ');
        }
        out.append("to");
        for (Address address : message.getAllRecipients()) {
            out.append(' ').append(address);
        }
        Object content = message.getContent();
        if (!(content instanceof Multipart)) {
            return out.append(" | ").append(String.valueOf(content).trim()).toString();
        }
        Multipart parts = (Multipart) content;
        for (int n = 0; n < parts.getCount(); n++) {
            Part part = parts.getBodyPart(n);
            out.append(" | ").append(part.getFileName() != null ? part.getFileName() + ": " : "")
                    .append(part.getContent() instanceof InputStream
                            ? ((InputStream) part.getContent()).available() + " bytes" : part.getContent().toString().trim());
        }
        return out.toString();
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
