/*
 * Checks the MIDlet's start-up by driving it through the Emu helper. The tests cover the loading
 * screen and splash frames, which page shows first, how set tags, the record store and the JAD
 * fill text and URLs, how bad markup is reported, which key and version the first and later runs
 * store, and how a packed archive is read back. Before each test, freshStart clears the static
 * display flag and the FieldStore singleton, so every start opens its canvas and record store
 * anew. Waits poll screen pixels and page state, except where a test moves the splash clock by
 * hand.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sellalin.ppb.m2.MainMidlet;

public class LoadingTest {

	// Each test starts the MIDlet anew in this JVM: displayShown (static) would keep the new canvas
	// off the screen, and the static FieldStore would carry the record store of an earlier start
	// (the earlier MIDlet, destroyed by the new start, still logs its last steps into the new one).
	@Before
	public void freshStart() throws Exception {
		MainMidlet.displayShown = false;
		// Reflection clears the private static singleton, so the next getInstance opens the store
		// again. The null receiver in f.set works only because the field is static.
		Field f = FieldStore.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Variables are persisted under the prefix midlet.var., so stored("visitor") reads
	 * midlet.var.visitor from the PPFieldStore store.
	 */
	private static String stored(String name) {
		return FieldStore.getInstance("PPFieldStore").getValue("midlet.var." + name);
	}

	/**
	 * Flattens each item of the main container into text|url| pairs. A test can then match one
	 * text by searching for it followed by a bar, e.g. "first|" for a paragraph whose text is
	 * first.
	 */
	private static String texts(Page page) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < page.mainContainer.getItemCount(); i++) {
			Element e = page.mainContainer.getItem(i);
			sb.append(e.text).append('|').append(e.url).append('|');
		}
		return sb.toString();
	}

	/**
	 * True only while the canvas is the current displayable and the colour fills one of two areas.
	 * With center set, the area is a 20 by 20 square about the middle, where a centred splash
	 * image lands. Otherwise it is the top 10 rows across the full width.
	 */
	private static boolean shows(int color, boolean center) {
		int w = Emu.canvas().getWidth(), h = Emu.canvas().getHeight();
		return Emu.current() == Emu.canvas()
				&& (center ? Emu.shows(color, w / 2 - 10, h / 2 - 10, 20, 20) : Emu.shows(color, 0, 0, w, 10));
	}

	@Test
	public void startShowsLoadingBarThenSplashAnimationForSplashTimeThenTheHomepageVariablesPage() throws Exception {
		// The JAD attribute homepage names the page id second. So the page shown after the splash
		// is the second page and not the first.
		Emu.start("<data splash_time=\"10\"><res type=\"splash\" src=\"Splash1.png;SPLASH2.png\" align=\"center\"/>"
				+ "<page id=\"one\"><p>first</p></page><page id=\"second\" color=\"0000ff\" bgcolor=\"ffffff\"><p>second</p></page></data>",
				"homepage: second");
		Emu.waitFor("the loading screen and its bar", new Emu.Condition() {
			public boolean holds() throws Exception {
				// The white 20 by 5 strip, 15 pixels from the left and 9 above the bottom, is the
				// loading bar. A null page proves that no page has been built yet.
				return shows(0x060520, false) && Emu.page() == null
						&& Emu.shows(0xffffff, 15, Emu.canvas().getHeight() - 9, 20, 5);
			}
		});
		Emu.waitFor("the first splash frame", new Emu.Condition() {
			public boolean holds() {
				return shows(0x1a237e, true);
			}
		});
		Emu.waitFor("the second splash frame", new Emu.Condition() {
			public boolean holds() {
				return shows(0x00796b, true);
			}
		});
		// Back-dates the splash start by 9 s against a splash_time of 10 s, leaving about 1 s.
		// After 400 ms there must still be no page, and started() must then return within 3 s.
		Emu.canvas().splashStartTime = System.currentTimeMillis() - 9000;
		Thread.sleep(400);
		assertNull("splash before 10 s", Emu.page());
		long t = System.currentTimeMillis();
		Page page = Emu.started();
		assertTrue(System.currentTimeMillis() - t < 3000);
		Thread.sleep(500);
		// The second page's text colour, 0000ff, must have been painted somewhere in the top 150
		// rows.
		assertTrue("the page painted", Emu.showed(0x0000ff, 0, 0, Emu.canvas().getWidth(), 150));
		assertEquals("second", page.title);
		assertTrue(texts(page).contains("second|"));
	}

	@Test
	public void singleSplashImageThenTheFirstPage() throws Exception {
		Emu.start("<data splash_time=\"1\"><res type=\"splash\" src=\"splash1.png\" align=\"center\"/>"
				+ "<page id=\"one\"><p>first</p></page><page id=\"second\"/></data>");
		Emu.waitFor("the splash", new Emu.Condition() {
			public boolean holds() {
				return shows(0x1a237e, true);
			}
		});
		long t = System.currentTimeMillis();
		Page page = Emu.started();
		// With splash_time 1, started() returns only more than 500 ms after the splash is seen.
		// Without a homepage attribute, the page shown is number 0.
		assertTrue(System.currentTimeMillis() - t > 500);
		assertEquals(0, page.pageNumber);
		assertTrue(texts(page).contains("first|"));
	}

	@Test
	public void variablesFromSetRecordStoreAndJadFillTextAndUrls() throws Exception {
		// The first set of visitor wins, so reader is kept and other is dropped. Reference is
		// stored as R2 because of override="yes". msisdn is not stored, and its expansion comes
		// from elsewhere. --nothing-- stays as written because no variable has that name. Only the
		// p with filtered="yes" is expanded, while the link URL is filled in any case.
		Emu.start("<data><set name=\"visitor\" value=\"reader\"/><set name=\"visitor\" value=\"other\"/>"
				+ "<set name=\"greeting\" value=\"hi --visitor--\"/><set name=\"msisdn\" value=\"111\"/>"
				+ "<set name=\"Reference\" value=\"R2\" override=\"yes\"/><page id=\"one\"><p filtered=\"yes\">"
				+ "--visitor--,--greeting--,--midlet.var.visitor--,--msisdn--,--Reference--,--bkey--,"
				+ "--nothing--,--platform--,--midlet.func.nonce(8)--,--midlet.func.sha1(a,b)--,"
				+ "--midlet.func.sha1(visitor,b)--</p><p>--visitor--</p>"
				+ "<a type=\"goto\" href=\"http://content.sample/--visitor--/--bkey--.xml\">go</a></page></data>");
		Page page = Emu.started();
		assertEquals("reader", stored("visitor"));
		assertEquals("R2", stored("Reference"));
		assertNull(stored("msisdn"));
		String[] v = page.mainContainer.getItem(0).text.split(",");
		// Only the first eight comma pieces are compared. The eighth, from --platform--, is
		// expected to be empty, which gives the trailing comma.
		assertEquals("reader,hi reader,reader,5550100,R2,ab12,--nothing--,", String.join(",", Arrays.copyOf(v, 8)));
		// nonce(8) yields eight lowercase hex digits. sha1 joins its arguments with a colon, and
		// an argument that names a variable is replaced by its value, so (visitor,b) hashes
		// reader:b.
		assertTrue(v[8], v[8].matches("[0-9a-f]{8}"));
		assertEquals(sha1("a:b"), v[9]);
		assertEquals(sha1("reader:b"), v[10]);
		assertEquals("--visitor--", page.mainContainer.getItem(1).text);
		assertEquals("http://content.sample/reader/ab12.xml", page.mainContainer.getItem(2).url);
	}

	/**
	 * Hex-encodes the SHA-1 of the UTF-8 bytes as two lowercase digits per byte, giving 40
	 * characters.
	 */
	private static String sha1(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8")))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	@Test
	public void badMarkupShowsTheCannotParseTextOfDAndTheProgramGoesOn() throws Throwable {
		// The bare ampersand in "a & b" makes the parse fail. The text parsed before it is kept,
		// an item with the cannot_parse text of d and the exception class is added, and a page
		// count of 1 shows that page two was never read.
		Emu.start("<data><d key=\"cannot_parse\" val=\"Broken document\"/>"
				+ "<page id=\"one\"><p>before</p><p>a & b</p></page><page id=\"two\"/></data>");
		Page page = Emu.started();
		String t = texts(page);
		assertTrue(t, t.startsWith("before|"));
		assertTrue(t, t.contains("|Broken document: unnamed.ParseException"));
		assertEquals(1, Emu.canvas().pages.size());
		// Resets the statics in the middle of the test so that the second start below shows its
		// own canvas.
		freshStart(); // a bad number no longer leaves the start on the loading screen
		// width="16px" is not a number, so the failure reaches the same error item as a
		// NumberFormatException.
		Emu.start("<data><d key=\"cannot_parse\" val=\"Broken document\"/><page id=\"one\"><p>before</p><img src=\"icon.png\" width=\"16px\"/></page></data>");
		t = texts(Emu.started());
		assertTrue(t, t.startsWith("before|") && t.contains("|Broken document: java.lang.NumberFormatException"));
		// parseDocument here fills a page made by hand, and the error item lands on that page.
		Page online = new Page("u", "u", 9); // an online page shows its own error
		new PageParser(Emu.canvas()).parseDocument("<body><p>a & b</p></body>".getBytes(), "u", online);
		assertTrue(texts(online).contains("|Broken document: unnamed.ParseException"));
	}

	@Test
	public void firstRunStoresKeyAndVersionAndEachLifecycleStepIsLogged() throws Exception {
		Emu.start("<data><page id=\"one\"><a type=\"goto\" href=\"pp://exit\">Exit</a></page></data>");
		Emu.started();
		// The stored key is the bkey value ab12 followed by five hex digits. The stored version is
		// the MIDlet version 1.0.0.
		assertTrue(stored("bckey"), stored("bckey").matches("ab12[0-9a-f]{5}"));
		assertEquals("1.0.0", stored("version"));
		String log = stored("statelog");
		assertTrue(log, log.endsWith("\nstartApp\nshowNotify\nstartApp"));
		// Pausing and resuming through MIDletBridge, then firing the Exit link, must append
		// pauseApp, startApp, shutdown and destroyApp to the log in that order.
		MIDletBridge.getMIDletAccess(Emu.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(Emu.midlet).startApp();
		Emu.waitFor("the link focused", new Emu.Condition() {
			public boolean holds() throws Exception {
				return Emu.page() != null && Emu.page().getSelectedElement() != null;
			}
		});
		Emu.key(Emu.FIRE);
		Emu.waitFor("exit", new Emu.Condition() {
			public boolean holds() {
				return Emu.midlet.canvas == null;
			}
		});
		assertTrue(stored("statelog"), stored("statelog").startsWith(log + "\npauseApp\nstartApp\nshutdown\ndestroyApp"));
	}

	@Test
	public void laterRunKeepsTheKeyWhileBkeyIsItsPrefixAndRenewsKeyAndVersionOtherwise() throws Exception {
		String xml = "<data><page id=\"one\"/></data>";
		Emu.start(xml);
		Emu.started();
		String key = stored("bckey");
		// Only the display flag is reset and the FieldStore is kept, so this start sees the key
		// stored by the run before.
		MainMidlet.displayShown = false;
		// ab is a prefix of the stored key, so the key stays as it was.
		Emu.start(xml, "bkey: ab");
		Emu.started();
		assertEquals(key, stored("bckey"));
		MainMidlet.displayShown = false;
		// zz is not a prefix, so a new key zz plus five hex digits is made and the version is
		// renewed to 1.1.
		Emu.start(xml, "bkey: zz", "MIDlet-Version: 1.1");
		Emu.started();
		assertTrue(stored("bckey"), stored("bckey").matches("zz[0-9a-f]{5}"));
		assertEquals("1.1", stored("version"));
		MainMidlet.displayShown = false;
		// Even a long bkey gets five hex digits added.
		Emu.start(xml, "bkey: zz12cdef99887766", "MIDlet-Version: 1.1");
		Emu.started();
		assertTrue(stored("bckey"), stored("bckey").matches("zz12cdef99887766[0-9a-f]{5}"));
	}

	@Test
	public void packWrittenByPackIsReadByNameInAnyCase() throws Throwable {
		// LinkedHashMap keeps the entries in insertion order for Pack.pack.
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		entries.put("Index.XML", "<data/>".getBytes("UTF-8"));
		entries.put("Pic.PNG", new byte[] { 1, 2, 3 });
		entries.put("empty.bin", new byte[0]);
		new ResourceCache((byte) 0).load(tools.Pack.pack(entries));
		// Names are looked up without regard to case: Index.XML is found as index.xml and Pic.PNG
		// as PIC.png.
		assertEquals("<data/>", new String(ResourceCache.get("index.xml", (byte) 0), "UTF-8"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ResourceCache.get("PIC.png", (byte) 0));
		// An empty entry comes back as a zero-length array, while an absent name gives null.
		assertEquals(0, ResourceCache.get("Empty.bin", (byte) 0).length);
		assertNull(ResourceCache.get("missing.png", (byte) 0));
	}
}
