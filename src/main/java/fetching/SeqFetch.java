package fetching;

import com.telrevia.iris.CRSDocument;
import com.telrevia.iris.FDBDocument;
import com.telrevia.iris.FRAMELISTDocument;
import com.telrevia.iris.OBSDocument;

/**
 * The table lookups of the timing model, from whatever source ClientFetch was set up with.
 */
public class SeqFetch
{
	public static FDBDocument.FDB getFDB(String id)
	{
		return ClientFetch.getFDB(id);
	}

	/** fdbInfoType is the CCD of the FDB that names the CRS (its Info Type). */
	public static CRSDocument.CRS getCRS(String crsId, String fdbInfoType)
	{
		return ClientFetch.getCRS(crsId, fdbInfoType);
	}

	public static FRAMELISTDocument.FRAMELIST getFRM(String id)
	{
		return ClientFetch.getFRM(id);
	}

	public static OBSDocument.OBS getOBS(String id)
	{
		return ClientFetch.getOBS(id);
	}

	public static void clearAllFrms()
	{
		ClientFetch.clearAllFrms();
	}
}
