package com.telrevia.cleanup;

import com.telrevia.solarb.HCRConsts;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Deletes repeated rows of the params table: a row with the same event, group, name and value as
 * a row with a lower paramId goes, so each param is kept once (its first copy).
 */
public class RemoveDupParams {

  public static final String DELETE_DUPS =
      "delete from params p using params q where p.\"paramId\" > q.\"paramId\" "
          + "and p.\"eventKey\" = q.\"eventKey\" and p.\"groupId\" is not distinct from q.\"groupId\" "
          + "and p.\"paramName\" = q.\"paramName\" and p.\"paramValue\" is not distinct from q.\"paramValue\"";

  public void go() throws SQLException {
    Connection c = HCRConsts.connectHCR();
    Statement s = c.createStatement();
    int num = s.executeUpdate(DELETE_DUPS);
    System.out.println("removed " + num + " duplicate params");
    s.close();
    c.close();
  }
}
