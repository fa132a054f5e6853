/*
 * Drives a shared IDL bridge session to convert solar coordinates and look up date-dependent
 * values, then rounds what comes back. Each conversion method builds the static bridge lazily,
 * stores the date in the IDL variable datein, runs one command string that reads it, and reads the
 * result variable back as a JIDLArray. The batch converters split inputs into runs of
 * MAXCOORDSPERQUERY, render each run as an IDL array literal with strForArray, and write each
 * run's pairs into one interleaved output array. An output listener rebuilds the bridge when IDL
 * reports halted execution.
 */
package com.telrevia.heliokb.util;

import com.idl.javaidl.JIDLArray;
import com.idl.javaidl.JIDLObject;
import com.idl.javaidl.JIDLObjectI;
import com.idl.javaidl.JIDLOutputListener;
import com.idl.javaidl.JIDLString;
import com.telrevia.idlutil.IDL_API;

public class IDL_CoordinateTransform {
	/**
	 * Bridge shared by every call; replaced by initialize, by the lazy null checks in the
	 * conversion methods, and by ErrorCatchListener after a halt.
	 */
	private static JIDLObject ostock = null;
	public static final int TIM2CARR_SIGFIGS = 8;
	public static final int ARCMIN2HEL_SIGFIGS = 8;
	public static final int HEL2ARCMIN_SIGFIGS = 6;
	public static final int GETRSUN_SIGFIGS = 8;
	
	/**
	 * Caps the elements in each array literal placed in a single IDL command string.
	 */
	public static final int MAXCOORDSPERQUERY = 80;

	
	
	/** takes # of sig. figs after change to scientific notation
	 *  -- ie, one before decimal place is included in sig. figs
	 */
	public static double fixOutput(float d, int sigFigs){
		// Counts digits left of the point, e.g. 123.456 gives floor(2.09)+1 = 3; with sigFigs 4,
		// decimals is 1, so 1234.56 rounds to 1235 and divides back to 123.5.
		int nonDecimals = (int)Math.floor(Math.log10(Math.abs(d))) + 1;
		int decimals = sigFigs - nonDecimals;
		long temp = Math.round(d * Math.pow(10,decimals));
		return temp / Math.pow(10, decimals);
	}
	
	/** takes # of sig. figs after change to scientific notation
	 *  -- ie, one before decimal place is included in sig. figs
	 */
	public static double fixOutput(double d, int sigFigs){
		int nonDecimals = (int)Math.floor(Math.log10(Math.abs(d))) + 1;
		int decimals = sigFigs - nonDecimals;
		// A value with more integer digits than sigFigs is returned unrounded, e.g. 123456 with 3
		// figures gives decimals -3 and stays 123456.
		if (decimals < 0)
			return d;
		long temp = Math.round(d * Math.pow(10,decimals));
		return temp / Math.pow(10, decimals);
	}
	
	/**
	 * Rounds to a fixed count of decimal places regardless of magnitude, e.g. 1.23456 with 2 gives
	 * round(123.456)=123, then 1.23.
	 */
	public static double fixDecimalPlaces(double d, int decimals){
		long temp = Math.round(d * Math.pow(10,decimals));							
		return temp / Math.pow(10, decimals);
	}	
	
	/**
	 * Rounds in place and returns the same array, so the caller's array is changed.
	 */
	public static double[] fixOutput(double[] arr, int sigFigs){
		for (int i=0;i<arr.length;i+=1){			
			arr[i] = fixOutput(arr[i], sigFigs);
		}
		return arr;
	}
	
	public static void initialize(){
		ostock = getBridge();
	}
	
	/** arcmin2hel in batches of at most MAXCOORDSPERQUERY coordinates.
	 * xcen and ycen are in arcmins, but lat and long are in degrees
	 * @return [lat1, long1, lat2, long2, ...]
	 */
	public static double[] arcmin2Hel(double[] xcens, double[] ycens, String dateStr){
		int startIndex = 0;
		int numCoords = xcens.length;
		double[] result= new double[2 * numCoords];
		while (startIndex < numCoords){
			// endIndex is inclusive; 200 coordinates give runs 0-79, 80-159 and 160-199, and
			// startIndex tells the sub-call where its pairs begin in result.
			int endIndex = Math.min(numCoords -1, startIndex + MAXCOORDSPERQUERY - 1);
			arcmin2HelSub(strForArray(xcens, startIndex, endIndex),strForArray(ycens, startIndex, endIndex), dateStr, result, startIndex);
			startIndex+= MAXCOORDSPERQUERY;
		}
		return result;
	}
	
