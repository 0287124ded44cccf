/*
 * Tests online pages, caching and error handling against a loopback HttpServer. serve registers a
 * handler per path that counts hits and records the last query, so a test can tell a network fetch
 * from a cache hit. start launches the server, picks a refused port and a denied port, installs a
 * SecurityManager for the denied one, and starts the MIDlet once for the whole class. startHome
 * returns to the home page before each test. The Emu.select indexes refer to the link order in
 * HOME. The tests cover a cancelled load, max-age caching and redirects, persistence across a
 * restart, error pages, image caching and FileStore expiry.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketPermission;
import java.security.Permission;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Online pages and images against an HTTP server on this machine; the JAD's Http-Ports and
 * Rewrite-Rules send the content's made-up hosts to it. The MIDlet starts once for the class
 * (MainMidlet.displayShown and other statics do not survive a second start); each test starts
 * on the home page. The security refusal is the host's own: MicroEmulator's HttpConnection
 * connects through java.net, whose permission check here refuses denied.sample's port.
 */
public class OnlineTest {

	/**
	 * The links are selected by index: 0 Slow, 1 Cached, 2 Moved, 3 Feed, 4 Missing, 5 Refused, 6
	 * Denied, 7 Images, 8 Kept, 9 Loop. --section-- in Cached becomes news, and senduid="yes" adds
	 * the Uid query.
	 */
	static final String HOME = "<data>"
			+ "<menu options=\"Options\" back=\"Back\" cancel=\"Cancel\" color=\"ffffff\" bgcolor=\"000066\"><m action=\"exit\" txt=\"Exit\"/></menu>"
			+ "<set name=\"section\" value=\"news\"/>"
			+ "<page id=\"home\" color=\"000000\" bgcolor=\"ffffff\"><p align=\"left\">Home</p>"
			+ "<a type=\"goto\" href=\"http://content.sample/slow.xml\">Slow</a>"
			+ "<a type=\"goto\" href=\"http://content.sample/--section--/cached.xml\" senduid=\"yes\">Cached</a>"
			+ "<a type=\"goto\" href=\"http://content.sample/moved\">Moved</a>"
			+ "<a type=\"goto\" href=\"1\">Feed</a>"
			+ "<a type=\"goto\" href=\"http://content.sample/missing.xml\">Missing</a>"
			+ "<a type=\"goto\" href=\"http://refused.sample/x.xml\">Refused</a>"
			+ "<a type=\"goto\" href=\"http://denied.sample/x.xml\">Denied</a>"
			+ "<a type=\"goto\" href=\"http://content.sample/images.xml\">Images</a>"
			+ "<a type=\"goto\" href=\"http://content.sample/kept.xml\">Kept</a>"
			+ "<a type=\"goto\" href=\"http://content.sample/loop\">Loop</a>"
			+ "</page>"
			+ "<page id=\"feed\" onlineurl=\"http://content.sample/feed.xml\" onlinetype=\"3p\" senduid=\"yes\"><p>Wait</p></page>"
			+ "<page id=\"httperror\" history=\"no\" color=\"000000\" bgcolor=\"ffffff\"><p>HTTP error</p><a type=\"goto\" href=\"pp://back\">Back</a></page>"
			+ "<page id=\"permissiondenied\" history=\"no\" color=\"000000\" bgcolor=\"ffffff\"><p>Denied</p><a type=\"goto\" href=\"pp://back\">Back</a></page>"
			+ "</data>";

	static HttpServer server;
	static int deniedPort;
	static String[] jad;
	/**
	 * The MIDlet and the server live for the whole class, so counts add up across tests. Each test
	 * therefore serves its own paths.
	 */
	static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
	/**
	 * Holds the last raw query per path. String.valueOf stores the text "null" when a request has
	 * none.
	 */
	static final Map<String, String> queries = new ConcurrentHashMap<String, String>();

