/*
 * Finds FITS files whose first header cannot be read and prints rm commands for them. scanDir
 * tries tryHeaderExtract on each FITS file in a directory, and queues "rm path" when any exception
 * occurs. It then recurses into subdirectories before printing its own queue, so nested results
 * appear first. Nothing is deleted.
 */
package com.telrevia.fitsutil;

import com.telrevia.hcriris.FitsFilter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.eso.fits.FitsException;
import org.eso.fits.FitsFile;
import org.eso.fits.FitsHDUnit;
import org.eso.fits.FitsHeader;
import org.eso.fits.FitsKeyword;

public class FindCorruptFits
{
	public static final int  HDU_USE = 0;

	public static void main(String[] args)
	{
		scanDir("/cache/sdo/AIA/lev1p5/2023/04/13/H1100");
	}
	
	public static void scanDir(String path)
	{
		File[] fits = new File(path).listFiles(new FitsFilter());
		if(fits == null)
		{
			System.err.println("cannot list "+path);
			return;
		}
		List<String> rmCmds = new ArrayList<String>();
		for(File f : fits)
		{
			try
			{
				tryHeaderExtract(f);
				System.out.println("opened "+f.getAbsolutePath());
			}
			catch(Exception e)
			{
				System.err.println("error on "+f.getAbsolutePath());
				e.printStackTrace();
				rmCmds.add("rm "+f.getAbsolutePath());
			}			
		}
		
		//now recurse, continuing to get stragglers
		File[] checkDirs = new File(path).listFiles();
		// Subdirectories are found with a second, unfiltered listing.
		for(File d : checkDirs)
		{
			if(d.isDirectory())
			{
				scanDir(d.getAbsolutePath());
			}
		}
		
		for(String rm : rmCmds)
		{
			System.out.println(rm);
		}
	}

	/**
	 * Opening the file and walking all keywords of the first HDU is the readability test; any
	 * failure propagates to scanDir. The comment of each HISTORY keyword is printed.
	 */
	public static void tryHeaderExtract(File f) throws IOException, FitsException
	{
		FitsFile ff = new FitsFile(f);
		try
		{
		FitsHDUnit hdu = ff.getHDUnit(HDU_USE);
		FitsHeader hdr = hdu.getHeader();
		ListIterator itr = hdr.getKeywords();
		while(itr.hasNext())
		{
			FitsKeyword kw = (FitsKeyword)itr.next();
			if(kw.getName().equals("HISTORY"))
			{
				System.out.println(kw.getComment());
			}
		}
		}
		finally
		{
			ff.closeFile();
		}
	}

}
