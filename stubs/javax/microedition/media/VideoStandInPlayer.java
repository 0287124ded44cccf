/*
 * Stand-in for a JSR-135 video player, which MicroEmulator 2.0.4 lacks. It reads the clip's
 * bytes but draws nothing: start "plays" for DURATION on a thread of its own, advancing the media
 * time, then posts END_OF_MEDIA; stop posts STOPPED and close posts CLOSED. It plays once from the
 * start: loop counts and media times that are set are not kept.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

class VideoStandInPlayer implements Player, VideoControl, Runnable {

	static final long DURATION = 2000000; // microseconds

	static final int WIDTH = 176, HEIGHT = 144;

	private final Vector listeners = new Vector();

	private int state = UNREALIZED;

	private long mediaTime; // microseconds, while not STARTED

	private long startedAt; // System.currentTimeMillis() when playback started

	private Thread playing; // the playback thread while STARTED

	VideoStandInPlayer(InputStream in) throws IOException, MediaException {
		if (in == null)
			throw new IllegalArgumentException("no stream");
		byte[] buf = new byte[4096];
		int size = 0;
		for (int n; (n = in.read(buf)) != -1;)
			size += n;
		if (size == 0)
			throw new MediaException("empty video clip");
	}

	public synchronized void realize() throws MediaException {
		check();
		if (state == UNREALIZED)
			state = REALIZED;
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED)
			state = PREFETCHED;
	}

	public void start() throws MediaException {
		synchronized (this) {
			prefetch();
			if (state == STARTED)
				return;
			state = STARTED;
			startedAt = System.currentTimeMillis();
			playing = new Thread(this);
			playing.setDaemon(true);
			playing.start();
		}
		post(PlayerListener.STARTED, new Long(0));
	}

	// the playback thread: waits out the clip unless it is stopped or closed first
	public void run() {
		synchronized (this) {
			long left;
			while (playing == Thread.currentThread() && (left = (DURATION - getMediaTime()) / 1000) > 0) {
				try {
					wait(left + 1);
				} catch (InterruptedException e) {
				}
			}
			if (playing != Thread.currentThread())
				return;
			playing = null;
			mediaTime = DURATION;
			state = PREFETCHED;
		}
		post(PlayerListener.END_OF_MEDIA, new Long(DURATION));
	}

	public void stop() throws MediaException {
		synchronized (this) {
			check();
			if (state != STARTED)
				return;
			mediaTime = getMediaTime();
			state = PREFETCHED;
			playing = null;
			notifyAll();
		}
		post(PlayerListener.STOPPED, new Long(mediaTime));
	}

	public void deallocate() {
		try {
			stop();
		} catch (MediaException e) {
		}
		synchronized (this) {
			if (state == PREFETCHED)
				state = REALIZED;
		}
	}

	public void close() {
		synchronized (this) {
			if (state == CLOSED)
				return;
			state = CLOSED;
			playing = null;
			notifyAll();
		}
		MIDletBridge.removeMediaPlayer(this);
		post(PlayerListener.CLOSED, null);
	}

	public long setMediaTime(long now) throws MediaException {
		return getMediaTime();
	}

	public synchronized long getMediaTime() {
		check();
		if (state != STARTED)
			return mediaTime;
		return Math.min((System.currentTimeMillis() - startedAt) * 1000, DURATION);
	}

	public synchronized int getState() {
		return state;
	}

	public long getDuration() {
		check();
		return DURATION;
	}

	public String getContentType() {
		check();
		return "video/3gpp";
	}

	public void setLoopCount(int count) {
		check();
	}

	public void addPlayerListener(PlayerListener l) {
		check();
		if (l != null && !listeners.contains(l))
			listeners.addElement(l);
	}

	public void removePlayerListener(PlayerListener l) {
		check();
		listeners.removeElement(l);
	}

	public Control[] getControls() {
		checkRealized();
		return new Control[] { this };
	}

	public Control getControl(String type) {
		checkRealized();
		if (type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl"))
			return this;
		return null;
	}

	// VideoControl: nothing is drawn, so location and visibility are only accepted
	public Object initDisplayMode(int mode, Object arg) {
		if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas))
			throw new IllegalArgumentException("only USE_DIRECT_VIDEO on a Canvas");
		return null;
	}

	public int getDisplayWidth() {
		return WIDTH;
	}

	public int getDisplayHeight() {
		return HEIGHT;
	}

	public void setDisplayLocation(int x, int y) {
	}

	public void setVisible(boolean visible) {
	}

	private void check() {
		if (state == CLOSED)
			throw new IllegalStateException("closed");
	}

	private void checkRealized() {
		check();
		if (state == UNREALIZED)
			throw new IllegalStateException("unrealized");
	}

	// hands the event to the listeners, from the thread that changed the state
	private void post(String event, Object data) {
		PlayerListener[] ls;
		synchronized (listeners) {
			ls = new PlayerListener[listeners.size()];
			listeners.copyInto(ls);
		}
		for (int i = 0; i < ls.length; i++)
			ls[i].playerUpdate(this, event, data);
	}
}
