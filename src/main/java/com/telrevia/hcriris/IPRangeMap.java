package com.telrevia.hcriris;

import com.telrevia.GenUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

public class IPRangeMap {
	private TreeMap<String, Integer> counts;

	// proxy hosts to skip when looking for the source IP
	private HashSet<String> proxies=new HashSet<String>();

	private static int totalV6IPsParsed=0;

	private long sumSizes;
	
	public IPRangeMap(){
		counts = new TreeMap<String, Integer>();
		
		for(String proxy: SearchLogExtract.LM_PROXIES) {
			proxies.add(proxy);
		}
	}
	
	public void countLine(String wholeline, boolean actuallyCountProxies){
		String[] parts = GenUtil.whitespaceSplit(wholeline);
		
		String key = null;
		boolean foundOneIP = false;
		// The key is set only by a qualifying token. If the line has only proxy IPs, it is
		// counted as unknown; a line with no IP at all is skipped.
		for(int i = 0; i < parts.length; i ++){
			String ip = reduceIp(parts[i]);
			if (ip != null)
				foundOneIP = true;
			
			if (ip != null && (!proxies.contains(ip) || actuallyCountProxies)) {
				key = ip;
				break;
			}
		}
		
		if (key == null && foundOneIP){
			key = "unknown";
		}
		
		if (key == null){
			return;
		}
		
		if(!(counts.containsKey(key))){
			counts.put(key, 1);
		} else {
			counts.put(key, counts.get(key) + 1);
		} 
	}	
	
	/**
	 * This routine parses IP addresses and forms a key for it. 
	 * If the string doesn't have four dot-separated parts it is tried as IPv6; if it isn't an IP address, null is returned.
	 * Otherwise the first 3 bytes are concatenated,
	 * to form a string of the form 255.255.255.xxx---the fake IP is returned with an xxx in it.  
	 */
	public static String reduceIp(String ip){
		ip = ip.replaceAll("\"", "");
		ip = ip.replaceAll(",", "");
		
		String ipParts[] = ip.split("\\.");
		if (ipParts.length != 4){
			return reduceIpV6(ip);
		}
		
		for(int i = 0; i < 4; i ++){
			try{
				Integer parsed = Integer.parseInt(ipParts[i]);
				if(parsed < 0 || parsed > 255){
					return null;
				}
			} catch(NumberFormatException nfe){
				return null;
			}			
		}
		String key = ipParts[0] + "." + ipParts[1] + "." + ipParts[2] + ".xxx";
		return key;				
	}	
	
	/**
	 * Keeps the first four groups of an eight-group IPv6 address and masks the rest; returns null otherwise.
	 */
	private static String reduceIpV6(String ip) {
		// Compressed forms using "::" yield fewer than eight groups and are rejected.
		String[] ipParts = ip.split("\\:");
		if (ipParts.length == 8) {
			String key = ipParts[0] + ":" + ipParts[1] + ":" + ipParts[2] + ":" + ipParts[3] + ":xxxx:xxxx:xxxx:xxxx";
			// This is static, so it is shared by all instances and counts every parse, repeats
			// included.
			totalV6IPsParsed++;
			return key;
		} else
			return null;
	}
	
	public void countLineAIAMediaDownload(String wholeline) {
		countLine_Require200AndSize(wholeline, 100000);	
	}
	
	public void countLineL2Download(String wholeline) {
		List<String> extraCodes= new ArrayList<String>();

		countLine_Require200AndSize(wholeline, 2000000, extraCodes);	
	}
	
	public void countLineIrisSearch(String wholeline) {
		countLine_Require200AndSize(wholeline, 5000);	
	}
	
	public void countLineIrisToday(String wholeline) {
		countLine_Require200AndSize(wholeline, 3000);	
	}	

	public void countLine_Require200AndSize(String wholeline, int sizeThreshBytes) {
		countLine_Require200AndSize(wholeline, sizeThreshBytes, new ArrayList<String>());
	}
		
