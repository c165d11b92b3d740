/*
 * Holds the list of configured panel actions, loaded from a JSON array string kept in the server's
 * Preferences under an enum key, and fires each of them for every incoming event. `load` reads the
 * string, `loadFrom(String)` rewrites older email action types to SendEmail, and
 * `loadFrom(JsonArray)` builds each action through `DscAction.loadFrom`, skipping those that fail;
 * `asJson` produces the stored form. It also defines two concrete actions, e-mail and UDP, that
 * share `getSubject` to build a default message text from the server and the event.
 */
package mpp.android.server;

import android.util.Emailer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import mpp.dsc.Commands;
import mpp.dsc.Events;
import mpp.dsc.server.Server;
import mpp.library.Util;

public class DscActions extends ArrayList<DscAction> {

  /**
   * VALUE is the recipient, CONTENT the subject and BODY the message text; blank subject or body
   * fall back to generated text.
   */
  public static class SendEmail extends DscAction.BodyAction {

    @Override
    public void onEvent(Server runner, Object event) {
      Emailer emailer = new Emailer();
      // Sending is delegated to an Emailer using the server's mailer setting, on the thread that
      // called `fire`.
      emailer.sendMessage(Server.getMailer(),
          getValue(event),toSubject(runner,event),toBody(runner,event));

    }

    public String toBody(Server runner, Object event) {
      String body = getBody(event);
      // A body that is only whitespace counts as absent, so the generated text is used instead.
      if (body != null) {
        body = (body.trim().length() == 0) ? null : body.trim();
      }
      if (body == null) {
        String status = runner.getStatusString();
        // The generated body is the subject, a newline, the server name and, if the status string
        // is non-empty, another newline and the status.
        return new StringBuilder()
            .append(toSubject(runner,event))
            .append("\n")
            .append(runner.getName())
            .append((status == null || status.length() == 0)
                ? ""
                    : new StringBuilder()
                      .append("\n")
                      .append(status)
                      .toString())
                      .toString();
      }
      else {
        return body;
      }
    }

    @Override
    public String toString() {
      if (getValue() == null) return super.toString();
      return new StringBuilder()
        .append(getType())
        .append((getValue() == null || getValue().trim().length() == 0)
            ? "" :
              new StringBuilder()
                .append(" to[")
                .append(getValue())
                .append("]")
                .toString())
        .append((getContent() == null || getContent().trim().length() == 0)
            ? "" :
              new StringBuilder()
                .append(" subject[")
                .append(getContent())
                .append("]")
                .toString())
        .append((getBody() == null || getBody().trim().length() == 0)
            ? "" :
              new StringBuilder()
                .append(" body[")
                .append(getBody())
                .append("]")
                .toString())
        .append(getEvent() == null
            ? ""
                : new StringBuilder()
                  .append(" when ")
                  .append(getEvent().toString())
                  .toString())
        .toString();
    }

    public String toSubject(Server runner,Object event) {
      // A non-blank CONTENT, trimmed and with placeholders filled, wins; otherwise the generated
      // subject is used.
      String content = getContent(event);
      if (content != null) {
        content = (content.trim().length() == 0) ? null : content.trim();
      }
      return (content != null ? content : getSubject(runner,event));
    }
  }

  /**
   * VALUE is a "host:port" target and CONTENT the datagram text, falling back to the generated
   * subject.
   */
  public static class SendUDP extends DscAction.ContentAction {
    @Override
    public void onEvent(final Server runner, final Object event) {
      if (getValue(event) != null) {
        // The message is built on the calling thread, so a generated subject carries the time the
        // event was fired.
        final String message = toUdp(runner,event);
        try {
          // Each send runs on its own new thread; the socket is closed in `finally` whether or not
          // sending succeeded.
          Thread thread = new Thread(new Runnable() { @Override public void run() {
            DatagramSocket s = null;
            try {
              // A value such as "host:9999" gives host "host" and port 9999; a value with no colon
              // or a non-numeric port throws a RuntimeException that reaches `onFailed`.
              String address[] = getValue(event).split(":");
              s = new DatagramSocket();
              InetAddress local = InetAddress.getByName(address[0]);
              int server_port = Integer.parseInt(address[1]);
              // Text is encoded with the platform default charset.
              byte[] data = message.getBytes();
              DatagramPacket p = new DatagramPacket(data,
                  data.length, local, server_port);
              Util.Log.d(DscAction.class.getSimpleName(),new StringBuilder()
                .append("Sending UDP message ")
                .append(message)
                .append(" to ")
                .append(local)
                .append(":")
                .append(server_port)
                .toString());
              s.send(p);
              onComplete(new StringBuilder()
                  .append("Sent ")
                  .append(message)
                  .append(" to ")
                  .append(local)
                  .append(":")
                  .append(server_port)
                  .toString());
            }
            catch (IOException | RuntimeException exc) {
              onFailed(exc);
            }
            finally {
              if (s != null) s.close();
            }
          }});
          thread.start();
        }
        catch (Exception e) {
          onFailed(e);
        }
      }
    }
    protected String toUdp(Server runner,Object event) {
      String content = getContent(event);
      if (content != null) {
        content = (content.trim().length() == 0) ? null : content.trim();
      }
      return (content != null ? content : getSubject(runner,event));
    }
  }

