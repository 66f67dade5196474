/*
 * Stand-in for the XmlToJson library (fr.arnaudguyon.xmltojsonlib), which no registry reachable
 * here serves. Written from the app's calls only: new XmlToJson.Builder(xml).build().toString()
 * gives the JSON of the XML. An element becomes a key, repeated sibling elements an array, text a
 * string, an element without children or text an empty string. Attributes are not read.
 * forceList("/root/child") makes the element at that path an array even when it stands alone.
 */
package fr.arnaudguyon.xmltojsonlib;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

public class XmlToJson {

    private final JSONObject json;

    private XmlToJson(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public static class Builder {
        private final String xml;
        private final Set<String> forcedLists = new HashSet<>();

        public Builder(String xml) {
            this.xml = xml;
        }

        public Builder forceList(String path) {
            forcedLists.add(path);
            return this;
        }

        /**
         * Malformed XML gives the JSON of what was read before the error.
         */
        public XmlToJson build() {
            JSONObject root = new JSONObject();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(xml));
                while (parser.next() != XmlPullParser.START_TAG) {
                    if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                        return new XmlToJson(root);
                    }
                }
                String path = "/" + parser.getName();
                put(root, parser.getName(), readElement(parser, path), forcedLists.contains(path));
            } catch (XmlPullParserException | IOException | JSONException e) {
            }
            return new XmlToJson(root);
        }

        /** Reads from a START_TAG to its END_TAG; returns a JSONObject or the element's text. */
        private Object readElement(XmlPullParser parser, String path) throws XmlPullParserException, IOException, JSONException {
            JSONObject children = new JSONObject();
            StringBuilder text = new StringBuilder();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_TAG) {
                if (event == XmlPullParser.START_TAG) {
                    String childPath = path + "/" + parser.getName();
                    put(children, parser.getName(), readElement(parser, childPath), forcedLists.contains(childPath));
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            return children.length() > 0 ? children : text.toString().trim();
        }

        /** A second value under one key, or a first one at a forced path, makes the key an array. */
        private static void put(JSONObject object, String key, Object value, boolean forced) throws JSONException {
            Object existing = object.opt(key);
            if (existing == null) {
                object.put(key, forced ? new JSONArray().put(value) : value);
            } else if (existing instanceof JSONArray) {
                ((JSONArray) existing).put(value);
            } else {
                object.put(key, new JSONArray().put(existing).put(value));
            }
        }
    }
}
