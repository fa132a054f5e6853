/*
 * Fills table pbzeror with one row per hour from the IDL function pb0r, which is restored from a
 * .sav file through a named IDL bridge. Starting at 2023-12-17 00:00 UTC, each step formats the
 * time, calls pb0r and reads back a three-element double array. It then inserts the first element
 * as the p angle, the second as the b angle and the third times 60 as the radius. A failure in one
 * hour is printed and the loop moves on.
 */
package com.telrevia.hcriris;

import com.idl.javaidl.JIDLArray;
import com.idl.javaidl.JIDLObject;
import com.idl.javaidl.JIDLString;
import com.telrevia.idlutil.IDL_API;
import com.telrevia.solarb.HCRConsts;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RotationTester {
    private JIDLObject bridge;
    public static void main(String arr[]) {
        RotationTester rt = new RotationTester();
        try {
            rt.testPB0R();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * Shared static format; testPB0R sets it to UTC before parsing, so parsing and formatting both
     * use UTC.
     */
    public static DateFormat pbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private void testPB0R() throws ParseException, SQLException {
        pbFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String idlName = "idlName";
        bridge = IDL_API.getNamedBridge("pbor");
        String SAV_File = "~/workspace/HCRDB/lib/pb0r.sav";
        bridge.setIDLVariable(idlName, new JIDLString(SAV_File));
        bridge.executeString("RESTORE, idlName");



        Date startVal = pbFormat.parse("2023-12-17 00:00:00");
        try (Connection conn = HCRConsts.connectHCR();
             Statement hcr = conn.createStatement()) {
        // 105120 hourly steps is 4380 days.
        for(int i = 0; i < 105120; i++) {
            String datestr = pbFormat.format(startVal);
            String cmd1= "x = pb0r('" +  datestr + "')";
            try {
                bridge.executeString(cmd1);
                JIDLArray jarr = (JIDLArray) bridge.getIDLVariable("x");
                double[] ans = (double[]) jarr.getValue();
                double bangle = ans[1];
                double pangle = ans[0];
                // Example: a third element of 16.0 is stored as 960.0.
                double radius = ans[2] * 60.0;
                String insert = "insert into pbzeror values ('" + datestr + "', " + pangle + ", " + bangle + ", " + radius + ")";
                System.out.println(insert);
                hcr.executeUpdate(insert);
            } catch (Exception e) {
                e.printStackTrace();

            }
            // Sits outside the inner try, so the time still advances after a failed hour.
            startVal.setTime(startVal.getTime() + 3600*1000);
        }
        }


    }
}
