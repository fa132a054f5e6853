/*
 * Builds shell scripts of mkdir, rsync, cvcp, mv, rm and ln commands for moving data directory
 * trees from one storage root to another, then makes each script executable with chmod 755. Each
 * generator takes its items from a list file, a directory listing, a database query, a fixed loop
 * or a date range, turns each item into command strings and writes them one per line. No copying
 * happens here: the only process started is the chmod. main calls HCRConsts.initDateFormats and
 * then runs the directory-listing generator with the class's source, destination and script
 * constants. The date-range generator reads its month and day path formats from HCRConsts.
 */
package com.telrevia.cleanup;

import com.telrevia.GenUtil;
import com.telrevia.hcriris.pipeline.GshuttleRsyncMaker;
import com.telrevia.solarb.HCRConsts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class GenericTieredRsyncer {
    /**
     * The source and destination roots end in a separator, so the date paths in makeDatewiseScript
     * are appended to them directly.
     */
    public static final String DESTBASE="/mimas/ssw_just_ssw_client/ssw_client/data/"; 
    public static final String SRCBASE="/mars/ssw_just_ssw_client/ssw_client/data/"; 
    public static final String SCRIPTFILE="/sanhome/jdoe/MarsMimasCutoutScript"; 
    
    /**
     * The range bounds are parsed with the month or day path format. A string that does not fit
     * that format makes makeDatewiseScript throw ParseException.
     */
    public static final String STARTTIME_STR="2016/01/01/"; 
    public static final String ENDTIME_STR="2016/12/31/"; 
    public static final String SYMLINK_SCRIPT="/sanhome/jdoe/CacheTransferScript"; 

    /**
     * Writes a copy command for every entry directly under SRCBASE. Deletion and cvcp are both
     * off, so each entry gets one rsync line.
     */
    public static void main(String args[]) {
        HCRConsts.initDateFormats(); 
        try {
            makeScriptFromDir(SRCBASE, DESTBASE,SCRIPTFILE,false,false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Collects the obsshort of each row where both flags are true. For each one it writes a mkdir
     * of the backup folder named after it, then an rsync of its aiacorr path. The source has no
     * trailing slash, so rsync copies the aiacorr directory itself into that folder.
     */
    private static void doAiacorrBackupScript() throws SQLException, IOException {
        Statement hcr=HCRConsts.connectHCR().createStatement(); 
        String q="select iris_obsshort from iris_aiacorr_track where shiftaia and aiacorr_applied"; 
        List<String> obsshorts=new ArrayList<String>(); 
        ResultSet rs=hcr.executeQuery(q); 
        while (rs.next()) {
            obsshorts.add(rs.getString(1)); 
        }
        rs.close(); 
        hcr.getConnection().close(); 
        hcr.close(); 
        String script = "/sanhome/jdoe/BackupAiacorrScript";
        BufferedWriter bw = new BufferedWriter(new FileWriter(script));
        String destbase="/irisa/data/prep_backup_aiacorr/"; 
        for (String o:obsshorts) {
            String src=GshuttleRsyncMaker.fullPathForObsshort("/irisa/data/prep/", o)+"aiacorr"; 
            String dest=destbase+o+"/";
            String cmd1="mkdir -p "+dest; 
            String cmd2="rsync -av "+src+" "+dest; 
            bw.write(cmd1+"\n");
            bw.write(cmd2+"\n");
        }        
        bw.close();
        Runtime.getRuntime().exec("chmod 755 "+script);
        System.out.println(script);

        
        
    }

    /**
     * Prints one rsync per line that splits into exactly two whitespace fields and skips every
     * other line. In the second field, each "./" is replaced by a root prefix to form the source.
     */
    private static void SuviHelper() throws IOException {
        String srcFile="/Users/jdoe/workspace/IRIS_RPTSVNDoc/SmallSuviDirs.txt"; 
        BufferedReader read=new BufferedReader(new FileReader(srcFile));
        String line=null; 
        while ((line=read.readLine())!=null) {
            String[] parts=GenUtil.whitespaceSplit(line); 
            if (parts.length!=2) {
                continue; 
            }
            String pathPart=parts[1]; 
            String cmd="rsync -av "+pathPart.replace("./", "/oberon/")+" /vesta/archive1/suvi/suvi_data/fm1/"; 
            System.out.println(cmd);            
        }
        read.close(); 
    }
    
    /**
     * For each matching URL row, writes mkdir and rsync commands for the www folder and for its
     * sibling wwwaia folder under the snowball root. Rows come in bw_gif_done order.
     */
    private static void makeIrisMigrateList(String destFile) throws SQLException,IOException {  
        BufferedWriter write=new BufferedWriter(new FileWriter(destFile)); 
        // Fixed at false, so the cvcp lines are never written.
        boolean doCvcp=false; 
        Statement hcr=HCRConsts.connectHCR().createStatement(); 
        String rawUrls="select * from cleaned_parent_urls where bw_gif_done ilike '%/irisa/data/level2/2019/12%' or bw_gif_done ilike '%/irisa/data/level2/2020%'  order by bw_gif_done"; 
        ResultSet rs=hcr.executeQuery(rawUrls); 
        while (rs.next()) {
            String url=rs.getString(1); 
            // The path runs from the first "/irisa/" up to and including the first "/www/". For
            // example, ".../irisa/data/level2/A/B/www/x.html" gives "/irisa/data/level2/A/B/www/".
            // A URL missing either marker makes substring throw StringIndexOutOfBoundsException.
            String irisPath=url.substring(url.indexOf("/irisa/")); 
            irisPath=irisPath.substring(0,irisPath.indexOf("/www/"))+"/www/"; 
            String destPath=irisPath.replace("/irisa/data/level2/", "/triton/iris_media_snowball/level2/"); 
            write.write("mkdir -p "+destPath+"\n");
            if (doCvcp) {
                write.write("/usr/cvfs/bin/cvcp -vuxyz "+irisPath+" "+destPath+"\n");
            }
            // Both paths end in a slash, so rsync copies the folder's contents into the
            // destination folder.
            write.write("rsync -av "+irisPath+" "+destPath+"\n");
            
            String irisWWWAIAPath = "/oberon/ssw"+url.substring(url.indexOf("/irisa/")); 
            irisWWWAIAPath=irisWWWAIAPath.substring(0, irisWWWAIAPath.indexOf("/www/"))+"/wwwaia/"; 
            String destAIAPath=irisWWWAIAPath.replace("/oberon/ssw/irisa/data/level2/", "/triton/iris_media_snowball/level2/");
            write.write("mkdir -p "+destAIAPath+"\n");
            if (doCvcp) {
                write.write("/usr/cvfs/bin/cvcp -vuxyz "+irisWWWAIAPath+" "+destAIAPath+"\n");
            }
            write.write("rsync -av "+irisWWWAIAPath+" "+destAIAPath+"\n");
        }   
        write.close(); 
        rs.close(); 
        hcr.getConnection().close(); 
        hcr.close(); 
        Runtime.getRuntime().exec("chmod 755 "+destFile);
    }
    

    /**
     * Prints 18 mv commands: for S and N, and for n from 1 to 9, each file gets a fixed suffix
     * appended to its name.
     */
    private static void doLimbScanMoves() {
        String[] dirs=new String[] {"S","N"}; 
        for (String d:dirs) {
            for (int n=1;n<=9;n++) {
                String name="Q38_"+d+"_Limb_2017_"+n+".txt"; 
                String cmd="mv "+name+" "+name+".20170821"; 
                System.out.println(cmd);
            }
        }
        

    }

    /**
     * For each name in the list, it can first rsync the source into destDir. It then deletes the
     * source or renames it to a name ending in _old, and finally symlinks the source path to the
     * copy in destDir. All commands are collected first and written at the end.
     */
    public static void makeSymlinkMoveReplaceScript(String listFile, String srcDir, String destDir, String scriptFile, boolean deleteSrc, boolean runRsyncFirst) throws IOException {
        BufferedWriter bw=new BufferedWriter(new FileWriter(scriptFile)); 
        List<String> cmds=new ArrayList<String>(); 
        BufferedReader readList=new BufferedReader(new FileReader(listFile)); 
        String line=null; 
        while ((line=readList.readLine())!=null) {
            // A blank line is skipped, since it would give srcDir plus a separator as the target.
            String fn=line.trim(); 
            if (fn.isEmpty()) {
                continue; 
            }
            String srcAbsPath=srcDir+File.separator+fn; 
            if (runRsyncFirst) {
                // Printed once for every list entry while rsync lines are being added.
                System.err.println("CHECK RSYNC MATCHES BEFORE RUN"); 
                cmds.add("rsync -av "+srcAbsPath+" "+destDir+File.separator);
            }
            
            // The source path must be gone before the ln line runs. If it were still an existing
            // directory, ln -s would put the link inside it instead of in its place.
            if (deleteSrc) {
                cmds.add("rm -rfv "+srcAbsPath);                
            } else {
                cmds.add("mv "+srcAbsPath+" "+srcAbsPath+"_old");
            }
            cmds.add("ln -s "+destDir+File.separator+fn+" "+srcAbsPath);
        }
        readList.close();
        for (String c:cmds) { 
            bw.write(c+"\n");
        }
        bw.close();
        Runtime.getRuntime().exec("chmod 755 "+scriptFile);
        System.out.println("run as root \n"+scriptFile);
        
    }    
    
    /**
     * For each list line, it writes a mkdir of the destination parent, an optional cvcp, an rsync
     * unless cvcp was chosen and includeRsync is false, and an optional rm of the source. Lines
     * are used as read, without trimming.
     */
    public static void makeMultiTieredScriptFromList(String listFile, String src, String dest, String script, boolean cvcpFirst,  boolean delete, boolean includeRsync) throws IOException {
        BufferedReader read=new BufferedReader(new FileReader(listFile)); 
        BufferedWriter write=new BufferedWriter(new FileWriter(script)); 
        String line=null; 
        while ((line=read.readLine())!=null) {
            String realDest=dest+File.separator+line; 
            // For a nested entry only the parent directory is created. For example, line "a/b/c"
            // gives mkdir of dest/a/b, and then cvcp writes dest/a/b/c.
            if (line.contains("/")) {
                realDest=dest+File.separator+line.substring(0,line.lastIndexOf("/")); 
            }
            String mkdir="mkdir -p "+realDest ; 
            write.write(mkdir+"\n");

            String cmdCvcp="/usr/bin/cvcp -vuxyz  "+src+File.separator+line+" "+ dest+File.separator+line;  
            // The trailing slashes on both sides make rsync copy the contents of src/line into
            // dest/line.
            String cmdRsync="rsync -av "+src+File.separator+line+File.separator+" "+ dest+File.separator+line+File.separator; 
            if (cvcpFirst) {
                write.write(cmdCvcp+"\n");
            } else {
                // Without cvcp, rsync is forced on, so each entry gets at least one copy command.
                includeRsync=true; 
            }
            if (includeRsync) {
                write.write(cmdRsync+"\n");
            }
            if (delete) {
                String cmdDel="rm -rfv "+ src+File.separator+line;
                write.write(cmdDel+"\n");
            }

            
        }
        read.close();
        write.close();
        Runtime.getRuntime().exec("chmod 755  "+script);
        System.out.println(script);
    }
    

    
    
    
    /**
     * For each list line, it writes an rsync of src/line into dest/, which creates dest/line
     * because the source has no trailing slash. mkdir and cvcp lines are added only when cvcpFirst
     * is set, and an rm of the source follows when delete is set.
     */
    public static void makeScriptFromList(String listFile, String src, String dest, String script, boolean cvcpFirst,  boolean delete) throws IOException {
        BufferedReader read=new BufferedReader(new FileReader(listFile)); 
        BufferedWriter write=new BufferedWriter(new FileWriter(script)); 
        String line=null; 
        while ((line=read.readLine())!=null) {
            String mkdir="mkdir -p "+dest+File.separator+line; 
            String cmdCvcp="cvcp -vuxyz  "+src+File.separator+line+" "+dest+File.separator+line;  
            String cmdRsync="rsync -av "+src+File.separator+line+" "+ dest+File.separator;  
            if (cvcpFirst) {
                write.write(mkdir+"\n");
                write.write(cmdCvcp+"\n");
            }
            write.write(cmdRsync+"\n");
            if (delete) {
                String cmdDel="rm -rfv "+ src+File.separator+line;
                write.write(cmdDel+"\n");
            }
            
        }
        read.close();
        write.close();
        Runtime.getRuntime().exec("chmod 755  "+script);
    }
    /**
     * Each entry that File.list returns under src, file or directory, gets its own copy commands.
     * list returns null when src is not a readable directory, and the loop then throws
     * NullPointerException.
     */
    public static void makeScriptFromDir(String src, String dest, String script, boolean delete, boolean cvcp) throws IOException {
        File srcFolder=new File(src); 
        String[] parts=srcFolder.list(); 
        if (cvcp) {
            // With cvcp, no rm lines are ever written.
            delete=false; //explicitly force no delete 
        }
        BufferedWriter write=new BufferedWriter(new FileWriter(script)); 
        for (String p:parts) {
            if (cvcp) {
                String srcBit=src+File.separator+p+File.separator; 
                String destBit=dest+File.separator+p+File.separator; 
                write.write("mkdir -p "+destBit+"\n");
                write.write("cvcp -vuxyz "+srcBit+" "+destBit+"\n");
            } else {
                String cmd="rsync -av "+src+File.separator+p+" "+dest+File.separator; 
                write.write(cmd+"\n");

                if (delete) {
                    write.write("rm -rf "+src+File.separator+p+"\n");
                }
            }
        }
        write.close();
        Runtime.getRuntime().exec("chmod 755  "+script);
    }
    
    /**
     * Walks the date range one day or about one month at a time, ascending or descending. For each
     * step it writes a "date" line, an optional mkdir, an rsync or cvcp from SRCBASE to DESTBASE
     * under the formatted date path, and an optional rm of the source.
     */
    public static void makeDatewiseScript(boolean mkdirFirst, boolean dayLevel, boolean descOrder, boolean deleteSrc, boolean cvcpInsteadOfRsync ) throws IOException, ParseException { 
        // This is the same path as SCRIPTFILE, which the chmod at the end targets. The two must be
        // changed together.
        BufferedWriter write=new BufferedWriter(new FileWriter("/sanhome/jdoe/MarsMimasCutoutScript")); 
        DateFormat df=HCRConsts.pathFormatMonth; 
        if (dayLevel) {
            df=HCRConsts.pathFormatDay; 
        }
        // The end is the earlier of the present moment and ENDTIME_STR.
        Date endTime=new Date();//never go past now 
        Date forceEndTime=df.parse(ENDTIME_STR); 
        if (forceEndTime.before(endTime)) {
            endTime=forceEndTime; 
        }
        Date startTime=df.parse(STARTTIME_STR); 
        // cur is the same Date object as startTime, or as endTime when descending, and setTime
        // changes that object in place. Each direction only compares against the other bound, so
        // the comparisons still hold.
        Date cur=startTime; 
        if (descOrder) {
            cur=endTime; 
        }
        // 86,400,000 ms per day. The monthly step is 28 times that, 2,419,200,000 ms. That is at
        // most a month, so no month is skipped, but two steps can format to the same month and
        // repeat its commands.
        long msStep=24*3600*1000;//assume day-level step 
        if (!dayLevel) {
            msStep*=28; //rough estimate, ok for round of monthly moves 
        }

        // cvcp mode always creates the destination first and never deletes the source.
        if (cvcpInsteadOfRsync) {
            mkdirFirst=true; 
            deleteSrc=false; 
        }
        
        do {      
            String destDir=DESTBASE+df.format(cur);        
            write.write("date"+"\n");
            if (mkdirFirst) {
                write.write("mkdir -p "+destDir+"\n");
            }
            String srcDir=SRCBASE+df.format(cur); 
            String cmd="rsync -av "+srcDir+" "+destDir; 
            if (cvcpInsteadOfRsync) {
                cmd="cvcp -vuxyz "+srcDir+" "+destDir; 
            }
            write.write(cmd+"\n");
            if (deleteSrc){ 
                write.write("rm -rf "+srcDir+"\n");
            }
            if (descOrder) {
                cur.setTime(cur.getTime()-msStep); 
                if (cur.before(startTime)) {
                    break; 
                }    
            } else {
                cur.setTime(cur.getTime()+msStep); 
                // Stops only once cur is past endTime and in a different formatted period. A step
                // that lands after endTime but in endTime's month or day still gets its commands.
                if (cur.after(endTime) && !df.format(cur).equals(df.format(endTime))) {
                    break; 
                }
            }    
        } while (true); 
        write.close();
        Runtime.getRuntime().exec("chmod 755  "+ SCRIPTFILE);
    }
    
    
    
    /**
     * For each listed media path, it creates the destination folder and links every sibling of the
     * source folder into the destination parent. It then rsyncs the source folder unless an
     * earlier rsync already covers it. The script starts with a tcsh shebang line.
     */
    public static void makeMediaReplaceScript() throws IOException {
        String srcFile="/Users/jdoe/workspace/IRIS_RPTSVNDoc/RsyncMigrates/AllMedia2017s.txt"; 
        String destScript="/Users/jdoe/workspace/IRIS_RPTSVNDoc/RsyncMigrates/MediaOutagePrepTitan"; 
        String srcLoc="/oberon/viz2/media/"; 
        String destLoc="/titan/viz2/media/"; 
        TreeSet<String> rsyncSrcs=new TreeSet<String>();         
        BufferedReader read=new BufferedReader(new FileReader(srcFile)); 
        BufferedWriter write=new BufferedWriter(new FileWriter(destScript)); 
        String line=null; 
        write.write("#!/bin/tcsh\n"); 
        while ((line=read.readLine())!=null) {
            line=line.trim(); 
            String destDir=destLoc+line; 
            String mkdir="mkdir -p "+destDir; 
            // For line "a/b", destDir is destLoc+"a/b" and the parent is destLoc+"a". The siblings
            // of b in srcLoc/a get links there.
            String destDirParent=destDir.substring(0, destDir.lastIndexOf(File.separator)); 
            write.write(mkdir+"\n");
            File srcDir=new File(srcLoc+line); 
            String thisPathEnd=srcDir.getName(); 
            File srcDirParent=srcDir.getParentFile(); 
            // list returns null if the source parent does not exist, which throws
            // NullPointerException here.
            for (String p:srcDirParent.list()) {
                if (!p.equals(thisPathEnd)) {
                    String symlink="ln -s "+srcDirParent.getAbsolutePath()+File.separator+p+" "+destDirParent+File.separator+p; 
                    write.write(symlink+"\n");
                }
            }
            // The rsync is skipped when an earlier source is this path itself or a directory
            // above it.
            if (!containsSubstr(rsyncSrcs,srcDir)) { 
                // The source has no trailing slash, so rsync places the folder itself inside the
                // destination parent.
                String rsync="rsync -av "+srcDir+" "+destDirParent+File.separator; 
                write.write(rsync+"\n");
                // The absolute form is stored because containsSubstr compares against absolute
                // paths.
                rsyncSrcs.add(srcDir.getAbsolutePath()); 
            } else {
                System.out.println("skipping rsync of "+srcDir+" due to higher level inclusion");
            }
            
        }
        read.close();
        write.close();
        Runtime.getRuntime().exec("chmod 755  "+destScript);
    }


    //does rsyncSrcs contain srcDir's absolute path or a directory above it
    private static boolean containsSubstr(TreeSet<String> rsyncSrcs, File srcDir) {
        String path=srcDir.getAbsolutePath(); 
        for (String s:rsyncSrcs) {
            // Adding the separator stops prefix matches on names. For example, stored "/x/a"
            // covers "/x/a/b" but not "/x/ab".
            if (s.equals(path) || path.startsWith(s+File.separator)) {
                return true; 
            }
        }
        return false; 
    }

    /**
     * Prints, for each event with a martinsot_compurl, the parentUrl segment between "level2/" and
     * "www/" followed by "hinode/". For example, ".../level2/A/B/www/x" becomes "A/B/hinode/". The
     * "www/" must come after "level2" or the second substring fails.
     */
    public static void makeActualHinodeCubeList() throws SQLException {
        Statement hcr=HCRConsts.connectHCR().createStatement(); 
        String simplegetMartinsotUrls="select \"parentUrl\" from voevents where martinsot_compurl is not null"; 
        ResultSet rs=hcr.executeQuery(simplegetMartinsotUrls); 
        while (rs.next()) {
            String purl=rs.getString(1); 
            purl=purl.substring(0, purl.indexOf("www/")); 
            purl=purl.substring(purl.indexOf("level2")); 
            purl=purl.replace("level2/",""); 
            System.out.println(purl+"hinode/");
        }
        rs.close(); 
        hcr.getConnection().close(); 
        hcr.close(); 
    }


    /**
     * After a cd into the source month folder, it writes a mkdir on the target root for each day
     * from 12 to 29. For each day it also writes a symlink in the current folder that points at
     * that day's new directory. That is 18 pairs, and none of the day numbers need zero padding.
     */
    public static void makeSymlinkHelper() throws IOException {
        String dirCmd="cd /jupiter/cache/sdo/AIA/lev1p5/2020/02/"; 
        String lnBase="ln -s /janus/cache/sdo/AIA/lev1p5/2020/02/"; 
        String mkdirBase="mkdir -p /janus/cache/sdo/AIA/lev1p5/2020/02/"; 
        BufferedWriter write=new BufferedWriter(new FileWriter(SYMLINK_SCRIPT)); 
        write.write(dirCmd+"\n");
        for (int i=12;i<=29;i++) {
            String dirStr=i+""; 
            String mkdir=mkdirBase+dirStr; 
            write.write(mkdir+"\n");
            String ln=lnBase+dirStr+" "+dirStr; 
            write.write(ln+"\n");
        }
        write.close();
        Runtime.getRuntime().exec("chmod 755 "+SYMLINK_SCRIPT);
    }
}
