package android.util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import mpp.library.MailAccount;

/**
 * Sends an email through the SMTP server of a mail account, with JavaMail.
 */
public class Mailer {
	private final MailAccount account;

	/**
	 * @throws NullPointerException when there is no account
	 */
	public Mailer(MailAccount account) {
		if (account == null)
			throw new NullPointerException("No mail account");
		this.account = account;
	}

	/**
	 * Send one message from the account's address to each comma-separated address in to.
	 */
	public void send(String to, String subject, String body) throws Exception {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", account.mailHost);
		properties.put("mail.smtp.port", String.valueOf(account.mailPort));
		properties.put("mail.smtp.auth", String.valueOf(account.mailAuth));
		properties.put("mail.smtp.starttls.enable", "true");
		properties.put("mail.smtp.connectiontimeout", "30000");
		properties.put("mail.smtp.timeout", "30000");
		Session session = Session.getInstance(properties);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(account.mailFrom));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject);
		message.setText(body);
		if (account.mailAuth)
			Transport.send(message, account.mailAccount, account.mailPassword);
		else
			Transport.send(message);
	}
}
