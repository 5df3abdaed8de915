/*
 * Checks a script's mail object against local SMTPS and IMAPS servers that MailHost starts before
 * each test and stops after it. Each test appends its calls to APP's open OnMail, starts a
 * ScriptHost, invokes OnMail with the ports, then polls the page title, where the script's note()
 * keeps every event and message text as JSON, until the expected count arrives. Assertions compare
 * the noted texts, and sometimes what the server received, with expected lists.
 */
package com.lanrino.ioioscript;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A script sends and receives mail through SMTPS and IMAPS servers on 127.0.0.1, errors included. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /**
     * OnMail is left open: run appends the test's calls and the closing brace, so those calls can
     * use host, smtp and imap.
     */
    static final String APP = "var got = [];\n"
            + "function note(s) { got.push(s); document.title = JSON.stringify(got); }\n"
            + "function OnStart() {\n"
            + "    mail = app.createDatabase('me', 'secret');\n"
            + "    mail.setEventHandler(function (s) { note('event: ' + s); });\n"
            + "    mail.setMessageHandler(function (m) { note(m.subject + '|' + m.body); });\n"
            + "}\n"
            + "function OnMail(host, smtp, imap) {\n"
            + "    mail.setSmtpServer(host, smtp);\n"
            + "    mail.setImapHost(host, imap);\n";

    @Before
    public void startServer() throws Exception {
        MailHost.start();
    }

    @After
    public void stopServer() {
        MailHost.server.stop();
    }

    /** Runs the script's OnMail with calls, until the script has noted the given number of texts. */
    static List<String> run(String calls, int count) throws Exception {
        ScriptHost host = ScriptHost.start(APP + calls + "}\n");
        // Ports are known only after MailHost.start, so they are passed in here rather than
        // written into the script.
        host.activity.webView.evaluateJavascript("OnMail('127.0.0.1', " + MailHost.smtpPort + ", "
                + MailHost.imapPort + ")", null);
        List<String> got = noted(host);
        // Up to 100 rounds of 100 ms; returns what was noted even when short of count, so the
        // assertion shows the shortfall.
        for (int n = 0; n < 100 && got.size() < count; n++) {
            got = noted(host.run(100));
        }
        return got;
    }

    /** What the script noted: its note(text) keeps the texts in the page's title. */
    static List<String> noted(ScriptHost host) throws Exception {
        String title = host.activity.webView.getTitle();
        // Before the first note the title is empty, read as no texts.
        JSONArray noted = new JSONArray(title.isEmpty() ? "[]" : title);
        List<String> got = new ArrayList<>();
        for (int n = 0; n < noted.length(); n++) {
            got.add(noted.getString(n));
        }
        return got;
    }

    @Test
    public void sendsWithRecipientsAndAttachmentsAndReportsSuccess() throws Exception {
        File folder = Files.createTempDirectory("mail").toFile();
        File notes = new File(folder, "notes.txt");
        Files.write(notes.toPath(), "1, 2, 3".getBytes());
        // The background send attaches notes twice, joined by |.
        List<String> got = run("mail.sendMail('Report', 'See notes.', 'me@localhost', 'you@localhost,boss@localhost', '"
                + notes + "');\n    mail.sendInBackground('Again', 'Once more.', 'me@localhost', 'you@localhost', '"
                + notes + "|" + notes + "');\n", 2);
        assertEquals(Arrays.asList("event: Message sent", "event: Message sent"), got);
        List<String> held = new ArrayList<>();
        for (MimeMessage message : MailHost.server.getReceivedMessages()) {
            held.add(MailHost.describe(message));
        }
        // Two Report entries, one for each of its two recipients, and one Again entry whose two
        // attachments both carry the file's text.
        assertEquals(held.toString(), 2, Collections.frequency(held,
                "Report from me@localhost to you@localhost boss@localhost | See notes. | notes.txt: 1, 2, 3"));
        assertTrue(held.toString(), held.contains("Again from me@localhost to you@localhost | Once more."
                + " | notes.txt: 1, 2, 3 | notes.txt: 1, 2, 3"));
    }

    @Test
    public void receivesTheNewestMessagesThatMatchTheFilter() throws Exception {
        // The message handler is replaced so each message notes subject, from, to, cc and body.
        List<String> got = run("mail.setMessageHandler(function (m) {"
                + " note([m.subject, m.from, m.to, m.cc, m.body].join('|')); });\n"
                + "    mail.receiveMail('INBOX', 10, '');\n    mail.receiveInBackground('INBOX', 3, 'REPORT');\n", 6);
        String weekly = "Weekly report|friend@localhost|me@localhost|boss@localhost|Sales are \"up\".\nDon't worry.";
        // receiveMail with 10 returns all three, oldest first; receiveInBackground with 3 and
        // REPORT keeps only Weekly report, so the match ignores case.
        assertEquals(Arrays.asList(weekly, "Photos|friend@localhost|me@localhost|boss@localhost|See the photo.",
                "Newsletter|friend@localhost|me@localhost|boss@localhost|News in plain text.",
                "event: Receive complete", weekly, "event: Receive complete"), got);
        // The server's list of live IMAP handlers, polled for up to 5 seconds so connections
        // closing on other threads can finish.
        List<?> open = ReflectionHelpers.getField(MailHost.server.getImaps(), "handlers");
        for (int n = 0; n < 50 && !open.isEmpty(); n++) {
            Thread.sleep(100);
        }
        assertTrue("IMAP connections left open", open.isEmpty());
    }

    @Test
    public void wrongPasswordOrNoServerReachesTheEventCallback() throws Exception {
        int closed = MailHost.freePort();
        // wrong has a bad password for both send and receive; mail then sends once, moves SMTP to
        // a port with no listener and sends again in the background.
        List<String> got = run("var wrong = app.createDatabase('me', 'wrong');\n"
                + "    wrong.setEventHandler(function (s) { note('wrong: ' + s); });\n"
                + "    wrong.setSmtpServer(host, smtp);\n    wrong.setImapHost(host, imap);\n"
                + "    wrong.sendMail('Hi', 'Body', 'me@localhost', 'you@localhost', null);\n"
                + "    wrong.receiveMail('INBOX', 5, '');\n"
                + "    mail.sendMail('Hi', 'Body', 'me@localhost', 'you@localhost', null);\n"
                + "    mail.setSmtpServer(host, " + closed + ");\n"
                + "    mail.sendInBackground('Hi', 'Body', 'me@localhost', 'you@localhost', null);\n", 4);
        // Each failure arrives as an event text with the cause appended; the unreachable port
        // reports a connect timeout of 7000.
        assertEquals(Arrays.asList("wrong: Failed to send email: Authentication error",
                "wrong: Failed to receive emails: LOGIN failed. Invalid login/password for user id me", "event: Message sent",
                "event: Failed to send email: Couldn't connect to host, port: 127.0.0.1, " + closed + "; timeout 7000"),
                got);
    }

    @Test
    public void filterTakesTheNewestThenMatchesSubjectsAndMultipartsGiveTheirFirstTextPart() throws Exception {
        // Emptied so the five messages below make up the whole inbox, in delivery order.
        MailHost.server.purgeEmailFromAllMailboxes();
        MimeMessage[] inbox = {MailHost.message("Plain one", null, "first body", "text/plain"),
            MailHost.message("Alt html first", "alternative", "<i>alt</i>", "text/html", "alt text", "text/plain"),
            MailHost.message("Mixed html", "mixed", new byte[] {1}, "image/png", "<b>mixed</b>", "text/html",
                    "later text", "text/plain"),
            MailHost.message("Html only", null, "<p>html</p>", "text/html"),
            MailHost.message("Other", null, "last body", "text/plain")};
        for (MimeMessage message : inbox) {
            MailHost.server.getUserManager().getUser("me").deliver(message);
        }
        // count 0 with filter undefined, then the newest four matched against ALT, then the newest
        // one unfiltered.
        List<String> got = run("mail.receiveMail('INBOX', 0, 'undefined');\n"
                + "    mail.receiveMail('INBOX', 4, 'ALT');\n    mail.receiveMail('INBOX', 1, '');\n", 9);
        // Of the newest four, only Alt html first contains alt; the newest one alone is Other.
        assertEquals(Arrays.asList("Plain one|first body", "Alt html first|", "Mixed html|<b>mixed</b>",
                "Other|last body", "event: Receive complete", "Alt html first|", "event: Receive complete",
                "Other|last body", "event: Receive complete"), got);
    }
}
