package unnamed;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sellalin.ppb.m2.MainMidlet;
import com.sun.net.httpserver.HttpServer;

/** Timed links, alerts and audio clips: dynamic links that the update thread follows when due. */
public class DynamicLinkTest {

	static volatile int seq = 1;

	@BeforeClass
	public static void start() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			byte[] page = ("<body id=\"news\"><alert id=\"news\" type=\"audio\" seq=\"" + seq
					+ "\" target=\"local://tune.mid\"/><p>News</p></body>").getBytes();
			ex.getResponseHeaders().set("Cache-Control", "max-age=0"); // each visit reads the new seq
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		server.start();
		jad = new String[] { "Http-Ports: content.sample:" + server.getAddress().getPort(), "Rewrite-Rules: content.sample:localhost" };
		Emu.start(XML, jad);
		Emu.started();
	}

	static String[] jad;
	static final String XML = "<data><set name=\"go\" value=\"yes\"/><set name=\"stop\" value=\"no\"/><page id=\"p\">"
				+ "<a type=\"goto\" href=\"t\">timed</a><a type=\"goto\" href=\"a\">audio</a>"
				+ "<a type=\"goto\" href=\"http://content.sample/news\">news</a></page>"
				+ "<page id=\"t\"><a type=\"goto\" href=\"x\" refresh=\"1\" condition=\"stop\">never</a>"
				+ "<a type=\"goto\" href=\"y\" refresh=\"2\" condition=\"go\">soon</a></page>"
				+ "<page id=\"a\"><audio clip=\"local://tune.mid\"/></page><page id=\"x\"><p>x</p></page><page id=\"y\"><p>y</p></page></data>";

	static void openPage(int link, String id) throws Exception {
		FormTest.open("p");
		Emu.select(link);
		Emu.waitFor("page " + id, () -> Emu.started().title.equals(id));
	}

	static void playsUntilAKey() throws Exception {
		Emu.waitFor("Playing...", () -> Emu.canvas().videoPlaying && MusicTest.playing());
		Emu.key(Emu.DOWN);
		Emu.waitFor("the end", () -> !Emu.canvas().videoPlaying && MusicTest.player() == null);
	}

	static boolean newsHasAlert(int newSeq) throws Exception {
		seq = newSeq;
		openPage(2, "news");
		for (int i = 0; i < Emu.page().elements.size(); i++)
			if (Emu.page().elementAt(i).isDynamic()) {
				playsUntilAKey();
				return true;
			}
		return false;
	}

	@Test
	public void timedLinkIsFollowedAfterItsSecondsWhenItsConditionAllows() throws Exception {
		openPage(0, "t");
		long shown = System.currentTimeMillis();
		Emu.waitFor("page y", () -> Emu.started().title.equals("y"));
		assertTrue(System.currentTimeMillis() - shown > 1500);
		MainMidlet.startTime = shown = System.currentTimeMillis(); // as if just started: its links wait 5 s
		openPage(0, "t");
		Emu.waitFor("page y", () -> Emu.started().title.equals("y"));
		assertTrue(System.currentTimeMillis() - shown > 5000);
	}

	@Test
	public void destroyEndsTheUpdateThread() throws Exception {
		FormTest.open("p");
		UpdateThread t = Emu.canvas().updateThread;
		Emu.waitFor("the update thread waits", () -> t.waiting);
		MIDletBridge.getMIDletAccess(Emu.midlet).destroyApp(true);
		Emu.waitFor("the update thread ends", () -> !t.isAlive());
		Emu.restart(XML, jad);
		Emu.started();
	}

	@Test
	public void audioClipPlaysWhenThePageOpens() throws Exception {
		openPage(1, "a");
		playsUntilAKey();
	}

	@Test
	public void alertPlaysOncePerNewSeqAndTheRecordStoreRemembersIt() throws Exception {
		assertTrue(newsHasAlert(1));
		assertEquals("1", FieldStore.getInstance("PPFieldStore").getGroupedValue("alert.seq", "news"));
		assertFalse(newsHasAlert(1));
		assertTrue(newsHasAlert(2));
		Emu.canvas().alertCache.clear();
		assertFalse(newsHasAlert(2));
	}
}
