package rules;

/**
 * One finding of a table rule check: the table it is about and what is wrong.
 */
public class RuleMessage
{
	public String kind;
	public String id;
	public String message;

	public RuleMessage(String kind, String id, String message)
	{
		this.kind = kind;
		this.id = id;
		this.message = message;
	}

	public String toString()
	{
		return kind + " " + id + ": " + message;
	}
}
