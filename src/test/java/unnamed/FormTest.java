/*
 * Runs the sample against a local HTTP server that records each request as "METHOD URI BODY", then
 * drives the form page with the emulator helpers and compares what was sent. Each test reopens the
 * form and clears the record, so only its own requests count. The SMS test reads the emulator's
 * list of sent messages instead.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The sample's form page (7): its POST and GET forms and its send-to-friend box. */
public class FormTest {

	/**
	 * The server's thread writes to this list and the test thread reads it, so the list is
	 * synchronized.
	 */
	static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 takes a free port on loopback. The JAD lines below point the content host at this
		// port on localhost, so the form's requests arrive here.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			for (int b; (b = in.read()) != -1;)
				body.write(b);
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
			// answerShown waits for a page titled "answer", so this reply is how the tests know
			// the submit went through.
			byte[] page = "<body id=\"answer\"><p>Received</p></body>".getBytes();
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		server.start();
		Emu.start(null, "Http-Ports: content.sample:" + server.getAddress().getPort(),
				"Rewrite-Rules: content.sample:localhost");
		Emu.started();
	}

	static void open(String id) throws Exception {
		Emu.canvas().gotoPage(id, true, true);
		Emu.canvas().restartDrawing();
		// started() also needs nothing to be loading, so the wait ends only when the new page is
		// fully in place.
		Emu.waitFor("page " + id, () -> Emu.started().title.equals(id));
	}

	static void openForm() throws Exception {
		open("form");
		// The list is cleared after the page opens, so a request made while opening does not
		// count.
		requests.clear();
	}

	static TextBox editor() throws Exception {
		Emu.waitFor("an editor", () -> Emu.current() instanceof TextBox);
		return (TextBox) Emu.current();
	}

	static void type(String text) throws Exception {
		editor().setString(text);
		Emu.command(Command.OK);
		Emu.waitFor("the page", () -> Emu.current() == Emu.canvas());
	}

	static String shownMessage() throws Exception {
		Emu.waitFor("a message box", () -> Emu.canvas().messageShown);
		// toast is private, so its text is read by reflection.
		return (String) Emu.get(Emu.get(Emu.canvas(), "toast"), "text");
	}

	static void answerShown() throws Exception {
		Emu.waitFor("the answer page", () -> Emu.started().title.equals("answer"));
	}

	@Test
	public void postFormSendsTheEditedValuesAndShowsTheAnswer() throws Exception {
		openForm();
		// Link 6 is the submit button. With empty fields it shows a message instead of sending.
		Emu.select(6);
		assertEquals("Please complete all fields to submit your search.", shownMessage());
		Emu.key(Emu.FIRE);
		Emu.select(0);
		type("Bob");
		Emu.select(1);
		// PASSWORD is a flag that can sit beside other constraint bits, so it is masked out.
		assertEquals(TextField.PASSWORD, editor().getConstraints() & TextField.PASSWORD);
		type("1234");
		Emu.select(2);
		Emu.select(3);
		Emu.select(5);
		Emu.waitFor("the options", () -> Emu.current() instanceof javax.microedition.lcdui.List);
		((javax.microedition.lcdui.List) Emu.current()).setSelectedIndex(2, true);
		Emu.display.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, Emu.current());
		Emu.waitFor("the page", () -> Emu.current() == Emu.canvas());
		// Editing fields and choosing options send nothing; only the submit does.
		assertTrue(requests.isEmpty());
		Emu.select(6);
		answerShown();
		assertEquals(Arrays.asList("POST /echo nick=Bob&pin=1234&size=small&colour=blue&from=sample&Uid=5550100"),
				requests);
	}

	@Test
	public void searchFormSendsOnlyItsOwnFieldByGet() throws Exception {
		openForm();
		Emu.select(7);
		type("red boat");
		Emu.select(8);
		answerShown();
		// A GET has no body, so the record ends in a space. The POST form's fields are not sent.
		assertEquals(Arrays.asList("GET /echo?q=red+boat "), requests);
	}

	@Test
	public void sendToFriendSendsKeywordReferenceAndNumberBySms() throws Exception {
		openForm();
		Emu.select(10);
		assertTrue(shownMessage().startsWith("A phone number must be entered"));
		Emu.key(Emu.FIRE);
		Emu.select(9);
		assertEquals(TextField.PHONENUMBER, editor().getConstraints());
		type("+4412345");
		Emu.key(Emu.DOWN); // then a tap on the button's lower edge, below the font's height
		Emu.waitFor("the button in view", () -> Emu.canvas().focusIndex == 10 && !Emu.canvas().scrollController.isMoving());
		Element button = Emu.page().linkElementAt(10);
		// Adding the header height and the scroll offset to the page y gives the screen y.
		Emu.tap(button.left + 10, button.absY + Emu.canvas().headerHeight + Emu.page().scrollOffset
				+ ((InputField) button.payload).getFont().getHeight() + 2);
		assertEquals("SMS sent.", shownMessage());
		assertEquals(Arrays.asList("SMS to 12345: SHARE SAMPLE1 +4412345"), org.microemu.cldc.sms.Connection.sent);
	}
}