	@BeforeClass
	public static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
		int port = server.getAddress().getPort();
		// Nothing listens on refusedPort, so a connect there fails with Connection refused.
		int refusedPort = freePort();
		deniedPort = freePort();
		// Only connect permissions for a name ending in the denied port throw. Every other check
		// passes, and the manager stays installed for the rest of the JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
				if (p instanceof SocketPermission && p.getActions().contains("connect")
						&& p.getName().endsWith(":" + deniedPort))
					throw new SecurityException("connect refused by the security policy");
			}
		});
		// Http-Ports gives each made-up host its port, and Rewrite-Rules sends all three hosts to
		// localhost.
		jad = new String[] { "Http-Ports: content.sample:" + port + ",refused.sample:" + refusedPort + ",denied.sample:" + deniedPort,
				"Rewrite-Rules: content.sample:localhost,refused.sample:localhost,denied.sample:localhost" };
		Emu.start(HOME, jad);
		Emu.started();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Before
	public void startHome() throws Exception {
		// Presses the right soft key up to three times, a second apart, until the home page is
		// back.
		for (int i = 0; i < 3 && Emu.page() != home(); i++) {
			Emu.key(Emu.SOFT_RIGHT);
			Thread.sleep(1000);
		}
		waitForHome();
	}

	static void waitForHome() throws Exception {
		Emu.waitFor("the home page, its first link focused", new Emu.Condition() {
			public boolean holds() throws Exception {
				// The wait also needs the loader idle and the first link focused, so the select
				// indexes count from the top.
				return Emu.page() == home() && !HttpLoader.busy && home().getSelectedElement() == home().linkElementAt(0);
			}
		});
	}

	@Test
	public void onlinePageOpensFromALinkAndBackReturnsHomeOrCancelsTheLoad() throws Exception {
		// An array holds the latch so that the handler sees the new latch made for the second
		// load.
		final CountDownLatch[] gate = { new CountDownLatch(1) };
		serve("/slow.xml", new Reply() {
			public void answer(HttpExchange ex) throws Exception {
				// The handler blocks for up to 10 s, so the spinner and the Cancel footer can be
				// seen while the load is busy.
				gate[0].await(10, TimeUnit.SECONDS);
				send(ex, 200, "max-age=0", "<body id=\"news\" color=\"000000\" bgcolor=\"ffffee\"><p align=\"left\">Online text</p>"
						+ "<img src=\"http://content.sample/green.png\" align=\"left\"/>"
						+ "<a type=\"goto\" href=\"pp://back\">Back</a><a type=\"goto\" href=\"http://content.sample/other.xml\">Other</a></body>");
			}
		});
		serve("/green.png", png(0x00ff00, null));
		Emu.select(0);
		Emu.waitFor("the spinner and Cancel", new Emu.Condition() {
			public boolean holds() throws Exception {
				return HttpLoader.busy && spinnerShown() && footerShows("Cancel");
			}
		});
		assertSame(home(), Emu.page());
		gate[0].countDown();
		Page online = waitForPage("http://content.sample/slow.xml");
		// The page has two links: Back is 0 and Other is 1.
		assertEquals(2, online.linkIndexes.size());
		assertEquals("http://content.sample/other.xml", online.linkElementAt(1).url);
		assertTrue(text(online).contains("Online text"));
		Emu.waitFor("the online image and the page's colours", new Emu.Condition() {
			public boolean holds() {
				return onScreen(0x00ff00) && onScreen(0xffffee) && !HttpLoader.busy;
			}
		});
		Emu.key(Emu.SOFT_RIGHT);
		waitForHome();

		gate[0] = new CountDownLatch(1);
		Emu.select(0);
		Emu.waitFor("the second load", new Emu.Condition() {
			public boolean holds() {
				// A hit count of 2 proves that the second request reached the server before it is
				// cancelled.
				return HttpLoader.busy && hits("/slow.xml") == 2;
			}
		});
		// The right soft key cancels a busy load. After the gate opens and a second passes, the
		// late response must not replace home.
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitFor("the load is cancelled", new Emu.Condition() {
			public boolean holds() throws Exception {
				return !HttpLoader.busy && footerShows("");
			}
		});
		gate[0].countDown();
		Thread.sleep(1000);
		assertSame(home(), Emu.page());
	}

	@Test
	public void maxAgeResponseComesFromTheStoreNextTimeRedirectsAreFollowedAndTheUrlIsFilled() throws Exception {
		serve("/news/cached.xml", doc("max-age=600", "Cached text"));
		String url = "http://content.sample/news/cached.xml?Uid=5550100";
		Emu.select(1);
		Page first = waitForPage(url);
		assertEquals("Uid=5550100", queries.get("/news/cached.xml"));
		// With max-age=600 the response is stored under the full URL. The second visit builds a
		// new Page from the store without a second hit.
		assertNotNull(FileStore.load(url));
		back();
		Emu.select(1);
		Page second = waitForPage(url);
		assertNotSame(first, second);
		assertTrue(text(second).contains("Cached text"));
		assertEquals(1, hits("/news/cached.xml"));

		serve("/moved", new Reply() {
			public void answer(HttpExchange ex) throws Exception {
				ex.getResponseHeaders().set("Location", "http://content.sample/target.xml");
				send(ex, 302, null, "");
			}
		});
		serve("/target.xml", doc("max-age=600", "Target text"));
		back();
		Emu.select(2);
		// The page's status text is the redirect target's URL. /moved is fetched on all three
		// visits, but /target.xml only once.
		assertTrue(text(waitForPage("http://content.sample/target.xml")).contains("Target text"));
		for (int visit = 2; visit <= 3; visit++) {
			back();
			Emu.select(2);
			assertTrue(text(waitForPage("http://content.sample/target.xml")).contains("Target text"));
		}
		assertEquals(3, hits("/moved"));
		assertEquals(1, hits("/target.xml"));
	}

	@Test
	public void aStoredPageIsServedFromTheRecordStoreAfterARestartOfTheSameVersion() throws Exception {
		serve("/kept.xml", doc("max-age=600", "Kept text"));
		Emu.select(8);
		waitForPage("http://content.sample/kept.xml");
		// The restart uses the same HOME and JAD, so the record store survives and the page comes
		// from it with no new hit.
		Emu.restart(HOME, jad);
		Emu.started();
		waitForHome();
		Emu.select(8);
		assertTrue(text(waitForPage("http://content.sample/kept.xml")).contains("Kept text"));
		assertEquals(1, hits("/kept.xml"));
	}

	@Test
	public void lockedPageFetchesItsOnlineUrlWhenOpened() throws Exception {
		serve("/feed.xml", doc(null, "Feed text"));
		// Link 1 opens page index 1, feed, which fetches its onlineurl with the Uid query.
		Emu.select(3);
		assertTrue(text(waitForPage("http://content.sample/feed.xml?Uid=5550100")).contains("Feed text"));
		assertEquals("Uid=5550100", queries.get("/feed.xml"));
	}

	@Test
	public void failedLoadsShowTheErrorPagesWithTheErrorText() throws Exception {
		serve("/missing.xml", new Reply() {
			public void answer(HttpExchange ex) throws Exception {
				send(ex, 404, null, "not here");
			}
		});
		Emu.select(4);
		waitForPage(page("httperror"));
		// A 404 leads to the httperror page, whose text holds the URL and the response code.
		assertTrue(text(page("httperror")).contains("http://content.sample/missing.xml\nResponse code: 404"));
		back();
		Emu.select(5);
		waitForPage(page("httperror"));
		assertTrue(text(page("httperror")).contains("\nRequest URL:\nhttp://refused.sample/x.xml\n\nError message:\nConnection refused"));
		// A connect failure carries its message, and no null is printed in place of a missing
		// code.
		assertFalse(text(page("httperror")).contains("null"));
		back();
		Emu.select(6);
		waitForPage(page("permissiondenied"));
		assertTrue(text(page("httperror")).contains("connect refused by the security policy"));
		serve("/loop", new Reply() {
			public void answer(HttpExchange ex) throws Exception {
				ex.getResponseHeaders().set("Location", "http://content.sample/loop");
				send(ex, 302, null, "");
			}
		});
		back();
		Emu.select(9);
		waitForPage(page("httperror"));
		// A redirect back to itself ends on the error page with the last response code, 302.
		assertTrue(text(page("httperror")).contains("http://content.sample/loop\nResponse code: 302"));
	}

	@Test
	public void onlineImagesAreFetchedCachedAndDrawnAndAFailedOneShowsTheErrorImage() throws Exception {
		serve("/images.xml", new Reply() {
			public void answer(HttpExchange ex) throws Exception {
				send(ex, 200, "max-age=0", "<body id=\"pics\" color=\"000000\" bgcolor=\"ffffff\">"
						+ "<a type=\"goto\" href=\"pp://back\" sel=\"http://content.sample/sel.png\" unsel=\"http://content.sample/unsel.png\" width=\"30\" height=\"20\"/>"
						+ "<img src=\"http://content.sample/blue.png\" align=\"left\"/><img src=\"http://content.sample/broken.png\" align=\"left\"/>"
						+ (hits("/images.xml") > 1 ? "<img src=\"http://content.sample/moved.png\" align=\"left\"/>" : "")
						+ "<a type=\"goto\" href=\"pp://back\">Back</a></body>");
			}
		});
		serve("/blue.png", png(0x0000ff, "max-age=600"));
		serve("/sel.png", png(0xff00ff, "max-age=600"));
		serve("/unsel.png", png(0x00ffff, "max-age=600"));
		serve("/broken.png", new Reply() {
			public void answer(HttpExchange ex) throws Exception {
				send(ex, 404, null, "gone");
			}
		});
		serve("/moved.png", new Reply() {
			public void answer(HttpExchange ex) throws Exception {
				ex.getResponseHeaders().set("Location", "http://content.sample/blue.png");
				send(ex, 302, null, "");
			}
		});
		for (int visit = 1; visit <= 2; visit++) {
			Emu.select(7);
			final Page page = waitForPage("http://content.sample/images.xml");
			Emu.waitFor("the online images and the error image", new Emu.Condition() {
				public boolean holds() {
					return onScreen(0x0000ff) && onScreen(0xff00ff) && onScreen(0xff0000) && !HttpLoader.busy;
				}
			});
			for (int i = 0; i < page.elements.size(); i++) {
				Element e = page.elementAt(i);
				// Elements of type 1 carry an ImageLoader payload. Each holds the shared
				// errorImage exactly when its URL ends in broken.png.
				if (e.type == 1)
					assertEquals(((ImageLoader) e.payload).url, ((ImageLoader) e.payload).url.endsWith("broken.png"),
							((ImageLoader) e.payload).getImage() == PageCanvas.errorImage);
			}
			back();
		}
		// Every image is fetched once over both visits. moved.png redirects to blue.png, which
		// then comes from the store.
		assertEquals(1, hits("/blue.png"));
		assertEquals(1, hits("/sel.png"));
		assertEquals(1, hits("/unsel.png"));
		assertEquals(1, hits("/moved.png"));
		assertNotNull(FileStore.load("http://content.sample/blue.png"));
	}

	@Test
	public void aCancelJustBeforeTheResponseIsReadIsReportedAsCancelled() throws Exception {
		serve("/late.xml", doc(null, "Late"));
		// A separate loader, apart from the canvas's own, is used and waited on until its thread
		// idles for work.
		final HttpLoader loader = new HttpLoader();
		final CacheRecord[] result = { null };
		Emu.waitFor("the loader waits", new Emu.Condition() {
			public boolean holds() {
				return loader.waiting;
			}
		});
		loader.enqueue("http://content.sample/late.xml", "get", "", null, new ProgressListener() {
			public void onProgress(int state) {
				// Cancels once the request is sent, so the result must come back marked cancelled
				// and not as the page.
				if (state == CacheRecord.STATE_SENT)
					loader.cancel();
			}

			public void onResult(CacheRecord record) {
				result[0] = record;
			}
		});
		Emu.waitFor("the result", new Emu.Condition() {
			public boolean holds() {
				return result[0] != null;
			}
		});
		loader.halt();
		assertEquals(CacheRecord.STATUS_CANCELLED, result[0].status);
	}

	@Test
	public void storedContentExpiresAndExpiredEntriesArePurged() throws Exception {
		FileStore fs = FileStore.getInstance("PPFileStore");
		RecordStore rs = (RecordStore) Emu.get(fs, "store");
		byte[] data = { 1, 2, 3 };
		int records = rs.getNumRecords();
		// An entry that has already expired is not kept, so the record count is unchanged.
		fs.put("t:past", System.currentTimeMillis() - 1000, data);
		assertNull(fs.get("t:past"));
		assertEquals(records, rs.getNumRecords());

		fs.put("t:soon", System.currentTimeMillis() + 300, data);
		fs.put("t:later", System.currentTimeMillis() + 60000, data);
		assertArrayEquals(data, fs.get("t:soon"));
		Thread.sleep(400);
		// The expired entry is removed when it is read, leaving records + 1 for t:later.
		assertNull(fs.get("t:soon"));
		assertEquals(records + 1, rs.getNumRecords());

		fs.put("t:soon", System.currentTimeMillis() + 300, data);
		Thread.sleep(400);
		fs.put("t:other", System.currentTimeMillis() + 60000, data);
		// An expired entry is purged when another is put: t:soon goes and t:other comes, so the
		// count stays at records + 2.
		assertEquals(records + 2, rs.getNumRecords());
		assertNull(fs.get("t:soon"));
		assertArrayEquals(data, fs.get("t:later"));
		// An expiry of -1 does not expire.
		fs.put("t:kept", -1, data);
		assertArrayEquals(data, fs.get("t:kept"));

		// After delete, the store is reopened so that later tests find it.
		FileStore.delete();
		assertNull(fs.get("t:later"));
		fs.open();
	}

	static void back() throws Exception {
		Emu.key(Emu.SOFT_RIGHT);
		waitForHome();
	}

	/**
	 * A null cacheControl sends no Cache-Control header.
	 */
	static Reply doc(final String cacheControl, final String text) {
		return new Reply() {
			public void answer(HttpExchange ex) throws Exception {
				send(ex, 200, cacheControl, "<body id=\"doc\" color=\"000000\" bgcolor=\"ffffff\"><p align=\"left\">" + text
						+ "</p><a type=\"goto\" href=\"pp://back\">Back</a></body>");
			}
		};
	}

	interface Reply {
		void answer(HttpExchange ex) throws Exception;
	}

	static void serve(final String path, final Reply reply) {
		server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// The hit is counted before the reply, so a reply that reads hits sees its own
				// request. A failing reply is wrapped in IOException, and the exchange is closed
				// in every case.
				hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
				queries.put(path, String.valueOf(ex.getRequestURI().getRawQuery()));
				try {
					reply.answer(ex);
				} catch (Exception e) {
					throw new IOException(e);
				} finally {
					ex.close();
				}
			}
		});
	}

	/**
	 * Encodes one solid 30 by 20 PNG when the reply is made, and sends the same bytes on every
	 * request.
	 */
	static Reply png(final int rgb, final String cacheControl) throws IOException {
		BufferedImage img = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 30; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		final byte[] bytes = out.toByteArray();
		return new Reply() {
			public void answer(HttpExchange ex) throws Exception {
				send(ex, 200, cacheControl, bytes);
			}
		};
	}

	static void send(HttpExchange ex, int status, String cacheControl, Object body) throws IOException {
		byte[] bytes = body instanceof String ? ((String) body).getBytes("UTF-8") : (byte[]) body;
		if (cacheControl != null)
			ex.getResponseHeaders().set("Cache-Control", cacheControl);
		// With HttpServer, -1 means no body while 0 would mean chunked, so an empty body is sent
		// as -1.
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static int hits(String path) {
		AtomicInteger n = hits.get(path);
		return n == null ? 0 : n.get();
	}

	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	static Page home() {
		// The home page is element 0 of the pages vector.
		return (Page) Emu.canvas().pages.elementAt(0);
	}

	static Page page(String id) throws Exception {
		// headers maps a page id to its index as a string.
		String index = (String) ((java.util.Hashtable) Emu.get(Emu.canvas(), "headers")).get(id);
		return (Page) Emu.canvas().pages.elementAt(Integer.parseInt(index));
	}

	static boolean onScreen(int color) {
		return Emu.shows(color, 0, 0, Emu.current().getWidth(), Emu.current().getHeight());
	}

	static Page waitForPage(final Object urlOrPage) throws Exception {
		Emu.waitFor("page " + urlOrPage, new Emu.Condition() {
			public boolean holds() throws Exception {
				Page p = Emu.page();
				// Matches either the page itself or a page whose status text equals the URL, and
				// waits until no key is being handled.
				return p != null && (p == urlOrPage || urlOrPage.equals(p.getStatusText())) && !Emu.canvas().keyHandled;
			}
		});
		return Emu.page();
	}

	static String text(Page p) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p.elements.size(); i++) {
			Element e = p.elementAt(i);
			if (e != null && e.text != null)
				sb.append(e.text).append('\n');
		}
		return sb.toString();
	}

	static boolean spinnerShown() {
		PageCanvas c = Emu.canvas();
		// Looks for 0x909090 in a 40 by 40 box 5 pixels in from the right edge, just above the
		// footer.
		return Emu.shows(0x909090, c.getWidth() - 45, c.getHeight() - c.footerHeight - 45, 40, 40);
	}

	/** Whether the footer is the one the program draws with this right-hand label. */
	static boolean footerShows(String right) {
		PageCanvas c = Emu.canvas();
		int w = c.getWidth(), h = c.getHeight(), sh = c.statusHeight;
		// Draws the expected footer offscreen with the same call and colours. It then compares the
		// bottom statusHeight rows with the screen pixel by pixel, ignoring alpha. The screen
		// array is read as w by h, row after row.
		Image ref = Image.createImage(w, h);
		DrawUtils.drawArrowLabel(ref.getGraphics(), c.font, c.menuBar.highlightColor, c.menuBar.textColor, 0, h - sh, w, sh,
				c.menuBar.title, right, false, PageCanvas.pointerZone);
		int[] expected = new int[w * sh];
		ref.getRGB(expected, 0, w, 0, h - sh, w, sh);
		int[] screen = Emu.screen();
		for (int i = 0; i < expected.length; i++)
			if ((expected[i] & 0xffffff) != (screen[(h - sh) * w + i] & 0xffffff))
				return false;
		return true;
	}
}
