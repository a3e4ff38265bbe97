/*
 * Reads a stream whose root element is a single string element and returns its text, closing the
 * stream even when parsing throws. parse puts the pull parser on the root tag, readString checks
 * that tag's name before and after, and readText pulls out the text between them.
 */
package com.galtelio.jonasapp;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StringXMLParser {

    private static final String ns = null;

    public String parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // nextTag skips the XML declaration and whitespace to land on the first start tag, and
            // throws if other content comes first.
            parser.nextTag();
            return readString(parser);
        } finally {
            in.close();
        }
    }

    private String readString(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = "";
        // Throws XmlPullParserException unless the current event is a start tag named string; a
        // null namespace matches any namespace.
        parser.require(XmlPullParser.START_TAG, ns, "string");
        result = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "string");
        return result;
    }

    // Extracts the text value of the current tag, or an empty string if it has none.
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element such as <string/>, next() returns END_TAG, so "" is returned and
        // the parser already sits on the end tag that readString requires.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
}
