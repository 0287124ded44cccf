/*
 * Small pull parser for the page documents. Each nextEvent call returns one event:
 * start tag (StartTag, type 64, attributes as Attribute(null, name, value)),
 * end tag (Tag, type 16), text (type 128) or end of input (type 8).
 * Comments, processing instructions and DOCTYPE give no event; a text run is trimmed
 * and reported only if something is left. Ill-formed markup throws ParseException.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

public class XmlReader {

	private Reader in;
	/**
	 * Input is pulled in chunks of up to 512 chars, refilled by fetch when bufPos reaches bufLen.
	 */
	private char[] buf = new char[512];
	private int bufLen = 0;
	private int bufPos = 0;
	private boolean eof = false;
	private int ahead = -2; // peeked char, -2 when none

	/**
	 * Counted by read only, so peeking never moves the position given to ParseException.
	 */
	private int line = 1;
	private int column = 0;

	private Vector open = new Vector(); // names of the open elements
	private String pendingEnd = null;   // end event owed for <x/>
	private boolean tagStarted = false; // '<' of a tag already read
	/**
	 * Once set, every later call returns the end event without touching the reader.
	 */
	private boolean finished = false;

	public XmlReader(Reader reader) {
		in = reader;
	}

	public ParseEvent nextEvent() throws IOException {
		// A self-closing tag's end event comes before anything else, so <x/> gives a start tag
		// then an end tag on consecutive calls.
		if (pendingEnd != null) {
			String name = pendingEnd;
			pendingEnd = null;
			return new Tag(16, null, null, name);
		}
		if (finished) {
			return new ParseEvent(8, null);
		}
		// The '<' of this tag was consumed while flushing the text before it, so parsing resumes
		// inside the tag.
		if (tagStarted) {
			tagStarted = false;
			return readTag();
		}
		// References, CDATA and skipped comments all feed one buffer, so "a<!--c-->b" yields a
		// single text event "ab".
		StringBuffer text = new StringBuffer();
		while (true) {
			int c = read();
			if (c == -1) {
				String s = text.toString().trim();
				if (s.length() > 0) {
					return new ParseEvent(128, s);
				}
				// Leftover text is returned first; the following call then reaches end of input
				// again and throws here.
				if (open.size() > 0) {
					throw error("unclosed element <" + open.lastElement() + ">");
				}
				finished = true;
				return new ParseEvent(8, null);
			} else if (c == '&') {
				readReference(text);
			} else if (c != '<') {
				text.append((char) c);
			} else if (peek() == '!') {
				read();
				readDeclaration(text);
			} else if (peek() == '?') {
				read();
				readUntil("?>", new StringBuffer(), "processing instruction");
			} else {
				// For "hi <b>", this call returns text "hi" and the next returns the start tag b.
				String s = text.toString().trim();
				if (s.length() > 0) {
					tagStarted = true;
					return new ParseEvent(128, s);
				}
				return readTag();
			}
		}
	}

	// After "<": an end tag, or a start tag with its attributes.
	private ParseEvent readTag() throws IOException {
		if (peek() == '/') {
			read();
			String name = readName();
			skipSpace();
			if (read() != '>') {
				throw error("bad end tag </" + name);
			}
			// End tags must match the innermost open element, so "<a><b></a>" throws.
			if (open.size() == 0 || !open.lastElement().equals(name)) {
				throw error("unexpected end tag </" + name + ">");
			}
			open.removeElementAt(open.size() - 1);
			return new Tag(16, null, null, name);
		}
		String name = readName();
		Vector attributes = new Vector();
		while (true) {
			skipSpace();
			int c = peek();
			// Only a tag closed by '>' is pushed on open; a self-closing tag owes its end event
			// through pendingEnd instead.
			if (c == '>') {
				read();
				open.addElement(name);
				break;
			}
			if (c == '/') {
				read();
				if (read() != '>') {
					throw error("expected '>' after '/' in <" + name);
				}
				pendingEnd = name;
				break;
			}
			if (c == -1) {
				throw error("unterminated tag <" + name);
			}
			String attrName = readName();
			skipSpace();
			if (read() != '=') {
				throw error("expected '=' after " + attrName);
			}
			skipSpace();
			int quote = read();
			if (quote != '"' && quote != '\'') {
				throw error("attribute value of " + attrName + " must be quoted");
			}
			StringBuffer value = new StringBuffer();
			while ((c = read()) != quote) {
				if (c == -1 || c == '<') {
					throw error("unterminated value of " + attrName);
				}
				if (c == '&') {
					readReference(value);
				} else {
					value.append((char) c);
				}
			}
			// Attribute names are not checked for repeats; every one is kept in document order.
			attributes.addElement(new Attribute(null, attrName, value.toString()));
		}
		// No parent is passed, so the tag's style is Node.EMPTY.
		return new StartTag(null, null, name, attributes);
	}

	// After "<!": comment, CDATA section (appended to text) or DOCTYPE.
	private void readDeclaration(StringBuffer text) throws IOException {
		if (peek() == '-') {
			read();
			if (read() != '-') {
				throw error("bad comment");
			}
			readUntil("-->", new StringBuffer(), "comment");
		} else if (peek() == '[') {
			read();
			// "<![" is already read; the next six characters must spell out the rest of the CDATA
			// marker.
			for (int i = 0; i < 6; i++) {
				if (read() != "CDATA[".charAt(i)) {
					throw error("bad CDATA section");
				}
			}
			// CDATA content joins the current text run without reference decoding, and is trimmed
			// with it.
			readUntil("]]>", text, "CDATA section");
		} else if (readName().equals("DOCTYPE")) {
			// depth tracks an internal subset in brackets and quote skips quoted strings, so a '>'
			// inside either does not end the DOCTYPE.
			int depth = 0;
			int quote = 0;
			while (true) {
				int c = read();
				if (c == -1) {
					throw error("unterminated DOCTYPE");
				} else if (quote != 0) {
					if (c == quote) {
						quote = 0;
					}
				} else if (c == '"' || c == '\'') {
					quote = c;
				} else if (c == '[') {
					depth++;
				} else if (c == ']') {
					depth--;
				} else if (c == '>' && depth <= 0) {
					return;
				}
			}
		} else {
			throw error("unknown declaration");
		}
	}

	// Appends everything up to the terminator to out, and drops the terminator.
	private void readUntil(String end, StringBuffer out, String what) throws IOException {
		// start keeps text already in out from being matched against the terminator.
		int start = out.length();
		int n = end.length();
		while (true) {
			int c = read();
			if (c == -1) {
				throw error("unterminated " + what);
			}
			out.append((char) c);
			int len = out.length();
			if (len - start >= n) {
				int i = 0;
				while (i < n && out.charAt(len - n + i) == end.charAt(i)) {
					i++;
				}
				// With end "]]>" and out "ab]]>", len 5 and n 3 match, and out is cut back to
				// "ab".
				if (i == n) {
					out.setLength(len - n);
					return;
				}
			}
		}
	}

	// After "&": decodes the reference up to ';' and appends it.
	private void readReference(StringBuffer out) throws IOException {
		StringBuffer ref = new StringBuffer();
		int c;
		while ((c = read()) != ';') {
			// A reference name may hold at most nine characters before its ';'.
			if (c == -1 || c == '<' || c == '&' || c <= ' ' || ref.length() > 8) {
				throw error("bad reference &" + ref);
			}
			ref.append((char) c);
		}
		String s = ref.toString();
		if (s.equals("lt")) {
			out.append('<');
		} else if (s.equals("gt")) {
			out.append('>');
		} else if (s.equals("amp")) {
			out.append('&');
		} else if (s.equals("quot")) {
			out.append('"');
		} else if (s.equals("apos")) {
			out.append('\'');
		} else if (s.startsWith("#")) {
			int code = -1;
			try {
				// "#x41" parses as hex 65, giving 'A'; an uppercase "#X" falls to the decimal
				// parse, fails and throws below.
				if (s.startsWith("#x")) {
					code = Integer.parseInt(s.substring(2), 16);
				} else {
					code = Integer.parseInt(s.substring(1));
				}
			} catch (NumberFormatException ex) {
			}
			if (code <= 0 || code > 0x10FFFF) {
				throw error("bad character reference &" + s + ";");
			}
			// Code points above the BMP become a surrogate pair: 0x1F600 gives 0xD83D then 0xDE00.
			if (code > 0xFFFF) {
				code -= 0x10000;
				out.append((char) (0xD800 + (code >> 10)));
				out.append((char) (0xDC00 + (code & 0x3FF)));
			} else {
				out.append((char) code);
			}
		} else {
			throw error("unknown entity &" + s + ";");
		}
	}

	private String readName() throws IOException {
		StringBuffer name = new StringBuffer();
		int c = peek();
		// A name stops at whitespace, control characters, end of input (-1) or any listed
		// delimiter.
		while (c > ' ' && "<>/=\"'&!?".indexOf(c) == -1) {
			name.append((char) read());
			c = peek();
		}
		// An empty name, as in "<>" or "< a>", is an error.
		if (name.length() == 0) {
			throw error("name expected");
		}
		return name.toString();
	}

	private void skipSpace() throws IOException {
		int c = peek();
		// Every character up to ' ', control characters included, counts as space.
		while (c != -1 && c <= ' ') {
			read();
			c = peek();
		}
	}

	private int peek() throws IOException {
		// -2 marks an empty lookahead, kept apart from -1, which means end of input.
		if (ahead == -2) {
			ahead = fetch();
		}
		return ahead;
	}

	private int read() throws IOException {
		int c = peek();
		// Clearing ahead consumes the character; the next peek fetches a new one.
		ahead = -2;
		if (c == '\n') {
			line++;
			column = 0;
		} else if (c != -1) {
			column++;
		}
		return c;
	}

	private int fetch() throws IOException {
		// Loops past reads that return no characters; after end of input it returns -1 on every
		// call.
		while (bufPos >= bufLen) {
			if (eof) {
				return -1;
			}
			bufLen = in.read(buf, 0, buf.length);
			bufPos = 0;
			if (bufLen < 0) {
				bufLen = 0;
				eof = true;
			}
		}
		// Characters are returned as values 0 to 65535, so -1 can only mean end of input.
		return buf[bufPos++];
	}

	private ParseException error(String message) {
		// The position is where reading stopped, just after the character that failed.
		return new ParseException(message, null, line, column);
	}
}
