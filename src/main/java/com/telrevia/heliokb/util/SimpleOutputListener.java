/*
 * Echoes each line of IDL bridge output to standard output with an "IDL: " prefix.
 */
package com.telrevia.heliokb.util;

import com.idl.javaidl.JIDLObjectI;
import com.idl.javaidl.JIDLOutputListener;

public class SimpleOutputListener implements JIDLOutputListener {

	@Override
	public void IDLoutput(JIDLObjectI idlObject, String output) {
		System.out.println("IDL: " + output);		
	}

}
