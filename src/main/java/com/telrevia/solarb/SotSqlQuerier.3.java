package com.telrevia.solarb;

import com.telrevia.pod.GalleryStorage;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SotSqlQuerier implements GalleryStorage {

    /**
     * Builds the VOEvent XML document for one event, or returns null when no event has that id.
     */
    public String constructEventXml(String eventId,String coord) throws Exception{
        Connection tempConn = getConn();
        ResultSet prs,prsContacts,prsGroups,prsCitations,prsParams;

        DecimalFormat df = new DecimalFormat("#####.###");
        DecimalFormat rollFormat = new DecimalFormat("####.#");

        String xml=new String();
        String sel;
        SimpleDateFormat dfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dfOut = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        String role="";
        // Quotes are doubled so the id stays inside the SQL string literal.
        sel="SELECT * FROM \"voevents\" where \"eventId\" = "+"'"+(eventId == null ? "null" : eventId.replace("'", "''"))+"';";
        BoundStatement pstmt2=new BoundStatement(tempConn, sel);
        prs = pstmt2.executeQuery();

        if(prs.next()) {
            role = prs.getString("role");

            sel="SELECT * FROM \"contacts\" where \"contactId\" = "+"'"+prs.getInt("contactId")+"';";
            pstmt2=new BoundStatement(tempConn, sel);
            prsContacts= pstmt2.executeQuery();

            prsContacts.next();
            sel="SELECT * FROM \"groups\" where \"eventKey\" = "+prs.getString("eventKey")+";";
            pstmt2=new BoundStatement(tempConn, sel);
            prsGroups= pstmt2.executeQuery();
            sel="SELECT * FROM \"citations\" where \"eventKey\" = "+prs.getString("eventKey")+";";
            pstmt2=new BoundStatement(tempConn, sel);
            prsCitations= pstmt2.executeQuery();

            ArrayList citedvoevent = new ArrayList();
            ArrayList citingvoevent = new ArrayList();
            ArrayList description = new ArrayList();

            while(prsCitations.next()){
                citedvoevent.add(prsCitations.getString("citedVOEventId"));
                citingvoevent.add(prsCitations.getString("citingVOEventId"));
                description.add(prsCitations.getString("description"));
            }

            xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
            xml += "<VOEvent role=\""+xmlEscape(role)+"\"\n";
            xml += "\tivorn=\""+xmlEscape(prs.getString("eventId"))+"\"\n";
            xml += "\tversion=\"1.11\"\n";
            xml += "\txmlns=\"http://www.ivoa.net/xml/VOEvent/v1.11\"\n";
            xml += "\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n";
            xml += "\txmlns:telrevia=\"http://sot.observatory.example/telrevia\"\n";
            xml += "\txmlns:crd=\"urn:nvo-coords\"\n";
            xml += "\txsi:schemaLocation=\"http://www.ivoa.net/xml/VOEvent/VOEvent-v1.1.xsd\">\n";
            xml += "\n\n";
            xml += "\t<Who>\n";
            xml += "\t\t<!-- Data pertaining to curation: observer, telescope, instrument, planner, tohbans, ... -->\n";
            xml += "\t\t<Date>"+dfOut.format(dfIn.parse(prs.getString("date")))+"</Date>    <!-- Time VOEvent was generated. -->\n";
            xml += "\t\t<PublisherID>http://sot.observatory.example</PublisherID>\n";
            xml += "\n";
            xml += "\t\t<Contact>\n";
            xml += "\t\t\t<Name>"+xmlEscape(prsContacts.getString("contactName"))+"</Name>\n";
            xml += "\t\t\t<Institution>"+xmlEscape(prsContacts.getString("contactInstitution"))+"</Institution>\n";
            xml += "\t\t\t<Communication>\n";
            xml += "\t\t\t\t<Uri>"+xmlEscape(prsContacts.getString("contactUri"))+"</Uri>\n";
            xml += "\t\t\t\t<AddressLine>"+xmlEscape(prsContacts.getString("contactAddress"))+"</AddressLine>\n";
            xml += "\t\t\t\t<Telephone>"+xmlEscape(prsContacts.getString("contactTelephone"))+"</Telephone>\n";
            xml += "\t\t\t\t<Email>"+xmlEscape(prsContacts.getString("contactEmail"))+"</Email>\n";
            xml += "\t\t\t</Communication>";
            xml += "\t\t</Contact>\n";
            xml += "\n";
            xml += "\t\t<telrevia:Telescope>"+xmlEscape(prs.getString("telescope"))+"</telrevia:Telescope>\n";
            xml += "\t\t<telrevia:Instrument>"+xmlEscape(prs.getString("instrument"))+"</telrevia:Instrument>\n";
            xml += "\t\t<lmsal:Tohbans>"+xmlEscape(prs.getString("tohbans"))+"</telrevia:Tohbans>\n";
            xml += "\t\t<telrevia:ChiefPlanner>"+xmlEscape(prs.getString("planners"))+"</telrevia:ChiefPlanner>\n";
            xml += "\t\t<telrevia:ChiefObserver>"+xmlEscape(prs.getString("observers"))+"</telrevia:ChiefObserver>\n";
            xml += "\t</Who>\n";
            xml += "\n\n";
            xml += "\t<What>\n";
            if(role.equalsIgnoreCase("utility")){
                xml += "\t\t<!-- Data about what was measured/observed.  Some tags come from predicted event. -->\n";
                String urlp = prs.getString("parentUrl");
                if(urlp==null) urlp="";
                String clink = prs.getString("loc");
                if(clink==null) clink="";
                xml += "\t\t<Param name=\"URLParent\" value=\""+xmlEscape(urlp)+"\" />\n";
                xml += "\t\t<Param name=\"catalogLink\" value=\""+xmlEscape(clink)+"\" />\n";
                xml = addIfTagExists(prs,xml,"obsId","obsId");
                xml = addIfTagExists(prs,xml,"obsNum","OBS_NUM");
                xml = addIfTagExists(prs,xml,"jopId","JOP_ID");
                xml = addIfTagExists(prs,xml,"jop","JOP");
                xml = addIfTagExists(prs,xml,"joinSb","JOIN_SB");
                xml = addIfTagExists(prs,xml,"obsTitle","OBSTITLE");
                xml = addIfTagExists(prs,xml,"target","TARGET");
                xml = addIfTagExists(prs,xml,"sciObjectives","SCI_OBJ");
                xml = addIfTagExists(prs,xml,"objects","SCI_OBS");
                xml = addIfTagExists(prs,xml,"noaaNum","NOAA_NUM");
                xml = addIfTagExists(prs,xml,"progNumber","slotNumber");

                xml = addIfTagExists(prs,xml,"sotsp_scan_id","SCAN_ID");
                xml = addIfTagExists(prs,xml,"sot_prog_ver","PROG_VER");
                xml = addIfTagExists(prs,xml,"sot_seqn_ver","SEQN_VER");
                xml = addIfTagExists(prs,xml,"sot_parm_ver","PARM_VER");
                xml = addIfTagExists(prs,xml,"sot_prog_no","PROG_NO");
                xml = addIfTagExists(prs,xml,"sot_seqn_no","SEQN_NO");
                xml = addIfTagExists(prs,xml,"sot_parm_no","PARM_NO");
                xml = addIfTagExists(prs,xml,"sotsp_nslitpos","NSLITPOS");

                xml = addIfTagExists(prs,xml,"sotsp_spnint","SPNINT");
                xml = addIfTagExists(prs,xml,"sotsp_num_side","NUM_SIDE");
                xml = addIfTagExists(prs,xml,"sotsp_scn_step","SCN_STEP");
                xml = addIfTagExists(prs,xml,"sotsp_scn_sum","SCN_SUM");
                xml = addIfTagExists(prs,xml,"sotsp_scn_rpt","SCN_RPT");
                xml = addIfTagExists(prs,xml,"sot_wedge","WEDGE");
                xml = addIfTagExists(prs,xml,"sot_focus","FOCUS");
                xml = addIfTagExists(prs,xml,"sotsp_nlev1files","NLEV1FILES");
                xml = addIfTagExists(prs,xml,"sotsp_lev1completionratio","LEV1COMPLETIONRATIO");
            }
            else{
                xml += "\t\t<!-- Data pertaining to what was observed, measured, ...   Some of these tags might move into Who section. -->\n";
                xml += "\t\t<lmsal:obsId>"+xmlEscape(prs.getString("obsId"))+"</telrevia:obsId>\n";
                xml += "\t\t<lmsal:OBS_NUM>"+xmlEscape(prs.getString("obsNum"))+"</telrevia:OBS_NUM>\n";
                xml += "\t\t<lmsal:JOP_ID>"+xmlEscape(prs.getString("jopId"))+"</telrevia:JOP_ID>\n";
                xml += "\t\t<lmsal:JOP>"+xmlEscape(prs.getString("jop"))+"</lmsal:JOP>\n";
                xml += "\t\t<lmsal:JOIN_SB>"+xmlEscape(prs.getString("joinSb"))+"</telrevia:JOIN_SB>    <!-- S=SOT, X=XRT, E=EIS, SX=SOT+XRT, EX=EIS+XRT -->\n";
                xml += "\t\t<lmsal:OBSTITLE>"+xmlEscape(prs.getString("obsTitle"))+"</telrevia:OBSTITLE>\n";
                xml += "\t\t<lmsal:SCI_OBJ>"+xmlEscape(prs.getString("sciObjectives"))+"</telrevia:SCI_OBJ>     <!--  Scientific objectives -->\n";
                xml += "\t\t<lmsal:SCI_OBS>"+xmlEscape(prs.getString("objects"))+"</telrevia:SCI_OBS>     <!-- Objects being observed -->\n";
                xml += "\t\t<lmsal:NOAA_NUM>"+xmlEscape(prs.getString("noaaNum"))+"</telrevia:NOAA_NUM>\n";
                xml += "\t\t<lmsal:TARGET>"+xmlEscape(prs.getString("target"))+"</telrevia:TARGET>\n";
                xml += "\t\t<telrevia:slotNumber>"+xmlEscape(prs.getString("progNumber"))+"</telrevia:slotNumber>\n";
            }
            xml += "\t</What>\n";

            xml += "\n\n";
            xml += "\t<WhereWhen>\n";
            xml += "\t\t<!-- Space and Time Coordinates. -->\n";
            xml += "\t\t<ObservatoryLocation ID=\""+xmlEscape(prs.getString("telescope"))+"\" />\n";
            xml += "\n";
            xml += "\t\t<ObservationLocation>\n";
            xml += "\t\t\t<lmsal:xCen>"+df.format(Float.valueOf(prs.getString("xCen")).floatValue()) + "</telrevia:xCen>\t\t<!-- xcen and ycen from FITS -->\n";
            xml += "\t\t\t<lmsal:yCen>"+df.format(Float.valueOf(prs.getString("yCen")).floatValue()) + "</lmsal:yCen>\n";
            String rollStr = prs.getString("roll_angle");
            if (rollStr != null) {
                xml += "\t\t\t<telrevia:rollAngleDegrees>" + rollFormat.format(Double.parseDouble(rollStr)) + "</telrevia:rollAngleDegrees>\n";
            }
            xml += "\t\t\t<lmsal:xFov>"+df.format(Float.valueOf(prs.getString("xFov")).floatValue()) + "</lmsal:xFov>\n";
            xml += "\t\t\t<lmsal:yFov>"+df.format(Float.valueOf(prs.getString("yFov")).floatValue()) + "</lmsal:yFov>\n";
            xml += "\t\t\t<crd:AstroCoords coord_system_id=\"UTC-"+xmlEscape(coord.toUpperCase())+"-TOPO\">\n";
            xml += "\t\t\t\t<crd:Time>\n";
            xml += "\t\t\t\t\t<crd:TimeInterval>"+dfOut.format(dfIn.parse(prs.getString("startTime")))+ " "
                                                 +dfOut.format(dfIn.parse(prs.getString("stopTime")))+"</crd:TimeInterval>\n";
            xml += "\t\t\t\t</crd:Time>\n";
            xml += "\t\t\t\t<crd:Position3D>"+getCoords(prs.getString("eventKey"),coord,dfIn.parse(prs.getString("date")))+
                                     "</crd:Position3D>\n";
            xml += "\t\t\t</crd:AstroCoords>\n";
            xml += "\t\t</ObservationLocation>\n";
            xml += "\n";
            while(prsGroups.next()){
                xml += "\t\t<Group name=\""+xmlEscape(prsGroups.getString("groupName"))+"\">\n";
                sel="SELECT * FROM \"params\" where \"eventKey\" = "+prs.getString("eventKey")+" and "+
                        "\"groupId\""+"="+prsGroups.getString("groupId")+";";
                pstmt2=new BoundStatement(tempConn, sel);
                prsParams= pstmt2.executeQuery();
                while(prsParams.next()){
                    xml += "\t\t\t<Param name=\""+xmlEscape(prsParams.getString("paramName"))+
                           "\" value=\""+xmlEscape(prsParams.getString("paramValue"))+"\" />\n";
               }
                xml += "\t\t</Group>\n";
            }
            xml += "\t</WhereWhen>\n";
            xml += "\n\n";
            xml += "\t<Why";
            if(prs.getString("expires")!=null) xml += " expires=\""+dfOut.format(dfIn.parse(prs.getString("expires")))+"\" ";
            xml += ">\n";

            xml += "\t\t<!-- Why was observation performed.  Initial scientific assessment, hypothesized mechanisms, classifications, ... -->\n";
            xml += "\t\t<Concept>\n";
            xml += "\t\t\t<lmsal:Goal>"+xmlEscape(prs.getString("goal"))+"</lmsal:Goal>\n";
            xml += "\t\t\t<lmsal:Purpose>"+xmlEscape(prs.getString("purpose"))+"</telrevia:Purpose>\n";
            xml += "\t\t</Concept>\n";
            xml += "\n";
            xml += "\t\t<Description>\n";
            xml += "\t\t\t"+prs.getString("descriptions")+"\n";
            xml += "\t\t</Description>\n";
            xml += "\t</Why>\n";
            xml += "\n";
            if(role.equalsIgnoreCase("utility")){
                xml += "\t<Citations>\n";
                String curCitedVoevent = "";
                for(int ii = 0; ii<citedvoevent.size(); ii++){
                    if(((String)citingvoevent.get(ii)).substring(28).equalsIgnoreCase(prs.getString("eventId").substring(28))
                                 && curCitedVoevent.isEmpty()){
                        curCitedVoevent = (String)citedvoevent.get(ii);
                        xml += "\t\t<EventIVORN cite=\"followup\">"+xmlEscape((String)citedvoevent.get(ii))+"</EventIVORN>\n";
                    }
                    if(curCitedVoevent.equalsIgnoreCase((String)citedvoevent.get(ii))){
                        xml += "\t\t<Reference type=\"ivorn\" uri=\""+xmlEscape((String)citingvoevent.get(ii))+"\" "+"name=\""+xmlEscape((String)description.get(ii))+"\"/>\n";
                    }
                }
               xml += "\t</Citations>\n";
            }
            xml += "</VOEvent>";

            xml = xml.toString();
        }
        else{
            xml = null;
        }
        pstmt2.close();
        tempConn.close();

        return xml;
    }
}
