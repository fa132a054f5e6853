package util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the table files of one kind (CRS, FDB, FRM or OBS), named like FRM-3620030001.xml.
 */
public class SeqFilter implements FilenameFilter
{
	private String kind;

	public SeqFilter(String kind)
	{
		this.kind = kind;
	}

	public boolean accept(File dir, String name)
	{
		return name.startsWith(kind + "-") && name.endsWith(".xml");
	}
}
