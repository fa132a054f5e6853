/*
 * Runs one fixed batch in order: GroupTable group migration, HEREventTransfer checks and geometry
 * passes on HER and HCR, EdgeTable correlations, then score computation. The first exception stops
 * all later steps and is only printed.
 */
package com.telrevia.hcriris;

import com.telrevia.heliokb.score.ComputeScore;
import com.telrevia.solarb.GroupTable;
import com.telrevia.solarb.HEREventTransfer;

public class GeometryDriver {

	public static void main(String[] args) {
		try {
						
			GroupTable grouper  = new GroupTable();
			grouper.populateConfigInfo();
			grouper.migrateAllNonIRISGroups();
			
			EdgeTable et = new EdgeTable();		
			HEREventTransfer test = new HEREventTransfer ();
			// setup runs before any other HEREventTransfer call.
			test.setup();	
			
			System.out.println("\n\nON BAD GROUPS HCR\n\n");
			test.detectBadGroupsHCR();
				
			System.out.println("\n\nON FIND-NO-POS HER\n\n");
			test.markNoPosHerCron();			
			
			System.out.println("\n\nON HER GEOMETRY\n\n");
			test.doHERGeometryOnlyFlaresNoBB();
			test.kickFlareBBoxIfGeneratedGeometry();
			test.doHERGeometry();
			
			test.doSOLHEROngoing();
			
			System.out.println("\n\nON HCR GEOMETRY\n\n");
			test.doHCRGeometry();
			test.doHCRInnerGeometry();
			
			System.out.println("\n\nON HCR-HCR\n\n");
			et.doAllHCRHCRCorrelations();
			et.doHERHCRCorrelations();
			
			ComputeScore scorer  = new ComputeScore();
			scorer.computeAll();
			
		}catch (Exception e) {e.printStackTrace();}
	}
}
