package com.telrevia.heliokb.util.sync;

import com.telrevia.heliokb.util.Attribute;
import com.telrevia.heliokb.util.SpecFileReader;

/**
 * The columns an event fills in voevents_general ("00") or in its type's table, as the spec gives
 * them, plus the coordinate columns worked out from the event's position (as DBUpdater makes
 * them). Names are lower case, required attributes are not nullable.
 */
public class DBTableCreator {
	private SpecFileReader sfr;

	public DBTableCreator(SpecFileReader sfr) {
		this.sfr = sfr;
	}

	public DBTable getTable(String type) {
		boolean general = type.equals("00");
		DBTable table = new DBTable(general ? "voevents_general" : "voevents_" + type.toLowerCase());
		boolean hasChainCode = false;
		for (Attribute a : sfr.getRequiredFor(type)) {
			table.addColumn(new DBColumn(a.getName().toLowerCase(), a.getType(), false));
			hasChainCode |= a.getName().equalsIgnoreCase("bound_chaincode");
		}
		for (Attribute a : sfr.getOptionalFor(type)) {
			table.addColumn(new DBColumn(a.getName().toLowerCase(), a.getType(), true));
			hasChainCode |= a.getName().equalsIgnoreCase("bound_chaincode");
		}
		if (general) {
			table.addColumn(new DBColumn("hpc_coord", "point", false));
			table.addColumn(new DBColumn("hpc_bbox", "polygon", false));
			table.addColumn(new DBColumn("hrc_coord", "point", false));
			table.addColumn(new DBColumn("hrc_bbox", "polygon", false));
			table.addColumn(new DBColumn("hgs_coord", "point", true));
			table.addColumn(new DBColumn("hgs_bbox", "polygon", true));
			table.addColumn(new DBColumn("hgc_coord", "point", true));
			table.addColumn(new DBColumn("hgc_bbox", "polygon", true));
			table.addColumn(new DBColumn("event_expires", "datetime", true));
			table.addColumn(new DBColumn("event_importance", "float", true));
		} else if (hasChainCode) {
			table.addColumn(new DBColumn("hpc_boundcc", "polygon", true));
			table.addColumn(new DBColumn("hrc_boundcc", "polygon", true));
			table.addColumn(new DBColumn("hgs_boundcc", "polygon", true));
			table.addColumn(new DBColumn("hgc_boundcc", "polygon", true));
		}
		return table;
	}
}
