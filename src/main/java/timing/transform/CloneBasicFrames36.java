/*
 * Clones a tree of XML observation tables into a new output tree, renumbering IDs and rewriting
 * AEC fields on the way. For one linelist, doLinelist first clones the shared "other" directory:
 * each framelist is saved as up to four AEC-flip variants with ID offsets, CRS files are copied
 * and FDBs are re-saved. It then walks the obs directories whose numbers follow from the linelist
 * and a directory index, keeping only those that pass the summing checks. Each kept directory is
 * written twice: once as a staggered copy under its own name, and once as a non-staggered copy
 * whose directory name and IDs are shifted by NONSTAGGERED_OFFSET_V36. Marker files
 * (doneOther.txt, done.txt) let a rerun skip output that is already finished, and ClientFetch is
 * pointed at the source directories before the lookups that use it.
 */
package timing.transform;

import com.telrevia.iris.CRSDocument;
import com.telrevia.iris.FDBDocument;
import com.telrevia.iris.FDBDocument.FDB;
import com.telrevia.iris.FRAMELISTDocument;
import com.telrevia.iris.FRAMELISTDocument.FRAMELIST;
import com.telrevia.iris.OBSDocument;
import com.telrevia.iris.OBSDocument.OBS;
import com.telrevia.iris.OBSDocument.OBS.Data;

import fetching.ClientFetch;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.xmlbeans.XmlException;

import timing.BasicTighten;

import util.ObsDecomp;
import util.SeqFilter;

public class CloneBasicFrames36 {
	/**
	 * Indexed by the linelist number, giving the subdirectory name under both the source and
	 * destination roots, so valid linelist values are 0 to 4.
	 */
	public static final String[] linelists = {"00","01","02","03","04"};
	/**
	 * Subtracted from every FRM, FDB, OBS and SJI/FUV/NUV id on the way out; at zero, ids keep
	 * their values and only the offsets below move them.
	 */
	public static final long VERSION_OFFSET = 0;
	public static final String SOURCE_BASE = "/data1/iris/default_tables/output/11Mar2015/";
	public static final String DEST_BASE = "/data2/iris/25Apr2015_ClonedUntimed/";
	//a new request is a new version tag (20m per linelist, 10k per obsdir)
	private static final boolean MAKE_STAGGERED = true;
	
	//offset added to the IDs of the non-staggered clones
	public static final long NONSTAGGERED_OFFSET_V36 = 5000000;
	/**
	 * Parses the id, adds the non-staggered offset and zero-pads it back to ten digits, e.g.
	 * "0000001234" becomes "0005001234"; longer results are not truncated.
	 */
	public static String nsincrementID(String id) {
		long idVal = Long.parseLong(id);
		idVal += NONSTAGGERED_OFFSET_V36;
		return String.format("%010d", idVal);
	}
	
	/**
	 * Picks the id offset for an AEC-flip clone: FUV adds 1 and NUV adds 2, so the four
	 * combinations map to 0, 20000, 40000 and 60000. Only when both no-move flags are set does it
	 * use 80000 plus 800 per step, e.g. both flips give 80000+2400=82400.
	 */
	public static long getLocalFrmOffset(boolean fuvAec, boolean nuvAec, boolean noMove121, boolean changeNoMoves) {
		int m1 = fuvAec? 1 :0;
		int m2 = nuvAec? 2 : 0;
		int aecOff = m1+m2;
		if (noMove121 && changeNoMoves) {
			return 80000+800*aecOff;
		}
		return 20000*aecOff;
	}
	
