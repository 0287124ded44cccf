package unnamed;

import com.sellalin.ppb.m2.MainMidlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts MainMidlet in MicroEmulator in this JVM, the way the Headless launcher does,
 * on the sample content or on a pack made from a given index.xml, and drives it with keys and
 * pointer events. Each test class runs in a JVM of its own (surefire reuseForks=false).
 */
public class Emu {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static volatile String lastPlatformRequest;
	public static MainMidlet midlet;
	public static DisplayAccess display;
	static NoUiDisplayComponent displayComponent;

	/** The record stores that the next start keeps, as a phone keeps them between runs (see restart). */
	static RecordStoreManager keptStores;

	static final File CONTENT = new File("src/content");
	static final File TEST_PACK = new File("target/test-classes/res/content.fgxp");

	/** Starts on the sample content with the repository's app.jad. */
	public static MainMidlet start() throws Exception {
		return start(null);
	}

	/**
	 * Starts on a pack of the given index.xml and the sample's images and sounds (null: the
	 * sample itself); each extra pair "Name: value" is added to, or replaces a line of, the JAD ("Name:" drops it).
	 */
	public static MainMidlet start(String indexXml, String... jadLines) throws Exception {
		if (indexXml == null) {
			TEST_PACK.delete();
		} else {
			Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
			entries.put("index.xml", indexXml.getBytes("UTF-8"));
			for (File f : CONTENT.listFiles())
				if (f.isFile() && !f.getName().equals("index.xml"))
					entries.put(f.getName(), Files.readAllBytes(f.toPath()));
			TEST_PACK.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(TEST_PACK);
			out.write(tools.Pack.pack(entries));
			out.close();
		}
		File jad = File.createTempFile("emu", ".jad");
		jad.deleteOnExit();
		List<String> lines = new ArrayList<String>(Files.readAllLines(new File("app.jad").toPath()));
		for (String extra : jadLines) {
			String name = extra.substring(0, extra.indexOf(':') + 1);
			for (int i = lines.size() - 1; i >= 0; i--)
				if (lines.get(i).startsWith(name))
					lines.remove(i);
			if (extra.length() > name.length())
				lines.add(extra);
		}
		Files.write(jad.toPath(), lines);

		final NoUiDisplayComponent dc = displayComponent = new NoUiDisplayComponent();
		EmulatorContext ctx = new EmulatorContext() {
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return dc; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String n) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n);
			}
			public boolean platformRequest(String url) {
				lastPlatformRequest = url;
				return false;
			}
		};
		Common common = new Common(ctx);
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--device",
				"org/microemu/device/default/device.xml", "--appclassloader", "system",
				"com.sellalin.ppb.m2.MainMidlet", "--propertiesjad", jad.getPath()));
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
				false), J2SEDevice.class);
		if (keptStores != null)
			common.setRecordStoreManager(keptStores);
		keptStores = null;
		common.initMIDlet(true);
		midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		return midlet;
	}

	/** Starts again as a phone does after an exit: the record stores stay, the statics of the classes start anew. */
	public static MainMidlet restart(String indexXml, String... jadLines) throws Exception {
		MainMidlet.displayShown = false;
		for (Class<?> c : new Class<?>[] { FieldStore.class, FileStore.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		ImageLoader.store = null;
		keptStores = MIDletBridge.getRecordStoreManager();
		for (String name : keptStores.listRecordStores())
			keptStores.openRecordStore(name, false).closeRecordStore(); // closed when the program ends
		return start(indexXml, jadLines);
	}

	/** Waits for the home page: the canvas shows a page and nothing is loading. */
	public static Page started() throws Exception {
		waitFor("a page is shown", new Condition() {
			public boolean holds() throws Exception {
				return page() != null && display.getCurrent() == canvas() && !canvas().keyHandled && !canvas().inputActive
						&& !canvas().loader.pending;
			}
		});
		return page();
	}

	public static PageCanvas canvas() {
		return midlet.canvas;
	}

	public static Page page() throws Exception {
		return (Page) get(canvas(), "currentPage");
	}

	public static Displayable current() {
		return display.getCurrent();
	}

	/** Presses and releases a key, then lets the draw loop run. */
	public static void key(int code) throws Exception {
		display.keyPressed(code);
		display.keyReleased(code);
		Thread.sleep(300);
	}

	public static void tap(int x, int y) throws Exception {
		display.pointerPressed(x, y);
		display.pointerReleased(x, y);
		Thread.sleep(300);
	}

	/** Moves the focus with Down or Up to link number n (from 0) of the shown page and selects it. */
	public static void select(final int n) throws Exception {
		screen(); // a painted frame focuses the first link in view, before a key moves it on
		waitFor("the focus is on link " + n, () -> {
			if (canvas().focusIndex == n)
				return true;
			key(canvas().focusIndex < n ? DOWN : UP);
			return false;
		});
		key(FIRE);
	}

	/** Chooses the command of the given type (Command.OK, ...) on the shown TextBox, List or Form. */
	public static void command(int type) throws Exception {
		Displayable d = current();
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector<?>) m.invoke(d))
			if (((Command) c).getCommandType() == type) {
				display.commandAction((Command) c, d);
				return;
			}
		throw new AssertionError("no command of type " + type + " on " + d);
	}

	/** The screen as the device shows it. */
	public static int[] screen() {
		Displayable d = display.getCurrent();
		int w = d.getWidth(), h = d.getHeight(); // the first paint may switch to full screen
		Image img = Image.createImage(w, h);
		display.paint(img.getGraphics());
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		return rgb;
	}

	/** Whether the last frame that the program painted by itself has the colour inside the rectangle. */
	public static boolean showed(int color, int x, int y, int w, int h) {
		org.microemu.device.MutableImage img = displayComponent.getDisplayImage();
		int[] rgb = img.getData();
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				if ((rgb[j * img.getWidth() + i] & 0xffffff) == color)
					return true;
		return false;
	}

	/** Whether the screen has a pixel of the colour (0xRRGGBB) inside the rectangle. */
	public static boolean shows(int color, int x, int y, int w, int h) {
		int[] rgb = screen();
		int width = display.getCurrent().getWidth();
		for (int j = y; j < y + h && (j + 1) * width <= rgb.length; j++)
			for (int i = x; i < x + w; i++)
				if ((rgb[j * width + i] & 0xffffff) == color)
					return true;
		return false;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting until " + what);
			Thread.sleep(50);
		}
	}

	/** Reads a field of the object or of its class, private ones too. */
	public static Object get(Object o, String name) throws Exception {
		Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
