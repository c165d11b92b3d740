package mpp.android.server;

import com.google.gson.JsonObject;

import mpp.dsc.Events;
import mpp.library.Util;

/**
 * A trigger for zone events, limited to a list of zone numbers.
 */
public abstract class ZoneEvent extends DscEvent {

    private static boolean containsInt(String[] list, int value) {
        if (list == null)
            return false;
        for (String item : list) {
            // The comparison is textual, so "03" does not match zone 3.
            if (String.valueOf(value).equals(item)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean containsZone(String zones, int number) {
        if (zones == null)
            return false;
        // Separators are runs of spaces or single commas, so "1, 2" yields "1", "" and "2". Empty
        // items never match a zone.
        String[] zoneList = zones == null ? null : zones.split(" +|,");
        return containsInt(zoneList, number);
    }

    private String zones = null;

    /**
     * Constructor 
     * 
     * @see mpp.android.server.DscEvent#DscEvent(Class<?>)
     */
    public ZoneEvent(Class<?> type) {
        super(type);
    }

    /**
     * Initializes the object from the JSON object.
     * 
     * @param json - the collection of relevant elements
     * @see NotificationEvent#fromJson(JsonObject)
     */
    @Override
    public void fromJson(JsonObject json) {
        zones = Util.get(json, JsonData.ZONES.name());
        super.fromJson(json);
    }

    public String getZones() {
        return zones;
    }

    @Override
    public boolean isTriggered(Object event) {
        if (super.isTriggered(event)) {
            // With no zone list the trigger never fires. The cast relies on the saved type being a
            // zone event, which super.isTriggered has already checked.
            if (containsZone(zones, ((Events.ZoneEvent)event).getZone())) {
                return true;
            }
        }
        return false;
    }

    public void setZones(String zones) {
        this.zones = zones;
    }

    /**
     * Collects all of the event data into a JSON structure. Additionally, it
     * adds the object type to the collection.
     * 
     * @return the collection of relevant data members
     * 
     * @see NotificationEvent#toJson()
     */
    @Override
    public JsonObject toJson() {
        JsonObject result = super.toJson();
        result.addProperty(JsonData.ZONES.name(), zones);
        return result;
    }

    @Override
    public String toString() {
        return super.toString() + "[" + (zones == null ? "" : zones) + "]";
    }

}
