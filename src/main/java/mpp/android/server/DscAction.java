/*
 * Defines configurable alarm-panel actions that can be saved to and rebuilt from JSON, and that
 * run when a matching event arrives. `loadFrom` uses the TYPE property to pick a class, builds it
 * by reflection, then `loadFromJson` sets its trigger event and calls the subclass `fromJson` for
 * its own fields; `toJson` writes the same shape back. At run time `fire` asks the trigger whether
 * an incoming object matches and, if so, calls the subclass `onEvent`. Results are reported
 * through an optional `ActionCompleteHandler`, and string fields can carry `&zone;` and
 * `&partition;` placeholders that `substitute` fills from the event.
 */
package mpp.android.server;

import android.util.Base64;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import mpp.dsc.Commands;
import mpp.dsc.Events;
import mpp.dsc.server.NotificationEvent;
import mpp.dsc.server.Server;
import mpp.library.Util;

public abstract class DscAction {

  /**
   * Callback for the outcome of an action; for URL and UDP actions it is invoked from a background
   * thread, not the caller of `fire`.
   */
  public static abstract interface ActionCompleteHandler {
    public abstract void onActionComplete(String resultString);
    public abstract void onActionFailed(Throwable resultString);
  }

  /**
   * Property keys for the JSON form; in this file only TYPE and TRIGGER are read or written, and
   * their key text is the enum constant name.
   */
  public enum JsonData {
    TYPE, TRIGGER, INTENT, NAME, POSITION, CLASS, ZONES, NEW
  }

  /**
   * Base for actions that carry three strings (VALUE, CONTENT, BODY); the raw getters return the
   * stored template and the event overloads return it with placeholders filled.
   */
  protected static abstract class BodyAction extends DscAction {

    private static final String VALUE = "VALUE";
    private static final String CONTENT = "CONTENT";
    private static final String BODY = "BODY";
    private String value = null;
    private String content = null;
    private String body = null;

    @Override
    protected void fromJson(JsonObject json) {
      // Each field is read with "" passed as the fallback, and `intoJson` writes back only the
      // fields that are non-null.
      value = Util.get(json,VALUE,"");
      content = Util.get(json,CONTENT,"");
      body = Util.get(json,BODY,"");
    }

    protected final String getBody() {
      return body;
    }

    protected final String getContent() {
      return content;
    }

    protected final String getValue() {
      return value;
    }

    /**
     * A ZoneEvent for zone 3 turns a body of "Zone &zone; open" into "Zone 3 open"; other event
     * types leave the text unchanged.
     */
    protected final String getBody(Object event) {
      return DscAction.substitute(body,event);
    }

    protected final String getContent(Object event) {
      return DscAction.substitute(content,event);
    }

    protected final String getValue(Object event) {
      return DscAction.substitute(value,event);
    }

    @Override
    protected void intoJson(JsonObject target) {
      if (value != null) target.addProperty(VALUE,value);
      if (content != null) target.addProperty(CONTENT,content);
      if (body != null) target.addProperty(BODY,body);
    }

