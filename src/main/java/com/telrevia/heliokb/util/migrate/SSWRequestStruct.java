package com.telrevia.heliokb.util.migrate;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One SSW service request (a URL whose query holds KEY=value pairs), split into its parts.
 * allValsRaw keeps the values as escaped in the request, in request order; allValsUnescaped holds
 * them URL-decoded.
 */
public class SSWRequestStruct
{
	public String jobid;
	public String baseUrl = "";
	public Map<String, String> allValsRaw = new LinkedHashMap<String, String>();
	public Map<String, String> allValsUnescaped = new LinkedHashMap<String, String>();
	public SSWCutoutDates datesAsDates = new SSWCutoutDates();

	/**
	 * Rebuilds the request from baseUrl and allValsRaw.
	 */
	public String getFullContents()
	{
		StringBuilder sb = new StringBuilder(baseUrl);
		boolean first = true;
		for (String k : allValsRaw.keySet())
		{
			if (!first || baseUrl.length() > 0)
				sb.append(first ? "?" : "&");
			first = false;
			sb.append(k).append("=").append(allValsRaw.get(k));
		}
		return sb.toString();
	}

	/**
	 * One "KEY = value" line per parameter, values unescaped, for reading.
	 */
	public String unescapedFullContents()
	{
		StringBuilder sb = new StringBuilder(baseUrl);
		for (String k : allValsUnescaped.keySet())
			sb.append("\n").append(k).append(" = ").append(allValsUnescaped.get(k));
		return sb.toString();
	}
}
