/*
 * Holds the settings for one mail through setters. send() checks the host, sender and receivers,
 * then builds JavaMail session properties for port, TLS, certificate checking and proxy. It
 * assembles a multipart message from the body, any body-file text and the attachments, and hands
 * it to Transport. The Context is used only to read the two confirmation options from the
 * encrypted settings; without a Context, those headers are left out. Each send() clears lasterrors
 * first, so the list reflects only the last attempt.
 */
package com.privanor.sendsilentmail.ui;

import android.content.Context;
import android.os.Environment;

import com.privanor.sendsilentmail.ObscuredSharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * One mail, sent over SMTP with JavaMail. send() returns false and fills lasterrors where the mail
 * can't go out.
 */
public class Mail {

	/**
	 * Filled by send(): either the validation messages, or one line per exception in the cause
	 * chain of a failure.
	 */
	public List<String> lasterrors = new ArrayList<String>();

	private final String user;
	private final String password;
	/**
	 * Empty arrays by default, so a list that is never set yields no addresses.
	 */
	private String[] to = new String[0];
	private String[] cc = new String[0];
	private String[] bcc = new String[0];
	private String from;
	private String subject;
	/**
	 * Starts empty so body plus body-file text never begins with "null".
	 */
	private String body = "";
	private String smtphost;
	private String port;
	private String bodyFile;
	private boolean sendHTML;
	private boolean acceptUnsecureCert;
	private final List<String> attachments = new ArrayList<String>();
	private Context context;
	private boolean overrideProxyCheck;
	private boolean bProxyAvailable;
	private String proxyName;
	private String proxyPort;

