/*
 * Stand-in for the host's javax.microedition.media.Manager (MicroEmulator 2.0.4), which gives no
 * player for "video/3gpp". Audio types go to the host's own players exactly as the host does, but
 * MIDI through ClosingMidiPlayer (the host's MIDI player posts no CLOSED); "video/3gpp" gets a
 * VideoStandInPlayer. playTone stays as the host has it, because the host's
 * PCTonePlayer calls it.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final PCTone pcTone = new PCTone();

	public static Player createPlayer(String locator) throws IOException, MediaException {
		return null;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException,
			MediaException {
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi")) {
			MidiAudioPlayer player = new ClosingMidiPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("video/3gpp")) {
			VideoStandInPlayer player = new VideoStandInPlayer(stream);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}

	public static synchronized void playTone(int note, int duration, int volume)
			throws MediaException {
		pcTone.play(note, duration, volume);
	}
}
