package timing.transform;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PortSaorep34
{
	// for each file that starts with obs and ends with _metadata.txt:
	// parse the obs number, subtract the offset, create the new filename
	// the same way, and shift the obs number on each line before writing
	// it to the new dir

	public static final String SRCDIR = "/data1/iris_default_tables/7Apr2015/saorep/";
	public static final String DESTDIR = "/data1/iris_default_tables/16Aug2022/saorep/";
	
	public static void main(String[] args)
	{
		PortSaorep34 porter = new PortSaorep34();
		porter.doPort();
	}

	/**
	 * An IOException on one file is printed and porting continues with the next. DESTDIR must
	 * already exist, because FileWriter does not create directories.
	 */
	public void doPort()
	{
		File srcDirFile = new File(SRCDIR);
		String[] metaFNs = srcDirFile.list(new SaoMetadataFilter());
		for (String mfn : metaFNs)
		{
			try
			{
				transformFile(mfn);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void transformFile(String srcName) throws IOException
	{
		// Example: "obs3620050000_metadata.txt" gives numPart "3620050000" and dest
		// "obs3420050000_metadata.txt".
		String numPart = srcName.replace("obs", "").replace("_metadata.txt", "");
		long obsNum = Long.parseLong(numPart);
		
		long newObsNum = obsNum-CreateBackwardsRasters34.VERSION_OFFSET;
		
		String newNumPart = newObsNum + "";
		String destFileName = srcName.replace(numPart, newNumPart);
		
		BufferedReader read = new BufferedReader(new FileReader(SRCDIR + srcName));
		BufferedWriter write = new BufferedWriter(new FileWriter(DESTDIR + destFileName));
		
		while (true)
		{
			String line = read.readLine();
			if (line == null) break;
			
			// first field is the obs number
			String[] parts = line.split(",");
			String obsPart = parts[0];
			
			// Every line must begin with a numeric field. Otherwise NumberFormatException ends the
			// whole port.
			long obsNumLine = Long.parseLong(obsPart);
			long newObsNumLine = obsNumLine - CreateBackwardsRasters34.VERSION_OFFSET;
			
			String newObsNumStr = newObsNumLine + "";
			// Every occurrence of the first field's text in the line is replaced, not only the
			// first field.
			String newLine = line.replace(obsPart, newObsNumStr);
			
			write.write(newLine + "\n");
		}
		
		read.close();
		write.close();
	}
}
