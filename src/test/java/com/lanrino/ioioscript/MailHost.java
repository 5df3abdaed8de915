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
        server.setUser("me@localhost", "me", "secret").deliver(message("Weekly report", null,
                "Sales are \"up\".\nDon't worry.", "text/plain"));
        server.getUserManager().getUser("me").deliver(message("Photos", "mixed",
                "See the photo.", "text/plain", new byte[] {1, 2, 3}, "image/png"));
        server.getUserManager().getUser("me").deliver(message("Newsletter", "alternative",
                "News in plain text.", "text/plain", "<b>News</b> in HTML.", "text/html"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(new DummySSLServerSocketFactory().getKeyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
    }

    /** A message to me: one part, or a multipart of the subtype given; parts are content and type in turn. */
    public static MimeMessage message(String subject, String multipart, Object... parts) throws Exception {
        MimeMessage message = new MimeMessage((Session) null);
        message.setFrom("friend@localhost");
        message.setRecipients(MimeMessage.RecipientType.TO, "me@localhost");
        message.setRecipients(MimeMessage.RecipientType.CC, "boss@localhost");
        message.setSubject(subject);
        if (multipart == null) {
            message.setContent(parts[0], (String) parts[1]);
        } else {
            MimeMultipart body = new MimeMultipart(multipart);
            for (int n = 0; n < parts.length; n += 2) {
                MimeBodyPart part = new MimeBodyPart();
                if (parts[n] instanceof byte[]) {
                    part.setDataHandler(new DataHandler(new ByteArrayDataSource((byte[]) parts[n], (String) parts[n + 1])));
                    part.setFileName("photo.png");
                } else {
                    part.setContent(parts[n], (String) parts[n + 1]);
                }
                body.addBodyPart(part);
            }
            message.setContent(body);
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
