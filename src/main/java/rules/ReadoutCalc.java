package rules;

import com.telrevia.iris.CRSDocument;


import model.ReadoutData;
import model.ReadoutData.Region;

import util.Constants;

/**
 * Turns CCD readout specs into the readout the camera electronics do: the row bands of the
 * windows, merged where they touch or overlap, and the crop table for the columns.
 */
public class ReadoutCalc
{
	/**
	 * The readout of one CRS. Throws when a window lies outside the CCD or ends before it starts;
	 * mirrored reads the rows from the far end of the CCD.
	 */
	public static ReadoutData processSingleCRS(CRSDocument.CRS crs, boolean mirrored) throws Exception
	{
		ReadoutData data = new ReadoutData();
		data.specSum = crs.getHeader().getSpectral().intValue();
		data.spatSum = crs.getHeader().getSpatial().intValue();
		addWindows(data, crs, mirrored);
		return data;
	}

	/** NUV and SJI share one CCD and are read together; their summing must agree. */
	public static ReadoutData processCombo(CRSDocument.CRS nuv, CRSDocument.CRS sji) throws Exception
	{
		ReadoutData data = processSingleCRS(nuv, false);
		if (data.specSum != sji.getHeader().getSpectral().intValue() || data.spatSum != sji.getHeader().getSpatial().intValue())
		{
			throw new Exception("NUV CRS " + nuv.getHeader().getId() + " and SJI CRS " + sji.getHeader().getId() + " have different summing");
		}
		addWindows(data, sji, false);
		return data;
	}

	private static void addWindows(ReadoutData data, CRSDocument.CRS crs, boolean mirrored) throws Exception
	{
		int halfcols = Constants.ccdcols / 2;
		for (CRSDocument.CRS.Data w : crs.getDataArray())
		{
			int startRow = w.getStartRow().intValue();
			int endRow = w.getEndRow().intValue();
			int startCol = w.getStartCol().intValue();
			int endCol = w.getEndCol().intValue();
			if (startRow < 1 || endRow > Constants.ccdrows || startRow > endRow || startCol < 1 || endCol > Constants.ccdcols || startCol > endCol)
			{
				throw new Exception("CRS " + crs.getHeader().getId() + " window rows " + startRow + "-" + endRow + ", cols " + startCol + "-" + endCol + " is not on the CCD");
			}
			if (mirrored)
			{
				int s = Constants.ccdrows + 1 - endRow;
				endRow = Constants.ccdrows + 1 - startRow;
				startRow = s;
			}
			addRows(data, startRow, endRow);

			// each window is a take run, with a skip run before it unless it starts at the edge
			if (startCol <= halfcols)
			{
				data.cropstat.leftTakes++;
				if (startCol > 1) data.cropstat.leftSkips++;
			}
			if (endCol > halfcols)
			{
				data.cropstat.rightTakes++;
				if (endCol < Constants.ccdcols) data.cropstat.rightSkips++;
			}
		}
	}

	private static void addRows(ReadoutData data, int startRow, int endRow)
	{
		Region merged = new Region(startRow, endRow);
		for (Region r : data.regions.toArray(new Region[0]))
		{
			if (r.endRow + 1 >= merged.startRow && r.startRow - 1 <= merged.endRow)
			{
				merged = new Region(Math.min(r.startRow, merged.startRow), Math.max(r.endRow, merged.endRow));
				data.regions.remove(r);
			}
		}
		data.regions.add(merged);
	}
}
