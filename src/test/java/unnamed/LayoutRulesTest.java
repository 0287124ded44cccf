/*
 * Starts the program once on a three-page pack and checks the layout code directly: line
 * splitting, placing by alignment, inline flow, table column widths, cell navigation and hit
 * tests. Pages 1 and 2 are laid out on demand with measured(), and some checks build Elements,
 * Tables or a Page by hand. The last test reads the pixels of the shown first page.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that page layout rests on: wrapping, alignment, inline flow, table columns, hit tests. */
public class LayoutRulesTest {

	/**
	 * The width that every measured page is laid out in.
	 */
	static final int W = 176;
	static Font plain;

	// the first page shows at the start; the others are only parsed and measured
	@BeforeClass
	public static void start() throws Exception {
		Emu.start("<data smooth_scroll=\"yes\">"
				+ "<page id=\"overlay\" color=\"000000\" bgcolor=\"ffffff\"><a type=\"goto\" href=\"overlay\""
				+ " sel=\"btn1_on.png\" unsel=\"btn1_off.png\" width=\"40\" height=\"30\" align=\"center\""
				+ " overlay=\"star.png\" overlay-align=\"center\" overlay-valign=\"center\"/></page>"
				+ "<page id=\"blocks\">"
				+ "<p align=\"left\">Left aligned text that wraps onto a second line.</p>"
				+ "<p align=\"right\">Right aligned text that wraps onto a second line.</p>"
				+ "<p align=\"center\">Centred text that wraps onto a second line here.</p>"
				+ "<p align=\"left\" keep_lf=\"yes\">short\nlines</p>"
				+ "<img src=\"icon.png\" width=\"16\" height=\"16\" align=\"right\"/>"
				+ "<img src=\"icon.png\" width=\"16\" height=\"16\" align=\"center\"/>"
				+ "<div width=\"100\" align=\"center\"><p align=\"left\">In a div</p></div>"
				+ "<table columns=\"2\" width=\"100\" align=\"right\"><td><p align=\"left\">a</p></td>"
				+ "<td><p align=\"left\">b</p></td></table>"
				+ "<td><p align=\"left\">A cell outside any table</p></td></page>"
				+ "<page id=\"hits\"><a type=\"goto\" href=\"a\" align=\"center\">A centred link that wraps onto two lines</a>"
				+ "<table navigation=\"grid\" columns=\"2\" width=\"120\" align=\"center\">"
				+ "<td width=\"60\"><a type=\"goto\" href=\"b\">B</a></td><td width=\"60\"><a type=\"goto\" href=\"c\">C</a></td></table>"
				+ "<div width=\"100\" align=\"right\"><a type=\"goto\" href=\"d\" align=\"left\">D</a></div></page>"
				+ "</data>");
		Emu.started();
		plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	/**
	 * Lays out the page with the canvas's small font at width W, filling in each element's place
	 * and line rects.
	 */
	static Page measured(int index) {
		Page p = (Page) Emu.canvas().pages.elementAt(index);
		p.measurePage(Emu.canvas().smallFont, W);
		return p;
	}

	static Rect rect(Element e, int line) {
		return (Rect) e.rects.elementAt(line);
	}

	/**
	 * left and nextLeft start equal and top is 10, so the first line's rect sits at (left, 10).
	 */
	static Element text(String s, int left, int right, boolean keepNewlines) {
		Element e = new Element(2, 0, keepNewlines, false, 1);
		e.text = s;
		e.left = e.nextLeft = left;
		e.right = right;
		e.top = 10;
		return e;
	}

	@Test(timeout = 10000)
	public void textBreaksAtTheLastSpaceThatFitsAndInsideAWordLongerThanALine() throws Exception {
		String s = "Lines break at spaces so that no line is wider than its room";
		Element e = text(s, 2, 100, false);
		Vector lines = Page.splitTextLines(e, 98);
		assertTrue(lines.size() > 2);
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			// Widths are measured with the medium proportional plain font, so these checks expect
			// splitTextLines to lay text out in that font.
			assertTrue(line, plain.stringWidth(line) < 98);
			if (i + 1 < lines.size())
				assertTrue(plain.stringWidth(line + " " + ((String) lines.elementAt(i + 1)).split(" ")[0]) >= 98);
			assertEquals(2, rect(e, i).x);
			assertEquals(10 + i * plain.getHeight(), rect(e, i).y);
			all.append(i > 0 ? " " : "").append(line);
		}
		// Rejoining the lines with single spaces gives the input back, so each break takes up
		// exactly one space.
		assertEquals(s, all.toString());
		assertEquals(lines.size() * plain.getHeight(), e.height);
		assertEquals(2 + plain.stringWidth((String) lines.lastElement()), e.lastLineRight);

		e = text("Unbreakablewordwiderthanitsroom", 2, 62, false);
		lines = Page.splitTextLines(e, 60);
		assertTrue(lines.size() > 1);
		StringBuilder word = new StringBuilder();
		for (int i = 0; i < lines.size(); i++) {
			assertTrue(plain.stringWidth((String) lines.elementAt(i)) <= 60);
			word.append(lines.elementAt(i));
		}
		// A word wider than the room is cut into pieces that join back with no space.
		assertEquals("Unbreakablewordwiderthanitsroom", word.toString());

		// With keepNewlines a newline breaks the line; without it, the newline reads as a space.
		assertEquals(Arrays.asList("one", "two three"), Page.splitTextLines(text("one\ntwo three", 2, 174, true), 172));
		assertEquals(Arrays.asList("one two three"), Page.splitTextLines(text("one\ntwo three", 2, 174, false), 172));
		// a room narrower than one character still takes one character a line
		assertEquals(Arrays.asList("a", "b"), Page.splitTextLines(text("ab", 2, 3, false), 1));
	}

