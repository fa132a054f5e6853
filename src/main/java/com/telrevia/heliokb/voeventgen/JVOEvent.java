package com.telrevia.heliokb.voeventgen;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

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
}