	// counts only transactions with an OK code whose size is at least sizeThreshBytes
	public void countLine_Require200AndSize(String wholeline, int sizeThreshBytes, List<String> extraOkHTTPCodes) {

		// This adds to the caller's list, so a reused list gains another "200" on each call.
		extraOkHTTPCodes.add("200");
		
		String parts[] = GenUtil.whitespaceSplit(wholeline);
		int sizeIndex = -1;
		for(int i=0;i<parts.length;i++) {
			for(String code:extraOkHTTPCodes) {
				// A later matching token overwrites an earlier one, so the last OK code on the
				// line decides which token is read as the size.
				if(parts[i].equals(code)) {
					// found an "OK" code: the next element in the array is expected to be the size
					sizeIndex = i+1;
				}
			}
		}
		
		if(sizeIndex<0) { // no sign of an OK transaction: skip!
			return;
		}

		
		String realIp;
		try {
			// If the code is the last token, or the size isn't numeric, the exception is caught
			// below and the line is dropped.
			int getSize=Integer.parseInt(parts[sizeIndex]);
			
			if(getSize<sizeThreshBytes) {
				return;
			}
			
			// Bytes are summed before the IP is resolved, so lines with no usable IP still add to
			// the total.
			sumSizes=sumSizes+(long)getSize;
			

			// scan for the first IP that isn't a proxy
			realIp="-";  
			boolean foundOneIP = false;
			for(int i = 0; i < parts.length; i ++){
				realIp = reduceIp(parts[i]);
				if (realIp != null)
					foundOneIP = true;
				
				if (realIp != null && !proxies.contains(realIp))
					break;
			}
			
			if (realIp == null){
				realIp="-";  
			}

			if (realIp.equals("-") || realIp.length() < 4)
				realIp = "unknown (before 4-30-14??)  (or between 11/3/18 and 5/23/19?)";
		} catch (Exception e) {
			return;
		}
					
		if(!(counts.containsKey(realIp))){
			counts.put(realIp, 1);
		} else {
			counts.put(realIp, counts.get(realIp) + 1);
		}		
	}		
	
	public void print(){
		int totalCount = 0;
		TreeMap<Integer, List<String>> printsSorted = new TreeMap<Integer, List<String>>();
		System.out.println(counts.size() + " distinct 3-group IPs");
		for(String k : counts.keySet()){
			int count = counts.get(k);
			String print = k + " : " + counts.get(k);
			if(!printsSorted.containsKey(count)){
				printsSorted.put(count, new ArrayList<String>());
			}
			printsSorted.get(count).add(print);
			totalCount = totalCount + count;
		}
		System.out.println(totalCount + " total accesses");
		System.out.println("major users:");
		int numToPrint=25;
		int printed=0;

		for(int count : printsSorted.descendingKeySet()){
			for( String s : printsSorted.get(count)){				
				printed++;
				System.out.println(s);
			}

			// Checked only after a whole count group, so ties can push output past 25 lines.
			if(printed>numToPrint) {
				break;
			}

		}
	}

	private void compareCountsStein() throws IOException {
		TreeSet<String> steinIPs = new TreeSet<String>();
		BufferedReader read = new BufferedReader(new FileReader("/Users/someuser/workspace/IRIS_RPTSVNDoc/RefIPList.txt"));
		while(true){
			String line = read.readLine();
			if(line == null){
				break;
			}
			steinIPs.add(line + ".xxx");
		}
		read.close();
		System.out.println(counts.size());
		System.out.println("reference only: " + steinIPs.size());
		steinIPs.addAll(counts.keySet());
		System.out.println("reference combined:" + steinIPs.size());
	}

	public void mergeInSpecialAWSLine() throws IOException {
		TreeSet<String> ipRangesAws = CountIPDomainsAWS.parseIpRangesAWS();
		for(String ip : ipRangesAws){
			// Existing counts are kept; only absent ranges are added, each with a count of 1.
			if(!counts.containsKey(ip)){
				counts.put(ip, 1);
			}					
		}
	}

	public static void printTotalV6() {
		System.out.println("have seen total of " + totalV6IPsParsed + " IPv6 before filtering duplicates");	
	}
}
