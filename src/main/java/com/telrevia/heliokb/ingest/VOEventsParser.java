package com.telrevia.heliokb.ingest;

import com.telrevia.heliokb.util.SpecFileReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Collection;

/**
 * Reads one VOEvent and gives its values by spec attribute name.
 */
public interface VOEventsParser {

	public void parse(String xml_str) throws IOException, InvalidXmlException;

	public void parse(InputStream stream) throws IOException, InvalidXmlException;

	public void parse(File file) throws IOException, InvalidXmlException;

	/** Works out the event's coordinates in every coordinate system. */
	public void generateCoordMap() throws IOException, InvalidXmlException;

	/** The value of the attribute, normalized to the spec's units; "" when the event has none. */
	public String getValue(String attrName) throws IOException, InvalidXmlException;

	public void setValue(String attrName, String value);

	public void setAttrValue(String attrName, String value);

	public Collection<Reference> referenceSet() throws IOException, InvalidXmlException;

	/** The edges the event's references ask for, with secondID as the event's own id. */
	public Collection<EdgeIngest> edgeSet(Connection conn, SpecFileReader sfr, int secondID) throws IOException,
			InvalidXmlException;

	public void destroy();
}