	/**
	 * Writes lat,long pairs from slot 2*startIndex onward; on an exception the trace is printed
	 * and the run's slots keep their old values, 0.0 in a fresh array.
	 */
	public static void arcmin2HelSub(String xstr, String ystr, String dateStr, double[] result, int startIndex){
		if (ostock == null)
			ostock = getBridge();
		String outVar = "coordsout";
		String dateVar = "datein";
		String exString = outVar + " = arcmin2hel (" + xstr +
				", " + ystr + ", date=" + dateVar + ")";
		try{
			// The date must be set before executeString, since the command names datein instead of
			// embedding the date text.
			ostock.setIDLVariable(dateVar, new JIDLString(dateStr));
			ostock.executeString(exString);
			JIDLArray outArr = (JIDLArray) ostock.getIDLVariable(outVar);
			// A flat double[] is copied as returned. Both forms pass longitudes
			// through SolarCoordinate.clampLong.
			if (outArr.getValue() instanceof double[]){
				// In the flat form, odd indices are longitudes, so element i goes to
				// 2*startIndex+i.
				double[] tempResult = fixOutput((double[]) outArr.getValue(), ARCMIN2HEL_SIGFIGS);
				for (int i=0;i<tempResult.length;i+=1)
					result[2 * startIndex + i] = (i % 2 == 1) ? SolarCoordinate.clampLong(tempResult[i]) : tempResult[i];
			}else{
				// In the two-row form, row 0 holds latitudes and row 1 longitudes, interleaved
				// into result.
				double[][] temp = (double[][]) outArr.getValue(); 
				for (int i=0;i<temp[0].length;i+=1){
					result[2 * (i + startIndex)] = fixOutput(temp[0][i], ARCMIN2HEL_SIGFIGS);
					result[2 * (i + startIndex) + 1] = SolarCoordinate.clampLong(fixOutput(temp[1][i], ARCMIN2HEL_SIGFIGS));
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}				
	}
	
	
	/** Returns radius of the sun (in arcseconds)
	 */
	public static double getRSun(String dateStr){
		if (ostock == null)
			ostock = getBridge();
		String outVar = "ang";
		String dateVar = "datein";
		// Only element 2 of the array pb0r returns is used.
		String exString = outVar + " = pb0r(" + dateVar + ", /arcsec)";
		try{
			ostock.setIDLVariable(dateVar, new JIDLString(dateStr));
			ostock.executeString(exString);
			JIDLArray outArr = (JIDLArray) ostock.getIDLVariable(outVar);
			// A non-double result or any exception yields the fixed default 960.0 instead of an
			// error.
			if (outArr.getValue() instanceof double[]){
				double[] parts = (double[]) outArr.getValue();
				return fixOutput(parts[2],GETRSUN_SIGFIGS);
			}
			else{
				System.err.println("Problem with IDL command for pb0r, returning default");
				return 960.0;
			}
		}catch (Exception e){
			e.printStackTrace();
			return 960.0;
		}				
	}
	
	
	
	public static String strForArray(double[] arr){
		if (arr == null || arr.length == 0){
			return "";
		}
		String result = "[" + arr[0];
		for (int i=1;i<arr.length;i+=1)
			result += (", " + arr[i]);
		result += "]";
		return result;
	}
	
	/**
	 * Bounds are inclusive: [1.0, 2.0, 3.0] with start 1 and stop 2 gives "[2.0, 3.0]"; a reversed
	 * or out-of-range span gives an empty string.
	 */
	public static String strForArray(double[] arr, int start, int stop){
		if (arr == null || arr.length == 0 || start > stop || stop >= arr.length){
			return "";
		}
		String result = "[" + arr[start];
		for (int i=start+1;i<=stop;i+=1)
			result += (", " + arr[i]);
		result += "]";
		return result;
	}


	/** hel2arcmin in batches of at most MAXCOORDSPERQUERY coordinates.
	 * lats and longs are in degrees; output are xcen, ycen in arcmins
	 */
	public static double[] hel2Arcmin(double[] lats, double[] longs, String dateStr){
		int startIndex = 0;
		int numCoords = lats.length;
		double[] result= new double[2 * numCoords];
		while (startIndex < numCoords){
			int endIndex = Math.min(numCoords -1, startIndex + MAXCOORDSPERQUERY - 1);
			hel2ArcminSub(strForArray(lats, startIndex, endIndex),strForArray(longs, startIndex, endIndex), dateStr, result, startIndex);
			startIndex+= MAXCOORDSPERQUERY;
		}
		return result;
	}
	
	public static void hel2ArcminSub(String latStr, String longStr, String dateStr, double[] result, int startIndex){
		if (ostock == null)
			ostock = getBridge();
		String outVar = "coordsout";
		String dateVar = "datein";
		// The double() wrapper makes IDL return doubles, which the instanceof checks and casts
		// below rely on.
		String exString = outVar + " = double(hel2arcmin (" + latStr +
				", " + longStr + ", date=" + dateVar + "))";
		try{
			ostock.setIDLVariable(dateVar, new JIDLString(dateStr));
			ostock.executeString(exString);
			JIDLArray outArr = (JIDLArray) ostock.getIDLVariable(outVar);
			// Both result forms are laid out as in arcmin2HelSub, with every value rounded to
			// HEL2ARCMIN_SIGFIGS.
			if (outArr.getValue() instanceof double[]){
				double[] temp = (double[]) outArr.getValue();
				for (int i=0;i<temp.length;i+=1){
					result[2 * startIndex + i] = fixOutput(temp[i], HEL2ARCMIN_SIGFIGS);
				}
			}else{
				double[][] temp = (double[][]) outArr.getValue(); 
				for (int i=0;i<temp[0].length;i+=1){
					result[2 * (i + startIndex)] = fixOutput(temp[0][i], HEL2ARCMIN_SIGFIGS);
					result[2 * (i + startIndex) + 1] = fixOutput(temp[1][i], HEL2ARCMIN_SIGFIGS);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}				
	}
	
	
	
	/** uses IDL's tim2carr function
	 */
	public static double tim2Carr(String dateStr){
		if (ostock == null)
			ostock = getBridge();
		String output = "output";
		String dateVar = "datein";
		String exString = output + " = tim2carr(" + dateVar + ")";
		try{
			ostock.setIDLVariable(dateVar, new JIDLString(dateStr));
			ostock.executeString(exString);
			JIDLArray outputVal = (JIDLArray) ostock.getIDLVariable(output);
			// Only the first element is used; any failure makes the method return 0.
			double[] temp = (double[]) outputVal.arrayValue();
			return fixOutput(temp[0],TIM2CARR_SIGFIGS);
		}catch (Exception e){
			e.printStackTrace();
		}
		return 0;
	}
	
	
	
	public static JIDLObject getBridge(){		
	
		// Appending the current time in milliseconds gives each bridge, including rebuilds, a
		// distinct name.
		JIDLObject	connect = IDL_API.getNamedBridge("coord_transform_"+System.currentTimeMillis());					
		String idlName = "idlName";
		String procName = System.getenv("HOME") + "/localidl/CoordinateTransform";
		// The saved-procedure path comes from the HOME and HOST environment variables; RESTORE
		// then loads procName plus .sav through the idlName variable.
		if ("bridgehost.example".equalsIgnoreCase(System.getenv("HOST")))
			procName = "/home/hekuser/workspace/HEK/idlbridge/CoordinateTransform";
		
		connect.setIDLVariable(idlName, new JIDLString(procName + ".sav"));
	
		// Attached before RESTORE so halt messages raised during the restore also trigger a
		// rebuild.
		connect.addIDLOutputListener(new ErrorCatchListener());		
	
		
		connect.executeString("RESTORE, idlName");
		
		return connect;
		
	}
	
	private static class ErrorCatchListener implements JIDLOutputListener{

		@Override
		public void IDLoutput(JIDLObjectI idlObject, String output) {
			if (output.contains("Execution halted at")){
				try{
					System.out.println("restarting coordinate transform bridge");
					// Clearing ostock first means that if getBridge throws, the conversion
					// methods' null checks build a fresh bridge on their next call.
					ostock = null;
					System.out.println("destroyed");
					ostock = getBridge();
					System.out.println("finished forced restart");
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}					
	}
}
