package unnamed;

/**
 * First-in first-out list of objects. It grows past its starting capacity.
 */
public final class ItemList {
	public int count;
	private Object[] items;
	private int head;

	public ItemList(int capacity) {
		items = new Object[capacity > 0 ? capacity : 1];
	}

	public ItemList(Object[] rows) {
		this(rows.length);
		for (int i = 0; i < rows.length; i++) add(rows[i]);
	}

	public final void add(Object item) {
		if (head + count == items.length) {
			// Moves the live part to the front of a new array, twice as long when it is over half
			// full.
			Object[] grown = new Object[count * 2 > items.length ? items.length * 2 : items.length];
			System.arraycopy(items, head, grown, 0, count);
			items = grown;
			head = 0;
		}
		items[head + count] = item;
		count++;
	}

	/**
	 * Removes and returns the first element, or null when the list is empty.
	 */
	public final Object pop() {
		if (count == 0) return null;
		Object item = items[head];
		items[head++] = null;
		if (--count == 0) head = 0;
		return item;
	}

	public final Object get(int index) {
		return items[head + index];
	}

	public final void clear() {
		for (int i = 0; i < items.length; i++) items[i] = null;
		head = 0;
		count = 0;
	}
}
