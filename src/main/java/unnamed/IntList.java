/*
 * Keeps ints in the order they are added, in an array that doubles whenever it fills; count is how
 * many are kept.
 */
package unnamed;

/**
 * Growing list of ints.
 */
public final class IntList {
	public int count;
	private int[] values;

	public IntList(int capacity) {
		// A capacity of zero or less still gets one slot, so the doubling in add always grows the
		// array.
		values = new int[capacity > 0 ? capacity : 1];
	}

	public final void add(int value) {
		if (count == values.length) {
			int[] grown = new int[values.length * 2];
			System.arraycopy(values, 0, grown, 0, count);
			values = grown;
		}
		values[count++] = value;
	}

	public final int get(int index) {
		return values[index];
	}
}
