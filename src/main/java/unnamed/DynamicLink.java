/*
 * An element that fires its own link when updated and implements Updatable so it can be refreshed
 * periodically. The data constructor marks it dynamic, converts interval and timeout from seconds
 * to milliseconds and sets state 1; reset returns it to state 1, and update moves it to state 2
 * and records the time. update passes the element to the main canvas's handleLink unless its gate
 * rejects it.
 */
package unnamed;

import com.sellalin.ppb.m2.MainMidlet;

import javax.microedition.lcdui.Display;

public class DynamicLink extends Element implements Updatable {

	boolean updated = false;
	long lastUpdate;
	long interval;
	long timeout;
	int state = -1;
	boolean vibrate = false;

	String gate = null;

	public DynamicLink(int type, Object owner, int navDirs) {
		super(type, owner, navDirs);
	}

	public DynamicLink(int type, int interval, int timeout, String value,
			String link, String image, int navDirs, String gate) {
		super(type, value, link, image, navDirs);
		dynamic = true;
		this.interval = interval * 1000;
		this.timeout = timeout * 1000;
		this.state = 1;
		this.gate = gate;
	}

	public void reset() {
		lastUpdate = System.currentTimeMillis();
		updated = false;
		state = 1;
	}

	public boolean update(long now) {

		Log.log("DynLink update()");

		lastUpdate = now;
		updated = true;
		state = 2;
		boolean add = true;
		if (gate != null) {
			// The gate name is wrapped in double dashes and run through TextFilter; if the text
			// comes back unchanged (ignoring case) or reads 1, yes or true, the link fires and may
			// vibrate, otherwise it is skipped.
			String cell = TextFilter.filterText("--" + gate + "--");
			cell = cell.toLowerCase();
			if (cell.equals(("--" + gate + "--").toLowerCase()) || cell.equals("1")
					|| cell.equals("yes") || cell.equals("true"))
				add = true;
			else
				add = false;
		}

		if (add) {
			MainMidlet.instance.canvas.handleLink(this);
			if (vibrate) {
				Display.getDisplay(MainMidlet.instance).vibrate(2000);
			}
		}

		return updated;
	}

	public boolean isExpired() {
		// milliseconds
		if (timeout > 0) {
			// Elapsed time is measured from MainMidlet.startTime, not from lastUpdate: a 30 second
			// timeout expires 30000 ms after that start, and a timeout of zero or less counts as
			// expired at once.
			long now = System.currentTimeMillis() - MainMidlet.startTime;
			if (now > timeout)
				return true;

			return false;
		}
		return true;
	}

	public boolean isUpdated() {
		return updated;
	}

	public boolean isEnabled() {
		return true;
	}

	public long getInterval() {
		return interval;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

}
