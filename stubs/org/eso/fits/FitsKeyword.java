package org.eso.fits;

import nom.tam.fits.HeaderCard;

/**
 * Replacement for ESO jfits' org.eso.fits.FitsKeyword: one header card. getString gives the
 * value as written (string values without quotes); commentary cards (HISTORY, COMMENT) have
 * no value and carry their text as comment.
 */
public class FitsKeyword
{
	private String name;
	private String value;
	private String comment;

	FitsKeyword(HeaderCard card)
	{
		name = card.getKey();
		value = card.getValue();
		comment = card.getComment();
	}

	public String getName()
	{
		return name;
	}

	public String getString()
	{
		return value;
	}

	public int getInt()
	{
		return (int) Double.parseDouble(value.trim());
	}

	public double getReal()
	{
		return Double.parseDouble(value.trim().replace('D', 'E'));
	}

	public String getComment()
	{
		return comment;
	}
}
