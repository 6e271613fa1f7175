/*
 * Plays the shipped story from a new game through Game and checks the canvas's fields after each
 * step. Frames logged since a mark show which events and states were passed through. The shared
 * helpers build on each other: answer runs testimony, then toPrompt, then toAnswer. Timings,
 * branches, evidence, the record screen and music are all checked against what play leaves behind.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** The story, played on the shipped script from a new game. */
public class StoryTest {
	/**
	 * Reads a private field of the canvas's AudioPlayer by reflection; SaveTest uses it too, to
	 * see whether midiPlayer is null.
	 */
	static Object audio(String field) throws Exception {
		Object player = Game.get("audio");
		java.lang.reflect.Field f = AudioPlayer.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(player);
	}

	/** Plays on from the testimony's first statement to the present prompt of event 4330. */
	static void toPrompt() throws Exception {
		Game.press(Game.RIGHT);
		Game.playTo(4290, 30);
		// KEY_3 opens the present screen on statement 4290, and the item one step right leads on
		// to event 4320 and then 4330.
		Game.press(Game.KEY_3);
		Game.present(1);
		Game.play("the prompt", () -> Game.event() == 4330 && Game.state() == 50);
	}

	/** Plays on from the present prompt of 4330 to the left/right answer of 4340. */
	static void toAnswer() throws Exception {
		// SELECT at the prompt opens the present screen; the item two steps right is the one that
		// moves play on to 4340.
		Game.press(Game.SELECT);
		Game.present(2);
		Game.playTo(4340, 30);
	}

	/** From a new game to the left/right answer of 4340. */
	static void answer() throws Exception {
		Game.testimony();
		StoryTest.toPrompt();
		StoryTest.toAnswer();
	}

	/** Letters before the line's closing command, one typed per frame. */
	static int letters(String text) {
		int count = 0;
		// Counts only up to the first '%', so a line with none counts nothing, since indexOf gives
		// -1. Spaces and tabs are skipped because they take no delay; for example "ab c%x" gives
		// 3.
		for (int k = 0; k < text.indexOf('%'); k++) {
			if (text.charAt(k) != ' ' && text.charAt(k) != '\t') {
				count++;
			}
		}
		return count;
	}

	@Test
	public void newGameTypesWaitsAndJumps() throws Exception {
		Game.newGame();
		Game.until("typing", () -> Game.state() == 10 && Game.i("textIndex") == 11 && Game.i("charPos") > 1);
		// Each typed letter sleeps (45 << 1) / 3 = 30 ms; a space or instant text does not.
		String[] lines = (String[]) Game.get("messageLines");
		int left = letters(lines[11].substring(Game.i("charPos") + 1));
		long start = System.currentTimeMillis();
		Game.waitState(50);
		assertTrue("one character at a time", System.currentTimeMillis() - start >= 30 * left);
		Game.press(Game.SELECT);
		Game.until("typing", () -> Game.state() == 10 && Game.i("textIndex") == 17 && Game.i("charPos") > 1);
		left = letters(lines[17].substring(Game.i("charPos") + 1) + lines[18]);
		start = System.currentTimeMillis();
		Game.press(Game.SELECT);
		Game.waitState(50);
		assertTrue("the rest at once", System.currentTimeMillis() - start < 30 * left);
		assertEquals("p", Game.get("currentCmd"));
		Game.choice();
		Game.press(Game.SELECT);
		// State 70 on 3940 is a full page; SELECT there must continue on the same line, not skip
		// ahead.
		Game.play("the full page", () -> Game.event() == 3940 && Game.state() == 70);
		int line = Game.i("textIndex");
		Game.press(Game.SELECT);
		Game.play("the rest of the page", () -> Game.state() == 50);
		assertEquals("the same line goes on", line, Game.i("textIndex"));
		Game.playTo(4280, 30);
	}

