/*
 * Accepts, case-sensitively, only file names that start with "obs" and end with "_metadata.txt".
 */
package timing.transform;

import java.io.File;
import java.io.FilenameFilter;

public class SaoMetadataFilter implements FilenameFilter
{
	@Override
	public boolean accept(File dir, String name)
	{
		if (name.startsWith("obs") && name.endsWith("_metadata.txt")) return true;
		else return false;
		
	}
}
