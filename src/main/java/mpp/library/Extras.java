package mpp.library;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The properties of a Datastore element, kept as a JSON object keyed by property name.
 */
public class Extras
{
	private final JsonObject json;

	public Extras(JsonObject json)
	{
		this.json = json;
	}

	/**
	 * @return the property's value, a String for a JSON primitive, or null when absent
	 */
	public Object get(Enum<?> property)
	{
		JsonElement value = json.get(property.toString());
		if (value == null || value.isJsonNull())
			return null;
		return value.isJsonPrimitive() ? value.getAsString() : value;
	}

	public JsonObject toJsonObject()
	{
		return json;
	}

	@Override
	public String toString()
	{
		return json.toString();
	}
}
