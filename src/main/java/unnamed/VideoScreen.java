/*
 * A full-screen canvas that plays a 3GPP clip through the MIDP media API and hands control back
 * through pageCanvas.restartVideo. The constructor calls start, which shows this canvas and either
 * downloads an http source in the background when mode is "dwnload" or plays at once. play builds
 * a Player from a network stream, the downloaded bytes or a cached resource, realizes it and
 * centres its video on the canvas. Player events come in on the media thread and are queued with
 * callSerially to onPlayerEvent, which closes the player at the end and calls restartVideo once it
 * reports closed.
 */
package unnamed;

import com.sellalin.ppb.m2.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

class VideoScreen extends Canvas implements PlayerListener, ParseCallback {

	// container parent object
	private final MainMidlet midlet;

	// original page canvas
	private PageCanvas pageCanvas;

	// loaded in the separate thread if HTTP based
	byte[] data;

	// background request
	BackgroundRequest download;
	
	// playback paused/stopped
	boolean finished;
	/**
	 * Set by stop when no player exists yet; play and keyPressed check it later.
	 */
	boolean stopRequested;

	// video url
	private final String source;

	// playback mode is download/stream
    private String mode;

	/**
	 * Null until play creates it, and again after release or a CLOSED event.
	 */
	private Player player;

	private boolean started = false;

	/**
	 * Non-empty after play fails; paint shows it as wrapped text.
	 */
	private String errorText = "";

	void showError(String text) {
		Alert alert = new Alert("MMT:", text, null, AlertType.ERROR);
		Display display = Display.getDisplay(midlet);
		Displayable cur = display.getCurrent();

		// The alert goes over the current screen and is skipped while an alert is already showing,
		// so errors do not stack.
		if (!(cur instanceof Alert))
			display.setCurrent(alert, cur);
	}

	// These will be used in streaming mode
	InputStream stream;
	InputConnection connection;

	VideoScreen(MainMidlet parent, PageCanvas canvas, String src, String strm) {
		midlet = parent;
		pageCanvas = canvas;
		mode = strm;
		source = src;
		data = null;
		finished = false;
		stopRequested = false;
		start();
	}

	public void start() {
		Display.getDisplay(MainMidlet.instance).setCurrent(this);

		if (started)
			started = false;

		Log.log("stream=" + mode);

		// Only http sources in "dwnload" mode are fetched in the background, with handle resuming
		// play when the bytes arrive; rtsp, rtp and http in other modes go straight to play.
		if (source.startsWith("http://") && mode.equals("dwnload")) {
			download = new BackgroundRequest(source, "", this);
			download.start();
		} else {
			play();
		}
	}

	public void paint(Graphics g) {
		setFullScreenMode(true);
		int cw = getWidth();
		int ch = getHeight();
		int statusHeight = MainMidlet.instance.canvas.statusHeight;
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(16777215);
		// Once data is set only the black fill is drawn; before that paint adds any error text and
		// either a Buffering bar from the download's progress or a Back label.
		if (data != null)
			return;

			
			if(errorText.length() > 0)
				DrawUtils.drawWrappedText(g, pageCanvas.smallFont, errorText, 1, 1,
						cw);

			if (download != null) {
				int p = download.getProgress();				
				DrawUtils.drawDottedLabel(g, pageCanvas.font,
						16777215,
						0, 0,
						(ch - statusHeight),
						cw, statusHeight, "Buffering", p);
			} else {
				DrawUtils.drawArrowLabel(g, pageCanvas.font,
						16777215,
						0, 0, ch - statusHeight, cw, statusHeight, "",
						"Back", false, PageCanvas.pointerZone);
			}

	}

	public void handle(BackgroundRequest r) {
		// got data
		download = null;
		
		// exit video screen
		if(r.status == 0 && !finished)
			pageCanvas.restartVideo();
		
		data = r.getData();
		if (data != null && !finished)
			play();
	}

	public void keyPressed(int code) {
		// Any key other than the one mapped to 7 ends the screen: after an earlier stop request it
		// only calls stop again, otherwise it marks the screen finished, releases the player and
		// streams and calls restartVideo.
		if (PageCanvas.mapKeyCode(code) != 7) {
			if (stopRequested)
				stop();
			else{
				finished = true;
				release();
				pageCanvas.restartVideo();
			}
		}
	}

	void stop() {
		Log.log("video stop()");
		// Closing the player raises a CLOSED event that onPlayerEvent turns into release and
		// restartVideo; without a player the request is only recorded for play to honour.
		if (this.player != null) {
			player.close();
		} else
			stopRequested = true;
	}