	public static void main(String[] args) {
		// Defaults are used when no arguments are given; any other argument count than 1 or 3 also
		// leaves them in place.
		int linelist = 1;
		int minDir = 0;
		int maxDir = 2000;
		
		if (args.length == 1 || args.length == 3) {
			try {
				linelist = Integer.parseInt(args[0]);
			} catch (Exception e) {
				System.err.println("provide an integer linelist argument");
			}
		}
		if (args.length == 3) {
			try {
				// With three arguments the linelist is parsed again here; if a later parse fails,
				// the values parsed before it are kept and the rest stay at their defaults.
				linelist = Integer.parseInt(args[0]);
				minDir = Integer.parseInt(args[1]);
				maxDir = Integer.parseInt(args[2]);
			} catch (Exception e) {
				System.err.println("provide an integer dir argument (1-2000)");
			}
		}
		CloneBasicFrames36 cloner = new CloneBasicFrames36();
		try {
			String host = InetAddress.getLocalHost().getHostName();
			String srcRoot = "/Volumes/System/Users/someuser/iris_default_tables/11Mar2015/";
			String destRoot = "/Volumes/System/Users/someuser/iris_default_tables/7Apr2015_ClonedUntimed/";
			// The local paths apply unless the host name matches, in which case the fixed server
			// roots above are used.
			if (host.contains("dataserver.example")) {
				srcRoot = SOURCE_BASE;
				destRoot = DEST_BASE;
			}
		    cloner.doLinelist(linelist, srcRoot, destRoot, minDir, maxDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void doLinelist(int llIndex, String srcRoot, String destRoot, int minDir, int maxDir) 
			throws XmlException, IOException, InterruptedException {
		String srcBase = srcRoot + File.separator + linelists[llIndex];
		String destBase = destRoot + File.separator + linelists[llIndex];		
		// All four lookup locations point at the linelist's "other" directory, and this must
		// happen before cloneFrmSet, whose AEC rewriting fetches FDB and CRS records through
		// ClientFetch.
		ClientFetch.setupOfflineBart(srcBase+"/other", srcBase+"/other", srcBase+"/other", srcBase+"/other");
		
		this.cloneFrmSet(srcRoot, destRoot, llIndex);
		// maxDir is exclusive, so the defaults visit indices 0 to 1999.
		for (int curDir = minDir;curDir < maxDir;curDir++) {
			// Obs directory number is 3600000000 plus 20000000 per linelist plus 10000 per index,
			// e.g. linelist 1, index 5 gives obs3620050000.
			long dirNum = 3600000000L;
			dirNum += 20000000*llIndex;
			dirNum += 10000*curDir;
			File d = new File(srcBase+File.separator+"obs"+dirNum);
			if (!d.exists()) {
				System.out.println("skipping nonexistent source dir "+d.getAbsolutePath());
			}
			else {
				if (CloneBasicFrames36.passesSummingChecks(d)) {
					this.transformObsDirectory(srcBase, destBase, d.getName(), true);
				}
				else {
					System.out.println("skipping "+d.getAbsolutePath()+" because it is redundant or unneeded summing");
				}
			}
		}
	}

	/**
	 * Rejects obs directories by wheel values decoded from the directory number: FUV 750000
	 * always, FUV 250000 with NS 20000, 100000 or 180000, and FUV 250000 or 500000 with the six
	 * listed NS values; everything else passes.
	 */
	public static boolean passesSummingChecks(File d) {
		String name = d.getName();
		// Expects the name to be "obs" followed by digits; any other name throws
		// NumberFormatException.
		long obsExample = Long.parseLong(name.replace("obs", ""));
		long wheelFuv = ObsDecomp.decompObsWheel(5, obsExample);
		if (wheelFuv == 750000) {
			return false;
		}
		long wheelNS = ObsDecomp.decompObsWheel(4, obsExample);
		if (wheelNS == 20000 || wheelNS == 100000 || wheelNS == 180000) {
			if (wheelFuv == 250000) {
				//skip this FUV/NUV wheel combination
				return false;
			}
		}
		
		if (wheelNS == 40000 || wheelNS == 120000 || wheelNS == 200000 
				|| wheelNS == 60000 || wheelNS == 140000 || wheelNS == 220000) {
			if (wheelFuv == 250000 || wheelFuv == 500000) {
				//skip these FUV/NUV wheel combinations
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Resumable: the marker file is written only after every FRM, CRS and FDB has been processed,
	 * so an interrupted run repeats the whole directory next time.
	 */
	public void cloneFrmSet(String baseSource, String baseDest, int linelist) 
			throws XmlException, IOException, InterruptedException {
		String sourceDir = baseSource+File.separator+linelists[linelist]+File.separator+"other/";
		String destDir = baseDest+File.separator+linelists[linelist]+File.separator+"other/";		
		
		File destDirF = new File(destDir);
		// Creates the destination before the marker check so the marker path and the saved files
		// always have a parent directory.
		destDirF.mkdirs();
		File doneFile = new File(destDir+"doneOther.txt");
		if (doneFile.exists()) {
			System.out.println("skipping done other-dir: "+destDir);
			return;
		}
		
		File[] frms = (new File(sourceDir)).listFiles(new SeqFilter("FRM"));
		for (File f: frms) {
			FRAMELISTDocument fd = FRAMELISTDocument.Factory.parse(f);
			// changeNoMoves is false here, so cloneHelper never takes the 80000-based offset
			// branch.
			cloneHelper(destDir, fd.getFRAMELIST(), false);
		}
		cloneCRSFDB(sourceDir, destDir);
		BufferedWriter bw = new BufferedWriter(new FileWriter(doneFile));
		bw.write("finished other dir "+destDir+" from "+sourceDir);
		bw.close();
	}

	/**
	 * CRS files are copied byte for byte, while FDB files are parsed, given a shifted id and saved
	 * under the name FDB-<new id>.xml.
	 */
	private void cloneCRSFDB(String sourceDir, String destDir) throws InterruptedException, IOException, XmlException {
		{
			String cmd = "cp "+sourceDir+"/CRS-*xml "+destDir+"/";
			System.out.println(cmd);
			//copy the CRS-*xml files directly, no shell is there to expand the wildcard
			File[] crss = (new File(sourceDir)).listFiles();
			if (crss != null) {
				for (File f: crss) {
					if (f.getName().startsWith("CRS-") && f.getName().endsWith("xml")) {
						Files.copy(f.toPath(), new File(destDir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
		File[] fdbs = (new File(sourceDir)).listFiles(new SeqFilter("FDB"));
		for (File f: fdbs) {
			FDBDocument fdbd = FDBDocument.Factory.parse(f);
			// Works on a copy so the parsed source document is left unchanged.
			FDB fdb = (FDB) fdbd.getFDB().copy();
			String newId = ""+(Long.parseLong(fdb.getHeader().getId()) - VERSION_OFFSET);
			fdb.getHeader().setId(newId);
			FDBDocument clone = FDBDocument.Factory.newInstance();
			clone.setFDB(fdb);
			clone.save(new File(destDir+File.separator+"FDB-"+newId+".xml"));
		}
	}
	
	/**
	 * Decides how many AEC variants to save from the first row's SJI AEC: 1 drops the FUV flip and
	 * 9 drops the NUV flip, giving two clones each; any other value gives four. With four, the
	 * (FUV,NUV) order is (0,0),(0,1),(1,0),(1,1) at offsets 0, 40000, 20000, 60000.
	 */
	public void cloneHelper(String fullDestDir, FRAMELIST frmOrig, boolean changeNoMoves) throws IOException {
		{
			short needsFuvAecFlipClone = 1;
			short needsNuvAecFlipClone = 1;
			int sjiAec = Integer.parseInt(frmOrig.getDataArray(0).getSJIAEC());
			if (sjiAec == 1) {
				needsFuvAecFlipClone = 0;
			} else if (sjiAec == 9) {
				needsNuvAecFlipClone = 0;
			}
			for (short doFuvAec = 0;doFuvAec <= needsFuvAecFlipClone;doFuvAec++) {
				for (short doNuvAec = 0;doNuvAec <= needsNuvAecFlipClone;doNuvAec++) {
					this.cloneHelperer(fullDestDir, frmOrig, doFuvAec, doNuvAec, (short)0, changeNoMoves);
				}
			}
		}
	}
	/*
	 * Saves a copy of the framelist with its id moved by the local frame offset
	 * and its AEC settings replaced for the requested flips.
	 */
	public void cloneHelperer(String fullDestDir, FRAMELIST frmOrig, short fuvAEC, short nuvAEC, short noMove121, boolean changeNoMoves) 
			throws IOException {
		FRAMELIST frm = (FRAMELIST) frmOrig.copy();
		// The new id is the source id minus VERSION_OFFSET plus the flip offset, and the same
		// value names the output file, so two variants never overwrite each other.
		long fid = Long.parseLong(frm.getHeader().getId());
		fid -= VERSION_OFFSET;
		boolean fAflipTo1400 = fuvAEC == 1;
		boolean nA = nuvAEC == 1;
		boolean m121 = noMove121 == 1;
		fid += getLocalFrmOffset(fAflipTo1400, nA, m121, changeNoMoves);		
		frm.getHeader().setId(""+fid);
		FRAMELIST.Data row = frm.getDataArray(0);
		// SJI AEC values 1 and 5 are recomputed for the non-flipped and flipped forms
		// respectively; other values are kept.
		if (row.getSJIAEC().equals("1")) {
			// Uses the FUV and NUV ids before they are shifted below, since the lookup needs the
			// source ids.
			row.setSJIAEC(getFuvAecNew(false, row.getFUV(), row.getNUV()));
		} else if (row.getSJIAEC().equals("5")) {
			row.setSJIAEC(getFuvAecNew(true, row.getFUV(), row.getNUV()));
		}
		row.setFUVAEC(getFuvAecNew(fAflipTo1400, row.getFUV(), row.getNUV()));
		if (nA) {
			row.setNUVAEC("13");
		}
		// A filter wheel of 9999 leaves the SJI id untouched, while the NUV and FUV ids are always
		// shifted.
		if (row.getFW().intValue() != 9999) {
			row.setSJI(""+(Long.parseLong(row.getSJI()) - VERSION_OFFSET));
		}
		row.setNUV(""+(Long.parseLong(row.getNUV()) - VERSION_OFFSET));
		row.setFUV(""+(Long.parseLong(row.getFUV()) - VERSION_OFFSET));
		FRAMELISTDocument fDoc = FRAMELISTDocument.Factory.newInstance();
		fDoc.setFRAMELIST(frm);
		fDoc.save(new File(fullDestDir+File.separator+"FRM-"+fid+".xml"));
	}

	private String getFuvAecNew(AECFlipStruct aecOpts, boolean for1400) {
		return getFuvAecNewHelper(aecOpts.expCase, aecOpts.binnedCase, for1400);
	}
	
	/**
	 * Maps exposure class, binning and the flip target to an AEC code; EXTRALONG ignores binning,
	 * e.g. MEDIUM binned gives "15" when for1400 is set and "7" otherwise.
	 */
	private String getFuvAecNewHelper(ExpCaseAEC exp, boolean binning, boolean for1400) {
		if (for1400) {
			switch (exp) {
			case SHORT: return binning? "6" : "5";
			case MEDIUM: return binning? "15" : "11";
			case LONG: return binning? "16" : "12"; 
			case EXTRALONG: return "14";
			default: return null;
			}
		}
		else {
			switch (exp) {
			case SHORT: return binning? "2" : "1";
			case MEDIUM: return binning? "7" : "3";
			case LONG: return binning? "8" : "4"; 
			case EXTRALONG: return "10";
			default: return null;
			}
		}
	}
	
	private String getFuvAecNew(boolean for1400, String fuvId, String nuvId) {
		FDB fuv = ClientFetch.getFDB(fuvId);
		FDB nuv = ClientFetch.getFDB(nuvId);
		// Exposure and summing come only from the first data row of each FDB.
		int expMs = fuv.getDataArray(0).getExpDuration().intValue();
		CRSDocument.CRS fCrs = ClientFetch.getCRS(fuv.getDataArray(0).getCrsId(), "fu1");
		CRSDocument.CRS nCrs = ClientFetch.getCRS(nuv.getDataArray(0).getCrsId(), "nuv");
		int fSum = fCrs.getHeader().getSpectral().intValue();
		int nSum = nCrs.getHeader().getSpectral().intValue();
		// Integer division, so FUV spectral 8 over NUV 2 gives 4 and counts as binned, while 4
		// over 2 gives 2 and does not.
		boolean binning = (fSum/nSum) >= 4;
		return getFuvAecNewHelper(ExpCaseAEC.FromExposure(expMs), binning, for1400);
	}
	
	public void transformObsDirectory(String sourceBase, 
									  String destBase, 
									  String obsdirName,
									  boolean makeBothStaggerCases
									  ) throws XmlException, IOException {
		long t1 = System.currentTimeMillis();
		File sourceDir = new File(sourceBase+File.separator+obsdirName);
		if (!sourceDir.exists()) {
			System.err.println("problem with source dir "+sourceDir.getAbsolutePath());
			return;
		}
		// Directories with fewer than ten entries, or unreadable ones, are treated as empty and
		// nothing is written for them.
		String[] kids = sourceDir.list();
		if (kids == null || kids.length < 10) {
			System.out.println("skipping empty obsdir "+sourceDir.getAbsolutePath());
			return;
		}
		File db = new File(destBase);
		if (!db.exists()) {
			db.mkdirs();
		}
		File destDir = new File(destBase+File.separator+obsdirName);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		// Points frame lookups at the source obs directory before transformObs runs, since
		// noMoveTo121 fetches frames through ClientFetch.
		ClientFetch.changeObsDirsOnly(sourceBase+File.separator+obsdirName);
		
		String filename = destDir.getAbsolutePath()+File.separator+"done.txt";
		File redoF;
		redoF = new File(filename);
		// The staggered pass writes into a directory of the same name and is skipped when its
		// done.txt already exists.
		if (!redoF.exists()) {
			File[] obsFs = sourceDir.listFiles(new SeqFilter("OBS"));
			int num = 0;
			for (File f: obsFs) {
				String specFrmPath = f.getAbsolutePath().replace("OBS-", "FRM-");
				File specFrmF = new File(specFrmPath);
				// The FRM path is the OBS path with "OBS-" replaced by "FRM-", so each OBS pairs
				// with a same-numbered special framelist that may be absent.
				this.transformObs(f, specFrmF, destBase+File.separator+obsdirName, true);
				num++;
			}
			long totTime = System.currentTimeMillis() - t1;
			markDone(destDir.getAbsolutePath(), totTime, num);
		}
		else {
			System.out.println("skipping over completed dir: "+destDir);
		}
		
		// The second pass writes the non-staggered clone into a directory named by
		// incrementObsdirName, e.g. obs3620050000 goes to obs3625050000.
		if (makeBothStaggerCases) {
			ClientFetch.changeObsDirsOnly(sourceBase+File.separator+obsdirName);
			
			String newObsDir = this.incrementObsdirName(obsdirName);
			File newDestDir = new File(destBase+File.separator+newObsDir); 
			if (!newDestDir.exists()) {
				newDestDir.mkdirs();
			}
			filename = newDestDir.getAbsolutePath()+File.separator+"done.txt";
			redoF = new File(filename);
			if (redoF.exists()) {
				System.out.println("skipping over completed dir: "+newDestDir);
				return;
			}
			File[] obsFs = sourceDir.listFiles(new SeqFilter("OBS"));
			int num = 0;
			for (File f: obsFs) {
				String specFrmPath = f.getAbsolutePath().replace("OBS-", "FRM-");
				File specFrmF = new File(specFrmPath);
				this.transformObs(f, specFrmF, newDestDir.getAbsolutePath(), false);
				num++;
			}
			// Measured from the same start as the first pass, so this time includes the staggered
			// pass too.
			long totTime = System.currentTimeMillis() - t1;
			markDone(newDestDir.getAbsolutePath(), totTime, num);
		}
	}
	
	private String incrementObsdirName(String obsdirName) {
		String numPart = obsdirName.replace("obs", "");
		long newNum = Long.parseLong(numPart) + NONSTAGGERED_OFFSET_V36;
		return "obs"+newNum;
	}

	/**
	 * Writes done.txt, overwriting any existing one; its presence is what makes
	 * transformObsDirectory skip the directory later.
	 */
	private void markDone(String destDir, long totTime, int count) {
		try {
			String filename = destDir+File.separator+"done"+".txt";
			BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
			String msg = "Done "+count+" in "+totTime+" ms\n";
			bw.write(msg);
			System.out.println(msg);
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void transformObs(File obsF, File specFrmF, String newHome, boolean stagger) throws XmlException, IOException {
		OBS obs = OBSDocument.Factory.parse(obsF).getOBS();
		long obsid = Long.parseLong(obs.getHeader().getId());
		// One set of AEC flip options per observation, derived from its id, is shared by every
		// frame reference and by the special framelist.
		AECFlipStruct aecOpts = new AECFlipStruct(obsid);
		long newObsid = obsid - VERSION_OFFSET;
		if (!stagger) { 
			newObsid += NONSTAGGERED_OFFSET_V36;
		}
		String finalObsPath = newHome+File.separator+"OBS-"+newObsid+".xml";
		Data[] darr = obs.getDataArray();
		TransformOptsStruct[] options = new TransformOptsStruct[darr.length];
		for (int i = 0;i < darr.length;i++) {
			String fid = darr[i].getFID();
			// Special frames get no options and so no AEC offset; they only follow the
			// non-staggered shift, matching the id that transformSpecialFrame gives them.
			if (BasicTighten.specialFrm(fid, obs.getHeader().getId())) {
				options[i] = null;
			}
			else {
				options[i] = new TransformOptsStruct(aecOpts);
				options[i].changeNoMoves = false;
				if (options[i].changeNoMoves) {
					options[i].noMove121 = noMoveTo121(obs, i);
				}
			}
		}
		
		if (specFrmF.exists()) {
			transformSpecialFrame(specFrmF, newHome, aecOpts, stagger);
		}
		
		for (int i = 0;i < darr.length;i++) {
			long newSpecFid = Long.parseLong(darr[i].getFID()) - VERSION_OFFSET;
			if (options[i] != null) {
				// Regular frames point at the matching variant saved by cloneHelperer, using the
				// same getLocalFrmOffset values.
				newSpecFid += getLocalFrmOffset(options[i].flipFuvAEC, options[i].flipNuvAEC, options[i].noMove121, options[i].changeNoMoves);
			}
			else if (!stagger) {
				newSpecFid += NONSTAGGERED_OFFSET_V36;
			}
			// Only the staggered copy gets tag "1"; the non-staggered copy keeps the source tags.
			if (stagger) {
				darr[i].setTag("1");
			}
			darr[i].setFID(""+newSpecFid);
		}
		obs.getHeader().setId(""+newObsid);
		OBSDocument destDoc = OBSDocument.Factory.newInstance();
		destDoc.setOBS(obs);
		destDoc.save(new File(finalObsPath));
	}
	
	public void transformSpecialFrame(File specFrmF, String newHome, AECFlipStruct aecOpts, boolean stagger) 
			throws IOException, XmlException {
		// Renumbers the special framelist to match its OBS: minus VERSION_OFFSET, plus the
		// non-staggered offset when stagger is false.
		FRAMELISTDocument.FRAMELIST frm = FRAMELISTDocument.Factory.parse(specFrmF).getFRAMELIST();
		long fmrid = Long.parseLong(frm.getHeader().getId());
		long newFrmid = fmrid - VERSION_OFFSET;
		if (!stagger) { 
			newFrmid += NONSTAGGERED_OFFSET_V36;
		}
		String finalFrmPath = newHome+File.separator+"FRM-"+newFrmid+".xml";
		FRAMELIST.Data[] darr = frm.getDataArray();
		TransformOptsStruct[] options = new TransformOptsStruct[darr.length];
		for (int i = 0;i < darr.length;i++) {
			options[i] = new TransformOptsStruct(aecOpts);
			options[i].changeNoMoves = false;
			if (options[i].changeNoMoves) {
				options[i].noMove121 = noMoveTo121(frm, i);
			}
		}
		for (int i = 0;i < darr.length;i++) {
			long oldFuvFdb = Long.parseLong(darr[i].getFUV());
			// A zero FDB id is left as zero; only nonzero ids are shifted.
			if ( oldFuvFdb != 0 ) {
				darr[i].setFUV(""+(oldFuvFdb - VERSION_OFFSET));
			}
			long oldNuvFdb = Long.parseLong(darr[i].getNUV());
			if ( oldNuvFdb != 0 ) {
				darr[i].setNUV(""+(oldNuvFdb - VERSION_OFFSET));
			}
			long oldSjiFdb = Long.parseLong(darr[i].getSJI());
			if ( oldSjiFdb != 0 ) {
				darr[i].setSJI(""+(oldSjiFdb - VERSION_OFFSET));
			}
			if (darr[i].getSJIAEC().equals("1")) {
				darr[i].setSJIAEC(getFuvAecNew(aecOpts, false));
			}
			else if (darr[i].getSJIAEC().equals("5")) {
				darr[i].setSJIAEC(getFuvAecNew(aecOpts, true));
			}
			// The FUV AEC is recomputed for every row from the observation's flip options, and NUV
			// AEC becomes "13" only when the NUV flip is set.
			darr[i].setFUVAEC(getFuvAecNew(aecOpts, aecOpts.flipFuvAEC));
			if (options[i].flipNuvAEC) {
				darr[i].setNUVAEC("13");
			}
			if (darr[i].getFW().intValue() == 9999) {
				boolean changeNoMoves = options[i].changeNoMoves;
			}
		}
		frm.getHeader().setId(""+newFrmid);
		FRAMELISTDocument destDoc = FRAMELISTDocument.Factory.newInstance();
		destDoc.setFRAMELIST(frm);
		destDoc.save(new File(finalFrmPath));
	}
	
	/**
	 * Decides a no-move frame's result from the wheel positions on either side: the first row of
	 * the next frame with a real FW and the last row of the previous one, both searched circularly
	 * through the OBS.
	 */
	public boolean noMoveTo121(OBS obs, int index) {
		String obsid = obs.getHeader().getId();
		Data[] darr = obs.getDataArray(); 
		String thisFid = darr[index].getFID();
		FRAMELIST thisFrm = ClientFetch.getFRM(thisFid);
		// Frames whose first row has a real filter wheel position are not no-move frames.
		if (thisFrm.getDataArray(0).getFW().intValue() != 9999) { return false; }
		//circular search forward from index+1 for the next frame with a real FW
		int afterInd = index+1;
		int afterFW;
		while (true) {
			if (afterInd >= darr.length) {
				afterInd = 0;
			}
			// Wrapping back to the start position means every other frame is also 9999, so 61 is
			// used as the fallback.
			if (afterInd == index) {
				System.out.println("Error for OBS "+obsid+" - couldn't find after-fw for position "+index+"\n"+darr[index].xmlText());
				afterFW = 61; break;
			}
			String fid = darr[afterInd].getFID();
			FRAMELIST frm = ClientFetch.getFRM(fid);
			int firstFw = frm.getDataArray(0).getFW().intValue();
			if (firstFw != 9999) {
				afterFW = firstFw; break;
			}
			if ((BasicTighten.specialFrm(fid, obsid))) {
				FWPair specPair = this.getFWPairFRM(frm, 0);
				int specAfterFW = specPair.afterFW;
			}
			afterInd++;
		}
		//circular search backward from index-1 for the previous frame with a real FW
		int beforeInd = index-1;
		int beforeFW;
		while (true) {
			if (beforeInd < 0) {
				beforeInd = darr.length-1;
			}
			if (beforeInd == index) {
				System.out.println("Error for OBS "+obsid
						+" - couldn't find before-fw for position "+"\n"+darr[index].xmlText());
				beforeFW = 61; break;
			}
			String fid = darr[beforeInd].getFID();
			FRAMELIST frm = ClientFetch.getFRM(fid);
			int frmLastInd = frm.getDataArray().length-1; 
			int lastFw = frm.getDataArray(frmLastInd).getFW().intValue();
			if (lastFw != 9999) {
				beforeFW = lastFw; break;
			}
			if ((BasicTighten.specialFrm(fid, obsid))) {
				FWPair specPair = this.getFWPairFRM(frm, frmLastInd);
				int specBeforeFW = specPair.beforeFW;
			}
			beforeInd--;
		}
		return decide61or121(beforeFW, afterFW, obsid, "0", index);
	}

	/**
	 * Same decision inside a single special framelist, using its own rows as neighbours.
	 */
	public boolean noMoveTo121(FRAMELIST specialFrm, int index) {
		if (specialFrm.getDataArray(index).getFW().intValue() != 9999) { return false; }
		FWPair pair = this.getFWPairFRM(specialFrm, index);
		return decide61or121(pair.beforeFW, pair.afterFW, "0", specialFrm.getHeader().getId(), index);
	}
	
	/**
	 * Scans circularly forward and then backward from index for the nearest rows whose FW is not
	 * 9999, falling back to 61 on either side when a full loop finds none.
	 */
	public FWPair getFWPairFRM(FRAMELIST specialFrm, int index) {
		FWPair answer = new FWPair();
		int afterInd = index+1;
		FRAMELIST.Data[] darr = specialFrm.getDataArray();
		while (true) {			//use some circular indexing to search [index+1, 0] and then [0,index-1]
			if (afterInd >= darr.length) {
				afterInd = 0;
			}
			if (afterInd == index) {
				System.out.println("Error for framelist "+specialFrm.getHeader().getId()
						+" - couldn't find after-fw for position "+index);
				answer.afterFW = 61; break;
			}
			if (darr[afterInd].getFW().intValue() != 9999) {
				answer.afterFW = darr[afterInd].getFW().intValue(); break;
			}
			afterInd++;
		}
		int beforeInd = index-1;
		while (true) {
			if (beforeInd < 0) {
				beforeInd = darr.length-1;
			}
			if (beforeInd == index) {
				System.out.println("Error for framelist "+specialFrm.getHeader().getId()
						+" - couldn't find before-fw for position "+index);
				answer.beforeFW = 61; return answer;
			}
			if (darr[beforeInd].getFW().intValue() != 9999) {
				break;
			}
			beforeInd--;
		}
		answer.beforeFW = darr[beforeInd].getFW().intValue();
		return answer;
	}
	
	/**
	 * Decision table, with the after position checked first: after 121 gives true unless before is
	 * 31; after 61, 91 or 31 gives false, except before 121 and after 91 gives true. Example:
	 * before 61, after 121 gives true; before 31, after 121 gives false. Any other pair logs a
	 * warning and gives false.
	 */
	public boolean decide61or121(int fwBefore, int fwAfter, String obsid, String frmid, int index) {
		if ( (fwAfter == 121) && (fwBefore == 31) ) {
			return false;
		}
		if (fwAfter == 121) {
			return true;
		}
		if (fwAfter == 61) {
			return false;
		}
		if ((fwBefore == 121) && (fwAfter == 91) ) {
			return true;
		}
		if ((fwAfter == 91) || (fwAfter == 31) ) {
			return false;
		}
		System.out.println("WARNING - uncaught case for FW for "+fwBefore+"-nomove-"+fwAfter+", OBS="+obsid+", sFRM="+frmid+", position="+index);
		return false;
	}
}
