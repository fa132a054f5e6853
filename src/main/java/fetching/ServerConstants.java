/*
 * Maps numeric observation IDs to folder paths under a configurable root, predefinedBase. Parallel
 * arrays define half-open ID ranges, and the index of the first matching range picks both a
 * version folder from versionDirs and a linelist folder from linelistDirs. getFolderHelper does
 * that lookup, getVersionLinelistPartFolder chooses which range table to use by sequence type, and
 * getLinelistPlusFolder and getMetafolder add the root. initVersionDirs fills versionDirs with one
 * entry per range and builds the SAO folder list. Both must run after predefinedBase is set, since
 * it is concatenated as it stands.
 */
package fetching;

import java.io.File;

public class ServerConstants {
	
	// don't have full relational database with full sequence and file information, 
	// therefore...
	// going to hard code all the ObsID ranges to versions and linelist folders sort of thing
public static final long baseObsID = 3400000000L;
public static final long maxPredefObsID = 4200000000L;
public static final long obsIncrement = 10000L; // still going to assume this
/**
 * Paired by index with maxObsIds as half-open ranges [min, max). The same index selects
 * versionDirs and linelistDirs, so all four arrays must stay 18 long and in the same order.
 */
public static final long[] minObsIds = { 3400000000L, 3420000000L, 3440000000L, 3460000000L, 3480000000L,
	3600000000L, 3620000000L, 3640000000L, 3660000000L, 3680000000L,
	3800000000L, 3820000000L, 3840000000L, 3860000000L, 3880000000L,
	4000000000L, 4040000000L, 4180000000L};
public static final long[] maxObsIds = { 3420000000L, 3440000000L, 3460000000L, 3480000000L, 3500000000L,
	3620000000L, 3640000000L, 3660000000L, 3680000000L, 3700000000L,
	3820000000L, 3840000000L, 3860000000L, 3880000000L, 3900000000L,
	4020000000L, 4060000000L, 4200000000L};
/**
 * Root prefix for every path built here; nothing in this class assigns it.
 */
public static String predefinedBase;
/**
 * The first two groups of five ranges are identical, and the lookup stops at the first match, so
 * an ID in 3700000000–3700500000 always resolves to indices 0–4, never 5–9.
 */
public static final long[] minLowerIds = { 3700000000L, 3700100000L, 3700200000L, 3700300000L, 3700400000L,
	3700000000L, 3700100000L, 3700200000L, 3700300000L, 3700400000L,
	3808000000L, 3808100000L, 3808200000L, 3808300000L, 3808400000L,
	4008000000L, 4008200000L, 4009000000L };
public static final long[] maxLowerIds = { 3700100000L, 3700200000L, 3700300000L, 3700400000L, 3700500000L,
	3700100000L, 3700200000L, 3700300000L, 3700400000L, 3700500000L,
	3808100000L, 3808200000L, 3808300000L, 3808400000L, 3808500000L,
	4008100000L, 4008300000L, 4009100000L };
/**
 * initVersionDirs replaces this array with an 18-entry one; lookups can return an index up to 17,
 * so they expect that call to have run.
 */
public static String[] versionDirs = { "2Sep2013_120000", "2Sep2013_120000", "2Sep2013_120000", "2Sep2013_120000", "2Sep2013_120000",
				"7Jul2013_120000", "7Jul2013_120000", "7Jul2013_120000" };
public static final String[] linelistDirs = { "00", "01", "02", "03", "04", 
					"00", "01", "02", "03", "04", 
					"00", "01", "02", "03", "04", 
					"00", "02", "09"};
public static String userTables;


/**
 * Long.parseLong throws NumberFormatException for text that is not a plain decimal long.
 */
public static boolean isBartId(String obsid) {
	long numericId = Long.parseLong(obsid);
	return isBartId(numericId);
}

public static boolean isBartId(long obsidnum) {
	if (obsidnum >= baseObsID && obsidnum < maxPredefObsID)
		return true;
	else
		return false;
}

public static String getBartObsFolder(long id) {
	// Integer division rounds the ID down to a multiple of 10000, for example 3420012345 becomes
	// 3420010000 and gives "obs3420010000".
	long truncated = obsIncrement * (id/obsIncrement);

	return "obs" + truncated;
}

public static String[] predefinedSAOFolders;

/**
 * Fills indices 0–4 with "16Aug2022", 5–9 with "7Apr2015", 10–14 with "11Nov2013_120000" and 15–17
 * with "7Jul2013_120000"; each later if overrides the earlier assignment. The SAO list is rebuilt
 * every time, unlike the lazy build in getSaorepFolders.
 */
public static void initVersionDirs() {
	versionDirs = new String[18];
	
	String lowestBackwards = "16Aug2022";
	String lower = "7Apr2015";
	String upper = "7Jul2013_120000";
	String middle = "11Nov2013_120000";
	
	 for (int i = 0; i < 18; i++) {
		    versionDirs[i] = lowestBackwards;
		    if (i >= 5)
		    	versionDirs[i] = lower;
		    if (i >= 10)
		    	versionDirs[i] = middle;
		    if (i >= 15)
		    	versionDirs[i] = upper;		    	
		 }
	 
	 predefinedSAOFolders = new String[5];
	 predefinedSAOFolders[1] = predefinedBase + "7Jul2013_120000/saorep/orig/";
	 predefinedSAOFolders[2] = predefinedBase + "7Jul2013_120000/saorep/tight/";
	 predefinedSAOFolders[0] = predefinedBase + "11Nov2013_120000/saorep/";
	 predefinedSAOFolders[3] = predefinedBase + "7Apr2015/saorep/";
	 predefinedSAOFolders[4] = predefinedBase + "16Aug2022/saorep/";
}


public static String[] getSaorepFolders() {
	// Builds the list only once; after that, later changes to predefinedBase do not affect it
	// unless initVersionDirs rebuilds it.
	if (predefinedSAOFolders == null) {
	    predefinedSAOFolders = new String[5];
	    predefinedSAOFolders[1] = predefinedBase + "7Jul2013_120000/saorep/orig/";
	    predefinedSAOFolders[2] = predefinedBase + "7Jul2013_120000/saorep/tight/";
	    predefinedSAOFolders[0] = predefinedBase + "11Nov2013_120000/saorep/";
	    predefinedSAOFolders[3] = predefinedBase + "7Apr2015/saorep/";
	    predefinedSAOFolders[4] = predefinedBase + "16Aug2022/saorep/";
	}
	return predefinedSAOFolders;
}

public static String getLinelistPlusFolder(long id, String seqType) {
	String suffix = getVersionLinelistPartFolder(id, seqType);
	if (suffix == null) {
		return null;
	}
	
	return predefinedBase + File.separator + suffix + File.separator;
}

/**
 * Reuses the first versionDirs entry of each 200000000-wide band. For example, 3650000000 selects
 * versionDirs[5], which is "7Apr2015" after initVersionDirs. The last band includes 4200000000
 * itself.
 */
public static String getMetafolder(long minObs) {
	if (3400000000L <= minObs && minObs < 3600000000L) {
		return predefinedBase + File.separator + versionDirs[0] + "/fullMetadata/";
	} else if (3600000000L <= minObs && minObs < 3800000000L) {
		return predefinedBase + File.separator + versionDirs[5] + "/fullMetadata/";
	} else if (3800000000L <= minObs && minObs < 4000000000L) {
		return predefinedBase + File.separator + versionDirs[10] + "/fullMetadata/";
	} else if (4000000000L <= minObs && minObs <= 4200000000L) {
		return predefinedBase + File.separator + versionDirs[15] + "/fullMetadata/";
	} else {
		return null;
	}
}

/**
 * "obs" searches only the observation ranges, "fdb" only the lower ranges, and "frm" tries the
 * lower ranges first and falls back to the observation ranges. Any other type gives null, and a
 * null seqType throws.
 */
public static String getVersionLinelistPartFolder(long id, String seqType) {
	if (seqType.equalsIgnoreCase("obs"))
		return getFolderHelper(id, true);
	else if (seqType.equalsIgnoreCase("frm")) {
		String lower = getFolderHelper(id, false);
		if (lower != null) {
			return lower;
		} else {
			return getFolderHelper(id, true);
		}
	} else if (seqType.equalsIgnoreCase("fdb")) {
		return getFolderHelper(id, false);
	}
	
		
	return null;
}

/**
 * For example, with tryObs set, 3425000000 matches index 1 and yields versionDirs[1] + separator +
 * "01" + separator + "obs3425000000". Without tryObs the fixed suffix "/other" is used, and an ID
 * outside every range returns null.
 */
public static String getFolderHelper(long id, boolean tryObs) {
	long[] minId = minLowerIds;
	long[] maxId = maxLowerIds;
	String extra = "/other";
	if (tryObs) {
		extra = File.separator + getBartObsFolder(id);
		minId = minObsIds;
		maxId = maxObsIds;
	}
	
	int index = -1;
	for (int i = 0; i < minId.length; i++) {
		if (minId[i] <= id && id < maxId[i]) {
			index = i;
			break;
		}
	}
	if (index < 0) {
		return null;
	}	

	return versionDirs[index] + File.separator + linelistDirs[index] +  extra;
	
}
}
