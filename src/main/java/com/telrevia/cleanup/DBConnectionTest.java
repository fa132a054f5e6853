/*
 * Prints the configured DB instance, the latest receiptTime in voevents and the latest
 * kb_archivdate in voevents_general. This shows which database is connected and how recent its
 * data is.
 */
package com.telrevia.cleanup;

import com.telrevia.DBInst;
import com.telrevia.solarb.HCRConsts;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBConnectionTest{
    public static void main(String[] args) throws SQLException{
        Statement s=HCRConsts.connectHCR().createStatement();
        System.out.println("our DB INST is "+DBInst.DB_INST);
        // The double quotes keep the mixed-case column name as written.
        String q1= "select max(\"receiptTime\") from voevents";
        diagnoseQ(q1, s);
        String q2="select max(kb_archivdate) from voevents_general";
        diagnoseQ(q2, s);
    }

    /**
     * Prints the query and the first column of its first row; an empty result prints nothing.
     */
    private static void diagnoseQ(String q1, Statement s) throws SQLException{
        ResultSet rs=s.executeQuery(q1);
        if(rs.next()){
            System.out.println(q1);
            System.out.println(rs.getString(1));
        }
        rs.close();

    }
}
