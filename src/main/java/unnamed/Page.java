/*
 * Holds one laid-out page. The add methods append Elements to the container on top of
 * containerStack, and each element outside the header and footer gets an entry in elements as a
 * CellRef (cell plus item index). Selectable ones also get their elements position recorded in
 * linkIndexes. activate starts image loads, sizes selectedFlags to elements and selects the first
 * link. measurePage then places everything and turns plain text and links (types 2 and 4) into
 * line-split forms (3 and 5); paintPage draws from those positions. repaintSelected redraws only
 * links whose drawn selection state in selectedFlags differs from selectedIndex, and deactivate,
 * resetAll and pauseMedia undo measured text or release images.
 */
package unnamed;

import com.sellalin.ppb.m2.MainMidlet;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A laid-out page. Element type codes used below: 1 image, 2 text, 3 measured text,
 * 4 link, 5 measured link, 6 image link, 7 form input, 8 text input, 9 cell,
 * 10 table, 11 action. Alignment codes: 0 flow, 1 left, 2 right, 3 centre, 4 justify.
 */
public class Page {

	private boolean paused;
	private boolean locked;

	Vector listener = null;

	public boolean visible = true;

	public int foreColor = 0x000000;
	public int backColor = 0xFFFFFF;
	/**
	 * Static, so a change to either link colour applies to every Page; paintLink uses them for
	 * both the underline and the link text.
	 */
	static int linkColor = 0x0000ff;
	static int selectedLinkColor = 0xFF0000;

	/**
	 * Besides tracking nesting, this counter doubles as the elements index of the item being
	 * painted: paintChildren raises it once per child and paintContainer raises it around a cell's
	 * children, so paintElement can pass it to paintLink as the link's index.
	 */
	private int nestLevel = 0;
	/**
	 * Index into elements (not into linkIndexes), -1 when nothing is selected; set through
	 * selectLink and reset to -1 by activate and deactivate.
	 */
	private int selectedIndex = -1;
	public ImageLoader background = null;
	public String key;
	public int scrollOffset = 0;
	/**
	 * Zero or below means not yet measured; measurePage re-measures when this is not positive or
	 * dirty is set.
	 */
	public int pageHeight = 0;
	public int headerHeight = 0;
	public int footerHeight = 0;
	public int pageNumber;
	private int refreshSeconds;
	public String title = null;
	public String href = null;
	private String statusText;
	private String baseUrl;
	private String urlPrefix;
	private boolean appendUid;
	private boolean appendCid;
	private int sequence;

	/**
	 * Entries follow registration order, so an item added after pushing a cell comes right after
	 * that cell's own entry; selectedIndex, selectedFlags and linkIndexes all index this vector.
	 */
	public Vector elements = new Vector();
	/**
	 * Each Integer is an index into elements; a position in this vector is a link index, which is
	 * what hitTestLinkIndex, indexOfElement and linkElementAt work with.
	 */
	public Vector linkIndexes = new Vector();
	/**
	 * addElement appends to the cell on top; mainContainer sits at the bottom from construction
	 * and is restored as the only entry by activate.
	 */
	public Stack containerStack = new Stack();
	public Cell mainContainer = new Cell(null);
	public Cell headerContainer = new Cell(null);
	public Cell footerContainer = new Cell(null);
	/**
	 * One flag per elements entry, allocated by activate; paintLink writes the state it just drew
	 * so repaintSelected can tell which links need redrawing.
	 */
	public boolean[] selectedFlags = null;
	public Vector cachedLinks = new Vector();
	public Navigator activeSelection = null;

	/**
	 * Starts at -1 and setFormInfo increments it before use, so the first form is number 0; this
	 * and the other form fields are handed to each ImagePainter that addInput builds.
	 */
	int formCounter;
	String formTarget;
	String formMethod;
	String formKeyword;
	String formSendUid;
	int lastIndex;
	private boolean keepLayout;
	/**
	 * True while the header or footer container is being filled, which stops addElement from
	 * registering items in elements.
	 */
	private boolean inFixed = false;
	/**
	 * Set to force the next measurePage to lay the page out again even though pageHeight is
	 * already positive.
	 */
	public boolean dirty = false;
	public boolean hasAction = false;
	public boolean hasLinkElements = false;
	public boolean animating = false;
	private ScrollingText action = null;

	/**
	 * The main container gets the canvas width and is pushed at once, so elements added before
	 * activate land in it.
	 */
	public Page(String href, String title, int pid) {
		this.href = href;
		this.title = title;
		pageNumber = pid;
		key = null;
		formCounter = -1;
		formTarget = "";
		formMethod = "";
		formKeyword = "";
		lastIndex = -1;
		mainContainer.width = MainMidlet.instance.canvas.canvasWidth;
		containerStack.push(mainContainer);
	}

	Cell currentContainer() {
		return ((Cell) containerStack.peek());
	}

	/**
	 * Only the header and footer set inFixed; pushing any other cell leaves the flag as it was, so
	 * cells nested inside a header stay unregistered too.
	 */
	void pushContainer(Cell container) {
		if (container == headerContainer || container == footerContainer)
			inFixed = true;
		containerStack.push(container);

	}

	/**
	 * inFixed is cleared only when the header or footer itself is popped, mirroring pushContainer.
	 */
	Cell popContainer() {
		Cell container = (Cell) containerStack.pop();
		if (container == headerContainer || container == footerContainer)
			inFixed = false;
		return container;
	}

	/**
	 * Returns an independent copy so a caller can keep the flags as they were and later hand them
	 * to repaintSelected; null before the first activate.
	 */
	public boolean[] copySelectedFlags() {
		if (selectedFlags == null)
			return null;
		boolean[] temp = new boolean[selectedFlags.length];
		System.arraycopy(selectedFlags, 0, temp, 0, selectedFlags.length);
		return temp;
	}

	/**
	 * The item is always added to its container, but only registered in elements outside the
	 * header and footer.
	 */
	void addElement(Element e) {
		Cell container = currentContainer();
		container.addItem(e);
		//if in a fixed position top or bottom
		if (!inFixed) {
			// The recorded item index is the container's last position after addItem, which is the
			// slot the element was just placed in.
			CellRef ref = new CellRef(container, container.getItemCount() - 1);
			elements.addElement(ref);
		}
	}
	
	/**
	 * The header/footer test keeps recordLinkIndex from recording the previous entry of elements
	 * when addElement added nothing there.
	 */
	void addIndexedElement(Element e) {
		addElement(e);
		Cell container = currentContainer();
		if (container != headerContainer && container != footerContainer) {
			recordLinkIndex();
		}
	}
	
	/**
	 * Records the last elements position; for example the third registered element is recorded as
	 * index 2.
	 */
	void recordLinkIndex() {
		Integer i = new Integer(elements.size() - 1);
		linkIndexes.addElement(i);

	}

	/**
	 * Out-of-range indexes, including -1, give null rather than an exception.
	 */
	Element elementAt(int index) {
		if (index < 0 || index >= elements.size())
			return null;
		CellRef ref = (CellRef) elements.elementAt(index);
		return ref.cell.getItem(ref.index);
	}

	CellRef linkAt(int index) {
		if (index < 0 || index >= elements.size())
			return null;
		return (CellRef) elements.elementAt(index);
	}

	/**
	 * Registered with addElement only, so it gets an elements entry but no linkIndexes entry and
	 * is never reached by the link-index based selection and hit-test methods.
	 */
	public void addDynamicLink(String type, int interval, int timeout, String text, String value, String title,
			String filePath, String key, int align, boolean vibrate, String gate) {
	
		Log.log("DIM Adding Dynamic Link...");
		DynamicLink element = new DynamicLink(4, interval, timeout, text, value, key, align, gate);
		element.action = type;
		element.color = linkColor;
		element.align = align;
		element.keepNewlines = false;
		element.vibrate = vibrate;
		addElement(element);
		Log.log("Added Link type=" + type + " align=" + align + " " + text + " " + value + " key=" + key + " el.size="
				+ elements.size());
	}
	
	/**
	 * Builds a type 4 link coloured with linkColor; its text can be filled in afterwards by
	 * addLinkText, which writes to the last item of the current container.
	 */
	void addTextLink(String type, String text, String value, String title, String filePath, String key,
			int align, boolean forceDownload, boolean closeAfter) {

		Element element = new Element(4, text, value, key, align);
		element.action = type;
		element.color = linkColor;
		element.keepNewlines = false;
		element.closeAfter = closeAfter;
		addIndexedElement(element);
		Log.log("Added Link type=" + type + " align=" + align + " " + text + " " + value + " key=" + key + " el.size="
				+ elements.size());
	}

