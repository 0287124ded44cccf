package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sellalin.ppb.m2.MainMidlet;

/**
 * WAP and dial links hand their URL to the host; the host's platformRequest returns false (it
 * can handle the URL while the MIDlet runs), so only close="yes" ends the MIDlet.
 */
public class PlatformLinkTest {

	@Test
	public void wapAndDialLinksHandTheirUrlToTheHostAndCloseExitsOnReturn() throws Exception {
		Emu.start("<data><page id=\"p\"><a type=\"wap\" href=\"http://example.com/a b\">wap</a>"
				+ "<a type=\"dial\" href=\" 555 12 34 \">dial</a>"
				+ "<a type=\"dial\" href=\"12345\" close=\"yes\">dial and close</a></page></data>");
		Emu.started();
		Emu.select(0);
		assertEquals("http://example.com/a%20b", Emu.lastPlatformRequest);
		Emu.select(1);
		assertEquals("tel:5551234", Emu.lastPlatformRequest);
		assertFalse(MainMidlet.shutdownRequested);
		assertNotNull(Emu.midlet.canvas);
		Emu.select(2);
		assertEquals("tel:12345", Emu.lastPlatformRequest);
		assertTrue(MainMidlet.shutdownRequested);
		assertNotNull(Emu.midlet.canvas);
		MIDletBridge.getMIDletAccess(Emu.midlet).startApp();
		assertNull(Emu.midlet.canvas);
	}
}
