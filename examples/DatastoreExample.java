// Example of mpp.library.Datastore with Extras: a store of contacts saved to a JSON file.
//
// java -cp target/dscserver.jar examples/DatastoreExample.java [file]   (default: contacts.json in the temp folder)

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import mpp.library.Datastore;
import mpp.library.Extras;

/**
 * Keeps contacts in a Datastore whose elements carry their fields as Extras JSON, persisted
 * through one JSON file that load and save read and write. main starts from a deleted file, adds
 * three contacts, lists them, then replaces one and removes another by name. It then opens a
 * second Contacts on the same file and prints what that store sees, along with the raw file.
 */
public class DatastoreExample
{
	enum Property
	{
		name, phone, city
	}

	static class Contact extends Datastore<Contact, String>.ExtrasElement
	{
		Contact(Contacts store, JsonObject json)
		{
			// A qualified superclass constructor call: ExtrasElement is an inner class of
			// Datastore, so the given store becomes the enclosing instance of this element.
			store.super(new Extras(json));
		}

		@Override
		public String getId()
		{
			// The name is the id, so update and remove address contacts by name; Extras.get gives
			// a String for a JSON primitive and null when the name is absent.
			return (String) getExtras().get(Property.name);
		}
	}

	static class Contacts extends Datastore<Contact, String>
	{
		private final Path file;

		Contacts(Path file)
		{
			super("contacts");
			this.file = file;
		}

		Contact contact(String name, String phone, String city)
		{
			JsonObject json = new JsonObject();
			json.addProperty(Property.name.name(), name);
			json.addProperty(Property.phone.name(), phone);
			// Cid has no city, so the property is left out and Extras.get(Property.city) returns
			// null for him.
			if (city != null)
				json.addProperty(Property.city.name(), city);
			return new Contact(this, json);
		}

		@Override
		protected Contact fromJson(JsonObject object)
		{
			return new Contact(this, object);
		}

		@Override
		protected String load(String store)
		{
			try
			{
				return Files.exists(file) ? Files.readString(file) : null;
			}
			catch (Exception exc)
			{
				return null;
			}
		}

		@Override
		protected void save(JsonArray json, String store)
		{
			try
			{
				// Writes the whole array each time, replacing the file's previous content; a
				// failure is only printed.
				Files.writeString(file, json.toString());
			}
			catch (Exception exc)
			{
				System.out.println("Cannot save " + store + ": " + exc);
			}
		}
	}

	static void list(String title, Contacts contacts)
	{
		System.out.println(title);
		for (Contact contact : contacts.getElements(new Contact[0], Property.city))
			System.out.println("  " + contact);
	}

	public static void main(String[] args) throws Exception
	{
		Path file = args.length > 0 ? Paths.get(args[0]) : Paths.get(System.getProperty("java.io.tmpdir"), "contacts.json");
		// Deleting first makes each run start from an empty file.
		Files.deleteIfExists(file);
		Contacts contacts = new Contacts(file);
		contacts.addElement(contacts.contact("Ann", "555-0101", "Oslo"));
		contacts.addElement(contacts.contact("Bob", "555-0102", "Bergen"));
		contacts.addElement(contacts.contact("Cid", "555-0103", null));
		list("Sorted by city (no city last):", contacts);

		contacts.update(contacts.contact("Bob", "555-0199", "Alta"));
		contacts.remove("Cid");
		list("After updating Bob and removing Cid:", contacts);

		// Nothing is added to this store, so the size and Bob it prints come from what the first
		// store left behind.
		Contacts sameName = new Contacts(file);
		System.out.println("A second store named contacts sees " + sameName.size() + " contacts, Bob: " + sameName.get("Bob"));
		System.out.println("Saved in " + file + ": " + Files.readString(file));
	}
}
