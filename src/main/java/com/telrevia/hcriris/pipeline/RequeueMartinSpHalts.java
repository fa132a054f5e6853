package com.telrevia.hcriris.pipeline;

import java.io.IOException;

/** requeues all halted runs in the obspool test run directory
 *
 */
public class RequeueMartinSpHalts
{

	public static void main(String[] args)
	{
		try {
			// Requeues every halted run under this fixed directory; an IOException is only
			// printed.
			ObspoolMaker.requeueAllObspoolHalts("/sanhome/data_ops/obspool_dcv_testruns/");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
