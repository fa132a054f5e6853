package util;

import com.telrevia.iris.CRSDocument;

/**
 * The id of an IRIS table: its kind and its number.
 */
public class IrisID
{
	public String kind;
	public long num;

	public IrisID(String kind, long num)
	{
		this.kind = kind;
		this.num = num;
	}

	public static IrisID makeID(CRSDocument.CRS crs)
	{
		return new IrisID("CRS", Long.parseLong(crs.getHeader().getId().trim()));
	}

	/** The number without leading zeros, e.g. "1234" for CRS 0000001234. */
	public String justNumAsString()
	{
		return "" + num;
	}
}
