/*
 * Drives an SMS link, an SMS link with no target and a form sent by SMS, all on one emulator
 * started once for the class. Each test checks the message shown and the lines recorded in the
 * connection's static sent list, counting from the list's current size so the tests hold in either
 * run order.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** SMS links and a form sent by SMS, through the stand-in SMS centre. */
public class SmsTest {

	/**
	 * Sixteen copies of 0123456789 make 160 characters, so the form's text runs past the
	 * 160-character limit.
	 */
	static final String LONG = new String(new char[16]).replace("\0", "0123456789");

	@BeforeClass
	public static void start() throws Exception {
		Emu.start("<data><page id=\"p\">"
				+ "<a type=\"sms\" target=\"12345\" txt=\"HELLO SAMPLE\">sms</a>"
				+ "<a type=\"sms\" txt=\"HELLO\">no number</a>"
				+ "<form target=\"777\" method=\"sms\" keyword=\"VOTE\">"
				+ "<input type=\"text\" name=\"who\" value=\"Ann\"/>"
				+ "<input type=\"radio\" name=\"r\" value=\"a\"/><input type=\"radio\" name=\"r\" value=\"b\" checked=\"yes\"/>"
				+ "<input type=\"hidden\" name=\"h\" value=\"x\"/>"
				+ "<input type=\"text\" name=\"long\" value=\"" + LONG + "\"/>"
				+ "<input type=\"submit\" label=\"Vote\"/></form></page></data>");
		Emu.started();
	}

	@Test
	public void smsLinkSendsItsTextAndTellsWhetherItWasSent() throws Exception {
		Emu.select(0);
		assertEquals("SMS sent.", FormTest.shownMessage());
		assertTrue(Connection.sent.contains("SMS to 12345: HELLO SAMPLE"));
		Emu.key(Emu.FIRE);
		int sent = Connection.sent.size();
		// This link has no target, so the connection gets no number and refuses to send, and the
		// list must not grow.
		Emu.select(1);
		assertEquals("SMS failed.", FormTest.shownMessage());
		assertEquals(sent, Connection.sent.size());
		Emu.key(Emu.FIRE);
	}

	@Test
	public void smsFormSendsKeywordAndValuesCutAt160Characters() throws Exception {
		int sent = Connection.sent.size();
		Emu.select(6);
		assertEquals("SMS sent.", FormTest.shownMessage());
		// Keyword, text, checked radio and hidden value take 13 characters before LONG, so the cut
		// at 160 drops LONG's last 13.
		String text = "VOTE Ann b x " + LONG;
		assertEquals(Arrays.asList("SMS to 777: " + text.substring(0, 160)),
				Connection.sent.subList(sent, Connection.sent.size()));
		Emu.key(Emu.FIRE);
	}
}