	public Mail(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void setTo(String[] to) { this.to = to; }
	public void setCC(String[] cc) { this.cc = cc; }
	public void setBCC(String[] bcc) { this.bcc = bcc; }
	public void setFrom(String from) { this.from = from; }
	public void setSubject(String subject) { this.subject = subject; }
	public void setBody(String body) { this.body = body; }
	public String getBody() { return body; }
	public void setsmtphost(String smtphost) { this.smtphost = smtphost; }
	public void setport(String port) { this.port = port; }
	public void setBodyFile(String bodyFile) { this.bodyFile = bodyFile; }
	public void setSendHTML(boolean sendHTML) { this.sendHTML = sendHTML; }
	public void AcceptUnsecurecert(boolean accept) { this.acceptUnsecureCert = accept; }
	public void addAttachment(String path) { attachments.add(path); }
	public void setContext(Context context) { this.context = context; }
	public void setOverrideProxyCheck(boolean override) { this.overrideProxyCheck = override; }
	public void setbProxyAvailable(boolean available) { this.bProxyAvailable = available; }
	public void setProxyName(String proxyName) { this.proxyName = proxyName; }
	public void setProxyPort(String proxyPort) { this.proxyPort = proxyPort; }

	public boolean send() {
		lasterrors.clear();
		try {
			// Parsed before the checks, so a malformed receiver address jumps to the catch and the
			// missing-field checks are skipped.
			InternetAddress[] toAddresses = addresses(to);
			if (isEmpty(smtphost)) lasterrors.add("No SMTP host given.");
			if (isEmpty(from)) lasterrors.add("No sender given.");
			if (toAddresses.length == 0) lasterrors.add("No receiver given.");
			// All missing fields are reported together before returning.
			if (!lasterrors.isEmpty()) return false;
			deliver(toAddresses);
			return true;
		} catch (MessagingException | IOException e) {
			// Walks the cause chain outermost first, so a MessagingException whose cause is an
			// IOException adds two lines.
			for (Throwable t = e; t != null; t = t.getCause()) {
				lasterrors.add(t.toString());
			}
			return false;
		}
	}

	private void deliver(InternetAddress[] toAddresses) throws MessagingException, IOException {
		Properties props = new Properties();
		props.put("mail.smtp.host", smtphost);
		// Without a port, the property stays unset and JavaMail falls back to its own default
		// port.
		if (!isEmpty(port)) props.put("mail.smtp.port", port.trim());
		props.put("mail.smtp.connectiontimeout", "30000");
		props.put("mail.smtp.timeout", "30000");
		// Login happens only when a user name is given; the password is then passed to
		// Transport.send.
		boolean auth = !isEmpty(user);
		props.put("mail.smtp.auth", String.valueOf(auth));
		// The port is compared after trimming: " 465 " gets SSL from the start, while "587", or no
		// port at all, gets STARTTLS.
		if ("465".equals(props.get("mail.smtp.port"))) {
			props.put("mail.smtp.ssl.enable", "true");
		} else {
			props.put("mail.smtp.starttls.enable", "true");
		}
		if (acceptUnsecureCert) {
			// "*" makes JavaMail trust any host's certificate; otherwise the server's name is
			// checked against its certificate.
			props.put("mail.smtp.ssl.trust", "*");
		} else {
			props.put("mail.smtp.ssl.checkserveridentity", "true");
		}
		// An explicit proxy is used when bProxyAvailable is set. Otherwise the system's
		// http.proxyHost and http.proxyPort apply, unless overrideProxyCheck is set; then
		// proxyHost stays null and no proxy is configured.
		String proxyHost = bProxyAvailable ? proxyName : null;
		String proxyPortUsed = proxyPort;
		if (!bProxyAvailable && !overrideProxyCheck) {
			proxyHost = System.getProperty("http.proxyHost");
			proxyPortUsed = System.getProperty("http.proxyPort");
		}
		if (!isEmpty(proxyHost)) {
			props.put("mail.smtp.proxy.host", proxyHost);
			if (!isEmpty(proxyPortUsed)) props.put("mail.smtp.proxy.port", proxyPortUsed);
		}

		MimeMessage msg = new MimeMessage(Session.getInstance(props));
		msg.setFrom(new InternetAddress(from.trim()));
		msg.setRecipients(Message.RecipientType.TO, toAddresses);
		msg.setRecipients(Message.RecipientType.CC, addresses(cc));
		msg.setRecipients(Message.RecipientType.BCC, addresses(bcc));
		// Sets the subject with UTF-8 charset so non-ASCII subjects are encoded.
		msg.setSubject(subject, "UTF-8");
		if (context != null) {
			// Opens the encrypted "sendsilentmail.cfg" settings to read the two confirmation
			// options, which default to off.
			ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(context,
					context.getSharedPreferences("sendsilentmail.cfg", Context.MODE_PRIVATE));
			if (prefs.getBoolean("cbRequestReceiveConfirmation", false)) msg.setHeader("Return-Receipt-To", from.trim());
			if (prefs.getBoolean("cbRequestReadConfirmation", false)) msg.setHeader("Disposition-Notification-To", from.trim());
		}

		Multipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		// The body and the body-file text share one part; sendHTML picks the subtype html,
		// otherwise plain.
		text.setText(body + bodyFileText(), "UTF-8", sendHTML ? "html" : "plain");
		multipart.addBodyPart(text);
		for (String path : attachments) {
			MimeBodyPart part = new MimeBodyPart();
			// Each path becomes its own part, in the order added; attachFile names the part after
			// the file, for example filename=report.txt.
			part.attachFile(new File(path));
			multipart.addBodyPart(part);
		}
		msg.setContent(multipart);

		if (auth) {
			Transport.send(msg, user, password);
		} else {
			Transport.send(msg);
		}
	}

	/** The body file's text, on a line of its own; "" without one. Relative paths lie under external storage. */
	private String bodyFileText() throws IOException {
		if (isEmpty(bodyFile)) return "";
		File file = new File(bodyFile);
		// A relative path such as "notes.txt" is resolved to notes.txt in the external storage
		// folder.
		if (!file.isAbsolute()) file = new File(Environment.getExternalStorageDirectory(), bodyFile);
		// A missing file or a folder adds nothing, without reporting an error.
		if (!file.isFile()) return "";
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		FileInputStream in = new FileInputStream(file);
		byte[] buffer = new byte[8192];
		// read returns -1 at the end of the file, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
		in.close();
		// The bytes are decoded only after all are read, so a multi-byte UTF-8 character split
		// across two buffers stays intact.
		return "\n" + text.toString("UTF-8");
	}

	/** The given addresses, less the empty entries, trimmed. */
	private static InternetAddress[] addresses(String[] list) throws MessagingException {
		List<InternetAddress> result = new ArrayList<InternetAddress>();
		if (list != null) {
			for (String address : list) {
				if (!isEmpty(address)) {
					result.add(new InternetAddress(address.trim()));
				}
			}
		}
		return result.toArray(new InternetAddress[0]);
	}

	private static boolean isEmpty(String s) {
		// Whitespace-only counts as empty: "  " trims to "".
		return s == null || s.trim().isEmpty();
	}
}