	@Test
	public void stageAndEffects() throws Exception {
		int mark = Game.mark();
		Game.newGame();
		// Effect states such as 120 can pass between polls, so visited checks the per-frame log
		// since the mark instead.
		Game.play("the item on display", () -> Game.i("displayedItem") == 10 && Game.state() == 50);
		assertEquals(2, Game.i("background"));
		assertEquals(50, Game.i("character"));
		assertEquals(5, Game.i("speaker"));
		assertTrue(Game.b("showLives"));
		assertTrue("gavel", Game.visited(mark, 3930, 120));
		Game.press(Game.SELECT);
		Game.play("the choice", () -> Game.state() == 50 && "y".equals(Game.get("currentCmd")));
		assertEquals(0, Game.i("displayedItem"));
		Game.press(Game.SELECT);
		Game.waitState(20);
		Game.press(Game.SELECT);
		Game.play("the bench", () -> Game.event() == 3940 && Game.state() == 50);
		assertEquals(9997, Game.i("background"));
		Game.press(Game.SELECT);
		Game.play("the close-up", () -> Game.event() == 3940 && Game.state() == 70);
		assertEquals(9999, Game.i("background"));
		assertEquals(3, Game.i("colorIndex"));
		Game.playTo(4280, 30);
		assertTrue("banner", Game.visited(mark, 3940, 150));
		StoryTest.toPrompt();
		assertTrue("shout", Game.visited(mark, 4320, 130));
		assertTrue("shake", Game.visited(mark, 4320, 170));
		assertTrue("flash", Game.visited(mark, 4320, 180));
		StoryTest.toAnswer();
		assertTrue("slide", Game.visited(mark, 4340, 160));
		assertTrue("blinking rectangle", Game.visited(mark, 4340, 210));
		Game.press(Game.LEFT);
		Game.play("the verdict", () -> Game.i("statusFlag") == 1);
		assertEquals(1, Game.i("verdict"));
	}

	@Test
	public void evidenceIsAddedAndShownCloseUp() throws Exception {
		Game.newGame();
		Game.play("the first wait", () -> Game.state() == 50);
		// The array is read once and checked again after more play, so these checks rely on the
		// canvas changing it in place.
		byte[] flags = (byte[]) Game.get("flags");
		assertEquals(1, flags[0]);
		assertEquals(1, flags[9]);
		assertEquals(0, flags[12]);
		Game.choice();
		Game.press(Game.SELECT);
		Game.play("the close-up", () -> Game.state() == 90);
		assertEquals(1, flags[12]);
		// Five frames later the close-up still shows: it waits for SELECT rather than ending by
		// itself.
		Game.frames(5);
		assertEquals(90, Game.state());
		Game.press(Game.SELECT);
		Game.until("the text", () -> Game.state() != 90);
	}

