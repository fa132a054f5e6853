package com.telrevia.heliokb.util;

import com.telrevia.heliokb.util.sync.DBColumn;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * The spec's attribute types (the Type column of the VOEvent spec) on the database side: the
 * column type each gets, and how a value of each is put into a statement.
 */
public class SQLTypes {

	/** point, polygon and polyline are PostGIS geometry columns. */
	public static boolean isGeomColumn(String type) {
		return type.equals("point") || type.equals("polygon") || type.equals("polyline");
	}

	/**
	 * The SQL type of a column of the given spec type; for geometry columns the PostGIS geometry
	 * type. Required columns are NOT NULL.
	 */
	public static String typeToSQLType(String attrName, String type, boolean required) {
		String sqlType;
		if (type.equals("id"))
			return "serial PRIMARY KEY";
		else if (type.equals("reference_id"))
			return "integer PRIMARY KEY REFERENCES voevents_general (event_id)";
		else if (type.equals("point"))
			return "POINT";
		else if (type.equals("polygon"))
			return "POLYGON";
		else if (type.equals("polyline"))
			return "LINESTRING";
		else if (type.equals("integer"))
			sqlType = "integer";
		else if (type.equals("long"))
			sqlType = "bigint";
		else if (type.equals("float"))
			sqlType = "double precision";
		else if (type.equals("datetime"))
			sqlType = "timestamp";
		else if (type.equals("boolean"))
			sqlType = "boolean";
		else if (type.equals("textarray"))
			sqlType = "text[]";
		else
			sqlType = "text";
		return required ? sqlType + " NOT NULL" : sqlType;
	}

	/** The placeholder a value of the type takes in a statement. */
	public static String preparedStmtFiller(String type) {
		if (isGeomColumn(type))
			return "ST_GeomFromText(?)";
		if (type.equals("textarray"))
			return "?::text[]";
		return "?";
	}

	public static void populatePreparedStatement(PreparedStatement stmt, int i, DBColumn c, String value)
			throws SQLException {
		String type = c.getType();
		if (type.equals("integer")) {
			stmt.setInt(i, Integer.parseInt(value.trim()));
		} else if (type.equals("long")) {
			stmt.setLong(i, Long.parseLong(value.trim()));
		} else if (type.equals("float")) {
			stmt.setDouble(i, FlexibleFloatParser.parseFloat(value));
		} else if (type.equals("datetime")) {
			Date d = FlexibleDateParser.parse(value);
			if (d == null)
				throw new SQLException("Could not read date " + value + " for column " + c.getName());
			stmt.setTimestamp(i, new Timestamp(d.getTime()));
		} else if (type.equals("boolean")) {
			stmt.setBoolean(i, FlexibleBoolParser.parseBoolean(value));
		} else {
			stmt.setString(i, value);
		}
	}
}
