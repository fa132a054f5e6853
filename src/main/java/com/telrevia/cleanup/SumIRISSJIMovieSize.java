/*
 * Adds up the fifth whitespace-separated field of every line in a listing file, skipping lines
 * that contain "deconv", and prints the total in mebibytes.
 */
package com.telrevia.cleanup;

import com.telrevia.GenUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class SumIRISSJIMovieSize
{
	public static final String SRCFILE = "/sanhome/jdoe/2024_IRIS_SJI_Movies.txt";

	public static void main(String[] args) throws IOException
	{
		long total = 0;
		BufferedReader read = new BufferedReader(new FileReader(SRCFILE));
		while(true)
		{
			String line = read.readLine();
			if(line == null)
				break;
			if(line.contains("deconv"))
				continue;
			String[] parts = GenUtil.whitespaceSplit(line);
			// Each entry must fit in an int, while the running total is a long.
			int bytes = Integer.parseInt(parts[4]);
			total += bytes;
		}
		
		read.close();
		
		// Truncates: 3,500,000 bytes prints as 3.
		long totalMb = total/(1024*1024);
		System.out.println("total MB: "+(totalMb));

	}

}
