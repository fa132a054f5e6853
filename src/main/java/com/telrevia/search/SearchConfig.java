package com.telrevia.search;

import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** A class that holds the configuration data for HEK searches, as well as some helper functions
 */
public class SearchConfig
{
    // IRIS windows
    public static final double[] WINDOW_CENTERS = {1333.79, 1334.53, 1335.20, 1335.71,
        1338.61, 1340.39, 1345.95,
        1349.43, 1351.66, 1354.05, 1354.29, 1355.60, 1355.84, 1357.13,
        1357.66, 1358.19, 1358.51,
        1392.15, 1392.59, 1392.82, 1393.33, 1393.78,
        1396.11, 1397.22, 1398.06, 1399.03, 1399.77, 1399.97, 1401.16, 1401.51, 1402.77,
        1404.79, 1404.82, 1405.61, 1406.04, 2796.2, 2803.4
        };
    /**
     * Each name pairs with the WINDOW_CENTERS entry at the same index. Both arrays hold 37 entries
     * and must keep the same order.
     */
    public static final String[] WINDOW_NAMES = {"S I 1334", "C II 1335", "Ni II 1335", "C II 1336",
        "O IV 1339", "Ni II 1340", "Ni II 1346",
        "Fe XII 1349", "Cl I 1352", "Fe XXI 1354", "C I 1354", "O I 1356", "C I 1356", "C I 1357",
        "C I 1358", "C I 1358", "O I 1359",
        "Fe II 1392", "S I 1393", "Fe II 1393", "Ni II 1393", "Si IV 1394",
        "S I 1396", "O IV 1397", "S IV 1398", "Ni II 1399", "O IV 1400", "Fe II 1400", "O IV 1401", "S I 1402", "Si IV 1403",
        "S IV 1405", "O IV 1405", "Fe II 1406", "S IV 1406",
        "Mg II k 2796", "Mg II h 2803"
        };

    /**
     * Base of each wheel. Wheel n holds the part of an obsid from BART_OBSWHEELS[n-1] up to, but
     * not including, BART_OBSWHEELS[n].
     */
    public static final long [] BART_OBSWHEELS = new long[] {
            1,
            100,
            2000,
            20000,
            250000,
            1000000,
            5000000,
            10000000,
            20000000,
            200000000
        };

    public static long decompObsWheel(int wheelnum, long obsid)
    {
        long valTemp=obsid;
        // Wheel 10 has no upper bound, so it keeps everything from 200000000 upward. It is checked
        // before the range test, so 10 never returns -1.
        if(wheelnum==10)
            return(obsid-(obsid%BART_OBSWHEELS[9]));
        if ((wheelnum < 1) || (wheelnum > 10))
            return(-1);
        // Strip every wheel at or above this one, starting from the largest. For obsid 3620258102
        // and wheel 3 this leaves 3620258102 % 200000000 = 20258102, then % 20000000 = 258102,
        // then % 250000 = 8102, then % 20000 = 8102.
        for (int j=9; j>=wheelnum; j--)
        {
            valTemp = valTemp%BART_OBSWHEELS[j];
        }
        // Round down to a multiple of this wheel's base. In the example above, 8102 / 2000 = 4, so
        // the result is 8000.
        long wheelVal = (valTemp / BART_OBSWHEELS[wheelnum-1]) * BART_OBSWHEELS[wheelnum-1];
        return(wheelVal);
    }

    public static long decompObsWheelBaseMutliple(int wheelnum, long obsid)
    {
        // Wheel 10 is rejected here, though decompObsWheel accepts it. With the example obsid and
        // wheel 3, this returns 8000 / 2000 = 4.
        if ((wheelnum < 1) || (wheelnum > 9))
            return(-1);
        long wheel=decompObsWheel(wheelnum, obsid);
        wheel/=BART_OBSWHEELS[wheelnum-1];
        return(wheel);
    }

    /**(static) Hashmap of the postgre commands to be used for the 'WHERE' clause of different primary instruments
     */
    public static HashMap<String, String> whereForPrimary;
    /**(static) The set of valid instruments that can be used in a 'correlations' search
     */
    public static Set<String> validCorrTypes;

    public static String renameSearchTerm(String term)
    {
        // Matching is case-insensitive. Terms that are not listed are returned unchanged.
        if (term.equalsIgnoreCase("tableVersion"))
            return("obswheel10");
        if (term.equalsIgnoreCase("endTime"))
            return("stopTime");
        return(term);
    }

