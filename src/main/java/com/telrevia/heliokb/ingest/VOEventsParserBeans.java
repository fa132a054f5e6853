package com.telrevia.heliokb.ingest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import net.ivoa.xml.voEvent.v11.VOEventDocument;

import org.apache.xmlbeans.XmlException;

/**
 * Reads the event through the XMLBeans VOEvent 1.1 types, so a document whose root is not a
 * VOEvent 1.1 VOEvent is refused; its values are then read as VOEventsParserDOM reads them.
 */
public class VOEventsParserBeans extends VOEventsParserDOM {

	public VOEventsParserBeans() throws IOException, ParserConfigurationException {
		super();
	}

	@Override
	public void parse(File file) throws IOException, InvalidXmlException {
		VOEventDocument vod;
		try {
			vod = VOEventDocument.Factory.parse(file);
		} catch (XmlException e) {
			throw new InvalidXmlException("Not a VOEvent 1.1 document: " + e.getMessage());
		}
		InputStream is = vod.newInputStream();
		try {
			parse(is);
		} finally {
			is.close();
		}
	}
}
