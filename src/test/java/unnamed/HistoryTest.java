package unnamed;

import static org.junit.Assert.*;

import com.sellalin.ppb.m2.MainMidlet;

import java.util.Stack;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HistoryTest {

	/**
	 * Page b is reached both by its id and by index 2. nohist is a page that must not enter the
	 * history.
	 */
	static final String XML = "<data>"
			+ "<menu options=\"Options\" back=\"Back\"><m action=\"help\" txt=\"Help\"/></menu>"
			+ "<page id=\"home\"><p align=\"left\">Home</p>"
			+ "<a type=\"goto\" href=\"a\">A by id</a><a type=\"goto\" href=\"2\">B by index</a>"
			+ "<a type=\"goto\" href=\"nohist\">No history</a></page>"
			+ "<page id=\"a\"><p align=\"left\">Page a</p>"
			+ "<a type=\"goto\" href=\"2\">B</a><a type=\"goto\" href=\"pp://back\">Back</a></page>"
			+ "<page id=\"b\"><p align=\"left\">Page b</p>"
			+ "<a type=\"goto\" href=\"pp://home\">Home</a><a type=\"goto\" href=\"pp://refresh\">Refresh</a>"
			+ "<a type=\"goto\" href=\"pp://exit\">Exit</a></page>"
			+ "<page id=\"nohist\" history=\"no\"><p align=\"left\">Not kept</p><a type=\"goto\" href=\"a\">A</a></page>"
			+ "</data>";

	static Stack history() throws Exception {
		return (Stack) Emu.get(Emu.canvas(), "historyStack");
	}

	static String names() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object e : history())
			sb.append(((HistoryEntry) e).getUrl()).append(' ');
		// An empty stack gives the empty string.
		return sb.toString().trim();
	}

	@Test
	public void linksByIdAndByIndexAndBackAndLeftReturnAlongTheHistory() throws Exception {
		MenuTest.start(XML);
		Emu.select(0);
		MenuTest.shown(1);
		assertEquals("home", names());
		Emu.select(0);
		MenuTest.shown(2);
		assertEquals("home a", names());
		Emu.key(Emu.SOFT_RIGHT);
		MenuTest.shown(1);
		assertEquals("home", names());
		Emu.key(Emu.LEFT);
		MenuTest.shown(0);
		assertEquals("", names());
		// With the history empty, neither key leaves the home page.
		Emu.key(Emu.SOFT_RIGHT);
		Emu.key(Emu.LEFT);
		assertEquals(0, MenuTest.shown(0).pageNumber);
	}

	@Test
	public void backAfterNextReturnsAlongThePagesThatNextLeft() throws Exception {
		MenuTest.start(MenuTest.XML);
		MenuTest.choose(MenuTest.NEXT);
		MenuTest.shown(1);
		MenuTest.choose(MenuTest.NEXT);
		MenuTest.shown(2);
		// The right soft key reads Back while there is history and is blank once the history is
		// empty.
		assertTrue(OnlineTest.footerShows("Back"));
		Emu.key(Emu.SOFT_RIGHT);
		MenuTest.shown(1);
		Emu.key(Emu.LEFT);
		MenuTest.shown(0);
		assertTrue(OnlineTest.footerShows(""));
	}

	@Test
	public void ppCommandsGoBackHomeRefreshAndExit() throws Exception {
		MainMidlet m = MenuTest.start(XML);
		Emu.select(0);
		MenuTest.shown(1);
		Emu.select(1);
		MenuTest.shown(0);
		assertEquals("", names());

		Emu.select(1);
		MenuTest.shown(2);
		// Refresh redraws page b without adding to the history and puts the focus back on link 0.
		Emu.select(1);
		MenuTest.shown(2);
		Emu.screen();
		assertEquals(0, Emu.canvas().focusIndex);
		assertEquals("home", names());

		Emu.select(0);
		MenuTest.shown(0);
		assertEquals("", names());

		Emu.select(1);
		MenuTest.shown(2);
		Emu.select(2);
		// Exit destroys the MIDlet, which drops its canvas.
		Emu.waitFor("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != m && m.canvas == null);
	}

	@Test
	public void aPageWithHistoryNoIsNotKept() throws Exception {
		MenuTest.start(XML);
		Emu.select(2);
		MenuTest.shown(3);
		assertEquals("home", names());
		// Leaving nohist adds nothing either, so Back from a returns straight home.
		Emu.select(0);
		MenuTest.shown(1);
		assertEquals("home", names());
		Emu.key(Emu.SOFT_RIGHT);
		MenuTest.shown(0);
	}
}
