/*
 * Base type for notification triggers stored as JSON and rebuilt by reflection. toJson writes the
 * concrete class name under TYPE. The static fromJson methods read that name, create the class
 * through its public no-argument constructor, then call the instance fromJson so subclasses can
 * read their own fields. By default an event triggers when the incoming object has exactly the
 * same class.
 */
package mpp.dsc.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mpp.library.Util;

public abstract class NotificationEvent
{
   /**
    * JSON key names; of these, only TYPE is read or written in this class.
    */
   public enum JsonData {
      TYPE,
      CLASS,
      URL,
      USER,
      PASSWORD,
      FREQUENCY;
   }

   /**
    * Overrides the class-match rule so it never triggers, for any input.
    */
   public static class NullEvent extends NotificationEvent
   {
      @Override
      public boolean isTriggered(Object event)
      {
         return false;
      }

   }

   public static NotificationEvent fromJson(String jsonString) throws Exception {
      NotificationEvent result = null;

      // A null string yields null; an unknown class name throws, and so does a class that is not a
      // NotificationEvent, at the cast.
      if (jsonString == null)
         result = null;
      else {
         // Deserialize data using gson
         JsonObject json = new JsonParser().parse(jsonString).getAsJsonObject();
         String type = Util.get(json, JsonData.TYPE.name());
         result = (NotificationEvent) Class.forName(type).newInstance();
         result.fromJson(json);
      }
      return result;
   }

   public static NotificationEvent fromJson(JsonElement json) throws Exception {
      NotificationEvent result = null;

      if (json == null)
         result = null;
      else {
         // Deserialize data using gson
         String type = Util.get(json.getAsJsonObject(), JsonData.TYPE.name());
         result = (NotificationEvent) Class.forName(type).newInstance();
         result.fromJson(json.getAsJsonObject());
      }
      return result;
   }

   public void fromJson(JsonObject json) {
      // Do nothing
   }


   public boolean isAn(NotificationEvent event) {
      // Exact class comparison, so an instance of a subclass does not count as its parent.
      if (this.getClass() == event.getClass())
         return true;
      else
         return false;
   }

   public boolean isTriggered(Object event) {
      if (event == null)
         return false;
      else {
         // Equal classes trigger and subclasses do not; a NotificationEvent of the same class
         // passed as the event also matches.
         return this.getClass().equals(event.getClass());
      }
   }

   public NotificationEvent newInstance() throws IllegalAccessException, InstantiationException, CloneNotSupportedException {
      return this.getClass().newInstance();
   }

   public JsonObject toJson() {
      JsonObject result = new JsonObject();
      result.addProperty(JsonData.TYPE.name(), this.getClass().getName());
      return result;
   }

   @Override public String toString() {
      return getClass().getSimpleName();
   }
}