    @Override
    public String toString() {
      // While no JSON has been loaded the value is null, so the generic type-plus-trigger form is
      // used; otherwise blank parts are skipped, giving for example "SendEmail value[x] when
      // <trigger>".
      if (value == null) return super.toString();
      return new StringBuilder()
        .append(getType())
        .append((value == null || value.trim().length() == 0)
            ? "" :
              new StringBuilder()
                .append(" value[")
                .append(value)
                .append("]")
                .toString())
        .append((content == null || content.trim().length() == 0)
            ? "" :
              new StringBuilder()
                .append(" content[")
                .append(content)
                .append("]")
                .toString())
        .append((body == null || body.trim().length() == 0)
            ? "" :
              new StringBuilder()
                .append(" body[")
                .append(body)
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
  }

  /**
   * Two-string variant of BodyAction with VALUE and CONTENT only; subclasses reach the fields
   * through the event-substituting getters.
   */
  protected static abstract class ContentAction extends DscAction {

    private static final String VALUE = "VALUE";
    private static final String CONTENT = "CONTENT";
    private String value = null;
    private String content = null;

    @Override
    protected void fromJson(JsonObject json) {
      value = Util.get(json,VALUE,"");
      content = Util.get(json,CONTENT,"");
    }

    private final String getContent() {
      return content;
    }

    private final String getValue() {
      return value;
    }

    protected final String getContent(Object event) {
      return DscAction.substitute(content,event);
    }

    protected final String getValue(Object event) {
      return DscAction.substitute(value,event);
    }

    @Override
    protected void intoJson(JsonObject target) {
      if (value != null) target.addProperty(VALUE,value);
      if (content != null) target.addProperty(CONTENT,content);
    }

    @Override
    public String toString() {
      // Unlike BodyAction this prints both brackets even when content is blank.
      if (value == null) return super.toString();
      return new StringBuilder()
        .append(getType())
        .append("[").append(value).append("]")
        .append(" [").append(content).append("]")
        .append(getEvent() == null
            ? ""
                : new StringBuilder()
                  .append(" when ")
                  .append(getEvent().toString())
                  .toString())
        .toString();
    }
  }

  /**
   * The three URL actions differ only in the HTTP method they pass to `doAction`; the request
   * itself runs later on the shared executor.
   */
  public static class GetUrl extends UrlAction {

    @Override
    public void onEvent(Server runner, Object event) {
      doAction("GET",event);
    }
  }

  public static class PostUrl extends UrlAction {

    @Override
    public void onEvent(Server runner, Object event) {
      doAction("POST",event);
    }
  }

  public static class PutUrl extends UrlAction {

    @Override
    public void onEvent(Server runner, Object event) {
      doAction("PUT",event);
    }
  }

  public static class SendCommand extends ValueAction {

    @Override
    public void onEvent(Server runner, Object event) {
      try {
        // VALUE, after placeholder substitution, is turned into a panel command by `Commands`; any
        // exception from building or sending it goes to the failure callback instead of
        // propagating.
        runner.send(Commands.newCommandInstance(super.getValue(event)));
      }
      catch (Exception exc) {
        onFailed(exc);
      }
    }
  }

  /**
   * Base for actions with no configurable fields, so their JSON holds only TYPE and TRIGGER.
   */
  public static abstract class SimpleAction extends DscAction {
    @Override
    protected void fromJson(JsonObject json) {}

    @Override
    protected void intoJson(JsonObject target) {}
  }

  public static class StayArm extends SimpleAction {

    @Override
    public void onEvent(Server runner, Object event) {
      // Always sends the stay-arm partition command, regardless of which event triggered it.
      runner.send(new Commands.PartitionArmControlStay());
    }
  }

  /**
   * Base for HTTP actions whose VALUE is a URL template, with optional USER and PASSWORD sent as
   * Basic authentication.
   */
  public static abstract class UrlAction extends DscAction {

    private static final String VALUE = "VALUE";
    private static final String USER = "USER";
    private static final String PASSWORD = "PASSWORD";

    /**
     * One cached pool shared by every URL action, so slow requests do not block the thread calling
     * `fire`; all pool threads carry the simple name "UrlAction".
     */
    private static ExecutorService executor =
        Executors.newCachedThreadPool(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        return new Thread(r,UrlAction.class.getSimpleName());
      }

    });

    /**
     * Closes the stream even when reading throws, so the connection's input is released on both
     * paths.
     */
    private static String readStream(InputStream is) throws IOException {
      try {
        return Util.readStream(is);
      }
      finally {
        if (is != null)
          is.close();
      }
    }

    private String value = null;
    private String user = null;
    private String password = null;

    protected void doAction(final String requestMethod, final Object event) {
      // Nothing is queued until VALUE has been loaded; the event object is captured so
      // placeholders are filled when the request runs.
      if (getValue() != null) {
        executor.execute(new Runnable() { @Override public void run() {
          invokeUrl(requestMethod, event); }});
      }
    }

    @Override
    protected void fromJson(JsonObject json) {
      value = Util.get(json,VALUE,"");
      user = Util.get(json,USER,"");
      password = Util.get(json,PASSWORD,"");
    }

    /**
     * @return the value
     */
    protected String getValue() {
      return value;
    }

    private boolean hasCredentials() {
      // Credentials count only when the user is non-blank after trimming and the password is
      // non-empty; a password of spaces still counts, but a user of "  " does not.
      return !((user == null) || (user.trim().length() <= 0)
          || (password == null)
          || (password.length() <= 0));
    }

    @Override
    protected void intoJson(JsonObject target) {
      if (value != null) target.addProperty(VALUE,value);
      // USER and PASSWORD are written only as a pair, so a half-filled credential is dropped on
      // save.
      if (hasCredentials()) {
        target.addProperty(USER,user);
        target.addProperty(PASSWORD,password);
      }
    }