	/**
	 * The element carries the url as both text and value; the holder gets the element and the
	 * three image sources, and hAlign/vAlign are later read by paintLink to place the overlay
	 * image.
	 */
	public void addImageLink(String type, String url, int width, int height, String imageUrl, String valueUrl,
			String overlayUrl, int align, int overlayAlign, int overlayVAlign, boolean forceDownload) {

		Element element = new Element(6, url, url, "", align);
		LinkImageHolder holder = new LinkImageHolder(width, height);
		holder.setSources(imageUrl, valueUrl, overlayUrl, element, forceDownload);
		element.payload = holder;
		element.action = type;
		element.color = linkColor;
		element.align = align;
		element.hAlign = overlayAlign;
		element.vAlign = overlayVAlign;
		element.keepNewlines = false;
		addIndexedElement(element);
		Log.log("Added Image Link " + width + "x" + height + " align=" + align + " " + url + " el.size="
				+ elements.size());
	}

	/**
	 * Newlines, carriage returns and tabs are dropped before the text is stored, so "Go\n Home"
	 * becomes "Go Home".
	 */
	void addLinkText(String text) {

		Log.log("Page" + pageNumber + " Adding Link text=" + text);

		String str = "";
		for (int a = 0; a < text.length(); a++) {
			char c = text.charAt(a);
			if (c != '\n' && c != '\r' && c != '\t') {
				str += c;
			}
		}

		// Works on whatever item was added last to the current container, not only links.
		Element latest = currentContainer().getLastItem();

		// A blank link receiving empty text or the literal string "null" keeps its existing state.
		if (latest.type == 4 && latest.isBlank() && (str.length() == 0 || str.equals("null"))) {
			// blank text right after a link: nothing to append
		} else {
			latest.text = str.replace('\r', ' ');

			// For an input element whose painter has inputType 0, the link text also becomes the
			// input's value.
			if (latest.type == 7) {
				ImagePainter painter = (ImagePainter) latest.payload;
				if (painter.inputType == 0) {
					painter.value = latest.text;
				}
			}
			Log.log("Added Link text=" + text + " to " + latest.action);

		}
	}

	/**
	 * Adds two indexed type 8 elements, a text field followed by a submit control, so both become
	 * selectable in that order.
	 */
	void addTextInput(String target, String prefix, String label, String caption, int align) {

		InputField ni = new InputField("text", target, prefix, label, caption, align);
		Element n_elem = new Element(8, ni, align);
		n_elem.payload = ni;
		addIndexedElement(n_elem);

		InputField si = new InputField("submit", target, prefix, label, caption, align);
		Element s_elem = new Element(8, si, align);
		s_elem.payload = si;

		addIndexedElement(s_elem);
	}

	void addImageElement(String path, int width, int height, int align, boolean httpFile) {
		if (path.startsWith("local://")) {
			httpFile = false;
			path = path.substring(8);
		}
		ImageLoader loader = new ImageLoader(width, height);
		Element e = new Element(1, loader, align);
		loader.setPersistent(httpFile);
		addElement(e);
		// setUrl runs after addElement, with the element that now sits in the container.
		loader.setUrl(path, e);
	}

	void setBackgroundImage(String path, boolean extFile) {
		if (path == null || path.length() == 0) {
			background = null;
		} else {
			if (path.startsWith("local://")) {
				extFile = false;
				path = path.substring(8);
			} else if (path.startsWith("http://")) {
				extFile = true;
			}
			background = new ImageLoader(0, 0);
			// This centre-aligned element only serves as the loader's target for setUrl and is
			// never added to any container.
			Element e = new Element(1, background, 3);
			background.setPersistent(extFile);
			background.setUrl(path, e);
		}
	}

	Image getBackgroundBitmap() {
		if (background == null)
			return null;
		return background.getImage();
	}

	/**
	 * A null ticker is ignored; otherwise it is kept in action for updateAction and sized to the
	 * width of the container current at call time, before any header/footer push.
	 */
	void addAction(ScrollingText st) {
		
		if (st == null) {
			return;
		}
		hasAction = true;
		action = st;
		int width = currentContainer().width;
		st.setWidth(width);
		Element e = new Element(11, st, 1);
		// Padding 6 routes the ticker into the footer and 5 into the header; any other value
		// leaves it in the current container.
		if (st.padding == 6) {
			pushContainer(footerContainer);
		} else if (st.padding == 5) {
			pushContainer(headerContainer);
		}
		addElement(e);
		// Pops only what was pushed above, so the container stack is left as it was on entry.
		if (st.padding == 6 || st.padding == 5) {
			popContainer();
		}
	}

	/**
	 * The ticker uses the canvas's small font and is configured from the given alignment and size
	 * before being placed by addAction.
	 */
	void addActionLink(int align, int valign, int width, int height, String text) {
		ScrollingText st = new ScrollingText();
		st.setFont(MainMidlet.instance.canvas.smallFont);
		st.configure(align, valign, height, width, text);
		addAction(st);
	}

	// the ticker's text follows its start tag; a header or footer ticker is not in the current container
	public void updateAction(String text) {
		action.setText(text);
	}

	/**
	 * Unlike addLinkText, newlines are kept here; only carriage returns and tabs are removed.
	 */
	Element appendText(String text, String rawText) {
		String str = "";
		for (int a = 0; a < text.length(); a++) {
			char c = text.charAt(a);
			if (c != '\r' && c != '\t')
				str += c;
		}
		
		Element latest = currentContainer().getLastItem();
		latest.text = str.replace('\r', ' ');
		// When rawText is set, measureContainer re-filters it through TextFilter on every layout
		// and overwrites text with the result.
		latest.rawText = rawText;
		return latest;
	}

	/**
	 * Adds an empty type 2 text element whose text is normally supplied afterwards by appendText.
	 */
	void addBreak(int color, boolean keepNewlines, boolean bold, int align) {
		addElement(new Element(2, color, keepNewlines, bold, align));
	}

	/**
	 * Must run before measuring and painting: it allocates selectedFlags and clears the measured
	 * height, so the next measurePage lays out again.
	 */
	void activate() {
		Log.log("In page.activate ...");
		// Drops any containers left pushed during building, so later additions go to
		// mainContainer.
		containerStack.removeAllElements();
		containerStack.push(mainContainer);
		Log.log("In page.activate 2...");
		
		if (background != null) {
			background.startLoading();
		}
		
		// Header and footer items are not in elements, so their images are started here by walking
		// the containers directly.
		for (int i = 0; i < headerContainer.getItemCount(); i++) {
			Element e = headerContainer.getItem(i);
			if (e.type == 1) {
				if (((ImageLoader) e.payload).getImage() == null) {
					((ImageLoader) e.payload).startLoading();
				}
			}
		}
		for (int i = 0; i < footerContainer.getItemCount(); i++) {
			Element e = footerContainer.getItem(i);
			if (e.type == 1) {
				if (((ImageLoader) e.payload).getImage() == null) {
					((ImageLoader) e.payload).startLoading();
				}
			}

		}
		for (int a = 0; a < elements.size(); a++) {
			Log.log("In page.activate 3..." + a);
			Element e = elementAt(a);
			// Images start loading only when no bitmap is held; an image link reloads when either
			// of its two state images is missing.
			if (e.type == 1) {
				if (((ImageLoader) e.payload).getImage() == null) {
					((ImageLoader) e.payload).startLoading();
				}
			} else if (e.type == 6) {
				LinkImageHolder li = (LinkImageHolder) e.payload;
				if (li.getImage(false) == null || li.getImage(true) == null) {
					li.loadImages();
				}
			} else if (e.type == 7) {
				ImagePainter ip = (ImagePainter) e.payload;
				if (ip.needsLoad()) {
					ip.startLoad();
				}
			}
		}
		Log.log("In page.activate 4...");
		selectedIndex = -1;
		pageHeight = 0;
		scrollOffset = 0;

		for (int a = 0; a < linkIndexes.size(); a++) {
			Log.log(((Integer) linkIndexes.elementAt(a)).toString());
		}
		// Flags start out unset for every entry, so the first repaintSelected treats the selected
		// link as not yet drawn selected.
		selectedFlags = new boolean[elements.size()];
		for (int a = 0; a < selectedFlags.length; a++) {
			selectedFlags[a] = false;
		}
		// The first linkIndexes entry is an elements index, which is what selectLink expects.
		if (linkIndexes.size() > 0) {
			selectLink(((Integer) linkIndexes.elementAt(0)).intValue());
		}

		Log.log("Page.activate " + pageNumber);
		dirty = true;

	}

