package android.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mpp.library.Util;

/**
 * Class used to send emails asynchronously, with support for retries.
 */
public class Emailer {
	private static final String LogClass = "mpp"+Emailer.class.getSimpleName();
	
	/**
	 * Seconds; callers multiply by 1000, giving 60000 ms for Thread.sleep.
	 */
	private static final int RetryDelay = 60;
	public static final int RETRIES = 5;
	public enum Notification {
		exception, complete
	}
	
	/**
	 * The last exception, null if the last email was sent successfully.
	 */
	private static Exception lastException = null;
	public static Exception getLastException() { return lastException; }

	/**
	 * The subject of the last email <em>attempted</em>. 
	 */
	private static String lastEmail = null;
	public static String getLastEmail() { return lastEmail; }

	private static boolean enabled = true;
	public static boolean isEnabled() { return enabled; }
	public static void setEnabled(boolean enabled) {
		Emailer.enabled = enabled;
	}
	
	/**
	 * One worker thread, so queued messages are sent one at a time in order, and a retry chain
	 * holds up everything behind it.
	 */
	private ExecutorService sender = Executors.newSingleThreadExecutor();
	
	public Emailer() {
		super();
	}
	
	/**
	 * lastException and lastEmail are static, so all Emailer instances share them.
	 */
	private void notifyComplete() {
		Util.Log.i(LogClass, "Sent");
		lastException = null;
	}
	
	private void notifyException(String subject, String mailcontent, Exception e) {
		Util.Log.w(LogClass, "Exception mailing "+subject+" / "+mailcontent+" Retry in "+RetryDelay+"s", e);
		lastException = e;
	}
	
	/**
	 * A single-shot task used to retry sending an email.
	 * @param mailer
	 * @param dest
	 * @param subject
	 * @param mailcontent
	 * @param retryDelay
	 * @param retries
	 */
	private void retryTransmit (final Mailer mailer, final String dest, final String subject, final String mailcontent, final long retryDelay, int retries) {
		
		// Pre-decrement: RETRIES = 5 allows four retries after the first attempt, each preceded by
		// a 60 s sleep.
		if (--retries > 0) {
			try {
				// An interrupt during the sleep is caught below and counts as a failed attempt.
				Thread.sleep( retryDelay );

				// When disabled, the chain ends silently after the sleep because no exception
				// triggers the next retry.
				if (isEnabled()) {
					Util.Log.v(LogClass, "Sending to "+dest+": "+subject + " / " + mailcontent);
					mailer.send(dest, subject, mailcontent);
				
					// if we've gotten this far, the transmission was successful
					notifyComplete();
				}
			
			} catch (Exception e) {
				notifyException(subject, mailcontent, e);
				
				// set up the next retry
				retryTransmit(mailer, dest, subject, mailcontent, retryDelay, retries);
			}
		}
	}
	
	/**
	 * Actually transmit an email using the given Mailer, on failure retry.
	 * @param mailer
	 * @param dest
	 * @param subject
	 * @param mailcontent
	 */
	public void sendMessage(final Mailer mailer, final String dest, final String subject, final String mailcontent) {
		
		// Set on the calling thread at queue time, so it names the latest message queued, not the
		// latest one sent.
		lastEmail = subject;
		
		// The runnable handles retries via recursing
		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				// With a null mailer nothing is sent and lastException keeps its previous value.
				if (mailer != null) {
					try {
						// isEnabled is checked only before retries, not before this first attempt.
						Util.Log.v(LogClass, "Sending to "+dest+": "+subject + " / " + mailcontent);
						mailer.send(dest, subject, mailcontent);

						// if we've gotten this far, the transmission was successful
						notifyComplete();
						
					} catch (Exception e) {
						
						notifyException(subject, mailcontent, e);
						
						// mark the message as a resend and note why
						String newSubject = "RESEND: "+subject;
						// The prefix and note are added once; every retry reuses this same subject
						// and content.
						String newContent = mailcontent+"\nResent due to "+e+" at "+Util.formatDateTime(System.currentTimeMillis());
						
						// watch out for tight loops!
						retryTransmit( mailer, dest, newSubject, newContent, RetryDelay*1000, RETRIES);

					}

				}


			}
			
		};
		
		sender.submit(runnable);

	}

	/**
	 * Immediately transmit an email using the given mailer.
	 * @param mailer
	 * @param dest
	 * @param subject
	 * @param mailcontent
	 */
	public void sendTestMessage(final Mailer mailer, final String dest, final String subject, final String mailcontent) {
		
		lastEmail = subject;
		
		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				if (mailer != null) {
					try {
						Util.Log.i(LogClass, "Sending to "+dest+": "+subject + " / " + mailcontent);
						mailer.send(dest, subject, mailcontent);

						lastException = null;
						sendTestMessageComplete("Successful email to "+dest+": "+subject + " / " + mailcontent);

					} catch (Exception e) {
						
						lastException = e;
						sendTestMessageComplete("Failed to send email to "+dest+": "+subject + " / " + mailcontent);
					}
					

				}
			}
		};

		// This runs on its own thread with no retries, so it is not queued behind pending
		// messages.
		Thread thread = new Thread(runnable);
		thread.start();

	}
	
	/**
	 * Test for success or failure and notify accordingly
	 */
	public void sendTestMessageComplete(String detail) {
		
		if (lastException == null) {
			Util.Log.i(LogClass, detail);
			
		} else {
			Util.Log.e(LogClass, detail, lastException);
		}
		
		return;
	}
}