    /**
     * Performs the request synchronously and returns the response text, or null on any failure;
     * both outcomes are also reported through `onComplete` or `onFailed`.
     */
    final String invokeUrl(String requestMethod,Object event) {
      String result = null;
      HttpURLConnection urlConnection = null;
      // Starts as the raw template so the error message still has a URL if substitution or URL
      // parsing throws.
      String url = value;
      try {
         url = DscAction.substitute(url, event);
         URL target = new URL(url);
         urlConnection = (HttpURLConnection)target.openConnection();
         urlConnection.setDoInput(true);
         // Connect waits at most 5 seconds and each read at most 10 seconds, so a dead host ends
         // in `onFailed` rather than hanging a pool thread.
         urlConnection.setConnectTimeout(5000);
         urlConnection.setReadTimeout(10000);
         urlConnection.setRequestMethod(requestMethod);
         if (hasCredentials()) {
           // The header is "Basic " followed by the Base64 of "user:password", encoded from the
           // platform default charset with flags 0.
           String userpass = new StringBuilder()
               .append(user)
               .append(":")
               .append(password)
               .toString();
           String basicAuth = new StringBuilder()
               .append("Basic ")
               .append(new String(Base64.encode(userpass.getBytes(),0)))
               .toString();
           urlConnection.setRequestProperty("Authorization",basicAuth);
         }
         result = readStream(urlConnection.getInputStream());
         // The success message names the unsubstituted VALUE template, while the request went to
         // the substituted URL.
         onComplete(new StringBuilder()
             .append(requestMethod)
             .append(" to ")
             .append(getValue())
             .append(" complete: ")
             .append(result)
             .toString());
      }
      catch (Exception exc) {
        // Exceptions whose message mentions "authentication" are reported as an authentication
        // failure; every other exception becomes a generic connection error that keeps the
        // original as its cause.
        Exception exc2 = ((exc.getMessage() != null
            && exc.getMessage().contains("authentication"))
            ? new Exception("Authentication failed to "+url,exc)
                : new Exception("Error connecting to: "+url
                    +" - "+exc.toString(),exc));
        onFailed(exc2);
      }
      finally {
        if (urlConnection != null) urlConnection.disconnect();
      }
      return result;
    }

    @Override
    public String toString() {
      if (value == null) return super.toString();
      return new StringBuilder()
        .append(getType())
        .append("[").append(value).append("]")
        .append(getEvent() == null
            ? ""
                : new StringBuilder()
                  .append(" when ")
                  .append(getEvent().toString())
                  .toString())
        .toString();
    }

  }

  private static abstract class ValueAction extends DscAction {
    private static final String VALUE = "VALUE";
    private String value = null;

    @Override
    protected void fromJson(JsonObject json) {
      value = Util.get(json,VALUE,"");
    }

    private final String getValue() {
      return value;
    }

    private final String getValue(Object event) {
      return DscAction.substitute(value,event);
    }

    @Override
    protected void intoJson(JsonObject target) {
      if (value != null) target.addProperty(VALUE,value);
    }

    @Override
    public String toString() {
      if (value == null) return super.toString();
      return new StringBuilder()
        .append(getType())
        .append("[").append(value).append("]")
        .append(getEvent() == null
            ? ""
                : new StringBuilder()
                  .append(" when ")
                  .append(getEvent().toString())
                  .toString())
        .toString();
    }
  }

  /**
   * Rebuilds an action from JSON, returning null and logging instead of throwing on any problem
   * such as a missing TYPE, an unknown class, a class that is not a DscAction or one without a
   * public no-arg constructor.
   */
  public static DscAction loadFrom(JsonObject json) {
    DscAction result = null;
    try {
      // TYPE holds the fully qualified class name, as written by `toJson`.
      String type = json.get(JsonData.TYPE.toString()).getAsString();
      result = (DscAction)Class.forName(type).newInstance();
      if (result != null)
        result.loadFromJson(json);
      else
        Util.Log.e(DscAction.class.getSimpleName(),
            new StringBuilder()
                .append("DscAction: ")
                .append(type)
                .append(" not found in ")
                .append(json.toString())
                .toString());
    }
    catch (Exception exc) {
      Util.Log.e(DscAction.class.getSimpleName(),
          new StringBuilder()
              .append("Error loading DscAction from ")
              .append(json)
              .toString(),exc);
      result = null;
    }
    return result;
  }

