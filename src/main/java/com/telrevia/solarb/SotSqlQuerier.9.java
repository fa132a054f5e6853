package com.telrevia.solarb;
import com.telrevia.pod.GalleryStorage;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.postgresql.util.PSQLException;

public class SotSqlQuerier implements GalleryStorage {
	/**
	 * Whole numbers only, used for arcsec center and field-of-view output.
	 */
	private DecimalFormat arcsecFormat = new DecimalFormat( "###" );
	private DecimalFormat cadenceFormat = new DecimalFormat( "###.###" );

	/**
	 * Orders map entries by their values read as ints. An empty value ranks as -1, ahead of any
	 * non-negative number. A non-numeric value throws NumberFormatException.
	 */
	class HashMapComparatorInt implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			String firststring = ((Map.Entry) o1).getValue().toString();
			String secondstring = ((Map.Entry) o2).getValue().toString();
			int firstint = -1;
			int secondint = -1;
			if ( !firststring.isEmpty() )
				firstint = Integer.parseInt(firststring);
			if ( !secondstring.isEmpty() )
				secondint = Integer.parseInt(secondstring);
			if ( firstint < secondint )
				return -1;
			else if ( firstint == secondint )
				return 0;
			return 1;
		}
	}

	/**
	 * Orders map entries by their values' text, ignoring case.
	 */
	class HashMapComparatorString implements Comparator {
		
		@Override
		public int compare(Object o1, Object o2) {
			int toreturn = ( ((Map.Entry) o1).getValue().toString().compareToIgnoreCase( ((Map.Entry) o2).getValue().toString() ) );
			return toreturn;
		}
	}
	
	/**
	 * Builds one parameterized query over voevents from the optional filters. Null or empty
	 * filters are skipped. Returns one map per row, a single {"count"} map in count mode, null for
	 * an unparseable time, and an empty list on SQL error.
	 */
	public List<Map> searchEvents(
                                  String[] selects,             //select can be the entire list of select values, or just one select value, or null/empty
                                  boolean count,                //if this is true, the select param is ignored
                                  boolean temporalmode,         //if this is true, and start and stop time are both present, we will temporally expand them by a week
                                  String startTime,
                                  String stopTime,
                                  String[] wavelengths,
                                  String[] instruments,
                                  String[] umodes,
                                  String[] rankings,
                                  String[] noaaNums,
                                  String[] jopIds,
                                  String[] targets,
                                  String[] observers,
                                  String[] herEvents,
                                  boolean herEventsAndMode,     //if this is true, we will use AND to join the HER event terms instead of OR
                                  String descriptive,
                                  String sciObjectives,
				  String xcen,
				  String ycen,
                                  String xCenMin,
                                  String xCenMax,
                                  String yCenMin,
                                  String yCenMax,
                                  String xFovMin,
                                  String xFovMax,
                                  String yFovMin,
                                  String yFovMax,
                                  String cadenceMin,
                                  String cadenceMax
                                 ) throws IOException, Exception {
		PreparedStatement planStP = null;
		ResultSet planRsP = null;
		// Values are bound positionally, so every clause must add its values here in the same
		// order as its "?" marks appear in wherestring.
		List<String> queryParams = new ArrayList<String>();
		// Names are stored lowercase because lookups lowercase the requested key first.
		HashSet validparams = new HashSet();
		boolean startrequested = false;
        boolean oldspatialsearch = false;
		
		// all of the valid params for sanity's sake
		validparams.add("cadences");
		validparams.add("cataloglink");
		validparams.add("category");
		validparams.add("coordinatesystem");
		validparams.add("date");
		validparams.add("descriptions");
		validparams.add("eventid");
		validparams.add("eventtype");
		validparams.add("goal");
		validparams.add("instrument");
		validparams.add("joinsb");
		validparams.add("jopid");
		validparams.add("loc");
		validparams.add("maxcadence");
		validparams.add("mincadence");
		validparams.add("noaanum");
		validparams.add("note");
		validparams.add("obsid");
		validparams.add("obsnum");
		validparams.add("obstitle");
		validparams.add("observers");
		validparams.add("planners");
		validparams.add("position2d");
		validparams.add("purpose");
		validparams.add("ranking");
		validparams.add("receipttime");
		validparams.add("role");
		validparams.add("sciobjectives");
		validparams.add("starttime");
		validparams.add("stoptime");
		validparams.add("target");
		validparams.add("telescope");
		validparams.add("tohbans");
		validparams.add("umodes");
		validparams.add("viewcount");
		validparams.add("waveids");
		validparams.add("wavelength");
		validparams.add("wavelengths");
		validparams.add("xcen");
		validparams.add("xfov");
		validparams.add("ycen");
		validparams.add("yfov");
		validparams.add("herevents");
		String oneselect = "";
		String selectsstring = "";
		String distinctstring = " DISTINCT ";
		// Every clause ends in "AND", so the chain is always completed by negateString. This role
		// filter is always applied.
		String wherestring = " role = 'utility' AND";

		// A count query must not use DISTINCT, so both the select list and DISTINCT are replaced.
		if ( count ) { //this trumps everything else
			selectsstring = " COUNT(*) ";
			distinctstring = "";
		} else if ( ( selects == null ) || ( selects.length < 1 ) || ( ( selects.length == 1 ) && ( selects[0].equals("eventId") ) ) ) {
			selectsstring = " \"eventId\", \"startTime\"";
			String[] tempsel = {"eventId", "startTime"};
			selects = tempsel;

		} else {
			for ( int ii = 0; ii < selects.length; ii++ ) {
				// Unknown select names append nothing. The endsWith check keeps a second comma
				// from being added after one.
				if ( ( ii > 0 ) && ( !selectsstring.endsWith(",") ) )
					selectsstring += ",";

				//circuitous method for validating, harkens to the old days.  pick strings manually, append them to the select, and return to finish in a bit
				if( selects[ii].equalsIgnoreCase("catalogLink") ) {
					// catalogLink is stored in the "loc" column.
					oneselect = "loc";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("cadences") == 0 ) {
					oneselect = "cadences";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("category") == 0 ) {
					oneselect = "category";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("coordinateSystem") == 0 ) {
					oneselect = "coordinateSystem";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("date") == 0 ) {
					oneselect = "date";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("descriptions") == 0 ) {
					oneselect = "descriptions";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("eventId") == 0 ) {
					oneselect = "eventId";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("eventType") == 0 ) {
					oneselect = "eventType";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("goal") == 0 ) {
					oneselect = "goal";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("instrument") == 0 ) {
					oneselect = "instrument";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("joinSb") == 0 ) {
					oneselect = "joinSb";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("jopId") == 0 ) {
					oneselect = "jopId";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("maxCadence") == 0 ) {
					oneselect = "maxCadence";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("minCadence") == 0 ) {
					oneselect = "minCadence";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("noaaNum") == 0 ) {
					oneselect = "noaaNum";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("note") == 0 ) {
					oneselect = "note";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("obsId") == 0 ) {
					oneselect = "obsId";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("obsNum") == 0 ) {
					oneselect = "obsNum";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("obsTitle") == 0 ) {
					oneselect = "obsTitle";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("observers") == 0 ) {
					oneselect = "observers";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("planners") == 0 ) {
					oneselect = "planners";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("position2D") == 0 ) {
					oneselect = "position2D";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("purpose") == 0 ) {
					oneselect = "purpose";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("ranking") == 0 ) {
					oneselect = "ranking";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("receiptTime") == 0 ) {
					oneselect = "receiptTime";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("role") == 0 ) {
					oneselect = "role";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("sciObjectives") == 0 ) {
					oneselect = "sciObjectives";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("startTime") == 0 ) {
					oneselect = "startTime";
					selectsstring += " \"" + oneselect + "\"";
					// Remembered so ORDER BY startTime does not add the column again.
					startrequested = true;
				} else if( selects[ii].compareToIgnoreCase("stopTime") == 0 ) {
					oneselect = "stopTime";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("target") == 0 ) {
					oneselect = "target";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("telescope") == 0 ) {
					oneselect = "telescope";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("tohbans") == 0 ) {
					oneselect = "tohbans";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("uModes") == 0 ) {
					oneselect = "uModes";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("viewCount") == 0 ) {
					oneselect = "viewCount";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("waveIds") == 0 ) {
					oneselect = "waveIds";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("wavelengths") == 0 ) {
					oneselect = "wavelengths";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("wavelength") == 0 ) {
					// The singular name maps to the plural column.
					oneselect = "wavelengths";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("xCen") == 0 ) {
					oneselect = "xCen";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("xFov") == 0 ) {
					oneselect = "xFov";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("yCen") == 0 ) {
					oneselect = "yCen";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("yFov") == 0 ) {
					oneselect = "yFov";
					selectsstring += " \"" + oneselect + "\"";
				} else if( selects[ii].compareToIgnoreCase("herevents") == 0 ) {
					// herevents maps to the her_events column.
					oneselect = "her_events";
					selectsstring += " \"" + oneselect + "\"";
				}

			}
		}

		Date start = null;
		Date end = null;

		if ( ( startTime != null ) && ( !startTime.isEmpty() ) ) {
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				// SimpleDateFormat.parse(String) reads from the start and ignores trailing text.
				// Any value that begins with a date is accepted here, and its time part is dropped
				// from start.
				start = (Date)dateformat.parse(startTime);
			} catch (ParseException ex) {
				SimpleDateFormat dateformat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					start = (Date)dateformat2.parse(startTime);
				} catch (ParseException ex2) {
					SimpleDateFormat dateformat3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					try {
						start = (Date)dateformat2.parse(startTime);
					} catch (ParseException ex3) {
						// An unparseable start time returns null rather than an empty list, so
						// callers must handle both.
						return null;
					}
				}
			}
		}

		if ( ( stopTime != null ) && ( !stopTime.isEmpty() ) ) {
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				end = (Date)dateformat.parse(stopTime);
			} catch (ParseException ex) {
				SimpleDateFormat dateformat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					end = (Date)dateformat2.parse(stopTime);
				} catch (ParseException ex2) {
					SimpleDateFormat dateformat3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					try {
						end = (Date)dateformat2.parse(stopTime);
					} catch (ParseException ex3) {
						return null;
					}
				}
			}
		}

		if( temporalmode ) {
			if( ( startTime != null ) && ( !startTime.isEmpty() ) && ( stopTime != null ) && ( !stopTime.isEmpty() ) ) {
				final DateFormat output = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// 7 days = 1000*60*60*24*7 = 604,800,000 ms, which still fits in int arithmetic.
				// This changes start and end in place. It runs only in temporal mode with both
				// times present.
				start.setTime(start.getTime() - 1000 * 60 * 60 * 24 * 7);
				end.setTime(end.getTime() + 1000 * 60 * 60 * 24 * 7 );
				String earliestStart = output.format(start);
				String latestEnd = output.format(end);
				// earliestStart and latestEnd are the padded bounds. The raw stopTime and
				// startTime strings fill the other two placeholders.
				wherestring += " \"startTime\" > ? AND " + "\"startTime\"" + " < ? AND ";
				queryParams.add(earliestStart);
				queryParams.add(stopTime);
				wherestring += "\"stopTime\" > ? AND " + "\"startTime\"" + " < ? AND ";
				queryParams.add(startTime);
				queryParams.add(latestEnd);
			}
		} else {
			if( ( startTime != null ) && ( !startTime.isEmpty() )) {
				wherestring += " " + "\"startTime\"" + ">?" + " AND";
				queryParams.add(startTime);
			}
			if( ( stopTime != null ) && ( !stopTime.isEmpty() ) ) {
				wherestring += " " + "\"stopTime\"" + "<?" + " AND";
				queryParams.add(stopTime);
			}
		}

		//wavelengths can have multiple values, but we don't want to enforce a precise array of values in the database
		//so each one is matched with its own LIKE, surrounded with %

		if( ( wavelengths != null ) && ( wavelengths.length > 0 ) ) {
			wherestring += " (";
			for( int ii = 0; ii < wavelengths.length; ii++ ) {
				wherestring += " wavelengths LIKE (";
				wherestring += "?";
				// Each wavelength is a substring match. For example, "171" becomes "%171%", and
				// the terms are ORed inside one group.
				queryParams.add("%" + wavelengths[ii] + "%");
				if( ii < wavelengths.length - 1 )
					wherestring += ") OR";
				else
					wherestring += ")) AND";
			}
		}

		if( ( instruments != null ) && ( instruments.length > 0 ) ) {
			boolean includesSDOCutout = false;
			wherestring += " instrument IN (";
			for( int ii = 0; ii < instruments.length; ii++ ) {
				wherestring += "?";
				queryParams.add(instruments[ii].toUpperCase());
				// Any AIA or HMI instrument also restricts results to rows with moviesonly =
				// false.
				if (instruments[ii].toUpperCase().contains("AIA") || instruments[ii].toUpperCase().contains("HMI")) {
					includesSDOCutout = true;
				}
				if( ii < instruments.length - 1 )
					wherestring += ",";
			}
			wherestring += ") AND";
			if (includesSDOCutout) {
				wherestring += " moviesonly = false AND";
			}
		}

		if( ( umodes != null ) && ( umodes.length > 0 ) ) {
			wherestring += " \"uModes\" IN (";
			for( int ii = 0; ii < umodes.length; ii++ ) {
				wherestring += "?";
				queryParams.add(umodes[ii]);
				if( ii < umodes.length - 1 )
					wherestring += ",";
			}
			wherestring += ") AND";
		}

		if( ( herEvents != null ) && ( herEvents.length > 0 ) ) {
			String eventTermJoin = " OR ";
			if (herEventsAndMode) {
				eventTermJoin = " AND ";
			}

			wherestring += " (";
			for( int ii = 0; ii < herEvents.length; ii++ ) {
				wherestring += "her_events like ?";
				// Codes are uppercased and matched with hyphens on both sides. For example, "fl"
				// becomes "%-FL-%".
				queryParams.add("%-" + herEvents[ii].toUpperCase() + "-%");
				if( ii < herEvents.length - 1 )
					wherestring += eventTermJoin;
			}
			wherestring += ") AND";
		}

		if( ( rankings != null ) && ( rankings.length > 0 ) ) {
			wherestring += " rankings IN (";
			for( int ii = 0; ii < rankings.length; ii++ ) {
				wherestring += "?";
				queryParams.add(rankings[ii]);
				if( ii < rankings.length - 1 )
					wherestring += ",";
			}
			wherestring += ") AND";
		}

		if( ( noaaNums != null ) && ( noaaNums.length > 0 ) ) {
			wherestring += " \"noaaNum\" IN (";
			for( int ii = 0; ii < noaaNums.length; ii++ ) {
				wherestring += "?";
				queryParams.add(noaaNums[ii]);
				if( ii < noaaNums.length - 1 )
					wherestring += ",";
			}
			wherestring += ") AND";
		}

		if( ( jopIds != null ) && ( jopIds.length > 0 ) ) {
			wherestring += " \"jopId\" IN (";
			for( int ii = 0; ii < jopIds.length; ii++ ) {
				wherestring += "?";
				queryParams.add(jopIds[ii]);
				if( ii < jopIds.length - 1 )
					wherestring += ",";
			}
			wherestring += ") AND";
		}

		if( ( targets != null ) && ( targets.length > 0 ) ) {
			wherestring += " target IN (";
			for( int ii = 0; ii < targets.length; ii++ ) {
				wherestring += "?";
				queryParams.add(targets[ii]);
				if( ii < targets.length - 1 )
					wherestring += ",";
			}
			wherestring += ") AND";
		}

		if( ( observers != null ) && ( observers.length > 0 ) ) {
			wherestring += " observers IN (";
			for( int ii = 0; ii < observers.length; ii++ ) {
				wherestring += "?";
				queryParams.add(observers[ii]);
				if( ii < observers.length - 1 )
					wherestring += ",";
			}
			wherestring += ") AND";
		}

		if( ( descriptive != null ) && ( !descriptive.isEmpty() ) ) {
			wherestring += " (descriptions ILIKE ? OR";
			wherestring += " \"obsTitle\" ILIKE ? OR";
			wherestring += " goal ILIKE ? OR";
			wherestring += " purpose ILIKE ?) AND";
			// One value per ILIKE, bound four times in column order.
			for( int ii = 0; ii < 4; ii++ )
				queryParams.add("%" + descriptive + "%");
		}

		if( ( sciObjectives != null ) && ( !sciObjectives.isEmpty() ) ) {
			wherestring += " \"sciObjectives\" ILIKE ? AND";
			queryParams.add("%" + sciObjectives + "%");
		}
		
		// Opens a double group only when both xcen and ycen are given. The block below either
		// closes it or strips it, depending on whether any range term was added in between.
		if( ( xcen != null ) && ( !xcen.isEmpty() ) && ( ycen != null ) && ( !ycen.isEmpty() ) )
			wherestring += " ((";

		// Each range applies only when both ends are given. A lone min or max is ignored.
		if( ( xCenMin != null ) && ( !xCenMin.isEmpty() ) && ( xCenMax != null ) && ( !xCenMax.isEmpty() ) ) {
			wherestring += " \"xCen\">=? AND ";
			wherestring += " \"xCen\"<=? AND";
			queryParams.add(xCenMin);
			queryParams.add(xCenMax);
            oldspatialsearch = true;
        }
			
		if( ( yCenMin != null ) && ( !yCenMin.isEmpty() ) && ( yCenMax != null ) && ( !yCenMax.isEmpty() ) ) {
			wherestring += " \"yCen\">=? AND ";
			wherestring += " \"yCen\"<=? AND";
			queryParams.add(yCenMin);
			queryParams.add(yCenMax);
            oldspatialsearch = true;
        }
			
		if( ( xFovMin != null ) && ( !xFovMin.isEmpty() ) && ( xFovMax != null ) && ( !xFovMax.isEmpty() ) ) {
			wherestring += " \"xFov\">=? AND ";
			wherestring += " \"xFov\"<=? AND";
			queryParams.add(xFovMin);
			queryParams.add(xFovMax);
            oldspatialsearch = true;
        }
			
		if( ( yFovMin != null ) && ( !yFovMin.isEmpty() ) && ( yFovMax != null ) && ( !yFovMax.isEmpty() ) ) {
			wherestring += " \"yFov\">=? AND ";
			wherestring += " \"yFov\"<=? AND";
			queryParams.add(yFovMin);
			queryParams.add(yFovMax);
            oldspatialsearch = true;
        }
			
		if( ( xcen != null ) && ( !xcen.isEmpty() ) && ( ycen != null ) && ( !ycen.isEmpty() ) ) {
            if ( oldspatialsearch ) {
                // Drops the trailing "AND" left by the last range term so the range group can
                // close with ") OR (". For example, "... \"yFov\"<=? AND" becomes "... \"yFov\"<=?
                // " and the point test becomes the second alternative. The two "((" opened above
                // are closed by the "))" below.
                wherestring = wherestring.substring( 0, wherestring.length() - 3 );
                wherestring += ") OR (";
                // The point matches when it lies strictly inside the event's box. For example,
                // xCen=100 and xFov=200 give 0 < x < 200.
                wherestring += "(\"xCen\" - 0.5 * \"xFov\" < ?) AND ";
                wherestring += "(\"xCen\" + 0.5 * \"xFov\" > ?) AND ";
                wherestring += "(\"yCen\" - 0.5 * \"yFov\" < ?) AND ";
                wherestring += "(\"yCen\" + 0.5 * \"yFov\" > ?)";
                wherestring += ")) AND";
            } else {
                // With no range terms, this drops the "((" opened above, keeping only its leading
                // space, so the point test is ANDed in without grouping.
                wherestring = wherestring.substring( 0, wherestring.length() - 2 );
                wherestring += "(\"xCen\" - 0.5 * \"xFov\" < ?) AND ";
                wherestring += "(\"xCen\" + 0.5 * \"xFov\" > ?) AND ";
                wherestring += "(\"yCen\" - 0.5 * \"yFov\" < ?) AND ";
                wherestring += "(\"yCen\" + 0.5 * \"yFov\" > ?)";
                wherestring += " AND";
            }
            // Bound in placeholder order: x, x, y, y, for the four box tests above.
            queryParams.add(xcen);
            queryParams.add(xcen);
            queryParams.add(ycen);
            queryParams.add(ycen);
        }

		// Cadence bounds are independent: either one may be given alone.
		if( ( cadenceMin != null ) && ( !cadenceMin.isEmpty() ) ) {
			wherestring += " \"minCadence\">=? AND";
			queryParams.add(cadenceMin);
		}

		if( ( cadenceMax != null ) && ( !cadenceMax.isEmpty() ) ) {
			wherestring += " \"maxCadence\"<=? AND";
			queryParams.add(cadenceMax);
		}

		final String DATE_FMT_SPACE = "yyyy-MM-dd HH:mm:ss";
		Calendar cal = Calendar.getInstance( TimeZone.getTimeZone("GMT") );
		SimpleDateFormat sdf = new SimpleDateFormat( DATE_FMT_SPACE );
		String timeappend = sdf.format( cal.getTime() );
		// Excludes TEST instrument and telescope rows, and rows whose expires time has passed. The
		// current time is written into the SQL as a literal rather than bound.
		String negateString = " instrument != 'TEST' AND telescope != 'TEST' AND (expires IS NULL OR expires > '" + timeappend + "')";

		String orderByString = "";
		// DISTINCT survives only for a single selected column, which is then ordered ascending by
		// its own name. Multi-column queries drop DISTINCT and are ordered newest first.
		if( !distinctstring.isEmpty() ) {
			if( ( selects != null ) && ( selects.length == 1 ) ) {
				if ( !selects[0].equals("eventId") ) {
					// oneselect holds the column mapped from the single select, so this orders by
					// the real column name, such as "loc" for catalogLink.
					orderByString = " ORDER BY \"" + oneselect + "\" ASC";
				}
			} else {
				distinctstring = "";
				// Adds startTime only if it was not already selected, so ORDER BY has the column
				// without selecting it twice.
				if ( !startrequested )
					selectsstring += ", " + "\"startTime\"";
				orderByString = " ORDER BY \"startTime\" DESC";
			}
		}

		List returnlist = new ArrayList();
		String finalstring = "SELECT " + distinctstring + selectsstring + " FROM voevents WHERE " + wherestring + negateString + orderByString + ";";
		
		// okay, is it true that we have sanitized the input (deleted ['"] really and validated the selects input).
		// we can run it
		log( "finalstring: " + finalstring + ", now making conn" );
		Connection tempConn = getConn();
		log( "conn made" );
		planStP = tempConn.prepareStatement( finalstring, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
		for( int ii = 0; ii < queryParams.size(); ii++ )
			planStP.setObject( ii + 1, queryParams.get(ii), Types.OTHER );
		try {
			planRsP = planStP.executeQuery();
		} catch ( PSQLException ex ) {
			logException( ex );
			tempConn.close();
			return returnlist;
		}
		
		if( count ) {
			// COUNT(*) always yields exactly one row, read through its "count" label.
			planRsP.next();
			Map value = new HashMap();
			value.put("count", planRsP.getInt("count"));
			returnlist.add(value);
		} else {
			boolean waveorjop = false;
			HashMap jophashmap = new HashMap();
			HashMap wavehashmap = new HashMap();
			// A lone jopId or wavelength select is collapsed. Each row's value goes to
			// removeCommas with the matching map. The map values are then sorted and emitted as
			// one map per value.
			if( ( selects != null ) && ( selects.length == 1 ) ) {
				while( planRsP.next() ) {
					for( int ii = 0; ii < selects.length; ii++ ) {
						String curkey = selects[ii];
						if( curkey.equalsIgnoreCase("wavelength") )
							curkey = "wavelengths";	//wavelengths are stored in plural, since they can occur in multiples
						if( curkey.equalsIgnoreCase("herevents") )
							curkey = "her_events";   //These are stored in her_events in the voevents table
						if( curkey.equalsIgnoreCase("cataloglink") )
							curkey = "loc";   //oh, cataloglink is called loc in the voevents table
						String dbline = planRsP.getString(curkey);
							if( dbline != null ) {
							if( selects[ii].equalsIgnoreCase("jopid") ) {
								removeCommas( dbline, jophashmap );
								waveorjop = true;
							} else if( ( selects[ii].equalsIgnoreCase("wavelengths") ) || ( selects[ii].equalsIgnoreCase("wavelength") ) ) {
								removeCommas( dbline, wavehashmap );
								waveorjop = true;
							}
						}
					}
				}

				if( !jophashmap.isEmpty() ) {
					List list = new LinkedList( jophashmap.entrySet() );
					// jopIds sort numerically. Wavelengths below sort case-insensitively as text.
					Collections.sort( list, new HashMapComparatorInt() );
					Iterator iter = list.iterator();
					while( iter.hasNext() ) {
						Map result = new HashMap();
						Map.Entry entry = ((Map.Entry)iter.next());
						result.put( "jopId", entry.getValue() );
						returnlist.add(result);
					}
				} else if ( !wavehashmap.isEmpty() ) {
					List list = new LinkedList( wavehashmap.entrySet() );
					Collections.sort( list, new HashMapComparatorString() );
					Iterator iter = list.iterator();
					while( iter.hasNext() ) {
						Map result = new HashMap();
						Map.Entry entry = ((Map.Entry)iter.next());
						result.put( "wavelengths", entry.getValue() );
						returnlist.add(result);
					}
				}

				// Rewinds so the loop below can read the same rows again. This needs the
				// scrollable result set requested when preparing the statement.
				planRsP.beforeFirst();
			} 

			// When jop or wave values were collected, per-event maps are not emitted.
			if( !waveorjop ) {
				while( planRsP.next() ) {
					Map eventMap = new HashMap();
					for( int ii = 0; ii < selects.length; ii++ ) {

						// we will actually send an eventvo for every event.  but only put things in that are in the validparams array, and only if the query actually asked for them
						// this seems necessary since we don't have control over all of the rest of requests, and we will have to screen out bad stuff
						// so yes, this is a reverse sanitization, since we are involving data from the database
						String curKey = selects[ii];
						// Only requested names listed in validparams reach the output. The check
						// is case-insensitive because validparams holds lowercase names.
						if (!validparams.contains(curKey.toLowerCase())) {
							continue;
						}

						if( curKey.equalsIgnoreCase("cataloglink"))
							eventMap.put("catalogLink", planRsP.getString("loc"));
						else if( curKey.equalsIgnoreCase("wavelength"))
							eventMap.put("wavelength", planRsP.getString("wavelengths"));
						else if( curKey.equalsIgnoreCase("herevents"))
							eventMap.put("herevents", planRsP.getString("her_events"));
						else if( (curKey.equalsIgnoreCase("xcen")) || (curKey.equalsIgnoreCase("ycen")) || (curKey.equalsIgnoreCase("xfov")) || (curKey.equalsIgnoreCase("yfov")) )
							eventMap.put(curKey, this.arcsecFormat.format(planRsP.getDouble(curKey)));
						else if( (curKey.equalsIgnoreCase("minCadence")) || (curKey.equalsIgnoreCase("maxcadence")) )
							eventMap.put(curKey, this.cadenceFormat.format(planRsP.getDouble(curKey)));
						else if( !curKey.equalsIgnoreCase("cadences") ) //cadences are not returned
							eventMap.put(curKey, planRsP.getString(curKey));
					}
					returnlist.add(eventMap);
				}
			}
		}
		tempConn.close();
		return returnlist;
	}

}
