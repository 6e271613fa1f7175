import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Start-up when another screen hides the canvas before loading, as an incoming call does. */
public class StartTest {
	@Test
	public void hidingDuringTheLogoStillReachesTheMenu() throws Exception {
		Game.launch();
		// The canvas is hidden right after launch, before the menu shows.
		Game.ui(() -> Display.getDisplay(Game.midlet).setCurrent(new Form("call")));
		Game.frames(2);
		assertNull("the canvas is hidden before loading makes the audio player", Game.get("audio"));
		// Showing the canvas again must let loading finish.
		Game.ui(() -> Display.getDisplay(Game.midlet).setCurrent(Game.canvas));
		Game.until("the main menu", () -> Game.i("screen") == 1);
	}
}