	private void play() {
		Log.log("Video.play()");

		// A stop requested while downloading skips playback entirely.
		if(stopRequested) {
			pageCanvas.restartVideo();
			return;
		}
		
		if (source == null) {
			showError("No video file specified");			
			return;
		}

		try {
			// common for streaming and progressive
			Log.log("VC Play 0 " + source);

			// Without downloaded data, rtsp, rtp and http sources are opened as streams; http URLs
			// first pass through TextFilter and the loader's port and rewrite rules.
			if (data == null && (source.startsWith("rtsp://") || source.startsWith("rtp://")
					|| source.startsWith("http://"))) {

				HttpLoader http = pageCanvas.historyNav;
				connection = (InputConnection) Connector.open(source.startsWith("http://")
						? http.applyRewriteRules(http.applyPort(TextFilter.filterText(source))) : source);
				stream = connection.openInputStream();

				player = Manager.createPlayer(stream, "video/3gpp");

			} else {
				// Otherwise the bytes come from the finished download or, for other sources, from
				// ResourceCache.
				byte[] clip = (data != null) ? data : ResourceCache.get(source, (byte) 0);
				if (clip == null)
					Log.log("data is null");

				player = Manager.createPlayer(new ByteArrayInputStream(clip),
						"video/3gpp");

				if (player == null)
					Log.log("player is null");
			}
			Log.log("VC Play 1 " + source + " " + player);
			Log.log("VC Play 2 " + source);

			player.addPlayerListener(this);
			// The player must be realized before getControl, since its controls are available only
			// after realization.
			player.realize();

			VideoControl videoControl = (VideoControl) player
					.getControl("VideoControl");
			
			if (videoControl == null) {
				showError("VideoControl not supported");				
			} else {
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
						this);

				int cw = getWidth();
				int ch = getHeight();

				int vw = videoControl.getDisplayWidth();
				int vh = videoControl.getDisplayHeight();

				// The video is centred: a 176x144 clip on a 240x320 canvas is placed at (32, 88).
				videoControl.setDisplayLocation((cw - vw) / 2, (ch - vh) / 2);
				videoControl.setVisible(true);

				player.start();
			}

		} catch (IOException ex) {
			// Each failure releases the player and streams and stores a message for paint, its
			// prefix naming the kind of exception.
			release();
			errorText = "IOE: " + ex.getMessage();
			Log.log("VC Play ex " + ex.toString());
			repaint();
		} catch (MediaException ex) {
			release();
			errorText = "ME: " + ex.getMessage();
			Log.log("VC Play mex " + ex.toString());
			repaint();
		} catch (SecurityException ex) {
			release();
			errorText = "SE: " + ex.getMessage();
			Log.log("VC Play se " + ex.toString());
			repaint();
		} catch (IllegalArgumentException ex) {
			release();
			errorText = "IAE: " + ex.getMessage();
			Log.log("VC Play iae " + ex.toString());
			repaint();
		} catch (Exception ex) {
			release();
			errorText = "E: " + ex.getMessage();
			Log.log("VC Play ex " + ex.toString());
			repaint();
		}

	}

	private void release() {

		// The player is closed before its input stream and connection, and errors while closing
		// those are ignored.
		if (player != null) {
			player.close();
			player = null;
		}
		try {
			if (stream != null)
				stream.close();
			if (connection != null)
				connection.close();
		} catch (IOException e) {
		}
	}

	// forwards the event to the UI thread
	public void playerUpdate(Player p, String event, Object eventData) {

		Log.log("VC:playerUpdate ev=" + event);

		// Events are wrapped in a PlayerThread and run later on the display thread.
		Display.getDisplay(midlet).callSerially(
				new PlayerThread(this, p, event, eventData));

	}

	// UI thread
	public void onPlayerEvent(Player p, String ev, Object ob) {

		Log.log("VC:ev=" + ev);

		repaint();

		// Events are compared by reference to the PlayerListener constants; end of media and stop
		// both close the player, which leads to the CLOSED branch.
		if (ev == PlayerListener.END_OF_MEDIA) // on complete
			p.close();
		else if (ev == PlayerListener.CLOSED) { // player was closed
			// player is cleared before release so that release does not close it a second time,
			// while the stream and connection are still closed.
			player = null;
			release();
			pageCanvas.restartVideo();
		} else if (ev == PlayerListener.STOPPED)
			p.close();

	}

	// gets progress in percent
	public int getProgress() {

		// no player yet while the clip downloads, or an unknown (negative) or zero duration
		if (player == null || player.getDuration() <= 0)
			return 0;
		// Media time and duration are both in microseconds, so 3 seconds into a 12 second clip
		// gives 25 percent.
		long position = player.getMediaTime();

		return (int) (position * 100 / player.getDuration());
	}

}
