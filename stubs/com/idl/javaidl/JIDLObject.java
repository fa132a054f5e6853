package com.idl.javaidl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for IDL's Java bridge object (javaidlb.jar). IDL itself cannot be had here, so this
 * object runs no IDL: it keeps the variables set on it (setIDLVariable, or a command that only
 * assigns a quoted string or an integer literal), accepts every other command without doing it
 * and so prints nothing to its output listeners. getIDLVariable gives what was kept under that
 * name (IDL names are not case sensitive), or null.
 */
public class JIDLObject implements JIDLObjectI
{
	private static final Pattern LITERAL = Pattern.compile("^\\s*([A-Za-z_][A-Za-z0-9_$]*)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\"|([-+]?[0-9]+))\\s*$");

	private String name;
	private Map<String, Object> variables = new HashMap<String, Object>();
	private List<JIDLOutputListener> listeners = new ArrayList<JIDLOutputListener>();

	public JIDLObject(String name)
	{
		this.name = name;
	}

	public synchronized void executeString(String cmd)
	{
		Matcher m = LITERAL.matcher(cmd);
		if (m.matches())
		{
			String var = m.group(1).toUpperCase();
			if (m.group(2) != null)
				variables.put(var, new JIDLString(m.group(2)));
			else if (m.group(3) != null)
				variables.put(var, new JIDLString(m.group(3)));
			else
				variables.put(var, new JIDLInteger(Integer.parseInt(m.group(4))));
		}
	}

	public synchronized Object getIDLVariable(String var)
	{
		return variables.get(var.trim().toUpperCase());
	}

	public synchronized void setIDLVariable(String var, Object value)
	{
		variables.put(var.trim().toUpperCase(), value);
	}

	public synchronized void addIDLOutputListener(JIDLOutputListener listener)
	{
		listeners.add(listener);
	}
}