  /**
   * -1 means no layout; it is copied by `newInstance`, and nothing else in this file changes it.
   */
  private int layoutId = -1;
  private NotificationEvent event;
  private ActionCompleteHandler onCompleteHandler = null;

  public DscAction() {
    // A new action starts with a NullEvent trigger instead of null.
    this.event = new NotificationEvent.NullEvent();
  }

  /**
   * Returns true only when the trigger accepted the object and `onEvent` was called; the return
   * does not say whether the action itself succeeded.
   */
  public final boolean fire(Server runner, Object object) {
    if (event.isTriggered(object)) {
      onEvent(runner,object);
      return true;
    }
    else {
      return false;
    }
  }

  protected abstract void fromJson(JsonObject json);

  /**
   * @return the event
   */
  public final NotificationEvent getEvent() {
    return event;
  }

  public int getLayoutId() {
    return layoutId;
  }

  /**
   * @return the onCompleteHandler
   */
  public ActionCompleteHandler getOnCompleteHandler() {
    return onCompleteHandler;
  }

  public String getType() {
    return getClass().getSimpleName();
  }

  public boolean hasLayout() {
    return layoutId != -1;
  }

  protected abstract void intoJson(JsonObject target);

  private void loadFromJson(JsonObject json) throws Exception {
    // TRIGGER must be present, and its object is passed to `NotificationEvent.fromJson` as a JSON
    // string.
    JsonObject trigger = json.get(JsonData.TRIGGER.toString()).getAsJsonObject();
    if (trigger == null) {
      event = new NotificationEvent.NullEvent();
    }
    else {
      event = NotificationEvent.fromJson(trigger.toString());
    }
    // An unrecognised trigger is logged as a warning and replaced by NullEvent, so loading
    // continues with the action's own fields.
    if (event == null) {
      Util.Log.w(DscAction.class.getSimpleName(),
          new StringBuilder()
              .append("DscEvent: ")
              .append(trigger)
              .append(" not found in ")
              .append(json.toString())
              .toString());
      event = new NotificationEvent.NullEvent();
    }
    // Subclass fields are read last, after the trigger is in place.
    fromJson(json);
  }

  public DscAction newInstance()
      throws IllegalAccessException, InstantiationException {
    // Needs a public no-arg constructor; only the layout id is carried over, so the copy keeps the
    // default NullEvent trigger and has no handler.
    DscAction result = getClass().newInstance();
    result.layoutId = layoutId;
    return result;
  }

  protected void onComplete(String resultString) {
    // With no handler set, results and failures are silently discarded.
    if (onCompleteHandler != null)
      onCompleteHandler.onActionComplete(resultString);
  }

  public abstract void onEvent(Server runner, Object object);
  protected void onFailed(Throwable throwable) {
    if (onCompleteHandler != null)
      onCompleteHandler.onActionFailed(throwable);
  }

  /**
   * @param event the event to set
   */
  public final void setEvent(DscEvent event) {
    this.event = event;
  }

  /**
   * @param onCompleteHandler the onCompleteHandler to set
   */
  public void setOnCompleteHandler(ActionCompleteHandler onCompleteHandler) {
    this.onCompleteHandler = onCompleteHandler;
  }

  public final JsonObject toJson() {
    JsonObject result = new JsonObject();
    // The full class name is stored so `loadFrom` can recreate the same subclass by reflection.
    result.addProperty(JsonData.TYPE.toString(),getClass().getName());
    if (event != null) {
      result.add(JsonData.TRIGGER.toString(),event.toJson());
    }
    // Subclass properties are added after TYPE and TRIGGER into the same object.
    intoJson(result);
    return result;
  }

  @Override
  public String toString() {
    return new StringBuilder()
      .append(getType())
      .append((getEvent()==null)
          ? "" :
            new StringBuilder()
              .append(" when ")
              .append(getEvent().toString())
              .toString())
      .toString();
  }

  /**
   * Both placeholders are replaced in every occurrence; an event that is both a zone and a
   * partition event gets both, and a null template stays null.
   */
  private static String substitute(String target, Object event) {
    if (target != null) {
      if (event instanceof Events.ZoneEvent) {
        target = target.replaceAll("&zone;",
            String.valueOf(((Events.ZoneEvent)event).getZone()));
      }
      if (event instanceof Events.PartitionEvent) {
        target = target.replaceAll("&partition;",
            String.valueOf(((Events.PartitionEvent)event).getPartition()));
      }
    }
    return target;
  }

}
