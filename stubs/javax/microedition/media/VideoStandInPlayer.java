/*
 * Stand-in for a JSR-135 video player, which MicroEmulator 2.0.4 lacks. It reads the clip's
 * bytes but draws nothing: start "plays" on its own thread for a fixed DURATION, advancing the
 * media time, then posts END_OF_MEDIA. States and events follow JSR-135; events are queued as the
 * state changes and handed to the listeners' playerUpdate in that order, from the thread that
 * made the change, as the host's own players call it straight from their threads.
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

	private final Vector events = new Vector(); // {event, data} pairs not yet delivered

	private final Object delivering = new Object();

	private int state = UNREALIZED;

	private int loopCount = 1, passes;

	private long mediaTime; // microseconds, as of startedAt while STARTED

	private long startedAt; // System.currentTimeMillis() when playback last (re)started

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
			if (mediaTime >= DURATION)
				mediaTime = 0;
			state = STARTED;
			startedAt = System.currentTimeMillis();
			playing = new Thread(this);
			playing.setDaemon(true);
			playing.start();
			post(PlayerListener.STARTED, new Long(mediaTime));
		}
		deliver();
	}

	public void stop() throws MediaException {
		synchronized (this) {
			check();
			if (state == STARTED)
				halt();
		}
		deliver();
	}

	// stops playback with the player locked; the caller delivers STOPPED once unlocked
	private void halt() {
		mediaTime = getMediaTime();
		state = PREFETCHED;
		playing = null;
		notifyAll();
		post(PlayerListener.STOPPED, new Long(mediaTime));
	}

	public void deallocate() {
		synchronized (this) {
			check();
			if (state == STARTED)
				halt();
			if (state == PREFETCHED)
				state = REALIZED;
		}
		deliver();
	}

	public void close() {
		synchronized (this) {
			if (state == CLOSED)
				return;
			state = CLOSED;
			playing = null;
			notifyAll();
			post(PlayerListener.CLOSED, null);
		}
		MIDletBridge.removeMediaPlayer(this);
		deliver();
	}

	// the playback thread: one pass per loop, delivering what each pass posted
	public void run() {
		while (playPass())
			deliver();
		deliver();
	}

	// waits out the rest of a pass; true if another pass follows
	private synchronized boolean playPass() {
		while (playing == Thread.currentThread()) {
			long left = DURATION - getMediaTime();
			if (left > 0) {
				try {
					wait(left / 1000 + 1);
				} catch (InterruptedException e) {
				}
				continue;
			}
			post(PlayerListener.END_OF_MEDIA, new Long(DURATION));
			if (loopCount == -1 || ++passes < loopCount) {
				mediaTime = 0;
				startedAt = System.currentTimeMillis();
				return true;
			}
			passes = 0;
			mediaTime = DURATION;
			state = PREFETCHED;
			playing = null;
		}
		return false;
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		check();
		if (state == UNREALIZED)
			throw new IllegalStateException("unrealized");
		mediaTime = Math.max(0, Math.min(now, DURATION));
		startedAt = System.currentTimeMillis();
		notifyAll();
		return mediaTime;
	}

	public synchronized long getMediaTime() {
		check();
		long t = mediaTime;
		if (state == STARTED)
			t += (System.currentTimeMillis() - startedAt) * 1000;
		return Math.min(t, DURATION);
	}

	public synchronized int getState() {
		return state;
	}

	public synchronized long getDuration() {
		check();
		return DURATION;
	}

	public String getContentType() {
		check();
		return "video/3gpp";
	}

	public synchronized void setLoopCount(int count) {
		check();
		if (state == STARTED)
			throw new IllegalStateException("started");
		if (count == 0 || count < -1)
			throw new IllegalArgumentException("loop count " + count);
		loopCount = count;
		passes = 0;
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

	// called with the player locked, so events queue in the order the state changed
	private void post(String event, Object data) {
		events.addElement(new Object[] { event, data });
	}

	private void deliver() {
		synchronized (delivering) {
			while (!events.isEmpty()) {
				Object[] ev = (Object[]) events.elementAt(0);
				events.removeElementAt(0);
				PlayerListener[] ls = new PlayerListener[listeners.size()];
				listeners.copyInto(ls);
				for (int i = 0; i < ls.length; i++)
					ls[i].playerUpdate(this, (String) ev[0], ev[1]);
			}
		}
	}
}
