/*
 * Checks the options menu and its items on a three-page document. choose opens the menu with the
 * left soft key, steps to a root item by the shorter way round and fires it. shown then waits
 * until the expected page number is up and the canvas is idle. The tests cover opening pages by
 * id, index, command, online URL and next, the help and about box, the sound and button-bar
 * toggles, submenu keys and taps, and exit. The item indexes in the constants must follow the
 * order of the m tags in XML.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sellalin.ppb.m2.MainMidlet;

import java.net.ServerSocket;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	/**
	 * help has keep_lf="yes", so the text keeps its line breaks and must come back exactly as
	 * written.
	 */
	static final String HELP = "Up and Down move the focus.\nFire opens the focused link.\nLeft goes back.\n"
			+ "Right opens the focused link.\nThe left soft key opens this menu.\nThe right soft key goes back.\n"
			+ "Help opens this text.\nAbout tells of the content.\nNext opens the following page.\n"
			+ "Sound turns the sound on and off.\nButtons hide and show the bars.\nExit ends the program.";

	static final String XML = "<data>"
			+ "<menu options=\"Options\" back=\"Back\" color=\"ffffff\" bgcolor=\"000066\">"
			+ "<m action=\"help\" txt=\"Help\"/>"
			+ "<m action=\"about\" txt=\"About\"/>"
			+ "<m action=\"next\" txt=\"Next\"/>"
			+ "<m action=\"page\" txt=\"By id\" uri=\"three\"/>"
			+ "<m action=\"page\" txt=\"By index\" uri=\"1\"/>"
			+ "<m action=\"page\" txt=\"Command\" uri=\"pp://one\"/>"
			+ "<m action=\"page\" txt=\"Online\" uri=\"http://content.sample/news.xml\"/>"
			+ "<m action=\"sound\" txt=\"Sound\"/>"
			+ "<m action=\"show_btn\" txt=\"Buttons\"/>"
			+ "<m action=\"submenu\" txt=\"More\"><s action=\"about\" txt=\"Sub about\"/>"
			+ "<s action=\"page\" txt=\"Sub page\" uri=\"three\"/></m>"
			+ "<m action=\"exit\" txt=\"Exit\"/>"
			+ "</menu>"
			+ "<help keep_lf=\"yes\">" + HELP + "</help><about>About the test content</about>"
			+ "<buttons table=\"no\" draw=\"yes\" show=\"yes\" color=\"000080\" bgcolor=\"cccccc\" selbgcolor=\"ffcc00\">"
			+ "<btn txt=\"One\"/><btn txt=\"Two\"/><btn txt=\"Three\"/></buttons>"
			+ "<page id=\"one\" bgcolor=\"ffffff\"><p align=\"left\">Page one</p><a type=\"goto\" href=\"two\">Two</a></page>"
			+ "<page id=\"two\" bgcolor=\"ffffff\"><p align=\"left\">Page two</p></page>"
			+ "<page id=\"three\" bgcolor=\"ffffff\"><p align=\"left\">Page three</p></page>"
			+ "</data>";

	/**
	 * These indexes follow the order of the m items in XML, 0 to 10. Adding or moving an item
	 * shifts them.
	 */
	static final int HELP_ITEM = 0, ABOUT = 1, NEXT = 2, BY_ID = 3, BY_INDEX = 4, COMMAND = 5, ONLINE = 6, SOUND = 7,
			BUTTONS = 8, MORE = 9, EXIT = 10;

	/**
	 * Returns only after the first page is shown, so keys sent next reach a ready canvas.
	 */
	static MainMidlet start(String xml, String... jad) throws Exception {
		MainMidlet.displayShown = false; // static of the MIDlet: lets a second start in this JVM show its canvas
		MainMidlet m = Emu.start(xml, jad);
		Emu.started();
		return m;
	}

	/** Opens the menu, moves to the root item the shorter way round and selects it. */
	static void choose(int index) throws Exception {
		// choose relies on the root selection being 0 when the menu opens, because a shown page
		// resets it.
		Emu.key(Emu.SOFT_LEFT);
		assertTrue(Emu.canvas().menuOpen);
		// For example, with 11 items EXIT (10) takes min(10, 1) = 1 step Up, wrapping from 0 to
		// 10. SOUND (7) takes min(7, 4) = 4 steps Up, since 14 is not below 11.
		int size = Emu.canvas().menuBar.items.size();
		for (int i = 0; i < Math.min(index, size - index); i++)
			Emu.key(2 * index < size ? Emu.DOWN : Emu.UP);
		Emu.key(Emu.FIRE);
	}

	static Page shown(final int index) throws Exception {
		Emu.waitFor("page " + index + " is shown", () -> {
			Page p = Emu.page(); // null while one page gives way to another
			// Also waits until neither keyHandled nor inputActive is set, so the next key is not
			// sent while the canvas is still busy.
			return p != null && p.pageNumber == index && !Emu.canvas().keyHandled && !Emu.canvas().inputActive;
		});
		return Emu.page();
	}

	static Object menuField(String name) throws Exception {
		return Emu.get(Emu.canvas().menuBar, name);
	}

	@Test
	public void pageItemsOpenPagesByIdIndexCommandAndOnlineUrlAndNextOpensTheFollowingPage() throws Exception {
		// Binding port 0 gets a free port number, which is then closed so Serve can bind it. The
		// JAD maps content.sample to that port.
		ServerSocket free = new ServerSocket(0);
		String port = "" + free.getLocalPort();
		free.close();
		tools.Serve.main(new String[] { port, "src/content/online" });
		start(XML, "Http-Ports: content.sample:" + port);
		choose(BY_ID);
		shown(2);
		choose(BY_INDEX);
		shown(1);
		choose(COMMAND);
		shown(0);
		choose(NEXT);
		shown(1);
		// The online page is served from src/content/online, and its title is news.
		choose(ONLINE);
		Emu.waitFor("the online page is shown", () -> {
			Page p = Emu.page();
			return p != null && "news".equals(p.title);
		});
		assertFalse(Emu.canvas().menuOpen);
	}

	@Test
	public void helpAndAboutShowTheirTextInABoxThatUpAndDownScrollAndAnyOtherKeyCloses() throws Exception {
		start(XML);
		final PageCanvas canvas = Emu.canvas();
		choose(HELP_ITEM);
		assertTrue(canvas.messageShown);
		assertEquals(HELP, Emu.get(canvas.toast, "text"));
		final Scroller scroller = (Scroller) Emu.get(canvas.toast, "scroller");
		Emu.key(Emu.DOWN);
		// Down moves the offset below zero and Up raises it again. The wait lasts until the scroll
		// animation stops before the offset is compared.
		Emu.waitFor("the box scrolls down", () -> scroller.getOffset() < 0 && !scroller.isMoving());
		int down = scroller.getOffset();
		Emu.key(Emu.UP);
		Emu.waitFor("the box scrolls up", () -> scroller.getOffset() > down && !scroller.isMoving());
		assertTrue(canvas.messageShown);
		// Right closes the box instead of opening a link, so page 0 stays up.
		Emu.key(Emu.RIGHT);
		assertFalse(canvas.messageShown);
		assertEquals(0, Emu.page().pageNumber);

		choose(ABOUT);
		assertTrue(canvas.messageShown);
		assertEquals("About the test content", Emu.get(canvas.toast, "text"));
		Emu.key(Emu.FIRE);
		assertFalse(canvas.messageShown);
	}

	@Test
	public void soundAndShowButtonsToggleTheSoundAndTheTabAndSoftKeyBars() throws Exception {
		start(XML);
		PageCanvas canvas = Emu.canvas();
		int h = canvas.getHeight();
		choose(SOUND);
		// Sound starts on, so the first toggle turns it off.
		assertFalse(canvas.soundOn);
		choose(SOUND);
		assertTrue(canvas.soundOn);

		// The top 5 rows show the button bar's cccccc, and the bottom 5 rows show the menu's
		// 000066, across 176 pixels. The toggles are awaited because the repaint comes later.
		assertTrue(Emu.shows(0xcccccc, 0, 0, 176, 5));
		assertTrue(Emu.shows(0x000066, 0, h - 5, 176, 5));
		choose(BUTTONS);
		Emu.waitFor("the bars are hidden", () -> !Emu.shows(0xcccccc, 0, 0, 176, 5) && !Emu.shows(0x000066, 0, h - 5, 176, 5));
		choose(BUTTONS);
		Emu.waitFor("the bars are back", () -> Emu.shows(0xcccccc, 0, 0, 176, 5) && Emu.shows(0x000066, 0, h - 5, 176, 5));
	}

	@Test
	public void submenuRunsItsOwnItemsBackReturnsToTheRootAndAShownPageResetsTheMenu() throws Exception {
		start(XML);
		PageCanvas canvas = Emu.canvas();
		choose(MORE);
		assertTrue(canvas.menuOpen);
		// A submenu item keeps the menu open, with submenuIndex set to the root index 9.
		assertEquals(MORE, menuField("submenuIndex"));
		Emu.key(Emu.UP); // Up and Down wrap round the submenu's two items
		assertEquals(1, menuField("selected"));
		Emu.key(Emu.DOWN);
		assertEquals(0, menuField("selected"));
		// Down from item 0 reaches Sub page, which opens page three (number 2) and closes the
		// menu.
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		shown(2);
		assertFalse(canvas.messageShown);
		assertFalse(canvas.menuOpen);

		choose(MORE);
		// The right soft key leaves the submenu for the root with More selected. A second press
		// closes the menu.
		Emu.key(Emu.SOFT_RIGHT);
		assertTrue(canvas.menuOpen);
		assertEquals(-1, menuField("submenuIndex"));
		assertEquals(MORE, menuField("selected"));
		Emu.key(Emu.SOFT_RIGHT);
		assertFalse(canvas.menuOpen);

		choose(MORE);
		Emu.key(Emu.DOWN);
		// Right closes the submenu menu without running the item it points at.
		Emu.key(Emu.RIGHT);
		assertFalse(canvas.menuOpen);
		Emu.key(Emu.SOFT_RIGHT);
		shown(0);
		// After a page is shown, opening the menu starts at the root with item 0 selected.
		Emu.key(Emu.SOFT_LEFT);
		assertEquals(-1, menuField("submenuIndex"));
		assertEquals(0, menuField("selected"));
	}

	@Test
	public void tapsOpenTheSubmenuBesideTheRootAndRunTheSubItemWhereItIsDrawn() throws Exception {
		start(XML);
		PageCanvas canvas = Emu.canvas();
		// Rows are font height plus 1 high. The root tap lands mid-row on More, counted from 12
		// rows above canvasHeight. The submenu's top is 3 rows above it, so subTop + item + item/2
		// is the middle of its second row, Sub page.
		int item = canvas.font.getHeight() + 1, subTop = canvas.canvasHeight - 3 * item;
		Emu.key(Emu.SOFT_LEFT);
		Emu.tap(10, canvas.canvasHeight - 12 * item + MORE * item + item / 2);
		assertTrue(canvas.menuOpen);
		assertEquals(MORE, menuField("submenuIndex"));
		// The submenu's background must show from x 32, beside the root, and not from x 0 to 28.
		assertTrue(Emu.shows(0x000066, 32, subTop + 2, 10, 5));
		assertFalse(Emu.shows(0x000066, 0, subTop + 2, 28, 5));
		Emu.tap(40, subTop + item + item / 2);
		shown(2);
		assertFalse(canvas.menuOpen);
	}

	@Test
	public void exitDestroysTheMidletAndStopsItsThreads() throws Exception {
		MainMidlet m = start(XML);
		PageCanvas canvas = Emu.canvas();
		choose(EXIT);
		// Exit must both replace the current MIDlet and clear its canvas. Afterwards the loader
		// thread must end and the update thread must stop running.
		Emu.waitFor("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != m && m.canvas == null);
		Emu.waitFor("its loader ends", () -> !canvas.loader.isAlive());
		assertFalse(canvas.updateThread.running);
	}
}
