/*
 * Feeds XmlReader fixed strings and checks the events it returns: start and end tags with
 * attributes, decoded entities, CDATA joined into text, trimmed text, and skipped comments,
 * instructions and doctype. It also checks that end of input repeats and that bad markup throws
 * ParseException with a line and column. Each helper reads one event and compares its type code
 * and its name or text.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class XmlReaderTest {

	private static XmlReader reader(String xml) {
		return new XmlReader(new StringReader(xml));
	}

	private static ParseEvent start(XmlReader r, String name) throws IOException {
		ParseEvent ev = r.nextEvent();
		assertEquals(64, ev.getType());
		// The type is asserted before the cast to Tag, so a wrong event fails the assertion rather
		// than the cast.
		assertEquals(name, ((Tag) ev).name);
		return ev;
	}

	private static void end(XmlReader r, String name) throws IOException {
		ParseEvent ev = r.nextEvent();
		assertEquals(16, ev.getType());
		assertEquals(name, ((Tag) ev).name);
	}

	private static void text(XmlReader r, String text) throws IOException {
		ParseEvent ev = r.nextEvent();
		assertEquals(128, ev.getType());
		assertEquals(text, ev.getText());
	}

	private static void eof(XmlReader r) throws IOException {
		assertEquals(8, r.nextEvent().getType());
	}

	@Test
	public void startEndAndAttributes() throws IOException {
		XmlReader r = reader("<page color=\"ff0000\" title='say \"hi\"' Name = \"x\"><text>Hi</text></page>");
		ParseEvent page = start(r, "page");
		// Spaces around the equals sign and single quotes around double quotes are both accepted;
		// lookup is case-sensitive, so Name is found and name is not.
		assertEquals(3, page.getAttributeCount());
		assertEquals("ff0000", page.getAttribute("color").getValue());
		assertEquals("say \"hi\"", page.getAttribute("title").getValue());
		assertEquals("x", page.getAttribute("Name").getValue());
		assertNull(page.getAttribute("name"));
		assertEquals(0, start(r, "text").getAttributeCount());
		text(r, "Hi");
		end(r, "text");
		end(r, "page");
		eof(r);
	}

	@Test
	public void selfClosingGivesStartThenEnd() throws IOException {
		XmlReader r = reader("<a><br/><img src=\"x.png\" /></a>");
		start(r, "a");
		start(r, "br");
		end(r, "br");
		assertEquals("x.png", start(r, "img").getAttribute("src").getValue());
		end(r, "img");
		end(r, "a");
		eof(r);
	}

	@Test
	public void entitiesAndCharacterReferencesDecoded() throws IOException {
		XmlReader r = reader("<t v=\"&lt;&amp;&gt;&quot;&apos;&#65;&#x42;\">"
				+ "&lt;b&gt; &amp; &quot;q&quot; &apos;s&apos; &#72;&#x69;&#x1F600;</t>");
		assertEquals("<&>\"'AB", start(r, "t").getAttribute("v").getValue());
		// &#x1F600; lies above U+FFFF and comes back as the surrogate pair D83D DE00.
		text(r, "<b> & \"q\" 's' Hi\uD83D\uDE00");
		end(r, "t");
	}

	@Test
	public void cdataKeptLiterallyAndJoinedWithText() throws IOException {
		// In ]]]]> the first two brackets belong to the CDATA text and the final ]]> ends it,
		// giving <b>&amp;]] unparsed.
		XmlReader r = reader("<t>a <![CDATA[<b>&amp;]]]]> c</t>");
		start(r, "t");
		text(r, "a <b>&amp;]] c");
		end(r, "t");
	}

	@Test
	public void textTrimmedAtEndsButInnerLineBreaksKept() throws IOException {
		XmlReader r = reader("<t>\n  line one\n  line two\n</t>");
		start(r, "t");
		text(r, "line one\n  line two");
		end(r, "t");
	}

	@Test
	public void commentsInstructionsDoctypeAndBlankTextSkipped() throws IOException {
		// The > inside the quoted entity value must not end the DOCTYPE, and the comment between a
		// and b leaves them joined as ab.
		XmlReader r = reader("<?xml version=\"1.0\"?>\n<!DOCTYPE data [<!ENTITY e \"a>\">]>\n"
				+ "<!-- <page> -->\n<data>  \n\t<?pi x?> <p>a<!-- c -->b</p>\n</data>");
		start(r, "data");
		start(r, "p");
		text(r, "ab");
		end(r, "p");
		end(r, "data");
		eof(r);
	}

	@Test
	public void endOfInputRepeatsAfterTrailingText() throws IOException {
		XmlReader r = reader("<a/> tail ");
		start(r, "a");
		end(r, "a");
		text(r, "tail");
		eof(r);
		eof(r);
		eof(r);
	}

	@Test
	public void badMarkupThrowsParseException() throws IOException {
		String[] bad = {
			"<a b=>", "<a b=c/>", "<a b>", "<a b=\"1\"", "< a>", "</>",
			"<a></b>", "</a>", "<a>", "<a><!-- x", "<a><![CDATA[x</a>",
			"<a>&nbsp;</a>", "<a>&#xZZ;</a>", "<a>x & y</a>", "<!ELEMENT a>",
		};
		for (int i = 0; i < bad.length; i++) {
			XmlReader r = reader(bad[i]);
			try {
				// Reads on to end of input so that errors found only at the end, such as an
				// unclosed element, still throw.
				while (r.nextEvent().getType() != 8) {
				}
				fail("no error for " + bad[i]);
			} catch (ParseException expected) {
			}
		}
	}

	@Test
	public void errorReportsLineAndColumn() throws IOException {
		XmlReader r = reader("<a>\n  <b></c>");
		start(r, "a");
		start(r, "b");
		try {
			r.nextEvent();
			fail();
		} catch (ParseException e) {
			assertEquals(2, e.line);
			// In the second line "  <b></c>" the closing > of the wrong end tag is the ninth
			// character, counted from 1.
			assertEquals(9, e.column);
			assertTrue(e.getMessage().indexOf("@2:9") != -1);
		}
	}
}
