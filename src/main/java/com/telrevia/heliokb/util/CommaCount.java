/*
 * Prints each line of a local spec text file whose comma count differs from the expected count, as
 * line number, underscore, count.
 */
package com.telrevia.heliokb.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class CommaCount {

	public static void main(String[] args) {

		String filepath = "currentSchemas/VOEvent_Spec.txt";

		try
		{
			int expectCount = 38;
			System.out.println("expecting modal of " + expectCount  + " commas");

			BufferedReader read = new BufferedReader( new FileReader(filepath));
			String line = null;
			// Numbering starts at 1, so a first line with 37 commas prints as "1_37".
			int linenum = 1;
			while( (line = read.readLine())!=null)
			{
				int count = 0;
				for (int i=0;i<line.length();i++)
				{
					if (line.charAt(i)==',') count++;
				}

				if( count!=expectCount )
				{
					System.out.println(linenum + "_" + count);
				}
				linenum++;
			}
			read.close();
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}

	}

}
