/*
 * Plays video links against a local HTTP server on the loopback address, which Emu.start reaches
 * through the content.sample port and rewrite settings. The server holds every reply for one
 * second so the buffering screen can be seen, records each path in requests, and answers 404 for
 * anything but /clip.3gp. Both tests share one started page and wait on screen state rather than
 * on fixed delays.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Video links, played by the stand-in video player (two seconds long, draws nothing). */
public class VideoTest {

	static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void start() throws Exception {
		byte[] clip = Files.readAllBytes(new File("src/content/online/clip.3gp").toPath());
		// Port 0 lets the system pick a free port; the real one goes into the Http-Ports setting
		// below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			requests.add(ex.getRequestURI().getPath());
			boolean found = ex.getRequestURI().getPath().equals("/clip.3gp");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			// A length of -1 sends the 404 with no body.
			ex.sendResponseHeaders(found ? 200 : 404, found ? clip.length : -1);
			if (found)
				ex.getResponseBody().write(clip);
			ex.close();
		});
		server.start();
		String url = "http://content.sample";
		Emu.start("<data><page id=\"p\"><a type=\"video\" href=\"clip.3gp\">clip</a>"
				+ "<a type=\"video\" href=\"" + url + "/clip.3gp\" attr2=\"dwnload\">download</a>"
				+ "<a type=\"video\" href=\"" + url + "/missing.3gp\" attr2=\"dwnload\">missing</a>"
				+ "<a type=\"video\" href=\"" + url + "/clip.3gp\">stream</a>"
				+ "<a type=\"goto\" href=\"p\" refresh=\"90\">a timed link, due after the test</a></page></data>",
				"Http-Ports: content.sample:" + server.getAddress().getPort(), "Rewrite-Rules: content.sample:localhost");
		Emu.started();
	}

	static VideoScreen playing() throws Exception {
		// Reads the screen's private player field, so the screen counts as playing only once it
		// holds a player in the STARTED state.
		Emu.waitFor("the clip playing", () -> Emu.current() instanceof VideoScreen
				&& Emu.get(Emu.current(), "player") != null
				&& ((Player) Emu.get(Emu.current(), "player")).getState() == Player.STARTED);
		return (VideoScreen) Emu.current();
	}

	static void backOnThePage() throws Exception {
		Emu.waitFor("the page", () -> Emu.current() == Emu.canvas() && Emu.canvas().videoPlayer == null);
	}

	@Test
	public void videoLinkPlaysTheClipAndReturnsAtItsEndOrOnAKey() throws Exception {
		Emu.select(0);
		assertSame(Emu.canvas().videoPlayer, playing());
		// No key is pressed here: the page comes back when the two-second clip ends.
		backOnThePage();
		Emu.select(0);
		playing();
		Emu.key(Emu.FIRE);
		backOnThePage();
		Emu.select(3);
		// Link 3 has no download attribute, so the clip is read from a stream, which must be
		// closed once the page is back.
		InputStream in = playing().stream;
		backOnThePage();
		try {
			in.read();
			fail("the stream is left open");
		} catch (IOException e) {
		}
	}

	@Test
	public void downloadModeBuffersTheClipThenPlaysItAndLeavesWhenItCannot() throws Exception {
		requests.clear();
		Emu.select(1);
		Emu.waitFor("Buffering", () -> Emu.current() instanceof VideoScreen);
		assertNotNull(((VideoScreen) Emu.current()).download);
		assertNotNull(playing().data);
		backOnThePage();
		Emu.select(2);
		// The 404 for the missing clip still returns to the page, and just these two paths reach
		// the server.
		Emu.waitFor("the download", () -> requests.size() == 2);
		backOnThePage();
		assertEquals("[/clip.3gp, /missing.3gp]", requests.toString());
		Emu.select(1);
		Emu.waitFor("Buffering", () -> Emu.current() instanceof VideoScreen);
		VideoScreen left = (VideoScreen) Emu.current();
		BackgroundRequest r = left.download;
		// FIRE comes during the one-second server delay; once the request thread has ended, no
		// player may have been made.
		Emu.key(Emu.FIRE);
		backOnThePage();
		r.join();
		assertNull("played after Back", Emu.get(left, "player"));
	}
}
