package com.telrevia.solarb;

import com.telrevia.pod.GalleryStorage;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class SotSqlQuerier implements GalleryStorage {

    private HashMap voeventFields = null;
    private HashMap fieldInfo = null;
    private HashMap searchTerms = null;

    /**
     * Return a Vector holding the base value of a text string with a fuzzy
     * error range, followed by its lower and upper bounds.
     */
    private Vector getFuzzyRange(String fuzzyNum) {
        Vector v = new Vector();
        double base = 0.0, range = 0.0, lower = 0.0, upper = 0.0;

        if (fuzzyNum.indexOf("+/-") > 1) {
            /* 1.0+/-0.2 */
            int idx = fuzzyNum.indexOf("+/-");
            String t0 = fuzzyNum.substring(0, idx);
            String t1 = fuzzyNum.substring(idx + 3);
            Double b = new Double(t0);
            base = b.doubleValue();
            v.add(b);
            range = 0.1 * base;

            int pctIndex = t1.indexOf("%");

            if (pctIndex > 0) {
                /* Range is a percentage of base */
                t1 = t1.substring(0, pctIndex);
                Double r = new Double(t1);
                range = base * r.doubleValue() / 100.0;
            }
            else {
                Double r = new Double(t1);
                range = r.doubleValue();
            }

            if (range < 0.0) {
                range = -range;
            }

            lower = base - range;
            upper = base + range;
        }
        else if (fuzzyNum.indexOf("-/+") > 1) {
            /* 1.0-/+0.2 */
            int idx = fuzzyNum.indexOf("-/+");
            String t0 = fuzzyNum.substring(0, idx);
            String t1 = fuzzyNum.substring(idx + 3);
            Double b = new Double(t0);
            base = b.doubleValue();
            v.add(b);
            range = 0.1 * base;

            int pctIndex = t1.indexOf("%");

            if (pctIndex > 0) {
                /* Range is a percentage of base */
                t1 = t1.substring(0, pctIndex);
                Double r = new Double(t1);
                range = base * r.doubleValue() / 100.0;
            }
            else {
                Double r = new Double(t1);
                range = r.doubleValue();
            }

            if (range < 0.0) {
                range = -range;
            }

            lower = base - range;
            upper = base + range;
        }
        else if (fuzzyNum.indexOf("+-") > 1) {
            /* 1.0+-0.2 */
            int idx = fuzzyNum.indexOf("+-");
            String t0 = fuzzyNum.substring(0, idx);
            String t1 = fuzzyNum.substring(idx + 2);
            Double b = new Double(t0);
            base = b.doubleValue();
            v.add(b);
            range = 0.1 * base;

            int pctIndex = t1.indexOf("%");

            if (pctIndex > 0) {
                /* Range is a percentage of base */
                t1 = t1.substring(0, pctIndex);
                Double r = new Double(t1);
                range = base * r.doubleValue() / 100.0;
            }
            else {
                Double r = new Double(t1);
                range = r.doubleValue();
            }

            if (range < 0.0) {
                range = -range;
            }

            lower = base - range;
            upper = base + range;
        }
        else if (fuzzyNum.indexOf("-+") > 1) {
            /* 1.0-+0.2 */
            int idx = fuzzyNum.indexOf("-+");
            String t0 = fuzzyNum.substring(0, idx);
            String t1 = fuzzyNum.substring(idx + 2);
            Double b = new Double(t0);
            base = b.doubleValue();
            v.add(b);
            range = 0.1 * base;

            int pctIndex = t1.indexOf("%");

            if (pctIndex > 0) {
                /* Range is a percentage of base */
                t1 = t1.substring(0, pctIndex);
                Double r = new Double(t1);
                range = base * r.doubleValue() / 100.0;
            }
            else {
                Double r = new Double(t1);
                range = r.doubleValue();
            }

            if (range < 0.0) {
                range = -range;
            }

            lower = base - range;
            upper = base + range;
        }
        else if (fuzzyNum.indexOf("+") > 1) {
            /* 1.0+0.2 */
            int idx = fuzzyNum.indexOf("+");
            String t0 = fuzzyNum.substring(0, idx);
            idx = fuzzyNum.lastIndexOf('+');
            String t1 = fuzzyNum.substring(idx);
            Double b = new Double(t0);
            base = b.doubleValue();
            v.add(b);
            range = 0.1 * base;

            int pctIndex = t1.indexOf("%");

            if (pctIndex > 0) {
                /* Range is a percentage of base */
                t1 = t1.substring(0, pctIndex);
                Double r = new Double(t1);
                range = base * r.doubleValue() / 100.0;
            }
            else {
                Double r = new Double(t1);
                range = r.doubleValue();
            }

            if (range < 0.0) {
                range = -range;
            }

            lower = base;
            upper = base + range;
        }
        else if (fuzzyNum.lastIndexOf("-") > 1) {
            /* 1.0-0.2 */
            int idx = fuzzyNum.lastIndexOf('-');
            String t0 = fuzzyNum.substring(0, idx);
            String t1 = fuzzyNum.substring(idx + 1);
            Double b = new Double(t0);
            base = b.doubleValue();
            v.add(b);
            range = 0.1 * base;

            int pctIndex = t1.indexOf("%");

            if (pctIndex > 0) {
                /* Range is a percentage of base */
                t1 = t1.substring(0, pctIndex);
                Double r = new Double(t1);
                range = base * r.doubleValue() / 100.0;
            }
            else {
                Double r = new Double(t1);
                range = r.doubleValue();
            }

            if (range < 0.0) {
                range = -range;
            }

            lower = base - range;
            upper = base;
        }
        else {
            /* 1.0 */
            Double b = new Double(fuzzyNum);
            base = b.doubleValue();
            lower = base;
            upper = base;
            v.add(b);
        }

        if (lower < upper) {
            v.add(new Double(lower));
            v.add(new Double(upper));
        }
        else {
            v.add(new Double(upper));
            v.add(new Double(lower));
        }

        return v;
    }

    /**
     * Return the operand of a numeric comparison, which must be a finite number.
     */
    private String numericOperand(String operand) {
        double d = Double.parseDouble(operand);

        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new NumberFormatException(operand);
        }

        return operand.trim();
    }

    /**
     * Return text for use inside a single-quoted SQL string literal.
     */
    private String sqlString(String s) {
        return s.replace("'", "''");
    }

    /**
     * Given a phrase specifying a search term, field, and value,
     * return the appropriate SQL 'WHERE' clause to implement the search term.
     */
    private String parseSearchTerm(String term) {
        String t = term.trim();
        t = t.replaceAll("==+", "=");
        t = t.replaceAll("!!+", "!");
        t = t.replaceAll("~~+", "~");
        t = t.replaceAll("telrevia:", "");
        log("parseSearchTerm('" + term + "', trimmed='" + t + "'");
        String op = null;

        // Check for two character operators first to catch them before the
        // single character operators are found
        if (t.indexOf(">=") >= 0) {
            op = ">=";
        }
        else if (t.indexOf("<=") >= 0) {
            op = "<=";
        }
        else if (t.indexOf("=>") >= 0) {
            op = ">=";
            t = t.replaceAll("=>", ">=");
        }
        else if (t.indexOf("=<") >= 0) {
            op = "<=";
            t = t.replaceAll("=<", "<=");
        }
        else if (t.indexOf("<") >= 0) {
            op = "<";
        }
        else if (t.indexOf(">") >= 0) {
            op = ">";
        }
        else if (t.indexOf("!=") >= 0) {
            op = "!=";
        }
        else if (t.indexOf("=") >= 0) {
            op = "=";
        }
        else if (t.indexOf("~") >= 0) {
            op = "~";
        }
        else {
            String p = "(voevents.obsTitle LIKE '%" + t + "%'";
            p += " OR voevents.goal LIKE '%" + t + "%'";
            p += " OR voevents.purpose LIKE '%" + t + "%'";
            p += " OR voevents.sciObjectives LIKE '%" + t + "%'";
            p += " OR voevents.tags LIKE '%" + t + "%'";
            p += " OR voevents.descriptions LIKE '%" + t + "%'";
            p += ")";
            log("parseSearchTerm('" + term + "') returning '" + p + "'");
            return p;
        }

        String[] parts = t.split("[ \t]*" + op + "+[ \t]*");
        String fieldName = parts[0].toLowerCase();
        String operand = parts[1];
        int family = 3000;
        boolean searchParams = false;

        // Look up specific fieldnames starting with those for the
        // global voevent metadata
        if (searchTerms.containsKey(fieldName)) {
            HashMap h = (HashMap) searchTerms.get(fieldName);
            fieldName = (String) h.get("fieldName");
            Integer i2 = (Integer) h.get("family");
            family = i2.intValue();
        }
        // Start search for parameters
        else if (fieldName.equalsIgnoreCase("date")
                 || fieldName.equalsIgnoreCase("time")
                 || fieldName.equalsIgnoreCase("DATE_OBS")
                 || fieldName.equalsIgnoreCase("DATEOBS")
                 || fieldName.equalsIgnoreCase("DATE-OBS")
                 || fieldName.equalsIgnoreCase("startdate")
                 || fieldName.equalsIgnoreCase("start-date")
                 || fieldName.equalsIgnoreCase("start_date")
                 || fieldName.equalsIgnoreCase("starttime")
                 || fieldName.equalsIgnoreCase("start-time")
                 || fieldName.equalsIgnoreCase("start_time")
                 || fieldName.equalsIgnoreCase("start")) {
            fieldName = "startTime";
            family = 4000;
        }
        else if (fieldName.equalsIgnoreCase("eventdate")
                     || fieldName.equalsIgnoreCase("eventtime")
                     || fieldName.equalsIgnoreCase("voeventdate")
                     || fieldName.equalsIgnoreCase("voeventtime")
                     || fieldName.equalsIgnoreCase("voevent_date")
                     || fieldName.equalsIgnoreCase("voevent_time")) {
            fieldName = "date";
            family = 4000;
        }
        else if (fieldName.equalsIgnoreCase("xml")) {
            family = 1000; // Look at the big blob of XML
        }
        else if (fieldName.equalsIgnoreCase("observer")
                 || fieldName.equalsIgnoreCase("chiefobserver")
                 || fieldName.equalsIgnoreCase("chief_observer")) {
            fieldName = "observers";
            family = 1000;
        }
        else if (fieldName.equalsIgnoreCase("planner")
                 || fieldName.equalsIgnoreCase("chiefplanner")
                 || fieldName.equalsIgnoreCase("chief_planner")) {
            fieldName = "planners";
            family = 1000;
        }
        else if (fieldName.equalsIgnoreCase("waveid")) {
            fieldName = "waveIds";
            family = 1000;
        }
        else if (fieldName.equalsIgnoreCase("fovx") || fieldName.equalsIgnoreCase("fov") || fieldName.equalsIgnoreCase("width")) {
            fieldName = "xFov";
            family = 3000;
        }
        else if (fieldName.equalsIgnoreCase("fovy") || fieldName.equalsIgnoreCase("height")) {
            fieldName = "yFov";
            family = 3000;
        }
        else if (fieldName.equalsIgnoreCase("cadence")) {
            operand = numericOperand(operand);

            if (op.equals("=")) {
                return "(voevents.minCadence <= " + operand + " AND voevents.maxCadence >= " + operand + ")";
            }
            else if (op.equals("<") || op.equals("<=")) {
                return "(" + operand + " " + op + " voevents.maxCadence)";
            }
            else if (op.equals(">") || op.equals(">=")) {
                return "(" + operand + " " + op + " voevents.minCadence)";
            }

            fieldName = "minCadence";
            family = 3000;
        }
        else if (fieldName.equalsIgnoreCase("images") || fieldName.equalsIgnoreCase("numimages")
                 || fieldName.equalsIgnoreCase("nimages") || fieldName.equalsIgnoreCase("numimages")
                 || fieldName.equalsIgnoreCase("num_images")) {
            operand = numericOperand(operand);

            if (op.equals("=")) {
                return "(voevents.minImages <= " + operand + " AND voevents.maxImages >= " + operand + ")";
            }
            else if (op.equals("<") || op.equals("<=")) {
                return "(" + operand + " " + op + " voevents.maxImages)";
            }
            else if (op.equals(">") || op.equals(">=")) {
                return "(" + operand + " " + op + " voevents.minImages)";
            }

            fieldName = "minImages";
            family = 3000;
        }
        else if (fieldInfo.containsKey(fieldName.toLowerCase())) {
            HashMap h = (HashMap) fieldInfo.get(fieldName.toLowerCase());
            family = ((Integer) h.get("family")).intValue();
        }
        else {
            searchParams = true;

            if (operand.matches("^[\\-\\+0-9]*[\\.0-9]+[eE\\+\\-\\.0-9]*$")) {
                // Hmmm, we'll assume that the operand is a number
                family = 3000;
            }
            else if (operand.matches("^[0-9][0-9][0-9][0-9][/-][0-9][0-9][/-][0-9][0-9].*$")) {
                // Hmmm, we'll assume that the operand is a date
                family = 4000;
            }
            else {
                // Otherwise, assume the operand is a string
                family = 1000;
            }
        }

        if (family == 1000) {
            if (op.equalsIgnoreCase("~")) {
                // Regular expression match
                if (fieldName.equalsIgnoreCase("xml")) {
                    t = "(voevents_xml.xml REGEXP '" + operand + "')";
                }
                else if (searchParams) {
                    t = "(voevents.eventKey = params.eventKey AND params.paramName = '" + fieldName
                        + "' AND params.paramValue REGEXP '" + operand + "')";
                }
                else {
                    t = "(voevents." + fieldName + " REGEXP '" + operand + "')";
                }
            }
            else {
                // Substring match
                if (fieldName.equalsIgnoreCase("xml")) {
                    t = "(voevents_xml.xml LIKE '%" + operand + "%')";
                }
                else if (searchParams) {
                    t = "(voevents.eventKey = params.eventKey AND params.paramName = '" + fieldName
                        + "' AND params.paramValue LIKE '%" + operand + "%')";
                }
                else {
                    t = "(voevents." + fieldName + " LIKE '%" + operand + "%')";
                }
            }
        }
        else if (family == 3000 || family == 2000) {
            if (op.equalsIgnoreCase("~")) {
                // Fuzzy match
                Vector ul = getFuzzyRange(operand);
                double base = ((Double) ul.get(0)).doubleValue();
                double lower = ((Double) ul.get(1)).doubleValue();
                double upper = ((Double) ul.get(2)).doubleValue();

                if (upper == lower) {
                    lower = base * 0.90;
                    upper = base * 1.10;
                }

                if (upper < lower) {
                    double tt = lower;
                    lower = upper;
                    upper = tt;
                }

                if (searchParams) {
                    t = "(voevents.eventKey = params.eventKey AND params.paramName = '" + fieldName
                        + "' AND params.paramValue >= " + lower + " AND params.paramValue <= " + upper + ")";
                }
                else {
                    t = "(voevents." + fieldName + " >= " + lower + " AND voevents." + fieldName + " <= " + upper + ")";
                }
            }
            else {
                // Normal numeric comparison
                operand = numericOperand(operand);

                if (searchParams) {
                    t = "(voevents.eventKey = params.eventKey AND params.paramName = '" + fieldName
                        + "' AND params.paramValue " + op + " " + operand + ")";
                }
                else {
                    t = "(voevents." + fieldName + " " + op + " " + operand + ")";
                }
            }
        }
        else if (family == 4000) {
            t = "(voevents." + fieldName + " " + op + " '" + operand + "')";
        }
        else {
            log("Unknown field type/family in search phrase: '" + t + "'");
            return null;
        }

        log("parseSearchTerm('" + term + "') --> '" + t + "'");
        return t;
    }

    private String searchString(String phrase, int eventType) {
        boolean searchXml = phrase.matches(".*xml\\s*[=\\~]+.*");
        phrase = phrase.replaceAll("[\"']+", "");
        String sel = "";

        if (phrase != null && phrase.trim().length() > 0) {
            // Adjust for extra spaces used for formatting around search phrase operators
            String fixedPhrase = phrase.replaceAll("\\s*([<=>+*/\\-\\~]+)\\s*", "$1");
            fixedPhrase = fixedPhrase.replaceAll("(\\s+(and|AND|\\&+)\\s+)", " ");
            String[] terms = fixedPhrase.trim().split("[ \t,]+");
            sel += " AND voevents." + "\"eventId\"" + "=voevents_xml." + "\"eventId\"";

            for (int i = 0; i < terms.length; ++i) {
                if (terms[i].startsWith("+")) {
                    sel += " AND " + parseSearchTerm(terms[i].substring(1));
                }
                else if (terms[i].startsWith("-")) {
                    String term = parseSearchTerm(terms[i].substring(1));
                    sel += " AND NOT " + term;
                }
                else {
                    log("searchObservations(): before parseSearchTerm(terms[" + i + "]='" + terms[i] + "'): sel='" + sel
                        + "'");
                    sel += " AND " + parseSearchTerm(terms[i]);
                    log("searchObservations(): after parseSearchTerm(terms[" + i + "]='" + terms[i] + "'): sel='" + sel
                        + "'");
                }
            }
        }

        String params = "";

        // Parameter searches need the params table in the FROM clause
        if (sel.indexOf("params.") >= 0) {
            params = ",params";
        }

        if (eventType < 0) {
            if (searchXml) {
                sel = "FROM voevents,voevents_xml" + params + " WHERE " + sel.replaceFirst("AND", "");
            }
            else {
                sel = "FROM voevents" + params + " WHERE " + sel.replaceFirst("AND", "");
            }
        }
        else {
            if (searchXml) {
                sel = "FROM voevents,voevents_xml" + params + " WHERE (voevents.\"eventType\" = " + 1000 + " OR voevents.\"eventType\" = " + 0 + ") " + sel;
            }
            else {
                sel = "FROM voevents" + params + " WHERE (voevents.\"eventType\" = " + 1000 + " OR voevents.\"eventType\" = " + 0 + ") " + sel;
            }
        }

        return sel;
    }

    public Vector getChangedObservationEvents(Date time, SortOrder sortInfo, int maxCount) throws Exception {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return getChangedObservationEvents(dayFormat.format(time), sortInfo, maxCount);
    }

    public Vector getChangedObservationEvents(String time, SortOrder sortInfo, int maxCount) throws Exception {
        String queryStr = "";
        Vector temp_Vec = new Vector();
        temp_Vec = new Vector();
        String sel = " FROM voevents WHERE ((voevents.\"eventType\" = 1000 OR voevents.\"eventType\" = 0)";
        sel += " AND voevents.\"receiptTime\" > '" + sqlString(time) + "')";

        if (sortInfo != null && sortInfo.size() > 0) {
            sel += " ORDER BY " + sortInfo.sqlSortString();
        }
        else {
            sel += " ORDER BY \"receiptTime\" DESC";
        }

        if (maxCount < 0) {
            sel += ";";
        }
        else {
            sel += " LIMIT " + maxCount + ";";
        }

        queryStr = "SELECT voevents.*" + sel;
        System.out.println(queryStr);
        temp_Vec = mapResults(queryStr, voeventFields);
        return temp_Vec;
    }

}
