package timing.transform;

import com.telrevia.iris.FRAMELISTDocument.FRAMELIST;
import com.telrevia.iris.OBSDocument.OBS;

import fetching.ClientFetch;

/**
 * Counts, over one repeat of an OBS, the framerows that leave the filter wheel at an FUV slit-jaw
 * position (31 for 1330, 91 for 1400) while taking no SJI image, and those that take an FUV SJI.
 */
public class FindSJILeftFUV {
	public static final int FW_1330 = 31;
	public static final int FW_1400 = 91;

	/**
	 * Each obsrow's FRM counts once per obsrow repeat. A framerow with FW 9999 keeps the previous
	 * position; the position before the first move is the last one the OBS sets, since the OBS
	 * runs in a loop. An FRM that cannot be fetched is skipped with a message.
	 */
	public static FUVSJICount getNumPerObsRepeat(OBS obs) {
		FUVSJICount count = new FUVSJICount();
		int fw = 9999;
		for (OBS.Data row : obs.getDataArray()) {
			FRAMELIST frm = ClientFetch.getFRM(row.getFID());
			if (frm == null) continue;
			for (FRAMELIST.Data fr : frm.getDataArray()) {
				if (fr.getFW().intValue() != 9999) fw = fr.getFW().intValue();
			}
		}
		for (OBS.Data row : obs.getDataArray()) {
			FRAMELIST frm = ClientFetch.getFRM(row.getFID());
			if (frm == null) {
				System.out.println("no FRM " + row.getFID() + " for OBS " + obs.getHeader().getId());
				continue;
			}
			int repeats = row.getRepeat().intValue();
			for (int r = 0; r < repeats; r++) {
				for (FRAMELIST.Data fr : frm.getDataArray()) {
					if (fr.getFW().intValue() != 9999) fw = fr.getFW().intValue();
					if (fw != FW_1330 && fw != FW_1400) continue;
					if (fr.getSJI().equals("0")) count.badNotTakenPerObsRepeat++;
					else count.actualTakenPerObsRepeat++;
				}
			}
		}
		return count;
	}
}
