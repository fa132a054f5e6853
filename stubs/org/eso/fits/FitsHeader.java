package org.eso.fits;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.util.Cursor;

/**
 * Replacement for ESO jfits' org.eso.fits.FitsHeader: the keywords of one HDU in file order,
 * taken from the nom-tam-fits header (END is left out).
 */
public class FitsHeader
{
	private List<FitsKeyword> keywords = new ArrayList<FitsKeyword>();
	private Header header;

	FitsHeader(Header header)
	{
		this.header = header;
		Cursor<String, HeaderCard> c = header.iterator();
		while (c.hasNext())
		{
			HeaderCard card = c.next();
			if (card.getKey().equals("END"))
				continue;
			keywords.add(new FitsKeyword(card));
		}
	}

	public int getNoKeywords()
	{
		return keywords.size();
	}

	/** 1 for a primary or IMAGE unit, 2 for an ASCII TABLE, 3 for a BINTABLE, 0 otherwise. */
	public int getType()
	{
		String xt = header.getStringValue("XTENSION");
		if (xt == null || xt.trim().equals("IMAGE"))
			return 1;
		if (xt.trim().equals("TABLE"))
			return 2;
		if (xt.trim().equals("BINTABLE"))
			return 3;
		return 0;
	}

	/** Size in bytes of the unit's data, padded to whole FITS blocks. */
	public long getDataSize()
	{
		return header.getDataSize();
	}

	public ListIterator getKeywords()
	{
		return keywords.listIterator();
	}

	/** The first keyword of that name, or null. */
	public FitsKeyword getKeyword(String name)
	{
		for (FitsKeyword kw : keywords)
		{
			if (kw.getName().equals(name))
				return kw;
		}
		return null;
	}
}
