package com.telrevia.idlutil;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.TreeMap;

/**
 * Names the Hinode EIS spectral window by the line at its centre wavelength. Wavelengths come as
 * EIS gives them, in hundredths of an angstrom ("19512" is 195.12 A). Variant 0 is the group name
 * of the window ("Fe XII 195.12"); variants 1 and 2 are the two spellings of the ion in MSSL's
 * image names ("fe_xii" and "fe_12").
 */
public class EISLinelist
{
	/**
	 * Ion, then the line's wavelength in hundredths of an angstrom.
	 */
	public static final String[][] LINES = {
		{"Fe XI", "18040"}, {"O VI", "18412"}, {"Fe X", "18454"}, {"Fe VIII", "18521"},
		{"Fe VIII", "18660"}, {"Fe XII", "18688"}, {"Fe XI", "18823"}, {"Fe IX", "18849"},
		{"Fe XXIV", "19203"}, {"Fe XII", "19239"}, {"Ca XVII", "19282"}, {"O V", "19290"},
		{"Fe XII", "19351"}, {"Ca XIV", "19387"}, {"Fe XII", "19512"}, {"Fe IX", "19786"},
		{"Ca XV", "20097"}, {"Fe XIII", "20204"}, {"Fe XIII", "20383"}, {"Fe XVII", "25487"},
		{"Fe XXIV", "25510"}, {"He II", "25632"}, {"Fe X", "25726"}, {"Si X", "25837"},
		{"Si X", "26104"}, {"Fe XVI", "26298"}, {"Fe XXIII", "26376"}, {"S X", "26423"},
		{"Fe XIV", "26479"}, {"Mg VI", "26899"}, {"Mg VI", "27039"}, {"Fe XIV", "27052"},
		{"Fe XIV", "27420"}, {"Si VII", "27535"}, {"Mg V", "27658"}, {"Mg VII", "27839"},
		{"Mg VII", "28074"}, {"Fe XV", "28416"}
	};

	/**
	 * A window is named by the nearest line no further than this from its centre, in hundredths
	 * of an angstrom.
	 */
	public static final int MAX_OFFSET = 50;

	private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X",
		"XI", "XII", "XIII", "XIV", "XV", "XVI", "XVII", "XVIII", "XIX", "XX", "XXI", "XXII", "XXIII", "XXIV",
		"XXV", "XXVI"};

	private TreeMap<Integer, String> lines = new TreeMap<Integer, String>();
	private DecimalFormat waveFormat = new DecimalFormat("0.00");

	public EISLinelist()
	{
		for (String[] l : LINES)
			lines.put(Integer.parseInt(l[1]), l[0]);
	}

	/**
	 * Name of the window centred on centWave (hundredths of an angstrom). A window with no line
	 * near its centre is named by its wavelength alone.
	 */
	public String getNameForWindow(String centWave, int variant)
	{
		int wave = Integer.parseInt(centWave.trim());

		Map.Entry<Integer, String> line = null;
		Map.Entry<Integer, String> below = lines.floorEntry(wave);
		Map.Entry<Integer, String> above = lines.ceilingEntry(wave);

		if (below != null && wave - below.getKey() <= MAX_OFFSET)
			line = below;
		if (above != null && above.getKey() - wave <= MAX_OFFSET && (line == null || above.getKey() - wave < wave - line.getKey()))
			line = above;

		String waveAng = waveFormat.format(wave / 100.0);

		if (line == null)
			return waveAng;

		String ion = line.getValue();

		if (variant == 1)
			return ion.toLowerCase().replace(' ', '_');
		else if (variant == 2)
		{
			String[] parts = ion.split(" ");
			int stage = 0;
			for (int i = 0; i < ROMAN.length; i++)
				if (ROMAN[i].equals(parts[1]))
					stage = i + 1;
			return parts[0].toLowerCase() + "_" + stage;
		}

		return ion + " " + waveFormat.format(line.getKey() / 100.0);
	}
}
