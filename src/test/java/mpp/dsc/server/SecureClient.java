package mpp.dsc.server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import mpp.dsc.Commands;
import mpp.dsc.Connect2DS;
import mpp.dsc.Events;

/**
 * A secure client as a phone app builds it on Connect2DS: an identity and an AES key. It answers
 * the app's subscription check as paid, which only the tests do.
 */
class SecureClient extends Connect2DS
{
	final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	final BlockingQueue<String> states = new LinkedBlockingQueue<String>();
	final String password;
	final SecretKey key;
	volatile boolean keyReleased = false;

	static SecretKey newKey() throws Exception
	{
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		return generator.generateKey();
	}

	SecureClient(String identity, SecretKey key, String password)
	{
		super("test", identity, key);
		this.key = key;
		this.password = password;
	}

	/** Waits for an event whose content starts with the prefix, dropping those before it. */
	String await(String prefix) throws InterruptedException
	{
		return FakePanel.await(received, prefix, 15);
	}

	@Override
	public void handleConnect(String target)
	{
		states.add("connected");
	}

	@Override
	public void handleDisconnect(Exception exc)
	{
		states.add("disconnected " + exc);
	}

	@Override
	public boolean handleKeyRelease(String target)
	{
		keyReleased = true;
		return true;
	}

	@Override
	public void handleSent(Commands.Command command)
	{
	}

	@Override
	public String handleSupplyPassword()
	{
		return password;
	}

	@Override
	public boolean isAllowRestricted()
	{
		return true;
	}

	@Override
	public void handleEvent(Events.Event event)
	{
		received.add(event.getContent());
	}
}