	@Test
	public void linesAndBlocksArePlacedByTheirAlignment() throws Exception {
		Cell main = ((Page) Emu.canvas().pages.elementAt(1)).mainContainer;
		Table alone = (Table) main.getItem(8);
		// The cell outside any table has become a one-column table of full width, even before
		// measuring.
		assertEquals(W, ((Row) alone.rows.elementAt(0)).cells[0].width);
		measured(1);
		Element left = main.getItem(0), right = main.getItem(1), centre = main.getItem(2);
		for (int i = 0; i < 2; i++) {
			assertEquals(2, rect(left, i).x);
			assertEquals(W, rect(right, i).x + rect(right, i).width);
			assertEquals((W - rect(centre, i).width) / 2, rect(centre, i).x);
		}
		assertEquals(left.top + left.height + 5, right.top);
		assertEquals(Arrays.asList("short", "lines"), main.getItem(3).payload);
		// A 16-pixel image aligned right starts at 176 - 16 = 160; one that is centred starts at
		// (176 - 16) / 2 = 80.
		assertEquals(W - 16, main.getItem(4).left);
		assertEquals((W - 16) / 2, main.getItem(5).left);
		Element div = main.getItem(6);
		// A 100-pixel div centred in 176 starts at 38, and so does its inner cell.
		assertEquals(38, div.left);
		assertEquals(38, ((Cell) div.payload).x);
		Table table = (Table) main.getItem(7);
		// The right-aligned 100-pixel table starts at 76, and its two 50-pixel cells start at 76
		// and 126.
		assertEquals(W - 100, table.left);
		Row row = (Row) table.rows.elementAt(0);
		assertEquals(W - 100, row.cells[0].x);
		assertEquals(W - 50, row.cells[1].x);
	}

	@Test
	public void inlineItemsGoOnFromWhereThePreviousOneEnded() throws Exception {
		Page p = new Page("inline", "inline", 99);
		String[] words = { "First link", "Second", "A third link running on" };
		for (String w : words) {
			p.addTextLink("goto", "x", "", "", "", "", 0, false, false);
			p.addLinkText(w);
		}
		p.addImageElement("icon.png", 16, 16, 0, false);
		p.addBreak(0, false, false, 0);
		p.appendText("Text beside an image keeps beside it on each line", null);
		p.measurePage(Emu.canvas().smallFont, W);
		Element first = p.mainContainer.getItem(0), second = p.mainContainer.getItem(1), third = p.mainContainer.getItem(2);
		assertEquals(first.top, second.top);
		// Each inline item starts 4 pixels after the last line of the one before, on the same top.
		assertEquals(first.lastLineRight + 4, second.left);
		assertEquals(second.lastLineRight + 4, rect(third, 0).x);
		// Lines after the first wrap back to the left margin, one font height lower.
		assertEquals(2, rect(third, 1).x);
		assertEquals(rect(third, 0).y + plain.getHeight(), rect(third, 1).y);

		Element image = p.mainContainer.getItem(3), beside = p.mainContainer.getItem(4);
		assertEquals(image.top, beside.top);
		assertTrue(beside.rects.size() > 1);
		// The text after the break still starts at image.right + 2 on every line, so it wraps
		// beside the image and not below it.
		for (int i = 0; i < beside.rects.size(); i++)
			assertEquals(image.right + 2, rect(beside, i).x);
	}

