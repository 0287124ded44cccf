/*
 * Plays sound for the canvas and carries out phone actions. playResource picks a MIME type from
 * the file extension, stops any current player and waits until it is marked stopped. It then plays
 * bytes from ResourceCache, or falls back to a class resource stream. playerUpdate clears the
 * player on close and hands every event to a new MusicPlayerThread. In onPlayerEvent, end of media,
 * errors and device loss close the player, and the closed event notifies the canvas. The same
 * object also sends SMS on its own thread, opens browser URLs and dials numbers through
 * platformRequest.
 */
package unnamed;

import com.sellalin.ppb.m2.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class MusicPlayer implements Runnable, PlayerListener {

	private Player player = null;
	private boolean playing = false;
	boolean pending = false;
	String currentTrack;
	private PageCanvas canvas;

	public MusicPlayer(PageCanvas canvas) {
		this.canvas = canvas;
	}

	boolean playResource(String url) {

		Log.log("starting " + url);

		if (player != null) {
			stopPlayer();
			currentTrack = url;
			// Relies on the closed event handled in playerUpdate to clear playing; checks every
			// 200 ms.
			while (playing) {
				Log.log("Stopping player");
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
		}

		// Matching ignores case, so SONG.MID plays as audio/midi; unknown extensions leave the
		// type empty.
		String type = "";
		if (url.toLowerCase().endsWith(".mid") || url.toLowerCase().endsWith(".midi"))
			type = "audio/midi";
		else if (url.toLowerCase().endsWith(".amr"))
			type = "audio/amr";
		else if (url.toLowerCase().endsWith(".wav"))
			type = "audio/x-wav";
		else if (url.toLowerCase().endsWith(".mp3"))
			type = "audio/mpeg";

		byte[] data = null;
		// ResourceCache data is preferred; the url is opened as a class resource stream only when
		// it returns null.
		if ((data = ResourceCache.get(url, (byte) 0)) == null) {
			Log.log("Music no file " + url);
			return playFromStream(url, type);
		}
		else
			return playBytes(data, type);
	}

	/**
	 * @return Progress in percents
	 */
	public int getProgress() {

		// A missing player or a zero or unknown (negative) duration reports 100; otherwise the
		// result is media time over duration as a percentage, e.g. 3 s of 12 s gives 25.
		if (player == null || player.getDuration() <= 0)
			return 100;
		else {
			return (int) (player.getMediaTime() * 100L / player.getDuration());
		}
	}

	/**
	 * Closes without clearing the field; the field is cleared when the closed event reaches
	 * playerUpdate.
	 */
	void stopPlayer() {

		if (player != null) {
			player.close();
		}
	}

	private void releasePlayer() {

		if (player != null) {
			player.close();
			player = null;
		}
	}

	private boolean playFromStream(String url, String type) {

		try {
		player = Manager.createPlayer(getClass().getResourceAsStream(url), type);
		// Realize, listener registration, prefetch and start run in this order, and markPlaying is
		// reached only if start returns, so the returned flag tells whether playback began.
		player.realize();
		player.addPlayerListener(this);
		player.prefetch();
		player.start();
		markPlaying();

		} catch (IOException ioe) {
			releasePlayer();
			Log.log("IOException: " + ioe.getMessage());
			Log.logVerbose("IOException: " + ioe.getMessage());
		} catch (MediaException me) {
			releasePlayer();
			Log.log("MediaException: " + me.getMessage());
			Log.logVerbose("MediaException: " + me.getMessage());
		} catch (SecurityException se) {
			releasePlayer();
			Log.log("SecurityException: " + se.getMessage());
			Log.logVerbose("SecurityException: " + se.getMessage());
		} catch (Exception e) {
			Log.log("Exception: " + e.getMessage());
			Log.logVerbose("Exception: " + e.getMessage());
		}

		return playing;
	}

	private boolean playBytes(byte[] data, String type) {

		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data), type);
			player.realize();
			player.addPlayerListener(this);
			player.prefetch();
			
			player.start();
			markPlaying();

		} catch (IOException ioe) {
			releasePlayer();
			Log.log("IOException: " + ioe.getMessage());
			Log.logVerbose("IOException: " + ioe.getMessage());
		} catch (MediaException me) {
			releasePlayer();
			Log.log("MediaException: " + me.getMessage());
			Log.logVerbose("MediaException: " + me.getMessage());
		} catch (SecurityException se) {
			releasePlayer();
			Log.log("SecurityException: " + se.getMessage());
			Log.logVerbose("SecurityException: " + se.getMessage());
		} catch (Exception e) {
			Log.log("Exception: " + e.getMessage());
			Log.logVerbose("Exception: " + e.getMessage());
		}

		return playing;
	}

	/**
	 * 	Sound driver playerUpdate implementation.
	 *	Spawns separate thread and process actual event 
	 */
	public void playerUpdate(Player sourcePlayer, String event, Object eventData) {
		// Clear player here and now, without
		// waiting for other thread to complete processing.
		if(event == "closed") {
			player = null;
			markStopped();
		}

		// dispatch event in separate thread
		new MusicPlayerThread(this, sourcePlayer, event, eventData).start();
	}

	/**
	 * 	Actual event processing
	 */
	public void onPlayerEvent(Player sourcePlayer, String event, Object eventData) {

		Log.log("Player event=" + event);
		if (event == "endOfMedia") {
			sourcePlayer.close();
		} else if (event == "closed") {
			// playerUpdate cleared it; a player set since then is a newer track's
			if (sourcePlayer == player) {
				player = null;
				markStopped();
			}
			canvas.stopMusicIfPlaying();
		} else if (event == "error") {
			sourcePlayer.close();
		} else if (event == "deviceUnavailable") {
			sourcePlayer.close();
		}
	}

	private void markPlaying() {
		playing = true;
		Log.log("playing started");
	}

	private void markStopped() {
		playing = false;
	}

	private String phone;
	private String text;
	private byte command;

	/**
	 * 	Start separate thread main method
	 * 	@param ph
	 * 	@param txt
	 */
	public void sendSms(String ph, String txt) {
		setCommand((byte) 0);
		setPhone(ph);

		// SMS text is cut to its first 160 characters; phone, text and command hold only the
		// latest request, which run reads.
		if (txt.length() > 160)
			setText(txt.substring(0, 160));
		else
			setText(txt);

		new Thread(this).start();
	}

	boolean sendSmsNow(String phone, String text) {

		MessageConnection conn = null;
		try {
			Log.log("Sending " + text + " to " + phone);
			conn = (MessageConnection) Connector.open("sms://" + phone);
			Log.log("conn opened");
			TextMessage smsMesg = (TextMessage) conn.newMessage("text");
			smsMesg.setPayloadText(text);
			conn.send(smsMesg);
			Thread.yield();

			Log.log("sms send " + "ph=" + phone + " txt=" + text);
			conn.close();

			MainMidlet.instance.canvas.showMessageAction("SMS sent.");
			return true;

		} catch (Exception ex) {
			Log.log("sendSms ex=" + ex.toString());
			try {
				if (conn != null)
					conn.close();
			} catch (IOException e) {
			}
			MainMidlet.instance.canvas.showMessageAction("SMS failed.");
			return false;
		}
	}

	/**
	 * 	Try to open URL in native browser.
	 * 	@param req
	 * 	@return
	 */
	boolean openWap(String req) {

		// On one brand a message box shows the URL first, and the request is still attempted.
		if (PageCanvas.brand.equals("LG"))
			MessageBox.show("This device cannot open browser. URL is: " + req, -1L);

		Log.log("Wap req " + req);

		try {
			return MainMidlet.instance.platformRequest(req);
		} catch (Exception e) {
			Log.log("Wap req ex=" + e.toString());
			return false;
		}
	}

	/**
	 * 	Try to activate native calling service
	 * 	@param req
	 * 	@return
	 */
	boolean dial(String req) {
		// strip white spaces
		req = req.trim();
		// Removes every space, e.g. 12 34 56 becomes 123456.
		StringBuffer sb = new StringBuffer();
		int k;
		while ((k = req.indexOf(' ')) != -1) {
			if (k > 0)
				sb.append(req.substring(0, k));

			req = req.substring(k + 1).trim();
		}
		if (req.length() > 0)
			sb.append(req);
		req = sb.toString();

		Log.log("Dial req " + req);

		// For some brands a message box shows the number before the call request is made.
		if (PageCanvas.brand.equals("Samsung"))
			MessageBox.show("Number: " + req, -1L);
		else if (PageCanvas.brand.equals("LG"))
			MessageBox.show("This device cannot place call. Number is: " + req, -1L);

		try {
			return MainMidlet.instance.platformRequest("tel:" + req);
		} catch (Exception e) {
			Log.log("Dial req ex=" + e.toString());
			Log.logVerbose("Dial req ex=" + e.toString());
			return false;
		}
	}

	/**
	 * Main method for separate thread execution.
	 * Executes last request 
	 */
	public void run() {

		// Only command 0, sending an SMS, is handled; any other value does nothing.
		switch (command) {
			case 0:
				try {
					sendSmsNow(getPhone(), getText());
				} catch (Exception e) {
					Log.log("SMS Exception");
					e.printStackTrace();
				}
				break;
		}
	}

	// =================================================================

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setCommand(byte command) {
		this.command = command;
	}
}