  /**
   * Builds text such as "DSC @<target> <event subject> at <current time>", leaving out the prefix
   * when the server has no target name and using `toString` for objects that are not Events.Event.
   */
  private static String getSubject(Server server, Object object) {
    StringBuilder result = new StringBuilder();
    if (server.getTargetName() != null) {
      result.append("DSC @");
      result.append(server.getTargetName());
      result.append(" ");
    }
    result.append(object instanceof Events.Event
      ? server.getSubject((Events.Event)object)
      : object.toString());
    result.append(" at ");
    result.append(Util.formatDateTime(System.currentTimeMillis()));
    return result.toString();
  }

  /**
   * A missing or blank preference, or one that fails to parse, yields an empty list, so callers
   * always get a usable instance.
   */
  public static DscActions load(Server runner, Enum<?> preference) {
    Preferences preferences = runner.getPreferences();
    String eventsString = preferences.get(preference.toString(),null);
    if (eventsString == null || eventsString.trim().length() <= 0) {
      return new DscActions();
    }
    else {
      try {
        return loadFrom(eventsString);
      }
      catch (Exception exc) {
        Util.Log.e(DscActions.class.getSimpleName(),
            new StringBuilder()
                .append("Error loading ")
                .append(preference)
                .append(" events from ")
                .append(eventsString)
                .toString(),exc);
        return new DscActions();
      }
    }
  }

  public static DscActions loadDsc(Server runner) {
    return load(runner,Commands.OperatingProperties.Properties.dscActions);
  }

  public static DscActions loadEmail(Server runner) {
    return load(runner,Commands.OperatingProperties.Properties.emailActions);
  }

  /**
   * Entries are rewritten in place before any action is built, so stored types ending in "Email"
   * load as SendEmail.
   */
  private static DscActions loadFrom(String actions) {
    JsonArray json = new JsonParser().parse(actions).getAsJsonArray();
    for (int i=0; i<json.size(); i++) {
      JsonObject action = json.get(i).getAsJsonObject();
      //Rename other Email actions to SendEmail
      String type = action.get(DscAction.JsonData.TYPE.toString()).getAsString();
      if ((type != null) && type.endsWith("Email")
        && !type.equals(SendEmail.class.getName()) ) {
        action.addProperty(DscAction.JsonData.TYPE.name(),SendEmail.class.getName());
      }
    }
    DscActions result = new DscActions();
    // Actions that fail to load are dropped, so the list can be shorter than the stored array.
    result.loadFrom(json);
    return result;
  }

  /**
   * Starts true; `stopPeriodics` sets it false, and nothing in this class sets it back.
   */
  private boolean active = true;
  private static final long serialVersionUID = 1L;

  /**
   * Private, so instances come only from the static load methods.
   */
  private DscActions() { }

  /**
   * Produces the string form that `load` reads back, with one object per action in list order.
   */
  protected final String asJson() {
    JsonArray result = new JsonArray();
    for (DscAction type : this) {
      result.add(type.toJson());
    }
    return result.toString();
  }

  //Trigger all of the actions - they figure out if they are triggered or not...
  public void fireActions(Server runner, Object object) {
    for (DscAction type : this) {
      // The boolean from `fire` is ignored, and a single action that throws stops the actions
      // after it.
      type.fire(runner, object);
    }
  }

  /**
   * Only triggers that are DscEvents are compared; returns on the first match.
   */
  public final boolean hasEvent(DscEvent event) {
    for (DscAction type : this) {
      if ((type.getEvent() != null)
          && (type.getEvent() instanceof DscEvent)
          && type.getEvent().isAn(event)) {
        return true;
      }
    }
    return false;
  }

  public boolean isActive() {
    return active;
  }

  public void loadFrom(JsonArray json) {
    for (int i=0; i<json.size(); i++) {
      DscAction action = DscAction.loadFrom(json.get(i).getAsJsonObject());
      if (action != null) add(action);
    }
  }

  public void stopPeriodics() {
    active = false;
  }
}
