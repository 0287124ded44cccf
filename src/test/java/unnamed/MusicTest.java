package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Background, page and link music. This machine has no sound device: the host's MIDI player
 * prints a MidiUnavailableException when it is made, then realizes and starts without a
 * sequencer, silently, and never reaches the end of the tune; the test ends a tune by closing
 * the player, which the host's player does itself at the end of a tune.
 */
public class MusicTest {

	static Player player() throws Exception {
		MusicPlayer music = (MusicPlayer) Emu.get(Emu.canvas(), "musicPlayer");
		return music == null ? null : (Player) Emu.get(music, "player");
	}

	static boolean playing() throws Exception {
		return player() != null && player().getState() == Player.STARTED;
	}

	@Test
	public void backgroundPageAndLinkMusicPlayUntilStoppedAndSoundOffStopsThem() throws Exception {
		Emu.start("<data><res type=\"music\" src=\"tune.mid\" attr=\"2\"/><menu><m action=\"sound\" txt=\"Sound\"/></menu>"
				+ "<page id=\"p\"><a type=\"goto\" href=\"m\">music page</a><a type=\"music\" href=\"tune.mid\">tune</a></page>"
				+ "<page id=\"m\" music=\"tune.mid\"><a type=\"goto\" href=\"pp://back\">Back</a></page></data>");
		PageCanvas canvas = Emu.canvas();
		Emu.started();
		assertTrue(canvas.musicPlaying && playing());
		assertEquals(2, canvas.musicLoops);
		Player first = player();
		first.close();
		Emu.waitFor("the second time", () -> playing() && player() != first);
		assertEquals(1, canvas.musicLoops);
		player().close();
		Emu.waitFor("the end", () -> !canvas.musicPlaying && player() == null);
		assertEquals(0, canvas.musicLoops);

		Emu.select(0);
		Emu.waitFor("the page's music", () -> playing());
		Emu.key(Emu.LEFT);
		Emu.waitFor("the page's music to stop", () -> player() == null && Emu.started().title.equals("p"));

		Emu.select(1);
		Emu.waitFor("Playing...", () -> canvas.videoPlaying && playing());
		Emu.key(Emu.DOWN);
		Emu.waitFor("the tune to stop", () -> !canvas.videoPlaying && player() == null);

		Emu.select(0);
		Emu.waitFor("the page's music", () -> playing());
		Emu.key(Emu.SOFT_LEFT);
		Emu.key(Emu.FIRE);
		Emu.waitFor("sound off", () -> !canvas.soundOn && player() == null);
		Emu.key(Emu.LEFT);
		Emu.started();
		Emu.select(1);
		Emu.waitFor("the link handled", () -> !canvas.videoPending && !canvas.loader.pending);
		assertFalse(canvas.videoPlaying);
		assertNull(player());
	}
}
