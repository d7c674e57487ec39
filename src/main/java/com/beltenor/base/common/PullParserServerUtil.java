/*
 * Walks the reply with a pull parser and copies hostVersion, fileName and fileSize into the given
 * StackProtocolCheck. Other tags are ignored, and a tag absent from the reply leaves that field
 * untouched.
 */
package com.beltenor.base.common;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;

/**
 * Reads the update server's reply:
 * <version><hostVersion>1.0.0.1</hostVersion><fileName>IgrsBase.apk</fileName><fileSize>123</fileSize></version>
 */
public class PullParserServerUtil {

	public static void parserVersionFromXMl(String xml, StackProtocolCheck check)
			throws XmlPullParserException, IOException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(xml));
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				if ("hostVersion".equals(parser.getName())) {
					// nextText leaves the parser on the closing tag, and the next() at the loop
					// end then moves past it.
					check.hostVersion = parser.nextText().trim();
				} else if ("fileName".equals(parser.getName())) {
					check.fileName = parser.nextText().trim();
				} else if ("fileSize".equals(parser.getName())) {
					// The text must be a decimal int, e.g. " 123 " gives 123 after trim.
					// Non-numeric text throws NumberFormatException out of the method, after
					// hostVersion or fileName may already be set.
					check.fileSize = Integer.parseInt(parser.nextText().trim());
				}
			}
			event = parser.next();
		}
	}
}
