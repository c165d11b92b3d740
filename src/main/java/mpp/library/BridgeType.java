/*
 * Lists the kinds of device that can be bridged, each carrying a suffix that toChoice appends to
 * the constant name to make a display label. The static arrays group kinds for different pickers,
 * and getChoices turns one group into labels in the same order. isIn tests whether a kind belongs
 * to a given group.
 */
package mpp.library;

public enum BridgeType
{
	/**
	 * Each description is a suffix, not a full label: Motion becomes "Motion - on indicates
	 * motion", and an empty one such as ColorBulb leaves just "ColorBulb".
	 */
	Motion(" - on indicates motion"),
	Contact(" - on indicates open"),
	Inverted(" - on indicates closed"),
	Outlet(" - wall or power cord"),
	Switch(" - wall or other switch"),
	Smoke(" - Sensor"),
	Carbon(" - Monoxide sensor"),
	Status(" - Indicator"),
	ContactZone(" Security - door/window zone"),
	MotionZone(" Security - motion"),
	Partition(" Security - partition"),
	ColorTemperatureBulb(""),
	ColorBulb(""),
	TemperatureBulb(""),
	DimmingBulb(" - by percent"),
	Dimmer(" - by percent"),
	Control(" - analog controller"),
	CelsiusCoolingThermostat(" - controller"),
	FahrenheitCoolingThermostat(" - controller"),
	CelsiusHeatingThermostat(" - controller"),
	FahrenheitHeatingThermostat(" - controller"),
	Bulb(" - non-dimming bulb"),
	Analog(""),
	Humidity(" - relative humidity"),
	Celsius(" - temperature sensor"),
	Fahrenheit(" - temperature sensor"),
	WemoInsight(" - power meter"),
	WemoMaker(" - sensor + switch"),
	Lock(" - lock/unlock controller"),
	Door(" - open/close device"),
	Event(" - start/activate (trigger) event by name"),
	None(" - not bridgeable");

	/**
	 * A kind may sit in several groups; Inverted appears in Sensors, Analogs, Controls and
	 * Switches.
	 */
	public static BridgeType[]
			Sensors = new BridgeType[]{Inverted, Contact, Motion, Smoke, Carbon};
	public static BridgeType[]
			Analogs = new BridgeType[]{Inverted, Contact, Motion, Smoke, Carbon, Celsius, Fahrenheit,
			Humidity};
	public static BridgeType[] Controls = new BridgeType[]{Control, Inverted, Contact, Motion,
			Smoke, Carbon, Celsius, Fahrenheit, Humidity, CelsiusCoolingThermostat,
			FahrenheitCoolingThermostat, CelsiusHeatingThermostat, FahrenheitHeatingThermostat};
	public static BridgeType[] Zones = new BridgeType[]{ContactZone, MotionZone};
	public static BridgeType[] Switches = new BridgeType[]{Switch, Outlet, Status, Inverted};
	public static BridgeType[] ColorTemperature = new BridgeType[]{ColorBulb, TemperatureBulb};

	private String description;

	private BridgeType(String description)
	{
		this.description = description;
	}

	public String toChoice()
	{
		return toString() + description;
	}

	/**
	 * Compares by identity, which is exact for enum constants; with no types given it returns
	 * false.
	 */
	public static boolean isIn(BridgeType type, BridgeType... types)
	{
		for (BridgeType t : types) {
			if (type == t) return true;
		}
		return false;
	}

	public static String[] getChoices(BridgeType[] choices) {
		// The labels keep the input's order and length, so an index chosen from them maps back to
		// the same index in the group.
		String[] stringChoices = new String[choices.length];
		for (int i = 0; i < choices.length; i++) {
			stringChoices[i] = choices[i].toChoice();
 		}
		return stringChoices;
	}

}
