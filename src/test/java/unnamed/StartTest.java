/*
 * Starts the emulator with no content argument and checks that page 0 opens with several links,
 * the first a goto.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsOnTheSampleContentAndShowsTheHomePageWithItsLinks() throws Exception {
		Emu.start();
		Page home = Emu.started();
		assertEquals(0, home.pageNumber);
		assertTrue(home.linkIndexes.size() > 1);
		assertEquals("goto", home.linkElementAt(0).action);
	}
}
