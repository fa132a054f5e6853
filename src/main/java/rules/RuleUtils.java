package rules;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Showing and saving rule check results.
 */
public class RuleUtils
{
	public static void showMessagesConsole(List<RuleMessage> msgs)
	{
		for (RuleMessage m : msgs)
			System.out.println(m);
		System.out.println(msgs.size() + " rule messages");
	}

	/**
	 * Writes the result file: one line per message, then the count of tables checked and of
	 * messages. With printAll the tables without a finding are listed as OK too.
	 */
	public static void writeResults(String resultFile, String kind, List<String> checkedIds, List<RuleMessage> msgs, boolean printAll)
	{
		try
		{
			BufferedWriter bw = new BufferedWriter(new FileWriter(resultFile));
			for (String id : checkedIds)
			{
				boolean any = false;
				for (RuleMessage m : msgs)
				{
					if (m.id.equals(id))
					{
						bw.write(m + "\n");
						any = true;
					}
				}
				if (!any && printAll)
					bw.write(kind + " " + id + ": OK\n");
			}
			bw.write(checkedIds.size() + " " + kind + " tables checked, " + msgs.size() + " rule messages\n");
			bw.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/** The table id of a file named like FRM-3620030001.xml. */
	public static String idFromFile(File f, String kind)
	{
		return f.getName().substring(kind.length() + 1, f.getName().length() - 4);
	}
}
