/*
 * The host's MIDI player (MicroEmulator 2.0.4) posts no CLOSED event when it is closed, as a
 * JSR-135 player does; a listener that waits for CLOSED waits for ever. This one is the host's
 * player and posts CLOSED to its listeners once, when it is first closed.
 */
package javax.microedition.media;

import java.util.Vector;

class ClosingMidiPlayer extends MidiAudioPlayer {

	private final Vector listeners = new Vector();

	private boolean closed;

	public void addPlayerListener(PlayerListener l) {
		super.addPlayerListener(l);
		listeners.addElement(l);
	}

	public void removePlayerListener(PlayerListener l) {
		super.removePlayerListener(l);
		listeners.removeElement(l);
	}

	public void close() {
		super.close();
		synchronized (this) {
			if (closed)
				return;
			closed = true;
		}
		for (int i = 0; i < listeners.size(); i++)
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, PlayerListener.CLOSED, null);
	}
}
