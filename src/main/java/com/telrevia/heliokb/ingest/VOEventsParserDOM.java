/*
 * Turns one VOEvent into a namespace-aware DOM plus a map of its Param values, then serves
 * attribute values, references and edges from that state. Each parse replaces the document and the
 * map, then runs every repair whose condition holds, in array order, so later repairs see the
 * changes of earlier ones. getValueOfAttrRaw, referenceSet and edgeSet all read the document of
 * the last parse, so a parse must come first. edgeSet also needs a connection to turn reference
 * uris into event ids.
 */
package com.telrevia.heliokb.ingest;

import com.telrevia.heliokb.ingest.hacks.ExportedTRACE;
import com.telrevia.heliokb.ingest.hacks.Hack;
import com.telrevia.heliokb.ingest.hacks.NoPositionAllSunBBox;
import com.telrevia.heliokb.ingest.hacks.OldExported;
import com.telrevia.heliokb.ingest.hacks.OldPanoramaNoCoordUnit;
import com.telrevia.heliokb.ingest.hacks.PaoloFlareMissingUnits;
import com.telrevia.heliokb.ingest.hacks.PeakTime;
import com.telrevia.heliokb.ingest.hacks.PolygonPointsTooCloseOrCollinear;
import com.telrevia.heliokb.ingest.hacks.SSWLatestEvents;
import com.telrevia.heliokb.ingest.hacks.SpocaChaincodeTooFewPoints;
import com.telrevia.heliokb.ingest.hacks.StartAfterEndTRACEFlare;
import com.telrevia.heliokb.util.Constants;
import com.telrevia.heliokb.util.SpecFileReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a VOEvent into a DOM. An attribute with a path in the VOEvent mapping is read with that
 * XPath (prefixes stc and telrevia); any other attribute is the value of the first Param of
 * that name (any case). After each parse the known repairs (hacks) are applied.
 */
public class VOEventsParserDOM extends BasicVOEventsParser {
	private static Logger log = LogManager.getLogger(VOEventsParserDOM.class);

	/**
	 * Shared by every parser instance; for each entry condition is asked first, then hack runs,
	 * both handed this parser.
	 */
	private static final Hack[] HACKS = { new ExportedTRACE(), new PeakTime(), new OldExported(),
			new OldPanoramaNoCoordUnit(), new SSWLatestEvents(), new StartAfterEndTRACEFlare(),
			new PaoloFlareMissingUnits(), new NoPositionAllSunBBox(), new PolygonPointsTooCloseOrCollinear(),
			new SpocaChaincodeTooFewPoints() };

	private DocumentBuilder db;
	private XPath xpath;
	private Document doc;
	private Map<String, String> params = new HashMap<String, String>();

	public VOEventsParserDOM() throws IOException, ParserConfigurationException {
		basicInitialization();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets the stc and telrevia prefixes in mapped paths match the
		// elements they name.
		dbf.setNamespaceAware(true);
		// External general and parameter entities are turned off, so the parser neither fetches
		// nor expands them while reading.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		db = dbf.newDocumentBuilder();
		xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				if ("stc".equals(prefix))
					return STC_NS_URI;
				if ("telrevia".equals(prefix))
					return TELREVIA_NS_URI;
				// Any other prefix maps to the empty string, which XPath treats as no namespace.
				return "";
			}

			public String getPrefix(String uri) {
				throw new UnsupportedOperationException();
			}

