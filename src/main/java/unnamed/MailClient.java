/*
 * Sends mail over SSL SMTP and reads mail over IMAPS, reporting the outcome to an IEvent sink as
 * call strings. One JavaMail Session is built lazily from the SMTP settings and authenticated with
 * this object's own credentials; sendMail and receiveMail share it, and setSmtpServer drops it so
 * the next call rebuilds it. Both operations are synchronized on the client, so the background
 * variants, which each start a new thread, run one at a time. Received messages are filtered by
 * subject, reduced to one text body and passed to reportMessage. Errors go to OnError and, when an
 * event handler is set, to OnEvent.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.lanrino.ioioscript.IEvent;

import java.security.Security;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailClient extends Authenticator {
	/**
	 * Used in two places: getPasswordAuthentication supplies them for SMTP, and receiveMail passes
	 * them directly to store.connect.
	 */
	public String userName, password;
	/**
	 * Null until the first send or receive, and again after setSmtpServer.
	 */
	public Session session;
	public IEvent events;
	public String smtpHost = "smtp.gmail.com";
	public int smtpPort = 465;
	public String imapHost = "imap.gmail.com";
	public int imapPort = 993;
	/**
	 * Each handler name is prefixed to the argument text sent to OnEvent. While a handler is null,
	 * its reports are skipped.
	 */
	public String messageHandler, eventHandler;

	static {
		// Registered once, when the class loads, before any session exists.
		Security.addProvider(new MailProvider());
	}

	public MailClient(Context context, IEvent event, String loginUser, String loginPw) {
		events = event;
		userName = loginUser;
		password = loginPw;
	}

	public void setSmtpServer(String host, int port) {
		smtpHost = host;
		smtpPort = port;
		// The host and port are fixed in the session's properties, so the session is cleared and
		// rebuilt with the new values.
		session = null;
	}

	public void setImapHost(String host, int port) {
		// No session reset is needed here, because receiveMail passes imapHost and imapPort to
		// connect on every call.
		imapHost = host;
		imapPort = port;
	}

	public void setMessageHandler(String handler) {
		messageHandler = handler;
	}

	public void setEventHandler(String handler) {
		eventHandler = handler;
	}

	
	
	
	public void createSession() {
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.host", smtpHost);
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.port", Integer.toString(smtpPort));	
		// The connection timeout is in milliseconds, here 7 seconds.
		props.put("mail.smtp.connectiontimeout", "7000");   
		
		// An SSL socket factory on the SMTP port. With fallback off, a failed SSL connect fails
		// instead of retrying on a plain socket.
		props.put("mail.smtp.socketFactory.port", Integer.toString(smtpPort));
		props.put("mail.smtp.socketFactory.class",
				"javax.net.ssl.SSLSocketFactory");
		props.put("mail.smtp.socketFactory.fallback", "false");
		props.setProperty("mail.smtp.quitwait", "false");

		// Passing this as the Authenticator lets getPasswordAuthentication supply the credentials
		// that mail.smtp.auth requires.
		session = Session.getInstance(props, this);
	}

	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(userName, password);
	}

	public synchronized void sendMail(String subject, String body,
			String sender, String recipients, String attachments) {
		String fn;
		try {
			
			// Built once per client and again after the SMTP server changes.
			if (session ==null) createSession();
			
			
			Multipart multipart = new MimeMultipart();
			MimeMessage message = new MimeMessage(session);

			message.setSender(new InternetAddress(sender));
			message.setSubject(subject);
			// A comma after the first character selects list parsing, so two comma-separated
			// addresses become two TO recipients. Otherwise the whole string is one address.
			if (recipients.indexOf(',') > 0)
				message.setRecipients(Message.RecipientType.TO,
						InternetAddress.parse(recipients));
			else
				message.setRecipient(Message.RecipientType.TO,
						new InternetAddress(recipients));

			// set body
			MimeBodyPart bp = new MimeBodyPart();
			bp.setText(body);
			multipart.addBodyPart(bp);

			// Add attachments if exist
			if (attachments != null) {
				// uris are separated with |
				String[] uris = attachments.split("\\|");
				for (int i = 0; i < uris.length; i++) {
					fn = uris[i];
					// Keeps the text after the last slash, so "/sdcard/pic.jpg" gives "pic.jpg". A
					// path with no slash is kept whole, because -1 + 1 is 0.
					String name = fn.substring(fn.lastIndexOf("/") + 1);
					if (CardViewImpl.logEnabled)
						Log.d("Nxt", "  Attaching: " + fn);
					MimeBodyPart mbp = new MimeBodyPart();
					FileDataSource ds = new FileDataSource(fn);
					mbp.setDataHandler(new DataHandler(ds));
					mbp.setFileName(name);  // restore filename
					multipart.addBodyPart(mbp);
				}
			}

			message.setContent(multipart);
			// Lets JavaMail's lookups through the context class loader find the resources that
			// ship with this class.
			Thread.currentThread().setContextClassLoader(
					MailClient.class.getClassLoader());
			Transport.send(message);
			if (eventHandler != null) events.OnEvent(eventHandler + "(\\\"Message sent\\\")");
		} 
		
		
		 catch (Exception e) {
			Log.e("Nxt", "MailError: ", e);
			// Every failure is logged and sent to OnError. The event handler also hears of it, but
			// only when one is set.
			events.OnError("Failed to send email: "+describeError(e));
			if (eventHandler != null) events.OnEvent(eventHandler + "(\\\"Failed to send email: "+ escapeJs(describeError(e)) +"\\\")");
		}

	}

	
	/**
	 * Applied to every value placed inside a quoted event argument.
	 */
	public final String escapeJs(String text) {
		// String.replace is literal here: each backslash left by CardViewImpl.escapeString becomes three, e.g.
		// a\b becomes a\\\b.
		return CardViewImpl.escapeString(text).replace("\\","\\\\\\");
	}

	
	public final String describeError(Exception e) {
		String msg = e.getMessage();
		if (msg == null) msg = e.toString();
		
		// Any message containing "authent", in any case, is replaced by fixed text. A null message
		// falls back to the exception's toString.
		return msg.toLowerCase().indexOf("authent") > -1 ? "Authentication error" : msg;
	}
	
	public synchronized void receiveMail(String folderName, int topCount,
			String filter) {

		Store store = null;
		try {
			if (session ==null) createSession();
		
			String content, lowerFilter, lowerSubject;
			Message[] messages;
			int i, j;

			content = "";
			lowerFilter = filter.toLowerCase();
			// Both "undefined" and the empty string, in any case, disable filtering. A null filter
			// throws here and ends in the catch block.
			boolean nofilter = lowerFilter.equals("undefined") || lowerFilter.equals("");

			store = session.getStore("imaps");
			store.connect(imapHost, imapPort, userName, password);
			Folder folder = store.getFolder(folderName);
			folder.open(Folder.READ_ONLY);
			int msgCount = folder.getMessageCount();
			if (CardViewImpl.logEnabled)
				Log.d("Nxt", "Message count: " + msgCount);
			if (msgCount == 0 && eventHandler != null) {
				events.OnEvent(eventHandler + "(\\\"Folder is empty\\\")");
				// The finally block still closes the store after this early return.
				return;
			}

			if (CardViewImpl.logEnabled)
				Log.d("Nxt", "Fetching messages...");
			if (topCount <= 0)
				topCount = 100000;
			// This fetches the newest topCount messages. With 50 messages and topCount 10 it gets
			// 41 to 50; with topCount 0 it uses 100000, so max(..., 1) fetches all 50.
			messages = folder.getMessages(Math.max(msgCount - (topCount - 1), 1),
					msgCount);

			// iterate over most recent messages

			for (i = 0; i < messages.length; i++) {
				// The body is reset for each message so the previous message's text cannot carry
				// over.
				lowerSubject = content = "";
				if (messages[i].getSubject() != null)
					lowerSubject = messages[i].getSubject().toLowerCase();
				// OnDebug receives every subject, including those the filter rejects.
				events.OnDebug(lowerSubject);
				if (!nofilter && lowerSubject.indexOf(lowerFilter) < 0)
					continue; // skip if no match

				if (messages[i].isMimeType("text/plain")) { // read as text
					if (CardViewImpl.logEnabled) Log.d("Nxt", "Plain text message");
					content = (String) messages[i].getContent();
				} else if (messages[i].isMimeType("multipart/*")) { // read
																	// multipart
					if (CardViewImpl.logEnabled) Log.d("Nxt", "Multi part mesage");
					Multipart mp = (Multipart) messages[i].getContent();
					if (CardViewImpl.logEnabled) Log.d("Nxt", mp.getCount() + " parts");

					// iterate over parts
					for (j = 0; j < mp.getCount(); j++) {
						Part mbpart = mp.getBodyPart(j);
						String type = mbpart.getContentType().toLowerCase();
						if (CardViewImpl.logEnabled) Log.d("Nxt", "Content type: " + type);
						// getBaseType drops parameters, so "text/plain; charset=utf-8" compares as
						// "text/plain".
						type = (new ContentType(type)).getBaseType();
						if (messages[i].isMimeType("multipart/alternative")) {
							// only the first part of an alternative is looked at
							if (type.equals("text/plain"))
								content = mbpart.getContent().toString();
							break;
						} else {
							if (type.equals("text/plain")
									|| type.equals("text/html")) {
								content = mbpart.getContent().toString();
								break;
							}
						}
					}
				} else {
					// Messages of any other type produce no report at all.
					continue; // neither text nor multipart
				}

				// reportMessage catches its own errors, so one unreadable message does not stop
				// the loop.
				reportMessage(messages[i], content);
			}

			if (eventHandler != null)
				events.OnEvent(eventHandler + "(\\\"Receive complete\\\")");

		} catch (Exception e) {
			events.OnError("Failed to receive email: " + describeError(e));
			if (eventHandler != null)
				events.OnEvent(eventHandler
						+ "(\\\"Failed to receive emails: "
						+ escapeJs(describeError(e)) + "\\\")");
		} finally {
			// Closing the store also closes the folder opened on it
			try {
				// Errors while closing are ignored so they cannot replace the result already
				// reported.
				if (store != null) store.close();
			} catch (Exception e) {
			}
		}

	}
		

	public final void reportMessage(Message message, String content) {
		try {
			String from, subject, to, cc, s;
		
			// A message with no From address throws here and is reported through the catch block
			// as unreadable.
			from = message.getFrom()[0].toString();

			subject = message.getSubject();

			s = "";
			Address[] recipients = message.getRecipients(Message.RecipientType.TO);
			if (recipients != null) {
				for (int j = 0; j < recipients.length; j++) {
					if (j > 0)
						s += ", ";
					s += recipients[j].toString(); 
				}
			}
			// A missing TO or CC header leaves the matching field as an empty string; several
			// recipients are joined with ", ".
			to = s;
			
			s = "";
			recipients = message.getRecipients(Message.RecipientType.CC);
			if (recipients != null) {
				for (int j = 0; j < recipients.length; j++) {
					if (j > 0)
						s += ", ";
					s += recipients[j].toString(); 
				}
			}
			cc = s;
			
			
			// Logs at most the first 48 characters of the body.
			if (CardViewImpl.logEnabled) Log.d("Nxt", content.substring(0, Math.min(48, content.length()))+"...");

			// Builds an object literal with from, to, cc, subject and body. Each value is passed
			// through escapeJs so it stays inside its quotes.
			if (messageHandler != null)
				events.OnEvent(messageHandler + "({from:\\\"" + escapeJs(from) + "\\\","
						+ "to:\\\"" + escapeJs(to) + "\\\","
						+ "cc:\\\"" + escapeJs(cc) + "\\\","
						+ "subject:\\\"" + escapeJs(subject) + "\\\","
						+ "body:\\\"" + escapeJs(content)
						+ "\\\"})");
		} catch (Exception e) {
			events.OnError("Failed to read message: " + describeError(e));
			if (eventHandler != null)
				events.OnEvent(eventHandler + "(\\\"Failed to read message\\\")");
		}
	}
	
	
	public void receiveInBackground(String folderName, int topCount,
			String filter) {
		// Each call starts a new thread. The synchronized receiveMail makes concurrent calls wait
		// for one another.
		new Thread(new Runnable() {
			public void run() {
				try {
					receiveMail(folderName, topCount, filter);
				} catch (Exception e) {
					// Catches exceptions that still escape receiveMail, such as ones thrown while
					// it reports an error.
					events.OnError("Receive failed: " + describeError(e));
				}
			}
		}).start();
	}

	public void sendInBackground(String subject, String body, String sender,
			String recipients, String attachments) {
		// Each call starts a new thread. The synchronized sendMail serializes concurrent sends,
		// and they also wait for any receive in progress.
		new Thread(new Runnable() {
			public void run() {
				try {
					sendMail(subject, body, sender, recipients, attachments);
				} catch (Exception e) {
					events.OnError("Send failed: " + describeError(e));
				}
			}
		}).start();
	}

}
