/*
 * Wraps an int as a hash key: hashCode returns the value, and equals matches any IntKey holding
 * the same value.
 */
package unnamed;

public final class IntKey
{

	public IntKey()
	{
	}

	public IntKey(int value)
	{
		this.value = value;
	}

	public final int hashCode()
	{
		return value;
	}

	public final boolean equals(Object obj)
	{
		if (!(obj instanceof IntKey))
		{
			return false;
		}
		else if (((IntKey) obj).value == value)
		{
			return true;
		}
		return false;
	}

	public int value;

}
