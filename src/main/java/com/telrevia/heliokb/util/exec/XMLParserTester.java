/*
 * Tries out XML lookups on VOEvent files. main sets HTTP proxy system properties, parses a local
 * test file with VOEventsParserBeans and prints two named values. stuff evaluates a fixed set of
 * XPath expressions against a sample file, resolving the stc prefix through a custom namespace
 * context.
 */
package com.telrevia.heliokb.util.exec;

import com.telrevia.heliokb.ingest.VOEventsParserBeans;

import java.io.File;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class XMLParserTester {

	// to test xpaths on xml
	public static void stuff(String[] args) throws Exception {
		// create a XPathFactory
		XPathFactory xpf = XPathFactory.newInstance();
		// create a XPath object
		XPath xpath = xpf.newXPath();
		 
		// Resolves the prefixes used in the expressions below; any other prefix maps to the empty
		// string, meaning no namespace, and a null prefix throws.
		xpath.setNamespaceContext(new NamespaceContext() {

			public String getNamespaceURI(String prefix) {
				if (prefix == null) throw new NullPointerException("Null prefix");
				else if ("pre".equals(prefix)) return "http://www.example.org/books";
				else if ("xml".equals(prefix)) return XMLConstants.XML_NS_URI;
				else if ("stc".equals(prefix))return "http://www.telrevia.com/hek/software/herconfig/stc-v1.30.xsd";
				return "";
			}

			@Override
			public String getPrefix(String uri) {
				throw new UnsupportedOperationException();
			}

			@Override
			public Iterator getPrefixes(String uri) {
				throw new UnsupportedOperationException();
			}
			 
		});
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets the stc-prefixed steps match elements in the STC namespace;
		// unprefixed steps match only elements in no namespace.
		dbf.setNamespaceAware(true);
		// do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		long t = System.nanoTime();
		// Printed right after t is taken, so Time 1 is close to zero; Time 2 covers parsing and
		// all evaluations, in seconds.
		System.out.println("Time 1: " + (System.nanoTime()-t)/1.e9);
		Document doc = db.parse(new File("/solservhome/voeuser/public_html/sample-voevent.xml"));
		// Each evaluate returns the string value of the first matching node, or an empty string
		// when nothing matches.
		System.out.println(xpath.evaluate("//WhereWhen/Group/Param[@name=\"Event_PeakTime\"]/@value", doc));
		System.out.println(xpath.evaluate("//Who/Date", doc));
		System.out.println(xpath.evaluate("//WhereWhen/stc:ObsDataLocation/stc:ObservationLocation/stc:AstroCoords/@coord_system_id", doc));
		System.out.println(xpath.evaluate("//WhereWhen/stc:ObsDataLocation/stc:ObservationLocation/stc:AstroCoords/stc:Position2D/@unit", doc));
		System.out.println(xpath.evaluate("//WhereWhen/stc:ObsDataLocation/stc:ObservationLocation/stc:AstroCoords/stc:Position2D/stc:Value2/stc:C1", doc));
		System.out.println(xpath.evaluate("//WhereWhen/stc:ObsDataLocation/stc:ObservationLocation/stc:AstroCoords/stc:Position2D/stc:Value2/stc:C2", doc));
		System.out.println(xpath.evaluate("//WhereWhen/stc:ObsDataLocation/stc:ObservationLocation/stc:AstroCoordArea/stc:Box2/stc:Center/stc:C1", doc));
		System.out.println(xpath.evaluate("//WhereWhen/stc:ObsDataLocation/stc:ObservationLocation/@id", doc));
		
		System.out.println("Time 2: " + (System.nanoTime()-t)/1.e9);
		t = System.nanoTime();
	}
	
	public static void main(String[] args) throws Exception {
		System.getProperties().put("http.proxyHost", "proxy.example");
		System.getProperties().put("http.proxyPort", "80");

		// Element names looked up through getValue after parsing TestAR.xml from the working
		// directory.
		String[] els = { "AREA_ATDISKCENTER", "KB_ArchivID" };
		VOEventsParserBeans vp = new VOEventsParserBeans();
		vp.parse(new File("TestAR.xml"));
		for (String el : els) {
			System.out.println("\t" + el + ": " + vp.getValue(el));
		}
	}

}
