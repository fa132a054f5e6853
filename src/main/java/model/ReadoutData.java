package model;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import util.Constants;

/**
 * How one readout reads a CCD: the row bands read (presummed CCD rows, 1-based, inclusive,
 * not overlapping), the summing, and the crop table that cuts the columns.
 */
public class ReadoutData
{
	public SortedSet<Region> regions = new TreeSet<Region>();
	public int specSum = 1;
	public int spatSum = 1;
	public CropTableStats cropstat = new CropTableStats();

	public static class Region implements Comparable<Region>
	{
		public int startRow;
		public int endRow;

		public Region(int startRow, int endRow)
		{
			this.startRow = startRow;
			this.endRow = endRow;
		}

		public int compareTo(Region o)
		{
			if (startRow != o.startRow)
				return startRow - o.startRow;
			return endRow - o.endRow;
		}

		public boolean equals(Object o)
		{
			return (o instanceof Region) && compareTo((Region) o) == 0;
		}

		public int hashCode()
		{
			return startRow * 10000 + endRow;
		}
	}

	/** Entries of the crop table: skip and take runs on the left and right halves of the rows. */
	public static class CropTableStats
	{
		public int leftSkips;
		public int rightSkips;
		public int leftTakes;
		public int rightTakes;

		public boolean equals(Object o)
		{
			if (!(o instanceof CropTableStats))
				return false;
			CropTableStats c = (CropTableStats) o;
			return leftSkips == c.leftSkips && rightSkips == c.rightSkips && leftTakes == c.leftTakes && rightTakes == c.rightTakes;
		}

		public int hashCode()
		{
			return leftSkips + 31 * (rightSkips + 31 * (leftTakes + 31 * rightTakes));
		}

		public String toString()
		{
			return "left skips " + leftSkips + ", left takes " + leftTakes + ", right skips " + rightSkips + ", right takes " + rightTakes;
		}
	}

	/** The row bands not read, which the readout skips over, with the same summing. */
	public ReadoutData mirrorImage()
	{
		ReadoutData mirror = new ReadoutData();
		mirror.specSum = specSum;
		mirror.spatSum = spatSum;
		int next = 1;
		Iterator<Region> it = regions.iterator();
		while (it.hasNext())
		{
			Region r = it.next();
			if (r.startRow > next)
				mirror.regions.add(new Region(next, r.startRow - 1));
			next = Math.max(next, r.endRow + 1);
		}
		if (next <= Constants.ccdrows)
			mirror.regions.add(new Region(next, Constants.ccdrows));
		return mirror;
	}

	public int getPresummedRows()
	{
		int rows = 0;
		for (Region r : regions)
			rows += r.endRow - r.startRow + 1;
		return rows;
	}

	/** Rows after spectral summing; a band's rows that do not fill a whole sum are not read. */
	public int getPostsummedRows()
	{
		int rows = 0;
		for (Region r : regions)
			rows += (r.endRow - r.startRow + 1) / specSum;
		return rows;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof ReadoutData))
			return false;
		ReadoutData d = (ReadoutData) o;
		return specSum == d.specSum && spatSum == d.spatSum && regions.equals(d.regions) && cropstat.equals(d.cropstat);
	}

	public int hashCode()
	{
		return regions.hashCode() + 31 * (specSum + 31 * spatSum);
	}
}
