/*
 * String helpers for URLs and text: form-style percent-encoding, splitting on newlines or on a
 * delimiter, and parsing name/value parameters into a Hashtable. parseQuery calls parseParams,
 * which splits with split and then cuts each piece at its first name/value delimiter.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class UrlUtils {

    /**
     * Characters in this set pass through encode unchanged.
     */
    private static String unreservedChars = new String("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-*_");
    
    /**
     * Encodes one character as its UTF-8 bytes, each written as %XX in uppercase hex, e.g. '/'
     * becomes "%2F". Returns null if the encoding is unavailable.
     */
    private static String encodeChar(char ch) {
        char buf[] = { ch };
        String str = new String(buf);
        byte[] bytes = null;
        try {
            bytes = str.getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
        String retval = new String();
        for (int i = 0; i < bytes.length; i++) {
            // bytes are signed; use the unsigned value, two hex digits per byte
            int value = bytes[i] & 0xff;
            // Values below 0x10 get a leading zero, e.g. a newline (10) becomes "%0A".
            retval += '%' + (value < 0x10 ? "0" : "") + Integer.toString(value, 16).toUpperCase();
        }
        return retval;
    }

    /**
     * null gives an empty string. A space becomes '+', and anything outside the unreserved set is
     * percent-encoded, e.g. "a b&c" becomes "a+b%26c".
     */
    public static String encode(String body) {
        String retval = new String("");
        if (body == null) return retval;
        for (int i = 0; i < body.length(); i++) {
            // Only allow numbers, letters, special chars:
            if (unreservedChars.indexOf(body.charAt(i)) != -1) {
                retval += body.charAt(i);
            } else {
                switch (body.charAt(i)) {
                  case ' ': retval += '+'; break;
                  default: retval += encodeChar(body.charAt(i));
                }
            }
        }
        return retval;
    }

    /**
     * Every segment is trimmed, and the result always has at least one element: "a\n\nb" gives
     * "a", "", "b", and a trailing newline adds a final empty string.
     */
    public static Vector splitLines(String str) {
        Vector retval = new Vector();
        int n = 0;
        int r = str.indexOf('\n');

        while (r >= 0) {
            String part = str.substring(n, r).trim();
            retval.addElement(part);
            n = r + 1;
            r = str.indexOf('\n', n);
        }
        String rest = str.substring(n).trim();
        retval.addElement(rest);
        return retval;
    }

    /**
     * 
     * @param str
     *            The string to be split.
     * @param ch
     *            The delimiter character
     * @return a <b>Vector</b> of the array of split strings.
     */
    public static Vector split(String str, int ch) {
        // null input gives null, while an empty string gives an empty Vector.
        if (str == null) return null;
        Vector retval = new Vector();
        int r = 0;
        int new_start = 0;
        String nstr = str;
        // Each delimiter cuts off one piece. A trailing delimiter leaves an empty rest, which ends
        // the loop without adding an element: "a,b," gives "a", "b", while "a,,b" gives "a", "",
        // "b".
        while (new_start > -1 && nstr.length() != 0) {
            r = nstr.indexOf(ch);
            if (r > -1) {
                retval.addElement(nstr.substring(0, r));
                new_start = r + 1;
                nstr = nstr.substring(new_start);
            } else {
                r = nstr.lastIndexOf(ch);
                if (r == -1) {
                    retval.addElement(nstr);
                } else {
                    retval.addElement(nstr.substring(r + 1));
                }
                break;
            }
        }
        return retval;
    }

    public static Hashtable parseParams(String url, char startChar, char delim1, char delim2) {
        Hashtable params = null;
        String refUrl = url;
        // startChar '.' means the whole string is parsed. Otherwise parsing starts after the first
        // startChar; if it is absent, indexOf returns -1, so the whole URL is used. Example:
        // "page?a=1&b=2" becomes "a=1&b=2".
        if (startChar != '.') {
            refUrl = url.substring(url.indexOf(startChar)+1);
        }
        Vector vparams = split(refUrl, delim1);
        if (vparams.size() > 0) {
            for (int i = 0; i < vparams.size(); i++) {
                String p = (String) vparams.elementAt(i);
                // Pieces without delim2 are skipped. Names and values are trimmed, and a repeated
                // name keeps its last value. If no pair is found, the method returns null rather
                // than an empty table.
                int eq = p.indexOf(delim2);
                if (eq >= 0) {
                    String name = p.substring(0, eq).trim();
                    String value = p.substring(eq + 1).trim();
                    if (params == null) {
                        params = new Hashtable();
                    }
                    params.put(name, value);
                }
            }
        }
        return params;
    }

    /**
     * Parses a standard query string into a table, e.g. "x?a=1&b=2" gives a=1 and b=2.
     */
    public static Hashtable parseQuery(String url) {
        return parseParams(url, '?', '&', '=');
    }
}
