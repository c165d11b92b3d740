/*
 * Holds the SMTP settings that Mailer.send reads, and converts them to and from JSON with the same
 * key for each field in both directions. mailAuth decides whether Mailer logs in with mailAccount
 * and mailPassword or sends without logging in.
 */
package mpp.library;

import com.google.gson.JsonObject;

/**
 * An SMTP account: where and as whom emails are sent, and to whom test emails go.
 */
public class MailAccount
{
	public String mailAccount;
	public String mailHost;
	public String mailFrom;
	public String toList;
	public String mailPassword;
	public int mailPort;
	public boolean mailAuth;

	public MailAccount(String mailAccount, String mailHost, String mailFrom, String toList, String mailPassword,
			int mailPort, boolean mailAuth)
	{
		this.mailAccount = mailAccount;
		this.mailHost = mailHost;
		this.mailFrom = mailFrom;
		this.toList = toList;
		this.mailPassword = mailPassword;
		this.mailPort = mailPort;
		this.mailAuth = mailAuth;
	}

	public static MailAccount fromJson(JsonObject json)
	{
		// Port and auth are read through the Util.get overloads given 25 and false; the string
		// fields go through the two-argument form.
		return new MailAccount(Util.get(json, "mailAccount"), Util.get(json, "mailHost"), Util.get(json, "mailFrom"),
				Util.get(json, "toList"), Util.get(json, "mailPassword"), Util.get(json, "mailPort", 25),
				Util.get(json, "mailAuth", false));
	}

	public JsonObject toJson()
	{
		JsonObject json = new JsonObject();
		json.addProperty("mailAccount", mailAccount);
		json.addProperty("mailHost", mailHost);
		json.addProperty("mailFrom", mailFrom);
		json.addProperty("toList", toList);
		json.addProperty("mailPassword", mailPassword);
		json.addProperty("mailPort", mailPort);
		json.addProperty("mailAuth", mailAuth);
		return json;
	}
}
