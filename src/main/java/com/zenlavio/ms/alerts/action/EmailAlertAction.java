/*
 * Sends a fired alert as an email over SMTP or SMTPS. handleAlert reads the alert manager's email
 * configuration on the caller's thread and logs an error and returns when no server is set.
 * Otherwise it hands the send to a background pool. reallyHandleAlert builds a message with a
 * plain-text part and an HTML part, then delivers it through a transport connected with the
 * configured credentials. Any exception raised in the background is turned into a readable message
 * by nicefyThrowable and logged, so send failures never reach the caller of handleAlert.
 */
package com.zenlavio.ms.alerts.action;

import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.AlertFormat;
import com.zenlavio.ms.alerts.AlertHandler;
import com.zenlavio.ms.alerts.AlertManager;
import com.zenlavio.ms.alerts.FiredAlert;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.AsyncWorkPool;
import com.zenlavio.util.BlueStringUtils;
import com.sun.mail.smtp.SMTPTransport;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.lang3.StringUtils;

public class EmailAlertAction implements AlertHandler {
	private final AlertManager alertManager;

	public EmailAlertAction(AlertManager alertManager) {
		this.alertManager = alertManager;
	}

	@Override
	public void handleAlert(final FiredAlert event, Object action) {
		// The configuration is read once here and captured by the runnable, so the background send
		// uses this object rather than reading the settings again later.
		final AlertConfiguration.EmailConfiguration configuration = alertManager.getAlertEmailConfigurationCopy();

		if (BlueStringUtils.isEmpty(configuration.serverName)) {
			Globals.Log.error("Alert fired with email action, but email for alerts has not been configured");
			return;
		}

		// For email actions the action object is the recipient address string; any other type
		// fails the cast here, on the caller's thread.
		final String recipient = (String)action;

		AsyncWorkPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					reallyHandleAlert(event, configuration, recipient);
				} catch (Exception e) {
					String niceException = nicefyThrowable(e, configuration, recipient);
					Globals.Log.error("Error sending alert email: " + niceException, e);
				}
			}
		});
	}

	public void reallyHandleAlert(final FiredAlert event, final AlertConfiguration.EmailConfiguration config, String recipient) throws Exception {
		Globals.Log.info("Sending mail to " + recipient + " via " + config.serverName);

		// The protocol name picks both the property prefix and the transport: useSsl true gives
		// keys such as mail.smtps.host and an smtps transport.
		String protocol = config.useSsl ? "smtps" : "smtp";

		// An empty username becomes null, which skips the auth property below and passes null
		// credentials to connect.
		String username = BlueStringUtils.nullIfEmpty(config.serverUsername);

		Properties props = new Properties();
		props.put("mail." + protocol + ".host", config.serverName);
		props.put("mail." + protocol + ".port", config.serverPort);
		props.put("mail." + protocol + ".class", "smtpsend");
		if (username != null) {
			props.put("mail." + protocol + ".auth", "true"); //$NON-NLS-1$
		}
		Session mailSession = Session.getInstance(props);

		// construct the message

		MimeMessage msg = new MimeMessage(mailSession);

		String fromEmailAddress = config.fromAddress;
		// With no configured sender, a do-not-reply address at the configured server name is built
		// instead.
		if (BlueStringUtils.isEmpty(fromEmailAddress))
			fromEmailAddress = "do-not-reply@" + config.serverName;
		InternetAddress fromAddress;
		try {
			fromAddress = new InternetAddress(fromEmailAddress);
		} catch (AddressException e) {
			// The exception is wrapped so that the bad address text appears in the logged message.
			throw new Exception("Could not construct email 'From' address: " + fromEmailAddress, e);
		}

		try {
			msg.setFrom(fromAddress);
			msg.setRecipients(Message.RecipientType.TO, recipient);
			msg.setSubject(buildSubject(event));

			MimeBodyPart plainTextPart = new MimeBodyPart();
			plainTextPart.setText(makePlainTextPart(event));
			MimeBodyPart htmlTextPart = new MimeBodyPart();
			DataSource htmlSource = new ByteArrayDataSource(makeHtmlPart(event), "text/html");
			htmlTextPart.setDataHandler(new DataHandler(htmlSource));
			// In an "alternative" multipart, clients prefer the last part they can render, so
			// plain text goes first and HTML last.
			MimeMultipart multiPart = new MimeMultipart("alternative");
			multiPart.addBodyPart(plainTextPart);
			multiPart.addBodyPart(htmlTextPart);
			msg.setContent(multiPart);
			msg.setHeader("X-Mailer", "ZenlaVio FactFinder Alert");
			msg.setSentDate(new Date());
		} catch (IOException e) {
			throw new Exception("Could not build email message content", e);
		}

		// send the message

		SMTPTransport transport = (SMTPTransport) mailSession.getTransport(protocol);
		// Close runs in finally, so the connection is released whether connect or send fails; the
		// exception still propagates to the pool runnable, which logs it.
		try {
			transport.connect(config.serverName, username, BlueStringUtils.nullIfEmpty(config.getServerPassword()));
			transport.sendMessage(msg, msg.getAllRecipients());
		} finally {
			transport.close();
		}
	}

	private final static String SUBJECT_SEPARATOR = " - ";
	private final static int SUBJECT_MAX_LENGTH = 255;

	protected String buildSubject(FiredAlert event) {
		StringBuilder subject = new StringBuilder();
		subject.append("FactFinder Alert on ");
		subject.append(event.rule.getMetricFinder().getRuleType());

		// The context is cut so the whole subject fits in 255 chars. For example, the 20-char
		// prefix plus a 3-char rule type plus the separator gives 26, so the context is
		// abbreviated to 229 chars, with any ellipsis inside that width.
		int subjectBaseLength = subject.length() + SUBJECT_SEPARATOR.length();
		assert (subjectBaseLength < SUBJECT_MAX_LENGTH);

		subject.append(SUBJECT_SEPARATOR);
		subject.append(StringUtils.abbreviate(AlertFormat.formatContextPlain(event.event), SUBJECT_MAX_LENGTH - subjectBaseLength));
		return subject.toString();
	}

	private String makePlainTextPart(FiredAlert event) {
		// FiredTime is read as epoch milliseconds, and the Date prints through toString in the
		// server's default time zone.
		Date date = new Date(event.event.getDateData("FiredTime"));
		return AlertFormat.formatTypeAndConditionPlain(event.rule, event.event, true) + "\n" +
				date + "\n" +
				AlertFormat.formatContextPlain(event.event) + "\n" +
				"Management Server: " + getMsName() + "\n";
	}

	private String makeHtmlPart(FiredAlert event) {
		Date date = new Date(event.event.getDateData("FiredTime"));
		return "<html>" +
				AlertFormat.formatConditionHtml(event.rule, event.event, true) + "<br>" +
				date + "<br>" +
				AlertFormat.formatContextHtml(event.event, false) + "<br>" +
				"Management Server: " + getMsName();
	}

	private String getMsName() {
		try {
			// Falls back to a fixed marker when host lookup fails, so a naming problem never stops
			// the email.
			return InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
		} catch (Exception e) {
			return "(unknown)";
		}
	}

	// translates SMTP exceptions (from java-mail) into readable messages
	public static String nicefyThrowable(Throwable e, AlertConfiguration.EmailConfiguration config, String recipient) {
		// Authentication failures are recognised by type. Every other error is matched by an SMTP
		// reply code appearing anywhere in its text, tested in this order, so the first hit wins:
		// text containing 550 yields "Mailbox unavailable for:" plus the recipient. Unmatched
		// errors return the raw toString.
		if (e instanceof AuthenticationFailedException) {
			return "Unable to log in to server (please check your user name and password)";
		}

		String s = e.toString();
		if (s.contains("421")) {
			return "Temporary error at server";
		} else if (s.contains("422") || s.contains("431")) {
			return "Recipient's mailbox is full";
		} else if (s.contains("432")) {
			return "Recipient's mail queue has been stopped";
		} else if (s.contains("441")) {
			return "Recipient's mail server is not responding";
		} else if (s.contains("442")) {
			return "Connection was dropped during transmission";
		} else if (s.contains("510") || s.contains("511")) {
			return "Bad email address: " + recipient;
		} else if (s.contains("512")) {
			return "Address type or authentication error for: " + recipient;
		} else if (s.contains("513")) {
			return "Can't find recipient's email server for: " + recipient;
		} else if (s.contains("523")) {
			return "Message too large";
		} else if (s.contains("530")) {
			return "Mail server requires secure sockets";
		} else if (s.contains("550")) {
			return "Mailbox unavailable for: " + recipient;
		} else if (s.contains("551")) {
			return "Could not relay mail for: " + recipient;
		} else if (s.contains("552")) {
			return "Server storage allocation exceeded";
		} else if (s.contains("553")) {
			return "Mailbox name invalid for: " + recipient;
		} else if (s.contains("554")) {
			return "Transaction failed";
		}

		return s;
	}

}
