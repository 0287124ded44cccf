/*
 * Restarts the program on the sample content for each test and opens sample pages from the home
 * page's links. It then checks what the device shows: alignment, colours, images, tables, scroll
 * bar, ticker, focus moves, taps and drags. Most checks count the pixels of one colour inside a
 * rectangle placed from an element's layout position, which y() turns into a screen row. Every
 * screen array is read as rows W pixels wide.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sellalin.ppb.m2.MainMidlet;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/** The page layout jobs, run from the program's start on the sample content. */
public class LayoutTest {

	/**
	 * The checks expect SEL both for page 1's red text and for a focused link.
	 */
	static final int W = 176, SEL = 0xcc0000, BLACK = 0, NAVY = 0x000066;

	// MainMidlet shows its canvas only once per JVM (static displayShown): reset it for each start
	@Before
	public void allowAnotherStart() {
		MainMidlet.displayShown = false;
	}

	static Page home(String indexXml) throws Exception {
		Emu.start(indexXml);
		final Page home = Emu.started();
		// The home page counts as ready only when the splash is gone and link 0 holds the focus.
		Emu.waitFor("the splash to end", () -> !(Boolean) Emu.get(Emu.canvas(), "splashShowing")
				&& home.getSelectedIndex() == 0);
		return home;
	}

	static String directSample() throws Exception {
		String xml = new String(Files.readAllBytes(new File("src/content/index.xml").toPath()), "UTF-8");
		// This is the sample with smooth scrolling off. With that setting, one test expects the
		// image slider to hold no image.
		return xml.replace("smooth_scroll=\"yes\"", "smooth_scroll=\"no\"");
	}

	/** Opens sample page n from the home page's n-th link. */
	static Page open(final int n) throws Exception {
		Emu.select(n - 1);
		MenuTest.shown(n);
		Page p = Emu.started();
		Emu.screen(); // a painted frame focuses the first link in view
		return p;
	}

	static Element item(Page p, int i) {
		return p.mainContainer.getItem(i);
	}

	static int y(Element e) throws Exception {
		// scrollOffset is 0 at the top and falls as the page scrolls down, so the sum is the
		// element's row on screen.
		return e.absY + Emu.canvas().headerHeight + Emu.page().scrollOffset;
	}

	static int count(int[] s, int color, int x, int y, int w, int h) {
		int n = 0;
		// Rows outside 0..219 are skipped, so a rectangle that reaches off the screen can still be
		// passed.
		for (int j = Math.max(y, 0); j < Math.min(y + h, 220); j++)
			for (int i = x; i < x + w; i++)
				if ((s[j * W + i] & 0xffffff) == color)
					n++;
		return n;
	}

	/** The leftmost and rightmost x of the colour in the rows, the scroll bar's column left out. */
	static int[] span(int[] s, int color, int y, int h) {
		// {W, -1} is left when the colour does not appear.
		int[] r = { W, -1 };
		for (int j = y; j < y + h; j++)
			for (int i = 0; i < W - 1; i++)
				if ((s[j * W + i] & 0xffffff) == color) {
					r[0] = Math.min(r[0], i);
					r[1] = Math.max(r[1], i);
				}
		return r;
	}

	static void settle() throws Exception {
		Emu.waitFor("the scrolling to stop", () -> !Emu.canvas().scrollController.isMoving());
	}

	/** The first row of the scroll bar's white thumb marker in the rows y..y+h-1. */
	static int thumb(int[] s, int y, int h) {
		for (int j = y; j < y + h; j++)
			if ((s[j * W + W - 1] & 0xffffff) == 0xffffff)
				return j;
		return -1;
	}

	static boolean inView(Element e) throws Exception {
		PageCanvas c = Emu.canvas();
		return y(e) >= c.headerHeight && y(e) + e.height <= c.headerHeight + c.contentHeight;
	}

