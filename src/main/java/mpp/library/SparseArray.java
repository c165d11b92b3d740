package mpp.library;

import java.util.Arrays;

/**
 * Maps int keys to values, kept in ascending key order so that an index from indexOfValue can be
 * turned back into its key with keyAt.
 */
public class SparseArray<E>
{
	private int[] keys = new int[0];
	private Object[] values = new Object[0];

	/**
	 * @return the value for the key, or null when the key is absent
	 */
	@SuppressWarnings("unchecked")
	public E get(int key)
	{
		int index = Arrays.binarySearch(keys, key);
		return index < 0 ? null : (E) values[index];
	}

	/**
	 * @return the index of the first entry holding the value, or -1 when no entry holds it
	 */
	public int indexOfValue(E value)
	{
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] == null ? value == null : values[i].equals(value))
				return i;
		}
		return -1;
	}

	/**
	 * @return the key at the index, counting in ascending key order, or -1 for an index outside
	 *         the array, such as indexOfValue's -1: the classes of Commands and Events that have
	 *         no number (UnknownCommand, UnknownEvent, BadChecksumEvent) are built with -1
	 */
	public int keyAt(int index)
	{
		return index < 0 || index >= keys.length ? -1 : keys[index];
	}

	/**
	 * Adds the entry, or replaces the value of a key already present
	 */
	public synchronized void put(int key, E value)
	{
		int index = Arrays.binarySearch(keys, key);
		if (index >= 0)
		{
			values[index] = value;
			return;
		}
		index = -index - 1;
		int[] newKeys = new int[keys.length + 1];
		Object[] newValues = new Object[values.length + 1];
		System.arraycopy(keys, 0, newKeys, 0, index);
		System.arraycopy(values, 0, newValues, 0, index);
		newKeys[index] = key;
		newValues[index] = value;
		System.arraycopy(keys, index, newKeys, index + 1, keys.length - index);
		System.arraycopy(values, index, newValues, index + 1, values.length - index);
		keys = newKeys;
		values = newValues;
	}
}
