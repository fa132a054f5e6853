/*
 * Reads a directory listing and prints an rsync command for each entry that starts with
 * "ssw_service" and sorts after "ssw_service_241020". It only prints the commands and runs none of
 * them.
 */
package com.telrevia.cleanup;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class TritonRsyncHelper
{

	public static void main(String[] args) throws IOException
	{
		String file = "/Users/jdoe/TritonSswClientData102824.txt";
		BufferedReader read = new BufferedReader(new FileReader(file));
		while(true)
		{
			String line = read.readLine();
			if(line == null)
			{
				break;
			}
			else if(line.startsWith("ssw_service") && line.compareTo("ssw_service_241020") > 0)
			{
				String rsyncCmd = "rsync -av /triton/ssw/ssw_client/data/"+line+" /ariel/triton2/ssw/ssw_client/data/";
				System.out.println(rsyncCmd);
			}
		}
		read.close();
	}

}
