/*
 * Keeps a list of elements with ids, loaded once per store name from a JSON array string and
 * written back as a JSON array after every change. Subclasses supply load, save and fromJson.
 * getStore lazily fetches or builds the shared Elements list. Each mutator locks that list, drops
 * any element with the same id, then calls saveElements, which serializes a snapshot and calls
 * onSaved.
 */
package mpp.library;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Datastore<E extends Datastore.IElement<I>, I>
{

	public static interface IElement<I>
	{
		int compare(IElement<I> rhs, Enum<?> property);

		I getId();

		boolean is(I id);

		JsonElement toJson();
	}

	public abstract class ExtrasElement implements IElement<I>
	{
		private final Extras extras;

		public ExtrasElement(Extras extras)
		{
			this.extras = extras;
		}

		@Override
		public int compare(IElement<I> rhs, Enum<?> property)
		{
			// Elements order by the string form of the chosen Extras value, so "10" sorts before
			// "9"; one missing the value sorts after one that has it, and an rhs that is not an
			// ExtrasElement makes this one sort first.
			if (rhs instanceof Datastore.ExtrasElement) {
				Object o = getExtras().get(property);
				Object p = ((ExtrasElement) rhs).getExtras().get(property);
				if (o == null) return (p == null ? 0 : 1);
				if (p == null) return -1;
				return o.toString().compareTo(p.toString());
			}
			return -1;
		}

		public final Extras getExtras()
		{
			return extras;
		}

		public abstract I getId();

		public final boolean is(I id) {return getId().equals(id);}

		@Override
		public final JsonObject toJson()
		{
			return extras.toJsonObject();
		}

		@Override
		public String toString()
		{
			return extras.toString();
		}

	}

	// Element lists shared by store name across all instances
	private static final Map<String, Object> stores = new HashMap<String, Object>();

	private Datastore<E, I>.Elements elements;

	private class Elements
	{
		private List<E> elements = new CopyOnWriteArrayList<E>();

		@SuppressWarnings("unused")
		public synchronized boolean add(E element)
		{
			return elements.add(element);
		}

		public void clear()
		{
			elements.clear();
		}

		public List<E> get()
		{
			return elements;
		}

		@SuppressWarnings("unused")
		public synchronized boolean remove(E element)
		{
			return elements.remove(element);
		}

		public int size()
		{
			return elements.size();
		}

	}

	private final String store;

	public Datastore(String store)
	{
		this.store = store;
	}

	@SuppressWarnings("unused")
	public boolean addElement(E element)
	{
		// Removing the first element with the same id before adding makes a re-add replace rather
		// than duplicate; the result is that of the add, not whether one was replaced.
		synchronized (getStore()) {
			doRemove(element.getId());
			boolean result = getStore().add(element);
			saveElements();
			return result;
		}
	}

	public void clear()
	{
		synchronized (getStore()) {
			getStore().clear();
			saveElements();
		}
	}

	@SuppressWarnings("all")
	private boolean doRemove(I id)
	{
		synchronized (getStore()) {
			for (E e : getElements()) {
				if (e.is(id)) {
					getStore().remove(e);
					return true;
				}
			}
			return false;
		}
	}

	protected abstract E fromJson(JsonObject object) throws Exception;

	@SuppressWarnings("unused")
	public E get(I id)
	{
		for (E e : getElements()) {
			if (e.is(id)) return e;
		}
		return null;
	}

	public List<E> getElements()
	{
		// Returns a copy, so callers may change it without touching the store.
		ArrayList<E> result = new ArrayList<E>();
		result.addAll(getStore().get());
		return result;
	}

	public E[] getElements(E[] target)
	{
		return getStore().get().toArray(target);
	}

	public E[] getElements(E[] target, final Enum<?> sortProperty)
	{
		// Sorting works on the array from toArray, leaving the stored list's order unchanged.
		E[] result = getStore().get().toArray(target);
		Arrays.sort(result, new Comparator<E>()
		{
			@Override
			public int compare(E lhs, E rhs)
			{
				return lhs.compare(rhs, sortProperty);
			}
		});
		return result;
	}

	private static final JsonParser parser = new JsonParser();

	@SuppressWarnings("all")
	private Elements getStore()
	{
		// Every instance built with the same store name shares one Elements list, and only the
		// first to reach it calls load, until reload drops it.
		if (elements == null) {
			synchronized (stores) {
				elements = (Elements) stores.get(store);
				if (elements == null) {
					elements = new Elements();
					String s = load(store);
					if (s != null) {
						try {
							JsonArray db = parser.parse(s).getAsJsonArray();
							for (JsonElement e : db) {
								try {
									// An element that fails to parse is logged and skipped while
									// the rest still load; if the whole string fails to parse, the
									// list keeps whatever was already added.
									elements.add(fromJson(e.getAsJsonObject()));
								} catch (Throwable t) {
									Util.Log.wtf(Util.getLogClass(this), "load of "
											+ e, t);
								}
							}
						} catch (Throwable t) {
							Util.Log.wtf(Util.getLogClass(this), "load from " + s, t);
						}
					}
				}
				stores.put(store, elements);
			}
		}
		return elements;
	}

	public boolean has(I id)
	{
		for (E e : getElements()) {
			if (e.is(id)) return true;
		}
		return false;
	}

	protected boolean hasId(I id, I[] ids)
	{
		for (I i : ids) {
			if (i.equals(id)) {
				return true;
			}
		}
		return false;
	}

	protected abstract String load(String store);

	@SuppressWarnings({"all"})
	public void onSaved()
	{

	}

	public void reload()
	{
		// Dropping the shared list makes the next getStore call load again
		synchronized (stores) {
			// Only this instance forgets its cached list; other instances with the same store name
			// keep the old list.
			stores.remove(store);
		}
		elements = null;
	}

	public boolean remove(E remove)
	{
		return remove(remove.getId());
	}

	public boolean remove(I id)
	{
		synchronized (getStore()) {
			// Saves even when nothing matched the id.
			boolean result = doRemove(id);
			saveElements();
			return result;
		}
	}

	protected abstract void save(JsonArray json, String store);

	private void saveElements()
	{
		synchronized (getStore()) {
			JsonArray json = new JsonArray();
			for (E e : getElements()) {
				try {
					// An element whose toJson throws is logged and left out of the saved array, so
					// it is missing from the next load.
					json.add(e.toJson());
				} catch (Exception ex) {
					Util.Log.wtf(Util.getLogClass(this), "save " + e + " toJson", ex);
				}
			}
			save(json, store);
			onSaved();
		}
	}

	public int size()
	{
		return getStore().size();
	}

	@SuppressWarnings("unused")
	public boolean update(E element)
	{
		synchronized (getStore()) {
			// Unlike addElement, the result tells whether an element with that id was replaced.
			boolean result = doRemove(element.getId());
			getStore().add(element);
			saveElements();
			return result;
		}
	}

}
