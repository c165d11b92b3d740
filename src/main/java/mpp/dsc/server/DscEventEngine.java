/*
 * Routes connection changes, DSC panel events and a daily midnight tick to two lazily loaded
 * action sets, one for DSC actions and one for email actions. Each set is fired only while the
 * engine is running and its server-wide switch is on. Connect and disconnect events are reported
 * only when the state actually changes. A self-rescheduling timer raises the midnight event.
 * reconfigure drops the cached action sets so the next event reloads them, and stop halts both
 * event handling and the timer.
 */
package mpp.dsc.server;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import mpp.android.server.DscActions;
import mpp.android.server.DscEvent;
import mpp.dsc.Events;
import mpp.library.Util;

public class DscEventEngine
{
   // Instance variables
   private Server    server         = null;
   private boolean   connected      = false;
   private DscActions dscActions;
   private DscActions emailActions;

   // Static variables
   static String LogClass         = "mpp" + DscEventEngine.class.getSimpleName();

   private boolean running = true;
   private Timer    midnight = null;

   public DscEventEngine(Server server) {
      this.server = server;

      startMidnightTimer();
   }


   protected DscActions getDscActions() {
      if (dscActions == null)
         dscActions = DscActions.loadDsc(server);
      return dscActions;
   }

   protected DscActions getEmailerActions() {
      if (emailActions == null)
         emailActions = DscActions.loadEmail(server);
      return emailActions;
   }

   public void handleConnected() {
      // Fires Connected only on a false-to-true change, so repeated calls after one connect
      // produce a single event; handleDisconnected mirrors this for true-to-false.
      if (!connected)
         handleEvent(new DscEvent.Connected());
      connected = true;
   }

   public void handleDisconnected(String reason) {
      if (connected)
         handleEvent(new DscEvent.Disconnected(reason));
      connected = false;
   }

   public void handleDscEvent(Events.Event event) {
      handleEvent(event);
   }

   private void handleEvent(Object event) {
      // Reads the field rather than getDscActions, so the logged count is 0 until the DSC set has
      // first been loaded.
      Util.Log.d(LogClass, "handle action/event " + event.toString() + " for " + dscActions + " count " + (dscActions == null ? 0 : dscActions.size()));

      // A failure is logged and swallowed; if the DSC set throws, the email set is not fired for
      // that event.
      try {
         if (isDscEnabled())
            getDscActions().fireActions(server, event);

         if (isEmailEnabled())
            getEmailerActions().fireActions(server, event);
      } catch (Exception exc) {
         Util.Log.e(LogClass, "Exception handling event " + event, exc);
      }
   }

   private boolean isDscEnabled() {
      if (running && Server.isEventsEnabled())
         return true;
      else
         return false;
   }

   private boolean isEmailEnabled() {
      if (running && Server.isEmailEnabled())
         return true;
      else
         return false;
   }

   public synchronized void reconfigure() {
      // With both fields null, the next getDscActions or getEmailerActions call loads a fresh set
      // from the server.
      dscActions = null;
      emailActions = null;
   }

   private synchronized void startMidnightTimer() {
      if (midnight != null)
         midnight.cancel();
      Calendar nextMidnight = Calendar.getInstance();
      nextMidnight.set(Calendar.MILLISECOND, 0);
      nextMidnight.set(Calendar.SECOND, 0);
      nextMidnight.set(Calendar.MINUTE, 0);
      nextMidnight.set(Calendar.HOUR_OF_DAY, 0);

      // Starts from today's 00:00:00.000 and adds a day while that time is in the past; at 14:30,
      // for example, it becomes tomorrow's midnight.
      while (nextMidnight.before(Calendar.getInstance()))
         nextMidnight.add(Calendar.DAY_OF_YEAR, 1);

      midnight = new Timer();
      midnight.schedule(new TimerTask() {
         // Captures the timer current at scheduling time; run compares it with the field, so a
         // task from a cancelled or replaced timer does nothing.
         private Timer thisMidnight = midnight;

         @Override
         public void run() {
            synchronized (DscEventEngine.this) {
               if (thisMidnight == midnight) {
                  midnight = null;
                  if (running) {
                     handleEvent(new DscEvent.Midnight());
                     // Schedules the following midnight, which keeps the tick going daily until
                     // stop clears running.
                     startMidnightTimer();
                  }
               }
            }
         }
      }, nextMidnight.getTime());
   }

   public synchronized void stop() {
      // A task already waiting for the lock sees running false and neither fires nor reschedules.
      running = false;
      if (midnight != null)
         midnight.cancel();
   }
}