    /** Helper function that processes the keywords of an HEK search for a primary instrument, and collects the requested correlations
     * @param terms The unfiltered list of keywords, with values, from the URL query string
     * @param reqC The list of secondary instruments that are required to be in a correlations search
     * @param optC The list of optional secondary instruments for a correlations search
     * @return A data structure consisting of the (renamed) keywords, a list of any necessary secondary instruments, and a list of optional correlations not already required
     */
    public static CorrSearchParams cleanSearchMap(Map<String, String> terms, String [] reqC, String [] optC)
    {
        CorrSearchParams retval=new CorrSearchParams();
        HashMap<String, String> redone=new HashMap<String,String>();
        boolean primaryInstValid=false;
        Iterator iterator=terms.keySet().iterator();
        while (iterator.hasNext())
        {
            String key=(String) iterator.next();
            String val=terms.get(key);
            if(key.equals("instrument"))
            {
                // The match is case-sensitive against the keys set by setupInsts, which must run
                // first. "instrument" itself is not renamed.
                if(whereForPrimary.keySet().contains(val))
                    primaryInstValid=true;
            }
            // If both a term and its rename are present, such as "endTime" and "stopTime",
            // whichever the map iterates last wins.
            redone.put(renameSearchTerm(key), val);
            if(key.equals("bypasslimit"))
            {
                try
                {
                   // This is true only for "true" in any case. Any other value, including an
                   // absent one, leaves noLimit false.
                   retval.noLimit=Boolean.parseBoolean(val);
                }
                catch(Exception e)
                {
                    retval.noLimit=false;
                }
                
            }
        }
        // On failure cleanParams is null and both correlation lists are empty. Callers must check
        // error first.
        if(!primaryInstValid)
        {
            retval.cleanParams=null;
            retval.error="Invalid or missing 'instrument': "+terms.get("instrument");
            return(retval);
        }
        retval.cleanParams=redone;
        if(reqC!=null)
        {
            for (String inst : reqC)
            {
                // Unknown correlation names are dropped without any error.
                if(validCorrTypes.contains(inst))
                    retval.reqCorr.add(inst);
            }
        }
        if(optC!=null)
        {
            for (String inst : optC)
            {
                if(validCorrTypes.contains(inst))
                    retval.optCorr.add(inst);
            }
        }
        
        // An instrument given as both required and optional is kept only as required.
        retval.optCorr.removeAll(retval.reqCorr);
        return(retval);
    }

