/*
 * Tests in-game options, save, quit and continue by driving play through Game. Results are read
 * from canvas fields, the audio player and record 1 of RecordStore "SR". Options item 2 asks to
 * save and item 3 asks to quit, each answered 0 for yes or 1 for no. The later tests start from
 * the testimony's first statement, which Game.testimony reaches.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** In-game options, save, quit and continue. */
public class SaveTest {
	/** Record 1 of RecordStore "SR", or null while there is none. */
	static byte[] record() throws Exception {
		// A one-element array lets the lambda, run on the UI thread by Game.ui, hand the record
		// back; it stays null while the store has no records.
		byte[][] data = {null};
		Game.ui(() -> {
			try {
				RecordStore store = RecordStore.openRecordStore("SR", true);
				if (store.getNumRecords() > 0) {
					data[0] = store.getRecord(1);
				}
				store.closeRecordStore();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		return data[0];
	}

	@Test
	public void optionsToggleSoundAndVibrationThenReturn() throws Exception {
		Game.newGame();
		Game.play("the first wait", () -> Game.state() == 50);
		int line = Game.i("textIndex");
		Game.options();
		assertFalse(Game.b("soundOff"));
		Game.option(0);
		Game.until("silence", () -> StoryTest.audio("midiPlayer") == null);
		assertTrue(Game.b("soundOff"));
		Game.option(0);
		Game.until("music", () -> StoryTest.audio("midiPlayer") != null);
		boolean vibration = Game.b("vibrationOff");
		Game.option(1);
		assertEquals(!vibration, Game.b("vibrationOff"));
		Game.press(Game.LEFT_SOFT);
		Game.waitState(50);
		assertEquals(line, Game.i("textIndex"));
	}

	@Test
	public void saveWritesTheRecordOnYesOnly() throws Exception {
		Game.newGame();
		byte[] before = record();
		Game.options();
		Game.option(2);
		Game.waitState(2);
		Game.confirm(1);
		Game.waitState(60);
		// Answering no must leave the record exactly as before, and a record that did not exist
		// must stay absent.
		assertArrayEquals(before, record());
		Game.option(2);
		Game.waitState(2);
		Game.confirm(0);
		Game.waitState(100);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record()));
		// The event is read as the 30th int, after skipping 29 ints of 4 bytes, 116 bytes in all.
		saved.skipBytes(29 * 4);
		assertEquals("the event is saved", 3930, saved.readInt());
		Game.press(Game.SELECT);
		Game.waitState(60);
	}

	@Test
	public void quitReturnsOnNoAndShowsMenuOnYes() throws Exception {
		Game.newGame();
		Game.options();
		Game.option(3);
		Game.waitState(3);
		Game.confirm(1);
		Game.waitState(60);
		Game.option(3);
		Game.waitState(3);
		Game.confirm(0);
		Game.until("the menu", () -> Game.i("screen") == 1);
		assertNull(StoryTest.audio("midiPlayer"));
	}

	@Test
	public void continueRestoresTheSavedPage() throws Exception {
		Game.testimony();
		Game.press(Game.RIGHT);
		Game.playTo(4290, 30);
		// KEY_3 and the first item make a wrong present, which costs a heart and leaves 4 lives in
		// the save.
		Game.press(Game.KEY_3);
		Game.present(0);
		Game.playTo(4290, 30);
		int line = Game.i("textIndex");
		Game.options();
		Game.option(2);
		Game.waitState(2);
		Game.confirm(0);
		Game.waitState(100);
		Game.press(Game.SELECT);
		Game.waitState(60);
		Game.press(Game.LEFT_SOFT);
		Game.waitState(30);
		// A new game between the save and continue shows that continue restores from the record,
		// not from the state left in memory.
		Game.newGame();
		Game.play("the first wait", () -> Game.state() == 50);
		Game.menu();
		Game.menuItem(1);
		int mark = Game.mark();
		Game.press(Game.SELECT);
		Game.until("the saved statement", () -> Game.event() == 4290 && Game.state() == 30);
		assertEquals(4, Game.i("lives"));
		assertEquals(1, ((byte[]) Game.get("flags"))[12]);
		// Every frame logged for event 4290 after the mark must carry the saved line as its third
		// field.
		for (String seen : Game.seenSince(mark)) {
			if (seen.startsWith("4290/")) {
				assertEquals("resumes on the saved page", line, Integer.parseInt(seen.split("/")[2]));
			}
		}
	}

	@Test
	public void gameOverAfterTheLastHeartThenMenu() throws Exception {
		Game.testimony();
		// Four wrong presents take lives from 5 to 1; the fifth leads on to event 19999.
		for (int heart = 5; heart > 1; heart--) {
			Game.press(Game.KEY_3);
			Game.present(0);
			Game.playTo(4280, 30);
		}
		assertEquals(1, Game.i("lives"));
		Game.press(Game.KEY_3);
		Game.present(0);
		Game.play("game over", () -> Game.event() == 19999);
		Game.play("the menu", () -> Game.i("screen") == 1);
		Game.frames(10);
		assertEquals("the last select stays on the menu", 1, Game.i("screen"));
	}
}
