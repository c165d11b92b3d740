/*
 * Checks that the mail account saved through Server yields a mailer and that SendEmail actions are
 * delivered, using a GreenMail SMTP server on a loopback port found free just before. setUp builds
 * GreenMail without starting it, a cleared preference node named after the test method, a Server,
 * and an account with two recipients that points at that port. Each test starts GreenMail itself,
 * which lets the retry test keep SMTP down at first. tearDown stops the server before GreenMail.
 */
package mpp.dsc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.prefs.Preferences;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import mpp.library.MailAccount;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

/** The mail account, the test email and SendEmail actions, against GreenMail on 127.0.0.1. */
class EmailTest
{
	/**
	 * One SendEmail action as JSON, triggered by a ZoneOpened event on zone 1 and addressed to
	 * owner@localhost.
	 */
	static final String ZONE_ONE_EMAIL = "[{\"TYPE\":\"mpp.android.server.DscActions$SendEmail\","
			+ "\"TRIGGER\":{\"TYPE\":\"mpp.android.server.DscEvent$ZoneOpened\",\"ZONES\":\"1\"},"
			+ "\"VALUE\":\"owner@localhost\",\"CONTENT\":\"\",\"BODY\":\"\"}]";

	GreenMail greenMail;
	Server server;
	Preferences prefs;
	int port;

	@BeforeEach
	void setUp(TestInfo info) throws Exception
	{
		port = FakePanel.freePort();
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		// Matches the user name and password of the account saved below.
		greenMail.setUser("alarm@localhost", "alarm", "mailpw");
		String name = "Email-" + info.getTestMethod().get().getName();
		prefs = FakePanel.settings(name);
		server = new Server(name, null);
		Server.saveMailAccount(new MailAccount("alarm", "127.0.0.1", "alarm@localhost", "owner@localhost,second@other.test",
				"mailpw", port, true));
	}

	@AfterEach
	void tearDown()
	{
		server.stop();
		greenMail.stop();
	}

	@Test
	void testEmailGoesToTheAccountsRecipients() throws Exception
	{
		greenMail.start();
		MailAccount account = Server.getMailAccount();
		// Expects two deliveries, one for each of the account's two comma-separated recipients,
		// with the first message naming both addresses.
		Server.getMailer().send(account.toList, server.getName() + " test email", server.getName() + " test email");
		assertTrue(greenMail.waitForIncomingEmail(5000, 2));
		assertEquals(server.getName() + " test email", greenMail.getReceivedMessages()[0].getSubject());
		assertEquals(2, greenMail.getReceivedMessages()[0].getAllRecipients().length);
	}

	@Test
	void noAccountGivesNoMailer()
	{
		prefs.remove("emailAccount");
		assertNull(Server.getMailAccount());
		assertNull(Server.getMailer());
	}

	@Test
	void sendEmailActionFiresOnItsZoneAndIsRetriedWhenTheServerFails() throws Exception
	{
		prefs.put("emailActions", ZONE_ONE_EMAIL);
		Server.setEmailEnabled(true);
		try (FakePanel panel = new FakePanel())
		{
			server.start();
			panel.await("001", 15);
			panel.send("609002");
			panel.send("609001");
			// Lets the first sending attempt fail while GreenMail is still stopped; the mail must
			// then arrive as a resend within 75 s.
			Thread.sleep(2000);
			greenMail.start();
			assertTrue(greenMail.waitForIncomingEmail(75000, 1), "resent after a minute");
			MimeMessage message = greenMail.getReceivedMessages()[0];
			assertTrue(message.getSubject().startsWith("RESEND: DSC @127.0.0.2:4025 Zone 1 - ZoneOpen at "),
					message.getSubject());
			String body = GreenMailUtil.getBody(message);
			assertTrue(body.contains(server.getName()) && body.contains("Resent due to"), body);
			assertEquals(1, greenMail.getReceivedMessages().length, "zone 2 is not in the action's zones");
		}
		finally
		{
			// The flag is set through a static method, so it is cleared even when an assertion
			// fails.
			Server.setEmailEnabled(false);
		}
	}
}
