package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CanvasTest {

	static final String MENU = "<menu options=\"Options\" back=\"Back\" color=\"ffffff\" bgcolor=\"000066\">"
			+ "<m action=\"next\" txt=\"Next\"/></menu>";
	static final String PAGES = "<page id=\"one\" bgcolor=\"ffffff\"><p align=\"left\">Page one</p></page>"
			+ "<page id=\"two\" bgcolor=\"ffffff\"><p align=\"left\">Page two</p></page>"
			+ "<page id=\"three\" bgcolor=\"ffffff\"><p align=\"left\">Page three</p></page></data>";
	static final String IMAGE_BUTTONS = "<btn sel=\"btn1_on.png\" unsel=\"btn1_off.png\"/>"
			+ "<btn sel=\"btn2_on.png\" unsel=\"btn2_off.png\"/><btn sel=\"btn3_on.png\" unsel=\"btn3_off.png\"/></buttons>";
	static final int ON1 = 0x3949ab, OFF1 = 0x7986cb, ON2 = 0x43a047, OFF2 = 0x81c784, ON3 = 0xe53935;

	static String lines(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= n; i++)
			sb.append("<p align=\"left\">Line ").append(i).append(" of a page long enough to scroll.</p>");
		return sb.toString();
	}

	static final String LONG = "<page id=\"long\" bgcolor=\"ffffff\"><a type=\"goto\" href=\"1\">Top</a>" + lines(5)
			+ "<a type=\"goto\" href=\"1\">Middle</a>" + lines(5) + "<a type=\"goto\" href=\"1\">Bottom</a></page>"
			+ "<page id=\"end\"><p align=\"left\">End</p></page></data>";

	@Test
	public void textTabsHighlightTheTabOfTheCurrentPage() throws Exception {
		MenuTest.start("<data>" + MENU + "<buttons table=\"no\" draw=\"yes\" show=\"yes\" color=\"000080\" "
				+ "bgcolor=\"cccccc\" selbgcolor=\"ffcc00\" align=\"left\"><btn txt=\"One\"/><btn txt=\"Two\"/>"
				+ "<btn txt=\"Three\"/></buttons>" + PAGES);
		int w0 = Emu.canvas().font.stringWidth("One") + 3, w1 = Emu.canvas().font.stringWidth("Two") + 3;
		assertTrue(Emu.shows(0xffcc00, 1, 0, w0 - 1, 11));
		assertFalse(Emu.shows(0xffcc00, w0 + 1, 0, w1 - 1, 11));
		MenuTest.choose(0);
		MenuTest.shown(1);
		assertFalse(Emu.shows(0xffcc00, 1, 0, w0 - 1, 11));
		assertTrue(Emu.shows(0xffcc00, w0 + 1, 0, w1 - 1, 11));
	}

	@Test
	public void imageTabsShowTheSelectedImageForTheCurrentPage() throws Exception {
		MenuTest.start("<data>" + MENU + "<buttons table=\"no\" draw=\"no\" show=\"yes\" align=\"left\">"
				+ IMAGE_BUTTONS + PAGES.replace("</data>", "<page id=\"httperror\"><p>Error</p></page></data>"));
		assertTrue(Emu.shows(ON1, 0, 0, 40, 30) && Emu.shows(OFF2, 40, 0, 40, 30));
		MenuTest.choose(0);
		MenuTest.shown(1);
		assertTrue(Emu.shows(OFF1, 0, 0, 40, 30) && Emu.shows(ON2, 40, 0, 40, 30));
	}

	@Test
	public void showButtonsShowsAHiddenImageBarHidesItAgainAndGoesOnWithoutOne() throws Exception {
		String menu = MENU.replace("</menu>", "<m action=\"show_btn\" txt=\"Buttons\"/></menu>");
		MenuTest.start("<data>" + menu + "<buttons table=\"no\" draw=\"no\" show=\"no\" align=\"left\">" + IMAGE_BUTTONS + PAGES);
		assertFalse(Emu.shows(ON1, 0, 0, 40, 30));
		MenuTest.choose(1);
		// the images first: painting a frame without them throws on every poll
		Emu.waitFor("the bar's images", () -> Emu.get(Emu.canvas(), "menuImages") != null);
		Emu.waitFor("the image bar", () -> Emu.shows(ON1, 0, 0, 40, 30) && Emu.shows(OFF2, 40, 0, 40, 30));
		MenuTest.choose(1);
		Emu.waitFor("the image bar hidden", () -> !Emu.shows(ON1, 0, 0, 40, 30) && !Emu.shows(OFF2, 40, 0, 40, 30));

		MenuTest.start("<data>" + menu + PAGES);
		MenuTest.choose(1);
		MenuTest.choose(0);
		MenuTest.shown(1);
	}

	@Test
	public void homePageOfTextLinksOpensEachPage() throws Exception {
		MenuTest.start("<data>" + MENU + "<buttons table=\"yes\" draw=\"yes\" show=\"yes\" bgcolor=\"ffffff\">"
				+ "<btn txt=\"One\"/><btn txt=\"Two\"/><btn txt=\"Three\"/></buttons>" + PAGES);
		assertEquals(3, Emu.page().linkIndexes.size());
		Emu.select(2);
		MenuTest.shown(3);
		Emu.key(Emu.SOFT_RIGHT);
		MenuTest.shown(0);
		Emu.select(0);
		MenuTest.shown(1);
	}

	@Test
	public void homePageOfImageLinksWithAttrShowsTheSectionImageAboveThePage() throws Exception {
		MenuTest.start("<data>" + MENU + "<buttons table=\"yes\" draw=\"no\" attr=\"yes\" show=\"yes\">"
				+ IMAGE_BUTTONS + PAGES);
		Emu.select(1);
		MenuTest.shown(2);
		Emu.waitFor("the section image above page two", () -> Emu.shows(OFF2, 60, 0, 60, 30)
				&& Emu.canvas().headerHeight == 30 && !Emu.shows(0x000000, 0, 0, 176, 30));
	}

	@Test
	public void gridHomePageMovesTheFocusWithWrapAroundAndReturnOpensTheCell() throws Exception {
		MenuTest.start("<data>" + MENU + "<buttons table=\"yes\" draw=\"no\" layout=\"grid\" cols=\"2\" show=\"yes\" "
				+ "bgcolor=\"cccccc\">" + IMAGE_BUTTONS + PAGES);
		PageCanvas canvas = Emu.canvas();
		assertEquals(0, canvas.focusIndex);
		int[] keys = { Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.UP, Emu.LEFT, Emu.DOWN, Emu.DOWN };
		int[] focus = { 1, 2, 0, 2, 1, 2, 1 };
		for (int i = 0; i < keys.length; i++) {
			Emu.key(keys[i]);
			assertEquals("after key " + i, focus[i], canvas.focusIndex);
		}
		Emu.key(Emu.UP);
		assertEquals(2, canvas.focusIndex);
		Emu.waitFor("the focused cell shows its selected image", () -> {
			canvas.fullRedraw = true; // the grid draws only the cells that changed since the last frame
			return Emu.shows(ON3, 0, 0, 176, 200) && !Emu.shows(ON1, 0, 0, 176, 200);
		});
		Emu.key(Emu.FIRE);
		MenuTest.shown(3);
		Emu.key(Emu.SOFT_RIGHT);
		MenuTest.shown(0);
		assertEquals(0, canvas.focusIndex);

		// seven rows of 30 pixels in one column share the content height: the last cell shows
		String two = IMAGE_BUTTONS.substring(0, IMAGE_BUTTONS.indexOf("<btn sel=\"btn3"));
		MenuTest.start("<data>" + MENU + "<buttons table=\"yes\" draw=\"no\" layout=\"grid\" cols=\"1\" show=\"yes\" "
				+ "bgcolor=\"cccccc\">" + two + two + IMAGE_BUTTONS + PAGES);
		Emu.waitFor("the seventh cell", () -> {
			Emu.canvas().fullRedraw = true;
			return Emu.shows(0xe57373, 0, 0, 176, Emu.canvas().getHeight());
		});
	}

	/** Presses the key until the page scrolls no further. */
	static void scrollToTheEnd(final int key) throws Exception {
		final Page page = Emu.page();
		final int[] last = { Integer.MIN_VALUE };
		Emu.waitFor("the page scrolls to its end", () -> {
			if (Emu.canvas().scrollController.isMoving())
				return false;
			if (page.scrollOffset == last[0])
				return true;
			last[0] = page.scrollOffset;
			Emu.key(key);
			Emu.key(key);
			return false;
		});
	}

	/** In smooth mode, the content area shows the slider's picture from the scroll position. */
	static void checkPicture(boolean smooth) throws Exception {
		PageCanvas canvas = Emu.canvas();
		ImageSlider slider = canvas.imageSlider;
		if (!smooth) {
			assertNull(slider.getImage());
			return;
		}
		assertEquals(-Emu.page().scrollOffset, slider.getSrcY());
		int w = 150, h = canvas.contentHeight;
		int[] shown = new int[w * h], drawn = new int[w * h];
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		Emu.display.paint(screen.getGraphics());
		screen.getRGB(shown, 0, w, 0, canvas.headerHeight, w, h);
		slider.getImage().getRGB(drawn, 0, w, 0, slider.getSrcY(), w, h);
		assertArrayEquals(drawn, shown);
		boolean text = false;
		for (int rgb : shown)
			text |= (rgb & 0xffffff) == 0;
		assertTrue(text);
	}

	static void checkScrolling(boolean smooth) throws Exception {
		MenuTest.start("<data smooth_scroll=\"" + (smooth ? "yes" : "no") + "\">" + MENU + LONG);
		final PageCanvas canvas = Emu.canvas();
		final Page page = Emu.page();
		Emu.screen();
		assertEquals(0, canvas.focusIndex);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		Emu.waitFor("the page scrolls", () -> page.scrollOffset < 0 && !canvas.scrollController.isMoving());
		checkPicture(smooth);
		if (!smooth)
			assertEquals(0, page.scrollOffset % canvas.smallFont.getHeight());

		scrollToTheEnd(Emu.DOWN);
		assertEquals(canvas.contentHeight - page.pageHeight, page.scrollOffset);
		assertEquals(2, canvas.focusIndex);
		checkPicture(smooth);
		scrollToTheEnd(Emu.UP);
		assertEquals(0, page.scrollOffset);
		assertEquals(0, canvas.focusIndex);
		checkPicture(smooth);
	}

	@Test
	public void smoothScrollingCopiesThePageFromItsPictureBothWaysWithTheFocusFollowing() throws Exception {
		checkScrolling(true);
	}

	@Test
	public void plainScrollingMovesALineAKeyBothWaysWithTheFocusFollowing() throws Exception {
		checkScrolling(false);
	}

	@Test
	public void pauseHoldsTheTimedLinkAndResumeLetsItRun() throws Exception {
		MenuTest.start("<data>" + MENU + "<page id=\"one\"><p align=\"left\">Soon page two</p>"
				+ "<a type=\"goto\" href=\"two\" refresh=\"2\">Two</a></page>" + "<page id=\"two\"><p>Two</p></page></data>");
		PageCanvas canvas = Emu.canvas();
		Emu.display.setCurrent(new Form("Call"));
		Emu.waitFor("the canvas is hidden", () -> !canvas.isShown());
		Thread.sleep(3000);
		assertEquals(1, canvas.updateThread.items.size());
		Emu.display.setCurrent(canvas);
		MenuTest.shown(1);
	}

	@Test
	public void softKeyCodesFollowTheBrandAndTheJadOverrides() throws Exception {
		MenuTest.start(HistoryTest.XML, "brand_name: Motorola", "j2me_right_softkey_code: 50");
		PageCanvas canvas = Emu.canvas();
		Emu.key(-6);
		assertFalse(canvas.menuOpen);
		Emu.key(-21);
		assertTrue(canvas.menuOpen);
		Emu.key(-22);
		assertTrue(canvas.menuOpen);
		Emu.key(50);
		assertFalse(canvas.menuOpen);

		MenuTest.start(HistoryTest.XML, "brand_name:", "Manufacturer:"); // no brand: the default codes
		Emu.key(-6);
		assertTrue(Emu.canvas().menuOpen);
	}

	@Test
	public void onRimTheMenuItemsBecomeCommandsBesideSelectAndBack() throws Exception {
		MenuTest.start(MenuTest.XML, "brand_name: BlackBerry");
		PageCanvas canvas = Emu.canvas();
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(canvas);
		Map<String, Command> byLabel = new HashMap<String, Command>();
		for (Object c : commands)
			byLabel.put(((Command) c).getLabel(), (Command) c);
		assertEquals(12, commands.size());
		assertFalse(byLabel.containsKey("Exit"));
		assertFalse(Emu.shows(0x000066, 0, canvas.getHeight() - 5, 176, 5));

		Emu.display.commandAction(byLabel.get("Help"), canvas);
		assertTrue(canvas.messageShown);
		assertEquals(MenuTest.HELP, Emu.get(canvas.toast, "text"));
		Emu.key(Emu.FIRE);
		Emu.display.commandAction(byLabel.get("Select"), canvas);
		MenuTest.shown(1);
		Emu.display.commandAction(byLabel.get("Back"), canvas);
		MenuTest.shown(0);
		Emu.display.commandAction(byLabel.get("By id"), canvas);
		MenuTest.shown(2);
	}
}