	@Test
	public void textPageShowsEachAlignmentItsColourBoldTextAndKeptLineBreaks() throws Exception {
		home(null);
		Page p = open(1);
		Font plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		int[] s = Emu.screen();
		int[] title = span(s, 0x000080, y(item(p, 0)), 14);
		// The title's navy span is centred within 2 pixels.
		assertEquals(W / 2, (title[0] + title[1]) / 2, 2);
		assertEquals(2, span(s, BLACK, y(item(p, 1)), 14)[0], 2);
		// A right-aligned line starts at its text's width measured back from the right edge.
		assertEquals(W - plain.stringWidth("This paragraph is aligned"), span(s, BLACK, y(item(p, 2)), 14)[0], 2);
		assertEquals(W - plain.stringWidth("right."), span(s, BLACK, y(item(p, 2)) + 14, 14)[0], 2);
		assertEquals((W - plain.stringWidth("This paragraph is centred.")) / 2, span(s, BLACK, y(item(p, 3)), 14)[0], 2);
		assertTrue("a justified line reaches the right side", span(s, BLACK, y(item(p, 4)), 14)[1] > 168);
		assertEquals(Arrays.asList("keep_lf keeps", "the line breaks", "as written."), item(p, 7).payload);

		// Down is pressed until both items are fully in view, at most 10 times.
		for (int i = 0; i < 10 && !(inView(item(p, 5)) && inView(item(p, 6))); i++) {
			Emu.key(Emu.DOWN);
			settle();
		}
		s = Emu.screen();
		assertTrue(count(s, SEL, 0, y(item(p, 5)), W, 14) > 20);
		int[] b = span(s, BLACK, y(item(p, 6)), 14);
		assertEquals(bold.stringWidth("This text is bold."), b[1] - b[0], 3);
		// The bold span must also be wider than plain text would be, which shows the bold font is
		// in use.
		assertTrue(bold.stringWidth("This text is bold.") > plain.stringWidth("This text is bold.") + 5);
	}

	@Test
	public void pagesShowImagesDivsTickerBackgroundTopImageAndScrollBar() throws Exception {
		home(null);
		int[] s = Emu.screen();
		int[] t = new int[W * 12];
		// Twelve rows from row 195 are kept so the wait below can see the ticker change them.
		System.arraycopy(s, 195 * W, t, 0, t.length);
		assertTrue("the home ticker is drawn above the soft keys", count(s, NAVY, 0, 195, W, 12) > 500);
		Emu.waitFor("the ticker to move", () -> !Arrays.equals(t, Arrays.copyOfRange(Emu.screen(), 195 * W, 207 * W)));

		Page p = open(3);
		s = Emu.screen();
		assertTrue("top image", count(s, 0x8e1b1b, 0, 0, W, 40) > 5000);
		assertTrue("header div", count(s, NAVY, 0, 40, W, 24) > 3000 && count(s, 0xffffff, 0, 40, W, 24) > 20);
		assertTrue("footer div", count(s, NAVY, 0, 183, W, 24) > 3000);
		assertTrue("page background", count(s, 0xf2f2fa, 0, 64, W, 119) > 3000);
		assertTrue("left image", count(s, 0x2e7d32, 0, y(item(p, 1)), 80, 50) > 3000);
		assertTrue("centred image", count(s, 0x2e7d32, 48, y(item(p, 2)), 80, 20) > 1000);
		assertEquals(0, count(s, 0x2e7d32, 0, y(item(p, 2)), 48, 20));
		assertTrue("scroll bar", count(s, BLACK, W - 1, 64, 1, 100) > 90);
		// This is the thumb's first row before scrolling; it is compared again after Down has
		// moved the page.
		int top = thumb(s, 64, 119);

		for (int i = 0; i < 10 && !inView(item(p, 4)); i++) {
			Emu.key(Emu.DOWN);
			settle();
		}
		s = Emu.screen();
		assertTrue("right image", count(s, 0xef6c00, W - 16, y(item(p, 3)), 15, 16) > 100);
		assertTrue("plain div colour", count(s, 0xe0e0ff, 0, y(item(p, 4)), W, 54) > 3000);
		assertTrue("image in the div", count(s, 0xef6c00, 0, y(item(p, 4)) + 38, 16, 16) > 100);
		assertTrue("the scroll bar's thumb moves down", thumb(s, 64, 119) > top);
	}

