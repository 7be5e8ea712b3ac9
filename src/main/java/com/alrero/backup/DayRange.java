package com.alrero.backup;

/**
 * A numbered choice of a combo box (a day, an hour, a count...): an int value and the text shown
 * for it, which is the number itself unless a label is given.
 */
public final class DayRange
{
	private final int value;
	private String label;

	public DayRange(int value)
	{
		this(value, String.valueOf(value));
	}

	public DayRange(int value, String label)
	{
		this.value = value;
		this.label = label;
	}

	public final int getValue()
	{
		return value;
	}

	/** Same as getValue: the number of days, items... the choice stands for. */
	public final int getDays()
	{
		return value;
	}

	public final void setLabel(String label)
	{
		this.label = label;
	}

	@Override
	public final String toString()
	{
		return label;
	}

	/** Choices from..to (both included); with twoDigits values below 10 show a leading zero. */
	public static DayRange[] createRange(int from, int to, boolean twoDigits)
	{
		DayRange[] range = new DayRange[Math.max(0, to - from + 1)];
		for (int i = 0; i < range.length; i++)
		{
			int v = from + i;
			range[i] = new DayRange(v, twoDigits && v >= 0 && v < 10 ? "0" + v : String.valueOf(v));
		}
		return range;
	}

	public static DayRange[] createRange(int from, int to)
	{
		return createRange(from, to, false);
	}

	public static DayRange[] buildRange(int from, int to, boolean twoDigits)
	{
		return createRange(from, to, twoDigits);
	}

	public static DayRange[] range(int from, int to)
	{
		return createRange(from, to, false);
	}

	/** Index of the choice holding value, or -1. */
	public static int indexOf(DayRange[] items, int value)
	{
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].value == value)
			{
				return i;
			}
		}
		return -1;
	}

	public static int indexOfValue(DayRange[] items, int value)
	{
		return indexOf(items, value);
	}

	public static int findByValue(DayRange[] items, int value)
	{
		return indexOf(items, value);
	}

	public static int findByDays(DayRange[] items, int days)
	{
		return indexOf(items, days);
	}
}