	@Test
	public void recordBrowsesHeldItemsSwitchesHalvesScrollsAndCloses() throws Exception {
		Game.newGame();
		Game.play("the first wait", () -> Game.state() == 50);
		int line = Game.i("textIndex");
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(80);
		assertEquals(9, Game.i("selectedItem"));
		// Focus may start in either half, so DOWN moves it to the lower half first when needed.
		if (Game.b("focusTop")) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.RIGHT);
		assertEquals(10, Game.i("cursor"));
		// Two more RIGHTs go from 10 to 9, passing over the items not held.
		Game.press(Game.RIGHT, 2);
		assertEquals("skips the items not held", 9, Game.i("cursor"));
		Game.press(Game.LEFT);
		assertEquals(11, Game.i("cursor"));
		Game.press(Game.UP);
		assertTrue(Game.b("focusTop"));
		Game.press(Game.RIGHT);
		// In the top half, RIGHT from the held item goes to 0 and LEFT wraps back to 9.
		assertEquals("first half", 0, Game.i("cursor"));
		Game.press(Game.LEFT);
		assertEquals("second half", 9, Game.i("cursor"));
		Game.until("the long description", () -> Game.b("moreText"));
		Game.press(Game.LEFT_SOFT);
		// A second LEFT_SOFT is tried when the first did not scroll.
		if (Game.i("scrollTop") == 0) {
			Game.press(Game.LEFT_SOFT);
		}
		assertTrue("scrolled", Game.i("scrollTop") > 0);
		Game.press(Game.RIGHT_SOFT);
		Game.until("the text", () -> Game.state() == 50);
		assertEquals(line, Game.i("textIndex"));
	}

	@Test
	public void choicePagePlaysTheChosenEvent() throws Exception {
		Game.newGame();
		Game.choice();
		// Moving the highlight on the choice page already sets event to the option's target; DOWN
		// and UP wrap between 3940 and 4270.
		Game.until("the first option", () -> Game.event() == 3940);
		Game.press(Game.DOWN);
		Game.until("the second option", () -> Game.event() == 4270);
		Game.press(Game.DOWN);
		Game.until("wrap to the first", () -> Game.event() == 3940);
		Game.press(Game.UP);
		Game.until("wrap to the last", () -> Game.event() == 4270);
		Game.press(Game.SELECT);
		Game.playTo(4270, 50);
		Game.play("the jump", () -> Game.event() == 3940);
	}

	@Test
	public void answerGoesOnWithSelect() throws Exception {
		StoryTest.answer();
		int line = Game.i("textIndex");
		Game.press(Game.SELECT);
		Game.until("the next page", () -> Game.state() == 50);
		assertEquals(4340, Game.event());
		assertTrue(Game.i("textIndex") > line);
	}

	@Test
	public void testimonyPressesAndPresents() throws Exception {
		Game.testimony();
		assertEquals(5, Game.i("lives"));
		int mark = Game.mark();
		Game.press(Game.KEY_1);
		Game.playTo(4300, 50);
		assertTrue("shout", Game.visited(mark, 4280, 130));
		Game.playTo(4280, 30);
		Game.press(Game.RIGHT);
		Game.playTo(4290, 30);
		Game.press(Game.KEY_3);
		Game.present(0);
		// A wrong present goes to the penalty event 9999 before play returns to the statement.
		assertEquals("penalty", 9999, Game.event());
		Game.playTo(4290, 30);
		assertEquals("a wrong item costs a heart", 4, Game.i("lives"));
		Game.press(Game.KEY_3);
		Game.present(1);
		assertEquals(4320, Game.event());
		Game.waitState(130);
		// The shout, state 130, must move past its first frame within a second rather than stall
		// after the present's effect.
		long start = System.currentTimeMillis();
		Game.until("the shout's next frame", () -> Game.state() != 130 || Game.i("frame") > 0);
		assertTrue("the shout after the present's effect moves at once", System.currentTimeMillis() - start < 1000);
	}

	@Test
	public void presentOnPromptJudgesTheItem() throws Exception {
		Game.testimony();
		StoryTest.toPrompt();
		Game.press(Game.SELECT);
		Game.present(1);
		// At a prompt a wrong item keeps event 4330 and costs no heart, unlike a wrong present in
		// testimony.
		assertEquals("a wrong item goes on", 4330, Game.event());
		Game.play("the prompt again", () -> Game.state() == 50 && "m".equals(Game.get("currentCmd"))
				&& Game.i("textIndex") == 3);
		assertEquals(5, Game.i("lives"));
		Game.press(Game.SELECT);
		Game.present(2);
		assertEquals(4340, Game.event());
	}

	@Test
	public void foundFlagPicksTheBranchInEachGame() throws Exception {
		StoryTest.answer();
		Game.press(Game.LEFT);
		// The same answer is reached twice in one run: LEFT leads to 4440 and RIGHT goes through
		// 4360 to 4390, so the flag from one game must not carry into the next.
		Game.play("the flag's branch", () -> Game.event() == 4440);
		StoryTest.answer();
		Game.press(Game.RIGHT);
		Game.playTo(4360, 50);
		Game.play("the other branch", () -> Game.event() == 4390);
	}

	@Test
	public void endingShowsPagesThenMenu() throws Exception {
		StoryTest.answer();
		Game.press(Game.LEFT);
		Game.playTo(4440, 50);
		assertNull("music stopped", audio("midiPlayer"));
		Game.play("the ending", () -> Game.i("screen") == 8);
		// Each ending page, screen 8, is passed with SELECT until the menu shows; creditPart ends
		// at 4.
		while (Game.i("screen") != 1) {
			Game.until("a page", () -> Game.i("screen") == 8 || Game.i("screen") == 1);
			if (Game.i("screen") == 8) {
				Game.press(Game.SELECT);
			}
		}
		assertEquals(4, Game.i("creditPart"));
	}

	@Test
	public void musicPlaysStopsAndComesBackAfterHiding() throws Exception {
		Game.newGame();
		Game.until("music", () -> audio("midiPlayer") != null
				&& ((Player) audio("midiPlayer")).getState() == Player.STARTED);
		Game.until("typing", () -> Game.state() == 10 && Game.i("textIndex") == 11 && Game.i("charPos") > 10);
		// Showing another Form hides the canvas, which must release the MIDI player. Showing the
		// canvas again must restart the music and retype the line, seen as charPos dropping below
		// its value while hidden.
		Game.ui(() -> Display.getDisplay(Game.midlet).setCurrent(new Form("away")));
		Game.until("silence", () -> audio("midiPlayer") == null);
		int typed = Game.i("charPos");
		Game.ui(() -> Display.getDisplay(Game.midlet).setCurrent(Game.canvas));
		Game.until("music again", () -> audio("midiPlayer") != null);
		Game.until("the line again or its end", () -> Game.state() != 10 || Game.i("charPos") < typed);
		assertEquals("the stage is redrawn and the line starts again", 10, Game.state());
		// Playing on until sfxPlayer is set checks that sound effects still play after the hide
		// and show.
		Game.play("the gavel", () -> audio("sfxPlayer") != null);
	}
}
