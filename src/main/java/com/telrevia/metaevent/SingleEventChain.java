/*
 * Builds a chain by walking voevents_edges out from a single event ID. It first keeps prepending
 * events that point to the current leftmost ID, then keeps appending events that the current
 * rightmost ID points to. Construction opens and closes its own connection. Errors are caught and
 * printed, so a failed build leaves a partial list. equals and hashCode depend only on the ordered
 * ID list.
 */
package com.telrevia.metaevent;

import com.telrevia.heliokb.util.Constants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 *  Chain of event ids linked through 'follows' edges (and, optionally,
 *  merge/split edges) in the voevents_edges table, ordered from the
 *  earliest preceding event to the latest following event.
 */
public class SingleEventChain {
	
	/**
	 * The list is ordered from the leftmost event to the rightmost. The List constructor stores
	 * the caller's list itself, not a copy.
	 */
	List<Integer> idList;
	public List<Integer> getEventIds() { return idList; }

	
	public SingleEventChain(List<Integer> ids) {
		idList = ids;
	}
	
	public SingleEventChain(int id) {
		this(id, false);
	}
	
	// with allowSplitsMerge set, the distinct frm_specificid values of the chain are also collected
	public SingleEventChain(int id, boolean allowSplitsMerge) {
		idList = new ArrayList<Integer>();
		idList.add(id);
		this.allowSplitsMerge = allowSplitsMerge;
		try {
			recursiveContruct();
			if (allowSplitsMerge) {
				fillFrmSpecifics();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean allowSplitsMerge = false;
	/**
	 * Stays empty unless allowSplitsMerge is set.
	 */
	TreeSet<String> distinctFrmSpecificIds = new TreeSet<String>();
	/**
	 * An ID with no row or with a null frm_specificid adds nothing. The TreeSet removes duplicates
	 * and sorts the values.
	 */
	private void fillFrmSpecifics() throws SQLException, IOException {
		Connection h = Constants.initializeDBConnection();
		PreparedStatement ps = h.prepareStatement("select frm_specificid from voevents_general where event_id = ?");
		for (int id: idList) {
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				String frmSpecId = rs.getString(1);
				if (frmSpecId != null) {
					distinctFrmSpecificIds.add(frmSpecId);
				}
			}
			rs.close();		
		}
		ps.close();
		h.close();
	}
	
	/**
	 * Each step in either direction adds one level of recursion, so the call depth grows with the
	 * chain length. When no predecessor is found, the same call goes on to the rightward phase,
	 * and after that the calls only move right.
	 */
	private void recursiveConstruct(Statement heliodb, boolean checkLeft) throws SQLException {

		if (checkLeft) {
			// switch to 'leftmost' which is idList.get(0)
			// add to most-left side
			int curLeftID = idList.get(0);
			String leftQ = "select id1 from voevents_edges where id2 = " + curLeftID + " and ";
			if (allowSplitsMerge) {
				leftQ = leftQ + "(type = 7 or type = 5 or type = 6)";
			} else {
				leftQ = leftQ + "type = 7"; 
			}
			ResultSet left = heliodb.executeQuery(leftQ);
			
			 
			int numFoundLeft = 0;
			// Without allowSplitsMerge, only the first row is taken. With it, every row is
			// inserted at index 0, so the row read last becomes the new leftmost and is the only
			// one followed further left.
			while (left.next()) {
				if (! allowSplitsMerge) {
					if (numFoundLeft >= 1) {
						System.out.println("WARNING: event "+ curLeftID +" has more than one 'preceding/merges into'; exiting ");
						break;
					}
				} else {
					if (numFoundLeft >= 1) {
						System.out.println("allowing multiple merges/splits; event "+ curLeftID +" has more than one 'preceding/merges into'");
					}
				}
				
				idList.add(0, left.getInt("id1"));
				numFoundLeft++;
						
			} 
			left.close();
			if (numFoundLeft > 0) {
				recursiveConstruct(heliodb, true);
				return;
			}
		}


		// switch to 'rightmost' 
		// add to most-right side 
		int numFoundRight = 0;
		// When several successors are appended, only the last one appended is followed on the next
		// step.
		int curRightID = idList.get(idList.size() - 1);
		String rightQ = "select id2 from voevents_edges where id1 = " + curRightID + " and ";
		if (allowSplitsMerge) {
			rightQ = rightQ + "(type = 7 or type = 5 or type = 6)";
		} else {
			rightQ = rightQ + "type = 7"; 
		}
		
		ResultSet right = heliodb.executeQuery(rightQ);

		while (right.next()) {
			if (! allowSplitsMerge) {
				if (numFoundRight >= 1) {
					System.out.println("WARNING: event " + curRightID +
							" has more than one 'follows/splits into'; exiting ");
					break;
				}
			} else {
				if (numFoundRight >= 1) {
					System.out.println("allowing multiple merges/splits; event "+ curRightID +" has more than one 'follows/splits into'");
				}
			}

			idList.add(right.getInt("id2"));
			numFoundRight++;

		}
		right.close();

		if (numFoundRight > 0) {
			recursiveConstruct(heliodb, false);
		}
	}
	
	private void recursiveContruct() throws SQLException, IOException {
		Connection h = Constants.initializeDBConnection();
		Statement heliodb = h.createStatement();
		recursiveConstruct(heliodb, true);
		heliodb.close();
		h.close();
	}
	
	/**
	 * True when no edges were found, or when construction failed before adding any.
	 */
	public boolean isSingleton() {
		return idList.size() == 1;
	}

	public void print() {
		System.out.println("SingleEventChain:");
		String out = "";
		for (Integer i: idList) {
			out += i + "; ";
		}
		System.out.println(out);		
	}

	/**
	 * Order matters: [1,2] and [2,1] are not equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (! (other instanceof SingleEventChain)) {
			return false;
		}
		SingleEventChain otherChain = (SingleEventChain) other;
		if (idList.size() != otherChain.idList.size()) {
			return false;
		}
		for (int i=0; i<idList.size(); i++) {
			if (! idList.get(i).equals(otherChain.idList.get(i))) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		Long sumIDs = 0L;
		for (Integer i: idList) {
			sumIDs += i;
		}
		return sumIDs.hashCode();
	}
	
	/**
	 * Builds and prints one chain with splits and merges allowed.
	 */
	public static void main(String[] args) {
		SingleEventChain one = new SingleEventChain(3653533, true);
		one.print();
	}


}
