package com.telrevia.heliokb.voeventgen;

import com.telrevia.heliokb.ingest.BasicVOEventsParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.ivoa.xml.voEvent.v11.Reference;
import net.ivoa.xml.voEvent.v11.VOEventDocument;

/**
 * A VOEvent of one event type being put together: the required and optional spec values as
 * fields, the other spec parameters by name, and the references, kept in a VOEvent 1.1 document.
 */
public class JVOEvent {

	/** Values every VOEvent must carry. */
	public static class Required {
		public String KB_ArchivID;
		public String FRM_Name;
		public String FRM_Institute;
		public String FRM_Contact;
		public String FRM_ParamSet;
		public String FRM_Identifier;
		public boolean FRM_HumanFlag;
		public Calendar FRM_DateRun;
		public String FRM_URL;
		public String OBS_Observatory;
		public String OBS_Instrument;
		public String OBS_ChannelID;
		public String OBS_WavelUnit;
		public float OBS_MeanWavel;
		public String Event_CoordSys;
		public String Event_CoordUnit;
		public String Event_StartTime;
		public String Event_EndTime;
		public float Event_Coord1;
		public float Event_Coord2;
		public float BoundBox_C1LL;
		public float BoundBox_C2LL;
		public float BoundBox_C1UR;
		public float BoundBox_C2UR;
	}

	/** Optional values with a field of their own. */
	public static class Optional {
		public String OBS_Title;
		public String Event_Description;
		public float Event_Importance;
		public float Event_Probability;
	}

	/** Other spec parameters, by their spec name, in the order they were set. */
	public static class Attributes {
		private Map<String, String> vals = new LinkedHashMap<String, String>();

		public void put(String name, String value) {
			vals.put(name, value);
		}

		public Map<String, String> getPopulatedVals() {
			return vals;
		}
	}

	public String eventType;
	public Required req = new Required();
	public Optional opt = new Optional();
	public Attributes atts = new Attributes();
	private VOEventDocument.VOEvent voe;

	public JVOEvent(String eventType) {
		this.eventType = eventType;
		voe = VOEventDocument.VOEvent.Factory.newInstance();
	}

	public Reference addNewReference() {
		return voe.addNewReference();
	}

	/**
	 * The VOEvent 1.1 text up to the opening Citations, in the form KBVOEventImporter2 imports:
	 * the ivorn, Who/Date (the run date), What (Event_Type, Event_Importance, the attributes and
	 * the references), WhereWhen (times, coordinates, the bounding box as centre and size), How
	 * (FRM and OBS values) and Why (description, probability). References of the same type and uri
	 * as one in written (which the caller writes after the head) or one before are left out, so
	 * each is in the event once.
	 */
	public String getXMLHead(Collection<com.telrevia.heliokb.ingest.Reference> written) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateRun = df.format(req.FRM_DateRun.getTime());
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		xml += "<voe:VOEvent ivorn=\"" + esc(req.KB_ArchivID) + "\" role=\"observation\" version=\"1.1\"\n";
		xml += "\txmlns:voe=\"http://www.ivoa.net/xml/VOEvent/v1.1\" xmlns:stc=\"" + BasicVOEventsParser.STC_NS_URI + "\">\n";
		xml += "\t<Who>\n\t\t<Date>" + dateRun + "</Date>\n\t</Who>\n";
		xml += "\t<What>\n" + param("Event_Type", eventType) + param("Event_Importance", opt.Event_Importance);
		for (Map.Entry<String, String> e : atts.getPopulatedVals().entrySet()) {
			xml += param(e.getKey(), e.getValue());
		}
		Set<String> seen = new HashSet<String>();
		for (com.telrevia.heliokb.ingest.Reference r : written) {
			seen.add(r.getType() + " " + r.getValue());
		}
		for (Reference r : voe.getReferenceArray()) {
			if (seen.add(r.getType() + " " + r.getUri())) {
				xml += "\t\t<Reference name=\"" + esc(r.getName()) + "\" type=\"" + esc(r.getType()) + "\" uri=\""
						+ esc(r.getUri()) + "\"/>\n";
			}
		}
		xml += "\t</What>\n\t<WhereWhen>\n\t\t<stc:ObsDataLocation>\n\t\t\t<stc:ObservationLocation>\n";
		xml += "\t\t\t\t<stc:AstroCoords coord_system_id=\"" + esc(req.Event_CoordSys) + "\">\n";
		xml += "\t\t\t\t\t<stc:Time><stc:TimeInterval>\n";
		xml += "\t\t\t\t\t\t<stc:StartTime><stc:ISOTime>" + req.Event_StartTime + "</stc:ISOTime></stc:StartTime>\n";
		xml += "\t\t\t\t\t\t<stc:StopTime><stc:ISOTime>" + req.Event_EndTime + "</stc:ISOTime></stc:StopTime>\n";
		xml += "\t\t\t\t\t</stc:TimeInterval></stc:Time>\n";
		xml += "\t\t\t\t\t<stc:Position2D unit=\"" + esc(req.Event_CoordUnit) + "\"><stc:Value2><stc:C1>" + req.Event_Coord1
				+ "</stc:C1><stc:C2>" + req.Event_Coord2 + "</stc:C2></stc:Value2></stc:Position2D>\n";
		xml += "\t\t\t\t</stc:AstroCoords>\n\t\t\t\t<stc:AstroCoordArea><stc:Box2>\n";
		xml += "\t\t\t\t\t<stc:Center><stc:C1>" + (req.BoundBox_C1LL + req.BoundBox_C1UR) / 2 + "</stc:C1><stc:C2>"
				+ (req.BoundBox_C2LL + req.BoundBox_C2UR) / 2 + "</stc:C2></stc:Center>\n";
		xml += "\t\t\t\t\t<stc:Size><stc:C1>" + (req.BoundBox_C1UR - req.BoundBox_C1LL) + "</stc:C1><stc:C2>"
				+ (req.BoundBox_C2UR - req.BoundBox_C2LL) + "</stc:C2></stc:Size>\n";
		xml += "\t\t\t\t</stc:Box2></stc:AstroCoordArea>\n\t\t\t</stc:ObservationLocation>\n\t\t</stc:ObsDataLocation>\n\t</WhereWhen>\n";
		xml += "\t<How>\n" + param("OBS_Observatory", req.OBS_Observatory) + param("OBS_Instrument", req.OBS_Instrument)
				+ param("OBS_ChannelID", req.OBS_ChannelID) + param("OBS_MeanWavel", req.OBS_MeanWavel)
				+ param("OBS_WavelUnit", req.OBS_WavelUnit) + param("OBS_Title", opt.OBS_Title)
				+ param("FRM_Name", req.FRM_Name) + param("FRM_Institute", req.FRM_Institute)
				+ param("FRM_Contact", req.FRM_Contact) + param("FRM_HumanFlag", req.FRM_HumanFlag)
				+ param("FRM_ParamSet", req.FRM_ParamSet) + param("FRM_DateRun", dateRun)
				+ param("FRM_Identifier", req.FRM_Identifier) + param("FRM_URL", req.FRM_URL) + "\t</How>\n";
		xml += "\t<Why>\n\t\t<Description>" + esc(opt.Event_Description) + "</Description>\n";
		if (opt.Event_Probability != 0) {
			xml += param("Event_Probability", opt.Event_Probability);
		}
		xml += "\t</Why>\n\t<Citations>\n";
		return xml;
	}

	private static String param(String name, Object value) {
		return "\t\t<Param name=\"" + name + "\" value=\"" + esc(value) + "\"/>\n";
	}

	private static String esc(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
