/*
 * Each test returns to the main menu, screen 1, then presses keys and reads canvas fields by
 * reflection. For what is drawn, it scans the back buffer for a colour. The tests cover start-up
 * loading, menu wrap-around, the grey continue item, the sound and vibration toggles, and help
 * scrolling.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Start-up, the main menu, its settings and its help and credits pages. */
public class MenuTest {
	@Before
	public void menu() throws Exception {
		Game.start();
		Game.menu();
	}

	/**
	 * Waits two frames so the back buffer holds a fresh draw. It then copies the w by h region at
	 * (x0, y0) on the UI thread and reports whether any pixel matches colour, with alpha masked
	 * off.
	 */
	static boolean pixel(int colour, int x0, int y0, int w, int h) throws Exception {
		int[] rgb = new int[w * h];
		Game.frames(2);
		Game.ui(() -> ((Image) Game.get("backBuffer")).getRGB(rgb, 0, w, x0, y0, w, h));
		for (int p : rgb) {
			if ((p & 0xffffff) == colour) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startUpReadsScriptAndImagesThenShowsMenu() throws Exception {
		for (byte[] block : (byte[][]) Game.get("textBlocks")) {
			assertTrue(block.length > 0);
		}
		Image[] images = (Image[]) Game.get("images");
		for (int k = 0; k < 93; k++) {
			assertNotNull("image " + k, images[k]);
		}
		assertEquals(93, Game.i("loadedImages"));
		assertEquals(1, Game.i("screen"));
	}

	@Test
	public void menuWrapsAroundAndGreysContinueWithoutSave() throws Exception {
		Game.menuItem(0);
		// From item 0, LEFT wraps to item 5 and RIGHT wraps back, so the menu has six items.
		Game.press(Game.LEFT);
		assertEquals(5, Game.i("menuIndex"));
		Game.press(Game.RIGHT);
		assertEquals(0, Game.i("menuIndex"));
		assertFalse(pixel(0xa0a0a0, 0, 0, 240, 320));
		Game.press(Game.RIGHT);
		// Item 1, continue, is drawn in grey 0xa0a0a0 when there is no save, while item 0 shows
		// none of that colour.
		assertTrue("continue is grey", pixel(0xa0a0a0, 0, 0, 240, 320));
		Game.press(Game.SELECT);
		Game.frames(3);
		assertEquals("no save: continue does nothing", 1, Game.i("screen"));
	}

	@Test
	public void soundAndVibrationToggle() throws Exception {
		Game.menuItem(2);
		boolean sound = Game.b("soundOff");
		Game.press(Game.SELECT);
		assertEquals(!sound, Game.b("soundOff"));
		Game.press(Game.UP);
		assertEquals(sound, Game.b("soundOff"));
		Game.menuItem(3);
		boolean vibration = Game.b("vibrationOff");
		Game.press(Game.DOWN);
		assertEquals(!vibration, Game.b("vibrationOff"));
		Game.press(Game.SELECT);
		assertEquals(vibration, Game.b("vibrationOff"));
	}

	@Test
	public void helpScrollsWithArrowAndWrapsThenGoesBack() throws Exception {
		Game.menuItem(4);
		Game.press(Game.SELECT);
		Game.until("help", () -> Game.i("screen") == 12);
		assertTrue("more lines: arrow", pixel(0xffffff, 116, 311, 7, 7));
		int scrolls = 0;
		// DOWN is pressed until creditsScroll wraps back to 0, counting the presses; the cap of 40
		// bounds the loop if it never wraps.
		do {
			Game.press(Game.DOWN);
			Game.frames(2);
			scrolls++;
		} while (Game.i("creditsScroll") != 0 && scrolls < 40);
		assertTrue(scrolls > 1 && scrolls < 40);
		// SELECT scrolls too, and scrolls - 1 presses from the top stop one short of the wrap,
		// leaving the last line shown.
		for (int k = 0; k < scrolls - 1; k++) {
			Game.press(Game.SELECT);
		}
		assertFalse("last line: no arrow", pixel(0xffffff, 116, 311, 7, 7));
		Game.press(Game.RIGHT_SOFT);
		Game.until("the menu", () -> Game.i("screen") == 1);
		Game.menuItem(5);
		Game.press(Game.SELECT);
		Game.until("credits", () -> Game.i("screen") == 12);
		Game.press(Game.RIGHT_SOFT);
		Game.until("the menu", () -> Game.i("screen") == 1);
	}
}
