package com.telrevia.heliokb.score;

import com.telrevia.heliokb.util.Constants;
import com.telrevia.heliokb.util.RemapSearchVals;
import com.telrevia.solarb.HCRConsts;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeSet;

/**
 * Scores the overlaps found between events. An overlap's score_alpha is its time overlap times its
 * spatial overlap, each the larger of the two sides' fractions, so two events that share all of
 * their time and all of their area score 1. HER events then get the sum of their overlap scores.
 */
public class ComputeScore {

	/** GOES classes in rising order; each class is ten times the one before. */
	private static final String GOES_LETTERS = "ABCMX";

	/**
	 * Scores a GOES flare class on 0..1: each class letter adds 0.2 and the number within the class
	 * fills the step on a log scale, so C1.0 gives 0.4, M1.0 gives 0.6, X1.0 gives 0.8 and X10 or
	 * more gives 1. Text that is not a GOES class gives 0.
	 */
	public static double parseFlareGoescls(String goesCls) {
		if (goesCls == null)
			return 0;
		String cls = goesCls.trim().toUpperCase();
		if (cls.length() == 0)
			return 0;
		int letter = GOES_LETTERS.indexOf(cls.charAt(0));
		if (letter < 0)
			return 0;
		double mag = 1;
		if (cls.length() > 1) {
			try {
				mag = Double.parseDouble(cls.substring(1));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		if (mag <= 0)
			return 0;
		double score = (letter + Math.log10(mag)) * 0.2;
		return Math.max(0, Math.min(1, score));
	}

	/**
	 * Scores every HCR-HCR and HER-HCR overlap that has no score yet, then updates the overlap
	 * totals of the HER events scored.
	 */
	public void computeAll() throws SQLException, IOException {
		Connection hcr = HCRConsts.connectHCR();
		Statement s = hcr.createStatement();
		int n = s.executeUpdate("update overlap_obs set score_alpha = "
				+ "greatest(coalesce(t_overlap_1, 0), coalesce(t_overlap_2, 0)) * "
				+ "greatest(coalesce(sp_overlap_1, 0), coalesce(sp_overlap_2, 0)) where score_alpha is null");
		System.out.println("scored " + n + " HCR-HCR overlaps");
		s.close();
		hcr.close();

		Connection her = Constants.initializeDBConnection();
		s = her.createStatement();
		TreeSet<Integer> herIds = new TreeSet<Integer>();
		ResultSet rs = s.executeQuery("select distinct id_her from overlap_her_obs where score_alpha is null");
		while (rs.next())
			herIds.add(rs.getInt(1));
		rs.close();
		n = s.executeUpdate("update overlap_her_obs set score_alpha = "
				+ "greatest(coalesce(t_overlap_her, 0), coalesce(t_overlap_hcr, 0)) * "
				+ "greatest(coalesce(sp_overlap_her, 0), coalesce(sp_overlap_hcr, 0)) where score_alpha is null");
		System.out.println("scored " + n + " HER-HCR overlaps");
		s.close();
		for (int herId : herIds)
			RemapSearchVals.updateHerTotOverlapScore(herId, her);
		her.close();
	}
}
