/*
 * Runs the application lifecycle and holds shared state for other classes: the single instance,
 * settings, media and memory figures. The constructor records memory baselines, loads default
 * settings, empties the request queues, reads descriptor properties, prepares the file cache and
 * makes sure a key is stored. startApp creates and shows the canvas once, and on later calls
 * either resumes it or shuts down. pauseApp stops media and waits for the request thread, and each
 * lifecycle call is appended to a stored state log.
 */
package com.sellalin.ppb.m2;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BackgroundRequest;
import unnamed.FieldStore;
import unnamed.FileStore;
import unnamed.Log;
import unnamed.PageCanvas;
import unnamed.PageParser;
import unnamed.TextFilter;

public class MainMidlet extends MIDlet {

	public static String contentPath=null;		// content file
	public static String midletName=null;		// name from the MIDlet-1 property
	public static String appVersion=null;
	public static String preferredVideo=null;
	public static String profile;
	public static String configuration;

	public static String baseKey = null; // built in base key
	public static boolean shutdownRequested = false;

	public static boolean displayShown=false;

	public static long memoryMark = 0;
	public static long startTime;
	public static long lastActivityTime;

	public static MainMidlet instance = null;

	public static Hashtable settings;
	public PageCanvas canvas = null;
	
	// memory stats
	public static long startFreeMemory;
	public static long totalMemory;
	public static long peakMemoryUsed=0;
	public static long freeMemory;
	public static long usedMemory;

	public MainMidlet() {

		startTime = System.currentTimeMillis();
		// Used memory is always measured against the free memory recorded here at construction.
		totalMemory = Runtime.getRuntime().totalMemory();
		startFreeMemory = Runtime.getRuntime().freeMemory();

		
		// Set early because initKey reads application properties through this static instance.
		instance = this;
		settings = new Hashtable();
		settings = PageParser.fillDefaults(settings);
		BackgroundRequest.methodQueue = new Vector();
		BackgroundRequest.listenerQueue = new Vector();
		BackgroundRequest.urlQueue = new Vector();
		BackgroundRequest.dataQueue = new Vector();

		// read app properties
		readAppProperties();

		initCache();
		initKey();
	}

	private void readAppProperties() {

		contentPath = "/res/" + "content.fgxp";
		midletName = getAppProperty("MIDlet-1");
		if (null != midletName) {
			// Keeps the text after the last comma, trimmed; for the standard name, icon, class
			// form that is the class part, and with no comma the whole value is kept.
			int ind = midletName.lastIndexOf(',');
			midletName = midletName.substring(ind + 1).trim();
		}
		profile = this.getAppProperty("MicroEdition-Profile");
		configuration = this.getAppProperty("MicroEdition-Configuration");
		preferredVideo = this.getAppProperty("Preferred_Video");

		Log.log(profile + " " + configuration);

	}

	void initCache() {

		FileStore fs = FileStore.getInstance("PPFileStore");

		// reuse the stored cache index only if the app version is unchanged
		appVersion = getAppProperty("MIDlet-Version");
		String oldAppVersion = TextFilter.getMidletVar("version", true, null);

		// A first run or a new MIDlet-Version stores the version and starts an empty cache; only a
		// matching version reuses the saved cacheIndex and the cache.
		if (oldAppVersion == null || !appVersion.equals(oldAppVersion)) {
			TextFilter.setMidletVar("version", appVersion);
			FileStore.delete();
		}
		else {
			// open existing cache
			String cacheIndex = TextFilter.getMidletVar("cacheIndex", true, null);
			if (cacheIndex != null)
				fs.setIndexId(Integer.parseInt(cacheIndex));
		}

		fs.open();
		TextFilter.setMidletVar("cacheIndex", "" + fs.getIndexId());
	}

	private void initKey() {

		baseKey = MainMidlet.instance.getAppProperty("bkey");
		if (baseKey == null)
			baseKey = "";

		String savedKey = TextFilter.getMidletVar("bckey", true, null);
		boolean changeKey = false;
		if (savedKey != null) {
			// With base key ab, a saved key that starts with ab is kept, and any other saved key,
			// a shorter one too, makes a new key.
			changeKey = !savedKey.startsWith(baseKey);
		}

		// append key
		if (savedKey == null || changeKey) {
			// key does not exist, create
			String key = baseKey;
			key += TextFilter.nonce(5);
			Log.log("******" + key);
			FieldStore.getInstance("PPFieldStore").putGroupedValue("midlet.var", "bckey", key);
		}
	}

	public void appendLog(String name, String val) {
		String oldLog = TextFilter.getMidletVar(name, true, null);
		if (oldLog == null)
			oldLog = "";
		// Entries are joined by newlines, so the first write on an empty log stores a newline
		// followed by the value.
		TextFilter.setMidletVar(name, oldLog + "\n" + val);
	}

	public void startApp() {

		appendLog("statelog", "startApp");
	
		// A null canvas means the first start; later calls come from resuming after pauseApp.
		if (canvas == null) {
			canvas = new PageCanvas(true, null);
		} else {
			if (shutdownRequested)
				shutdown();
			else {
				canvas.fullRedraw = true;
				canvas.restartDrawing();
				canvas.updateThread.signal();
			}
		}

		// The static displayShown flag makes setCurrent run only once; after shutdown the canvas
		// is null and nothing is shown.
		if (!displayShown) {
			if (canvas != null) {
				displayShown = true;
				Display.getDisplay(this).setCurrent(canvas);
			}
		}
	}

	protected void destroyApp(boolean unconditional) {

		appendLog("statelog", "destroyApp");
		
		// Assumes startApp has already created the canvas.
		canvas.updateThread.shutdown();
		canvas.historyNav.halt();
		canvas.loader.shutdown();
		canvas = null;
	}

	public void pauseApp() {

		appendLog("statelog", "pauseApp");

		if (canvas != null) {
			canvas.stopMusic();
			canvas.stopVideo();
			canvas.updateThread.pause();
		}

		// wait for background request thread to finish
		while (PageCanvas.requestThread != null && PageCanvas.requestThread.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
			Thread.yield();
		}

		System.gc();
	}

	public void shutdown() {
		appendLog("statelog", "shutdown");
		destroyApp(true);
		notifyDestroyed();
	}

	public void hideDisplay() {
		Display.getDisplay(this).setCurrent(null);
	}

	public String readSetting(String name) {
		return TextFilter.getMidletVar(name, true, null);
	}

	public static InputStream loadResource(String name) {
		InputStream in = null;
		// Returns null when the lookup throws, as well as when the resource is absent.
		try {
			in = instance.getClass().getResourceAsStream(name);
		} catch (Exception e1) {
			Log.log(e1.getMessage());
		}

		return in;
	}

	// called on each frame of the draw loop: takes the memory figures
	public static void checkIdle() {
		memoryLevel();
	}

	public static short memoryLevel() {
		
		freeMemory = Runtime.getRuntime().freeMemory();
		usedMemory = startFreeMemory - freeMemory;
		if (usedMemory > peakMemoryUsed)
			peakMemoryUsed = usedMemory;
		
		// Used memory as a percentage of current free memory, bucketed into levels 1 to 5: 300 KB
		// used with 200 KB free gives 150, which is level 4.
		long usedPercent = 100 * usedMemory / freeMemory;
		if (usedPercent > 200) {
			return 5;
		}
		if (usedPercent > 100) {
			return 4;
		}
		if (usedPercent > 50) {
			return 3;
		}
		if (usedPercent > 25) {
			return 2;
		}
		return 1;
	}
}