	/**
	 * Before each image is cleared this waits, polling every 50 ms, for the static
	 * ImageLoader.loading flag to drop, and then empties the shared memory caches too.
	 */
	void pauseMedia() {

		for (int a = 0; a < elements.size(); a++) {
			Element e = elementAt(a);
			if (e.type == 1) {
				while (ImageLoader.loading) {
					Log.log("ReleaseImages waiting for images");
					Thread.yield();
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex) {
					}
				}
				ImageLoader.memCache.removeAllElements();
				ImageLoader.memCacheKeys.removeAllElements();

				((ImageLoader) e.payload).clearImage();
			} else if (e.type == 6) {
				
				((LinkImageHolder) e.payload).release();
			
			}
		}
		System.gc();
	}

	/**
	 * Turns measured text (3) and links (5) back into types 2 and 4 and drops their line vectors,
	 * so the next measureContainer splits their text again.
	 */
	public void resetContainer(Cell container) {
		for (int a = 0; a < container.getItemCount(); a++) {
			Element e = container.getItem(a);
			if (e.type == 3) {
				e.type = 2;
				((Vector) e.payload).removeAllElements();
				e.payload = null;
			} else if (e.type == 5) {
				e.type = 4;
				((Vector) e.payload).removeAllElements();
				e.payload = null;
			}
		}
	}

	/**
	 * Covers the header, the footer and every registered element, which takes in items nested in
	 * cells because those are registered too.
	 */
	public void resetAll() {
		resetContainer(headerContainer);
		resetContainer(footerContainer);
		for (int a = 0; a < elements.size(); a++) {
			Element e = elementAt(a);

			if (e.type == 3) {
				e.type = 2;
				((Vector) e.payload).removeAllElements();
				e.payload = null;
			} else if (e.type == 5) {
				e.type = 4;
				((Vector) e.payload).removeAllElements();
				e.payload = null;
			}

		}

	}

	/**
	 * Measured text is always reverted; bitmaps and the shared image cache are dropped only when
	 * release is true; selectedFlags is left as is.
	 */
	void deactivate(boolean release) {

		for (int a = 0; a < elements.size(); a++) {
			Element e = elementAt(a);
			if (e.type == 1 && release) {

				ImageLoader.memCache.removeAllElements();
				ImageLoader.memCacheKeys.removeAllElements();

				((ImageLoader) e.payload).clearImage();

			} else if (e.type == 6 && release) {
				((LinkImageHolder) e.payload).release();

			} else if (e.type == 3) {
				e.type = 2;
				((Vector) e.payload).removeAllElements();
				e.payload = null;
			} else if (e.type == 5) {
				e.type = 4;
				((Vector) e.payload).removeAllElements();
				e.payload = null;
			}
		}
		selectedIndex = -1;

		System.gc();
		Log.log("deact");
	}

	/**
	 * Returns the y just below the element, starting from container.y plus element.top plus
	 * topOffset, and updates element.height for images and measured text.
	 */
	private int paintElement(Graphics g, Font font, int level, Element element, boolean selected, Cell container,
			int leftOffset, int topOffset) {

		int y = 0;
		int x = container.x + element.left + leftOffset;
		y = container.y + element.top;
		y += topOffset;
		if (element.type == 1) {

			ImageLoader loader = (ImageLoader) element.payload;
			Image image = loader.getImage();
			// While a bitmap is missing, the loader's height plus a 5 px gap is reserved so the
			// layout below does not shift when it arrives.
			if (image == null) {
				y += loader.getHeight() + 5;
				element.height = loader.getHeight() + 5;
			} else {

				g.drawImage(image, x, (y + 0), Graphics.LEFT | Graphics.TOP);
				y += image.getHeight() + 5;
				element.height = image.getHeight() + 5;
			}
		} else if (element.type == 3) {
			int xLeft = x;
			int yTop=y;
			g.setColor(element.color);
          
			// Bold elements use the bold medium font and others the plain medium one, the same
			// choice splitTextLines made when measuring.
			if (element.bold) {
				font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			} else if (element.type == 3) {
				font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			}
			g.setFont(font);
			for (int a = 0; a < ((Vector) element.payload).size(); a++) {
				String text = (String) ((Vector) element.payload).elementAt(a);
				// Multi-line text keeps one Rect per line carrying the line's x; single-line text
				// has rects set to null by measureContainer and is drawn at element.left.
				if (element.rects != null) {
					Rect r = (Rect) element.rects.elementAt(a);
					xLeft = container.x + r.x + leftOffset;
				}

				switch (element.align) {
				case 2:
					g.drawString(text, xLeft, (y + 0), Graphics.LEFT | Graphics.TOP);
					break;
				case 3:
					g.drawString(text, xLeft, (y + 0), Graphics.LEFT | Graphics.TOP);
					break;
				case 4:
					// Justified lines are padded by justify to the container width less 4 px.
					g.drawString(justify(text, (container.width - 4), font), xLeft, (y + 0), Graphics.LEFT | Graphics.TOP);
					break;
				default:
					g.drawString(text, xLeft, (y + 0), Graphics.LEFT | Graphics.TOP);
				}

				y = y + g.getFont().getHeight();
				// Lines after the first start at nextLeft, which lets the first line continue
				// beside earlier content while the rest start at the margin.
				xLeft=container.x + element.nextLeft;
			}

			element.height = y - yTop;
			// The 5 px gap after non-flow text matches the gap measureContainer adds, so painted
			// and measured positions agree.
			if(element.align!=0)	y+=5;
		} else if (element.type == 5) {
			// nestLevel arrives here as level and is passed to paintLink as the element's index in
			// elements.
			paintLink(g, container, topOffset, level, selected);
			y += element.height;
			if(element.align!=0) y+=5;
		} else if (element.type == 6) {
			paintLink(g, container, topOffset, level, selected);
			y += element.height;
			if(element.align!=0) y+=5;
		} else if (element.type == 7) {
			paintLink(g, container, topOffset, level, selected);
			y += element.height;
			if(element.align!=0) y+=5;
		} else if (element.type == 8) {
			paintLink(g, container, topOffset, level, selected);
		
			y += element.height;
			if(element.align!=0) y+=5;
			
			InputField ni = (InputField) element.payload;
			if (ni.getType() == 0) {
				// A type 0 input field takes one extra font line below its measured height.
				y += ni.getFont().getHeight();
			}
		} else if (element.type == 11) {
			ScrollingText idle = ((ScrollingText) element.payload);
			idle.paint(g, 0, y);
			y += idle.getHeight();
		}
		return y;
	}

	/**
	 * Paints a cell's background and then its children; height is the space given to the cell (a
	 * row height or the cell element's height).
	 */
	public int paintContainer(Graphics g, Cell container, int height, int leftOffset, int topOffset, boolean ignore,
			boolean Xignore, int y1, int y2) {
		int y = 0;
		int x = 0;

		// container.left holds the content height stored by measureContainerElement, so this is
		// half the spare space inside the cell, e.g. height 50 with content 30 gives 10.
		int marginTop = (container.height - container.left) / 2;
		int marginLeft = 0;

		// marginLeft is added to the top offset below: for vAlign 6 it is the whole gap between
		// the height passed in and the cell height, for vAlign 3 half of it, e.g. 40 and 30 give
		// 10 or 5.
		if (container.vAlign == 6) {
			marginLeft = (height - container.height);
		} else if (container.vAlign == 3) {
			marginLeft = (height - container.height) / 2;
		}

		boolean skip = false;
		if (Xignore) {
			skip = container.y + topOffset + container.height < y1 || container.y + topOffset > y2;
		} else if (ignore) {
			skip = container.y + topOffset + container.height < 0
					|| container.y + topOffset > g.getClipHeight() + g.getClipY();
		}

		boolean sel = false;
		Element selected = null;
		CellRef ref = null;
		if (selectedIndex >= 0) {
			ref = (CellRef) elements.elementAt(selectedIndex);
		}
		// In the table holding the selection, nestedFlag 1 marks the cell that contains the
		// selected element and nestedFlag 3 marks every cell of the cursor row.
		if (container.owner != null && activeSelection == container.owner && container.owner.type == 10) {
			Table table = (Table) container.owner;
			if (table.nestedFlag == 1) {
				if (ref != null) {
					if (ref.cell == container)
						sel = true;

					Element e = ref.cell.getItem(ref.index);
				}
			} else if (table.nestedFlag == 3) {

				Row row = (Row) table.rows.elementAt(table.cursorRow);
				if (row != null) {
					for (int c = 0; c < row.count && !sel; c++) {
						if (row.cells[c] == container)
							sel = true;
					}
				}
			}
		}
		// The cell's span value is used as its fill colour, falling back to the page foreColor
		// when negative.
		int col = container.span;
		if (col < 0)
			col = this.foreColor;

		if (container.owner != null && activeSelection == container.owner && container.owner.type == 10) {
			Table table = (Table) container.owner;
			if (sel)
				col = table.selectedColor;
			// Cells of the table holding the selection are filled only in nestedFlag 1 and 3
			// modes, with the table's selectedColor for selected cells; other cells are filled
			// whenever the colour is not negative.
			if (table.nestedFlag == 1 || table.nestedFlag == 3) {
				if (col >= 0) {
					g.setColor(col);
					g.fillRect(container.x + leftOffset, -y1 + container.y + topOffset, container.width, height);
				}
			}
		} else {
			if (col >= 0) {
				g.setColor(col);
				g.fillRect(container.x + leftOffset, -y1 + container.y + topOffset, container.width, height);
			}
		}
		// Raising nestLevel here means the cell's first child is painted with the index after the
		// cell element's own entry; lowering it afterwards lets paintChildren's own increment land
		// on the next sibling.
		nestLevel++;
		y = paintChildren(g, container, leftOffset, topOffset + marginTop + marginLeft, ignore, Xignore, y1, y2);
		nestLevel--;

		return y;
	}

	/**
	 * Returns the y left by the last child painted, not the largest y reached.
	 */
	int paintChildren(Graphics g, Cell container, int leftOffset, int topOffset, boolean ignore, boolean Xignore,
			int y1, int y2) {

		int y = container.y + topOffset;
		Font font = g.getFont();

		CellRef ref = null;
		boolean skip = false;
		Element selected = null;
		if (selectedIndex >= 0) {
			ref = (CellRef) elements.elementAt(selectedIndex);
			if (ref != null) {
				if (ref.cell == container)
					skip = true;
				Element e = ref.cell.getItem(ref.index);
				selected = e;
			}
		}
		// Example of index tracking: items text, cell (two links), link are registered as 0, 1, 2,
		// 3, 4, and the walk paints them with nestLevel 0, then 2 and 3 inside the cell, then 4.
		int a = 0;
		while (a < container.getItemCount()) {
			Element element = container.getItem(a);
			boolean sel = element == selected;
			boolean xskip = false;

			if (Xignore) {
				xskip = y + element.height + 1 < y1 || y - 1 > y2;
			} else if (ignore) {
				xskip = y + element.height < 0 || y > g.getClipHeight() + g.getClipY();
			}

			if (element.type == 9) {
				Cell cell = (Cell) element.payload;
				y = paintContainer(g, cell, element.height, leftOffset + container.x, topOffset, ignore, Xignore, y1,
						y2);
			} else if (element.type == 10) {
				Table table = (Table) element;
				for (int a2 = 0; a2 < table.rows.size(); a2++) {
					Row row = (Row) table.rows.elementAt(a2);
					for (int a3 = 0; a3 < row.count; a3++) {
						y = paintContainer(g, row.cells[a3], row.height, leftOffset + container.x, topOffset, ignore,
								Xignore, y1, y2);
					}
				}
			} else {
				// With Xignore, drawing is shifted up by y1 and y1 is added back to the result, so
				// the returned y stays in page coordinates; e.g. y1 100 draws an item at top 300
				// at 200.
				int yo = Xignore ? -y1 + topOffset : topOffset;
				y = paintElement(g, font, nestLevel, element, sel, container, leftOffset, yo);
			}
			if (Xignore)
				y += y1;
			a++;
			nestLevel++;
		}
		return y;
	}

	/**
	 * Resets nestLevel so the first main-container item is painted as elements index 0.
	 */
	int paintPage(Graphics g, int leftOffset, int topOffset, boolean ignore, boolean Xignore, int y1, int y2) {
		int y = 0;
		g.setColor(backColor);
		nestLevel = 0;
		y = paintChildren(g, mainContainer, leftOffset, topOffset, ignore, Xignore, y1, y2);
		Log.log("Page.paint OK " + pageHeight);
		return y;
	}

	public void repaint(Graphics g, int y) {
		Log.log("repaint");
		repaintSelected(g, y, selectedFlags, false);
	}

	public void repaintForce(Graphics g, int sy, boolean force) {
		Log.log("repaint");
		repaintSelected(g, sy, selectedFlags, force);
	}

	/**
	 * The flags argument is read to decide what to redraw, while paintLink writes the new drawn
	 * state into the field; passing a snapshot from copySelectedFlags compares against an earlier
	 * state.
	 */
	public void repaintSelected(Graphics g, int topOffset, boolean[] selectedFlags, boolean force) {
		Log.log("repaint selected, force = " + force);
		// Force mode redraws every link with the state given in the flags and skips the
		// per-element comparison below.
		if (force) {
			for (int a = 0; a < linkIndexes.size(); a++) {
				int i = ((Integer) linkIndexes.elementAt(a)).intValue();
				CellRef r = (CellRef) elements.elementAt(i);
				paintLink(g, r.cell, topOffset, i, selectedFlags[i]);
			}
			return;
		}
		for (int a = 0; a < elements.size(); a++) {
			CellRef ref = (CellRef) elements.elementAt(a);
			// A link drawn selected but no longer selected is redrawn plain, after repainting the
			// background of its table cell or row so the highlight disappears.
			if (a != this.selectedIndex && selectedFlags[a]) {
				Element first = ref.cell.getItem(ref.index);
				Element e = first.navigator;
				if (e != null && e.type == 10) {
					Table table = (Table) e;
					int level = nestLevel;
					if (table.nestedFlag == 1) {
						// Sets nestLevel so that, after paintContainer's increment, the cell's
						// items get their elements indexes again: e.g. a 7 and ref.index 2 give 4,
						// so item 0 is painted as 5 and item 2 as 7.
						nestLevel = a - ref.index - 1;
						paintContainer(g, ref.cell, ref.cell.left, 0, topOffset, false, false, -1, -1);
					} else if (table.nestedFlag == 3) {
						Row row = null;
						int ri = -1;
						int ci = -1;
						for (int a3 = 0; a3 < table.rows.size() && ri < 0; a3++) {
							Row r = (Row) table.rows.elementAt(a3);
							for (int a4 = 0; a4 < r.count && ri < 0; a4++) {
								if (r.cells[a4] == ref.cell) {
									row = r;
									ri = a3;
									ci = a4;
								}
							}
						}
						// Subtracting the item counts of earlier cells in the row starts the count
						// at the row's first item: e.g. a 9, ref.index 1, one earlier cell with 3
						// items gives 4, so that cell paints 5 to 7 and item 1 of the next is 9.
						nestLevel = a - ref.index - 1;
						for (int a2 = 0; a2 < ci; a2++) {
							nestLevel -= row.cells[a2].children.size();
						}
						for (int a2 = 0; a2 < row.count; a2++) {
							Cell cell = row.cells[a2];
							paintContainer(g, cell, cell.left, 0, topOffset, false, false, -1, -1);
						}
					}
					nestLevel = level;
				}
				paintLink(g, ref.cell, topOffset, a, false);
			
			} else if (a == this.selectedIndex && !selectedFlags[a]) {
				Element first = ref.cell.getItem(ref.index);
				Element e = first.navigator;
				if (e == null || e != this.activeSelection || e.type != 10) {
					paintLink(g, ref.cell, topOffset, a, true);
				} else {
					int level = nestLevel;
					Table table = (Table) e;
					// nestedFlag 2 repaints the cell and draws the link itself selected.
					if (table.nestedFlag == 2) {
						nestLevel = a - ref.index - 1;
						paintContainer(g, ref.cell, ref.cell.left, 0, topOffset, false, false, -1, -1);
						paintLink(g, ref.cell, topOffset, a, true);
					} else if (table.nestedFlag == 1) {
						
						nestLevel = a - ref.index - 1;
						paintContainer(g, ref.cell, ref.cell.left, 0, topOffset, false, false, -1, -1);
						paintLink(g, ref.cell, topOffset, a, false);
						this.selectedFlags[a] = true;
					} else if (table.nestedFlag == 3) {
					
						// nestedFlag 3 highlights the whole selected row the same way, finding the
						// cell's column to work out the starting index.
						Row r = table.getSelectedRow();
						int ci = -1;
						for (int a4 = 0; a4 < r.count && ci < 0; a4++) {

							if (r.cells[a4] == ref.cell) {
								ci = a4;
							}
						}
						nestLevel = a - ref.index - 1;
						for (int a2 = 0; a2 < ci; a2++) {
							nestLevel -= r.cells[a2].children.size();
						}
						for (int a2 = 0; a2 < r.count; a2++) {
							Cell cell = r.cells[a2];
							paintContainer(g, cell, cell.left, 0, topOffset, false, false, -1, -1);
						}
						paintLink(g, ref.cell, topOffset, a, false);
						this.selectedFlags[a] = true;
					}
					nestLevel = level;
				}
			}
		}

	}

	/**
	 * linkIndex is an elements index; the flag is written before any early return, so even a blank
	 * element counts as drawn in that state.
	 */
	void paintLink(Graphics g, Cell container, int topOffset, int linkIndex, boolean selected) {

		int Yoffset = 0;
		Log.log("paintlink " + linkIndex);
		
		if (linkIndex >= 0) {
			selectedFlags[linkIndex] = selected;
		}

		Font f = null;
		PageCanvas pc = MainMidlet.instance.canvas;

		// Devices whose brand string starts with the tested prefix get the plain medium font, all
		// others bold.
		if (PageCanvas.brand.startsWith("RIM")) {
			f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		} else {
			f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}
		g.setFont(f);

		Element element = elementAt(linkIndex);

		// A blank element with no text draws nothing.
		if (element.isBlank() && (element.text == null || element.text.length() == 0)) {
			return;
		}
		Log.log("element.type " + element.type);
		int left = container.x + element.left;
		// Links are drawn one pixel above the element's top.
		int y = container.y + element.top - 1 + topOffset + Yoffset;

		if (element.type == 8) {
			InputField ni = (InputField) element.payload;
			ni.paint(g, left, y, element, g.getClipWidth(), backColor,foreColor, selectedLinkColor, selected);
			return;
		} else if (element.type == 6) {
			LinkImageHolder li = (LinkImageHolder) element.payload;
			Image image = li.getImage(selected);
			if (image != null) {

				g.drawImage(image, left, (y + Yoffset), Graphics.LEFT | Graphics.TOP);
			}
			image = li.getTertiaryImage();
			if (image != null) {
				int iwidth = 0;
				int iheight = 0;
				int x = 0;
				int y1 = 0;
				int i = 0;
				int j = 0;

				switch (element.hAlign) {
				case 1:
					i = Graphics.LEFT;
					x = left;
					break;
				case 2:
					i = Graphics.RIGHT;
					x = container.x + element.right;
					break;
				default:
					i = Graphics.HCENTER;
					x = container.x + (element.left + element.right) / 2;
					break;
				}
				switch (element.vAlign) {
				case 5:
					j = Graphics.TOP;
					y1 = y;
					break;
				case 6:
					j = Graphics.BOTTOM;
					y1 = y + element.height;
					break;
				default:
					j = Graphics.VCENTER;
					y1 = y + element.height / 2;
					break;
				}
				g.drawImage(image, x, (y1 + Yoffset), j | i);
			}
			return;
		} else if (element.type == 7) {
			ImagePainter ip = (ImagePainter) element.payload;
			ip.paint(g, left, y, element, container.width, backColor, foreColor, selectedLinkColor, selected);
			return;
		}
	
		// Text links need measured line vectors in the payload, so this point is reached only
		// after measureContainer turned them into type 5.
		int x = left;

		String s;
		

		for(int i=0;i<((Vector)element.payload).size();i++){	
			s=(String)	((Vector)element.payload).elementAt(i);		
			// Flow and left alignment keep the running x; right and centre alignment place each
			// line against the full container width from its own string width.
			switch (element.align) {
			case 0:
			case 1:
				break;
			case 2:
				x = container.x + (container.width - f.stringWidth(s));
				break;
			default:
				x = container.x + (container.width - f.stringWidth(s)) / 2;
				break;
			}
			// The underline sits one pixel above the bottom of the line, and the text is drawn in
			// the same colour as its underline.
			int str_y = y + f.getHeight() - 1;
			if (selected) {
				Log.log("Link repaint seleceted=" + s);
				g.setColor(selectedLinkColor);
				g.drawLine(x, str_y + Yoffset, x + f.stringWidth(s), str_y + Yoffset);
			} else {
				g.setColor(Page.linkColor);
				g.drawLine(x, str_y + Yoffset, x + f.stringWidth(s), str_y + Yoffset);
				Log.log("Link repaint non-seleceted=" + s);
			}
			g.drawString(s, x, (y + Yoffset), Graphics.LEFT | Graphics.TOP);
		
			y = y + g.getFont().getHeight();
			x=container.x+element.nextLeft;
		}
	}

	// Pads the string with extra spaces until it fills the given width.
	private String justify(String str, int maxWidth, Font font) {

		// First widens existing gaps by inserting a space after each space found from left to
		// right, then, once none remain, inserts spaces at every other character starting at index
		// 1, going back to the space search after passing the end.
		if (str.length() == 1)
			return str;
		
		String out = str;
		boolean counterSign = true;
		int position = -1;
		
		// Stops once the width reaches maxWidth less one space width; a string of a single
		// character is returned unchanged.
		while (font.stringWidth(out) < (maxWidth - font.stringWidth(" "))) {

			if (counterSign) {
				int n = out.indexOf(' ', position);
				if (n != -1) {
					out = out.substring(0, n) + " " + out.substring(n);
					position = n + 2;
				} else {
					counterSign = false;
					position = 1;
				}
			} else {
				out = out.substring(0, position) + " " + out.substring(position);
				position += 2;
				if (position >= out.length())
					counterSign = true;
			}
		}
		return out;
	}

	/**
	 * Returns how many leading characters fit: with 10 px characters and width 25, widths 0, 10,
	 * 20 fit and 30 does not, giving 2; when all fit it returns the string length.
	 */
	static int maxFitIndex(Font font, String s, int width) {
		int i = 0;
		for (; i < s.length(); i++) {
			if (font.substringWidth(s, 0, i) > width) {
				i--;
				break;
			}
		}
		return i;
	}

	/**
	 * Stores the measured content height in container.left, which paintContainer reads for
	 * vertical centring; container.height only grows, so a larger preset height is kept.
	 */
	private int measureContainerElement(Font f, Cell container, Element element, int y) {

		container.y = element.top + y;
		int height = measureContainer(f, container);
		container.left = height;
		if (container.height < height) {
			container.height = height;
		}
		return container.height;
	}

	/**
	 * Each row takes the height of its tallest cell and rows stack: heights 20 and 35 give a table
	 * height of 55, the second row's cells getting y 20 below the table top.
	 */
	int measureTable(Font f, Element element) {
		Table table = (Table) element;
		int y = 0;
		for (int a = 0; a < table.rows.size(); a++) {
			Row row = (Row) table.rows.elementAt(a);
			int h = 0;
			for (int a2 = 0; a2 < row.count; a2++) {
				Cell cell = row.cells[a2];
				int tmph = measureContainerElement(f, cell, table, y);
				if (cell.height > h)
					h = cell.height;
			}
			row.height = h;
			Log.log("ROW HEIGHT: " + row.height);
			y += row.height;
		}
		table.height = y;
		return y;
	}

	/**
	 * Places each item of the container top to bottom and returns the y reached after the last
	 * placed item.
	 */
	int measureContainer(Font f, Cell container) {

		int y = 0;
		int width = container.width;
		int h = 0;
		Element previous = null;
		for (int a = 0; a < container.getItemCount(); a++) {
			Element element = container.getItem(a);
			// Already measured text keeps its height because it is not split again below; every
			// other type starts from zero.
			if( element.type!=3 && element.type!=5 ) 	element.height = 0;
			element.top = y;
			element.left = 0;	
			element.right = width;			
			// The raw text is filtered afresh on each layout, replacing any text set earlier.
			if (element.rawText != null) {		
				element.text = TextFilter.filterText(element.rawText);
			}

			if (element.type == 9) {

				Cell cell = (Cell) element.payload;
				int h2 = measureContainerElement(f, cell, element, 0);
				element.height = h2;
				element.left = 0;
				element.right = container.width;

				switch (element.align) {
				case 0:

					// A flow cell goes beside the previous item when it fits with a 2 px gap:
					// width 240, previous right 100, cell 120 gives left 102 and right 222;
					// otherwise it starts below the previous item.
					if (previous == null || previous.align == 2) {
						element.left = 0;
						element.right = cell.width;
						y = element.top + element.height;
					} else if (previous.right + cell.width < width) {

						element.left = previous.right + 2;
						element.right = element.left + cell.width;
						element.top = previous.top;
					} else {

						element.top = previous.top + previous.height;
						element.left = 0;
						element.right = cell.width;
						y = element.top + element.height;
					}

					break;
				case 2:
					element.left = width - cell.width;
					element.right = width;
					y = element.top + element.height;
					break;
				case 3:
					element.left = (width - cell.width) / 2;
					element.right = element.left + cell.width;
					y = element.top + element.height;

					break;
				case 1:
					element.left = 0;
					element.right = cell.width;
					y = element.top + element.height;
					break;
				}
				Log.log("meash image align=" + element.align + " e.h=" + element.height + " e.y=" + element.top
						+ " e.l=" + element.left + " y=" + y);
				cell.x = element.left;
				cell.y = element.top;
				// Whatever the alignment, a cell ends with y set below it plus a 5 px gap.
				y = element.top + element.height;
				y += 5;
			} else if (element.type == 10) {
				// Tables are placed like cells using totalSize as their width, then laid out
				// internally, with no extra gap afterwards.
				Table table = (Table) element;
				int h2 = measureTable(f, element);
				element.height = h2;
				switch (element.align) {
				case 0:
					if (previous == null || previous.align == 2) {
						element.left = 0;
						element.right = table.totalSize;
						y = element.top + element.height;
					} else if (previous.right + table.totalSize < width) {
						element.left = previous.right + 2;
						element.right = element.left + table.totalSize;
						element.top = previous.top;
					} else {
						element.top = previous.top + previous.height;
						element.left = 0;
						element.right = table.totalSize;
						y = element.top + element.height;
					}
					break;
				case 2:
					element.left = width - table.totalSize;
					element.right = width;
					y = element.top + element.height;
					break;
				case 3:
					element.left = (width - table.totalSize) / 2;
					element.right = element.left + table.totalSize;
					y = element.top + element.height;
					break;
				case 1:
					element.left = 0;
					element.right = table.totalSize;
					y = element.top + element.height;
					break;
				}
				table.layout();
				y = element.top + element.height;
			} else if (element.type == 1 || element.type == 6) {

				Image i;
				ImageLoader pi;
				// An image link is sized from its selected-state loader.
				if (element.type == 6) {
					LinkImageHolder li = (LinkImageHolder) element.payload;
					if (li == null)
						Log.log("li is null");
					pi = li.getLoader(true);
					i = pi.getImage();
				} else {
					pi = (ImageLoader) element.payload;
					i = pi.getImage();
				}

				if (i == null)  
					Log.log("i is null");
				if (pi == null)
					Log.log("pi is null");

				// An image with no bitmap and no known size takes no width and only adds a 5 px
				// gap.
				if ((i == null && pi.getWidth() <= 0 && pi.getHeight() <= 0)) {
					element.left = 0;
					element.right = 0;
					y += 5;

				} else {
					element.height = pi.getHeight();
					switch (element.align) {
					case 0:

						// For images, flow placement beside the previous item needs that item to
						// be flow aligned as well.
						if (previous == null || previous.align != 0) {
							element.left = 0;
							element.right = pi.getWidth();
							y = element.top + element.height;
						} else if (previous.right +  pi.getWidth() < width) {

							element.left = previous.right + 2;
							element.right = element.left + pi.getWidth();
							element.top = previous.top;
						} else {

							element.top = previous.top + previous.height;
							element.left = 0;
							element.right = pi.getWidth();
							y = element.top + element.height;
						}

						break;
					case 2:
						element.left = width - pi.getWidth();
						element.right = width;
						y = element.top + element.height;
						break;
					case 3:
						element.left = (width - pi.getWidth()) / 2;
						element.right = element.left + pi.getWidth();
						y = element.top + element.height;

						break;
					case 1:
						element.left = 0;
						element.right = pi.getWidth();
						y = element.top + element.height;
						break;
					}
					Log.log("meash image align=" + element.align + " e.h=" + element.height + " e.y=" + element.top
							+ " e.l=" + element.left + " y=" + y);
				}

			} else if (element.type == 2 || element.type == 4) {

				// Blank text elements only get their top set; the continue skips the end-of-loop
				// bookkeeping, so they never become previous and do not update h.
				if (!element.isBlank() || (element.text != null && element.text.length() != 0)) {
					Log.log("************ measuring TEXT **********");
					// The first item of a container gets a 5 px top gap.
					if(a==0) y+=5;
					String str = element.text;
					element.top = y;
					if (str == null || str.equals("")) {
						if( element.align != 0  ) y += 5;
						element.absY = element.top;
						continue;
					}	else {
						if (element.align == 0 ) {

							// Flow text after a non-flow item, or as the first item, takes the
							// full width less 2 px margins.
							if (previous == null || previous.align != 0) {
								element.left = 2;
								element.right = width - 2;
								element.nextLeft=element.left;
								element.top = y;
								Log.log("2try meash e.y=" + element.top + " e.l=" + element.left + " e.r="
										+ element.right + " e.lnext=" + element.nextLeft + " y=" + y);
							} else if (previous.type == 1) {
								// After an image with more than 20 px left to its right, the text
								// starts beside it at the image's top.
								if (previous.right < width - 20) {
									element.left = previous.right + 2; 
									element.nextLeft=element.left;
									element.right = width-2;
									element.top = previous.top;
									Log.log("0try meash e.y=" + element.top + " e.l=" + element.left + " e.r="
											+ element.right  + " e.lnext=" + element.nextLeft + " y=" + y);
								}
							} else if (previous.type != 7) {
								element.left = previous.lastLineRight + 4; 
								element.top = previous.lastLineY;
								if (element.left > (width - 2 -10)) {
									element.left = 2;
									element.top += f.getHeight();
								}
								element.nextLeft = 2; 
								element.right = width-2;
								Log.log("1try meash e.y=" + element.top + " e.l=" + element.left + " e.r="
										+ element.right  + " e.lnext=" + element.nextLeft+ " y=" + y);
							}

						} else {
							element.left = 2;
							element.nextLeft = element.left;
							element.right = width-2;
							element.top = y;
						}
					}

					// Lines are wrapped to the width between left and right; following lines use
					// right minus nextLeft inside splitTextLines.
					int top = element.top;
					int right = element.right-element.left;
					Vector strings = splitTextLines(element, right);
		
					if (element.rects != null) {
						for (int a2 = 0; a2 < element.rects.size(); a2++) {
							Rect r = (Rect) element.rects.elementAt(a2);
							// Centred lines are recentred on the full width and right-aligned ones
							// pushed to the edge: width 240 and a 100 px line give x 70 or 140.
							switch (element.align) {
							case 3:
								r.x = (width - r.width) / 2;
								Log.log("************ RECT redo left = " + r.x + " width = " + r.width
										+ " containerWidth = " + width);
								break;
							case 2:
								r.x = width - r.width;
								break;
							}
						}
					}

					y = element.top + element.height;
						
					// A single line shrinks the element's bounds to that line's rect and drops
					// rects, which paintElement reads as the single-line case.
					if (strings.size() == 1) {
						element.right = element.lastLineRight;
						Rect r = (Rect) element.rects.elementAt(0);
						element.left = r.x;
						element.right = r.x + r.width;
						element.rects = null;
					}
					//if ends on same top than previous
					if (previous != null && previous.height > element.height && previous.align == 0
							 && element.align == 0 && element.top == previous.top) {
						element.height = previous.height;
						y = element.top + element.height;
					}

					if( element.align!=0 ) y+=5;

					element.setLines(strings);

					// The type switch marks the element as measured, so later passes skip
					// splitting until a reset turns it back.
					if (element.type == 2) {
						element.type = 3;
						Log.log("meash txt OK e.h=" + element.height + " e.y=" + element.top + " e.l="
								+ element.left + " e.lnext=" + element.nextLeft + " y=" + y);
					} else {
						element.type = 5;
						hasLinkElements = true;
						Log.log("meash link OK e.h=" + element.height + " e.y=" + element.top + " e.last_str_y=" + element.lastLineY
								+ " e.l=" + element.left + " e.lnext=" + element.nextLeft + " w=" + right + " text=" + element.text + " y=" + y);
					}

				} else {
					element.top = y;
					continue;
				}
			} else if (element.type == 3 || element.type == 5) {

				// Measured text only advances y by its stored height, plus 5 px when aligned.
				y = element.top + element.height;
				if (element.align != 0)
					y += 5;
				Log.log("meash list OK e.h=" + element.height + " y=" + y);
			} else if (element.type == 7) {
				ImagePainter ip = (ImagePainter) element.payload;

				// Input controls are 120 px wide when right-aligned or centred for inputTypes 0, 1
				// and 6: width 240 gives left 116 or 60; other types take the full width less 2 px
				// margins.
				switch (element.align) {
				case 0:
					int left = 2;
					int right = width - 2;
					int top = y;
					element.nextLeft = left;
					if (previous != null && previous.align == 0) {

						if (previous.type != 1 && previous.type != 7) {
							// A flow input after text whose last line ends in the left half moves
							// to the right half on that line.
							if (previous.lastLineRight < width / 2) {
								//re-place on the right
								left = width / 2;
								top = previous.lastLineY;
								element.left = left;
								element.right = right;
								element.top = top;
								if (element.left > width / 2) {
									element.left = 2;
									element.top = top + previous.top + previous.height + 5;
								}
								element.nextLeft = element.left;
								element.right = right;
								Log.log("1try meash e.y=" + element.top + " e.l=" + element.left + " e.r="
										+ element.right + " e.lnext=" + element.nextLeft + " y=" + y);
							} else {
								element.left = left;
								element.right = right;
								element.nextLeft = left;
								element.top = top;
							}
						} else {
							// After an image or input that ends in the left half, the input is
							// placed in the right half at the same top.
							if (previous.right < width / 2) {
								left = width / 2;
								right = width - 2;
								element.top = previous.top;
								element.nextLeft = left;
								element.left = left;
								element.right = right;
								Log.log("0try meash e.y=" + element.top + " e.l=" + element.left + " e.r="
										+ element.right + " e.lnext=" + element.nextLeft + " y=" + y);
							} else {
								element.left = left;
								element.right = right;
								element.nextLeft = left;
								element.top = top;
							}
						}
					} else {
						element.left = left;
						element.right = right;
						element.nextLeft = element.left;
						element.top = top;
					}

					break;
				case 2:
					switch (ip.inputType) {
					case 0:
					case 1:
					case 6:
						element.left = width - 4 - 120;
						element.right = element.left + 120;
						break;
					default:
						element.left = 2;
						element.right = width - 2;
						break;
					}
					element.nextLeft = element.left;

					break;
				case 3:
					switch (ip.inputType) {
					case 0:
					case 1:
					case 6:
						element.left = (width - 120) / 2;
						element.right = element.left + 120;
						break;
					default:
						element.left = 2;
						element.right = width - 2;
						break;
					}
					element.nextLeft = element.left;
					break;
				default:
					element.left = 2;
					element.right = width - 2;
					element.nextLeft = element.left;
					break;
				}

				// The painter reports the control's height for the given width; y moves 2 px below
				// it.
				int hh = ip.measure(element.right - element.left, element);
				y = element.top + hh;
				y += 2;
				// The last item of a container has its top nudged down 2 px after y is already
				// set, which does not change the container height.
				if (a + 1 == container.getItemCount())
					element.top += 2;
				Log.log("meash INPUT OK e.h=" + element.height + " y=" + y + "e.y=" + element.top + " left "
						+ element.left + " right " + element.right);
			} else if (element.type == 8) {
				element.left = 2;
				element.right = width - 2;
				element.nextLeft = element.left;

				
				InputField ni = (InputField) element.payload;
				int hh = ni.measure(element.right - element.left, element);
				y = element.top + hh;
				// A text field with a value reserves one more font line, plus a 5 px gap.
				if (ni.getType() == 0 && ni.getValue() != null && ni.getValue().length() > 0)
					y += ni.getFont().getHeight();
				y += 5;
				if (a + 1 == container.getItemCount())
					element.top += 2;
				Log.log("meash INPUT OK e.h=" + element.height + " y=" + y + "e.y=" + element.top + " left "
						+ element.left + " right " + element.right);

			} else if (element.type == 11) {
				// A ticker spans the full container width with the height it reports.
				ScrollingText idle = ((ScrollingText) element.payload);
				int h2 = idle.updateHeight();
				element.height = h2;
				element.left = 0;
				element.right = container.width;
				y = element.top + element.height;
			}
			h = y;
			previous = element;
			// absY is the item's top plus the container's y.
			element.absY = element.top + container.y;
		}
		Log.log("measure containerH=" + h);
		return h;
	}

	/**
	 * Measures only the first time or after dirty is set; the header and footer content heights
	 * are also copied into their left fields for paintContainer.
	 */
	int measurePage(Font f, int w) {
		//if called first time or after alteration
		if (pageHeight <= 0 || dirty) {
			Log.log("********* measuring PAGE *************");
			hasLinkElements = false;
			dirty = false;
			mainContainer.x = 0;
			mainContainer.y = 0;
			mainContainer.width = w;
			mainContainer.height = measureContainer(f, mainContainer);
			pageHeight = mainContainer.height;
			headerContainer.height = measureContainer(f, headerContainer);
			headerContainer.left = headerContainer.height;
			headerHeight = headerContainer.height;
			footerContainer.height = measureContainer(f, footerContainer);
			footerContainer.left = footerContainer.height;
			footerHeight = footerContainer.height;
			Log.log("measure pageH=" + pageHeight + " headH=" + headerHeight + " footH=" + footerHeight);
		}
		return pageHeight;
	}

	/**
	 * Greedy word wrap: each line takes as many whole words as fit, breaking on spaces and, with
	 * keepNewlines, on newlines; it fills e.rects, lastLineY and lastLineRight as it goes and sets
	 * e.height to the line count times the font height, e.g. 3 lines of 16 px give 48.
	 */
	static Vector splitTextLines(Element e, int maxw) {
		Vector strings = new Vector();
		e.rects = new Vector();
		int strings_begin_x = 0, str_y;

		int top = e.top;
		int left = e.left;

		int str_y_init = top;
		
		
		strings_begin_x = left;
		str_y = top;

		String text = e.text;
		Font f2;
		// The font matches the painting: bold when flagged, plain for text, bold for links.
		if (e.bold) {
			f2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		} else if (e.type == 2) {
			f2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		} else {
			f2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}

		int left_next;

		left_next = e.nextLeft;

		if (!e.keepNewlines)
			text = text.replace('\n', ' ');
		int linesDeleted = 0;
		// Reads the first character, so the text must be non-empty; measureContainer calls this
		// only after checking that.
		while (text.charAt(linesDeleted) == '\n')
			linesDeleted++;
		if (linesDeleted > 0) {
			text = text.substring(linesDeleted);
		}

		while (text.length() > 0) {

			Rect r = new Rect();
			int ndx = 0;
			int tlen = text.length();
			char c = text.charAt(ndx);
			// Leading spaces and tabs are skipped, keeping at least the last character.
			while (ndx < tlen - 1 && (c == '\t' || c == ' ')) {
				c = text.charAt(++ndx);
			}
			if (ndx > 0)
				text = text.substring(ndx);

			int si = 0;
			while (si != text.length()) {
				int i = 0, j = 0;
				int usedWidth = maxw;
				// i is the distance from si to the next space or newline; example with 10 px
				// characters and width 100: "aa bb cc" advances si 2, 3, 5, 6, 8 and ends as one
				// 80 px line.
				i = text.substring(si).indexOf(' ');
				j = text.substring(si).indexOf('\n');
				if (j != -1 && (j < i || i == -1))
					i = j;
				if (i == -1)
					i = text.length() - si;
				if (i == 0) {
					si++;
					continue;
				}
				if (i != -1) {
					// The width is measured from the start of the remaining text, so the gaps
					// between words count against the line.
					if (f2.stringWidth(text.substring(0, si + i)) < usedWidth) {
						si = si + i;
						continue;
					}
					// A word wider than the line is cut at the last character that fits.
					if (si == 0) // at least one character, even where none fits
						si = Math.max(1, maxFitIndex(f2, text, usedWidth));
					break;
				} else if (f2.stringWidth(text) < usedWidth) {
					si = text.length(); //fits in one line
				} else
					break;
			}

			int k = text.indexOf('\n');
			if (k != -1) {

				// With keepNewlines, a line ends at the first newline even when more would fit.
				if (e.keepNewlines && k < si)
					si = k;
			}

			int i = 0, j = 0;
			if (si >= 0) {
				int w = 0;
				String str = text.substring(0, si).trim();
				strings.addElement(str);

				w = f2.stringWidth(str);

				e.lastLineY = str_y;

				e.lastLineRight = strings_begin_x + w;
				r.x = strings_begin_x;
				r.y = str_y;
				r.width = w;
				r.height = f2.getHeight();
				Log.log("*********** RECT LEFT = " + r.x);
				strings_begin_x = left_next;
			}

			j = si;

			// When the line ended exactly at that newline, it is skipped too so the next line does
			// not start with it.
			if (j == k)
				j++;

			if (j < text.length()) {
				text = text.substring(j);
			} else {

				text = "";
			}
			int newLineH = f2.getHeight();
			str_y += newLineH;
			// After the first line, lines start at nextLeft and may use the width up to right.
			maxw = e.right - e.nextLeft;

			e.rects.addElement(r);

		}

		e.height = str_y - str_y_init;

		return strings;
	}

	/**
	 * Only marks the page dirty so the next measurePage lays it out again.
	 */
	void restartDrawingPlaceholder() {
		dirty = true;
	}

	void setActiveSelection(Navigator navigator) {
	}

	int getSelectedIndex() {
		return this.selectedIndex;
	}

	/**
	 * Returns the link index (position in linkIndexes) of the element, or -1 when it is not an
	 * indexed link.
	 */
	int indexOfElement(Element element) {
		for (int a = 0; a < this.linkIndexes.size(); a++) {
			if (element == linkElementAt(a))
				return a;
		}
		return -1;
	}

	/**
	 * Turns a link index into its elements index, giving -1 when either lookup is out of range.
	 */
	int visibleLinkIndex(int linkIndex) {
		synchronized (linkIndexes) {
			if (linkIndex < 0 || linkIndex >= linkIndexes.size() || this.linkIndexes.isEmpty())
				return -1;
			int nvi = ((Integer) linkIndexes.elementAt(linkIndex)).intValue();
			if (nvi < 0 || nvi >= elements.size() || elements.isEmpty())
				return -1;
			return nvi;
		}
	}

	/**
	 * Locks elements before linkIndexes; any other code taking both should use the same order.
	 */
	Element linkElementAt(int linkIndex) {
		Element element = null;
		synchronized (elements) {
			synchronized (linkIndexes) {
				if (linkIndex < 0 || linkIndex >= linkIndexes.size() || this.linkIndexes.isEmpty())
					return null;
				int nvi = ((Integer) linkIndexes.elementAt(linkIndex));
				if (nvi < 0 || nvi >= elements.size() || elements.isEmpty())
					return null;
				element = elementAt(nvi);
			}
		}
		return element;
	}


	/**
	 * Returns the link index of the first link, in linkIndexes order, whose element accepts the
	 * point taken relative to its cell; -1 when none does.
	 */
	public int hitTestLinkIndex(int x, int y) {
		CellRef ref;
		int index = -1;
		Element element = null;
		for (int a = 0; a < this.linkIndexes.size() && index < 0; a++) {
			int i2 = visibleLinkIndex(a);
			if (i2 >= 0) {
				ref = linkAt(i2);
				element = ref.cell.getItem(ref.index);
				if (element != null) {
					if (element.hitTest(x - ref.cell.x, y - ref.cell.y)) {
						index = a;
					}
				}
			}
		}
		return index;
	}
	
	/**
	 * Same search, but also selects the hit by its elements index, or clears the selection with -1
	 * on a miss; the returned value is still the link index.
	 */
	public int hitTestAndSelect(int x, int y) {
		CellRef ref;
		int rawindex = -1;
		int index = -1;
		Element element = null;
		for (int a = 0; a < this.linkIndexes.size() && index < 0; a++) {
			int i2 = visibleLinkIndex(a);
			if (i2 >= 0) {
				ref = linkAt(i2);
				element = ref.cell.getItem(ref.index);
				if (element != null) {
					if (element.hitTest(x - ref.cell.x, y - ref.cell.y)) {
						index = a;
						rawindex = i2;
					}
				}
			}
		}
		if (index >= 0) {
			selectLink(rawindex);
		} else {
			selectLink(-1);
		}
		return index;
	}

	Element getSelectedElement() {
		Element element = null;
		synchronized (this.elements) {
			if (selectedIndex < 0 || selectedIndex >= this.elements.size() || this.elements.isEmpty())
				return null;
			element = elementAt(selectedIndex);
		}
		return element;
	}
	//*************************************************************************
	//  Form Load Methods
	//**************************************************************************
	void setFormInfo(String target, String method, String keyword, String sendUid) {
		formCounter++;
		formTarget = target;
		formMethod = method;
		formKeyword = keyword;
		formSendUid = sendUid;
		Log.log("form " + target + ": method= " + method + " : keyword= " + keyword + " senduid= " + sendUid);
	}


	/**
	 * Submit inputs always get the name "submit"; text and password fields fall back to a maximum
	 * length of "50" when the given one does not parse, null included.
	 */
	void addInput(String inputType, String name, String value, String filter, String label, String checked,
			int align, String maxLenStr, String textType, String selected, boolean share, boolean required) {
		try {
			Element e = null;
			if (inputType.equals("submit")) {
				name = "submit";
			} else if (inputType.equals("text")) {
				try {
					int ci = Integer.parseInt(maxLenStr);
				} catch (NumberFormatException ex) {
					maxLenStr = "50";
				}
			} else if (inputType.equals("password")) {
				textType = "password";
				try {
					int ci = Integer.parseInt(maxLenStr);
				} catch (NumberFormatException ex) {
					maxLenStr = "50";
				}
			} else if (inputType.equals("dropbox") || inputType.equals("checkbox") || inputType.equals("radio")) {
			}

			ImagePainter painter = new ImagePainter(inputType, name, value, filter, label, checked,
					maxLenStr, textType, align, share, required, formCounter, formTarget, formMethod,
					formKeyword, selected, formSendUid);
				e = new Element(7, painter, align);
			// Hidden inputs are registered but not indexed, so they are never selectable; any
			// exception is logged and the input dropped.
			if (!inputType.equals("hidden"))
				addIndexedElement(e);
			else
				addElement(e);

		} catch (Exception ex) {
			Log.log("New input ex=" + ex.toString());
		}
	}

	/**
	 * Applies to the most recently registered element and only when it is an input, so it must
	 * come right after that input's addInput.
	 */
	void setLastInputValue(String name, String value) {
		Element element = elementAt(elements.size() - 1);
		if (element.type == 7) {
			((ImagePainter)element.payload).setValue(name, value);
		}		
	}

	/**
	 * The element must be registered in elements, since its container is found by searching there.
	 */
	void repaintInput(Graphics g, int topOffset, Element element, InputField input) {

		Cell container = null;
		for (int a = 0; a < elements.size() && container == null; a++) {
			if (elementAt(a) == element) {
				container = ((CellRef) elements.elementAt(a)).cell;
			}
		}
		int left = container.x + element.left;
		int y = container.y + element.top - 1 + topOffset;
		input.paint(g, left, y, element, g.getClipWidth(), backColor, foreColor, selectedLinkColor, true);
	}

	public void setKeepLayout(boolean keepLayout) {
		this.keepLayout = keepLayout;
	}
	
	/**
	 * Takes an elements index. When the element belongs to a navigator not already active, the
	 * navigator's cursor jumps to its first position if the element is its first item, else to its
	 * last, and it gains focus; selecting outside any navigator removes focus from the previous
	 * one.
	 */
	public void selectLink(int selectedIndex) {

		Log.log("setting index link selected to: " + selectedIndex);
		this.selectedIndex = selectedIndex;
		Element element = this.getSelectedElement();

		if ((element != null) && (element.navigator != null)) {
			if (this.activeSelection != element.navigator) {

				if (element == element.navigator.getFirstItem()) {
					element.navigator.moveToFirst();
				} else {
					element.navigator.moveToLast();
				}

				element.navigator.focused = true;
			}

			this.activeSelection = element.navigator;
		} else {

			if (this.activeSelection != null) {
				this.activeSelection.focused = false;
			}

			this.activeSelection = null;
		}

	}

	public int getForeColor() {
		return foreColor;
	}
	
	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getSequence() {
		return sequence;
	}

	public void setBaseUrl(String str) {
		baseUrl = str;
	}

	/**
	 * Builds the forward URL from the filtered base, adding Uid from the "msisdn" property and Cid
	 * from the "Reference" property when enabled, each URL-encoded and "0" when absent; with both
	 * enabled and no properties set, "/x" becomes "/x?Uid=0&Cid=0".
	 */
	public String getForwardUrl() {
		if (baseUrl == null) return null;
		boolean start = true;
		StringBuffer sb = new StringBuffer( TextFilter.filterText( baseUrl ) );
		if( appendUid ) {
			if( start ) {  sb.append( "?" );start=false;}
			String uid = ((MIDlet)MainMidlet.instance).getAppProperty( "msisdn" );
			if( null == uid || uid.equals( "" ) ) uid="0";
			sb.append( "Uid=");
			sb.append( UrlUtils.encode( uid) );
		}
		if( appendCid ) {
			if( start ) {  sb.append( "?" ); } else { sb.append( "&" );}
			String rc= ((MIDlet)MainMidlet.instance).getAppProperty( "Reference" );
			if( null == rc || rc.equals( "" ) ) rc="0";
			sb.append( "Cid=");
			sb.append( UrlUtils.encode( rc) );
		}		
		return sb.toString();
	}
	
	public void setUrlOptions( String prefix, boolean appendUid, boolean appendCid ) {
		urlPrefix=prefix;
		this.appendUid=appendUid;
		this.appendCid=appendCid;
	}

	public void setPageIndex(int refreshSeconds) {
		this.refreshSeconds = refreshSeconds;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public int getPageHeight() {
		return pageHeight;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

}