	@Test
	public void imageLinksShowTheirFocusedOrUnfocusedImageAndTheirOverlay() throws Exception {
		home(null);
		Page p = open(5);
		Element a = item(p, 1), b = item(p, 2), c = item(p, 3);
		int[] s = Emu.screen();
		assertTrue(count(s, 0x3949ab, a.left, y(a), 40, 30) > 500);
		assertTrue(count(s, 0x81c784, b.left, y(b), 40, 30) > 500);
		assertTrue("overlay top right", count(s, 0xffeb3b, b.right - 12, y(b), 12, 12) > 50);
		// The overlays are 12 pixels, so on a 30-pixel image the bottom-left one starts 18 rows
		// down.
		assertTrue("overlay bottom left", count(s, 0xffeb3b, c.left, y(c) + 18, 12, 12) > 50);
		Emu.key(Emu.DOWN);
		Emu.waitFor("the second link focused", () -> p.getSelectedElement() == b);
		s = Emu.screen();
		// Moving the focus to b swaps both images: a now shows its unfocused colour and b its
		// focused one.
		assertTrue(count(s, 0x7986cb, a.left, y(a), 40, 30) > 500);
		assertTrue(count(s, 0x43a047, b.left, y(b), 40, 30) > 500);
	}

	@Test
	public void tablesShowTheirCellsInTheirColours() throws Exception {
		home(null);
		Page p = open(6);
		Table t = (Table) item(p, 1);
		int[] s = Emu.screen();
		int[] colours = { 0xffdddd, 0xddffdd, 0xddddff, 0xffffdd };
		for (int i = 0; i < 4; i++) {
			// Colours go row by row through the 2 x 2 table, and each cell is 85 wide.
			Cell cell = ((Row) t.rows.elementAt(i / 2)).cells[i % 2];
			assertEquals(85, cell.width);
			assertTrue(count(s, colours[i], cell.x, cell.y + Emu.canvas().headerHeight + 2, 85, 20) > 1000);
		}
		Table alone = (Table) item(p, 8);
		assertEquals(W, alone.columnWidths[0]);
		assertEquals(1, ((java.util.Vector) ((Row) alone.rows.elementAt(0)).cells[0].getItem(0).payload).size());
	}

	@Test
	public void arrowsMoveTheCellCursorInNavigableTablesAndLeaveThemAtTheirEdges() throws Exception {
		home(null);
		final Page p = open(6);
		Table grid = (Table) item(p, 3), rows = (Table) item(p, 5), custom = (Table) item(p, 7);
		int[] keys = { Emu.DOWN, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.DOWN, Emu.LEFT, Emu.DOWN, Emu.DOWN, Emu.RIGHT,
				Emu.DOWN, Emu.RIGHT, Emu.DOWN, Emu.UP, Emu.UP };
		String[] focus = { "text", "story", "images", "text", "links", "form", "text", "images", "links", "form",
				"media", "pp://back", "form", "images" };
		Table[] in = { grid, grid, grid, grid, grid, grid, rows, rows, rows, custom, custom, null, custom, rows };
		for (int i = 0; i < keys.length; i++) {
			Emu.key(keys[i]);
			final String url = focus[i];
			final Table table = in[i];
			Emu.waitFor("focus on " + url + " at " + i, () -> p.activeSelection == table && p.getSelectedElement() != null
					&& url.equals(p.getSelectedElement().url));
			settle();
			assertTrue(url, inView(p.getSelectedElement()));
			if (i == 1)
				assertTrue(count(Emu.screen(), 0x43a047, grid.left + 44, y(p.getSelectedElement()), 44, 30) > 500);
		}
		// The rows table's cursor ends in row 1, column 0, and no key has left page 6.
		assertEquals(1, rows.cursorRow);
		assertEquals(0, rows.cursorCol);
		assertEquals(6, p.pageNumber);
	}

