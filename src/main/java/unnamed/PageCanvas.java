package unnamed;

import com.sellalin.ppb.m2.MainMidlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as the Runnable for its own drawing thread and as the listener for its soft commands, and
 * receives progress and completed requests from the loaders it starts.
 */
public class PageCanvas extends Canvas implements ProgressListener, Runnable, CommandListener, MenuHandler, ParseCallback {
	/**
	 * Navigation phase shared across instances: 1 after a goto or relay link starts a load, 2
	 * after back moves through history, 3 after back cancelled a running load, -1 once a page has
	 * been activated. goBack reads it to decide whether to drop the history entry pushed for a
	 * load it cancels.
	 */
	public static byte navState = -1;
	/**
	 * While true, drawMainFrame returns right after drawSplash. It is cleared when the splash time
	 * has run out, or at once when there is no splash image.
	 */
	private boolean splashShowing = true;
	/**
	 * True while the run loop should keep drawing. computeFocusScroll clears it when idle;
	 * resumeDrawing sets it and notifies the lock that the loop waits on.
	 */
	boolean drawing = false;

	private boolean keyFlag = false;
	/**
	 * Set by onRequestReady once the root pages exist. Until then drawMainFrame only draws the
	 * loading backdrop, provided showLoading is true.
	 */
	private boolean loadedFlag = false;
	private boolean launching = false; // guards against starting a wap/dial link twice
	private boolean menuLoaded = false;
	/**
	 * Cleared after an out-of-memory error that could not be recovered. paint then shows a message
	 * and shuts down, and the retry loops in parsePage, paint and activatePageCached stop. Always
	 * read and written through the synchronized static accessors.
	 */
	private static boolean running = true;
	/**
	 * Set by startLoading so that each pass of the run loop calls advanceLoadState; its second
	 * state clears it again.
	 */
	private boolean started = false;

	/**
	 * Marks a pending change of page index made by gotoPage, the "next" item or back through the
	 * page stack. drawMainFrame then asks the loader for request 2 instead of drawing the page.
	 * activatePageCached clears it.
	 */
	boolean keyHandled = false;
	/**
	 * Set after onRequestReady drops the current page. While keyHandled is false, drawMainFrame
	 * then issues loader request 1 each frame until a page is activated.
	 */
	boolean inputActive = false;

	/**
	 * Forces redrawFlag in the next drawMainFrame. A complete frame clears it, and so does
	 * hideNotify.
	 */
	boolean repaintNeeded = false;
	/**
	 * One-shot: the next frame draws the frame with a Loading label, or redraws the page behind a
	 * message box, and then clears it.
	 */
	boolean reloadPending = false;
	/**
	 * When false, drawMainFrame stops before drawFrame, so the previous picture stays on screen.
	 */
	boolean redrawFlag = false;
	/**
	 * Set when the focused link changed. The next frame repaints the page so the new highlight
	 * appears, or deactivates the slider in transition mode.
	 */
	boolean scrollDirty = false;
	boolean showLoading = true;
	boolean menuOpen = false;
	boolean messageShown = false; // message box overlay
	boolean menuVisible = false;
	boolean textMenu = false;
	/**
	 * The first page itself works as the button menu. The image bar is neither loaded nor drawn,
	 * and the thread keeps drawing while that page is shown.
	 */
	boolean menuAsFirstPage = false;
	boolean showMenuImage = false;
	boolean soundOn = true;
	boolean splashAnimated = false;
	/**
	 * In grid mode drawGridPage repaints every cell only when this is set and clears it
	 * afterwards. Otherwise it redraws just the cells whose highlight changed.
	 */
	public boolean fullRedraw = true;
	boolean gridMode = false;
	/**
	 * When true, the page is drawn into the image slider's off-screen image and copied to the
	 * screen. When false, setSmoothScroll gives the scroller a fixed speed without deceleration.
	 */
	boolean pageTransition = false;

	private boolean pageMusicPlaying = false;
	public boolean musicPlaying = false;
	public boolean videoPlaying = false;
	public boolean videoPending = false;
	private boolean outOfMemory = false;

	/**
	 * One row per menu button. Column 0 is the normal image and column 1 the image drawn for the
	 * button whose index equals currentPageIndex. resetState sets it to null and loadImages
	 * reallocates it with one row per menu item.
	 */
	private Image[][] menuImages = new Image[8][2];
	public Image backgroundImage = null;
	private Image splashImage = null;
	private Image topImage = null;
	private Image topBackgroundImage = null;
	private Image loadingImage = null;
	private Image[] splashImages = null;
	public static Image errorImage = null;
	/**
	 * Alignment codes by slot: 0 splash, 1 background, 2 top image, 3 scroll color. In drawFrame,
	 * code 0 or 1 means left, 2 means right and any other value centers.
	 */
	private int[] imageAlign = new int[5];
	int splashIndex = 0;
	int splashSeconds = 1;

	/**
	 * Long.MAX_VALUE means the splash timer has not started; the first drawSplash call records the
	 * real start.
	 */
	long splashStartTime = Long.MAX_VALUE;
	private int splashDrawCount = 0;

	/**
	 * menuAlign uses the same codes as imageAlign: 0 or 1 left, 2 right, anything else centered.
	 */
	int linkColor, menuColor, selectedColor, menuAlign;
	/**
	 * Each element is a resource path that loadImages reads for column 0 of menuImages;
	 * menuSubLabels holds the paths for column 1, at the same index.
	 */
	Vector menuItems = new Vector();// menu images
	Vector menuSubLabels = new Vector();
	Vector softLabels = new Vector();// menu text
	private int barColor = 0;
	private int backColor = 0x00ffffff;
	private int progressValue;
	/**
	 * Parsed as hexadecimal from the "scroll" resource, so "ff0000" becomes 0xff0000; -1 until
	 * such a resource arrives.
	 */
	private int scrollColor = -1;
	private String musicUrl = "";
	/**
	 * Remaining background-music repeats. stopMusicIfPlaying counts one down at the end of each
	 * play, drawMainFrame restarts the track while it is positive, and a failed start or page
	 * music sets it to zero.
	 */
	public int musicLoops = 0;
	private String videoUrl = "";

	Font font, smallFont;
	/**
	 * Per grid cell, whether its highlighted image is currently on screen, so partial grid redraws
	 * know which cells to repaint. Allocated in onRequestReady with one entry per element of the
	 * first page.
	 */
	private boolean[] highlightedCells = null;
	/**
	 * Static, so every canvas shares one column count; both the grid layout and grid key movement
	 * divide by it.
	 */
	public static int gridColumns = 3;
	int canvasWidth, canvasHeight;
	/**
	 * updateLayout keeps these related: headerHeight = topImageHeight + contentOffset +
	 * menuHeight, footerHeight = statusHeight + bottomHeight, and contentHeight is what remains of
	 * the canvas height.
	 */
	int headerHeight = 0;
	int footerHeight = 0;
	int contentHeight = 0;
	int topImageHeight = 0;
	int contentOffset = 0;
	int bottomHeight = 0;
	int menuHeight = 0;
	int statusHeight = 10;
	int extraHeight = 0;
	/**
	 * Vertical band, in content-area coordinates, within which a link may hold the focus; set by
	 * updateScrollBounds.
	 */
	int scrollTop;
	int scrollBottom;
	/**
	 * Position in the page's link list of the focused link, or -1 for none. candidateIndex is the
	 * link that focus may move to next while scrolling.
	 */
	int focusIndex = -1;
	int candidateIndex = -1;
	long lastKeyTime = -1;
	int pendingCount = 0;
	long pageStartTime = 0L;

	private int lastKey = -1; // BlackBerry target
	private long lastRequestTime = -1;

	/**
	 * Pages parsed from the root document. A page's position here is the index that numeric URLs,
	 * the "next" item and the text menu refer to.
	 */
	Vector pages = new Vector();
	/**
	 * Step of advanceLoadState: 0 resets and builds a new menu, 1 starts the root request and
	 * returns to 0.
	 */
	private int loadState;
	protected static String rootUrl = null;
	private Stack pageStack = new Stack(); // pages visited
	/**
	 * Besides aliases, values can be decimal page indexes added by addPageToList, and the key
	 * "httperror" names the error page's index.
	 */
	private Hashtable headers = new Hashtable(); // link alias -> url

	private Page currentPage = null;
	private int currentPageIndex = 0;
	public int pageCount = 0;

	/**
	 * Written by loader threads in onResult and drained on the drawing thread. Both sides hold the
	 * vector's monitor while changing it.
	 */
	private Vector responseQueue = null;
	/**
	 * HistoryEntry objects for pages left through cached navigation. Their timestamps pick the
	 * least recently used entry when memory must be freed.
	 */
	private Stack historyStack = new Stack();
	/**
	 * URL to Page, read by findCachedPage and emptied one page at a time under memory pressure.
	 */
	private Hashtable onlineCache = new Hashtable();
	public Hashtable alertCache = new Hashtable();

	public LoaderThread loader = null;
	public UpdateThread updateThread = null;
	public HttpLoader historyNav = null;
	public PageParser resourceLoader = null;
	public Scroller scrollController = null;
	public ImageSlider imageSlider = null;
	public static BackgroundRequest requestThread = null;
	public Menu menuBar = null;
	public MessageBox toast = null;

	protected MusicPlayer musicPlayer = null;
	public VideoScreen videoPlayer = null;
	/**
	 * The run loop waits on this monitor while drawing is false, and resumeDrawing notifies it.
	 */
	private Object lock = new Object();
	public PageCallback callback = null;

	public static String brand = null;
	/**
	 * The key table chosen for this brand: the position of a matching raw code becomes the action
	 * number used by handleKeyAction.
	 */
	private static int[] keyCodes = null;

	/**
	 * Device key tables of nine slots each. Slots 0-4 are up, down, left, right and fire (4 is
	 * also the middle softkey), 5 and 6 are the left and right softkeys, and handleKeyAction
	 * treats 7 as back and 8 as select. A zero entry can only match key code 0.
	 */
	private static final int[] keyCodesDefault = new int[] { -1, -2, -3, -4, -5, -6, -7, -11, -10 };

	private static final int[] keyCodesRimWheel = new int[] { -1, -6, 0, -27, 0, 0, 0, 0, -10 };

	private static final int[] keyCodesRim = new int[] { -1, -6, -2, -5, -8, 0, -27, -27, -10 };

	private static final int[] keyCodesMotorola = new int[] { -1, -6, -2, -5, -20, -21, -22, 0, 0 };
	private static final int[] keyCodesSiemens = new int[] { -59, -60, -61, -62, -26, -1, -4, 0, 0 };
	private static final int[] keyCodesLg = new int[] { -1, -2, -3, -4, -5, -202, -203, 0, 0 };
	private static final int[] keyCodesXda = new int[] { -57377, -57378, -57379, -57380, -13, 0, 0, 0, 0 };
	private static final int[] keyCodesHtc = new int[] { -57377, -57378, -57379, -57380, -13, 57345, 57346, 57346, 0 };
	/**
	 * commandAction turns this command into action 4 and backCommand into action 7, so both follow
	 * the same path as keys.
	 */
	private static Command selectCommand = new Command("Select", Command.OK, 1);

	private static Command backCommand = new Command("Back", Command.BACK, 1);

	// RIM - separate command object per menu item
	private Hashtable commandMap = null; // key = Command, value = MenuItem

	/**
	 * Which soft-key half of the status bar a press began in: 1 left, 2 right, -1 neither. The
	 * action runs on release, and drawArrowLabel receives the value to show the press.
	 */
	public static int pointerZone = -1;
	/**
	 * Y of the last press or drag step inside the content area; -1 makes pointerDragged ignore
	 * movement.
	 */
	public static int pointerStartY = -1;
	public static int pointerDeltaY = 0;
	/**
	 * Signed drag total, added to only while its absolute value is below 5. Release treats an
	 * absolute value below 5 as a tap.
	 */
	public static int pointerTotalDrag = 0;
	private boolean tapFocused = false; // the press moved the focus: its release opens nothing

	/**
	 * Reads the canvas size and brand, picks a bold small font (plain on the brand family tested
	 * with startsWith), sizes the status bar one pixel taller than the font, and creates the menu,
	 * scroller, slider, loaders and error image. With autoStart it begins loading at once.
	 */
	public PageCanvas(boolean autoStart, PageCallback callback) {
		this.callback = callback;
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		Log.log("ms_nWidth=" + canvasWidth + " ms_nHeight=" + canvasHeight);
		// Set before fonts and softkeys are chosen, because both depend on it. getBrandName never
		// returns null, so later string tests on brand need no null check.
		brand = getBrandName();
		if (brand.startsWith("RIM")) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		} else {
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		}

		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		statusHeight = font.getHeight() + 1;
		Log.log("ms_nStatusHeight=" + statusHeight);

		toast = MessageBox.getInstance();
		toast.setFont(smallFont);
		menuBar = new Menu(this, font);
		scrollController = new Scroller();
		createCursorImage();
		// If the loading picture cannot be read it stays null and drawSplashBackdrop draws only
		// the plain backdrop.
		try {
			loadingImage = Image.createImage(MainMidlet.loadResource("/res/loading_screen.png"));
		} catch (IOException ioe) {
			loadingImage = null;
		} catch (Exception e) {
			e.printStackTrace();
			loadingImage = null;
		}
		initSoftkeys();

		imageSlider = new ImageSlider();
		loader = new LoaderThread(this);
		updateThread = new UpdateThread();
		responseQueue = new Vector(2);
		historyNav = new HttpLoader();

