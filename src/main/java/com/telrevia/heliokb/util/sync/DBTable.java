/*
 * Holds a table's name and its columns in the order they were added, duplicates included.
 * getColumns returns the list itself, so changes made through it reach the table.
 */
package com.telrevia.heliokb.util.sync;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The columns of one HER table.
 */
public class DBTable {
	private String name;
	private ArrayList<DBColumn> columns = new ArrayList<DBColumn>();

	public DBTable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addColumn(DBColumn c) {
		columns.add(c);
	}

	public Collection<DBColumn> getColumns() {
		return columns;
	}
}