    /** Reads the JSON column config file and sorts its columns into the given collections.
     * @param absPath The location of the config file, on the deploy server
     * @param ignores A HashSet that will be populated with the names of columns that should not be searched
     * @param groupIgnores A HashSet that will be populated with the names of the group overlay columns that should not be searched
     * @param specials A HashSet that will be populated with the names of columns that are ignored for database work, but read in for other processing in the search processor (bbox, date, rank, etc.)
     * @param renames A hash map of columns that are renamed from the standard naming on the database
     * @param smallOnly A HashSet that will be populated with the names of columns that are always to be retrieved for optimized small searches
     * @param mediumOnly A HashSet that will be populated with the names of columns that are only to be retrieved for optimized medium searches
     */
    public static void readJSONConfig(String absPath, Set<String> ignores, Set<String> groupIgnores, Set<String> specials, Map<String, String> renames, Set<String> smallOnly, Set<String> mediumOnly)
    {


    	try(BufferedReader read=new BufferedReader(new FileReader(absPath)))
    	{
            while(true)
            {
                String line=read.readLine();
                if(line==null)
                    break;
                // A line starting with "colname" is the header. Field 0 is the column, field 1 its
                // category or new name, and the optional field 2 is NOGROUP.
                if(line.toLowerCase().startsWith("colname"))
                    continue;
                String [] parts=line.split(",");
                if((parts.length>=3) && (parts[2].equalsIgnoreCase("NOGROUP")))
                    groupIgnores.add(parts[0]);
                if(parts[1].equalsIgnoreCase("SPECIAL"))
                    specials.add(parts[0]);
                else if(parts[1].equalsIgnoreCase("NONE"))
                    ignores.add(parts[0]);
                else if(parts[1].equalsIgnoreCase("SMALL"))
                {
                    // SMALL columns are also added to mediumOnly, so the medium set always
                    // contains the small set.
                    smallOnly.add(parts[0]);
                    mediumOnly.add(parts[0]);
                }
                else if(parts[1].equalsIgnoreCase("MEDIUM"))
                    mediumOnly.add(parts[0]);
                else if(parts[1].length()>0)
                    renames.put(parts[0], parts[1]);
            }
            read.close();
    	}
    	catch(Exception e)
    	{
            // Any exception stops reading, but entries already added to the sets stay.
            e.printStackTrace();
    	}
    }
    /** Reads the master config file and initialize the hashmap for converting URL terms in a search into the correct search term and table in the database
     * @param absPath The full path to the config file on the deployment server
     * @return A HashMap for converting URL terms into search terms 
     */
    public static HashMap<String, SearchTerm> readConfig(String absPath)
    {
        HashMap<String, SearchTerm> map=new HashMap<String, SearchTerm>();
        System.out.println("reading search config from "+absPath);
        try(BufferedReader read=new BufferedReader(new FileReader(absPath)))
        {
            while(true)
            {
                String line=read.readLine();
                if(line==null)
                    break;
                String [] parts=line.split(",", -1);
                if(parts.length<ConfigCols.values().length)
                {
                    System.err.println("bad config file row: "+line);
                    continue;
                }
                SearchTerm term=new SearchTerm();
                term.column=parts[ConfigCols.dbcolname.ordinal()];
                // Rows are skipped when they have no URL name or table, a table other than
                // voevents or groups_new, or a groups_new row without a group name.
                if(parts[ConfigCols.inUrlName.ordinal()].length()==0)
                    continue;
                term.urlTerm=parts[ConfigCols.inUrlName.ordinal()].toLowerCase();
                if(parts[ConfigCols.dbtable.ordinal()].length()==0)
                    continue;
                term.table=parts[ConfigCols.dbtable.ordinal()];
                if((!term.table.equalsIgnoreCase("voevents"))&&(!term.table.equalsIgnoreCase("groups_new")))
                    continue;
                term.pgType=parts[ConfigCols.pgtype.ordinal()];
                if(term.table.equalsIgnoreCase("groups_new"))
                {
                    term.groupname=parts[ConfigCols.groupname.ordinal()];
                    if(term.groupname.length()==0)
                        continue;
                }
                String searchTypeTemp=parts[ConfigCols.searchCriteria.ordinal()];
                if(searchTypeTemp.equalsIgnoreCase("multior"))
                    term.searchType=SearchType.MULTIOR;
                else if(searchTypeTemp.equalsIgnoreCase("minmax"))
                    term.searchType=SearchType.MINMAX;
                else if(searchTypeTemp.equalsIgnoreCase("ilike"))
                    term.searchType=SearchType.ILIKE;
                else if(searchTypeTemp.equalsIgnoreCase("special"))
                    term.searchType=SearchType.SPECIAL;
                else if(searchTypeTemp.equalsIgnoreCase("singleand"))
                    term.searchType=SearchType.MULTIAND;
                else
                    continue;
                // SPECIAL terms may leave the column and type empty. Every other search type needs
                // both.
                if((term.searchType!=SearchType.SPECIAL) &&((term.column.length()==0)||(term.pgType.length()==0)))
                    continue;
                String searchTypeInst=parts[ConfigCols.instrument.ordinal()];
                if((searchTypeInst!=null) && (!searchTypeInst.equals("")))
                {
                    // The instrument field is a list separated by hyphens.
                    String [] insts=searchTypeInst.split("-");
                    for (String inst : insts)
                    {
                        term.insts.add(inst);
                    }
                }
                // Keys are lowercased URL terms, and a later row with the same term replaces the
                // earlier one.
                map.put(term.urlTerm, term);
            }
            read.close();
        }
        catch(IOException ioe)
        {
            System.err.println("bad error in config file: "+absPath);
            ioe.printStackTrace();
            // A read error returns null rather than a partial map.
            return(null);
        }
        return(map);
    }

