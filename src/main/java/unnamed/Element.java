package unnamed;

import java.util.Vector;

/**
 * One laid-out item of a page. Type codes: 1 image, 2 text, 3 measured text, 4 link,
 * 5 measured link, 6 image link, 7 form input, 8 send-to-friend input, 9 cell/div,
 * 10 table, 11 ticker. A measured text or link keeps its lines in payload.
 */
public class Element {

	// alignment names by code; code 0 is the inline flow, which no attribute selects
	public static String[] alignNames = { null, "left", "right", "center", "justify", "top", "bottom" };

	public int type;
	public Object payload = null;
	public int align;
	public int hAlign;
	public int vAlign;
	public int color;
	public boolean bold = false;
	public boolean keepNewlines = false;
	public String text = null;
	public String rawText = null;
	public String url = null;
	public String param = null;
	public String key = null;
	public String action = null;
	public boolean closeAfter = false;
	public boolean dynamic = false;
	public Navigator navigator = null;

	public int left, top, right, height;
	public int nextLeft, lastLineRight, lastLineY, absY;
	public Vector rects = null; // of Rect, one a line

	public Element(int type, Object payload, int align) {
		this.type = type;
		this.payload = payload;
		this.align = align;
	}

	public Element(int type, String url, String param, String key, int align) {
		this.type = type;
		this.url = url;
		this.param = param;
		this.key = key;
		this.align = align;
	}

	public Element(int type, int color, boolean keepNewlines, boolean bold, int align) {
		this.type = type;
		this.color = color;
		this.keepNewlines = keepNewlines;
		this.bold = bold;
		this.align = align;
	}

	public boolean isBlank() {
		return payload == null;
	}

	public void setLines(Vector lines) {
		payload = lines;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public int getPosition() {
		return absY;
	}

	public boolean hitTest(int x, int y) {
		if (rects != null) {
			for (int i = 0; i < rects.size(); i++) {
				if (((Rect) rects.elementAt(i)).contains(x, y))
					return true;
			}
			return false;
		}
		return x >= left && x < right && y >= top && y < top + height;
	}
}
