/*
 * Copies one line list's OBS and matching FRM tables from a source root into a destination root,
 * lowering every id by VERSION_OFFSET and negating the PZT B and C values. main takes the line
 * list and an obsdir range. doLinelist builds each obsdir name and calls transformObsDirectory.
 * That method skips sparse or finished dirs, points ClientFetch at the dir, rewrites each OBS file
 * and its FRM counterpart, then writes done.txt so reruns skip the dir.
 */
package timing.transform;

import com.telrevia.iris.FRAMELISTDocument;
import com.telrevia.iris.OBSDocument;

import fetching.ClientFetch;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;

import org.apache.xmlbeans.XmlException;

import util.SeqFilter;

// this rewrites metadata (OBS, FRM)
public class CreateBackwardsRasters34
{
	public static final String[] linelists = {"00","01","02","03","04"};
	
	/**
	 * Subtracted from obsids, frame ids and obsdir numbers. For example, obs3620010000 becomes
	 * obs3420010000.
	 */
	public static final long VERSION_OFFSET = 200000000;
	public static final String SOURCE_BASE = "/data1/iris_default_tables/7Apr2015/";
	public static final String DEST_BASE = "/data1/iris_default_tables/16Aug2022/";
	
	public static void main(String[] args)
	{
		int linelist = 1;
		int minDir = 0;
		int maxDir = 2000;
		
		// One argument sets the line list. Three set line list, minDir and maxDir, where maxDir is
		// exclusive. A parse failure prints a message and leaves the unparsed values at their
		// defaults of 1, 0 and 2000.
		if (args.length == 1 || args.length == 3)
		{
			try
			{
				linelist = Integer.parseInt(args[0]);
			}
			catch (Exception e)
			{
				System.err.println("provide an integer linelist argument");
			}
		}
		
		if (args.length == 3)
		{
			try
			{
				linelist = Integer.parseInt(args[0]);
				minDir = Integer.parseInt(args[1]);
				maxDir = Integer.parseInt(args[2]);
			}
			catch (Exception e)
			{
				System.err.println("provide an integer dir argument (1-2000)");
			}
		}
		
		try
		{
			// The name is discarded. If the local host cannot be resolved, the exception is caught
			// below and no directories are processed.
			InetAddress.getLocalHost().getHostName();
			CreateBackwardsRasters34 cloner = new CreateBackwardsRasters34();
			
			cloner.doLinelist(linelist, SOURCE_BASE, DEST_BASE, minDir, maxDir);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * An llIndex outside 0 to 4 throws ArrayIndexOutOfBoundsException before any work. Missing
	 * source obsdirs are reported and skipped.
	 */
	public void doLinelist(int llIndex, String srcRoot, String destRoot, int minDir, int maxDir) throws XmlException, IOException, InterruptedException
	{
		String srcBase = srcRoot + File.separator + linelists[llIndex];
		String destBase = destRoot + File.separator + linelists[llIndex];
		ClientFetch.setupOfflineBart(srcBase + "/other", srcBase + "/other", srcBase + "/other", srcBase + "/other");

		
		for (int curDir = minDir; curDir < maxDir; curDir++)
		{
			// With llIndex 1 and curDir 1, this gives 3600000000 + 20000000 + 10000 = 3620010000,
			// so the dir is "obs3620010000".
			long dirNum = 3600000000L;
			dirNum += 20000000*llIndex;
			dirNum += 10000*curDir;
			
			File d = new File(srcBase + File.separator + "obs" + dirNum);
			if (!d.exists())
			{
				System.out.println("skipping nonexistent source dir " + d.getAbsolutePath());
			}
			else
			{
				transformObsDirectory(srcBase, destBase, d.getName());
			}
		}
	}
	
	public void transformObsDirectory(String sourceBase, String destBase, String obsdirName) throws XmlException, IOException
	{
		long t1 = System.currentTimeMillis();
		
		File sourceDir = new File(sourceBase + File.separator + obsdirName);
		if (!sourceDir.exists())
		{
			System.err.println("problem with source dir " + sourceDir.getAbsolutePath());
			return;
		}
		
		String[] kids = sourceDir.list();
		// list returns null if the path is not a readable directory. Fewer than 10 entries are
		// treated as empty.
		if (kids == null || kids.length < 10)
		{
			System.out.println("skipping empty obsdir " + sourceDir.getAbsolutePath());
			return;
		}
		
		File db = new File(destBase);
		if (!db.exists()) db.mkdirs();
		
		String destObsdirName = decrementObsdirName(obsdirName);
		
		File destDir = new File(destBase + File.separator + destObsdirName);
		if (!destDir.exists()) destDir.mkdirs();
		
		
		ClientFetch.changeObsDirsOnly(sourceBase + File.separator + obsdirName);

		
		String filename = destDir.getAbsolutePath() + File.separator + "done.txt";
		File redoF = new File(filename);
		// done.txt is the completion marker. Its presence skips the dir, so deleting it forces a
		// redo.
		if (!redoF.exists())
		{
			// we are on offlineBart
			File[] obsFs = sourceDir.listFiles(new SeqFilter("OBS"));
			int num = 0;
			for (File f : obsFs)
			{
				// String.replace swaps every "OBS-" in the full path, including directory parts.
				// For example, /x/OBS-3620010000.xml becomes /x/FRM-3620010000.xml.
				String specFrmPath = f.getAbsolutePath().replace("OBS-", "FRM-");
				File specFrmF = new File(specFrmPath);
				transformObs(f, specFrmF, destBase + File.separator + destObsdirName);
				num++;
			}

			long totTime = System.currentTimeMillis()-t1;
	
			markDone(destDir.getAbsolutePath(), totTime, num);
		}
		else
		{
			System.out.println("skipping over completed dir: " + destDir);
		}
	}

	private String decrementObsdirName(String obsdirName)
	{
		String numPart = obsdirName.replace("obs", "");
		long newNum = Long.parseLong(numPart) - VERSION_OFFSET;
		return "obs" + newNum;
	}

	/**
	 * Only data entries whose FID equals the obsid refer to the special frame list, so only those
	 * FIDs are shifted. Others keep their FID. The parsed OBS is modified in place, then wrapped
	 * in a new document and saved as OBS-<newObsid>.xml.
	 */
	public void transformObs(File obsF, File specFrmF, String newHome) throws XmlException, IOException
	{
		OBSDocument.OBS obs = OBSDocument.Factory.parse(obsF).getOBS();
		long obsid = Long.parseLong(obs.getHeader().getId());

		AECFlipStruct aecOpts = new AECFlipStruct(obsid);

		long newObsid = obsid - VERSION_OFFSET;
		String finalObsPath = newHome + File.separator + "OBS-" + newObsid + ".xml"; 

		OBSDocument.OBS.Data[] darr = obs.getDataArray();

		if (specFrmF.exists())
		{
			transformSpecialFrame(specFrmF, newHome, aecOpts);
		}

		for (int i=0; i<darr.length; i++)
		{
			
			long thisFid = Long.parseLong(darr[i].getFID());
			if (thisFid == obsid)
			{
				long newSpecFid = thisFid - VERSION_OFFSET;
				darr[i].setFID(newSpecFid + "");
			}
			
			// Negates through int, so 120 becomes -120.
			String newB = -1 * darr[i].getPZTB().intValue() + "";
			darr[i].setPZTB(new BigInteger(newB));

			String newC = -1 * darr[i].getPZTC().intValue() + "";
			darr[i].setPZTC(new BigInteger(newC));

			String newBStep = -1 * darr[i].getPZTBStep().intValue() + "";
			darr[i].setPZTBStep(new BigInteger(newBStep));

			String newCStep = -1 * darr[i].getPZTCStep().intValue() + "";
			darr[i].setPZTCStep(new BigInteger(newCStep));
			
		}
		obs.getHeader().setId(newObsid + "");
		
		OBSDocument destDoc = OBSDocument.Factory.newInstance();
		destDoc.setOBS(obs);
		destDoc.save(new File(finalObsPath));

	}

	/**
	 * Writes "Done N in T ms" and prints it too. A write failure is only printed, so the dir gets
	 * no marker and will be processed again.
	 */
	private void markDone(String destDir, long totTime, int count)
	{
		try
		{
			String filename = destDir + File.separator + "done" + ".txt";
			BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
			String msg = ("Done " + count + " in " + totTime + " ms\n");
			bw.write(msg);
			System.out.println(msg);
			bw.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Negates both PZT offsets on every frame entry. It saves the list as FRM-<id minus
	 * VERSION_OFFSET>.xml in newHome.
	 */
	public void transformSpecialFrame(File specFrmF, String newHome, AECFlipStruct aecOpts) throws IOException, XmlException
	{
		FRAMELISTDocument.FRAMELIST frm = FRAMELISTDocument.Factory.parse(specFrmF).getFRAMELIST();
		long fmrid = Long.parseLong(frm.getHeader().getId());
		long newFrmid = fmrid - VERSION_OFFSET;
		
		String finalFrmPath = newHome + File.separator + "FRM-" + newFrmid + ".xml";
		FRAMELISTDocument.FRAMELIST.Data[] darr = frm.getDataArray();
		for (int i=0; i<darr.length; i++)
		{
			String newB = -1 * darr[i].getPZTBOff().intValue() + "";
			darr[i].setPZTBOff(new BigInteger(newB));

			String newC = -1 * darr[i].getPZTCOff().intValue() + "";
			darr[i].setPZTCOff(new BigInteger(newC));
		}
		
		frm.getHeader().setId(newFrmid + "");
		
		FRAMELISTDocument destDoc = FRAMELISTDocument.Factory.newInstance();
		destDoc.setFRAMELIST(frm);
		destDoc.save(new File(finalFrmPath));
	}
}
