/*
 * Reads a file of request IPs, one per line, strips double quotes, reduces each through
 * IPRangeMap.reduceIp, and keeps the distinct non-null results in a sorted set whose size main
 * prints.
 */
package com.telrevia.hcriris;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.TreeSet;

/*
 * parse output from a query to amazon logs - the distinct request ips, dumped to file
 */
public class CountIPDomainsAWS 
{

	public static final String FILE = "/Users/someuser/workspace/IRIS_RPTSVNDoc/IRIS_AWS_DistinctIPs_120325.txt";
	
	public static void main(String[] args) throws IOException
	{
		TreeSet<String> ipRanges = parseIpRangesAWS();
		System.out.println("total Ip ranges: "+ipRanges.size());
	}
	
	
	public static TreeSet<String> parseIpRangesAWS() throws IOException
	{
		System.out.println("Special code taking query export from AWS Athena/logs "
				+ "query - time range is Dec 2024 thru Nov 2025; need to rerun that "
				+ "to do different time ranges");
		TreeSet<String> ipRanges = new TreeSet<String>();
		String line;
		BufferedReader read = new BufferedReader(new FileReader(FILE));
		while (true)
		{
			line = read.readLine();
			if (line == null) break;
			
			String sansQuotes = line.replaceAll("\"", "");
			String reducedIp = IPRangeMap.reduceIp(sansQuotes);
			// Lines that reduceIp maps to null are left out, and duplicate reduced values collapse
			// in the set.
			if (reducedIp != null)
			{
				ipRanges.add(reducedIp);
			}
		}
		read.close();
		// printTotalV6 is called only after every line has passed through reduceIp.
		IPRangeMap.printTotalV6();
		return ipRanges;
	}
	
}
