package com.telrevia;

import com.telrevia.hcriris.MachinePinger;
import com.telrevia.heliokb.util.migrate.SSWRequestStruct;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Static helpers shared by the jobs: string splitting, host name, UTC now, mail, commands and
 * SSW service request parsing.
 */
public class GenUtil
{
	/**
	 * Where finished SSW service requests are kept, one file per jobid whose first line is the
	 * request URL.
	 */
	public static String[] REQUEST_DIRS = {"/archive/ssw/ssw_service/queue/finished/",
		"/archive/ssw/ssw_service/queue_iris/finished/"};

	public static String[] whitespaceSplit(String str)
	{
		return HCRConsts.whitespaceSplit(str);
	}

	public static String getHostname()
	{
		return HCRConsts.getHostname();
	}

	public static Calendar getNowUTC()
	{
		return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}

	public static void printTimestamp(String msg)
	{
		System.out.println(new Date() + " - " + msg);
	}

	/**
	 * Runs the command (split on whitespace, no shell) and waits for it to end.
	 */
	public static void runCmd(String cmd) throws IOException
	{
		Process p = new ProcessBuilder(cmd.trim().split("\\s+")).redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try
		{
			p.waitFor();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public static void sendmail(String subject, File body, String to)
	{
		sendmail(subject, body, List.of(to));
	}

	public static void sendmail(String subject, File body, List<String> to)
	{
		// MachinePinger puts the subject unquoted into a tcsh line: quoted here, it stays one word
		MachinePinger.sendmail("'" + subject.replace("'", "'\\''") + "'", body, to.toArray(new String[0]));
	}

	/**
	 * Drops the characters that would break a quoted SQL string.
	 */
	public static String sqlScrub(String str)
	{
		return str.replace("'", "").replace("\"", "").replace(";", "").replace("\\", "");
	}

	/**
	 * Escapes the characters a raw URL may not carry (spaces, brackets, quotes...), leaving the
	 * URL's own separators alone.
	 */
	public static String escapeURL(String url)
	{
		StringBuilder sb = new StringBuilder();
		for (int c : url.codePoints().toArray())
		{
			if (c <= ' ' || c >= 127 || " \"<>[]{}|\\^`".indexOf(c) >= 0)
				for (byte b : new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8))
					sb.append(String.format("%%%02X", b & 0xFF));
			else
				sb.appendCodePoint(c);
		}
		return sb.toString();
	}

	/**
	 * Links in output served over https are given as https.
	 */
	public static String httpsFormatOutput(String val)
	{
		if (val == null)
			return null;
		return val.replace("http://", "https://");
	}

	/**
	 * The request (first line of the jobid's file in REQUEST_DIRS), or null if there is none.
	 */
	public static String getRequestContents(String jobid)
	{
		for (String dir : REQUEST_DIRS)
		{
			File f = new File(dir + jobid);
			if (f.isFile())
			{
				try
				{
					BufferedReader read = new BufferedReader(new FileReader(f));
					String line = read.readLine();
					read.close();
					return line;
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public static SSWRequestStruct parseRequestContents(String jobid) throws IOException
	{
		return parseRequestContents(jobid, new ArrayList<String>());
	}

	/**
	 * Parses the jobid's request, leaving out the keys in ignores; null if the request is not found.
	 */
	public static SSWRequestStruct parseRequestContents(String jobid, List<String> ignores) throws IOException
	{
		String contents = getRequestContents(jobid);
		if (contents == null)
			return null;
		SSWRequestStruct req = parseRequestContentsString(contents, jobid);
		for (String k : ignores)
		{
			req.allValsRaw.remove(k);
			req.allValsUnescaped.remove(k);
		}
		return req;
	}

	public static SSWRequestStruct parseRequestContentsString(String contents, String jobid)
	{
		SSWRequestStruct req = new SSWRequestStruct();
		req.jobid = jobid;
		String query = contents.trim();
		int q = query.indexOf('?');
		if (q >= 0)
		{
			req.baseUrl = query.substring(0, q);
			query = query.substring(q + 1);
		}
		for (String pair : query.split("&"))
		{
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String val = eq < 0 ? "" : pair.substring(eq + 1);
			req.allValsRaw.put(key, val);
			String unescaped = val;
			try
			{
				unescaped = URLDecoder.decode(val, "UTF-8");
			} catch (Exception e)
			{
			}
			req.allValsUnescaped.put(key, unescaped);
			if (key.equalsIgnoreCase("STARTTIME"))
				req.datesAsDates.start = parseRequestDate(unescaped);
			if (key.equalsIgnoreCase("ENDTIME"))
				req.datesAsDates.end = parseRequestDate(unescaped);
		}
		return req;
	}

	private static Date parseRequestDate(String val)
	{
		String[] formats = {"yyyy/MM/dd HH:mm:ss z", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"};
		for (String f : formats)
		{
			try
			{
				SimpleDateFormat df = new SimpleDateFormat(f);
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				return df.parse(val.trim());
			} catch (Exception e)
			{
			}
		}
		return null;
	}
}
