package org.eso.fits;

/**
 * Replacement for ESO jfits' org.eso.fits.FitsException (jfits is not served by Maven Central).
 * Thrown when a file cannot be read as FITS; the message is that of the nom-tam-fits error
 * it hands on.
 */
public class FitsException extends Exception
{
	public FitsException(String message)
	{
		super(message);
	}

	public FitsException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
