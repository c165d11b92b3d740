/*
 * Tests Datastore through Items, whose load and save read and write the static files map instead
 * of disk. A store therefore sees whatever JSON array the test last put under its file name. Item
 * keeps its JSON in Extras, takes its id from there, and throws when there is none. The tests
 * cover saving and loading back, skipping bad records, one element per id, sharing between stores
 * of one name, and sorting by a property. The map is shared by all tests, and each test uses its
 * own file names.
 */
package mpp.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class DatastoreTest
{
	enum Property
	{
		id, city
	}

	/** The saved arrays, by file name, standing in for files. */
	static final Map<String, String> files = new HashMap<String, String>();

	static class Item extends Datastore<Item, String>.ExtrasElement
	{
		/**
		 * A record without an id fails here, and the loading test below requires such records to
		 * be left out.
		 */
		Item(Items store, JsonObject json)
		{
			// Qualified superclass call: the inner ExtrasElement is created for this store.
			store.super(new Extras(json));
			if (getId() == null)
				throw new IllegalArgumentException("no id in " + json);
		}

		@Override
		public String getId()
		{
			return (String) getExtras().get(Property.id);
		}
	}

	static class Items extends Datastore<Item, String>
	{
		final String file;

		Items(String store, String file)
		{
			super(store);
			this.file = file;
		}

		/**
		 * A null city leaves the key out altogether, as the saved array {"id":"2"} below shows.
		 */
		Item item(String id, String city)
		{
			JsonObject json = new JsonObject();
			json.addProperty(Property.id.name(), id);
			if (city != null)
				json.addProperty(Property.city.name(), city);
			return new Item(this, json);
		}

		@Override
		protected Item fromJson(JsonObject object)
		{
			return new Item(this, object);
		}

		@Override
		protected String load(String store)
		{
			return files.get(file);
		}

		@Override
		protected void save(JsonArray json, String store)
		{
			files.put(file, json.toString());
		}
	}

	/**
	 * Ids joined with commas, in array order.
	 */
	static String ids(Item[] items)
	{
		return String.join(",", Arrays.stream(items).map(Item::getId).toArray(String[]::new));
	}

	@Test
	void savedElementsLoadBackAndABadRecordIsSkipped()
	{
		Items items = new Items("saved", "a.json");
		items.addElement(items.item("1", "Oslo"));
		items.addElement(items.item("2", null));
		// The whole array is saved after each add, in the order the elements were added.
		assertEquals("[{\"id\":\"1\",\"city\":\"Oslo\"},{\"id\":\"2\"}]", files.get("a.json"));
		Items loaded = new Items("loaded", "a.json");
		assertEquals("Oslo", loaded.get("1").getExtras().get(Property.city));
		assertTrue(loaded.has("2"));
		// After the file changes, reload replaces the elements, so only 9 is left.
		files.put("a.json", "[{\"id\":\"9\"}]");
		loaded.reload();
		assertEquals("9", ids(loaded.getElements(new Item[0])));

		// The record without an id throws in Item, and 7 is not an object; both are skipped, and 1
		// and 3 are kept.
		files.put("b.json", "[{\"id\":\"1\"},{\"city\":\"Nowhere\"},7,{\"id\":\"3\"}]");
		assertEquals("1,3", ids(new Items("partly", "b.json").getElements(new Item[0])));
	}

	@Test
	void anIdIsKeptOnceAndStoresOfOneNameShareTheirElements()
	{
		Items items = new Items("shared", "c.json");
		// Both stores are named "shared", so an element added through one is seen through the
		// other.
		Items same = new Items("shared", "c.json");
		items.addElement(items.item("1", "Oslo"));
		// A second add with the same id replaces the first, so the size stays 1 and Bergen wins.
		items.addElement(items.item("1", "Bergen"));
		assertEquals(1, same.size());
		assertEquals("Bergen", same.get("1").getExtras().get(Property.city));
		// update returns false for an id not yet held, yet the element is still stored, as the
		// saved array at the end shows.
		assertTrue(same.update(same.item("1", "Alta")));
		assertFalse(same.update(same.item("2", "Roma")));
		assertEquals("Alta", items.get("1").getExtras().get(Property.city));
		// remove is true only once; the second store finds the id already gone.
		assertTrue(items.remove("1"));
		assertFalse(same.remove("1"));
		assertNull(same.get("1"));
		assertEquals("[{\"id\":\"2\",\"city\":\"Roma\"}]", files.get("c.json"));
	}

	@Test
	void sortedByAPropertyWithMissingValuesLast()
	{
		Items items = new Items("sorted", "d.json");
		items.addElement(items.item("1", null));
		items.addElement(items.item("2", "Oslo"));
		items.addElement(items.item("3", "Bergen"));
		// Bergen, then Oslo, then the element with no city at all.
		assertEquals("3,2,1", ids(items.getElements(new Item[0], Property.city)));
	}
}
