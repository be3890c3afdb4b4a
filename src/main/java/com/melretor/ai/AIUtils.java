package com.melretor.ai;

import com.melretor.IDVariant;
import com.melretor.XMLDoc;

import java.sql.JDBCType;

/**
 * AIUtils - JSON helpers shared by the AI classes.
 */
public class AIUtils {
    /**
     * Builds a JSON object of string members from name, value pairs; a null value is written as null.
     */
    public static String buildJsonObject(String... keyValuePairs) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            if (i > 0) json.append(",");
            json.append("\"").append(escapeJson(keyValuePairs[i])).append("\":");
            String value = keyValuePairs[i + 1];
            json.append(value == null ? "null" : "\"" + escapeJson(value) + "\"");
        }
        return json.append("}").toString();
    }

    /**
     * Escapes a string for use inside JSON quotes; null gives "".
     */
    public static String escapeJson(String s) {
        return s == null ? "" : XMLDoc.SafeJSON(s);
    }

    /**
     * Returns the unescaped string value of the first member named key, at any depth, or null when
     * json is null, the key is missing or its value is not a string.
     */
    public static String extractJsonString(String json, String key) {
        if (json == null)
            return null;
        int pos = 0;
        while ((pos = json.indexOf('"', pos)) >= 0) {
            StringBuilder name = new StringBuilder();
            pos = readString(json, pos, name);
            int next = skipSpaces(json, pos);
            if (next < json.length() && json.charAt(next) == ':' && name.toString().equals(key)) {
                next = skipSpaces(json, next + 1);
                if (next >= json.length() || json.charAt(next) != '"')
                    return null;
                StringBuilder value = new StringBuilder();
                readString(json, next, value);
                return value.toString();
            }
        }
        return null;
    }

    private static int skipSpaces(String json, int pos) {
        while (pos < json.length() && Character.isWhitespace(json.charAt(pos)))
            pos++;
        return pos;
    }

    /**
     * Reads the JSON string that starts at the quote at pos into out; returns the index after it.
     */
    private static int readString(String json, int pos, StringBuilder out) {
        for (pos++; pos < json.length(); pos++) {
            char c = json.charAt(pos);
            if (c == '"')
                return pos + 1;
            if (c == '\\' && pos + 1 < json.length()) {
                char e = json.charAt(++pos);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        out.append((char) Integer.parseInt(json.substring(pos + 1, pos + 5), 16));
                        pos += 4;
                        break;
                    default: out.append(e);
                }
            } else {
                out.append(c);
            }
        }
        return pos;
    }

    /**
     * Formats a value as a JSON literal.
     */
    public static String formatJsonValue(IDVariant value) {
        return value.ToJSON(new StringBuilder()).toString();
    }

    /**
     * Returns the name of a java.sql.Types code, or "OTHER" for an unknown one.
     */
    public static String getJDBCTypeString(int type) {
        try {
            return JDBCType.valueOf(type).getName();
        } catch (IllegalArgumentException e) {
            return "OTHER";
        }
    }
}
