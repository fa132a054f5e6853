/*
 * Walks a directory tree of level-1 FITS files and compares the TOTVALS header count with a value
 * count computed from fixed image dimensions divided by the summing factors. goRecurse visits each
 * sji, nuv or fuv file, and analyzeFitsFile adds to the three running totals held in the instance.
 * printStats reports the totals and their ratio. It runs at the end of every goRecurse call as
 * well as from main, so partial totals print once per directory.
 */
package com.telrevia.fitsutil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.eso.fits.FitsException;
import org.eso.fits.FitsFile;

public class ExploreIRISReadoutRatio
{
	public static final int  HDU_USE = 0;
	private long runningTotActualVals = 0;
	private long runningLev15Vals = 0;
	private long totImagesRead = 0;

	public static void main(String[] args)
	{
		Date begin = new Date();
		ExploreIRISReadoutRatio symh = new ExploreIRISReadoutRatio();
		symh.goRecurse("/irisa/data/level1/2017/");
		symh.printStats();
		Date end = new Date();
		System.out.println("took "+(end.getTime() - begin.getTime())+" millis");
	}

	private void printStats()
	{
		System.out.println("\n\n\nRead "+this.totImagesRead+" L1 images");		
		System.out.println("total actual vals: "+this.runningTotActualVals);
		System.out.println("total 1p5 vals:    "+this.runningLev15Vals);
		// When both totals are zero, the ratio is NaN.
		double memRatio = (1.0 * this.runningLev15Vals)/this.runningTotActualVals;
		System.out.println("memory ratio (without BITPIX considerations, just pixel numbers) : "+memRatio);
	}

	private void goRecurse(String path)
	{
		File dir = new File(path);
		File[] files = dir.listFiles();
		if(files == null)
			return;
		for(File f : files)
		{
			if(f.isDirectory())
			{
				goRecurse(f.getAbsolutePath());
			}
			else
			{				
				if(f.getName().endsWith("sji.fits") || f.getName().endsWith("nuv.fits") || f.getName().endsWith("fuv.fits"))
				{
					try					
					{
						analyzeFitsFile(f);						
					}
					catch (IOException e)
					{e.printStackTrace();}
					catch (FitsException e)
					{e.printStackTrace();}
				}
			}
		}//files
		// Runs once per directory visited, including empty ones.
		printStats();		
	}

	private void analyzeFitsFile(File f) throws IOException, FitsException
	{
		FitsFile ff = new FitsFile(f);
		try
		{
		Map<String,String> headerMap = BasicFits.getHeader(ff);
		String inst = headerMap.get("INSTRUME");
		
		// Prints every 500th counted image, including the first. Images that are skipped do not
		// advance the count.
		boolean printThis = (this.totImagesRead % 500 == 0);
		
		// A missing or non-numeric keyword makes parseInt throw NumberFormatException.
		int sumSpec = Integer.parseInt(headerMap.get("SUMSPTRL"));
		int sumSpat = Integer.parseInt(headerMap.get("SUMSPAT"));
		int totVals = Integer.parseInt(headerMap.get("TOTVALS"));
		if(printThis)
			System.out.println("for "+f.getAbsolutePath()+" got "+inst+" - "+sumSpec+" - "+sumSpat);
		int nAxis1 = 2072;
		int nAxis2 = 1096;
		
		if(inst.equals("NUV") || inst.equals("SJI"))
			nAxis1 = 2072;
		else if (inst.equals("FUV"))
			nAxis1 = 4144;
		else
		{
			System.out.println("unrecognized image type "+inst);
			return;
		}

		// Integer arithmetic: FUV with both sums 2 gives 4144*1096 = 4,541,824, divided by 4,
		// which is 1,135,456.
		int lev1p5Vals = (nAxis1 * nAxis2) / (sumSpec * sumSpat);
		if(printThis)
			System.out.println("got totvals/1p5 vals of "+totVals+" - "+lev1p5Vals);
		this.runningTotActualVals += totVals;
		this.runningLev15Vals += lev1p5Vals;
		totImagesRead++;
		}
		finally
		{
			// Also runs on the early return for unrecognized instruments.
			ff.closeFile();
		}
	}
}