	static void downAndUpMoveTheFocusAndScrollTheNextLinkIntoView() throws Exception {
		final Page p = open(2);
		Element back = p.linkElementAt(0), homeLink = p.linkElementAt(1);
		// Page 2 opens with no link in view, so nothing is focused at first.
		assertNull("no link is in view", p.getSelectedElement());
		for (int i = 0; p.getSelectedElement() != back; i++) {
			int offset = p.scrollOffset;
			Emu.key(Emu.DOWN);
			// Each Down either scrolls the page further, so the offset falls, or focuses Back once
			// it is in reach.
			Emu.waitFor("a scroll or the focus on Back", () -> p.scrollOffset < offset || p.getSelectedElement() == back);
			settle();
			// Bounds the loop so that a page which never focuses Back fails instead of hanging.
			assertTrue(i < 60);
		}
		assertTrue(inView(back));
		Emu.key(Emu.DOWN);
		Emu.waitFor("the focus on Home", () -> p.getSelectedElement() == homeLink);
		settle();
		assertTrue(inView(homeLink));
		int[] s = Emu.screen();
		assertTrue(count(s, SEL, 0, y(homeLink), W, 14) > 20);
		// Only the focused link is drawn in SEL.
		assertEquals(0, count(s, SEL, 0, y(back), W, 14));
		Emu.key(Emu.UP);
		Emu.waitFor("the focus back on Back", () -> p.getSelectedElement() == back);
		assertTrue(count(Emu.screen(), SEL, 0, y(back), W, 14) > 20);
	}

	@Test
	public void downAndUpMoveTheFocusFromLinkToLinkAndScrollTheNextOneIntoView() throws Exception {
		home(null);
		downAndUpMoveTheFocusAndScrollTheNextLinkIntoView();
	}

	@Test
	public void downAndUpMoveTheFocusAndScrollWhenThePageIsPaintedDirectly() throws Exception {
		home(directSample());
		assertNull(Emu.canvas().imageSlider.getImage());
		downAndUpMoveTheFocusAndScrollTheNextLinkIntoView();
	}

	static void drag(int fromY, int toY) throws Exception {
		Emu.display.pointerPressed(100, fromY);
		// Moves in 10-pixel steps, 20 ms apart. The loop ends only when fromY - toY is a multiple
		// of 10.
		for (int y = fromY; y != toY; y += toY > fromY ? 10 : -10) {
			Thread.sleep(20);
			Emu.display.pointerDragged(100, y + (toY > fromY ? 10 : -10));
		}
		Thread.sleep(100);
		Emu.display.pointerReleased(100, toY);
		Thread.sleep(200);
	}

	@Test
	public void aTapFocusesALinkASecondTapOpensItAndADragScrolls() throws Exception {
		final Page home = home(null);
		Element links = home.linkElementAt(3), text = home.linkElementAt(0);
		// A first tap only focuses the link, and the page stays.
		Emu.tap(links.left + 10, y(links) + 5);
		Emu.waitFor("the focus on the tapped link", () -> home.getSelectedElement() == links);
		Thread.sleep(300);
		assertSame(home, Emu.page());
		Emu.display.pointerPressed(text.left + 5, y(text) + 5);
		// Released at another point, a press still moves the focus but opens nothing.
		Emu.display.pointerReleased(100, 150);
		Emu.waitFor("the focus on the pressed link", () -> home.getSelectedElement() == text);
		Thread.sleep(300);
		assertSame(home, Emu.page());
		// A tap on the link that already has the focus opens page 1.
		Emu.tap(text.left + 5, y(text) + 5);
		MenuTest.shown(1);

		final Page p = Emu.started();
		Element red = item(p, 5);
		drag(180, 80);
		// Dragging up by 100 scrolls by exactly 100.
		Emu.waitFor("a scroll by the drag", () -> p.scrollOffset == -100);
		assertTrue(count(Emu.screen(), SEL, 0, y(red), W, 14) > 20);
		drag(180, 60);
		drag(180, 60);
		// Further drags stop at the bottom, where the offset is contentHeight - pageHeight.
		assertEquals(Emu.canvas().contentHeight - p.pageHeight, p.scrollOffset);
		drag(80, 180);
		// Dragging down by 100 scrolls back by 100 from that limit.
		Emu.waitFor("a scroll back by the drag", () -> p.scrollOffset == Emu.canvas().contentHeight - p.pageHeight + 100);
		assertTrue(count(Emu.screen(), SEL, 0, y(red), W, 14) > 20);
	}
}
