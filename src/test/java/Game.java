import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator inside the test JVM, presses keys on the canvas
 * as the device does, and reads the outcome from the canvas's fields.
 */
final class Game {
	/**
	 * Key codes as the canvas receives them: arrows, select and soft keys are negative, and digit
	 * keys are their character codes ('1' is 49, '3' is 51).
	 */
	static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int KEY_1 = 49, KEY_3 = 51;
	/**
	 * Milliseconds any wait may take before it fails, reporting the screen, event, state and line.
	 */
	static final long DEADLINE = 60000;

	interface Cond {
		boolean ok() throws Exception;
	}

	static MIDlet midlet;
	static AdventureCanvas canvas;
	/** One "event/state/textIndex" entry for every frame in which one of them changed. */
	static final List<String> seen = new ArrayList<String>();
	/**
	 * Only the UI thread increments this, so no update is lost; volatile lets the test thread's
	 * polling see each new count.
	 */
	static volatile int frames = 0;

	static void start() throws Exception {
		// Only the first test in the JVM launches the emulator. Later tests reuse the same MIDlet
		// and canvas, so each one must bring play back to where it needs to start.
		if (midlet == null) {
			launch();
			until("the main menu", () -> i("screen") == 1);
		}
	}

	/** Starts the MIDlet and finds its canvas, without waiting for the menu. */
	static void launch() throws Exception {
		// The system class loader is used so that AdventureCanvas here is the same class the
		// MIDlet runs. The cast and the reflective reads below rely on that.
		Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "phoenix"});
		until("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null);
		midlet = MIDletBridge.getCurrentMIDlet();
		until("the canvas", () -> Display.getDisplay(midlet).getCurrent() instanceof AdventureCanvas);
		canvas = (AdventureCanvas) Display.getDisplay(midlet).getCurrent();
		// Queues itself again at the end of every run, so it runs once per serial pass. It records
		// each change of event, state or line, and frames counts the passes.
		Display.getDisplay(midlet).callSerially(new Runnable() {
			String last = "";

			public void run() {
				String now = i("eventId") + "/" + i("currentState") + "/" + i("textIndex");
				// The test thread reads seen through mark() and seenSince(), so every access takes
				// this lock.
				synchronized (seen) {
					if (!now.equals(last)) {
						seen.add(now);
					}
				}
				last = now;
				frames++;
				Display.getDisplay(midlet).callSerially(this);
			}
		});
	}

	static Object get(String name) {
		try {
			Field f = AdventureCanvas.class.getDeclaredField(name);
			// Fields are read by name. Renaming a field in AdventureCanvas turns every use here
			// into an AssertionError.
			f.setAccessible(true);
			return f.get(canvas);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int i(String name) {
		return ((Number) get(name)).intValue();
	}

	static boolean b(String name) {
		return (Boolean) get(name);
	}

	static int state() {
		return i("currentState");
	}

	static int event() {
		return i("eventId");
	}

	static void until(String what, Cond cond) throws Exception {
		long end = System.currentTimeMillis() + DEADLINE;
		// Polls every 5 ms on the test thread. The condition reads fields while the UI thread may
		// be changing them.
		while (!cond.ok()) {
			if (System.currentTimeMillis() > end) {
				timeout(what);
			}
			Thread.sleep(5);
		}
	}

	static void timeout(String what) {
		throw new AssertionError("timed out waiting for " + what + " (screen " + i("screen") + ", event "
						+ event() + ", state " + state() + ", line " + i("textIndex") + ")");
	}

	static void frames(int n) throws Exception {
		// Counts from now, so frames(2) waits for two more passes whatever happened before.
		final int end = frames + n;
		until(n + " frames", () -> frames >= end);
	}

	/** Runs r on the UI thread, between two frames, and waits for it. */
	static void ui(Runnable r) throws Exception {
		// An array lets the lambda set the flag. Setting it in finally ends the wait even when r
		// throws.
		final boolean[] done = {false};
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				r.run();
			} finally {
				done[0] = true;
			}
		});
		until("the UI thread", () -> done[0]);
	}

	/** Presses a key and lets two frames run, so the frame loop has read it. */
	static void press(int code) throws Exception {
		ui(() -> canvas.keyPressed(code));
		frames(2);
	}

	static void press(int code, int times) throws Exception {
		for (int k = 0; k < times; k++) {
			press(code);
		}
	}

	/** Presses code if play still stands where it was seen: same event, state and line. */
	static void pressAt(int code, int event, int state, int line) throws Exception {
		// The check and the press run together on the UI thread, so a key meant for one line
		// cannot land on the next after play has moved on.
		ui(() -> {
			if (event() == event && state() == state && i("textIndex") == line) {
				canvas.keyPressed(code);
			}
		});
	}

	/** Plays on as a player does, select at each page end and close-up, until cond holds. */
	static void play(String what, Cond cond) throws Exception {
		long end = System.currentTimeMillis() + DEADLINE;
		while (!cond.ok()) {
			if (System.currentTimeMillis() > end) {
				timeout(what);
			}
			int ev = event(), st = state(), line = i("textIndex");
			String cmd = (String) get("currentCmd");
			// At state 50 with command y or m, the page waits for a choice or a present. play
			// leaves that decision to the test.
			boolean prompt = st == 50 && ("y".equals(cmd) || "m".equals(cmd));
			// These waits each go on with select.
			if ((st == 50 && !prompt) || st == 70 || st == 90) {
				pressAt(SELECT, ev, st, line);
			} else if (st == 10) {
				ui(() -> {
					String[] lines = (String[]) get("messageLines");
					int at = i("textIndex");
					if (state() == 10 && b("singleStep") && !b("instantText") && at < lines.length
							&& lines[at].startsWith("\t") && i("charPos") > 1) {
						canvas.keyPressed(SELECT);
					}
				});
			}
			Thread.sleep(5);
		}
	}

	static void waitState(int state) throws Exception {
		until("state " + state, () -> state() == state);
	}

	static void playTo(int event, int state) throws Exception {
		// Requiring screen 2 keeps a matching event and state on any other screen from ending
		// play.
		play("event " + event + " state " + state, () -> event() == event && state() == state && i("screen") == 2);
	}

	/** Opens the in-game options from a wait. */
	static void options() throws Exception {
		// The options open with the left soft key only from states 30, 50 and 70.
		until("a wait", () -> state() == 30 || state() == 50 || state() == 70);
		press(LEFT_SOFT);
		waitState(60);
	}

	static void option(int index) throws Exception {
		while (i("optionIndex") != index) {
			press(DOWN);
		}
		press(SELECT);
	}

	/** Answers a save or quit question: 0 yes, 1 no. */
	static void confirm(int answer) throws Exception {
		while (i("confirmIndex") != answer) {
			press(DOWN);
		}
		press(SELECT);
	}

	/** Back to the main menu through options, quit, yes, unless it shows already. */
	static void menu() throws Exception {
		if (i("screen") == 1) {
			return;
		}
		// State 100 follows a save; select goes back to the options first.
		if (state() == 100) {
			press(SELECT);
			waitState(60);
		} else if (state() != 60) {
			options();
		}
		// Option 3 is quit, and state 3 is its question.
		option(3);
		waitState(3);
		confirm(0);
		until("the menu", () -> i("screen") == 1);
	}

	static void menuItem(int item) throws Exception {
		while (i("menuIndex") != item) {
			press(RIGHT);
		}
	}

	static void newGame() throws Exception {
		start();
		menu();
		menuItem(0);
		press(SELECT);
		// A new game always starts the story at event 3930.
		until("the story", () -> i("screen") == 2 && event() == 3930);
	}

	/** Plays on to the choice page at the end of 3930 and opens it. */
	static void choice() throws Exception {
		play("the choice", () -> state() == 50 && "y".equals(get("currentCmd")));
		press(SELECT);
		waitState(20);
	}

	/** From a new game to the testimony's first statement. */
	static void testimony() throws Exception {
		newGame();
		choice();
		// Selects the first option, event 3940, which plays on to the testimony at 4280.
		press(SELECT);
		playTo(4280, 30);
	}

	/** Presents the item at the given number of steps right of the first. */
	static void present(int steps) throws Exception {
		waitState(40);
		press(RIGHT, steps);
		press(SELECT);
		// Waits past the item screen (40) and state 110, so the caller sees the event the
		// judgement chose.
		until("the judgement", () -> state() != 40 && state() != 110);
	}

	static List<String> seenSince(int mark) {
		synchronized (seen) {
			// A copy lets callers iterate without holding the lock while the recorder adds
			// entries.
			return new ArrayList<String>(seen.subList(mark, seen.size()));
		}
	}

	static int mark() {
		synchronized (seen) {
			return seen.size();
		}
	}

	static boolean visited(int mark, int event, int state) {
		for (String s : seenSince(mark)) {
			// The trailing slash keeps state 5 from matching state 50: "4280/5/" is not a prefix
			// of "4280/50/3".
			if (s.startsWith(event + "/" + state + "/")) {
				return true;
			}
		}
		return false;
	}
}