		// The rewrite rule is added to historyNav only for this exact brand value.
		if (brand.equals("RIM"))
			historyNav.rewriteRules.put("mobile--platform--.f.", "mobile--platform--.fo.");
		if (autoStart)
			startLoading();
	}

	/**
	 * If the JAD does not specify a brand, falls back to the manufacturer
	 * property, and without that to none ("").
	 */
	private String getBrandName() {
		// A property whose value is "null" in any letter case counts as missing, just like an
		// empty one.
		String brand = MainMidlet.instance.getAppProperty("brand_name");
		if (brand == null || brand.length() == 0 || brand.toLowerCase().equals("null"))
			brand = MainMidlet.instance.getAppProperty("Manufacturer");
		if (brand == null)
			brand = "";

		// One alias, matched in lower case, is rewritten to the short brand value that the rest of
		// the class tests.
		if (brand.toLowerCase().equals("blackberry"))
			brand = "RIM";

		return brand;
	}

	/**
	 * Adds the select command to the canvas.
	 */
	private void addSelectCommand() {
		addCommand(selectCommand);
		// The same listener later receives the per-item commands built in onRequestReady.
		setCommandListener(this);
	}

	/**
	 * Select acts like fire (action 4) and back like action 7. Any other command is looked up in
	 * commandMap, which onRequestReady builds only on the brands that use commands.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == selectCommand) {
			handleKeyAction(4);
		} else if (c == backCommand) {
			handleKeyAction(7);
		} else {
			MenuItem item = (MenuItem) commandMap.get(c);
			if (item != null) {
				handleItem(item);
				restartDrawing();
			}
		}
	}

	/**
	 * Overrides one slot of the key table from a JAD property. A missing value or "0" changes
	 * nothing and non-numeric text is ignored. Positive codes are negated because mapKeyCode
	 * compares negated codes, so "21" is stored as -21. The write goes into the chosen static
	 * table itself.
	 */
	public void setSoftkeyCode(String prop, int index) {
		String value = MainMidlet.instance.getAppProperty(prop);
		if (value == null || value.equals("0"))
			return;
		try {
			int keyCode = Integer.valueOf(value).intValue();
			if (keyCode > 0)
				keyCode = -keyCode;
			keyCodes[index] = keyCode;
		} catch (NumberFormatException nfe) {

		}
	}

	/*
	 * Detect device type and choose the matching softkey array. These arrays
	 * allow key input to be handled by an index value.
	 */
	public void initSoftkeys() {
		// Starts from the default table, so a missing or unknown brand keeps it. The two
		// command-using brand values also add the select command.
		keyCodes = keyCodesDefault;
		if (brand != null) {
			if (brand.equals("Sony Ericsson") || brand.equals("SonyEricsson") || brand.equals("Nokia") || brand.equals("Samsung")) {
				keyCodes = keyCodesDefault;
			} else if (brand.equals("Motorola")) {
				keyCodes = keyCodesMotorola;
			} else if (brand.equals("Siemens")) {
				keyCodes = keyCodesSiemens;
			} else if (brand.equals("LG")) {
				keyCodes = keyCodesLg;
			} else if (brand.equals("XDA")) {
				keyCodes = keyCodesXda;
			} else if (brand.equals("HTC")) {
				keyCodes = keyCodesHtc;
			} else if (brand.equals("RIMThumbWheel")) {
				keyCodes = keyCodesRimWheel;
				addSelectCommand();
			} else if (brand.equals("RIM")) {
				keyCodes = keyCodesRim;
				addSelectCommand();
			}
		} // if brand is not defined fall back to default key code
		/*
		 * Allow softkey codes to be overridden from the JAD.
		 */
		setSoftkeyCode("j2me_left_softkey_code", 5);
		setSoftkeyCode("j2me_right_softkey_code", 6);
		setSoftkeyCode("j2me_middle_softkey_code", 4);
	}

	/**
	 * Game actions take priority: UP 0, DOWN 1, LEFT 2, RIGHT 3, FIRE 4. Any other code is negated
	 * if positive and searched in the key table, returning the first matching slot or -1. With the
	 * default table, code 7 becomes -7, matches slot 6 and acts as back.
	 */
	public static int mapKeyCode(int keyCode) {
		// Static, so it asks the application's canvas for the game action instead of this
		// instance.
		int action = MainMidlet.instance.canvas.getGameAction(keyCode);
		if (action == Canvas.UP)
			return 0;
		if (action == Canvas.DOWN)
			return 1;
		if (action == Canvas.LEFT)
			return 2;
		if (action == Canvas.RIGHT)
			return 3;
		if (action == Canvas.FIRE)
			return 4;
		if (keyCode > 0)
			keyCode = -keyCode;
		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCodes[i] == keyCode) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Forwards status to the optional callback; the shown code sends code 2 with scroll sizes from
	 * an idle frame and code 3 after each paint.
	 */
	private void notifyCallback(int code, String message, int readBytes, int maxBytes, int total) {
		if (callback != null)
			callback.onStatus(code, message, readBytes, maxBytes, total);
	}

	/**
	 * Builds the shared 10x10 placeholder, a white square with a red cross and black border. It
	 * replaces images that failed to load, and getCurrentImage refuses it as a background.
	 */
	private void createCursorImage() {
		int width = 10;
		int height = 10;
		errorImage = Image.createImage(width, height);
		Graphics g = errorImage.getGraphics();

		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);

		g.setColor(0xff0000);
		g.drawLine(0, 0, width - 1, height - 1);
		g.drawLine(width - 1, 0, 0, height - 1);

		g.setColor(0x000000);
		g.drawRect(0, 0, width - 1, height - 1);
	}

	/**
	 * Only disabling changes the scroller: no deceleration, no stopping at edges, and a fixed
	 * speed of the small font height shifted left by the scroller's shift, tripled on the brand
	 * family. Font height 12 with shift 4 gives 192, or 576 tripled.
	 */
	public void setSmoothScroll(boolean enabled) {
		pageTransition = enabled;
		if (!pageTransition) {
			scrollController.setDecelerates(false);
			scrollController.setStopAtEdge(false);
			int speed = smallFont.getHeight() << scrollController.getShift();
			if (brand.startsWith("RIM"))
				speed *= 3;
			scrollController.setSpeed(speed);
		}
	}

	/*
	 * Draws the scroll bar for the content area.
	 */
	private void drawScrollBar(Graphics g) {
		// The offset is negated because page scrollOffset is zero or negative once scrolled down;
		// the track spans only the content area between header and footer.
		DrawUtils.drawScrollbar(g, -currentPage.scrollOffset, currentPage.pageHeight, 0, headerHeight, canvasWidth, canvasHeight - headerHeight - footerHeight);
	}

	/**
	 * Installs one page-wide resource by id (splash, bg, topbg, top, scroll, music) and ignores
	 * unknown ids. Any exception, including a missing resource whose null bytes throw, is logged
	 * and that resource is skipped, leaving earlier values in place.
	 */
	void addResource(String id, String url, int align, String param) {
		Log.log("add " + id + url + " align=" + align + " attr=" + param);

		byte[] bytes = null;
		try {
			if (id.equals("splash")) {

				if ((url.indexOf(';') == -1)) {
					bytes = ResourceCache.get(url, (byte) 0);
					splashImage = Image.createImage(bytes, 0, bytes.length);
					bytes = null;
				} else {
					// Several semicolon-separated paths make an animated splash: "a.png;b.png"
					// gives two frames, starting at frame 0.
					Vector items = UrlUtils.split(url, ';');
					splashImages = new Image[items.size()];
					for (int i = 0; i < items.size(); ++i) {
						bytes = ResourceCache.get((String) items.elementAt(i), (byte) 0);
						splashImages[i] = Image.createImage(bytes, 0, bytes.length);
						bytes = null;
					}
					splashIndex = 0;
					splashImage = splashImages[0];
					splashAnimated = true;
				}
				imageAlign[0] = align;
			} else if (id.equals("bg")) {
				bytes = ResourceCache.get(url, (byte) 0);
				backgroundImage = Image.createImage(bytes, 0, bytes.length);
				bytes = null;
				imageAlign[1] = align;
				imageSlider.setImage(backgroundImage);
			} else if (id.equals("topbg")) {

				bytes = ResourceCache.get(url, (byte) 0);
				topBackgroundImage = Image.createImage(bytes, 0, bytes.length);
				bytes = null;

			} else if (id.equals("top")) {
				bytes = ResourceCache.get(url, (byte) 0);
				topImage = Image.createImage(bytes, 0, bytes.length);
				bytes = null;

				imageAlign[2] = align;
			} else if (id.equals("scroll")) {
				imageAlign[3] = align;
				// A bad hex string throws NumberFormatException, which the catch below logs.
				scrollColor = Integer.parseInt(url, 16);
				Log.log("scroll " + imageAlign[3] + scrollColor);

			} else if (id.equals("music")) {
				// param must be a decimal repeat count; startBgMusic plays only while it is
				// positive.
				musicLoops = Integer.parseInt(param, 10);
				musicUrl = url;
				startBgMusic();
			}
		} catch (java.lang.NullPointerException npe) {
			Log.log("res " + id + " ex=" + npe.toString());
		} catch (Exception e) {
			Log.log("res " + id + " ex=" + e.toString());
		}
		bytes = null;
	}

	/**
	 * Queues a GET on historyNav with this canvas as listener; the result comes back through
	 * onResult and is parsed on the drawing thread.
	 */
	public void addPage(String url, String content, String id) {
		historyNav.enqueue(url, content, id, null, this);
		redrawFlag = true;
	}

	public void onProgress(int state) {

		if (state == CacheRecord.STATE_CONNECTED) {
			Log.log("CONNECTING");
		} else if (state == CacheRecord.STATE_REDIRECTED) {
			Log.log("REDIRECTING");
		} else if (state == CacheRecord.STATE_SENT) {
			Log.log("READING");
		} else if (state == CacheRecord.STATE_RETRYING) {
			Log.log("RETRYING");
		} else if (state == CacheRecord.STATE_DONE) {
			Log.log("COMPLETE");
		}
	}

	/**
	 * Queues a finished request; it is processed on the drawing thread.
	 */
	public void onResult(CacheRecord record) {
		Log.log("adding to response queue.");
		synchronized (responseQueue) {
			Log.log("obtained a lock");
			responseQueue.addElement(record);
		}
		Log.log("released a lock");
		restartDrawing();
	}

	/**
	 * A link-image element can carry up to three image URLs. The record's key decides which loader
	 * receives the bytes. Status zero or below with HTTP 200 counts as success; anything else
	 * installs the error placeholder.
	 */
	private void handleMediaResponse(CacheRecord record) {
		Element element = (Element) record.payload;
		ImageLoader loader = null;
		LinkImageHolder holder = (LinkImageHolder) element.payload;

		String url = record.key;
		if (url.equals(holder.primaryUrl))
			loader = holder.getLoader(true);
		else if (url.equals(holder.secondaryUrl))
			loader = holder.getLoader(false);
		else if (url.equals(holder.tertiaryUrl))
			loader = holder.getTertiaryLoader();

		if (record.status <= 0 && record.responseCode == HttpConnection.HTTP_OK) {
			Log.log("Http response received. Creating Image.");
			loader.setImageData(record.data, true);
		} else {
			if (record.status == CacheRecord.STATUS_FAILED) {
				Log.log("CONNECTION_FAILURE");
			} else if (record.status == CacheRecord.STATUS_DENIED) {
				Log.log("PERMISSION_DENIED");
			} else if (record.status == CacheRecord.STATUS_READ_FAILED) {
				Log.log("READ_FAILURE");
			} else if (record.status == CacheRecord.STATUS_HTTP_ERROR) {
				Log.log("SERVER_ERROR");
			}
			loader.setImage(errorImage);
		}
		currentPage.restartDrawingPlaceholder();
	}

	/**
	 * Takes the oldest queued record and returns true when an image changed, so that run reflows
	 * the page. Successful responses with non-zero maxAge go to the file store: a positive maxAge
	 * of 60000 at time T expires at T+60000, a negative one stores -1.
	 */
	private boolean processResponseQueue() {
		Log.log("httpResponseQueue size=" + responseQueue.size());
		boolean restart = false;
		if (responseQueue.size() > 0) {
			Log.log("httpResponseQueue size=" + responseQueue.size());
			Log.log("processing http response");
			CacheRecord record = null;
			synchronized (responseQueue) {
				Log.log("obtained p lock");
				record = (CacheRecord) responseQueue.elementAt(0);
				responseQueue.removeElementAt(0);
			}
			Log.log("released p lock");

			if (record.maxAge != 0 && record.responseCode == HttpConnection.HTTP_OK) {
				FileStore cache = FileStore.getInstance("PPFileStore");
				long expires = -1;
				if (record.maxAge > 0)
					expires = System.currentTimeMillis() + record.maxAge;
				cache.put(record.key, expires, record.data);
			}

			// No payload marks a page request; payloads of element type 1 (plain image) and 6
			// (link image) are image requests for the current page.
			if (record.payload == null) {
				handleHttpResponse(record);

			} else {
				Element element = (Element) record.payload;
				if (element.type == 1) {

					ImageLoader loader = (ImageLoader) element.payload;

					if (record.status <= 0 && record.responseCode == HttpConnection.HTTP_OK) {
						Log.log("Http response received. Creating Image.");
						loader.setImageData(record.data, true);
					} else {
						if (record.status == CacheRecord.STATUS_FAILED) {
							Log.log("CONNECTION_FAILURE");
						} else if (record.status == CacheRecord.STATUS_CANCELLED) {
							Log.log("CONNECTION_CANCELLED");
						} else if (record.status == CacheRecord.STATUS_DENIED) {
							Log.log("PERMISSION_DENIED");
						} else if (record.status == CacheRecord.STATUS_READ_FAILED) {
							Log.log("READ_FAILURE");
						} else if (record.status == CacheRecord.STATUS_HTTP_ERROR) {
							Log.log("SERVER_ERROR");
						}
						loader.setImage(errorImage);
					}
					currentPage.restartDrawingPlaceholder();
					restart = true;
				} else if (element.type == 6) {
					handleMediaResponse(record);
					restart = true;
				}
			}
		}
		return restart;
	}

	/**
	 * The new entry's index is the stack size before the push. If the top already has the same URL
	 * it is replaced, so [A, B] plus B stays two entries with B's time refreshed.
	 */
	public void pushHistory(String url) {
		HistoryEntry entry = new HistoryEntry();
		entry.setUrl(url);
		entry.setTime(System.currentTimeMillis());
		entry.setIndex(historyStack.size());
		if (!(historyStack.empty()) && ((HistoryEntry) historyStack.peek()).getUrl().equals(entry.getUrl()))
			historyStack.pop();
		historyStack.push(entry);

		showCacheData();
	}

	public void loadPageBytes(byte[] bytes, String url) {
		activatePageCached(parsePage(bytes, url));
	}

	/**
	 * Parses a document into a new paused Page at the current index, with the URL as its status
	 * text. On OutOfMemoryError or LoadException, computeMemoryFlags evicts the oldest cached page
	 * and the parse is retried. When the cache was already empty it stops the app and returns
	 * null.
	 */
	public Page parsePage(byte[] bytes, String url) {

		Page page = null;
		while (isRunning()) {
			try {
				if (currentPage != null)
					currentPage.setLocked(false);
				PageParser parser = new PageParser(this);
				page = new Page(url, null, currentPageIndex);

				page.setKeepLayout(true);
				page.setPaused(true);
				page.setPageIndex(currentPageIndex);
				page.setStatusText(url);

				// The document name passed to the parser is always "index.xml", whatever the URL.
				parser.parseDocument(bytes, "index.xml", page);

				bytes = null;
				parser = null;
				// The buffers and parser are released before collecting, so their memory is free
				// before the page is activated.
				System.gc();
				showCacheData();
				return page;

			} catch (OutOfMemoryError oome) {
				if (hasFlag(computeMemoryFlags())) {
					setRunning(false);
					return null;
				}
			} catch (LoadException le) {
				if (hasFlag(computeMemoryFlags())) {
					setRunning(false);
					return null;
				}
			}
		}

		return null;
	}

	/**
	 * Handles a page request. On success the bytes are parsed and shown under the record's key. On
	 * failure, a cancelled load just returns, a denied one shows the "permissiondenied" page, and
	 * every other failure shows the page registered as "httperror".
	 */
	public void handleHttpResponse(CacheRecord record) {
		if (record.status > 0) {
			if (record.message != null) {
				// The "httperror" alias holds that page's index as a decimal string; the server
				// message is appended to it after a break.
				int errorPageIndex = Integer.parseInt((String) headers.get("httperror"));

				Page page = (Page) pages.elementAt(errorPageIndex);
				page.addBreak(0x00ffffff, true, false, 1);
				page.appendText(record.message, null);
			}

			if (record.status == CacheRecord.STATUS_FAILED) {
				Log.log("CONNECTION_FAILURE");
			} else {
				if (record.status == CacheRecord.STATUS_CANCELLED) {
					Log.log("CONNECTION_CANCELLED");
					return;
				}

				if (record.status == CacheRecord.STATUS_DENIED) {
					Log.log("PERMISSION_DENIED");
					gotoPage("permissiondenied", false, false);
					return;
				} else if (record.status == CacheRecord.STATUS_READ_FAILED) {
					Log.log("READ_FAILURE");
				} else if (record.status == CacheRecord.STATUS_HTTP_ERROR) {
					Log.log("SERVER_ERROR");
				}
			}
			gotoPage("httperror", false, false);

			return;
		}
		loadPageBytes(record.data, record.key);
		restartDrawing();
		Log.log("parseResponse completed");
	}

	/**
	 * Loads the normal and selected image of each menu button from the resource cache. A text menu
	 * or a menu-as-first-page counts as loaded without images. OutOfMemoryError becomes
	 * LoadException, which onRequestReady turns into stopping the app; other exceptions are not
	 * caught here.
	 */
	void loadImages() throws LoadException {

		try {
			// a hidden image bar is loaded too, for show_btn to show it
			if (textMenu) {
				menuLoaded = true;
				return;
			}
			if (menuAsFirstPage) {
				menuLoaded = true;
				menuVisible = false;
			}
			if (menuLoaded || menuItems.isEmpty())
				return;

			// resetState leaves menuImages null, so it is rebuilt with one row per menu item.
			if (menuImages == null) {
				menuImages = new Image[menuItems.size()][2];
				for (int i = 0; i < menuItems.size(); i++) {
					menuImages[i][0] = null;
					menuImages[i][1] = null;
				}
			}

			byte[] bytes = null;
			for (int i = 0; i < menuItems.size(); i++) {
				bytes = ResourceCache.get((String) menuItems.elementAt(i), (byte) 0);
				menuImages[i][0] = Image.createImage(bytes, 0, bytes.length);
				bytes = null;
				bytes = ResourceCache.get((String) menuSubLabels.elementAt(i), (byte) 0);

				menuImages[i][1] = Image.createImage(bytes, 0, bytes.length);
				bytes = null;

				Log.log("m_aaMenuImage[i][0] m_mDict=" + menuImages[i][0].getHeight());
				if (menuImages[i][0] == null)
					menuImages[i][0] = errorImage;
				if (menuImages[i][1] == null)
					menuImages[i][0] = errorImage;
			}

			menuLoaded = true;

		} catch (OutOfMemoryError oome) {
			throw new LoadException();
		}
	}

	/**
	 * Does nothing once pages exist. drawing is set before the thread starts so the loop does not
	 * begin by waiting, and loadState 0 with started makes the first passes reset state and then
	 * request the root URL.
	 */
	protected void startLoading() {
		if (pages.size() > 0)
			return;

		drawing = true;
		(new Thread(this)).start();
		rootUrl = MainMidlet.contentPath;

		loadState = 0;
		started = true;

		Log.log("Root url: " + rootUrl);
	}

	/**
	 * Ensures the main thread is running.
	 */
	public void resumeDrawing() {
		// Returns early while the loop is already drawing, so notify is only sent when the loop
		// may be waiting. Before any page exists, the canvas size is read again.
		if (drawing)
			return;
		drawing = true;
		synchronized (lock) {
			lock.notify();
		}

		if (pages.size() > 0)
			return;

		canvasWidth = getWidth();
		canvasHeight = getHeight();
	}

	/**
	 * Calls onRequestDoneFrame with null graphics, so only the redraw flags are set and nothing is
	 * painted, then wakes the loop.
	 */
	public void restartDrawing() {
		Log.log("RESTARTING DRAWING");
		onRequestDoneFrame(null);
		resumeDrawing();
	}

	/**
	 * The outer loop never ends because lock is never set to null. It waits while drawing is
	 * false. The inner loop spends up to one second draining responses, reflows after image
	 * changes, repaints, sleeps, and advances the load state while started. Exceptions are printed
	 * and the loop goes on.
	 */
	public void run() {
		for (;lock != null;) {
			synchronized (lock) {
				if (!drawing) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			for (;;) {
				if (!drawing)
					break;
				try {
					MainMidlet.checkIdle();

					boolean layout = false;
					long maxTime = 1000; // ms
					long start = System.currentTimeMillis();

					// The time budget keeps repaints coming. With 30 queued responses of 50 ms
					// each, about 20 are handled this pass and the rest after the next repaint.
					for (long elapsed = 0; responseQueue.size() > 0 && elapsed < maxTime; elapsed = System.currentTimeMillis() - start) {
						layout |= processResponseQueue();
					}
					if (layout) {
						performReflow();
						ImageLoader.loading = false;
					}
					repaint();
					Thread.yield();

					int delay = 100;
					// A 1 ms sleep while the scroller is moving gives many animation steps per
					// second; otherwise each pass waits 100 ms.
					if (scrollController.isMoving())
						delay = 1;
					Thread.sleep(delay);

					if (started) {
						advanceLoadState();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Releases the loaded pages, images and requests before reloading.
	 */
	public synchronized void resetState() {
		if (loader != null) {
			loader.shutdown();
			loader = null;
		}
		splashShowing = true;
		menuVisible = false;
		textMenu = false;
		menuItems.removeAllElements();
		menuSubLabels.removeAllElements();
		keyHandled = false;
		inputActive = false;
		menuLoaded = false;
		clearSplash();

		menuImages = null;
		backgroundImage = null;
		splashImage = null;
		topImage = null;
		topBackgroundImage = null;

		ImageLoader.memCache.removeAllElements();
		ImageLoader.memCacheKeys.removeAllElements();

		while (requestThread != null && requestThread.isAlive()) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException ie) {
			}
			Log.log("Waiting request alive");
		}
		requestThread = null;
		currentPageIndex = 0;
		for (int i = 0; i < pages.size(); i++) {
			Page page = (Page) pages.elementAt(i);
			page.deactivate(true);
		}
		pages.removeAllElements();
		BackgroundRequest.pendingRequests.removeAllElements();
		BackgroundRequest.completedRequests.removeAllElements();
		ResourceCache.clear();
		currentPage = null;

		menuBar = null;

		System.gc();
	}

	/**
	 * Spread over two passes of the run loop: state 0 resets and rebuilds the menu, and state 1
	 * starts the root request. It then returns to 0 and clears started, so the sequence runs again
	 * only after another startLoading.
	 */
	public void advanceLoadState() {
		switch (loadState) {
			case 0:
				resetState();
				menuBar = new Menu(this, font);
				loadState = 1;
				repaint();
				break;
			case 1:
				ImageLoader.loading = false;
				resourceLoader = new PageParser(MainMidlet.instance.canvas);
				String midletClass = MainMidlet.instance.getAppProperty("MIDlet-1");
				if (null != midletClass) {
					// MIDlet-1 is "name, icon, class", so the trimmed text after the last comma is
					// the class: "App, /i.png, a.b.Main" gives "a.b.Main".
					midletClass = midletClass.substring(midletClass.lastIndexOf(',') + 1).trim();
					Log.log("Main Midlet class from JAD file: " + midletClass);
				}
				requestThread = new BackgroundRequest(rootUrl, null, resourceLoader, midletClass);
				requestThread.start();
				loadState = 0;
				started = false;
				break;
			default:
				break;
		}
	}

	/**
	 * Paints the loading screen and a progress bar. Outside the startsWith brand family the
	 * backdrop is painted only for the first two calls; after that, and always when a splash image
	 * exists on that family, only the bar is repainted and the loading picture is released.
	 */
	private void drawSplashBackdrop(Graphics g) {
		boolean rim = brand.startsWith("RIM");
		if ((!rim && splashDrawCount < 2) || splashImage == null) {
			splashDrawCount++;
			g.setColor(0x060520);
			g.fillRect(0, 0, canvasWidth, canvasHeight);

			if (loadingImage != null) {
				int imageX = (canvasWidth - loadingImage.getWidth()) / 2;
				int imageY = (canvasHeight - loadingImage.getHeight()) / 2;

				g.drawImage(loadingImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
			}
		} else
			loadingImage = null;

		int barWidth = canvasWidth - 30;
		int barHeight = 5;
		int margin = 2;

		// While the request is running, progress is its share of bytes scaled to 80: 500 of 1000
		// gives 40. The steps below then keep the bar moving even when the byte count stops
		// changing.
		if (requestThread != null && requestThread.readBytes < requestThread.totalBytes)
			progressValue = requestThread.readBytes * 80 / requestThread.totalBytes;
		if (progressValue > 75 && progressValue < 90)
			progressValue += 2;
		else if (brand.startsWith("RIM"))
			progressValue += 2;
		else
			progressValue++;

		// Above 100 the bar stays full, or on the brand family starts again from 0.
		if (progressValue > 100) {
			if (brand.startsWith("RIM"))
				progressValue = 0;
			else
				progressValue = 100;
		}

		// Subtraction binds tighter than the shift, so this is (canvasWidth - barWidth) / 2, which
		// is always 15 because barWidth is canvasWidth - 30. The bar's top sits 9 pixels above the
		// bottom edge.
		int x = canvasWidth - barWidth >> 1;
		int y = canvasHeight - (margin + barHeight) - 2;

		DrawUtils.drawProgressBar(g, barColor, backColor, x, y, barWidth, barHeight, true, progressValue);
	}

	protected void sizeChanged(int w, int h) {
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		Log.log("ms_nWidth=" + canvasWidth + " ms_nHeight=" + canvasHeight);
	}

	/**
	 * With a Graphics it also paints at once; with null, only the flags are set.
	 */
	public void onRequestDoneFrame(Graphics g) {
		redrawFlag = true;
		repaintNeeded = true;
		fullRedraw = true;
		if (g != null) {
			paint(g);
		}
	}

	/**
	 * Core drawing section of the application
	 *
	 * @param g
	 */
	public void paint(Graphics g) {
		setFullScreenMode(true);
		canvasWidth = getWidth();
		canvasHeight = getHeight();

		if (running == false) {
			if (outOfMemory != true) {
				drawMessage(g, "Out of memory. Closing.");
			} else {
				try {
					Thread.sleep(2 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				MainMidlet.instance.shutdown();
			}
			return;
		}

		for (;isRunning();) {
			try {
				drawMainFrame(g);
				break;

			} catch (OutOfMemoryError oome) {
				if (hasFlag(computeMemoryFlags())) {
					setRunning(false);

				}
			} catch (NullPointerException npe) {
				npe.printStackTrace();
				break;
			} catch (Exception e) {
				Log.log("paint EX=" + e.toString());
				e.printStackTrace();
				break;
			}
		}
		notifyCallback(3, "", 0, 0, 0);
	}

	/**
	 * Example: top image 20, page header 0 and menu 11 give a header of 31; status 13 with no page
	 * footer gives a footer of 13; on a 320-pixel canvas the content area is 276.
	 */
	private void updateLayout() {
		if (currentPage != null) {
			contentOffset = currentPage.headerHeight;
			bottomHeight = currentPage.footerHeight;
		}
		headerHeight = topImageHeight + contentOffset + menuHeight;
		footerHeight = statusHeight + bottomHeight;
		contentHeight = canvasHeight - headerHeight - footerHeight;
	}

	/**
	 * Draw header and footer content
	 *
	 * @param g
	 */
	public void drawOverlay(Graphics g) {
		updateLayout();
		currentPage.paintContainer(g, currentPage.headerContainer,
			currentPage.headerContainer.height, 0, topImageHeight,
			false, false, -1, -1);
		currentPage.paintContainer(g, currentPage.footerContainer,
			currentPage.footerContainer.height,
			0, getHeight() - footerHeight, false, false, -1, -1);
	}

	/**
	 * Rebuilds headerHeight from the top image and the menu bar, then paints the background and
	 * the soft-key bar. On the first page in grid mode the fill is skipped unless a full redraw or
	 * a key-driven reload is pending, so unchanged cells stay on screen.
	 */
	private void drawFrame(Graphics g) {
		headerHeight = 0;
		footerHeight = 0;
		if (currentPage != null) {
			g.setColor(currentPage.foreColor);
		} else if (pages.size() > 0) {
			g.setColor(((Page) pages.elementAt(0)).foreColor);
		} else {
			g.setColor(0xffffff);
		}

		if (!gridMode || currentPage != pages.elementAt(0) || fullRedraw || keyHandled) {
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		g.setColor(0);
		if (null != topImage) {
			if (null != topBackgroundImage) {
				int imageWidth = topBackgroundImage.getWidth();
				// Tiles horizontally in steps of the image width: a 40-pixel tile on a 240-pixel
				// screen is drawn six times.
				for (int i = 0; i < getWidth(); i += imageWidth) {
					g.drawImage(topBackgroundImage, i, 0, Graphics.LEFT | Graphics.TOP);
				}
			}

			switch (imageAlign[2]) {
				case 0:
					g.drawImage(topImage, 0, 0, Graphics.LEFT | Graphics.TOP);
					break;
				case 1:
					g.drawImage(topImage, 0, 0, Graphics.LEFT | Graphics.TOP);
					break;
				case 2:
					g.drawImage(topImage, canvasWidth - topImage.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
					break;
				default:
					g.drawImage(topImage, (canvasWidth - topImage.getWidth()) / 2, 0, Graphics.LEFT | Graphics.TOP);
			}
			topImageHeight = topImage.getHeight();

			headerHeight += topImageHeight;

		}

		// Image of the first-page element that leads to the current page; the buttons are the
		// first page then, so the menu's height is this image's
		if (menuAsFirstPage)
			menuHeight = 0;
		// Element i of the first page leads to page i+1, so the element before currentPageIndex
		// supplies the picture shown above the content.
		if (menuAsFirstPage && currentPageIndex > 0 && showMenuImage) {
			Page page = (Page) pages.elementAt(0);
			if (page.elements.size() >= currentPageIndex) {
				Element elem = page.elementAt(currentPageIndex - 1);

				if (elem != null && elem.type == 6 && elem.payload != null) {
					// the first page released its images when it was left
					if (((LinkImageHolder) elem.payload).getImage(false) == null)
						((LinkImageHolder) elem.payload).loadImages();
					Image im = ((LinkImageHolder) elem.payload).getImage(false);

					if (im != null) {
						g.drawImage(im, (canvasWidth - im.getWidth()) / 2, headerHeight, Graphics.LEFT | Graphics.TOP);
						menuHeight = im.getHeight();
					}
				}
			}
		}

		// Image menu
		if (menuVisible && !textMenu && menuLoaded && !menuAsFirstPage && (menuImages[0][0]) != null) {
			int selX;
			int prefHeight = 0;
			g.setColor(menuColor);
			g.fillRect(0, headerHeight, canvasWidth, menuImages[0][0].getHeight());

			int w = 0;
			for (int i = 0; i < menuItems.size(); i++) {
				w += menuImages[i][0].getWidth();
			}
			switch (menuAlign) {
				case 0:
					selX = 0;
					break;
				case 1:
					selX = 0;
					break;
				case 2:
					selX = canvasWidth - w;
					break;
				default:
					selX = (canvasWidth - w) / 2;
			}

			Log.log("Draw menu buttons");
			for (int i = 0; i < menuItems.size(); i++) {
				if (menuImages[i][1] != null && menuImages[i][0] != null) {
					prefHeight = menuImages[i][1].getHeight();

					if (currentPageIndex == i) {
						g.drawImage(menuImages[i][1], selX, headerHeight, Graphics.LEFT | Graphics.TOP);
						selX += menuImages[i][1].getWidth();
					} else {
						g.drawImage(menuImages[i][0], selX, headerHeight, Graphics.LEFT | Graphics.TOP);
						selX += menuImages[i][0].getWidth();
					}
				}
			}

			headerHeight += prefHeight;
			menuHeight = prefHeight;
		}

		// Text menu
		if (menuVisible && textMenu && !menuAsFirstPage) {
			// Fixed 11-pixel bar. Each label takes its width plus 2 padding and 1 separator, plus
			// one final separator: labels of 30 and 40 pixels need 77, so right alignment on 240
			// starts at 163.
			int prefHeight = 11;
			Log.log("Draw other buttons");
			int screenWidth = getWidth();
			{
				g.setColor(menuColor);
				g.fillRect(0, headerHeight, screenWidth, prefHeight);

				int w = 0;
				int selX = 0;

				for (int i = 0; i < softLabels.size(); i++) {
					String menuStr = (String) softLabels.elementAt(i);
					w = font.stringWidth(menuStr);
					selX += w + 2 + 1; // 2 for padding, 1 for the separator
				}
				selX++; // separator space
				switch (menuAlign) {
					case 0:
						selX = 0;
						break;
					case 1:
						selX = 0;
						break;
					case 2:
						selX = screenWidth - selX;
						break;
					default:
						selX = (screenWidth - selX) / 2;
				}

				g.setFont(font);
				g.setColor(linkColor);
				g.drawLine(selX, headerHeight, selX, headerHeight + prefHeight);
				for (int i = 0; i < softLabels.size(); i++) {
					String menuStr = (String) softLabels.elementAt(i);
					w = font.stringWidth(menuStr);
					if (currentPageIndex == i) {
						g.setColor(selectedColor);
						g.fillRect(selX + 1, headerHeight, w + 2, prefHeight);
					}
					g.setColor(linkColor);
					g.drawString(menuStr, selX + 2, headerHeight + 1, Graphics.LEFT | Graphics.TOP);
					selX += w + 2 + 1; // space + separator
					g.drawLine(selX, headerHeight, selX, headerHeight + prefHeight);
				}

				headerHeight += prefHeight;
				menuHeight = prefHeight;
			}
		}

		// prepare for content drawing
		updateLayout();

		// The background is tiled only when the slider holds no image (in transition mode the
		// slider image already includes it), and in grid mode only on full redraws.
		Image image = getCurrentImage();

		// tile the background image vertically over the content area
		if (imageSlider.getImage() == null && image != null && (!gridMode || fullRedraw)) {
			int y = headerHeight;
			int left = (canvasWidth - image.getWidth()) / 2;
			int h = image.getHeight();
			// One extra tile covers the remainder: 276 / 100 + 1 gives 3 tiles, covering 300
			// pixels.
			int tiles = contentHeight / image.getHeight() + 1;
			for (int i = 0; i < tiles; i++) {
				g.drawImage(image, left, y, Graphics.LEFT | Graphics.TOP);
				y += h;
			}
		}

		drawOverlay(g);

		// While no page is shown or a load is pending, the status bar shows Loading with the
		// request's progress. Otherwise the soft-key bar shows the menu title on the left and, on
		// the right, cancel while a load runs, back when there is history, or nothing.
		if (currentPage == null || keyHandled || inputActive) {
			int pc = 0;
			if (requestThread != null) {
				pc = requestThread.getProgress();
			}
			if (menuBar != null) {
				DrawUtils.drawDottedLabel(g, font, menuBar.highlightColor, menuBar.textColor, 0, canvasHeight - statusHeight, canvasWidth, statusHeight, "Loading...", pc);
			}
		} else if (menuBar != null && menuBar.enabled && !brand.startsWith("RIM")) {
			int menuBg = menuBar.highlightColor;
			String rightLabel;
			if (HttpLoader.busy) {
				rightLabel = menuBar.labelFor("cancel");
			} else if (pageStack.empty() && historyStack.empty()) {
				rightLabel = "";
			} else {
				rightLabel = menuBar.labelFor("back");
			}
			DrawUtils.drawArrowLabel(g, font, menuBg, menuBar.textColor, 0, canvasHeight - statusHeight, canvasWidth, statusHeight, menuBar.title, rightLabel, false, pointerZone);
		}
	}

	/**
	 * Releases every animation frame for collection. splashImage is left alone, so a frame being
	 * shown can still be drawn.
	 */
	void clearSplash() {
		if (splashImages != null) {
			for (int i = 0; i < splashImages.length; i++) {
				splashImages[i] = null;
			}
			splashImages = null;
			splashAnimated = false;
		}
	}

	/**
	 * Cycles through the frames: with three frames the index goes 0, 1, 2, 0.
	 */
	void nextSplashFrame() {
		++splashIndex;
		if (splashIndex >= splashImages.length)
			splashIndex = 0;
		splashImage = splashImages[splashIndex];
	}

	/**
	 * Draws the splash while it is enabled and has an image. Codes 0 and 1 draw it top-left, 2
	 * top-right and 3 centered; other codes leave only the backdrop. The first call starts the
	 * timer, and later calls end the splash once enough whole seconds have passed.
	 */
	void drawSplash(Graphics g) {
		if (splashSeconds > 0 && splashShowing && splashImage != null) {
			Log.log("splash");
			g.setColor(0x060520);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			switch (imageAlign[0]) {
				case 0:
					g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
					break;
				case 1:
					g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
					break;
				case 2:
					g.drawImage(splashImage, canvasWidth - splashImage.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
					break;
				case 3:
					g.drawImage(splashImage, (canvasWidth - splashImage.getWidth()) / 2, (canvasHeight - splashImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
					break;
				default:
			}
			if (splashAnimated)
				nextSplashFrame();

			if (splashStartTime == Long.MAX_VALUE) {
				splashStartTime = System.currentTimeMillis();
			} else {
				// Whole seconds only: 1999 ms counts as 1.
				long diff = (System.currentTimeMillis() - splashStartTime) / 1000;
				// An animated splash ends only when the frame just drawn was frame 0 (the index
				// has moved on to 1), so it closes on a completed cycle.
				if (diff >= splashSeconds && (!splashAnimated || splashIndex == 1)) {
					splashShowing = false;
					splashImage = null;
					clearSplash();
					System.gc();
				}
			}
		}
	}

	void setGridMode(boolean flag) {
		gridMode = flag;
	}

	void setGridColumns(int columns) {
		PageCanvas.gridColumns = columns;
	}

	/**
	 * Lays the first page out as a grid of image links sized by the first element's unselected
	 * image. Seven elements in 3 columns give (7-1)/3+1 = 3 rows. Each element's bounds are stored
	 * relative to the content area for hit testing. pageHeight is set to the content height so the
	 * grid does not scroll.
	 */
	void drawGridPage(Graphics g) {
		int elementCount = currentPage.elements.size();
		int rows = (elementCount - 1) / gridColumns + 1;
		Element e0 = currentPage.elementAt(0);

		// Only an image-link element (type 6) has a size for the cells; anything else shows an
		// error text and leaves.
		if (e0.type != 6) {
			g.setColor(0xff0000);
			DrawUtils.drawWrappedText(g, font, "Images must be used in the grid menu, not captions.", 3, headerHeight + 3, getWidth());
			return;
		}

		Image img = ((LinkImageHolder) e0.payload).getImage(false);
		int cellWidth = img.getWidth();
		int cellHeight = img.getHeight();

		// 60x50 cells in 3 columns and 3 rows on 240x276 center at left 30 and top 63. If the grid
		// does not fit, the offset becomes 0 and cells are spaced at width / columns, without
		// scaling the images.
		int offsetLeft = (canvasWidth - cellWidth * gridColumns) / 2;
		if (offsetLeft < 0) {
			offsetLeft = 0;
			cellWidth = canvasWidth / gridColumns;
		}
		int offsetTop = (contentHeight - cellHeight * rows) / 2;
		if (offsetTop < 0) {
			offsetTop = 0;
			cellHeight = contentHeight / rows;
		}
		offsetTop += headerHeight;

		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < gridColumns; ++col) {
				int elementIndex = row * gridColumns + col;
				if (elementIndex > elementCount - 1)
					break;
				Element e = currentPage.elementAt(elementIndex);
				e.left = col * cellWidth + offsetLeft;
				e.top = row * cellHeight + offsetTop - headerHeight;
				e.height = cellHeight;
				e.right = e.left + cellWidth;
				if (fullRedraw) {
					highlightedCells[elementIndex] = (elementIndex == focusIndex);
					Image cellImage = ((LinkImageHolder) e.payload).getImage(highlightedCells[elementIndex]);
					if (cellImage != null) {
						g.drawImage(cellImage, col * cellWidth + offsetLeft, row * cellHeight + offsetTop, Graphics.LEFT | Graphics.TOP);
					}
				} else if (elementIndex != focusIndex && highlightedCells[elementIndex]) {
					// focus left this cell
					Image cellImage = ((LinkImageHolder) e.payload).getImage(false);
					if (cellImage != null) {
						g.drawImage(cellImage, col * cellWidth + offsetLeft, row * cellHeight + offsetTop, Graphics.LEFT | Graphics.TOP);
					}
					highlightedCells[elementIndex] = false;
				} else if (elementIndex == focusIndex && !highlightedCells[elementIndex]) {
					// focus moved onto this cell
					Image cellImage = ((LinkImageHolder) e.payload).getImage(true);
					if (cellImage != null) {
						g.drawImage(cellImage, col * cellWidth + offsetLeft, row * cellHeight + offsetTop, Graphics.LEFT | Graphics.TOP);
					}
					highlightedCells[elementIndex] = true;
				}
			}
		}
		currentPage.pageHeight = contentHeight;
		fullRedraw = false;
	}

	/**
	 * Paints the current page clipped to the content area. updateLayout runs first so the scroller
	 * gets the current content height; its speed is saved and put back afterwards unless
	 * transition mode is on. The grid page has its own path; otherwise the page is drawn either
	 * directly or from the slider's image, with the spinner while loading and the scroll bar on
	 * top.
	 */
	void drawLinkPage(Graphics g) {
		updateLayout();
		int speed = scrollController.getSpeed();
		scrollController.setContentSize(contentHeight);
		if (!pageTransition)
			scrollController.setSpeed(speed);
		try {
			g.setClip(0, headerHeight, canvasWidth, contentHeight);

			currentPage.measurePage(smallFont, g.getClipWidth());
			if (gridMode && currentPage == pages.elementAt(0)) {
				drawGridPage(g);
				g.setClip(0, 0, getWidth(), getHeight());
				return;
			}

			if (pageTransition) {
				// The first frame after activation paints the page directly and gives it to the
				// slider; later frames copy the visible region from the slider image.
				if (imageSlider.getImage() == null) {
					currentPage.paintPage(g, 0, headerHeight, false, false, -1, -1);
					ImagePainter.forceRedraw = false;
					imageSlider.setPage(currentPage);

					if (focusIndex == -1) {
						focusFirstLink();
						int origIndex = currentPage.getSelectedIndex();
						if (origIndex != -1) {
							CellRef cr = (CellRef) currentPage.elements.elementAt(origIndex);

							if (cr.cell.owner != null) {
								// Switch off highlight and repaint with image
								currentPage.selectedFlags[origIndex] = false;
								currentPage.repaint(g, headerHeight);

								// Then restore the highlight
								currentPage.selectedFlags[origIndex] = true;
							} else {
								// Just repaint the cell box
								currentPage.paintLink(g, cr.cell, headerHeight, origIndex, true);
							}
						}
					}
				} else {
					g.drawRegion(imageSlider.getImage(), imageSlider.getSrcX(), imageSlider.getSrcY(), imageSlider.getSrcWidth(), imageSlider.getSrcHeight(), 0, 0, headerHeight, Graphics.LEFT | Graphics.TOP);
					if (HttpLoader.busy) {
						drawClock(g, System.currentTimeMillis());
					}
				}
			} else {
				// After a reflow or activation the page is painted once from its origin and the
				// flag is cleared; later frames paint at the current scroll offset.
				if (ImagePainter.forceRedraw) {
					currentPage.paintPage(g, 0, headerHeight, false, false, -1, -1);
					ImagePainter.forceRedraw = false;
				} else {
					currentPage.paintPage(g, 0, currentPage.scrollOffset + headerHeight, true, false, -1, -1);
				}

				if (focusIndex == -1) {
					focusFirstLink();

					int origIndex = currentPage.getSelectedIndex();
					if (origIndex != -1) {
						CellRef cr = (CellRef) currentPage.elements.elementAt(origIndex);
						currentPage.paintLink(g, cr.cell, headerHeight, origIndex, true);
					}
				}

				if (HttpLoader.busy) {
					drawClock(g, System.currentTimeMillis());
				}
			}

			drawScrollBar(g);
			g.setClip(0, 0, getWidth(), getHeight());
		} catch (Exception e) {
			Log.log("paint ex=" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Spinner placed 25 pixels in from the right edge and 25 above the footer, animated from the
	 * timestamp.
	 */
	public void drawClock(Graphics g, long timeStamp) {
		DrawUtils.drawSpinner(g, getWidth() - 25, getHeight() - footerHeight - 25, 15, timeStamp);
	}

	/**
	 * Synchronized with resetState. Early returns run in a fixed order: loading backdrop, splash,
	 * pending or playing video, pending loader, waiting input, open menu, message box, idle frame,
	 * pending reload, and key-driven page load. Only a frame that passes all of them draws the
	 * page. Moving a check changes which overlay wins.
	 */
	public synchronized void drawMainFrame(Graphics g) {
		if (loader == null)
			loader = new LoaderThread(this);

		drawSplash(g);

		// loading screen until the root page has arrived
		if (!loadedFlag && showLoading) {
			drawSplashBackdrop(g);
			return;
		}

		if (splashShowing && splashImage == null)
			splashShowing = false;

		if (splashShowing)
			return;

		// A music or video link chosen by handleLink is started here on the next frame: ".3gp"
		// URLs go to loader request 4, all others to request 3.
		if (videoPending) {
			videoPending = false;
			videoPlaying = true;
			if (menuBar != null) {
				DrawUtils.drawDottedLabel(g, font, menuBar.highlightColor, menuBar.textColor, 0, canvasHeight - statusHeight, canvasWidth, statusHeight, "Buffering...", 0);
			}
			if (loader != null && videoUrl.endsWith(".3gp")) {
				loader.request(4, videoUrl);
			} else {
				loader.request(3, videoUrl);
			}

			return;
		}

		if (videoPlaying) {
			// Progress comes from the video screen when one exists, otherwise from the music
			// player.
			int tick = (videoPlayer != null) ? videoPlayer.getProgress() : musicPlayer.getProgress();
			if (menuBar != null) {
				DrawUtils.drawDottedLabel(g, font, menuBar.highlightColor, menuBar.textColor, 0, canvasHeight - statusHeight, canvasWidth, statusHeight, "Playing...", tick);
			}
			return;
		}

		if (loader != null && loader.pending) {
			int pc = 0;
			if (null != requestThread) {
				pc = requestThread.getProgress();
			}
			if (menuBar != null) {
				DrawUtils.drawDottedLabel(g, font, menuBar.highlightColor, menuBar.textColor, 0, canvasHeight - statusHeight, canvasWidth, statusHeight, "Loading...", pc);
			}
			return;
		}

		if (loader != null && inputActive && !keyHandled) {
			loader.request(1, null);
			return;
		}

		// With commands in use, or with the menu switched off, no status bar is drawn and the
		// content gets its height.
		if (brand.startsWith("RIM") || (menuBar != null && !menuBar.enabled)) {
			statusHeight = 0;
		}

		if (menuOpen && menuBar != null && !brand.startsWith("RIM")) {
			DrawUtils.drawArrowLabel(g, font, menuBar.highlightColor, menuBar.textColor, 0, canvasHeight - statusHeight, canvasWidth, statusHeight, menuBar.labelFor("select"), menuBar.labelFor("cancel"), false, pointerZone);
			menuBar.paint(g);
			if (gridMode)
				fullRedraw = true;
			return;
		}

		// While a message box is up, the page behind it is redrawn once, with a dismiss hint, when
		// reloadPending is set (or on every frame for the thumb-wheel brand). The box is drawn on
		// top every frame.
		if (messageShown && !repaintNeeded) {
			if (brand.startsWith("RIMThumbWheel")) {
				drawFrame(g);
				drawLinkPage(g);
				if (menuBar != null) {
					DrawUtils.drawDottedLabel(g, font, menuBar.highlightColor, menuBar.textColor, 0, canvasHeight - statusHeight, canvasWidth, statusHeight, "Click to dismiss", 0);
				}
				reloadPending = false;
			} else if (reloadPending) {
				drawFrame(g);
				drawLinkPage(g);
				if (menuBar != null) {
					DrawUtils.drawDottedLabel(g, font, menuBar.highlightColor, menuBar.textColor, 0, canvasHeight - statusHeight, canvasWidth, statusHeight, "Click to dismiss", 0);
				}
				reloadPending = false;
			}
			toast.draw(g);
			return;
		}

		if (pageStartTime == 0)
			pageStartTime = System.currentTimeMillis();

		pageStartTime = System.currentTimeMillis();

		// computeFocusScroll steps scrolling and returns 0 only when idle; only then are page
		// height, content height and offset reported as code 2.
		if (currentPage != null && computeFocusScroll() == 0) {
			notifyCallback(2, "", currentPage.getPageHeight(), contentHeight, scrollController.getOffset());
		}
		if (scrollDirty) {
			if (!pageTransition)
				currentPage.repaint(g, headerHeight);
			else if (imageSlider.getImage() != null)
				imageSlider.setActive(false);

			scrollDirty = false;
		}

		if (repaintNeeded)
			redrawFlag = true;

		// Pages with actions get header and footer redrawn every frame, even when the rest of the
		// frame is skipped below.
		if (currentPage != null && currentPage.hasAction)
			drawOverlay(g);

		// Don't overwrite top region if nothing redrawing
		if (!redrawFlag)
			return;

		drawFrame(g);

		// A page change first shows one Loading frame and returns; the next frame then reaches the
		// keyHandled check and asks the loader for request 2.
		if (reloadPending) {
			int pc = 0;
			if (requestThread != null) {
				pc = requestThread.getProgress();
			}
			if (menuBar != null) {
				DrawUtils.drawDottedLabel(g, font, menuBar.highlightColor, menuBar.textColor, 0, canvasHeight - statusHeight, canvasWidth, statusHeight, "Loading...", pc);
			}
			reloadPending = false;
			return;
		}

		if (loader != null && keyHandled) {
			loader.request(2, null);
			return;
		}

		if (currentPage != null) {
			drawLinkPage(g);
		} else {
			int pc = 0;
			if (requestThread != null) {
				pc = requestThread.getProgress();
			}
			if (menuBar != null) {
				DrawUtils.drawDottedLabel(g, font, menuBar.highlightColor, menuBar.textColor, 0, canvasHeight - statusHeight, canvasWidth, statusHeight, "Loading...", pc);
			}
		}

		// Repeats background music while loops remain: each finished play counts the loops down
		// through stopMusicIfPlaying.
		if (soundOn && !musicPlaying && musicLoops > 0) {
			startBgMusic();
		}
		repaintNeeded = false;
	}

	/**
	 * Runs when the root request completes, and only if pages were parsed. It loads menu images
	 * (stopping the app on memory failure), builds commands on the command-using brands, and sizes
	 * the grid highlight array. It then clears the current page and sets inputActive so the next
	 * frames ask the loader to activate the home page or page 0.
	 */
	public void onRequestReady(BackgroundRequest request) {
		if (pages.size() > 0) {
			try {
				loadImages();
			} catch (LoadException le) {
				setRunning(false);
			}
			if (brand.startsWith("RIM")) {

				setSmoothScroll(false);
				// Select and back are removed and added again after the item commands. Items are
				// added from last to first, and the "exit" item gets no command.
				removeCommand(selectCommand);
				removeCommand(backCommand);

				commandMap = new Hashtable();

				Vector items = menuBar.items;
				for (int i = items.size() - 1; i >= 0; --i) {
					MenuItem item = (MenuItem) items.elementAt(i);

					if (!item.getName().equals("exit")) {
						Command c = new Command(item.getLabel(), Command.SCREEN, 1);
						commandMap.put(c, item);
						addCommand(c);
					}
				}
				addCommand(backCommand);
				addCommand(selectCommand);
			}

			if (gridMode) {
				int pageSize = ((Page) pages.elementAt(0)).elements.size();
				highlightedCells = new boolean[pageSize];
			}

			String homepage = TextFilter.getMidletVar("homepage", true);

			if (homepage != null && homepage.length() > 0) {
				// gotoPage may set keyHandled; it is reset so the frame loop asks for request 1
				// through inputActive instead.
				gotoPage(homepage, false, true);
				keyHandled = false;
				reloadPending = false;
				deactivatePage();
				inputActive = true;
			} else {
				currentPageIndex = 0;
				deactivatePage();
				inputActive = true;
			}

			loadedFlag = true;
			resourceLoader = null;
		}
	}

	/**
	 * Draws a message in the status bar.
	 *
	 * @param g
	 * @param text
	 */
	private void drawMessage(Graphics g, String text) {
		DrawUtils.drawDottedLabel(g, font, 0xffffff, 0, 1, canvasHeight - statusHeight, canvasWidth, statusHeight, text, 0);
		outOfMemory = true;
	}

	public void hideNotify() {
		// Cleared so that returning to the screen does not force a redraw until showNotify sets it
		// again.
		repaintNeeded = false;
		MainMidlet.instance.appendLog("statelog", "hideNotify");
		// hidden by its own video screen: not a pause
		if (videoPlayer == null)
			MainMidlet.instance.pauseApp();
	}

	/**
	 * A shutdown requested by a dial link with closeAfter takes effect when the screen returns;
	 * otherwise the app resumes.
	 */
	public void showNotify() {
		repaintNeeded = true;
		MainMidlet.instance.appendLog("statelog", "showNotify");
		if (MainMidlet.shutdownRequested) {
			MainMidlet.instance.shutdown();
		} else {
			MainMidlet.instance.startApp();
		}
	}

	protected void keyRepeated(int keyCode) {
		// softkeys and fire are not repeated
		int keyId = mapKeyCode(keyCode);
		// Any other mapped or unmapped key repeats as a fresh press, so held arrows keep
		// scrolling.
		if (keyId != 5 && keyId != 6 && keyId != 7 && keyId != 4)
			keyPressed(keyCode);
	}

	/**
	 * Coordinates are in page space. Focus moves to the hit link, or to -1 on a miss, and the
	 * candidate follows. An element inside a navigator also becomes that navigator's selection.
	 * Returns true only when the focus changed.
	 */
	boolean focusAtPoint(int mouseX, int mouseY) {
		int selectedLink = currentPage.hitTestAndSelect(mouseX, mouseY);
		if (selectedLink != focusIndex) {
			focusIndex = selectedLink;
			candidateIndex = focusIndex;
			if (focusIndex >= 0) {
				Element e = currentPage.getSelectedElement();
				if (e.navigator != null) {
					e.navigator.selectItem(e);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * A press in the status bar only records which half it hit; release performs the action. With
	 * the menu open the press goes to the menu. Otherwise the link under the finger is focused,
	 * and drag tracking starts only for presses inside the content area.
	 */
	protected void pointerPressed(int Ox, int Oy) {
		Log.log("PointerPressed: " + Ox + " " + Oy);
		restartDrawing();
		pointerZone = -1;

		if (menuBar != null && menuBar.enabled && !brand.startsWith("RIM")) {
			// Software keys active on bottom of screen
			if (Oy >= canvasHeight - statusHeight) {
				// Press momentarily and wait for release
				if (Ox < canvasWidth / 2) {
					pointerZone = 1;
				} else {
					pointerZone = 2;
				}
				return;
			}
		}

		if (menuOpen) {
			menuOpen = menuBar.pointerPressed(Ox, Oy);
			if (!menuOpen) {
				redrawFlag = true;
				fullRedraw = true;
			}
			return;
		}

		if (gridMode && currentPage == pages.elementAt(0)) {
			Log.log("grid");
		}

		// Page y is screen y minus the header minus scrollOffset, which is negative once scrolled:
		// header 31, offset -100 and a tap at 131 give page y 200.
		tapFocused = currentPage != null && focusAtPoint(Ox, Oy - headerHeight - currentPage.scrollOffset);
		if (tapFocused) {
			redrawFlag = true;
			scrollDirty = true;
		}
		if (Oy > headerHeight && Oy < canvasHeight - footerHeight) {
			pointerStartY = Oy;
		}
		pointerTotalDrag = 0;
	}

	/**
	 * dy is positive when the finger moves up, which scrolls the content forward; the scroller
	 * applies the new offset and the page reads it back. Drags of 3 and then 4 pixels add up to 7,
	 * after which the total stops growing.
	 */
	protected void pointerDragged(int Ox, int Oy) {
		if (pointerStartY < 0)
			return;
		int dy = pointerStartY - Oy;
		if (dy != 0) {
			int total = pointerTotalDrag;
			if (total < 0)
				total = -total;
			if (total < 5) {
				pointerTotalDrag += dy;
			}
			restartDrawing();
			if (dy > 0) {
				imageSlider.slideForward(dy);
			} else {
				imageSlider.slideBack(dy);
			}

			if (currentPage != null) {
				scrollController.setOffset(currentPage.scrollOffset - dy);
				currentPage.scrollOffset = scrollController.getOffset();
			}

			pointerDeltaY = dy;
			pointerStartY = Oy;
		}
	}

	/**
	 * A status-bar release runs the left soft key (action 5) only if the press also started on the
	 * left, and the right soft key (action 6) if the press was in the right zone. Otherwise, when
	 * the menu closes it takes the release; else a short tap on the already-focused link selects
	 * it.
	 */
	protected void pointerReleased(int Ox, int Oy) {
		Log.log("PointerReleased: " + Ox + " " + Oy);
		restartDrawing();
		pointerStartY = -1;

		if (menuBar != null && menuBar.enabled && !brand.startsWith("RIM")) {
			// Software keys active on bottom of screen
			if (Oy >= canvasHeight - statusHeight) {
				// Confirm pressed on touch-up
				if (Ox < canvasWidth / 2 && pointerZone == 1) {
					handleKeyAction(5);
				} else if (pointerZone == 2) {
					handleKeyAction(6);
				}
				pointerZone = -1;
				return;
			}
		}
		pointerZone = -1;

		if (menuOpen) {
			menuOpen = menuBar.pointerReleased(Ox, Oy);
			if (!menuOpen) {
				redrawFlag = true;
				fullRedraw = true;
				return;
			}
		}

		// A short tap on the focused link selects it
		if (pointerTotalDrag < 0)
			pointerTotalDrag = -pointerTotalDrag;
		if (currentPage != null) {
			int selectedLink = currentPage.hitTestLinkIndex(Ox, Oy - headerHeight - currentPage.scrollOffset);
			// A press that moved the focus, a drag of 5 pixels or more, or a release off the
			// focused link selects nothing.
			if (!tapFocused && pointerTotalDrag < 5 && selectedLink >= 0 && selectedLink == focusIndex) {
				handleKeyAction(4);
			}
		}
	}

	protected void keyPressed(int keyCode) {
		// Recorded for the idle check in MainMidlet.checkIdle. During playback any key stops it
		// and is consumed.
		MainMidlet.lastActivityTime = System.currentTimeMillis(); // record activity
		if (videoPlaying) {
			stopLinkPageMusic();
			return;
		}

		int keyId = mapKeyCode(keyCode);
		if (keyId < 0)
			return;
		handleKeyAction(keyId);
	}

	protected void keyReleased(int keyCode) {
		int keyId = mapKeyCode(keyCode);
		// Up and down turn deceleration off while held; releasing them in transition mode lets the
		// scroll glide to a stop.
		if ((keyId == 1 || keyId == 0) && pageTransition) {
			scrollController.setDecelerates(true);
		}
	}

	/**
	 * Performs an action as a result of a keyboard press.
	 *
	 * @param keyId
	 */
	public void handleKeyAction(final int keyId) {
		restartDrawing();

		if (!menuOpen && (keyId == 6 || keyId == 7) && historyNav != null && HttpLoader.busy) {
			historyNav.cancel();
			responseQueue.removeAllElements();
			redrawFlag = true;
			fullRedraw = true;
		}

		if (messageShown && keyId != 1 && keyId != 0) {
			messageShown = false;
			redrawFlag = true;
			fullRedraw = true;
			return;
		}

		if (brand.equals("RIM")) {
			lastKey = keyId;
		}

		if (menuOpen) {
			menuOpen = menuBar.handleKey(keyId);
			if (!menuOpen) {
				redrawFlag = true;
				fullRedraw = true;
			}
			return;
		}

		if (currentPage == null)
			return;

		if (gridMode && currentPage == pages.elementAt(0) && !messageShown) {
			moveGridFocus(keyId);
			return;
		}

		Navigator navigator = currentPage.activeSelection;
		// A navigator return of 0 means it moved its own selection, so focus is resynchronised to
		// it and the key is used up.
		if (navigator != null && navigator.handleKey(keyId) == 0) {
			selectFocusedItem(navigator);
			return;
		}

		// On this brand, left and right do nothing; elsewhere left goes back and right opens the
		// focused link.
		if (brand.equals("RIM")) {
			switch (keyId) {
				case 0:
					scrollUp();
					break;
				case 1:
					scrollDown();
					break;
				case 4:
					selectLink();
					break;
				case 5:
					toggleMenu();
					break;
				case 6:
					goBack();
					break;
				case 7:
					goBack();
					break;
				case 8:
					selectLink();
					break;
				default:
					break;
			}
			lastKey = keyId;
		} else {
			switch (keyId) {
				case 0:
					scrollUp();
					break;
				case 1:
					scrollDown();
					break;
				case 2:
					goBack();
					break;
				case 3:
					selectLink();
					break;
				case 4:
					selectLink();
					break;
				case 5:
					toggleMenu();
					break;
				case 6:
					goBack();
					break;
				case 7:
					goBack();
					break;
				case 8:
					selectLink();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Moves grid focus with wrap-around. Leaving the top or bottom wraps the row and shifts the
	 * column; leaving a side wraps the column and shifts the row. Going down from index 4 with 7
	 * items in 3 columns lands past the end and moves to the last item, 6. Going right from 6
	 * passes the end and wraps to 0.
	 */
	void moveGridFocus(int keyId) {
		if (gridMode) {
			boolean moveVertical = false;
			boolean moveHorizontal = false;
			boolean pageForward = false;
			int totalElements = currentPage.elements.size();

			int rows = (totalElements - 1) / gridColumns + 1;

			int row = focusIndex / gridColumns;
			int col = focusIndex % gridColumns;

			switch (keyId) {
				case 0:
					--row;
					moveVertical = true;
					break;
				case 1:
					++row;
					moveVertical = true;
					pageForward = true;
					break;
				case 2:
					--col;
					moveHorizontal = true;
					break;
				case 3:
					++col;
					moveHorizontal = true;
					pageForward = true;
					break;
				case 4:
					selectLink();
					break;
				case 5:
					toggleMenu();
					break;
				case 6:
					goBack();
					break;
				case 7:
					goBack();
					break;
				default:
					break;
			}

			if (moveVertical) {
				if (row < 0) {
					row = rows - 1;
					if (col > 0)
						--col;
					else
						col = gridColumns - 1;
				} else if (row > rows - 1) {
					row = 0;
					if (col < gridColumns - 1)
						++col;
					else
						col = 0;
				} else if (row * gridColumns + col >= totalElements) {
					// jump to the last element
					row = rows - 1;
					col = (totalElements - 1) % gridColumns;
				}
			} else if (moveHorizontal) {
				if (col < 0) {
					col = gridColumns - 1;
					if (row > 0)
						--row;
					else
						row = rows - 1;
				} else if (col > gridColumns - 1) {
					col = 0;
					if (row < rows - 1)
						++row;
					else
						row = 0;
				}
			}

			// A result past the last element goes to 0 when moving forward and to the last element
			// when moving back.
			focusIndex = row * gridColumns + col;
			if (focusIndex >= totalElements) {
				if (pageForward)
					focusIndex = 0;
				else
					focusIndex = totalElements - 1;
			}
			candidateIndex = focusIndex;
			// focusIndex counts elements, so it is converted to the link index that selectLink
			// expects.
			currentPage.selectLink(currentPage.visibleLinkIndex(focusIndex));
		}
	}

	/**
	 * A message box scrolls by one step; otherwise focus and scroll move together. Deceleration
	 * stays off while the key is held.
	 */
	private void scrollDown() {
		if (messageShown) {
			toast.scrollBy(1);
		} else {
			scrollByDirection(1);
		}

		if (pageTransition) {
			scrollController.setDecelerates(false);
		}
	}

	private void scrollUp() {
		if (messageShown) {
			toast.scrollBy(-1);
		} else {
			scrollByDirection(-1);
		}

		if (pageTransition) {
			scrollController.setDecelerates(false);
		}
	}

	/**
	 * Opens the menu only when it has items.
	 */
	private void toggleMenu() {
		if (menuOpen) {
			selectLink();
		} else if (menuBar.hasItems()) {
			menuOpen = true;
		}
	}

	/**
	 * Always cancels loading first. If a load was running, the first back only cancels it
	 * (dropping the history entry a link pushed for it) and returns. Otherwise the top history
	 * entry is shown again after its cached copy is evicted, so it is fetched anew. Without
	 * history it returns through the page indexes saved by "next".
	 */
	private void goBack() {
		Log.log("BACK PRESSED");
		historyNav.cancel();
		responseQueue.removeAllElements();

		if (HttpLoader.busy) {
			if (navState != 2 && navState == 1) {
				historyStack.pop();
			}
			navState = 3;
			HttpLoader.busy = false;
			return;
		}
		navState = 2;
		showCacheData();
		if (!historyStack.empty()) {
			HistoryEntry entry = (HistoryEntry) historyStack.peek();
			evictCachedPage(entry.getUrl());
			showCacheData();
			// Navigating with cachePage false pushes no new entry; activatePage pops this entry
			// when the page it names is shown.
			gotoPage(entry.getUrl(), false, true);
			return;
		}
		// back along the pages that "next" left
		if (!pageStack.empty()) {
			currentPageIndex = ((Integer) pageStack.pop()).intValue();
			reloadPending = true;
			keyHandled = true;
		}
	}

	private void selectLink() {
		Element e = currentPage.getSelectedElement();
		if (e == null)
			return;
		handleLink(e);
	}

	/**
	 * reloadPending makes the next frame redraw the page once behind the box.
	 */
	public void showMessageAction(String message) {
		toast.setText(message);

		messageShown = true;
		redrawFlag = true;
		reloadPending = true;
		restartDrawing();
	}

	/**
	 * Type 0 shows the menu's help text, 1 its message, and 2 a fixed form prompt.
	 */
	public void showErrorMessage(int type) {
		String message = null;
		switch (type) {
			case 0:
				message = menuBar.helpText;
				break;
			case 1:
				message = menuBar.message;
				break;
			case 2:
				message = "Please complete all fields to submit your search.";
				break;
			default:
				message = "Unknown error";
				break;
		}
		showMessageAction(message);
	}

	/**
	 * Runs the action of a menu item.
	 *
	 * @param item
	 */
	public void handleItem(MenuItem item) {
		String action = item.getName();

		if (action.equals("page")) {
			gotoPage(item.getTarget(), true, true);
		} else if (action.equals("next")) {
			if (currentPage != null) {
				pageStack.push(new Integer(currentPageIndex));
			}
			if (pages.size() - 1 > currentPageIndex) {
				++currentPageIndex;
			} else {
				currentPageIndex = 0;
			}

			reloadPending = true;
			keyHandled = true;
		} else if (action.equals("help")) {
			toast.setMode(0);
			showErrorMessage(0);
		} else if (action.equals("about")) {
			toast.setMode(1);
			showErrorMessage(1);
		} else if (action.equals("exit")) {
			MainMidlet.instance.shutdown();
		} else if (action.equals("show_btn")) {
			menuVisible = !menuVisible;
			menuBar.enabled = menuVisible;
			if (menuVisible)
				statusHeight = font.getHeight() + 1;
			repaint();
		} else if (action.equals("sound")) {
			soundOn = !soundOn;
			if (!soundOn) {
				stopMusic();
			}
		}
	}

	/**
	 * Always leaves currentPage null, stopping page music and dynamic-item updates for the old
	 * page first.
	 */
	void deactivatePage() {
		if (currentPage != null) {
			stopPageMusic();
			currentPage.deactivate(true);
			updateThread.cancel();
		}
		currentPage = null;
		System.gc();
	}

	/**
	 * Update the LRU timestamp in the history cache for the specified
	 * <code>url</code>.
	 * @param url
	 * @param time a millisecond timestamp
	 */
	private void updateHistoryTime(String url, long time) {
		if (historyStack.isEmpty())
			return;

		HistoryEntry entry = null;
		for (Enumeration entries = historyStack.elements(); entries.hasMoreElements();) {
			entry = (HistoryEntry) entries.nextElement();
			if (entry.getUrl().equals(url)) {
				entry.setTime(time);
				break;
			}
		}
	}

	/**
	 * Sets the menu height from the first selected button image, or to 11 for a text menu, and
	 * zeroes the status bar when the menu is disabled.
	 */
	void updateHeights() {
		if (topImage != null) {
			topImageHeight = topImage.getHeight();
		}

		if (!menuBar.enabled) {
			statusHeight = 0;
		}

		if (menuVisible && !menuAsFirstPage) {
			if (!textMenu && menuLoaded) {
				if (menuImages[0][1] != null)
					menuHeight = menuImages[0][1].getHeight();
			} else {
				if (textMenu) {
					menuHeight = 11;
				}
			}
		}
	}

	/**
	 * Runs after images arrive and change element sizes. It resets the layout, measures at full
	 * width, clamps scroll bounds, forces a full page paint and gives the slider the current
	 * background.
	 */
	public void performReflow() {
		Log.log("----PERFORMING REFLOW----");
		currentPage.resetAll();
		currentPage.measurePage(smallFont, canvasWidth);
		updateScrollBounds();

		ImagePainter.forceRedraw = true;
		imageSlider.setImage(getCurrentImage());
		imageSlider.reset();
		redrawFlag = true;

		restartDrawing();
	}

	/**
	 * With setPage it takes the page at currentPageIndex; otherwise it uses the one already set by
	 * the caller. It measures and sizes the scroller and slider, sets the initial focus, restarts
	 * updates for dynamic elements and follows an auto-forward. When the shown page matches the
	 * top history entry, that entry is popped so back does not return to the same page.
	 */
	void activatePage(boolean setPage) {
		Log.log("Activating page...");
		// RimThumbWheel hides the back command on the home page
		if (brand.equals("RIMThumbWheel")) {
			if (currentPageIndex == 0)
				removeCommand(backCommand);
			else
				addCommand(backCommand);
		}

		if (setPage) {
			Log.log("Activating page: " + currentPageIndex);
			currentPage = (Page) pages.elementAt(currentPageIndex);
		}

		messageShown = false;

		if (currentPage != null) {
			ImagePainter.forceRedraw = true;
			currentPage.activate();
			currentPage.measurePage(smallFont, canvasWidth);

			updateHeights();
			updateLayout();

			scrollController.setSizes(contentHeight, currentPage.pageHeight);

			imageSlider.setImage(getCurrentImage());
			imageSlider.clear();
			imageSlider.configure(smallFont, canvasWidth, contentHeight, contentHeight / 4);

			updateScrollBounds();

			// The grid menu starts focused on its first cell; other pages start unfocused with
			// candidate 0, so the first move down aims at the first link.
			if (gridMode && currentPageIndex == 0) {
				currentPage.selectLink(0);
				focusIndex = 0;
				candidateIndex = 0;
				fullRedraw = true;
			} else {
				currentPage.selectLink(-1);
				focusIndex = -1;
				candidateIndex = 0;
			}
			pageStartTime = 0;

			menuBar.reset();
			redrawFlag = true;
			restartDrawing();

			updateThread.cancel();
			boolean dyn = false;
			for (int i = 0; i < currentPage.elements.size(); ++i) {
				Element e = currentPage.elementAt(i);
				if (e.isDynamic()) {
					Updatable u = (Updatable) e;
					u.reset();
					updateThread.addItem(u);
					dyn = true;
					Log.log("--adding dynamic item");
				}
			}
			if (dyn) {
				updateThread.signal();
			}

			followAutoForward(currentPage);

			showCacheData();
			// Drop the history entry of the page being shown
			if (!historyStack.empty() && currentPage != null && currentPage.visible) {
				HistoryEntry entry = (HistoryEntry) historyStack.peek();
				Log.log(currentPage.href + " " + currentPage.getStatusText() + " " + entry.getUrl());

				if (currentPage.isPaused()) {
					// The page is identified the same way gotoPage records it: by href for paused
					// pages, otherwise by title, otherwise by index string.
					if (currentPage.href.equals(entry.getUrl())) {
						historyStack.pop();
					}
				} else if ((currentPage.title != null && currentPage.title.length() > 0)) {
					if (currentPage.title.equals(entry.getUrl()))
						historyStack.pop();
				} else if (new Integer(currentPageIndex).toString().equals(entry.getUrl())) {
					historyStack.pop();
				}
			}

			showCacheData();
		}
	}

	/**
	 * Link 0 takes focus only if its position lies inside the focus band at the current offset.
	 */
	void focusFirstLink() {
		// select first link if it is visible
		if (currentPage.linkIndexes.size() > 0) {
			int linkY = currentPage.linkElementAt(0).getPosition();
			if (linkY >= scrollTop - currentPage.scrollOffset && linkY <= scrollBottom - currentPage.scrollOffset) {
				focusIndex = 0;
				currentPage.selectLink(currentPage.visibleLinkIndex(focusIndex));
				if (imageSlider.getImage() != null) {
					imageSlider.setActive(false);
				}
			}
		}
	}

	public void showCacheData() {
		Log.log("---- Showing Cache Data ----");

		Log.log("---- Page Stack ----");
		for (int i = 0; i < pageStack.size(); i++) {
			Log.log(i + ": " + ((Integer) pageStack.elementAt(i)).toString());
		}

		Log.log("---- Alert Cache ----");
		for (Enumeration keys = alertCache.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			Integer alrtId = (Integer) alertCache.get(key);
			Log.log(key + " : " + alrtId);
		}

		Log.log("---- Online History ----");
		for (int i = 0; i < historyStack.size(); i++) {
			Log.log(i + ": " + ((HistoryEntry) historyStack.elementAt(i)).getUrl());
		}

		Log.log("---- Online Cache ----");
		for (Enumeration keys = onlineCache.keys(); keys.hasMoreElements();) {
			Log.log((String) keys.nextElement());
		}
		Log.log("----------------------------");
	}

	/**
	 * The player is created even with sound off; in that case nothing plays and false is returned.
	 */
	public boolean playBackgroundMusic(String url) {
		if (musicPlayer == null) {
			musicPlayer = new MusicPlayer(this);
		}

		if (!soundOn)
			return false;

		return musicPlayer.playResource(url);
	}

	/**
	 * Each stop helper acts only when its own flag says that kind of playback is on.
	 */
	public void stopMusic() {
		if (musicPlayer == null)
			return;

		stopBgMusic();
		stopPageMusic();
		stopLinkPageMusic();
	}

	/**
	 * A missing URL, zero loops or a failed start leaves musicLoops at zero, so drawMainFrame
	 * stops trying to restart it.
	 */
	private boolean startBgMusic() {
		if (musicUrl == null || musicUrl.equals("") || musicLoops <= 0) {
			musicPlaying = false;
		} else {
			musicPlaying = playBackgroundMusic(musicUrl);
		}

		if (!musicPlaying) {
			musicLoops = 0;
		}

		Log.log("startBgMusic " + musicPlaying + " loop " + musicLoops);
		return musicPlaying;
	}

	/**
	 * A page's key holds its media URL. Page music replaces background music, and setting the
	 * loops to zero keeps the background track from restarting.
	 */
	public void startPageMusic() {
		if (currentPage.key == null || currentPage.key.equals("")) {
			pageMusicPlaying = false;
		} else {
			musicLoops = 0;
			stopMusic();
			pageMusicPlaying = playBackgroundMusic(currentPage.key);
			Log.log("startBgPageMusic " + pageMusicPlaying);
		}
	}

	private void stopPageMusic() {
		if (pageMusicPlaying) {
			Log.log("stopBgPageMusic");
			musicPlayer.stopPlayer();

			pageMusicPlaying = false;
		}
	}

	private void stopBgMusic() {
		if (musicPlaying) {
			Log.log("stopBgPageMusic");
			musicPlayer.stopPlayer();

			musicPlaying = false;
		}
	}

	private void stopLinkPageMusic() {
		if (videoPlaying) {
			Log.log("stopLinkPageMusic");
			musicPlayer.stopPlayer();
			videoPlaying = false;
		}
	}

	private String getHeader(String key) {
		return (String) headers.get(key);
	}

	public void setHeader(String key, String value) {
		headers.put(key, value);
	}

	/**
	 * Registers the page under its alias: for example the page at position 2 named "news" gives
	 * "news" -> "2". A locked page's alias maps to its forward URL instead.
	 */
	public void addPageToList(Page page, String cachedUrl) {
		pages.addElement(page);
		if (cachedUrl != null && cachedUrl.length() > 0) {
			if (page.isLocked()) {
				setHeader(cachedUrl, page.getForwardUrl());
			} else {
				setHeader(cachedUrl, new Integer(pages.size() - 1).toString());
			}
		}
	}

	/**
	 * Tries the in-memory page cache first, giving the page the current index and refreshing its
	 * history time, then the file store, whose bytes are parsed again. Returns false when neither
	 * has the URL, so the caller fetches it.
	 */
	public boolean loadCachedPage(String url) {
		Page cachedPage = findCachedPage(url);

		if (cachedPage != null) {
			cachedPage.setPageIndex(currentPageIndex);
			updateHistoryTime(url, System.currentTimeMillis());
		} else {
			byte[] buffer = FileStore.load(url);

			if (buffer != null) {
				cachedPage = parsePage(buffer, url);
			}
		}
		if (cachedPage != null) {
			activatePageCached(cachedPage);
			return true;
		} else
			return false;
	}

	public void gotoPage(String url, boolean cachePage, boolean initiallyPaused) {
		if (url.indexOf("pp://") == 0) {
			if (url.equals("pp://back")) {
				goBack();
				return;
			} else if (url.equals("pp://home")) {
				HistoryEntry entry = null;
				if (!historyStack.empty()) {
					entry = (HistoryEntry) historyStack.firstElement();
					if (entry != null) {
						historyStack.removeAllElements();
						url = entry.getUrl();
					}
					cachePage = false;
				}

				String homepage = TextFilter.getMidletVar("homepage", true);
				if (homepage != null && homepage.length() > 0 && !homepage.toLowerCase().equals("pp://home")) {
					gotoPage(homepage, false, initiallyPaused);
					return;
				}

				if (entry == null || url == null) {
					Page page = (Page) pages.elementAt(0);

					if (page.getForwardUrl() == null)
						return;

					url = page.getForwardUrl();
				}
			} else if (url.equals("pp://refresh")) {
				// The identity chosen here matches the history key, and with paused false an http
				// page is fetched again rather than taken from the cache.
				initiallyPaused = false;
				cachePage = false;
				if (currentPage.isPaused())
					url = currentPage.href;
				else if ((currentPage.title != null && currentPage.title.length() > 0))
					url = currentPage.title;
				else
					url = new Integer(currentPageIndex).toString();
			} else if (url.equals("pp://exit")) {
				MainMidlet.instance.shutdown();
				return;
			} else {
				url = url.substring(5);
			}
		}

		if (currentPage != null && cachePage && currentPage.visible) {
			Log.log(currentPage.href + " " + currentPage.getStatusText() + " " + url);
			// A paused page is recorded by its status text, which parsePage sets to its URL, and
			// only when navigating to a different URL.
			if (currentPage.isPaused()) {
				if (!currentPage.href.equals(url))
					pushHistory(currentPage.getStatusText());
			} else if ((currentPage.title != null && currentPage.title.length() > 0))
				pushHistory(currentPage.title);
			else
				pushHistory(new Integer(currentPageIndex).toString());
		}

		Log.log("gotoPage " + url);
		if (url.indexOf("http://") == 0) {
			// Only paused navigation may come from the cache; otherwise, or on a cache miss, the
			// page is requested.
			if (!initiallyPaused || !loadCachedPage(url)) {
				addPage(url, "get", "");
			}
			return;
		}

		String header = getHeader(url);
		if (header != null) {
			gotoPage(header, false, initiallyPaused);
			return;
		}

		int pageIndex;
		try {
			pageIndex = Integer.parseInt(url);
		} catch (NumberFormatException nfe) {
			// A target that is neither an alias nor a number leaves the index unchanged, reloading
			// the current page.
			pageIndex = currentPageIndex;
		}

		Page page = (Page) pages.elementAt(pageIndex);
		// A locked page is never shown directly; its forward target is followed instead.
		if (page.isLocked()) {
			followAutoForward(page);
			return;
		}
		currentPageIndex = pageIndex;
		reloadPending = true;
		keyHandled = true;
	}

	/**
	 * Acts only on a locked page with a forward URL. Sequence 2 navigates inside the app; sequence
	 * 1 opens the URL outside it with spaces encoded, and shuts down if the player reports that it
	 * must exit.
	 */
	private void followAutoForward(Page page) {
		Log.log("checking auto forward");
		String url = page.getForwardUrl();
		Log.log("forward url " + url);
		if (page.isLocked() && url != null && url.length() > 0) {
			Log.log("FOLLOWING AUTO FORWARD");
			if (page.getSequence() == 2) {
				gotoPage(page.getForwardUrl(), false, true);
				repaint();
			} else if (page.getSequence() == 1) {
				Log.log("WAP FORWARD");
				if (url == null)
					return;
				Log.log(url);
				// encode spaces
				StringBuffer sb = new StringBuffer();
				int i;
				// Each space becomes %20: "a b c" gives "a%20b%20c"; the i > 0 test avoids
				// appending an empty prefix.
				while ((i = url.indexOf(' ')) != -1) {
					if (i > 0)
						sb.append(url.substring(0, i));
					sb.append("%20");
					url = url.substring(i + 1);
				}
				sb.append(url);
				Log.log("Before request");
				if (musicPlayer == null) {
					musicPlayer = new MusicPlayer(this);
				}
				Log.log("Making request");
				if (musicPlayer.openWap(sb.toString())) {
					MainMidlet.instance.shutdown();
				}
			}
		}
	}

	/**
	 * Handles the selected element. Type 7 buttons and type 8 input fields handle themselves.
	 * Other elements run their action; an empty action is stored back as "goto". Music waits for
	 * the next frame; video stops sounds and opens a video screen; wap and dial leave the app or
	 * hide it; goto and relay cancel loads and navigate with history.
	 */
	void handleLink(Element element) {
		if (musicPlayer == null) {
			musicPlayer = new MusicPlayer(this);
		}

		if (element.action == null || element.action.length() == 0) {
			element.action = "goto";
		}

		if (element.type == 7) { // input button
			ImagePainter button = (ImagePainter) element.payload;

			Log.log("handleInput " + button.inputId);
			button.handle(currentPage);

			if (imageSlider.getImage() != null) {
				imageSlider.setActive(true);
			}
			redrawFlag = true;
			return;
		}
		if (element.type == 8) {
			InputField field = (InputField) element.payload;
			field.activate(currentPage);
			if (imageSlider.getImage() != null) {
				currentPage.repaintInput(imageSlider.getImage().getGraphics(), imageSlider.getY(), element, field);
			}
			return;
		}

		Log.log("handleLink " + element.action);
		if (element.action.equals("music")) {
			Log.log("startLinkPageMusic " + videoPlaying);
			videoPending = true;
			videoUrl = element.url;
		} else if (element.action.equals("video")) {
			Log.log("startLinkVideo " + videoPlaying);
			videoUrl = element.url;
			musicLoops = 0;
			stopMusic();
			currentPage.pauseMedia();
			videoPlaying = true;
			// Because videoPlayer is now set, hideNotify does not pause the app when this screen
			// covers the canvas.
			videoPlayer = new VideoScreen(MainMidlet.instance, this, element.url, element.param);
		} else if (element.action.equals("sms")) {
			musicPlayer.sendSms(element.url, element.param);
		} else if (element.action.equals("wap")) {
			if (launching)
				return;
			// The flag ignores the same link chosen again while the platform request is still
			// running.
			launching = true;

			String u = element.url.trim();
			// encode spaces
			StringBuffer sb = new StringBuffer();
			int i;
			while ((i = u.indexOf(' ')) != -1) {
				if (i > 0)
					sb.append(u.substring(0, i));
				sb.append("%20");
				u = u.substring(i + 1);
			}
			sb.append(u);
			boolean mustExit = musicPlayer.openWap(sb.toString());
			// Exits after the request when the link asks for it or the player reports it is
			// needed, except on one brand.
			if ((element.closeAfter || mustExit) && !brand.equals("LG")) {
				MainMidlet.instance.shutdown();
			}
			launching = false;
		} else if (element.action.equals("dial")) {
			if (launching)
				return;
			launching = true;

			String u = element.url.trim();
			// strip spaces from the number
			StringBuffer sb = new StringBuffer();
			int i;
			// Spaces are removed rather than encoded: "12 34" becomes "1234".
			while ((i = u.indexOf(' ')) != -1) {
				if (i > 0)
					sb.append(u.substring(0, i));
				u = u.substring(i + 1);
			}
			sb.append(u);
			// A false dial result (except on one brand) either requests shutdown and pauses, so
			// showNotify exits on return, or just hides the display; anything else shuts down at
			// once.
			if (!musicPlayer.dial(sb.toString()) && !brand.equals("Motorola")) {
				if (element.closeAfter) {
					MainMidlet.shutdownRequested = true;
					MainMidlet.instance.notifyPaused();
				} else {
					MainMidlet.instance.hideDisplay();
				}
			} else {
				MainMidlet.instance.shutdown();
			}
			redrawFlag = true;

			launching = false;
		} else if (element.action.equals("goto") || element.action.equals("relay")) {
			historyNav.cancel();
			responseQueue.removeAllElements();
			navState = 1;
			gotoPage(element.url, true, true);
			redrawFlag = true;
		}
		restartDrawing();
	}

	/**
	 * Runs when a play ends: it counts down one background loop, clears the video flag and starts
	 * a new request for the root URL with this canvas as handler.
	 */
	void stopMusicIfPlaying() {
		Log.log("musicStopped " + musicLoops);
		if (musicPlaying) {
			musicPlaying = false;
			--musicLoops;
		}

		String midletClass = MainMidlet.instance.getAppProperty("MIDlet-1");
		if (null != midletClass) {
			midletClass = midletClass.substring(midletClass.lastIndexOf(',') + 1).trim();
			Log.log("Main Midlet class from JAD file: " + midletClass);
		}

		videoPlaying = false;
		requestThread = new BackgroundRequest(rootUrl, null, this, midletClass);
		requestThread.start();
	}

	/**
	 * Clearing the reference lets the wait loop in resetState finish.
	 */
	public void handle(BackgroundRequest source) {
		requestThread = null;
	}

	/**
	 * Puts this canvas back on screen after the video screen and starts a new root request, as
	 * stopMusicIfPlaying does.
	 */
	void restartVideo() {
		videoPlayer = null;
		Display.getDisplay(MainMidlet.instance).setCurrent(this);

		String midletClass = MainMidlet.instance.getAppProperty("MIDlet-1");
		if (null != midletClass) {
			midletClass = midletClass.substring(midletClass.lastIndexOf(',') + 1).trim();
			Log.log("Main Midlet class from JAD file: " + midletClass);
		}

		videoPlaying = false;
		requestThread = new BackgroundRequest(rootUrl, null, this, midletClass);
		requestThread.start();
	}

	public void stopVideo() {
		if (videoPlayer == null)
			return;
		videoPlayer.stop();
	}

	/**
	 * Sets the focus band. At the top (offset clamped to 0) the band starts at 0 and ends at the
	 * footer when the page fits, otherwise at 80%. When scrolled it runs from 20% to 80%, reaching
	 * the footer once the bottom limit is hit. With 276 pixels of content the middle band is 55 to
	 * 220.
	 */
	void updateScrollBounds() {
		if (currentPage.scrollOffset >= 0) {
			currentPage.scrollOffset = 0;
			scrollTop = 0;
			if (currentPage.pageHeight <= contentHeight) {
				scrollBottom = canvasHeight - footerHeight;
			} else {
				scrollBottom = contentHeight * 80 / 100;
			}
		} else {
			scrollTop = contentHeight * 20 / 100;
			scrollBottom = contentHeight * 80 / 100;
			int lowerLimit;
			if (currentPage.pageHeight < contentHeight) {
				lowerLimit = 0;
			} else {
				lowerLimit = contentHeight - currentPage.pageHeight;
			}

			if (currentPage.scrollOffset <= lowerLimit) {
				scrollBottom = canvasHeight - footerHeight;
			}
		}
	}

	/**
	 * Moves focus or scrolls by one step (direction 1 down, -1 up). Reversing stops the running
	 * motion, and a page without links just scrolls. The next candidate comes from navigator rows
	 * or the next index, clamped to the links. The page scrolls when the candidate is outside the
	 * band, and focus moves only when it is inside. Always returns 0.
	 */
	int scrollByDirection(int direction) {
		if (currentPage == null)
			return 0;

		int inProgress = scrollController.getDirection();
		if ((direction == 1 && inProgress < 0) || (direction == -1 && inProgress > 0)) {
			scrollController.stopMotion();
		}

		updateScrollBounds();

		int scrollY = currentPage.scrollOffset;
		int linkCount = currentPage.linkIndexes.size();
		if (linkCount == 0) {
			scrollController.fling(direction);
			return 0;
		}

		Navigator activeSelection = currentPage.activeSelection;
		Element selBack = null, selFwd = null;

		if (focusIndex >= linkCount) {
			focusIndex = linkCount - 1;
		}

		int focusBaseline = 0;
		if (focusIndex >= 0) {
			focusBaseline = currentPage.linkElementAt(focusIndex).getPosition();
		}

		// A focused link still outside the band in the direction of travel keeps focus; the page
		// scrolls toward it instead.
		if (focusIndex >= 0 && (direction < 0 && focusBaseline < scrollTop - scrollY || direction > 0 && focusBaseline > scrollBottom - scrollY))
			candidateIndex = focusIndex;
		else if (focusIndex >= 0) {
			if (activeSelection != null) {

				if (direction > 0) {
					selFwd = activeSelection.getNextRowItem();
					if (selFwd == null)
						candidateIndex = currentPage.indexOfElement(activeSelection.getLastItem()) + 1;
					else
						candidateIndex = currentPage.indexOfElement(selFwd);
				} else {
					selBack = activeSelection.getPreviousRowItem();
					if (selBack == null) {
						candidateIndex = currentPage.indexOfElement(activeSelection.getFirstItem()) - 1;
						Element candidate = currentPage.linkElementAt(candidateIndex);
						if (candidate != null && candidate.navigator != null) {
							candidateIndex = currentPage.indexOfElement(candidate.navigator.getBottomLeftItem());
						}
					} else
						candidateIndex = currentPage.indexOfElement(selBack);
				}
			} else {
				candidateIndex = focusIndex + direction;
			}
		}

		if (candidateIndex < 0) {
			if (activeSelection != null)
				candidateIndex = currentPage.indexOfElement(activeSelection.getSelected());
			else
				candidateIndex = 0;
		}
		if (candidateIndex > linkCount - 1) {
			if (activeSelection != null)
				candidateIndex = currentPage.indexOfElement(activeSelection.getSelected());
			else
				candidateIndex = linkCount - 1;
		}
		// Entering another navigator lands on its bottom-left item when moving up and on its
		// origin item when moving down.
		if (candidateIndex != focusIndex) {
			// entering another navigator: start at its edge
			Element candidate = currentPage.linkElementAt(candidateIndex);
			if (candidate != null && candidate.navigator != null && currentPage.activeSelection != candidate.navigator) {
				if (direction < 0)
					candidateIndex = currentPage.indexOfElement(candidate.navigator.getBottomLeftItem());
				else
					candidateIndex = currentPage.indexOfElement(candidate.navigator.getOriginItem());
			}
		}

		int linkPageY = 0;
		if (candidateIndex >= 0) {
			linkPageY = currentPage.linkElementAt(candidateIndex).getPosition();
		}

		Log.log("Link Active: " + Integer.toString(focusIndex));
		Log.log("Link Cand: " + Integer.toString(candidateIndex));
		if (candidateIndex >= 0 && linkCount > 0) {
			Log.log("FocusPos: " + Integer.toString(currentPage.linkElementAt(candidateIndex).getPosition()) + " HH: " + headerHeight + " LinkCandPos: " + Integer.toString(linkPageY) + " top: " + scrollTop + "(" + (scrollTop - currentPage.scrollOffset) + ")" + " bottom: " + scrollBottom + "(" + (scrollBottom - currentPage.scrollOffset) + ")" + " scrollP: " + currentPage.scrollOffset);
		}

		// Band test in page coordinates: focus at 300, offset -100 and band bottom 220 give a
		// limit of 320, so a candidate at 400 scrolls the page, and computeFocusScroll moves focus
		// once it comes into view.
		if (linkPageY < scrollTop - currentPage.scrollOffset || linkPageY > scrollBottom - currentPage.scrollOffset
			|| (focusIndex == 0 && currentPage.scrollOffset != 0 && direction < 0)
			|| (focusIndex == linkCount - 1 && direction > 0)) {
			scrollController.fling(direction);
		}

		if (candidateIndex != focusIndex && linkPageY >= scrollTop - currentPage.scrollOffset && linkPageY <= scrollBottom - currentPage.scrollOffset) {
			focusIndex = candidateIndex;
			currentPage.selectLink(currentPage.visibleLinkIndex(focusIndex));
			if (activeSelection != null) {
				if (selBack != null)
					activeSelection.movePrevious();
				else if (selFwd != null)
					activeSelection.moveNext();
			}
			redrawFlag = true;
			scrollDirty = true;
		}

		if (imageSlider.getImage() != null) {
			imageSlider.update();
		}
		return 0;
	}

	/**
	 * Runs once per frame. It stops the thread when nothing moves, loads or waits (pages with
	 * actions only skip the redraw instead). Otherwise it advances the scroller and slider, moves
	 * the candidate toward the direction of travel, focuses it once it enters the band (returning
	 * 1), and drops focus when the focused link leaves the band.
	 */
	int computeFocusScroll() {
		try {
			if (currentPage == null)
				return 0;

			scrollController.setViewSize(currentPage.pageHeight);
			redrawFlag = true;

			// Stop the draw thread once nothing is scrolling, loading or waiting
			if (!scrollController.isMoving() && (!menuAsFirstPage || currentPage != pages.elementAt(0)) && !messageShown
					&& !inputActive && !keyHandled && (currentPage == null || !currentPage.animating)
					&& (loader == null || !loader.pending) && (historyNav == null || !HttpLoader.busy)
					&& responseQueue.size() == 0 && !currentPage.animating) {
				if (currentPage.hasAction) {
					redrawFlag = false;
					return 0;
				}
				drawing = false;
				Log.log("stopping draw thread");
				return 0;
			}
			redrawFlag = true;

			int direction = scrollController.getDirection();
			int previousOffset = scrollController.getOffset();

			scrollController.step();
			currentPage.scrollOffset = scrollController.getOffset();

			if (imageSlider.getImage() != null) {
				imageSlider.setTotalHeight(currentPage.pageHeight);
				imageSlider.setPageHeight(contentHeight);
				if (direction > 0) {
					imageSlider.slideForward(previousOffset - currentPage.scrollOffset);
				} else if (direction < 0) {
					imageSlider.slideBack(previousOffset - currentPage.scrollOffset);
				}
				imageSlider.update();
			}

			updateScrollBounds();

			Navigator activeSelection = currentPage.activeSelection;
			Element selBack = null, selFwd = null;
			int linkCount = currentPage.linkIndexes.size();

			if (candidateIndex < 0)
				candidateIndex = 0;
			else if (linkCount > 0 && candidateIndex >= linkCount)
				candidateIndex = linkCount - 1; // last
			int linkPageY = 0;
			if (candidateIndex >= 0 && linkCount > 0) {
				linkPageY = currentPage.linkElementAt(candidateIndex).getPosition();
			}
			// Scrolling up with the candidate below the band moves the candidate one link back, or
			// one row back inside a navigator.
			if (direction < 0 && linkCount > 0 && candidateIndex > 0 && linkPageY >= scrollBottom - currentPage.scrollOffset) {
				if (activeSelection != null) {
					activeSelection.movePrevious();
					selBack = activeSelection.getPreviousRowItem();
					if (selBack == null)
						candidateIndex = currentPage.indexOfElement(activeSelection.getFirstItem()) - 1;
					else
						candidateIndex = currentPage.indexOfElement(selBack);
				} else {
					--candidateIndex;
				}
			}

			if (direction > 0 && linkCount > 0 && candidateIndex < linkCount - 1 && linkPageY <= scrollTop - currentPage.scrollOffset) {
				if (activeSelection != null) {
					activeSelection.moveNext();
					selFwd = activeSelection.getNextRowItem();
					if (selFwd == null) {
						candidateIndex = currentPage.indexOfElement(activeSelection.getLastItem()) + 1;
						if (candidateIndex >= linkCount) {
							candidateIndex = linkCount - 1;
						}
					} else
						candidateIndex = currentPage.indexOfElement(selFwd);
				} else {
					++candidateIndex;
				}
			}

			Log.log("Link Active: " + Integer.toString(focusIndex));
			Log.log("Link Cand: " + Integer.toString(candidateIndex));

			if (candidateIndex >= 0 && linkCount > 0) {
				linkPageY = currentPage.linkElementAt(candidateIndex).getPosition();
			}

			if (candidateIndex >= 0 && linkCount > 0)
				Log.log("FocusPos: " + Integer.toString(currentPage.linkElementAt(candidateIndex).getPosition()) + " HH: " + headerHeight + " LinkCandPos: " + Integer.toString(linkPageY) + " top: " + scrollTop + "(" + (scrollTop - currentPage.scrollOffset) + ")" + " bottom: " + scrollBottom + "(" + (scrollBottom - currentPage.scrollOffset) + ")" + " scrollP: " + currentPage.scrollOffset);

			if (linkCount > 0 && candidateIndex >= 0 && candidateIndex != focusIndex && linkPageY >= scrollTop - currentPage.scrollOffset && linkPageY <= scrollBottom - currentPage.scrollOffset) {
				if (activeSelection != null) {
					if (candidateIndex > focusIndex)
						activeSelection.moveNext();
					else
						activeSelection.movePrevious();
				}

				focusIndex = candidateIndex;
				currentPage.selectLink(currentPage.visibleLinkIndex(focusIndex));
				if (activeSelection != null) {
					if (selBack != null)
						activeSelection.movePrevious();
					else if (selFwd != null)
						activeSelection.moveNext();
				}
				scrollDirty = true;
				Log.log("New Link Active: " + Integer.toString(focusIndex));
				return 1;
			}

			int focusPageY = 0;
			if (focusIndex >= 0) {
				focusPageY = currentPage.linkElementAt(focusIndex).getPosition();
			}

			// drop the focus once the focused link scrolls out of view
			if (direction != 0 && linkCount > 0 && focusIndex >= 0 && (focusPageY < scrollTop - currentPage.scrollOffset || focusPageY > scrollBottom - currentPage.scrollOffset)) {
				focusIndex = -1;
				currentPage.selectLink(-1);
				scrollDirty = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}

	/**
	 * True when the bit of value 2 is set: 3 gives true, 1 gives false. computeMemoryFlags sets
	 * that bit when no cached page was left to free.
	 */
	public static boolean hasFlag(byte bitSet) {
		if (bitSet == (bitSet | 2)) {
			return true;
		} else
			return false;
	}

	private Page findCachedPage(String url) {

		if (onlineCache.containsKey(url)) {
			return (Page) onlineCache.get(url);
		} else
			return null;
	}

	/**
	 * Shows a page that has already been parsed. Its lock is lifted during activation, so the
	 * auto-forward check inside activatePage does not fire, and put back afterwards. After an
	 * OutOfMemoryError it evicts and retries while cached pages remain, otherwise it stops the
	 * app. A null page leaves nothing shown.
	 */
	private void activatePageCached(Page targetPage) {
		keyHandled = false;
		inputActive = false;
		navState = -1;

		deactivatePage();

		for (;isRunning();) {
			try {
				currentPage = targetPage;
				if (currentPage != null) {
					boolean shouldLock = currentPage.isLocked();
					currentPage.setLocked(false);
					activatePage(false);
					Log.log("post activatePage");
					startPageMusic();
					currentPage.setLocked(shouldLock);
				}
			} catch (OutOfMemoryError oome) {
				if (!hasFlag(computeMemoryFlags())) {
					continue;
				}
				setRunning(false);
			}
			break;
		}
	}

	/**
	 * Both accessors synchronize on the class, so the drawing thread and event threads see the
	 * same value.
	 */
	public static synchronized boolean isRunning() {
		return running;
	}

	public static synchronized void setRunning(boolean running) {
		PageCanvas.running = running;
	}

	/**
	 * Always sets bit 1, and sets bit 2 when the cache was already empty. As a side effect it
	 * evicts the least recently used cached page.
	 */
	public byte computeMemoryFlags() {
		byte flags = 0;

		if (onlineCache.isEmpty()) {
			flags |= 2;
		}
		evictOldestPage();

		return (byte) (flags | 1);
	}

	private void evictCachedPage(String url) {
		if (onlineCache.isEmpty())
			return;

		onlineCache.remove(url);
		System.gc();
	}

	/**
	 * Chooses the history entry with the smallest timestamp, keeping the earlier one on ties, and
	 * removes its page from the cache; a URL not in the cache changes nothing.
	 */
	private void evictOldestPage() {
		if (onlineCache.isEmpty() || historyStack.isEmpty())
			return;

		HistoryEntry[] entries = new HistoryEntry[historyStack.size()];
		historyStack.copyInto(entries);

		HistoryEntry oldestEntry = entries[0];
		for (int i = 1; i < entries.length; i++) {
			if (entries[i].getTime() < oldestEntry.getTime()) {
				oldestEntry = entries[i];
				System.gc();
			}
		}
		onlineCache.remove(oldestEntry.getUrl());
	}

	/**
	 * A page's own background wins unless it is missing or the error placeholder; otherwise the
	 * page-wide background is used.
	 */
	Image getCurrentImage() {
		if (currentPage != null) {
			Image pageImage = currentPage.getBackgroundBitmap();
			if (pageImage != null && pageImage != errorImage)
				return pageImage;
		}

		return backgroundImage;
	}

	/**
	 * Makes the navigator the page's active selection and moves focus to the element it selected.
	 */
	void selectFocusedItem(Navigator selection) {
		currentPage.setActiveSelection(selection);
		focusIndex = currentPage.indexOfElement(selection.getSelected());
		currentPage.selectLink(currentPage.visibleLinkIndex(focusIndex));
		redrawFlag = true;
		scrollDirty = true;
	}
}