    /** Reads the JSON config file and the columns of an HCR database table to print overlay code for each searchable column.
     * @param tableName The name of the table to read the columns of.  'voevents' or 'groups_new' should be the only options
     * @throws SQLException If there is an error in connecting to the HCR event database
     */
    public static void printHCROverlayCode(String tableName) throws SQLException
    {
        Set<String> ignores=new HashSet<String>();
        Set<String> specials=new HashSet<String>();
        Map<String, String> renames=new HashMap<String, String>();
        Set<String> smallDummy=new TreeSet<String>();
        Set<String> medDummy=new TreeSet<String>();
        Set<String> groupIgnores=new TreeSet<String>();
        // This path is relative to the working directory.
        SearchConfig.readJSONConfig("ConfigFiles/JSONConfig.csv", ignores, groupIgnores, specials, renames, smallDummy, medDummy);
        System.out.println("making overlay generation for "+tableName+"\n\n\n");
        // One row is enough here, since only the column metadata is read.
        String q="select * from "+tableName+" limit 1";
        try(Connection conn=HCRConsts.connectHCR(); Statement hcr=conn.createStatement(); ResultSet rs=hcr.executeQuery(q))
        {
            ResultSetMetaData rsmd=rs.getMetaData();
            for(int i=1; i<=rsmd.getColumnCount(); i++)
            {
                String colname=rsmd.getColumnName(i);
                // Ignores are matched on database names before any rename. NOGROUP applies only to
                // groups_new.
                if((ignores.contains(colname))||((tableName.equals("groups_new")&&(groupIgnores.contains(colname)))))
                    continue;
                if(renames.containsKey(colname))
                    colname=renames.get(colname);

                System.out.println(overlayCodeForTag(colname, rsmd.getColumnType(i)));
            }
        }
    }

    /** Helper function that takes the name of a column in the database, and the datatype, and outputs the Java code for a native overlay getter of that column
     * @param tag  The name of the column in the database
     * @param pgType the JDBC datatype of the column
     * @return A string with the code for the overlay getter
     */
    public static String overlayCodeForTag(String tag, int pgType)
    {
        String jType="String";

        // BIGINT maps to the boxed Long, while the other numeric types map to primitives. Any type
        // not listed falls back to String.
        if(pgType==java.sql.Types.BIGINT)
            jType="Long";
        if(pgType==java.sql.Types.INTEGER)
            jType="int";
        if((pgType==java.sql.Types.DOUBLE)||(pgType==java.sql.Types.FLOAT))
            jType="double";
        if(pgType==java.sql.Types.BOOLEAN)
            jType="boolean";
        
        String line="   public final native ";
        line+=jType+" get";
        StringBuilder b=new StringBuilder(tag);
        int i=0;
        // capitalize the first letter and each letter following an underscore
        do{
            // Only the case changes; underscores stay. "event_type" becomes "Event_Type", giving
            // getEvent_Type(), which returns this.event_type.
            b.replace(i, i+1, b.substring(i,i+1).toUpperCase());
            // indexOf returns -1 when no underscore is left, so i becomes 0 and the loop ends. A
            // trailing underscore leaves i equal to the length, which also ends it.
            i=b.indexOf("_",i)+1;
        }while(i>0&&i<b.length());
        String prettyName=b.toString();
        line+=prettyName+"() ";
        // The getter body reads the column by its original name; only the method name is
        // capitalized.
        line+="/*-{ return this."+tag+"; }-*/;";
        return(line);
    }
    /** Simple main function that calls printHCROverlayCode for the 'voevents' and 'groups_new' tables
     */
    public static void main(String[] args)
    {
        try
        {
            printHCROverlayCode("voevents");
            // An SQLException from voevents skips groups_new.
            printHCROverlayCode("groups_new");
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
    }

    public static void setupInsts()
    {
        whereForPrimary=new HashMap<String, String>();
        // IRIS rows also have to be processed and free of bad data.
        whereForPrimary.put("IRIS", "WHERE instrument = 'IRIS' and iris_processed = true and iris_baddata = false");
        whereForPrimary.put("SOT", "WHERE instrument = 'SOT'");
        whereForPrimary.put("EIS", "WHERE instrument = 'EIS'");
        whereForPrimary.put("SOTSP", "WHERE instrument = 'SOTSP'");
        validCorrTypes=new HashSet<String>();
        validCorrTypes.add("SOT");
        validCorrTypes.add("SOTSP");
        validCorrTypes.add("EIS");
        // XRT can be correlated, but it is not a valid primary instrument.
        validCorrTypes.add("XRT");
        validCorrTypes.add("IRIS");
    }

    public static void setupSelectLevels()
    {

    }
}
