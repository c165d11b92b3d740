package mpp.android.server;

import com.google.gson.JsonObject;

import mpp.dsc.Events;
import mpp.dsc.server.NotificationEvent;
import mpp.library.Util;

/**
 * A trigger for the notification system. This class also supports the system's
 * ability to save and restore DSC events.
 * 
 */
public class DscEvent extends NotificationEvent {

    /**
     * A trigger for all DSC events
     */
    public static class AllDscEvents extends NotificationEvent {
        @Override
        public boolean isTriggered(Object event) {
            // Matches any DSC event, whatever its type.
            return (event instanceof Events.Event) ? true : false;
        }
    }

    /**
     * A trigger for all events
     */
    public static class AllEvents extends NotificationEvent {
        @Override
        public boolean isTriggered(Object event) {
            return true;
        }
    }

    /**
     * A trigger for when a connection is made to the server.
     */
    public static class Connected extends NotificationEvent {
    }

    /**
     * A trigger for when a connection to the server is lost.
     */
    public static class Disconnected extends NotificationEvent {

        private String reason = null;

        public Disconnected() {
        }

        /**
         * Parameterized constructor - a reason is given for the disconnect
         * 
         * @param reason
         */
        public Disconnected(String reason) {
            this.reason = reason;
        }

        @Override
        public String toString() {
            // The reason is appended only when one was given.
            return super.toString() + (reason == null ? "" : " " + reason);
        }
    }

    /**
     * A trigger for when the partion is armed while away.
     */
    public static class PartitionArmedAway extends DscEvent {

        public PartitionArmedAway() {
            super(Events.PartitionArmed.class);
        }

        /**
         * Returns <b>true</b> if the event is a partition armed in away mode
         * (with or without delay). Otherwise <b>false</b>.
         * 
         * @return the result of the test
         */
        @Override
        public boolean isTriggered(final Object event) {
            // The cast is reached only after super.isTriggered has confirmed the event is an
            // instance of the saved PartitionArmed type.
            if (super.isTriggered(event)
                && (((Events.PartitionArmed) event).getArmingMode() == Events.PartitionArmed.ArmingMode.Away
                || ((Events.PartitionArmed) event).getArmingMode() == Events.PartitionArmed.ArmingMode.AwayNoDelay)) {
                return true;
            }
            return false;
        }

        /**
         * Returns the event type as a string.
         * 
         * @return - the string to display
         */
        @Override
        public String toString() {
            // Uses the trigger's own name, because the inherited version would print
            // PartitionArmed for all three arming triggers.
            return getClass().getSimpleName();
        }

    }

    /**
     * A trigger for when the partion is armed while at night.
     */
    public static class PartitionArmedNight extends DscEvent {

        public PartitionArmedNight() {
            super(Events.PartitionArmed.class);
        }

        /**
         * Returns <b>true</b> if the event is a partition armed in night mode.
         * Otherwise <b>false</b>.
         * 
         * @return the result of the test
         */
        @Override
        public boolean isTriggered(final Object event) {
            if (super.isTriggered(event)
                 && (((Events.PartitionArmed) event).getArmingMode() == Events.PartitionArmed.ArmingMode.Night)) {
                return true;
            }
            return false;
        }

        /**
         * Returns the event type as a string.
         * 
         * @return - the string to display
         */
        @Override
        public String toString() {
            return getClass().getSimpleName();
        }

    }

    /**
     * A trigger for when the partion is armed while at stay.
     */
    public static class PartitionArmedStay extends DscEvent {

        public PartitionArmedStay() {
            super(Events.PartitionArmed.class);
        }

        /**
         * Returns <b>true</b> if the event is a partition armed in stay mode
         * (with or without delay). Otherwise <b>false</b>.
         * 
         * @return the result of the test
         */
        @Override
        public boolean isTriggered(final Object event) {
            if (super.isTriggered(event)
                 && (((Events.PartitionArmed) event).getArmingMode() == Events.PartitionArmed.ArmingMode.Stay ||
                     ((Events.PartitionArmed) event).getArmingMode() == Events.PartitionArmed.ArmingMode.StayNoDelay)) {
                return true;
            }
            return false;
        }

