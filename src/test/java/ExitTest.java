/*
 * Checks that the right soft key first brings up screen 11, the closing screen, while the MIDlet
 * is still current, and only afterwards ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void rightSoftKeyShowsClosingScreenThenEndsMidlet() throws Exception {
		Game.start();
		Game.press(Game.RIGHT_SOFT);
		Game.until("the closing screen", () -> Game.i("screen") == 11);
		assertTrue(MIDletBridge.getCurrentMIDlet() == Game.midlet);
		Game.until("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
	}
}