	@Test
	public void tableColumnsWithoutAWidthShareTheWidthTheOthersLeave() {
		Table t = new Table(10, null, 1, 150, -1, -1, 3, 0);
		t.addCell(30, 0, 5, -1);
		t.addCell(0, 0, 5, -1);
		t.addCell(0, 0, 5, -1);
		t.addCell(0, 0, 5, -1);
		t.left = 10;
		t.layout();
		// 150 less the fixed 30 leaves 120, split as 60 and 60, so the cells sit at 10, 40 and
		// 100.
		assertArrayEquals(new int[] { 30, 60, 60 }, t.columnWidths);
		Row first = (Row) t.rows.elementAt(0), second = (Row) t.rows.elementAt(1);
		assertEquals(40, first.cells[1].x);
		assertEquals(100, first.cells[2].x);
		// The fourth cell opens a second row and takes column 0's width.
		assertEquals(10, second.cells[0].x);
		assertEquals(30, second.cells[0].width);

		t = new Table(10, null, 1, 100, -1, -1, 3, 0);
		t.addCell(0, 0, 5, -1);
		t.layout();
		// 100 / 3 gives 33 per column, and the pixel left over goes to the last column.
		assertArrayEquals(new int[] { 33, 33, 34 }, t.columnWidths);

		t = new Table(10, null, 1, 170, -1, -1, 2, 0);
		t.addCell(44, 0, 5, -1);
		t.addCell(44, 0, 5, -1);
		t.layout();
		// Fixed widths are kept even when they add up to less than the table's width.
		assertEquals(88, t.totalSize);
	}

	@Test
	public void cellsMissingFromAShortLastRowHoldNoItem() {
		Table t = new Table(10, null, 1, 120, -1, -1, 2, 1);
		Element[] links = new Element[3];
		for (int i = 0; i < 3; i++)
			t.addCell(60, 0, 5, -1).addItem(links[i] = new Element(4, "u" + i, "", "", 1));
		assertSame(links[2], t.getLastItem());
		t.selectItem(links[1]);
		// Row 1 has no cell in column 1, so there is nothing below links[1].
		assertNull(t.getNextRowItem());
		t.selectItem(links[2]);
		t.moveRight();
		// Moving right from links[2] lands on the empty cell, which selects nothing; the next move
		// comes back to links[2].
		assertNull(t.getSelected());
		t.moveRight();
		assertSame(links[2], t.getSelected());
	}

	@Test
	public void hitTestsFindTheLinkUnderAPointOnEachOfItsLinesAndInsideCellsAndDivs() throws Exception {
		Page p = measured(2);
		Element link = p.linkElementAt(0), c = p.linkElementAt(2);
		Rect a = rect(link, 0), b = rect(link, 1);
		assertTrue(link.hitTest(a.x + 3, a.y + 3));
		assertTrue(link.hitTest(b.x + b.width - 3, b.y + b.height - 3));
		// The centred second line is shorter and starts further right, so a point just left of it
		// misses.
		assertFalse("beside the shorter second line", link.hitTest(b.x - 3, b.y + 3));
		assertFalse(link.hitTest(a.x + 3, b.y + b.height + 1));

		Element box = new Element(4, "u", "", "", 1);
		box.left = 10;
		box.right = 50;
		box.top = 20;
		box.height = 14;
		// The left and top edges hit, while right (50) and bottom (20 + 14 = 34) lie just outside.
		assertTrue(box.hitTest(10, 20) && box.hitTest(49, 33));
		assertFalse(box.hitTest(50, 25) || box.hitTest(30, 34) || box.hitTest(9, 25));

		Cell cell = ((Row) ((Table) p.mainContainer.getItem(1)).rows.elementAt(0)).cells[1];
		// Hit tests take page coordinates: a point in a cell is the cell's x and y plus the link's
		// offset inside it. The first cell lies 60 pixels to the left.
		assertEquals(2, p.hitTestLinkIndex(cell.x + c.left + 2, cell.y + c.top + 2));
		assertEquals(1, p.hitTestLinkIndex(cell.x - 60 + c.left + 2, cell.y + c.top + 2));
		Element div = p.mainContainer.getItem(2), d = p.linkElementAt(3);
		assertEquals(3, p.hitTestLinkIndex(div.left + d.left + 2, div.top + d.top + 2));
		// A point left of the div's edge finds no link, which gives -1.
		assertEquals(-1, p.hitTestLinkIndex(div.left - 10, div.top + d.top + 2));
	}

	@Test
	public void aCentredOverlayIsDrawnOverTheMiddleOfItsImageLink() throws Exception {
		Page p = Emu.page();
		Element e = p.linkElementAt(0);
		int[] s = Emu.screen();
		int top = e.absY + Emu.canvas().headerHeight, min = W, max = -1;
		for (int j = top; j < top + 30; j++)
			for (int i = 0; i < W; i++)
				if ((s[j * W + i] & 0xffffff) == 0xffeb3b) {
					min = Math.min(min, i);
					max = Math.max(max, i);
				}
		// (min + max + 1) / 2 is the middle of pixel columns min..max, and it must lie within one
		// pixel of the link's middle.
		assertEquals((e.left + e.right) / 2, (min + max + 1) / 2, 1);
	}
}