        /**
         * Returns the event type as a string.
         * 
         * @return - the string to display
         */
        @Override
        public String toString() {
            return getClass().getSimpleName();
        }

    }

    /**
     * A trigger for the notification sent at midnight.
     */
    public static class Midnight extends NotificationEvent {
    }

    /**
     * A trigger for when a zone is opened.
     */
    public static class ZoneOpened extends ZoneEvent {
        public ZoneOpened() {
            super(Events.ZoneOpen.class);
        }
    }

    /**
     * A trigger for when a zone is restored.
     */
    public static class ZoneRestored extends ZoneEvent {
        public ZoneRestored() {
            super(Events.ZoneRestored.class);
        }
    }

    /**
     * Possible JSON data elements to be found in a JSON object provided to the
     * 'fromJson' method.
     */
    public static enum JsonData {
        TYPE, CLASS, URL, USER, PASSWORD, FREQUENCY, ZONES
    }

    private Class<?> clazz = null;

    /**
     * Default Constructor
     */
    public DscEvent() {
    }

    /**
     * Constructor allows for the initialization of the event type.
     * 
     * @param clazz - the event type or <b>null</b> to use this object's own
     * class
     */
    public DscEvent(Class<?> clazz) {
        // A null type falls back to this trigger's own class, so only the no-argument constructor
        // leaves clazz null.
        this.clazz = clazz == null ? getClass() : clazz;
    }

    /**
     * Initializes the object from the JSON object.
     * 
     * @param json - the collection of relevant elements
     * @see NotificationEvent#fromJson(JsonObject)
     */
    @Override
    public void fromJson(JsonObject json) {
        String clazz = Util.get(json, JsonData.CLASS.name());
        try {
            if (clazz != null) {
                // A missing CLASS element keeps whatever type the constructor set.
                this.clazz = Class.forName(clazz);
            }
        }
        catch (Exception exc) {
            // A name that cannot be loaded falls back to the alarm event type instead of keeping
            // the previous type.
            this.clazz = Events.AlarmEvent.class;
        }
    }

    /**
     * This method compares the saved DSC event type with that of the supplied
     * NotificationEvent. If both are DSC events, the event types are compared.
     * 
     * @return <b>true</b> if both objects are of the same class and have the
     * same saved event type
     * @see NotificationEvent#isAn(NotificationEvent)
     */
    @Override
    public boolean isAn(NotificationEvent event) {
        // Both triggers must be exactly the same class, which also makes the cast safe. Saved
        // types are compared by identity, so two triggers with no type count as equal.
        if (getClass() == event.getClass() && clazz == ((DscEvent) event).clazz) {
            return true;
        }
        return false;
    }

    /**
     * If this event is a DSC event, return the result of testing the event type
     * to test if the event is a class of the saved DSC event type. Otherwise,
     * this object's class is compared to the event's class.
     * 
     * @param event - the data object to test
     * @return the result of the test
     */
    @Override
    public boolean isTriggered(final Object event) {
        if (event == null)
            return false;
        if (event instanceof Events.Event) {
            // A trigger with no saved type never fires on a DSC event. isInstance also matches
            // subclasses of the saved type.
            return clazz == null ? false : clazz.isInstance(event);
        }
        else {
            // Non-DSC objects need an exact class match, so an instance of a subclass does not
            // fire.
            return getClass().equals(event.getClass());
        }
    }

    @Override
    public DscEvent newInstance() throws IllegalAccessException, InstantiationException, CloneNotSupportedException {
        // Needs an accessible no-argument constructor. Only clazz is carried over, so subclass
        // fields such as zones keep their constructor values.
        DscEvent result = getClass().newInstance();
        result.clazz = clazz;
        return result;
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
        JsonObject result = new JsonObject();
        // TYPE holds the trigger class and CLASS holds the DSC event type it listens for.
        result.addProperty(JsonData.TYPE.name(), getClass().getName());
        // CLASS is left out when no type is set, so a later fromJson keeps the type the
        // constructor set.
        if (clazz != null) {
            result.addProperty(JsonData.CLASS.name(), clazz.getName());
        }
        return result;
    }

    /**
     * Returns the event type as a string.
     * 
     * @return - the string to display
     */
    @Override
    public String toString() {
        return (clazz == null ? "not found" : clazz.getSimpleName());
    }

}
