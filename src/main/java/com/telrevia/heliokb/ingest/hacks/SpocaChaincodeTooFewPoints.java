/*
 * Flags chain codes of one detection method that the database cannot turn into a geometry.
 * Condition opens a connection, tries to insert the re-encoded polygon through ST_GeomFromText,
 * notes whether that insert failed, and then empties test_chaincode. When condition reports a
 * failure, hack blanks Bound_ChainCode both as a value and as an attribute.
 */
package com.telrevia.heliokb.ingest.hacks;

import com.telrevia.heliokb.ingest.BasicVOEventsParser;
import com.telrevia.heliokb.ingest.InvalidXmlException;
import com.telrevia.heliokb.ingest.VOEventsParser;
import com.telrevia.heliokb.util.Constants;
import com.telrevia.heliokb.util.Polygonifier;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class SpocaChaincodeTooFewPoints implements Hack {
	/**
	 * Opened anew on each condition call. It is kept in a field so that the catch block can close
	 * it.
	 */
	private Connection conn;

	@Override
	public boolean condition(VOEventsParser vp) throws InvalidXmlException,
			IOException 
	{
		Statement delete = null;
		PreparedStatement insert = null;
		
		try
		{
			
			if (!vp.getValue("FRM_Name").equalsIgnoreCase("SPoCA"))
				return false;
			
			String attrValue = vp.getValue("Bound_ChainCode");
			if (attrValue == null || attrValue.equals(""))
				return false;
	
			conn = Constants.initializeDBConnection();
			boolean problem = false;
			
			// test-insert the chain code; a database error marks it as invalid
			String query = "insert into test_chaincode (bound_chaincode) VALUES (ST_GeomFromText(?))";
	        insert = conn.prepareStatement(query);
	        
	        
	        double coords[] = Polygonifier.unpolygonify(2, attrValue);
	        // An odd coordinate count cannot form whole x,y pairs, so SQL NULL is bound instead of
	        // polygon text.
	        if (coords.length % 2 != 0) {
	        	insert.setString(1, null);
	        }
	        else {
		        insert.setString(1, Polygonifier.polygonify(0, coords));
	        }
	        
	        
	        try {
	        	// Only this insert's SQLException marks the chain code as bad. Other errors reach
	        	// the outer catch, which returns false.
	        	insert.executeUpdate();
	        }
	        catch(SQLException e) {
	        	problem = true;
	        }
			
			delete = conn.createStatement();
			// Every row is deleted, so the test insert leaves nothing behind.
			delete.executeUpdate("delete from test_chaincode");
			
			
			delete.close();
			conn.close();
			return problem;
		}
		catch (Exception e)
		{
			if (insert != null)
				try {insert.close();} catch (SQLException e1) {e1.printStackTrace();}
			if (delete != null)
				try {delete.close();} catch (SQLException e1) {e1.printStackTrace();}
			if (conn != null)
				try {conn.close();} catch (SQLException e1) {e1.printStackTrace();}
			return false;
		}
	}

	@Override
	public void hack(VOEventsParser vp) throws InvalidXmlException, IOException {
		vp.setValue("Bound_ChainCode", "");
		((BasicVOEventsParser) vp).setAttrValue("Bound_ChainCode", ""); 
	}
}