			public Iterator<String> getPrefixes(String uri) {
				throw new UnsupportedOperationException();
			}
		});
	}

	@Override
	public void parse(InputStream stream) throws IOException, InvalidXmlException {
		reset();
		// Emptied first so Param values of the previous event cannot answer for this one.
		params.clear();
		try {
			doc = db.parse(stream);
		} catch (SAXException e) {
			// Dropping the document makes getValueOfAttrRaw throw instead of reading the previous
			// event.
			doc = null;
			throw new InvalidXmlException("Could not parse XML: " + e.getMessage());
		}
		NodeList ps = doc.getElementsByTagName("Param");
		for (int i = 0; i < ps.getLength(); i++) {
			Element p = (Element) ps.item(i);
			// Names are lowercased and only the first Param of a name is kept: with Params named
			// Area and then AREA, the earlier one's value wins.
			String name = p.getAttribute("name").toLowerCase();
			if (!params.containsKey(name))
				params.put(name, p.getAttribute("value"));
		}
		// Repairs run only after the Param map is full, so each condition and hack is handed a
		// parser whose values are already loaded.
		for (Hack h : HACKS) {
			if (h.condition(this)) {
				log.info("applying " + h.getClass().getSimpleName() + " to event");
				h.hack(this);
			}
		}
	}

	@Override
	public void parse(File file) throws IOException, InvalidXmlException {
		// The stream is closed even when parsing throws.
		FileInputStream fis = new FileInputStream(file);
		try {
			parse(fis);
		} finally {
			fis.close();
		}
	}

	/**
	 * The value found at the attribute's mapped path, else the value of its Param; "" when the
	 * event holds neither.
	 */
	@Override
	public String getValueOfAttrRaw(String attrName) throws InvalidXmlException {
		// Unlike referenceSet, which returns an empty list, this method treats a missing document
		// as an error.
		if (doc == null)
			throw new InvalidXmlException("No VOEvent parsed");
		String path = attrToPath(attrName);
		// A mapped path is final: when it matches nothing, XPath's string value is "" and the
		// Param map is not consulted.
		if (path != null && path.length() > 0) {
			try {
				return xpath.evaluate(path, doc).trim();
			} catch (XPathExpressionException e) {
				throw new InvalidXmlException("Bad path " + path + " for " + attrName + ": " + e.getMessage());
			}
		}
		// Looked up by lowercased name, matching how parse stored the keys, so attrName Event_Type
		// finds a Param named EVENT_TYPE.
		String val = params.get(attrName.toLowerCase());
		return val == null ? "" : val.trim();
	}

	@Override
	public Collection<Reference> referenceSet() throws IOException, InvalidXmlException {
		ArrayList<Reference> refs = new ArrayList<Reference>();
		if (doc == null)
			return refs;
		NodeList rl = doc.getElementsByTagName("Reference");
		for (int i = 0; i < rl.getLength(); i++) {
			Element r = (Element) rl.item(i);
			// DOM getAttribute gives "" for an absent attribute, so a Reference without a uri gets
			// an empty value; user and date stay null because the event itself does not carry
			// them.
			refs.add(new Reference(r.getAttribute("name"), r.getAttribute("type"), r.getAttribute("uri"), null, null));
		}
		return refs;
	}

	/**
	 * One edge per reference named "edge": its type is the edge type and its uri the ivorn of the
	 * active event at the other end. References to events not in the database give no edge.
	 */
	@Override
	public Collection<EdgeIngest> edgeSet(Connection conn, SpecFileReader sfr, int secondID) throws IOException,
			InvalidXmlException {
		ArrayList<EdgeIngest> edges = new ArrayList<EdgeIngest>();
		try {
			// One statement is prepared once and rebound for each reference.
			PreparedStatement ps = conn
					.prepareStatement("select event_id from voevents_general where kb_archivid = ? and active = true");
			for (Reference r : referenceSet()) {
				// The name check ignores case; references with any other name are skipped.
				if (!Constants.REFERENCE_EDGE_NAME.equalsIgnoreCase(r.getName()))
					continue;
				ps.setString(1, r.getValue());
				ResultSet rs = ps.executeQuery();
				// Only the first matching active event is used; the referenced event becomes
				// firstID and this event secondID, with strength 1.0.
				if (rs.next())
					edges.add(new EdgeIngest(rs.getInt(1), secondID, r.getType(), 1.0));
				else
					log.warn("no active event " + r.getValue() + " for edge " + r.getType());
				rs.close();
			}
			ps.close();
		} catch (SQLException e) {
			// SQL failures come out as IOException, keeping to the exception types the interface
			// declares.
			throw new IOException("SQL error while looking up edge events: " + e.getMessage());
		}
		return edges;
	}
}
