/*
 * Runs a text-driven adventure on a MIDP Canvas that draws every frame into an off-screen buffer.
 * run repaints and then requeues itself with callSerially. paint switches on screen for the logo,
 * loading, menus and credits; in the story it goes through drawEvent, which switches on
 * currentState for typing, prompts, choices, the evidence view and short animations. Story text is
 * loaded as nine UTF blocks, split into "mes(n)" entries, and then into lines whose "%", "@" and
 * tab prefixes drawDialog interprets. keyPressed turns key codes into bits in the shared keys
 * field, and either it or the next paint's handler consumes them. Saves are a fixed sequence of
 * ints in the record store "SR".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * keyPressed runs outside paint and changes the same fields that paint reads and writes, so most
 * input takes effect on the next frame.
 */
public final class AdventureCanvas extends Canvas implements Runnable {
	/**
	 * Set by the constructor; used to reach the Display for vibration, and for platformRequest and
	 * exitGame.
	 */
	private static phoenix midlet;
	/**
	 * Created in start at full canvas size. paint draws each frame here and copies it to the
	 * screen with one drawImage; while it is null paint draws nothing.
	 */
	private Image backBuffer;
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * run keeps rescheduling itself while this is true. Screen 11 sets it false, and the next run
	 * sets it back to true and calls exitGame.
	 */
	private static boolean running = true;
	/**
	 * The 81 interface strings of the chosen language, filled by loadStrings; every caption is an
	 * index into it, such as 22 and 20 for the dialog soft keys.
	 */
	private static String[] strings;
	/**
	 * The 93 decoded images. Their roles are fixed by the drawing code: 31 plus an item number is
	 * that item's icon, 3 plus a background number is a stage, and 83 is the continue marker.
	 */
	private static Image[] images;
	private static Image logoImage;
	private static Image loadingImage;
	/**
	 * Shared scratch: wrapText refills it and returns a trimmed copy, which most callers store
	 * back here, so any wrapText call replaces what an outer loop was reading from this field.
	 */
	private static String[] wrappedLines;
	private static String title;
	private String[] labels = new String[2];
	private int language = 0;
	private String[] languageNames;
	private static String textResource;
	/**
	 * Set to 1 by hideNotify; the next paint restarts music, clears it and sets redrawAfterHide so
	 * drawDialog redraws the stage.
	 */
	private static int hidePending = 0;
	/**
	 * Set after a saved game is loaded so that the first drawDialog call redraws the whole stage
	 * before typing.
	 */
	private static boolean redrawAfterLoad = false;
	private static boolean redrawAfterHide = false;
	/**
	 * Stays true until drawMainMenu finds a record in "SR" or a save is written; while true the
	 * continue item is drawn grey and confirming it does nothing.
	 */
	private boolean noSave = true;
	/**
	 * drawMainMenu opens the store only while this is true and then clears it; starting or
	 * continuing a game sets it again, so the menu checks once more on return.
	 */
	private boolean checkSave = true;
	private DataInputStream textStream;
	/**
	 * loadStep decodes the 93 images in batches of imageBatch per paint: loadedImages counts
	 * finished images, imageIndex is the next one to decode and batchEnd the exclusive end of the
	 * current batch. With 31 per batch the batches end at 31, 62 and 93.
	 */
	private int loadedImages = 0;
	private int imageBatch = 31;
	private int imageIndex = loadedImages;
	private int batchEnd = 0;
	private static int menuIndex = 0;
	private int wrappedRowCount = 0;
	private int indent = 0;
	private int choiceIndex = 0;
	/**
	 * The evidence indexes are split into two pages by these bounds, 0 to 8 and 9 to 19; ends used
	 * with them are exclusive, so a range end of 20 stops the cursor at 19.
	 */
	private static int rangeSplit = 9;
	private static int rangeLimit = 20;
	private boolean showProfiles = false;
	/**
	 * Cursor over the evidence flags. recordStart and recordEnd bound it while browsing the record
	 * (state 80), rangeStart and rangeEnd while presenting (state 40); both pairs start on the 9
	 * to 20 page.
	 */
	private int cursor = rangeSplit;
	private int recordStart = rangeSplit;
	private int recordEnd = rangeLimit;
	private int rangeStart = rangeSplit;
	private int rangeEnd = rangeLimit;
	/**
	 * Cursor value when presenting; drawPresentResult compares it with choice to decide the
	 * outcome and sets it back to -1.
	 */
	private int presentedItem = -1;
	/**
	 * Bounds of the numeric argument of the command being parsed, as in "%c(2)" with parseStart 3
	 * and parseEnd at the ")" at index 4.
	 */
	private int parseStart;
	private int parseEnd;
	private int hpValue;
	/**
	 * Ending-credits position on screen 3: creditPart is which of four texts, creditLine the
	 * wrapped line within it, creditLineNum the row on screen and creditBaseY where rows start.
	 * creditLine starts at -1, so the first paint brings it to 0.
	 */
	private int creditY = 0;
	private int creditLine = -1;
	private int creditPart = 0;
	private int creditBaseY = 10;
	private int creditLineNum = 0;
	private boolean creditNeedsClear = false;
	private int bannerType;
	private String shoutText = null;
	private Image shoutImage = null;
	/**
	 * Read from a "%IG(n)" line: 1 picks images[65], the sound "objection02" and strings[69]; any
	 * other value picks images[64], "holdit" and strings[70].
	 */
	private static int objectionType = 0;
	/**
	 * Index of the text block that holds the evidence entries and the events from 9999 up; start
	 * sets it to 8, the last of the nine blocks.
	 */
	private static int evidenceBlock;
	/**
	 * Bytes of the nine UTF strings read from the text resource, one per block; each parser turns
	 * them back into a String with the platform default encoding.
	 */
	private static byte[][] textBlocks = new byte[9][];
	/**
	 * optionIndex is the pointer row in the options menu (0 to 3); confirmIndex is the row in the
	 * save and quit prompts, 0 for the first answer and 1 for the second.
	 */
	private static int optionIndex;
	private static int confirmIndex;
	/**
	 * Shared by screens 6 and 7: the first 120 paints there only count while keys are discarded,
	 * and once introDone is set the wait is not repeated.
	 */
	private static boolean introDone = false;
	private static int introTicks = 0;
	/**
	 * Number of frames drawTalk animates before typing resumes.
	 */
	private static int bannerFrames = 30;
	/**
	 * Name slot chosen in drawScene from the speaker code; the mapping is not in order.
	 */
	private static int speakerIndex = 0;
	/**
	 * Eleven names taken from strings 51 to 61.
	 */
	private String[] speakerNames;
	private int nameBoxWidth;
	private int nameBoxHeight;
	private int nameBoxX;
	private int nameBoxY;
	private int reservedValue = 0;
	/**
	 * Left edge of the 208-pixel-wide stage when centred; start derives it from the screen width.
	 */
	private int stageX;
	/**
	 * Multiplier on the fixed offsets in drawSlide; with 1 the slide image rests 30 px right of
	 * stageX.
	 */
	private int slideScale = 1;
	/**
	 * Top-level mode read by paint: 1 main menu, 2 story, 3 and 8 ending credits and their pause,
	 * 5 logo, 6 loading, 7 language picker, 9 after loading, 10 and 11 closing screen and exit, 12
	 * menu texts, 13 portal message.
	 */
	private static int screen = 0;
	private static boolean loadStarted = false;
	/**
	 * Story sub-state while screen is 2, dispatched by drawEvent and keyPressed. Most changes
	 * first copy the old value into previousState, and several handlers read it to know where they
	 * came from, as drawObjection does with 30.
	 */
	private static int currentState = 10;
	private static int previousState = 10;
	/**
	 * Set while a prompt is replayed after its key press, so that the prompt command does not stop
	 * in state 50 a second time.
	 */
	private static boolean resumeFromPrompt = false;
	/**
	 * Set when the record view is left with key bit 1024; the next handleSelection, handleAction
	 * or drawWrappedPage call skips reopening the record and clears it.
	 */
	private static boolean leftRecord = false;
	private static boolean itemViewed = false;
	private static boolean choiceActive = false;
	/**
	 * While false the stage background is not redrawn, a full page leads to state 190, and key bit
	 * 1024 restarts the story from event 3930.
	 */
	private static boolean continuable = true;
	private AudioPlayer audio;
	private int trackId = -1;
	private int prevTrackId = -1;
	private int resumeTrack = -1;
	/**
	 * Both start as off; loadStep turns them on, and the menus, the options and a loaded save
	 * change them.
	 */
	private static boolean vibrationOff = true;
	protected boolean soundOff = true;
	private int evidenceX;
	private int arrowX;
	/**
	 * Bitmask of the last key press, one bit per key, set by keyPressed and cleared by whichever
	 * code acts on it. pendingKeys keeps a NUM1 or NUM3 press taken while a page was full, for
	 * handleAction.
	 */
	private static int keys = 0;
	private static int pendingKeys = 0;
	private int displayedItem = 0;
	private int itemFlagValue = 0;
	/**
	 * Item shown in the full-screen evidence view; drawScene switches to that view for any value
	 * of 0 or more and shows the stage for -1.
	 */
	private int selectedItem = -1;
	private byte[] flags;
	private boolean firstRange = true;
	/**
	 * X of the item image on the stage, picked in drawScene by background.
	 */
	private int itemX;
	/**
	 * Medium system font set in start; every text width and row height comes from it.
	 */
	private static Font font;
	private int colorIndex = 0;
	/**
	 * Four (dx, dy) pairs. Drawing a string once at each offset in one colour and then unshifted
	 * in another gives a one-pixel outline.
	 */
	private static int[] shadowOffsets = {1, 0, -1, 0, 0, -1, 0, 1};
	/**
	 * When true, dialog types several characters per call and skips per-character delays; confirm
	 * during slow typing sets it.
	 */
	private static boolean instantText = false;
	private int lineStartIdx = 0;
	/**
	 * 1 or 2 shows the banner from strings 42 or 43 on the stage; reset to 0 wherever drawDialog
	 * clears the panel.
	 */
	private int verdict = 0;
	/**
	 * Block whose entries are cached in blockMessages; -1 makes drawEvent split its block again.
	 */
	private int loadedBlock = -1;
	private String[] blockMessages;
	private boolean typeDelay = true;
	/**
	 * Row offset of the typing row below the panel top at y 110; each wrap adds one font height
	 * plus 1.
	 */
	private int pageOffsetY;
	/**
	 * Text colours selected by "%c(n)": white, red, blue and green for n 0 to 3.
	 */
	private int[] palette = {0xFFFFFF, 0xFF0000, 0x0000FF, 0x30B030};
	/**
	 * Characters of the measured word not yet drawn; raised while measuring and lowered per drawn
	 * character.
	 */
	private int pendingChars = 0;
	/**
	 * X of the next character inside the panel, before the 4 px margin.
	 */
	private int lineX = 0;
	/**
	 * True at the start of a word; the typing loop then measures the whole word to decide whether
	 * it fits on the row.
	 */
	private boolean atWordStart = true;
	/**
	 * Makes the next typed character start at x 0; "%n" clears it so text continues on the same
	 * row.
	 */
	private boolean resetLine = false;
	/**
	 * Makes drawDialog clear the panel on its next call; set when a page fills so the next page
	 * starts empty.
	 */
	private boolean clearText = false;
	/**
	 * Scroll state of the description in the evidence view: wrapIndex walks wrapped rows,
	 * scrollTop is the first one shown, wrapStop the first that did not fit and wrapLast the last
	 * to draw; scrolled tells which part is on screen.
	 */
	private int wrapIndex = 0;
	private int wrapStop = 0;
	private int scrollTop = 0;
	private boolean scrolled = false;
	private int scrollReset = 0;
	private int wrapLast = 0;
	private int[] foundFlags = new int[2];
	private int closeupIndex = 0;
	/**
	 * Size of the small boxes at the stage top; labelH is set once in start, labelW per box in
	 * drawScene.
	 */
	private static int labelW;
	private static int labelH;
	private Image frameImage;
	/**
	 * Event being shown. returnEventId is where penalty event 9999 returns, presentTarget the
	 * event for a correct presentation, and testimonyEvent the event a NUM1 press jumps to.
	 */
	private int eventId = 0;
	private int returnEventId = 0;
	private int presentTarget = 0;
	private int testimonyEvent = 0;
	/**
	 * Scene codes: background, character (tens digit a figure, ones digit a pose) and speaker; all
	 * three are saved and passed to drawScene.
	 */
	private int background = 0;
	private int character = 0;
	private int speaker = 0;
	// event ids grouped by the text block that holds them
	private final int[][] sceneEvents = {{3930, 3940, 4270, 4280, 4290, 4300, 4310, 4320, 4330, 4340, 4350, 4360, 4370, 4380,
			4390, 4410, 4430}, {4440, 4450, 4460, 4470, 4480, 4490, 4500, 4510, 4520, 4570, 4580, 4590, 5150, 4600},
			{4690, 4695, 4696, 4700, 4710, 4730, 4740, 4750, 4760, 4770, 4790, 4820, 4830, 4840, 4850, 4860, 4870, 4880,
			4890, 4910, 4920, 4930},
			{4900, 4950, 4960, 4970, 4795, 4796, 4980, 5000, 5010, 5040, 5050, 5060, 5080, 5090, 5100, 5120, 5130, 5140,
			5160}, {5300, 5280, 5290, 5340, 5350, 5360, 5370, 5390, 5380, 5400, 5410, 5420, 5500, 5490},
			{5460, 5510, 5520, 5530, 5470, 5660, 5670, 5680, 5690, 5630, 5540, 5550, 5620},
			{5560, 5580, 5590, 5600, 5570, 5610, 5650, 5655, 5656, 5730, 5740, 5750, 5760, 5770, 5780, 5840, 5790, 5800,
			5810, 5820, 5830}, {5850, 5990, 5980, 5890, 5950}};
	/**
	 * Per-character delay from "%s(n)"; the pause is sleep(charDelay << 1), so 45 gives sleep(90),
	 * which is 30 ms after sleep divides by 3.
	 */
	private int charDelay = 0;
	/**
	 * Remaining lives, 5 for a new game. "%Del" lines take one, and at 0 drawDialog switches to
	 * event 19999.
	 */
	private int lives;
	private boolean showLives;
	private boolean showTabs = true;
	/**
	 * Value of "%Ss(n)"; 1 sets the verdict-1 banner at once and, while no verdict is set, shows a
	 * caption at the top left.
	 */
	private int statusFlag = 0;
	/**
	 * Set when the description did not fit; key bit 512 then flips between its first and second
	 * screenful.
	 */
	private boolean moreText = false;
	private boolean textToggle = false;
	/**
	 * True when the header tabs have focus in the record view, where up and down flip it; in state
	 * 40 it is forced false.
	 */
	private boolean focusTop = true;
	/**
	 * Selects the tab caption, strings 36 or 37; flipped on every page switch.
	 */
	private boolean toggleOn = false;
	private int drawnCount = 0;
	/**
	 * flashType comes from "%Pset(n)"; flashFrame counts the six frames of drawFlash.
	 */
	private int flashType = 0;
	private int flashFrame = 0;
	/**
	 * 94 byte positions of the images in the image resource; index 93 holds the end of the last
	 * image.
	 */
	private int[] imageOffsets;
	/**
	 * Denominator of the loading bar. Progress reaches 18 after the nine text blocks, two per
	 * block, and 110 after the images.
	 */
	private static int progressMax;
	/**
	 * All image bytes after the offset table, indexed from offsets[0].
	 */
	private byte[] imageData;
	private int progress = 0;
	/**
	 * Block found for the current event id; kept between calls.
	 */
	private static int foundBlock = -1;
	private static String blockText;
	private static String[] messageLines = null;
	/**
	 * textIndex and charPos locate the typing position in messageLines; the saved pair keeps it
	 * while menus or the evidence view reuse them.
	 */
	private static int textIndex = 0;
	private static int charPos = 0;
	private static int savedTextIndex = 0;
	private static int savedCharPos = 0;
	/**
	 * True when one character is typed per call; keyPressed treats confirm as a speed-up only
	 * then.
	 */
	private static boolean singleStep = true;
	/**
	 * Frame counter of the running animation; each animation sets it back to 0 when it ends.
	 */
	private static int frame = 0;
	/**
	 * Progress of drawSlide: slideX for sliding in, slideY for the hold and slideStep for the
	 * downward move per frame.
	 */
	private static int slideY = 0;
	private static int slideX = 0;
	/**
	 * Lowered when a page fills while continuable is false; restarts set it back to 0.
	 */
	private static int pageCount = 0;
	private static int slideStep = 2;
	/**
	 * Characters typed per call in instant mode, capped by maxCharsPerFrame at 15.
	 */
	private static int charsPerFrame = 1;
	private static int maxCharsPerFrame = 15;
	private String currentLine;
	/**
	 * Letter of the last "%" command; in state 50 keyPressed opens the choice page for "y" and the
	 * evidence view for "m", and drawPresentResult skips the penalty after "m".
	 */
	private String currentCmd;
	private String cmdPrefix;
	private String[] choiceLines = null;
	private String itemText;
	private String[] itemEntries;
	private String[] itemLines;
	private int itemTextLength;
	/**
	 * Events for the left and right keys in state 30, from "%l(a)(b)"; 0 disables that side.
	 */
	private int leftChoice = 0;
	private int rightChoice = 0;
	/**
	 * Item index that must be presented, from "%i" or "%M"; -1 for none.
	 */
	private int choice = -1;
	private int nextLineIdx = 0;
	private int fadeCounter = 0;
	/**
	 * Number of wrapped lines scrolled in drawCredits.
	 */
	private int creditsScroll = 0;
	/**
	 * Guards the one-time setup in start.
	 */
	private boolean started = false;

	/**
	 * Draws with the top-left corner at (x, y).
	 */
	private static void drawImage(Graphics graphics, Image image, int x, int y) {
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * With the BOTTOM | LEFT anchor, y is the bottom edge of the text, not its top. This is why
	 * every caller adds font.getHeight() to get the first line below a top margin.
	 */
	private static void drawText(Graphics graphics, String str, int x, int y) {
		graphics.drawString(str, x, y, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Full-screen mode gives the 110-pixel stage and the panel below it the whole display; the
	 * midlet reference is kept in a static.
	 */
	public AdventureCanvas(phoenix game) {
		setFullScreenMode(true);
		midlet = game;
	}

	/**
	 * Reads the first UTF string of resource "/l" as the only language name. A read failure leaves
	 * the slot null, and the stream is closed either way.
	 */
	private final void loadLanguageNames() {
		DataInputStream in = null;
		languageNames = new String[1];
		try {
			in = new DataInputStream(getClass().getResourceAsStream("/l"));
			for (int i = 0; i < 1; i++) {
				languageNames[0] = in.readUTF();
			}
		} catch (Throwable ex) {
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reads 93 ints of image start positions from "img", then fills imageData with every following
	 * byte up to position 127182, which is also stored as offsets[93]. The array passed in needs
	 * 94 slots.
	 */
	private void loadOffsets(int[] offsets, int count) {
		DataInputStream inputStream = null;
		try {
			inputStream = new DataInputStream(getClass().getResourceAsStream("img"));
			for (int i = 0; i < 93; i++) {
				offsets[i] = inputStream.readInt();
			}
			// The fixed end lets loadImage use offsets[i + 1] as the end of image i for the last
			// image too.
			offsets[93] = 127182;
			// Positions count from the start of the resource, and imageData starts at offsets[0],
			// right after the table that was just read.
			int length = 127182 - offsets[0];
			this.imageData = new byte[length];
			for (int i = 0; i < length; i++) {
				this.imageData[i] = inputStream.readByte();
			}
		} catch (Exception e) {
		}
		// Runs after a failure too; if the stream was never opened, close throws and is ignored.
		try {
			inputStream.close();
		} catch (Exception e2) {
		}
	}

	/**
	 * Decodes image index from the shared buffer. Offsets are file positions, so offsets[0] is
	 * subtracted to get the index into imageData. Returns null if decoding fails, and the caller
	 * stores that null as is.
	 */
	private Image loadImage(int index) {
		try {
			return Image.createImage(this.imageData, this.imageOffsets[index] - this.imageOffsets[0],
					this.imageOffsets[index + 1] - this.imageOffsets[index]);
		} catch (Exception e) {
			return null;
		} finally {
			System.gc();
		}
	}

	/**
	 * Resource "/l" holds the language name first, then 81 strings per language in order. Skips
	 * the name and the 81 * language strings of earlier languages, then reads 81; for language 0
	 * only the name is skipped. A read error leaves the rest null.
	 */
	private final void loadStrings() {
		DataInputStream in = null;
		strings = new String[81];
		try {
			in = new DataInputStream(getClass().getResourceAsStream("/l"));
			for (int i = 0; i < 1; i++) {
				in.readUTF();
			}
			for (int i = 0; i < 81 * language; i++) {
				in.readUTF();
			}
			for (int i = 0; i < 81; i++) {
				strings[i] = in.readUTF();
			}
		} catch (Throwable ex) {
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private void advanceProgress(int steps) {
		this.progress += steps;
	}

	/**
	 * Turns the key code into one bit in keys, then runs the handler for the current screen and
	 * state. States 30, 50 and 70, among others, return without clearing keys, so the bits left
	 * there reach handleAction or handleSelection on the next paint.
	 */
	protected final void keyPressed(int keyCode) {
		// The masks used elsewhere pair a negative code with a digit: 0x200100 is -5 or NUM5
		// (confirm), 0x40002 is -1 or NUM2, 0x1000040 is -2 or NUM8, 0x100004 is -3 or NUM4,
		// 0x400020 is -4 or NUM6; 0x400 is -7 and 0x200 is -6.
		switch (keyCode) {
			case -7:
				keys = 1024;
				break;
			case -6:
				keys = 512;
				break;
			case -5:
				keys = 256;
				break;
			case -4:
				keys = 32;
				break;
			case -3:
				keys = 4;
				break;
			case -2:
				keys = 64;
				break;
			case -1:
				keys = 2;
				break;
			case KEY_POUND:
				keys = 8;
				break;
			// Each digit key maps to bit 16 + digit, so KEY_NUM0 gives 65536 and KEY_NUM9 gives
			// 33554432.
			case KEY_NUM0:
				keys = 65536;
				break;
			case KEY_NUM1:
				keys = 131072;
				break;
			case KEY_NUM2:
				keys = 262144;
				break;
			case KEY_NUM3:
				keys = 524288;
				break;
			case KEY_NUM4:
				keys = 1048576;
				break;
			case KEY_NUM5:
				keys = 2097152;
				break;
			case KEY_NUM6:
				keys = 4194304;
				break;
			case KEY_NUM7:
				keys = 8388608;
				break;
			case KEY_NUM8:
				keys = 16777216;
				break;
			case KEY_NUM9:
				keys = 33554432;
				break;
			default:
				keys = 0;
				break;
		}

		// Language picker. With language 0, the only entry in languageNames, both up and down keep
		// it at 0; confirm goes on to the loading screen.
		if (screen == 7) {
			if ((keys & 0x40002) != 0) {
				if (language == 0) {
					language = 0;
				} else {
					language--;
				}
			}
			if ((keys & 0x1000040) != 0) {
				if (language == 0) {
					language = 0;
				} else {
					language++;
				}
			}
			if ((keys & 0x200100) != 0) {
				screen = 6;
			}
			// Cleared so the picker's key does not reach the story handlers below.
			keys = 0;
		}

		if (currentState == 20) {
			switch (previousState) {
				case 20:
					if ((keys & 0x200100) != 0) {
						previousState = currentState;
						currentState = 10;
						textIndex = 0;
						charPos = 0;
						wrappedRowCount = 0;
						indent = 0;
						choiceIndex = 0;
						resetLine = true;
					}
					break;
				default:
					break;
			}
		}

		// In the typing state: confirm during one-at-a-time typing turns on instantText until the
		// next page or prompt; key 1024 while continuable is false restarts from event 3930 with
		// music stopped.
		if (screen == 2) {
			if (currentState == 10) {
				if (singleStep && (keys & 0x200100) != 0) {
					instantText = true;
					keys = 0;
				}
				if (!continuable && (keys & 0x400) != 0) {
					pageCount = 0;
					textIndex = 0;
					charPos = 0;
					background = 0;
					frameImage = null;
					continuable = true;
					eventId = 3930;
					loadedBlock = -1;
					prevTrackId = -1;
					audio.stopMidi();
					clearText = true;
					previousState = currentState;
					currentState = 10;
				}
			}
		} else if (screen == 13 && (keys & 0x400) != 0) {
			screen = 1;
			keys = 0;
		}

		// Screen 8 holds the ending credits until confirm returns to screen 3 for the next line.
		if (screen == 8) {
			if ((keys & 0x200100) == 0) {
				return;
			}
			screen = 3;
		} else {
			// Prompt reached through "%p", "%y" or "%m". Only confirm acts here; other keys stay
			// in keys for handleSelection.
			if (currentState == 50) {
				if ((keys & 0x200100) != 0) {
					testimonyEvent = 0;
					// "y" opens the choice page built from the lines after "@S"; previousState
					// becomes 50 here and drawWrappedPage moves it to 20 once drawn.
					if (currentCmd.equals("y")) {
						if (previousState != 20) {
							previousState = currentState;
							currentState = 20;
						}
						savedCharPos = charPos;
						if (screen == 1) {
							prevTrackId = -1;
							audio.stopMidi();
							displayedItem = 0;
							screen = 1;
						}
						return;
					}
					// "m" opens the evidence view for presenting, saving both text positions;
					// rangeEnd 21 lets the cursor reach item 20 on this page.
					if (currentCmd.equals("m")) {
						firstRange = true;
						showTabs = false;
						scrolled = false;
						wrapIndex = 0;
						wrapStop = 0;
						scrollTop = 0;
						moreText = false;
						previousState = currentState;
						currentState = 40;
						savedCharPos = charPos;
						savedTextIndex = textIndex;
						showProfiles = false;
						cursor = rangeSplit;
						rangeStart = rangeSplit;
						rangeEnd = 21;
						toggleOn = false;
						selectedItem = rangeSplit;
						return;
					}
					// Any other prompt continues the dialog. savedCharPos is the command letter,
					// so two before it plus drawDialog's increment lands on the "%";
					// resumeFromPrompt stops the replayed command from waiting again. Example: "%"
					// at 10, letter at 11, charPos 9, next call reads 10.
					previousState = currentState;
					currentState = 10;
					charPos = savedCharPos - 2;
					resumeFromPrompt = true;
					itemViewed = false;
					resetLine = true;
					instantText = false;
					textToggle = false;
					return;
				}
				return;
			}
			// Ended story: only key 1024 acts, clearing the scene, text and music and restarting
			// at event 3930 with loadedBlock -1 so its block is split again.
			if (currentState == 190) {
				if ((keys & 0x400) != 0) {
					pageCount = 0;
					textIndex = 0;
					charPos = 0;
					background = 0;
					frameImage = null;
					continuable = true;
					eventId = 3930;
					loadedBlock = -1;
					prevTrackId = -1;
					audio.stopMidi();
					previousState = currentState;
					currentState = 10;
				}
				return;
			}
			if (currentState == 200) {
				if ((keys & 0x200100) != 0) {
					previousState = currentState;
					currentState = 190;
					resetLine = true;
					instantText = false;
					textToggle = false;
				}
				if ((keys & 0x400) != 0) {
					pageCount = 0;
					textIndex = 0;
					charPos = 0;
					background = 0;
					frameImage = null;
					continuable = true;
					eventId = 3930;
					loadedBlock = -1;
					prevTrackId = -1;
					audio.stopMidi();
					previousState = currentState;
					currentState = 10;
				}
				return;
			}
			// Close-up from "@IT": confirm returns to typing two characters past the saved
			// position, and itemViewed stops the same command from reopening it.
			if (currentState == 90) {
				if ((keys & 0x200100) != 0) {
					previousState = currentState;
					currentState = 10;
					charPos = savedCharPos + 2;
					itemViewed = true;
					resetLine = true;
					textToggle = false;
				}
				return;
			}
			// Message after saving: confirm returns to the options menu.
			if (currentState == 100) {
				if ((keys & 0x200100) != 0) {
					previousState = currentState;
					currentState = 60;
					keys = 0;
					resetLine = true;
				}
				return;
			}
			// Full page waiting. Confirm continues one before the saved position, which
			// drawDialog's increment turns back into the saved position.
			if (currentState == 70) {
				if ((keys & 0x200100) != 0) {
					previousState = currentState;
					currentState = 10;
					charPos = savedCharPos - 1;
					resetLine = true;
					instantText = false;
					return;
				}
				// During testimony, NUM1 and NUM3 are stored in pendingKeys for handleAction to
				// act on in state 30, and typing jumps to ten characters before the end of the
				// current line.
				if (testimonyEvent > 0) {
					if ((keys & 0x20000) != 0 && testimonyEvent > 0) {
						pendingKeys = keys;
						keys &= ~0x20000;
						charPos = messageLines[textIndex].length() - 10;
						previousState = currentState;
						currentState = 10;
						return;
					}
					if ((keys & 0x80000) != 0) {
						pendingKeys = keys;
						keys &= ~0x80000;
						charPos = messageLines[textIndex].length() - 10;
						previousState = currentState;
						currentState = 10;
						return;
					}
				}
				return;
			}
			if (currentState == 30) {
				if ((keys & 0x200100) != 0) {
					previousState = currentState;
					currentState = 10;
					choice = -1;
					testimonyEvent = 0;
					choiceActive = false;
					resetLine = true;
					instantText = false;
					textToggle = false;
					return;
				}
				if ((keys & 0x100004) != 0) {
					keys &= ~0x100004;
					if (leftChoice > 0) {
						eventId = leftChoice;
						previousState = currentState;
						currentState = 10;
						textIndex = 0;
						charPos = 0;
						choiceActive = false;
						resetLine = true;
						instantText = true;
						choice = -1;
					}
					return;
				}
				if ((keys & 0x400020) != 0) {
					keys &= ~0x400020;
					if (rightChoice > 0) {
						eventId = rightChoice;
						previousState = currentState;
						currentState = 10;
						textIndex = 0;
						charPos = 0;
						choiceActive = false;
						resetLine = true;
						instantText = true;
						choice = -1;
					}
				}
				return;
			}
			// Presenting evidence. Confirm acts only during testimony or when a present target is
			// set; previousState 30 (entered with NUM3 from a choice) picks strings[69],
			// images[65] and "objection", anything else strings[71], images[66] and "takethat".
			if (currentState == 40) {
				if ((keys & 0x200100) != 0) {
					if (testimonyEvent > 0 || presentTarget > 0) {
						if (previousState == 30) {
							shoutText = strings[69];
						} else {
							shoutText = strings[71];
						}
						if (previousState == 30) {
							shoutImage = images[65];
						} else {
							shoutImage = images[66];
						}
						resetLine = true;
						prevTrackId = -1;
						audio.stopMidi();
						if (previousState == 30) {
							if (!soundOff) {
								audio.playSoundEffect("objection");
							}
						} else if (!soundOff) {
							audio.playSoundEffect("takethat");
						}
						// The cursor at the moment of confirming is what drawPresentResult checks
						// against choice.
						presentedItem = cursor;
						previousState = currentState;
						currentState = 110;
					}
				} else if ((keys & 0x400) != 0) {
					currentState = 10;
					previousState = 40;
					keys = 0;
					selectedItem = -1;
					cursor = -1;
					textIndex = savedTextIndex;
					charPos = 0;
					instantText = true;
					resetLine = true;
				} else {
					if (showProfiles) {
						clearEdge(-3, 0, 3, 110);
						clearEdge(screenWidth, 0, 3, 110);
					}
					if (currentState == 40) {
						focusTop = false;
					}
					// Key bit 512 flips a long description between its top and the first row that
					// did not fit.
					if ((keys & 0x200) != 0) {
						keys &= ~0x200;
						if (moreText) {
							if (scrolled) {
								scrollTop = 0;
								scrolled = false;
							} else {
								scrollTop = wrapStop;
								scrolled = true;
							}
						}
						selectedItem = cursor;
					}
					// currentState is still 40 in this branch, so up and down only have their bits
					// cleared.
					if ((keys & 0x40002) != 0 || (keys & 0x1000040) != 0) {
						keys = (keys &= ~0x40002) & 0xfeffffbf;
						if (currentState != 40) {
							focusTop = !focusTop;
						}
					}
					// focusTop was just forced false, so left steps the cursor back to the
					// previous item whose flag is 1.
					if ((keys & 0x100004) != 0) {
						keys &= ~0x100004;
						if (focusTop) {
							toggleOn = !toggleOn;
							scrolled = false;
							wrapStop = 0;
							scrollTop = 0;
							moreText = false;
							scrollReset = 0;
							if (testimonyEvent <= 0 && presentTarget <= 0) {
								if (firstRange) {
									firstRange = false;
									selectedItem = 0;
									cursor = selectedItem;
									rangeStart = 0;
									rangeEnd = rangeSplit;
								} else {
									firstRange = true;
									selectedItem = rangeSplit;
									cursor = selectedItem;
									rangeStart = rangeSplit;
									rangeEnd = rangeLimit;
								}
							} else if (showProfiles) {
								showProfiles = false;
							} else {
								showProfiles = true;
							}
						} else {
							scrolled = false;
							wrapStop = 0;
							scrollTop = 0;
							moreText = false;
							scrollReset = 0;
							// Wraps inside [rangeStart, rangeEnd). Example: range 9 to 20 and
							// cursor 9 give 20, then 19, stepping down until a flag is 1; the
							// range needs at least one such flag or the loop does not end.
							if (cursor <= rangeStart) {
								cursor = rangeEnd;
							}
							do {
								cursor--;
								if (cursor < rangeStart) {
									cursor = rangeEnd - 1;
								}
							} while (flags[cursor] != 1);
							selectedItem = cursor;
						}
					} else if ((keys & 0x400020) != 0) {
						keys &= ~0x400020;
						if (focusTop) {
							toggleOn = !toggleOn;
							scrolled = false;
							wrapStop = 0;
							scrollTop = 0;
							moreText = false;
							scrollReset = 0;
							if (testimonyEvent <= 0 && presentTarget <= 0) {
								if (firstRange) {
									firstRange = false;
									selectedItem = 0;
									cursor = selectedItem;
									rangeStart = 0;
									rangeEnd = rangeSplit;
								} else {
									firstRange = true;
									selectedItem = rangeSplit;
									cursor = selectedItem;
									rangeStart = rangeSplit;
									rangeEnd = rangeLimit;
								}
							} else if (showProfiles) {
								showProfiles = false;
							} else {
								showProfiles = true;
							}
						} else {
							scrolled = false;
							wrapStop = 0;
							scrollTop = 0;
							moreText = false;
							scrollReset = 0;
							// Same in the other direction. Example: range 9 to 20 and cursor 19
							// give 8, then 9, stepping up to the first flag of 1.
							if (cursor >= rangeEnd - 1) {
								cursor = rangeStart - 1;
							}
							do {
								cursor++;
								if (cursor > rangeEnd - 1) {
									cursor = rangeStart;
								}
							} while (flags[cursor] != 1);
							selectedItem = cursor;
						}
					}
					// Kept in step with the cursor after every key.
					presentedItem = cursor;
				}
				keys = 0;
				return;
			}
			// The only state left to handle is 80, browsing the record.
			if (currentState != 80) {
				return;
			}
			// Key 1024 returns to the state that opened the record and retypes the saved line;
			// leftRecord keeps that exit from reopening the record at once.
			if ((keys & 0x400) != 0) {
				currentState = previousState;
				previousState = 80;
				keys = 0;
				selectedItem = -1;
				cursor = -1;
				textIndex = savedTextIndex;
				charPos = 0;
				leftRecord = true;
				instantText = true;
				resetLine = true;
			}
			if (currentState == 40) {
				focusTop = false;
			}
			// Bit 512 flips the description scroll as in state 40.
			if ((keys & 0x200) != 0) {
				keys &= ~0x200;
				if (moreText) {
					if (scrolled) {
						scrollTop = 0;
						scrolled = false;
					} else {
						scrollTop = wrapStop;
						scrolled = true;
					}
				}
				selectedItem = cursor;
			} else if ((keys & 0x40002) == 0 && (keys & 0x1000040) == 0) {
				// Left with list focus steps back to the previous item with flag 1 inside
				// [recordStart, recordEnd); with header focus it switches between the 0 to 8 and 9
				// to 19 pages and flips the tab caption.
				if ((keys & 0x100004) != 0) {
					keys &= ~0x100004;
					if (!focusTop) {
						wrapIndex = 0;
						wrapStop = 0;
						scrollTop = 0;
						moreText = false;
						scrollReset = 0;
						if (cursor <= recordStart) {
							cursor = recordEnd;
						}
						do {
							cursor--;
							if (cursor < recordStart) {
								cursor = recordEnd - 1;
							}
						} while (flags[cursor] != 1);
						selectedItem = cursor;
					} else {
						toggleOn = !toggleOn;
						wrapIndex = 0;
						wrapStop = 0;
						scrollTop = 0;
						moreText = false;
						scrollReset = 0;
						if (firstRange) {
							firstRange = false;
							selectedItem = 0;
							cursor = selectedItem;
							recordStart = 0;
							recordEnd = rangeSplit;
						} else {
							firstRange = true;
							selectedItem = rangeSplit;
							cursor = selectedItem;
							recordStart = rangeSplit;
							recordEnd = rangeLimit;
						}
					}
				} else if ((keys & 0x400020) != 0) {
					keys &= ~0x400020;
					if (!focusTop) {
						wrapIndex = 0;
						wrapStop = 0;
						scrollTop = 0;
						moreText = false;
						scrollReset = 0;
						if (cursor >= recordEnd - 1) {
							cursor = recordStart - 1;
						}
						do {
							cursor++;
							if (cursor > recordEnd - 1) {
								cursor = recordStart;
							}
						} while (flags[cursor] != 1);
						selectedItem = cursor;
					} else {
						toggleOn = !toggleOn;
						wrapIndex = 0;
						wrapStop = 0;
						scrollTop = 0;
						moreText = false;
						scrollReset = 0;
						if (firstRange) {
							firstRange = false;
							selectedItem = 0;
							cursor = selectedItem;
							recordStart = 0;
							recordEnd = rangeSplit;
						} else {
							firstRange = true;
							selectedItem = rangeSplit;
							cursor = selectedItem;
							recordStart = rangeSplit;
							recordEnd = rangeLimit;
						}
					}
				} else {
					// Any other key resets the description rows.
					wrapIndex = 0;
					wrapStop = 0;
				}
			} else {
				// Up or down moves focus between the header tabs and the item list.
				keys = (keys &= ~0x40002) & 0xfeffffbf;
				if (currentState != 40) {
					focusTop = !focusTop;
				}
			}
		}
		// Paths that reach here leave no key bits for the next paint.
		keys = 0;
	}

	/**
	 * A release clears every bit, so a key not yet acted on at release is dropped.
	 */
	protected final void keyReleased(int keyCode) {
		keys = 0;
	}

	/**
	 * Draws one frame into backBuffer: a music restart after hiding, the screen's content, the
	 * soft-key labels, then one copy to the display.
	 */
	public final void paint(Graphics graphics) {
		if (backBuffer != null) {
			Graphics buffer = backBuffer.getGraphics();
			buffer.setFont(font);
			if (hidePending != 0) {
				if (!soundOff) {
					selectTrack();
					audio.playCurrentTrack();
				}
				hidePending = 0;
				redrawAfterHide = true;
			}

			switch (screen) {
				case 1:// main Menu
					labels[0] = null;
					labels[1] = strings[13];
					drawMainMenu(buffer);
					break;
				// drawEvent draws the current event; an id it cannot place sets eventId 0, which
				// returns to the main menu.
				case 2:
					labels[0] = null;
					labels[1] = null;
					drawEvent(buffer, eventId);
					if (eventId == 0) {
						screen = 1;
						keys = 0;
					}
					break;
				// Ending credits draw one wrapped line per paint under the title image without
				// clearing, so lines accumulate down the screen.
				case 3: {
					String[] creditLines = new String[4];
					creditLines[0] = strings[23];
					creditLines[1] = title;
					creditLines[2] = strings[24];
					creditLines[3] = strings[25];
					wrappedLines = wrapText(creditLines[creditPart], screenWidth - 5);
					if (creditLine > wrappedLines.length - 1) {
						creditLine = 0;
						creditPart++;
					} else {
						creditLine++;
					}
					if (creditNeedsClear) {
						creditNeedsClear = false;
						buffer.setColor(0, 0, 0);
						buffer.fillRect(0, 0, screenWidth, screenHeight);
						drawImage(buffer, images[54], (screenWidth - 156) / 2, 2);
					}
					drawImage(buffer, images[54], (screenWidth - 156) / 2, 2);
					if (creditPart < creditLines.length) {
						// Part 1, the title, is drawn in blue and the rest in white.
						if (creditPart == 1) {
							buffer.setColor(0, 0, 255);
						} else {
							buffer.setColor(255, 255, 255);
						}
						wrappedLines = wrapText(creditLines[creditPart], screenWidth - 5);
						if (creditLine <= wrappedLines.length - 1) {
							// Rows stack from creditBaseY. Example: font height 16 and creditBaseY
							// 105 from drawEvent(10000) put row 2 at 105 + 2 * 17 + 16 = 155.
							creditY = creditBaseY + creditLineNum * (font.getHeight() + 1) + font.getHeight();
							if (creditY < screenHeight - font.getHeight()) {
								drawText(buffer, wrappedLines[creditLine],
										(screenWidth - font.stringWidth(wrappedLines[creditLine])) / 2, creditY);
								creditLineNum++;
								break;
							}
							// No room: creditLine steps back so this line is drawn again after the
							// pause, rows restart at 5 + 79 + font height, and the screen is
							// cleared first.
							creditLine--;
							creditLineNum = 0;
							creditBaseY = 5;
							creditBaseY += 79 + font.getHeight();
							creditNeedsClear = true;
							screen = 8;
							break;
						}
						screen = 8;
						break;
					}
					// All four parts shown: back to the main menu.
					eventId = 0;
					screen = 1;
					break;
				}
				// Logo screen: drawn once, then the strings and the language name are loaded and
				// the next paint goes to screen 6.
				case 5:
					labels[0] = null;
					labels[1] = null;
					try {
						buffer.setColor(0, 0, 0);
						buffer.fillRect(0, 0, screenWidth, screenHeight);
						logoImage = Image.createImage("/l.png");
						drawImage(buffer, logoImage, (screenWidth - logoImage.getWidth()) / 2,
								screenHeight / 3 + screenHeight / 10);
						System.gc();
						loadStrings();
						loadLanguageNames();
						screen = 6;
					} catch (Exception e) {
						new StringBuffer().append("Displaying Riverstone logo: ")
								.append(e.getMessage())
								.append(" ").append(e.toString())
								.toString();
					}
					break;
				case 6:
					labels[0] = null;
					labels[1] = null;
					// The first 120 paints only count while keys are discarded; after that each
					// paint runs one loading step.
					if (!introDone) {
						introTicks++;
						keys = 0;
						if (introTicks >= 120) {
							introDone = true;
						}
						break;
					}
					loadStep(buffer);
					break;
				case 7:
					labels[0] = null;
					labels[1] = null;
					if (!introDone) {
						introTicks++;
						keys = 0;
						if (introTicks >= 120) {
							introDone = true;
						}
						break;
					}
					drawLanguagePicker(buffer);
					break;
				// Reached when loadStep has finished.
				case 9:
					screen = 1;
					textIndex = 0;
					break;
				case 10:
					labels[0] = null;
					labels[1] = null;
					drawLicenseScreen(buffer);
					screen = 11;
					break;
				// Holds the closing screen for sleep(10000), which is about 3.3 s after the
				// division by 3, then run exits the game.
				case 11:
					sleep(10000);
					running = false;
					break;
				case 12:
					labels[0] = null;
					labels[1] = strings[15];
					// menuIndex 5 shows the long text, any other value the short one.
					if (menuIndex == 5) {
						drawCredits(buffer, true);
						break;
					}
					drawCredits(buffer, false);
					break;
				case 13: {
					labels[0] = null;
					labels[1] = strings[15];
					buffer.setColor(0, 0, 0);
					buffer.fillRect(0, 0, screenWidth, screenHeight);
					buffer.setColor(255, 255, 255);
					wrappedLines = wrapText("Go to the video games section of the portal", screenWidth - 5);
					int lineY = screenHeight / 2;
					for (int k = 0; k <= wrappedLines.length - 1; k++) {
						drawText(buffer, wrappedLines[k], (screenWidth - font.stringWidth(wrappedLines[k])) / 2, lineY);
						lineY += font.getHeight() + 2;
					}
					break;
				}
				default:
					break;
			}
			// Soft-key labels in navy boxes, left at the bottom-left and right at the
			// bottom-right; left out while the close-up of state 90 is shown.
			if (currentState != 90) {
				if (labels[0] != null) {
					String str = labels[0];
					buffer.setColor(0, 0, 128);
					buffer.fillRect(0, screenHeight - font.getHeight() - 3, font.stringWidth(str) + 4,
							font.getHeight() + 2);
					buffer.setColor(255, 255, 255);
					buffer.drawRect(0, screenHeight - font.getHeight() - 3, font.stringWidth(str) + 4,
							font.getHeight() + 2);
					drawText(buffer, str, 2, screenHeight - 3);
				}
				if (labels[1] != null) {
					String str = labels[1];
					buffer.setColor(0, 0, 128);
					buffer.fillRect(screenWidth - font.stringWidth(str) - 4, screenHeight - font.getHeight() - 3,
							font.stringWidth(str) + 3, font.getHeight() + 2);
					buffer.setColor(255, 255, 255);
					buffer.drawRect(screenWidth - font.stringWidth(str) - 4, screenHeight - font.getHeight() - 3,
							font.stringWidth(str) + 3, font.getHeight() + 2);
					drawText(buffer, str, screenWidth - font.stringWidth(str) - 2, screenHeight - 3);
				}
			}
			drawImage(graphics, backBuffer, 0, 0);
		}
	}

	/**
	 * Splits wholeStr on every occurrence of pattern, keeping empty pieces including a last one.
	 * The first pass counts matches to size the array and the second fills it. Example: "a&b&"
	 * with "&" gives {"a", "b", ""}.
	 */
	private String[] split(String wholeStr, String pattern) {
		int matchCount = 0;
		String[] result = new String[1];
		result[0] = wholeStr;
		try {
			int patternIndex;
			while ((patternIndex = wholeStr.indexOf(pattern)) >= 0) {
				wholeStr = wholeStr.substring(patternIndex + pattern.length());
				matchCount++;
			}
			matchCount++;
			String rest = result[0];
			result = new String[matchCount];
			int index = 0;
			int matchStart;
			for (; (matchStart = rest.indexOf(pattern)) >= 0; rest = rest.substring(matchStart + pattern.length())) {
				result[index++] = rest.substring(0, matchStart);
			}
			// Text after the last match, empty if the string ended with the pattern.
			result[index] = rest;
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Paints a black strip 3 px wide from y 0 to 110 at x through a new Graphics of backBuffer, so
	 * the caller's colour stays as it was; drawScene uses x -3 and screenWidth.
	 */
	private void clearEdge(int x, int y, int width, int height) {
		Graphics graphics = backBuffer.getGraphics();
		graphics.setColor(0);
		graphics.fillRect(x, 0, 3, 110);
	}

	/**
	 * One loading step per paint on screen 6. The first call also sets everything up. Calls 1 to 9
	 * each read one text block, calls 9, 10 and 11 each decode 31 images, and call 12 sets screen
	 * 9.
	 */
	private final void loadStep(Graphics graphics) {
		keys = 0;
		if (!loadStarted) {
			loadStarted = true;
			labels = new String[2];
			// Only language 0 has a text resource, "/txt".
			switch (language) {
				case 0:
					textResource = "txt";
					break;
				default:
					break;
			}
			loadStrings();
			speakerNames = new String[]{strings[51], strings[52], strings[53], strings[54], strings[55], strings[56],
					strings[57], strings[58], strings[59], strings[60], strings[61]};
			images = new Image[93];
			try {
				textStream = new DataInputStream(getClass()
						.getResourceAsStream("/" + textResource));
				loadingImage = Image.createImage("/0.png");
				// Sound and vibration start enabled; a loaded save can turn them off again.
				soundOff = false;
				vibrationOff = false;
				loadOffsets(imageOffsets = new int[93], 93);
				audio = new AudioPlayer(this);
				audio.loadMidiTracks();
			} catch (Exception ex) {
			}
			title = strings[66];
			textIndex = 0;
		}
		try {
			// Each block is one readUTF string kept as bytes; progress rises by two per block,
			// once here and once through advanceProgress.
			if (textIndex < 9) {
				textBlocks[textIndex] = textStream.readUTF().getBytes();
				textIndex++;
				progress++;
				advanceProgress(1);
				drawLoadingBar(graphics, progress, progressMax, 8);
			} else {
				// Later calls close the text stream again; an error there is caught below.
				textStream.close();
			}
		} catch (Exception ex2) {
			System.out.println("4: " + ex2);
		}
		System.gc();
		if (textIndex >= 9) {
			try {
				// The offset table and image bytes are read again on every batch call.
				loadOffsets(imageOffsets = new int[94], 93);
				batchEnd += imageBatch;
				if (loadedImages < 93) {
					// Decodes images [imageIndex, batchEnd); a failed decode stores null.
					while (imageIndex < batchEnd) {
						images[imageIndex] = loadImage(imageIndex);
						imageIndex++;
					}
					// On the third batch 93 - 62 = 31 does not exceed the batch size, so
					// imageBatch stays 31 and progress loses one, ending at 110.
					if (93 - loadedImages <= imageBatch) {
						imageBatch = 93 - loadedImages;
						progress--;
					}
					loadedImages += imageBatch;
					advanceProgress(imageBatch);
					drawLoadingBar(graphics, progress, progressMax, 8);
					return;
				}
				// On the call after the last batch, loadedImages is 93, so loading ends.
				screen = 9;
				System.gc();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Draws the single language name below a 10 px margin, yellow when it is the selected
	 * language.
	 */
	private void drawLanguagePicker(Graphics graphics2) {
		try {
			graphics2.setColor(0, 0, 0);
			graphics2.fillRect(0, 0, screenWidth, screenHeight);
			for (int i = 0; i < 1; i++) {
				graphics2.setColor(255, 255, 255);
				if (language == 0) {
					graphics2.setColor(255, 255, 0);
				}
				String str = languageNames[0];
				int x = (screenWidth - font.stringWidth(languageNames[0])) / 2;
				drawText(graphics2, str, x, 0 + 10 + font.getHeight());
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Draws the title screen and handles its keys in the same call; keyPressed leaves the bits in
	 * keys for it.
	 */
	private void drawMainMenu(Graphics graphics) {
		int menuItemHeight = font.getHeight() + 4;
		String[] menuItems = new String[6];
		menuItems[0] = strings[26];
		menuItems[1] = strings[27];
		menuItems[2] = strings[28];
		menuItems[3] = strings[30];
		menuItems[4] = strings[33];
		menuItems[5] = strings[32];
		RecordStore store = null;
		// The store is opened with create on, so the first check makes an empty "SR"; only a
		// record count above zero counts as a save.
		if (checkSave) {
			try {
				try {
					store = RecordStore.openRecordStore("SR", true);
					if (store.getNumRecords() != 0) {
						this.noSave = false;
					}
				} catch (Exception ex) {
				} finally {
					if (store != null) {
						store.closeRecordStore();
					}
				}
			} catch (Exception ex) {
			}
			checkSave = false;
		}
		// Every menu frame resets the per-story values, so a new game or a loaded save starts from
		// known ones; charDelay 45 is the normal typing speed.
		background = 0;
		character = 0;
		speaker = 0;
		colorIndex = 0;
		charDelay = 45;
		trackId = -1;
		lineStartIdx = 0;
		displayedItem = 0;
		showLives = false;
		statusFlag = 0;
		testimonyEvent = 0;
		presentTarget = 0;
		returnEventId = 0;
		eventId = 0;
		choice = -1;
		instantText = false;
		typeDelay = true;
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		drawImage(graphics, images[54], (screenWidth - 156) / 2, 2);
		drawImage(graphics, images[57], (screenWidth - 208) / 2, screenHeight - 70);
		graphics.setColor(255, 255, 255);
		// Baseline under the top image: with font height 16, y = 2 + 81 + 16 - 4 = 95.
		int y = 2 + (81 + font.getHeight() - 4);
		String str = strings[64] + " 2 " + strings[65] + " 2";
		drawText(graphics, str, (screenWidth - font.stringWidth(str)) / 2, y);
		y += font.getHeight();
		String name = title;
		drawText(graphics, name, (screenWidth - font.stringWidth(name)) / 2, y);
		graphics.setColor(222, 118, 195);
		// Outline: four pink copies at the shadowOffsets, then white on top.
		for (int x = 0; x < 8; x += 2) {
			drawText(graphics, name, (screenWidth - font.stringWidth(name)) / 2 + shadowOffsets[x],
					y + shadowOffsets[x + 1]);
		}
		graphics.setColor(255, 255, 255);
		drawText(graphics, name, (screenWidth - font.stringWidth(name)) / 2, y);
		drawImage(graphics, images[55], (screenWidth - 147) / 2, screenHeight - 15 - 5 - font.getHeight());
		// Items 2 and 3 show the current setting, strings 28 or 29 and 30 or 31.
		if (soundOff) {
			menuItems[2] = strings[29];
		} else {
			menuItems[2] = strings[28];
		}
		if (vibrationOff) {
			menuItems[3] = strings[31];
		} else {
			menuItems[3] = strings[30];
		}
		String item = menuItems[menuIndex];
		// The selected item sits on a bar of three bands, the outer two one colour and the middle
		// another, with arrow images at both ends.
		y += 3;
		graphics.setColor(17, 72, 147);
		graphics.fillRect(0, y, getWidth(), menuItemHeight / 3);
		graphics.fillRect(0, y + 2 * menuItemHeight / 3 - 1, getWidth(), menuItemHeight / 3);
		graphics.setColor(22, 89, 180);
		graphics.fillRect(0, y + menuItemHeight / 3, getWidth(), menuItemHeight / 3);
		drawImage(graphics, images[85], 5, y + (menuItemHeight - 7) / 2);
		drawImage(graphics, images[86], getWidth() - 5 - 7, y + (menuItemHeight - 7) / 2);
		graphics.setColor(255, 255, 255);
		int textY = y + font.getHeight();
		// Grey when no save exists; confirming it then does nothing.
		if (item.equals(strings[27]) && this.noSave) {
			graphics.setColor(160, 160, 160);
		}
		drawText(graphics, item, (getWidth() - font.stringWidth(item)) / 2, textY - 1);
		if ((keys & 0x200100) != 0) {
			keys &= ~0x200100;
			// New game. The opening event is 3930, all 21 evidence flags and the found flags are
			// cleared, and lives starts at 5. loadedBlock = -1 forces drawEvent to parse the block
			// again.
			if (menuIndex == 0) {
				checkSave = true;
				eventId = 3930;
				loadedBlock = -1;
				for (int i = 0; i < flags.length; i++) {
					flags[i] = 0;
				}
				foundFlags = new int[2];
				lives = 5;
				pageCount = 0;
				continuable = true;
				currentState = 10;
				screen = 2;
				return;
			}
			// Continue: restores the save, restarts its music, forces its block to be split again
			// and has drawDialog redraw the stage.
			if (menuIndex == 1) {
				checkSave = true;
				if (!this.noSave) {
					loadGame();
					if (!soundOff) {
						selectTrack();
						audio.playCurrentTrack();
					}
					loadedBlock = -1;
					screen = 2;
					redrawAfterLoad = true;
					continuable = true;
				}
			} else if (menuIndex == 2) {
				soundOff = !soundOff;
			} else if (menuIndex == 3) {
				// Vibrates once as feedback when vibration is turned on.
				if (!(vibrationOff = !vibrationOff)) {
					try {
						Display.getDisplay(midlet).vibrate(300);
					} catch (Exception ex2) {
					}
				}
			} else if (menuIndex == 4) {
				// Items 4 and 5 both open screen 12; paint picks the text by menuIndex.
				screen = 12;
			} else if (menuIndex == 5) {
				screen = 12;
			} else if (menuIndex == 6) {
				boolean opened = true;
				try {
					midlet.platformRequest("http://portal.example");
				} catch (Exception ex3) {
					opened = false;
				}
				if (opened) {
					midlet.exitGame();
				}
			}
		} else if ((keys & 0x100004) != 0) {
			keys &= ~0x100004;
			if (--menuIndex < 0) {
				menuIndex = menuItems.length - 1;
			}
		} else if ((keys & 0x400020) != 0) {
			keys &= ~0x400020;
			if (++menuIndex > menuItems.length - 1) {
				menuIndex = 0;
			}
		} else {
			// Key 1024 leaves for the closing screen; up and down toggle the setting under the
			// pointer.
			if ((keys & 0x400) != 0) {
				keys &= ~0x400;
				screen = 10;
			} else if ((keys & 0x40002) != 0) {
				keys &= ~0x40002;
				if (menuIndex == 2) {
					soundOff = !soundOff;
				} else if (menuIndex == 3 && !(vibrationOff = !vibrationOff)) {
					try {
						Display.getDisplay(midlet).vibrate(300);
					} catch (Exception ex4) {
					}
				}
			} else if ((keys & 0x1000040) != 0) {
				keys &= 0xfeffffbf;
				if (menuIndex == 2) {
					soundOff = !soundOff;
				} else if (menuIndex == 3 && !(vibrationOff = !vibrationOff)) {
					try {
						Display.getDisplay(midlet).vibrate(300);
					} catch (Exception ex5) {
					}
				}
			}
		}
	}

	/**
	 * Advances the current event's dialog by one step per paint: moves charPos, runs the command
	 * of a "%" or "@" line, or types characters of a tab line into the panel below y 110. The
	 * position is carried between calls in textIndex and charPos.
	 */
	private void drawDialog(Graphics graphics, String[] lines) {
		if (redrawAfterLoad) {
			redrawAfterLoad = false;
			drawScene(graphics, background, character, speaker, 0, 0);
		}
		if (!continuable) {
			instantText = false;
		}
		if (redrawAfterHide) {
			redrawAfterHide = false;
			if (continuable) {
				drawScene(graphics, background, character, speaker, 0, 0);
				charPos = 0;
			}
		}
		// Out of lives: jump to event 19999 in the evidence block; the eventId < 9999 test keeps
		// this from firing again there.
		if (lives <= 0 && eventId != 0 && eventId < 9999) {
			lineStartIdx = 0;
			eventId = 19999;
			textIndex = 0;
			charPos = 0;
			drawEvent(graphics, 19999);
		}
		// Event 9999 is the penalty text shown after a wrong item (set in drawPresentResult). When
		// it ends, play returns to the event that was running before.
		if (eventId == 9999 && textIndex >= lines.length) {
			// Penalty text done: resume the earlier event from its start.
			eventId = returnEventId;
			textIndex = 0;
			charPos = 0;
		}
		// Each call moves one character; past the last one it goes to the next line at charPos 1,
		// skipping the prefix. Example: on a 6-character line charPos 4 becomes 5, and 5 becomes
		// line textIndex + 1 at 1.
		if (charPos >= lines[textIndex].length() - 1) {
			charPos = 1;
			textIndex++;
			drawnCount = 0;
		} else {
			charPos++;
		}
		// A new line normally starts a fresh panel; after "%n", "%w" or "%B" the panel is kept so
		// text continues.
		if (charPos == 1) {
			if (currentCmd == null) {
				clearBottomPanel(graphics);
				lineX = 0;
				pageOffsetY = 0;
				verdict = 0;
			} else if (!currentCmd.equals("n") && !currentCmd.equals("w") && !currentCmd.equals("B")) {
				clearBottomPanel(graphics);
				lineX = 0;
				pageOffsetY = 0;
				verdict = 0;
			}
		}
		// A full page asks for this clear through clearText.
		if (clearText) {
			clearBottomPanel(graphics);
			lineX = 0;
			pageOffsetY = 0;
			verdict = 0;
		}
		clearText = false;
		if (textIndex < lines.length) {
			if (lines[textIndex].length() > 1) {
				cmdPrefix = lines[textIndex].substring(0, 1);
				// "%" lines: the letter at index 1 is the command and a number starts at index 3,
				// as in "%s(30)". The longer codes are tested with indexOf on the whole line, so
				// test order matters.
				if (cmdPrefix.equals("%")) {
					currentCmd = lines[textIndex].substring(1, 2);
					// "%Del" takes a life and paints image 53 by the lives column.
					if (lines[textIndex].indexOf("Del") != -1) {
						drawImage(graphics, images[53], screenWidth - 16, lives * 12 + labelH + 4 - 12);
						lives--;
						charPos += 2;
					} else if (currentCmd.equals("c")) {
						parseStart = 3;
						parseEnd = lines[textIndex].indexOf(")", 1);
						// "%c(1)" selects red, 0xFF0000.
						colorIndex = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
						graphics.setColor(palette[colorIndex]);
					} else if (currentCmd.equals("s")) {
						parseStart = 3;
						parseEnd = lines[textIndex].indexOf(")", 1);
						// "%s" inside a text line sets the same delay.
						charDelay = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
					} else if (currentCmd.equals("w")) {
						parseStart = 3;
						parseEnd = lines[textIndex].indexOf(")", 1);
						if (typeDelay) {
							// Waits n * 25 ms before sleep's division, so "%w(12)" sleeps 300 / 3
							// = 100 ms; instant mode skips it.
							int wait = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
							if (!instantText) {
								sleep(wait * 50 / 2);
							}
						}
					} else if (currentCmd.equals("f")) {
						// Skips the command letter and lets state 180 flash the stage.
						charPos++;
						previousState = currentState;
						currentState = 180;
						drawScene(graphics, background, character, speaker, 0, 0);
					} else if (lines[textIndex].indexOf("IG") != -1) {
						parseStart = 4;
						parseEnd = lines[textIndex].indexOf(")", 1);
						frame = 0;
						previousState = currentState;
						currentState = 130;
					} else if (lines[textIndex].indexOf("Ss") != -1) {
						parseStart = 4;
						parseEnd = lines[textIndex].indexOf(")", 1);
						statusFlag = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
						if (statusFlag == 1) {
							verdict = 1;
							drawScene(graphics, background, character, speaker, 0, 0);
						}
					} else if (lines[textIndex].indexOf("Sj") != -1) {
						verdict = 2;
						drawScene(graphics, background, character, speaker, 0, 0);
					} else if (lines[textIndex].indexOf("Pset") != -1) {
						// "%Pset(" is six characters, so the number starts at 6; charPos moves to
						// the ")" and state 210 blinks.
						parseStart = 6;
						parseEnd = lines[textIndex].indexOf(")", 1);
						flashType = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
						charPos = parseEnd;
						previousState = currentState;
						currentState = 210;
					} else if (currentCmd.equals("P")) {
						parseStart = 3;
						parseEnd = lines[textIndex].indexOf(")", 1);
						// The named event starts at its first line on the next call.
						eventId = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
						textIndex = 0;
						charPos = 0;
					} else if (currentCmd.equals("l")) {
						parseStart = 3;
						parseEnd = lines[textIndex].indexOf(")", 1);
						// "%l(a)(b)": a for the left key and b for the right, b read from the next
						// "(" on.
						leftChoice = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
						parseStart = lines[textIndex].indexOf("(", parseEnd);
						parseEnd = lines[textIndex].indexOf(")", parseStart);
						rightChoice = Integer.parseInt(lines[textIndex].substring(parseStart + 1, parseEnd));
					} else if (currentCmd.equals("t")) {
						parseStart = 3;
						parseEnd = lines[textIndex].indexOf(")", 1);
						// A non-zero testimonyEvent shows the press and present boxes and the
						// lives, and lets NUM1 jump to this event.
						testimonyEvent = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
					} else if (currentCmd.equals("i")) {
						parseStart = 3;
						parseEnd = lines[textIndex].indexOf(")", 1);
						// "%i(a)(b)": item a must be presented to reach event b; charPos jumps to
						// the closing ")". "%M" below sets the same pair but leaves charPos.
						choice = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
						parseStart = lines[textIndex].indexOf("(", parseEnd);
						parseEnd = lines[textIndex].indexOf(")", parseStart);
						presentTarget = Integer.parseInt(lines[textIndex].substring(parseStart + 1, parseEnd));
						charPos = parseEnd;
					} else if (currentCmd.equals("M")) {
						parseStart = 3;
						parseEnd = lines[textIndex].indexOf(")", 1);
						choice = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
						parseStart = lines[textIndex].indexOf("(", parseEnd);
						parseEnd = lines[textIndex].indexOf(")", parseStart);
						presentTarget = Integer.parseInt(lines[textIndex].substring(parseStart + 1, parseEnd));
					} else if (currentCmd.equals("B")) {
						parseStart = 3;
						parseEnd = lines[textIndex].indexOf(")", 1);
						// Music changes only when the number differs from the current one and
						// sound is on.
						prevTrackId = trackId;
						trackId = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
						if (prevTrackId != trackId && !soundOff) {
							selectTrack();
							audio.playCurrentTrack();
						}
					} else if (currentCmd.equals("k")) {
						trackId = -1;
						audio.stopMidi();
					}
				} else if (cmdPrefix.equals("@")) {
					// "@" lines: each test looks for its code anywhere in the line, so two-letter
					// codes are tested before single letters they contain, e.g. "HK" before "H"
					// and "K", and "IT" and "IB" before "I".
					if (lines[textIndex].indexOf("CH") != -1) {
						parseStart = 4;
						parseEnd = lines[textIndex].indexOf(")", 1);
						character = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
						drawScene(graphics, background, character, speaker, 0, 0);
					} else if (lines[textIndex].indexOf("DI") != -1) {
						parseStart = 4;
						parseEnd = lines[textIndex].indexOf(")", 1);
						displayedItem = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
						drawScene(graphics, background, character, speaker, 0, 0);
					} else if (lines[textIndex].indexOf("IT") != -1) {
						parseStart = 4;
						parseEnd = lines[textIndex].indexOf(")", 1);
						int item = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
						graphics.setColor(145, 50, 20);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						// Item close-up: a brown screen with the icon at index 31 + item and the
						// item's entry from the evidence block.
						drawImage(graphics, images[item + 31], (screenWidth - 47) / 2, 11);
						itemTextLength = blockLength(evidenceBlock);
						itemText = new String(textBlocks[evidenceBlock], 0, itemTextLength);
						itemEntries = split(itemText, "&");
						itemLines = split(itemEntries[item], "\n");
						for (int row = 1; row < itemLines.length - 1; row++) {
							currentLine = itemLines[row];
							int lineY = 58 + font.getHeight();
							if (row == 1) {
								graphics.setColor(255, 255, 0);
								drawText(graphics, currentLine, (screenWidth - font.stringWidth(currentLine)) / 2, lineY);
							} else {
								graphics.setColor(255, 255, 255);
								int textY = lineY + font.getHeight();
								wrappedLines = wrapText(currentLine, screenWidth - 5);
								for (int k = 0; k < wrappedLines.length; k++) {
									drawText(graphics, wrappedLines[k], (screenWidth - font.stringWidth(wrappedLines[k])) / 2,
											textY + 1 + k * (font.getHeight() + 1));
								}
							}
						}
						// Stops typing for the close-up unless it was just closed; savedCharPos is
						// where state 90 resumes.
						if (currentState != 90 && !itemViewed) {
							currentState = 90;
						}
						savedCharPos = charPos;
					} else if (lines[textIndex].indexOf("DO") != -1) {
						displayedItem = 0;
					} else if (lines[textIndex].indexOf("DR") != -1) {
						previousState = currentState;
						currentState = 160;
						frame = 0;
					} else if (lines[textIndex].indexOf("UK") != -1) {
						parseStart = 4;
						parseEnd = lines[textIndex].indexOf(")", 1);
						closeupIndex = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
						// 9999 marks a close-up background, drawn at x 18 with image 1 + n.
						background = 9999;
						frameImage = images[1 + closeupIndex];
					} else if (lines[textIndex].indexOf("HP") != -1) {
						parseStart = 4;
						parseEnd = lines[textIndex].indexOf(")", 1);
						hpValue = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
						// "@HP(0)" shows the lives column, any other value hides it.
						if (hpValue == 0) {
							showLives = true;
						} else {
							showLives = false;
						}
					} else if (lines[textIndex].indexOf("FO") != -1) {
						int end = lines[textIndex].indexOf(")", 1);
						int flagNum = Integer.parseInt(lines[textIndex].substring(4, end));
						// n is 1 or 2, one of the two slots of foundFlags; charPos moves to the
						// ")".
						foundFlags[flagNum - 1] = 1;
						charPos = end;
					} else if (lines[textIndex].indexOf("FC") != -1) {
						int end = lines[textIndex].indexOf(")", 1);
						int flagNum = Integer.parseInt(lines[textIndex].substring(4, end));
						// "@FC(n)(a)(b)": go to event a if flag n is set, otherwise to event b.
						// Example: "@FC(1)(4300)(4310)" with foundFlags[0] 0 goes to 4310.
						if (foundFlags[flagNum - 1] == 0) {
							int open = lines[textIndex].indexOf("(", end);
							int close = lines[textIndex].indexOf(")", open);
							Integer.parseInt(lines[textIndex].substring(open + 1, close));
							int open2 = lines[textIndex].indexOf("(", close);
							int close2 = lines[textIndex].indexOf(")", open2);
							eventId = Integer.parseInt(lines[textIndex].substring(open2 + 1, close2));
							textIndex = 0;
							charPos = 0;
						} else {
							int open = lines[textIndex].indexOf("(", end);
							int close = lines[textIndex].indexOf(")", open);
							eventId = Integer.parseInt(lines[textIndex].substring(open + 1, close));
							textIndex = 0;
							charPos = 0;
						}
					} else if (lines[textIndex].indexOf("HK") != -1) {
						parseStart = 4;
						parseEnd = lines[textIndex].indexOf(")", 1);
						// Banner animation in state 150; typeDelay false drops typing delays until
						// drawTalk restores it.
						bannerType = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
						charPos = parseEnd;
						frame = 0;
						previousState = currentState;
						currentState = 150;
						typeDelay = false;
					} else if (lines[textIndex].indexOf("S") != -1) {
						// Copies every line after this one for the choice page.
						choiceLines = new String[lines.length - textIndex - 1];
						int k = 0;
						int source = textIndex + 1;
						while (k < choiceLines.length) {
							choiceLines[k] = lines[source];
							k++;
							source++;
						}
					} else if (lines[textIndex].indexOf("T") != -1) {
						// Shake with vibration, in state 170.
						if (!vibrationOff) {
							try {
								Display.getDisplay(midlet).vibrate(300);
							} catch (Exception ex) {
							}
						}
						frame = 0;
						previousState = currentState;
						currentState = 170;
					} else if (lines[textIndex].indexOf("H") != -1) {
						parseStart = 3;
						parseEnd = lines[textIndex].indexOf(")", 1);
						frameImage = null;
						background = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
						// Background n uses images[3 + n]; the loop repeats until that entry is
						// non-null, so the image must have decoded.
						if (background != 0) {
							do {
								frameImage = images[4 + background - 1];
							} while (frameImage == null);
						}
					} else if (lines[textIndex].indexOf("IB") != -1) {
						character = 0;
						parseStart = 3;
						parseEnd = lines[textIndex].indexOf(")", 1);
						// Background 9997 with images[3], drawn lower and 30 px further right by
						// drawScene.
						if (background != 9997) {
							background = 9997;
							frameImage = images[3];
						}
					} else if (lines[textIndex].indexOf("N") != -1) {
						parseStart = 3;
						parseEnd = lines[textIndex].indexOf(")", 1);
						// Speaker code for the name box; drawScene maps it to a name slot.
						speaker = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
						drawScene(graphics, background, character, speaker, 0, 0);
					} else if (lines[textIndex].indexOf("K") != -1) {
						// Gavel: music stops and state 120 runs drawQuake, which restarts the
						// music at its end.
						prevTrackId = -1;
						audio.stopMidi();
						if (!vibrationOff) {
							try {
								Display.getDisplay(midlet).vibrate(300);
							} catch (Exception ex2) {
							}
						}
						previousState = currentState;
						currentState = 120;
						frame = 0;
						if (!soundOff) {
							audio.playSoundEffect("hammer");
						}
					} else if (lines[textIndex].indexOf("I") != -1) {
						parseStart = 3;
						parseEnd = lines[textIndex].indexOf(")", 1);
						// "@I(n)(v)" stores v as item n's flag; 1 makes it selectable in the
						// evidence view.
						displayedItem = Integer.parseInt(lines[textIndex].substring(parseStart, parseEnd));
						parseStart = lines[textIndex].indexOf("(", parseEnd);
						parseEnd = lines[textIndex].indexOf(")", parseStart);
						itemFlagValue = Integer.parseInt(lines[textIndex].substring(parseStart + 1, parseEnd));
						flags[displayedItem] = (byte) itemFlagValue;
						displayedItem = 0;
						itemFlagValue = 0;
						charPos = parseEnd;
					}
				} else if (cmdPrefix.equals("\t")) {
					// Remembers which line began the current panel; it is written to the save.
					if (pageOffsetY == 0) {
						lineStartIdx = textIndex;
					}
					// Set after a presentation; the first text typed afterwards restarts the
					// music.
					if (resumeTrack != -1) {
						resumeTrack = -1;
						if (!soundOff) {
							selectTrack();
							audio.playCurrentTrack();
						}
					}
					graphics.setColor(palette[colorIndex]);
					if (resetLine) {
						lineX = 0;
						resetLine = false;
					}
					if (charPos < lines[textIndex].length() - 1) {
						currentLine = lines[textIndex].substring(charPos, charPos + 1);
						if (!currentLine.equals("%")) {
							// Instant mode takes the index of the next "%" (or one less than the
							// nearer of "%" and "@") as the count for this call, capped at 15.
							// Example: "\tHello%p" from charPos 1 gives 6, and the loop types
							// "Hello" and stops at the "%".
							if (instantText) {
								singleStep = false;
								int percentPos = lines[textIndex].indexOf("%", charPos);
								int atPos = lines[textIndex].indexOf("@", charPos);
								if (percentPos >= 0) {
									charsPerFrame = percentPos;
									if (atPos >= 0) {
										if (percentPos < atPos) {
											charsPerFrame = percentPos - 1;
										} else {
											charsPerFrame = atPos - 1;
										}
									}
								}
								if (charsPerFrame > maxCharsPerFrame) {
									charsPerFrame = maxCharsPerFrame;
								}
							} else {
								singleStep = true;
								charsPerFrame = 1;
							}
							// Each pass types one character and advances charPos; the decrement
							// after the loop offsets the increment at the start of the next call.
							for (int step = 0; step < charsPerFrame; step++) {
								currentLine = lines[textIndex].substring(charPos, charPos + 1);
								if (currentLine.equals("%")) {
									break;
								}
								char[] chr = lines[textIndex].toCharArray();
								int wordWidth = 0;
								int pos = charPos;
								// measure the upcoming word so it can wrap as a whole
								if (atWordStart) {
									// Sums character widths from charPos up to a space or "%", so
									// a word that does not fit moves whole to the next row.
									do {
										if (chr[pos] == ' ') {
											break;
										}
										wordWidth += font.stringWidth(String.valueOf(chr[pos]));
										pendingChars++;
									} while (chr[++pos] != '%');
									atWordStart = false;
								}
								// A space only advances lineX and starts a new word.
								if (currentLine.equals(" ")) {
									atWordStart = true;
									pendingChars = 0;
									drawnCount++;
									lineX += font.stringWidth(currentLine);
								} else if (lineX + wordWidth < screenWidth - 8) {
									drawnCount++;
									drawText(graphics, currentLine, lineX + 4, pageOffsetY + 110 + 3 + font.getHeight());
									lineX += font.stringWidth(currentLine);
									pendingChars--;
									if (!instantText && typeDelay) {
										sleep(charDelay << 1);
									}
								} else {
									lineX = 0;
									// Room check for another row. Example: font height 16 and
									// screen height 208 give the limit 183; rows at offsets 0, 17,
									// 34 and 51 are used, and the next wrap fills the page.
									if (pageOffsetY + 110 + 1 + (font.getHeight() << 1) > screenHeight - 7 - font.getHeight() - 2) {
										if (continuable) {
											drawImage(graphics, images[83],
													(screenWidth - 7) / 2 + font.stringWidth(strings[22]) / 2
															- font.stringWidth(strings[20]) / 2,
													screenHeight - 7 - 2);
										}
										// Full page: wait in state 70 with the continue marker,
										// keep the position and clear the panel on the next call.
										if (currentState != 70) {
											currentState = 70;
										}
										savedCharPos = charPos;
										drawnCount = 0;
										clearText = true;
										pageOffsetY = 0;
										instantText = false;
										resetLine = true;
										// While continuable is false, a full page leads to state
										// 190 instead.
										if (!continuable) {
											previousState = currentState;
											currentState = 190;
											pageCount--;
										}
										break;
									}
									// New row: move down one font height plus 1 and draw the
									// character at x 4.
									pageOffsetY += font.getHeight() + 1;
									drawnCount++;
									if (!clearText) {
										drawText(graphics, currentLine, lineX + 4, pageOffsetY + 110 + 3 + font.getHeight());
									}
									lineX += font.stringWidth(currentLine);
									pendingChars--;
									if (!instantText && typeDelay) {
										sleep(charDelay << 1);
									}
								}
								charPos++;
							}
							// Undoes the loop's last increment; the next call's increment brings
							// charPos back.
							charPos--;
						} else {
							// "%" inside a text line: the following letter is the command, and
							// most commands move charPos to the ")" of their argument.
							currentCmd = lines[textIndex].substring(charPos + 1, charPos + 2);
							if (currentCmd.equals("s")) {
								parseStart = charPos + 3;
								charPos = lines[textIndex].indexOf(")", charPos);
								charDelay = Integer.parseInt(lines[textIndex].substring(parseStart, charPos));
							} else if (currentCmd.equals("c")) {
								parseStart = charPos + 3;
								charPos = lines[textIndex].indexOf(")", charPos);
								colorIndex = Integer.parseInt(lines[textIndex].substring(parseStart, charPos));
								graphics.setColor(palette[colorIndex]);
							} else if (currentCmd.equals("w")) {
								parseStart = charPos + 3;
								charPos = lines[textIndex].indexOf(")", charPos);
								if (typeDelay) {
									int wait = Integer.parseInt(lines[textIndex].substring(parseStart, charPos));
									if (!instantText) {
										sleep(wait * 50 / 2);
									}
								}
							} else if (currentCmd.equals("S")) {
								if (!instantText) {
									if (typeDelay) {
										sleep(charDelay << 1);
									} else {
										sleep(200);
									}
								}
								sleep(3000);
								pageOffsetY = -1;
								nextLineIdx = textIndex + 1;
								charPos++;
							} else if (currentCmd.equals("f")) {
								charPos++;
								previousState = currentState;
								currentState = 180;
								drawScene(graphics, background, character, speaker, 0, 0);
							} else if (currentCmd.equals("n")) {
								resetLine = false;
								charPos += 2;
							} else if (currentCmd.equals("x")) {
								textToggle = !textToggle;
								charPos++;
							} else if (!currentCmd.equals("p") && !currentCmd.equals("y") && !currentCmd.equals("m")
									&& !currentCmd.equals("l")) {
								charPos++;
							} else {
								pageOffsetY = 0;
								charPos++;
								// "%l" draws the left and right markers for each side with an
								// event, unless a key already waits in pendingKeys, then waits in
								// state 30.
								if (currentCmd.equals("l")) {
									if (typeDelay) {
										graphics.setColor(0, 0, 0);
									} else {
										graphics.setColor(255, 0, 0);
									}
									if (pendingKeys == 0) {
										if (leftChoice > 0) {
											drawImage(graphics, images[91], 2, screenHeight - 5 - 7 - font.getHeight());
										}
										if (rightChoice > 0) {
											drawImage(graphics, images[92], screenWidth - 2 - 7,
													screenHeight - 5 - 7 - font.getHeight());
										}
									}
									if (currentState != 30) {
										currentState = 30;
									}
									choiceActive = false;
									savedCharPos = charPos;
									instantText = false;
								} else {
									if (typeDelay) {
										graphics.setColor(255, 255, 255);
									} else {
										graphics.setColor(255, 0, 0);
									}
									if (continuable) {
										drawImage(graphics, images[83],
												(screenWidth - 7) / 2 + font.stringWidth(strings[22]) / 2
														- font.stringWidth(strings[20]) / 2,
												screenHeight - 7 - 2);
									}
									if (currentState != 50 && !resumeFromPrompt) {
										currentState = 50;
									}
									resumeFromPrompt = false;
									savedCharPos = charPos;
									instantText = false;
									resetLine = true;
									if (!continuable) {
										previousState = currentState;
										currentState = 190;
									}
								}
							}
						}
					}
				}
			}
			drawnCount = 0;
		}
		// After returning from the evidence view, the record, a close-up or a shake, the stage is
		// redrawn under the text.
		if (previousState == 40 || previousState == 80 || previousState == 90 || previousState == 170) {
			drawScene(graphics, background, character, speaker, 0, 0);
		}
	}

	/**
	 * Draws the stage (the top 110 px) or, when selectedItem is 0 or more, the full-screen
	 * evidence view instead. offsetX shifts the stage for shaking, and edgeMode 0 blacks the
	 * strips just outside both screen edges.
	 */
	private void drawScene(Graphics graphics, int sceneBackground, int sceneCharacter, int sceneSpeaker, int offsetX,
			int edgeMode) {
		int row = 0;
		int color1 = 0x00F0FF;
		int color2 = 0xA0A0A0;
		if (selectedItem >= 0) {
			// The evidence view reads the item's entry from the evidence block on every call.
			int dataLength = blockLength(evidenceBlock);
			String dataStr = new String(textBlocks[evidenceBlock], 0, dataLength);
			String[] messages = split(dataStr, "&");
			graphics.setColor(145, 50, 20);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(0, 0, 0);
			int y = 10 + font.getHeight() + 20;
			if (currentState == 40) {
				focusTop = false;
			}
			// Arrows beside the item icon; when the list has focus it also gets a highlight band
			// and the other pair of arrow images.
			if (focusTop) {
				drawImage(graphics, images[89], arrowX, y);
				drawImage(graphics, images[90], screenWidth - arrowX - 7, y);
			} else {
				graphics.setColor(117, 44, 21);
				graphics.fillRect(0, y - 3, screenWidth, 13);
				graphics.setColor(255, 255, 255);
				graphics.drawLine(0, y - 3, screenWidth, y - 3);
				graphics.drawLine(0, y - 3 + 7 + 6, screenWidth, y - 3 + 7 + 6);
				drawImage(graphics, images[85], arrowX, y);
				drawImage(graphics, images[86], screenWidth - arrowX - 7, y);
			}
			// Header tabs, only outside state 40: a highlighted band when focused, and caption
			// strings 36 or 37.
			if (showTabs && currentState != 40) {
				if (focusTop) {
					graphics.setColor(117, 44, 21);
					graphics.fillRect(0, 2, screenWidth, 21);
					graphics.setColor(255, 255, 255);
					graphics.drawLine(0, 1, screenWidth, 1);
					graphics.drawLine(0, 22, screenWidth, 22);
					drawImage(graphics, images[85], 5, 9);
					drawImage(graphics, images[86], screenWidth - 5 - 7, 9);
				} else {
					drawImage(graphics, images[89], 5, 9);
					drawImage(graphics, images[90], screenWidth - 5 - 7, 9);
					graphics.setColor(color2);
				}
				String tabText;
				if (!toggleOn) {
					tabText = strings[36];
				} else {
					tabText = strings[37];
				}
				drawText(graphics, tabText, (screenWidth - font.stringWidth(tabText)) / 2, font.getHeight() + 1);
			} else {
				graphics.setColor(color1);
			}
			drawImage(graphics, images[31 + selectedItem], evidenceX, 10 + font.getHeight());
			String[] messageParts = split(messages[selectedItem], "\n");
			int textY = y + (27 + font.getHeight() + 2);
			for (int lineIndex = 1; lineIndex < messageParts.length - 1; lineIndex++) {
				String line = messageParts[lineIndex];
				if (lineIndex == 1) {
					graphics.setColor(255, 255, 0);
					wrappedLines = wrapText(line, screenWidth - 4);
					for (int k = 0; k <= wrappedLines.length - 1; k++) {
						drawText(graphics, wrappedLines[k], (screenWidth - font.stringWidth(wrappedLines[k])) / 2 + 1,
								textY + 1 + k * (font.getHeight() + 1));
					}
					textY += font.getHeight() * (wrappedLines.length - 1);
				} else {
					graphics.setColor(255, 255, 255);
					wrappedLines = wrapText(line, screenWidth - 4);
					// Drawing starts at scrollTop. Each row that would pass the bottom sets
					// moreText, records its index in wrapStop and lowers wrapLast so the loop
					// ends.
					if (!moreText) {
						wrapIndex = scrollTop;
						wrapStop = 0;
					}
					wrapLast = wrappedLines.length - 1;
					wrapIndex = scrollTop;
					while (wrapIndex <= wrapLast) {
						// Bottom check. Example: font height 16, textY 100 and row 3 give 100 + 1
						// + 32 + 51 = 184, drawn only if that is below screenHeight - 1.
						if (textY + 1 + 2 * font.getHeight() + row * (font.getHeight() + 1) < screenHeight - 1) {
							drawText(graphics, wrappedLines[wrapIndex],
									(screenWidth - font.stringWidth(wrappedLines[wrapIndex])) / 2 + 1,
									textY + 1 + font.getHeight() + row * (font.getHeight() + 1));
						} else {
							moreText = true;
							wrapStop = wrapIndex;
							wrapLast = wrapIndex - 1;
						}
						row++;
						wrapIndex++;
					}
				}
				// The left soft key offers the rest of the text while moreText is set.
				if (moreText) {
					labels[0] = strings[21];
				} else {
					labels[0] = null;
				}
				row = 0;
			}
		} else {
			if (sceneBackground > 0) {
				// Background 9999 is a close-up at x 18 and 9997 is drawn 30 px right of the stage
				// and at y 10; other backgrounds are drawn only while continuable, centred on the
				// 208-px stage.
				if (sceneBackground == 9999) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, screenWidth, 110);
					drawImage(graphics, frameImage, 18, 0);
				} else if (sceneBackground == 9997) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, screenWidth, 110);
					drawImage(graphics, frameImage, (screenWidth - 208) / 2 + offsetX + 30, 10);
				} else if (continuable) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, screenWidth, 110);
					drawImage(graphics, frameImage, (screenWidth - 208) / 2 + offsetX, 0);
				}
			} else {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, screenWidth, 110);
			}
			if (continuable) {
				int x = offsetX;
				// sceneCharacter picks a figure by its tens digit and a pose by its ones digit;
				// e.g. 41 draws images[10] then images[12]. Codes without a case draw nothing.
				switch (sceneCharacter / 10) {
					case 1:
						switch (sceneCharacter % 10) {
							case 0:
								// With TOP | HCENTER, x is the centre of the image here.
								graphics.drawImage(images[71], (screenWidth - 56) / 2 - 3 - 16 + x, 2,
										Graphics.TOP | Graphics.HCENTER);
								graphics.drawImage(images[72], (screenWidth - 29) / 2 - 3 - 16 + x - 56, 42,
										Graphics.TOP | Graphics.HCENTER);
								break;
							case 1:
								graphics.drawImage(images[72], (screenWidth - 29) / 2 - 3 - 16 + x - 62, 42,
										Graphics.TOP | Graphics.HCENTER);
								graphics.drawImage(images[74], (screenWidth - 62) / 2 - 3 - 16 + x, 2,
										Graphics.TOP | Graphics.HCENTER);
								break;
							case 2:
								drawImage(graphics, images[73], x + 2, 6);
								break;
							case 3:
								drawImage(graphics, images[75], x + 0, 11);
								break;
							case 4:
								drawImage(graphics, images[76], (screenWidth - 176) / 2 - 16 + x, 1);
								break;
							case 5:
								drawImage(graphics, images[77], x + 0, 1);
								break;
							default:
								break;
						}
						break;
					case 2:
						switch (sceneCharacter % 10) {
							case 0:
								drawImage(graphics, images[28], x + 71, 22);
								break;
							case 1:
								drawImage(graphics, images[30], x + 71, 14);
								break;
							case 2:
								drawImage(graphics, images[29], x + 72, 10);
								break;
							default:
								break;
						}
						break;
					case 4:
						switch (sceneCharacter % 10) {
							case 0:
								drawImage(graphics, images[10], x + 61, 48);
								drawImage(graphics, images[11], x + 87, 15);
								break;
							case 1:
								drawImage(graphics, images[10], x + 61, 48);
								drawImage(graphics, images[12], x + 87, 15);
								break;
							case 2:
								drawImage(graphics, images[10], x + 61, 48);
								drawImage(graphics, images[13], x + 87, 15);
								break;
							case 3:
								drawImage(graphics, images[10], x + 61, 48);
								drawImage(graphics, images[14], x + 87, 15);
								break;
							case 4:
								drawImage(graphics, images[10], x + 61, 48);
								drawImage(graphics, images[15], x + 87, 15);
								break;
							case 5:
								drawImage(graphics, images[10], x + 61, 48);
								drawImage(graphics, images[11], x + 87, 15);
								drawImage(graphics, images[16], x + 87, 15);
								break;
							case 6:
								drawImage(graphics, images[10], x + 61, 48);
								drawImage(graphics, images[17], x + 87, 15);
								break;
							default:
								break;
						}
						break;
					case 5:
						switch (sceneCharacter % 10) {
							case 0:
								drawImage(graphics, images[58], screenWidth - 76 - 7 + x, 1);
								break;
							case 1:
								drawImage(graphics, images[60], screenWidth - 114 - 11 + x, 3);
								break;
							case 2:
								drawImage(graphics, images[61], screenWidth - 100 + x, 0);
								break;
							case 3:
								drawImage(graphics, images[62], screenWidth - 136 - 1 + x, 4);
								break;
							case 7:
								drawImage(graphics, images[58], screenWidth - 76 - 7 + x, 1);
								drawImage(graphics, images[59], screenWidth - 40 - 76 + 2 + x, 26);
								break;
							case 9:
								drawImage(graphics, images[63], screenWidth - 109 + x, 5);
								break;
							default:
								break;
						}
						break;
					case 6:
						switch (sceneCharacter % 10) {
							case 0:
								drawImage(graphics, images[78], (screenWidth - 114) / 2 + x, 44);
								drawImage(graphics, images[79], (screenWidth - 64) / 2 + x, 1);
								break;
							case 1:
								drawImage(graphics, images[78], (screenWidth - 114) / 2 + x, 44);
								drawImage(graphics, images[79], (screenWidth - 64) / 2 + x, 1);
								drawImage(graphics, images[80], (screenWidth - 25) / 2 + x, 9);
								break;
							case 2:
								drawImage(graphics, images[78], (screenWidth - 114) / 2 + x, 44);
								drawImage(graphics, images[79], (screenWidth - 64) / 2 + x, 1);
								drawImage(graphics, images[81], (screenWidth - 25) / 2 + x, 9);
								break;
							case 7:
								drawImage(graphics, images[78], (screenWidth - 114) / 2 + x, 44);
								drawImage(graphics, images[79], (screenWidth - 64) / 2 + x, 1);
								drawImage(graphics, images[82], (screenWidth - 27) / 2 + x, 9);
								break;
							default:
								break;
						}
						break;
					case 8:
						switch (sceneCharacter % 10) {
							case 0:
								drawImage(graphics, images[18], x + 76, 61);
								drawImage(graphics, images[19], x + 71 + 2, 21);
								break;
							case 1:
								drawImage(graphics, images[21], x + 71, 20);
								break;
							case 2:
								drawImage(graphics, images[22], x + 70, 22);
								break;
							case 4:
								drawImage(graphics, images[18], x + 76, 61);
								drawImage(graphics, images[19], x + 71 + 2, 21);
								drawImage(graphics, images[20], x + 71 + 2, 21);
								break;
							case 5:
								drawImage(graphics, images[23], x + 71, 21);
								break;
							case 7:
								drawImage(graphics, images[18], x + 76, 61);
								drawImage(graphics, images[24], x + 71, 21);
								break;
							default:
								break;
						}
						break;
					case 10:
						switch (sceneCharacter % 10) {
							case 0:
								drawImage(graphics, images[26], x + 61, 7);
								drawImage(graphics, images[25], x + 33, 48);
								break;
							case 1:
								drawImage(graphics, images[26], x + 61, 7);
								drawImage(graphics, images[25], x + 33, 48);
								drawImage(graphics, images[27], x + 61, 7);
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
			}

			// During testimony: two key boxes at the top, "1 ..." left and "3 ..." right, each
			// with a line after its digit, a red-outlined caption above the panel, and one life
			// icon per life every 12 px down from labelH + 2.
			if (testimonyEvent > 0) {
				String pressLabel = "1 " + strings[38];
				labelW = font.stringWidth(pressLabel) + 4;
				graphics.setColor(0, 0, 128);
				graphics.fillRect(0, 0, labelW, labelH);
				graphics.setColor(255, 255, 255);
				graphics.drawRect(0, 0, labelW, labelH);
				graphics.drawLine(0 + font.stringWidth("1") + 2, 0, 0 + font.stringWidth("1") + 2, labelH);
				drawText(graphics, pressLabel, 0 + (labelW - font.stringWidth(pressLabel)) / 2 - 1,
						0 + (labelH - font.getHeight()) / 2 + font.getHeight());
				String presentLabel = "3 " + strings[39];
				labelW = font.stringWidth(presentLabel) + 4;
				graphics.setColor(0, 0, 128);
				graphics.fillRect(screenWidth - labelW, 0, labelW, labelH);
				graphics.setColor(255, 255, 255);
				graphics.drawRect(screenWidth - labelW - 1, 0, labelW, labelH);
				graphics.drawLine(screenWidth - labelW + font.stringWidth("3") + 2, 0,
						screenWidth - labelW + font.stringWidth("3") + 2, labelH);
				drawText(graphics, presentLabel,
						screenWidth - labelW + (labelW - font.stringWidth(presentLabel)) / 2 - 1,
						(labelH - font.getHeight()) / 2 + font.getHeight());
				String dropText = strings[41];
				graphics.setColor(255, 0, 0);
				for (int i = 0; i < 8; i += 2) {
					drawText(graphics, dropText, screenWidth - font.stringWidth(dropText) - 2 + shadowOffsets[i],
							108 + shadowOffsets[i + 1]);
				}
				graphics.setColor(255, 255, 255);
				drawText(graphics, dropText, screenWidth - font.stringWidth(dropText) - 2, 108);
				for (int i = 0; i < lives; i++) {
					drawImage(graphics, images[52], screenWidth - 16, i * 12 + labelH + 2);
				}
			}
			// Item position depends on the background: 2 gives 112, 0, 1, 4, 5 and 6 give 14, and
			// others 63, each added to stageX.
			if (displayedItem > 0) {
				if (sceneBackground == 2) {
					itemX = 112 + stageX;
				} else if (sceneBackground != 1 && sceneBackground != 4 && sceneBackground != 5 && sceneBackground != 0
						&& sceneBackground != 6) {
					itemX = 63 + stageX;
				} else {
					itemX = 14 + stageX;
				}
				drawImage(graphics, images[31 + displayedItem], itemX, 20);
			}
			// Speaker codes 1 to 10 map to name slots out of order, e.g. 2 to 3 and 9 to 10; any
			// other code uses slot 0. The name box sits just above the panel.
			if (sceneSpeaker != 0) {
				speakerIndex = 0;
				switch (sceneSpeaker) {
					case 1:
						speakerIndex = 0;
						break;
					case 2:
						speakerIndex = 3;
						break;
					case 3:
						speakerIndex = 1;
						break;
					case 4:
						speakerIndex = 2;
						break;
					case 5:
						speakerIndex = 4;
						break;
					case 6:
						speakerIndex = 5;
						break;
					case 7:
						speakerIndex = 7;
						break;
					case 8:
						speakerIndex = 6;
						break;
					case 9:
						speakerIndex = 10;
						break;
					case 10:
						speakerIndex = 9;
						break;
					default:
						break;
				}
				nameBoxWidth = font.stringWidth(speakerNames[speakerIndex]) + 4;
				graphics.setColor(0, 0, 128);
				graphics.fillRect(0, nameBoxY, nameBoxWidth + 1, nameBoxHeight);
				graphics.setColor(255, 255, 255);
				graphics.drawRect(0, nameBoxY, nameBoxWidth + 1, nameBoxHeight);
				drawText(graphics, speakerNames[speakerIndex],
						0 + (nameBoxWidth - font.stringWidth(speakerNames[speakerIndex])) / 2 + 1,
						nameBoxY + (nameBoxHeight - font.getHeight()) / 2 + font.getHeight() - 2);
			}
			if (showLives) {
				for (int i = 0; i < lives; i++) {
					drawImage(graphics, images[52], screenWidth - 16, i * 12 + labelH + 2);
				}
			}
			// Verdict banner at one third of the screen height: white outline, blue text for 1 and
			// red for 2, and a stripe under it.
			if (verdict == 1) {
				graphics.setColor(255, 255, 255);
				for (int i = 0; i < 8; i += 2) {
					drawText(graphics, strings[42], (screenWidth - font.stringWidth(strings[42])) / 2 + shadowOffsets[i],
							screenHeight / 3 - 4 + shadowOffsets[i + 1]);
				}
				graphics.setColor(0, 0, 255);
				drawText(graphics, strings[42], (screenWidth - font.stringWidth(strings[42])) / 2, screenHeight / 3 - 4);
				graphics.fillRect(0, screenHeight / 3 - 1, screenWidth, 3);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, screenHeight / 3, screenWidth, 1);
			} else if (verdict == 2) {
				graphics.setColor(255, 255, 255);
				for (int i = 0; i < 8; i += 2) {
					drawText(graphics, strings[43], (screenWidth - font.stringWidth(strings[43])) / 2 + shadowOffsets[i],
							screenHeight / 3 - 4 + shadowOffsets[i + 1]);
				}
				graphics.setColor(255, 0, 0);
				drawText(graphics, strings[43], (screenWidth - font.stringWidth(strings[43])) / 2, screenHeight / 3 - 4);
				graphics.fillRect(0, screenHeight / 3 - 1, screenWidth, 3);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, screenHeight / 3, screenWidth, 1);
			}
			// Caption for statusFlag 1, shown only while no verdict banner is set.
			if (statusFlag == 1 && verdict == 0) {
				String burning = strings[40];
				graphics.setColor(0, 0, 255);
				for (int i = 0; i < 8; i += 2) {
					drawText(graphics, burning, 1 + shadowOffsets[i], 1 + shadowOffsets[i + 1] + font.getHeight());
				}
				graphics.setColor(255, 255, 255);
				drawText(graphics, burning, 1, 1 + font.getHeight());
			}
		}
		// Animations pass edgeMode 1 and leave the edge strips as they are.
		if (edgeMode == 0) {
			clearEdge(-3, 0, 3, 110);
			clearEdge(screenWidth, 0, 3, 110);
		}
	}

	/**
	 * Two frames of white over the stage, then back to the previous state with the stage and an
	 * empty panel redrawn.
	 */
	private void drawFade(Graphics graphics2) {
		if (frame < 2) {
			graphics2.setColor(255, 255, 255);
			graphics2.fillRect(0, 0, screenWidth, 110);
			frame++;
			return;
		}
		fadeCounter = 0;
		frame = 0;
		currentState = previousState;
		previousState = 180;
		drawScene(graphics2, background, character, speaker, 0, 0);
		clearBottomPanel(graphics2);
		resetLine = true;
	}

	/**
	 * Eight frames of images[0] shifted 2 px left and right, vibrating each frame, then a still
	 * frame and a pause of about 170 ms; ends on an empty stage with music restarted.
	 */
	private void drawQuake(Graphics graphics2) {
		if (frame < 8) {
			if (!vibrationOff) {
				try {
					Display.getDisplay(midlet).vibrate(300);
				} catch (Exception ex) {
				}
			}
			graphics2.setColor(0, 0, 0);
			graphics2.fillRect(0, 0, screenWidth, 110);
			if (frame % 2 == 0) {
				drawImage(graphics2, images[0], (screenWidth - 192) / 2 - 2, 0);
			} else {
				drawImage(graphics2, images[0], (screenWidth - 192) / 2 + 2, 0);
			}
			sleep(50);
			frame++;
			return;
		}
		graphics2.setColor(0, 0, 0);
		graphics2.fillRect(0, 0, screenWidth, 110);
		drawImage(graphics2, images[0], (screenWidth - 192) / 2, 0);
		sleep(500);
		if (!soundOff) {
			selectTrack();
			audio.playCurrentTrack();
		}
		character = 0;
		background = 0;
		speaker = 0;
		frame = 0;
		previousState = currentState;
		currentState = 10;
		resetLine = true;
	}

	/**
	 * Shout animation in state 130. Entered from "%IG(n)" it reads n from the line; entered from
	 * state 30 with NUM1 it keeps the current type and afterwards jumps to testimonyEvent.
	 */
	private void drawObjection(Graphics graphics2) {
		clearBottomPanel(graphics2);
		if (previousState != 30) {
			parseStart = 4;
			parseEnd = messageLines[textIndex].indexOf(")", 1);
			objectionType = Integer.parseInt(messageLines[textIndex].substring(parseStart, parseEnd));
			charPos = parseEnd;
		}
		// The sound plays once, on frame 0.
		if (!soundOff && frame == 0) {
			if (objectionType == 1) {
				audio.playSoundEffect("objection02");
			} else {
				audio.playSoundEffect("holdit");
			}
		}
		if (!vibrationOff) {
			try {
				Display.getDisplay(midlet).vibrate(300);
			} catch (Exception ex) {
			}
		}
		if (objectionType == 1) {
			shoutText = strings[69];
		} else {
			shoutText = strings[70];
		}
		graphics2.setColor(255, 0, 0);
		for (int i = 0; i < 8; i += 2) {
			drawText(graphics2, shoutText, (screenWidth - font.stringWidth(shoutText)) / 2 + shadowOffsets[i],
					110 + (screenHeight - 110) / 2 + shadowOffsets[i + 1]);
		}
		graphics2.setColor(255, 255, 255);
		drawText(graphics2, shoutText, (screenWidth - font.stringWidth(shoutText)) / 2, 110 + (screenHeight - 110) / 2);
		// Frames 0 to 11 shake the stage 2 px each way under the shout image, then one still
		// frame.
		if (frame < 12) {
			if (frame % 2 == 0) {
				drawScene(graphics2, background, character, speaker, -2, 1);
				if (objectionType == 1) {
					drawImage(graphics2, images[65], screenWidth - 4 - 106, 17);
				} else {
					drawImage(graphics2, images[64], 4, 17);
				}
			} else {
				drawScene(graphics2, background, character, speaker, 2, 1);
				if (objectionType == 1) {
					drawImage(graphics2, images[65], screenWidth - 4 - 106, 17);
				} else {
					drawImage(graphics2, images[64], 4, 17);
				}
			}
			sleep(50);
			frame++;
			return;
		}
		drawScene(graphics2, background, character, speaker, 0, 1);
		if (objectionType == 1) {
			drawImage(graphics2, images[65], screenWidth - 4 - 106, 17);
		} else {
			drawImage(graphics2, images[64], 4, 17);
		}
		sleep(500);
		frame = 0;
		objectionType = 0;
		if (previousState == 30) {
			savedCharPos = charPos;
			textIndex = 0;
			charPos = 0;
			eventId = testimonyEvent;
			testimonyEvent = 0;
		}
		// previousState ends as 130 whichever way the animation was entered.
		previousState = currentState;
		currentState = 10;
		previousState = 130;
		resetLine = true;
	}

	/**
	 * Shorter shout in state 140: eight shaking frames with images[65] at the left, then typing
	 * resumes.
	 */
	private void drawObjectionShort(Graphics graphics2) {
		clearBottomPanel(graphics2);
		graphics2.setColor(255, 0, 0);
		for (int i = 0; i < 8; i += 2) {
			drawText(graphics2, strings[69], (screenWidth - font.stringWidth(strings[69])) / 2 + shadowOffsets[i],
					110 + (screenHeight - 110) / 2 + shadowOffsets[i + 1]);
		}
		graphics2.setColor(255, 255, 255);
		drawText(graphics2, strings[69], (screenWidth - font.stringWidth(strings[69])) / 2,
				110 + (screenHeight - 110) / 2);
		if (frame < 8) {
			if (frame % 2 == 0) {
				drawScene(graphics2, background, character, speaker, -2, 1);
				drawImage(graphics2, images[65], 4, 17);
			} else {
				drawScene(graphics2, background, character, speaker, 2, 1);
				drawImage(graphics2, images[65], 4, 17);
			}
			frame++;
			return;
		}
		drawScene(graphics2, background, character, speaker, 0, 1);
		drawImage(graphics2, images[65], 4, 17);
		frame = 0;
		previousState = currentState;
		currentState = 10;
		resetLine = true;
	}

	/**
	 * Four frames shifting the stage 3 px right and left, then typing resumes one character on.
	 */
	private void drawShake(Graphics graphics2) {
		if (frame < 4) {
			if (++frame % 2 == 0) {
				drawScene(graphics2, background, character, speaker, 3, 0);
				return;
			}
			drawScene(graphics2, background, character, speaker, -3, 0);
			return;
		}
		previousState = currentState;
		currentState = 10;
		charPos++;
		frame = 0;
		resetLine = true;
	}

	/**
	 * Banner in state 150 over bannerFrames frames. Type 0 lowers three images one pixel a frame;
	 * other types move two images one pixel a frame toward the centre, the left starting 91 px
	 * left of centerX and the right 29 px right of it.
	 */
	private void drawTalk(Graphics graphics2) {
		int centerX = 6 + screenWidth / 2;
		if (frame < bannerFrames) {
			drawScene(graphics2, background, character, speaker, 0, 1);
			if (bannerType == 0) {
				graphics2.setColor(0, 0, 255);
				for (int i = 0; i < 8; i += 2) {
					drawText(graphics2, strings[68], (screenWidth - font.stringWidth(strings[68])) / 2 + shadowOffsets[i],
							110 + shadowOffsets[i + 1] - 4);
				}
				graphics2.setColor(255, 255, 255);
				drawText(graphics2, strings[68], (screenWidth - font.stringWidth(strings[68])) / 2, 106);
				drawImage(graphics2, images[67], (screenWidth - 168) / 2 + 2, 6 + frame);
				drawImage(graphics2, images[68], (screenWidth - 168) / 2 + 62, 6 + frame);
				drawImage(graphics2, images[69], (screenWidth - 168) / 2 + 49 + 62 + 12, 6 + frame);
			} else {
				graphics2.setColor(0, 0, 255);
				for (int i = 0; i < 8; i += 2) {
					drawText(graphics2, strings[67], (screenWidth - font.stringWidth(strings[67])) / 2 + shadowOffsets[i],
							110 + shadowOffsets[i + 1] - 4);
				}
				graphics2.setColor(255, 255, 255);
				drawText(graphics2, strings[67], (screenWidth - font.stringWidth(strings[67])) / 2, 106);
				drawImage(graphics2, images[68], centerX - 62 - 29 + frame, 36);
				drawImage(graphics2, images[69], centerX + (29 - frame), 36);
			}
			frame++;
			return;
		}
		// End: a pause, then one-at-a-time typing with delays back on and a cleared panel.
		sleep(1000);
		frame = 0;
		previousState = currentState;
		currentState = 10;
		singleStep = true;
		instantText = false;
		clearBottomPanel(graphics2);
		resetLine = true;
		typeDelay = true;
		clearText = true;
	}

	/**
	 * For flashType 1 or 2, blinks a rectangle at a fixed spot on even frames over six frames of
	 * about 133 ms each; other types only count frames.
	 */
	private void drawFlash(Graphics graphics2) {
		if (flashType == 1) {
			if (flashFrame < 6) {
				drawScene(graphics2, background, character, speaker, 0, 1);
				if (flashFrame % 2 == 0) {
					graphics2.setColor(255, 255, 255);
					graphics2.drawRect(103, 63, 10, 28);
				}
				sleep(400);
			}
		} else if (flashType == 2 && flashFrame < 6) {
			drawScene(graphics2, background, character, speaker, 0, 1);
			if (flashFrame % 2 == 0) {
				graphics2.setColor(255, 255, 255);
				graphics2.drawRect(116, 83, 6, 10);
			}
			sleep(400);
		}
		flashFrame++;
		if (flashFrame >= 6) {
			flashFrame = 0;
			previousState = currentState;
			currentState = 10;
		}
	}

	/**
	 * Slides images[70] over the stage in three phases: in from the right 30 px a frame until
	 * slideX passes 208 (seven frames), a hold of 60 frames, then down by slideStep until its top
	 * reaches 110.
	 */
	private void drawSlide(Graphics graphics2) {
		boolean slidIn = false;
		boolean held = false;
		if (slideX < 208) {
			drawScene(graphics2, background, character, speaker, 0, 1);
			drawImage(graphics2, images[70], 30 * slideScale + stageX + 208 - slideX, 2 * slideScale);
			slideX += 30;
		} else {
			slidIn = true;
		}
		if (slidIn) {
			if (slideY < 60) {
				drawScene(graphics2, background, character, speaker, 0, 1);
				drawImage(graphics2, images[70], 30 * slideScale + stageX, 2 * slideScale);
				slideY++;
			} else {
				held = true;
			}
		}
		if (held) {
			// Example with slideScale 1: frame rises by 2 up to 66, where 76 > 75 switches the
			// step to 6, and the slide ends at frame 102, when 112 is not below 110.
			if (10 * slideScale + frame < 110) {
				if (10 * slideScale + frame > 75) {
					slideStep = 6;
				}
				drawScene(graphics2, background, character, speaker, 0, 1);
				drawImage(graphics2, images[70], 30 * slideScale + stageX, 2 * slideScale + frame);
				frame += slideStep;
				clearBottomPanel(graphics2);
				return;
			}
			frame = 0;
			slideY = 0;
			slideX = 0;
			slideStep = 2;
			charPos++;
			previousState = currentState;
			currentState = 10;
			resetLine = true;
		}
	}

	private void drawWrappedPage(Graphics graphics2, String[] lines) {
		String text = "";
		int[] events = new int[3];
		int[] optionY = new int[3];
		int[] rowOffset = new int[3];
		int charRow = 0;
		int choiceCount = 0;
		graphics2.setColor(0, 0, 0);
		graphics2.fillRect(0, 0, screenWidth, screenHeight);
		graphics2.setColor(palette[colorIndex]);
		for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
			// Only tab-prefixed lines are drawn. Inline commands are run or skipped, and other
			// characters are collected into text for wrapping.
			if (lines[lineIdx].length() > 1 && lines[lineIdx].substring(0, 1).equals("\t")) {
				for (int pos = 1; pos < lines[lineIdx].length(); pos++) {
					String charText = lines[lineIdx].substring(pos, pos + 1);
					if (charText.equals("%")) {
						// "%c" changes colour, "%y" moves the row to one font height from the top,
						// "%j" records an event, and other commands are skipped to their ")".
						String cmd = lines[lineIdx].substring(pos + 1, pos + 2);
						if (cmd.equals("c")) {
							int colorPos = pos + 3;
							pos = lines[lineIdx].indexOf(")", pos);
							int color = Integer.parseInt(lines[lineIdx].substring(colorPos, pos));
							graphics2.setColor(palette[color]);
						} else if (cmd.equals("y")) {
							charRow = font.getHeight();
							pos++;
						} else if (cmd.equals("j")) {
							int jumpPos = pos + 3;
							pos = lines[lineIdx].indexOf(")", pos);
							events[choiceCount] = Integer.parseInt(lines[lineIdx].substring(jumpPos, pos));
							choiceCount++;
						} else if (lines[lineIdx].indexOf(")", pos) > 0) {
							pos = lines[lineIdx].indexOf(")", pos);
						} else {
							pos++;
						}
					} else {
						text = text.concat(charText);
					}
				}
				// The wrap width keeps 20 px free plus the indent.
				if (lineIdx > 1) {
					indent = 21;
				} else {
					indent = 0;
				}
				wrappedLines = wrapText(text, screenWidth - (20 + indent));
				for (int k = 0; k <= wrappedLines.length - 1; k++) {
					wrappedRowCount++;
					drawText(graphics2, wrappedLines[k], 2 + indent, charRow + 1 + k * (font.getHeight() + 1));
				}
				text = "";
				// Stores where each option starts (optionY) and an offset to its last wrapped row
				// (rowOffset). The pointer is drawn at their sum.
				if (lineIdx > 1 && lineIdx < 5) {
					optionY[lineIdx - 2] = charRow;
					if (wrappedLines.length - 1 > 0) {
						rowOffset[lineIdx - 2] = (wrappedLines.length - 1) * font.getHeight() - font.getHeight() + 1;
					} else {
						rowOffset[lineIdx - 2] = (wrappedLines.length - 1) * font.getHeight() - font.getHeight();
					}
				}
				// Each tab line advances one font height here and one per wrapped row below,
				// leaving an empty row between entries.
				charRow += font.getHeight();
			}
			charRow += font.getHeight() * wrappedRowCount;
			wrappedRowCount = 0;
		}
		// Pointer at the selected option. Example: a two-row option at charRow 48 with font height
		// 16 is marked at 48 + 1 = 49.
		drawImage(graphics2, images[56], 2, optionY[choiceIndex] + rowOffset[choiceIndex]);
		// Setting both states to 20 is what lets keyPressed accept confirm on this page.
		previousState = currentState;
		currentState = 20;
		savedCharPos = charPos;
		// Key 1024 opens the record view, saving the text position.
		if ((keys & 0x400) != 0) {
			keys &= ~0x400;
			firstRange = true;
			if (currentState != 80 && !leftRecord) {
				previousState = currentState;
				currentState = 80;
			}
			keys = 0;
			savedCharPos = charPos;
			savedTextIndex = textIndex;
			showProfiles = false;
			cursor = rangeSplit;
			recordStart = rangeSplit;
			recordEnd = rangeLimit;
			rangeStart = rangeSplit;
			this.rangeEnd = rangeLimit;
			toggleOn = false;
			selectedItem = rangeSplit;
		} else if ((keys & 0x40002) != 0) {
			keys &= ~0x40002;
			choiceIndex--;
			if (choiceIndex < 0) {
				choiceIndex = choiceCount - 1;
			}
		} else if ((keys & 0x1000040) != 0) {
			keys &= 0xfeffffbf;
			choiceIndex++;
			if (choiceIndex > choiceCount - 1) {
				choiceIndex = 0;
			}
		}
		leftRecord = false;
		// The selected option's event is copied every frame, so a confirm starts it.
		eventId = events[choiceIndex];
	}

	/**
	 * Every delay in this class goes through here and is divided by 3: sleep(300) waits 100 ms.
	 */
	private static void sleep(int millis) {
		try {
			Thread.sleep(millis / 3);
		} catch (Exception e) {
		}
	}

	/**
	 * Finds the event's text and runs the current state's handler for it. Ids below 9999 are
	 * looked up in sceneEvents for their block, whose "&" entries are cached; id 10000 starts the
	 * ending credits; other ids are searched in the evidence block.
	 */
	private void drawEvent(Graphics graphics2, int id) {
		if (id < 9999) {
			// The break only leaves the inner loop, so foundBlock ends as the last block whose row
			// holds id.
			for (int block = 0; block < sceneEvents.length; block++) {
				for (int entry = 0; entry < sceneEvents[block].length; entry++) {
					if (sceneEvents[block][entry] == id) {
						foundBlock = block;
						break;
					}
				}
			}
			if (foundBlock < 0) {
				eventId = 0;
				return;
			}
			// A block is split only when it differs from the cached one.
			if (foundBlock != loadedBlock) {
				int length;
				if ((length = blockLength(foundBlock)) <= 0) {
					eventId = 0;
					return;
				}
				loadedBlock = foundBlock;
				blockText = new String(textBlocks[foundBlock], 0, length);
				blockMessages = split(blockText, "&");
			}
			// Entries begin with "mes(n)"; n is read from index 4 up to the first ")" and compared
			// with id.
			for (int entry = 0; entry < blockMessages.length; entry++) {
				if (blockMessages[entry].substring(0, 3).equals("mes")) {
					int end = blockMessages[entry].indexOf(")", 1);
					if (Integer.parseInt(blockMessages[entry].substring(4, end)) == id) {
						try {
							messageLines = split(blockMessages[entry], "\n");
						} catch (Exception ex2) {
						}
						try {
							labels[0] = null;
							labels[1] = null;
							// One handler per state, each setting the soft-key captions it needs.
							// An exception in a handler is caught and the frame simply ends.
							switch (currentState) {
								case 2:
									labels[0] = null;
									labels[1] = null;
									drawSaveMenu(graphics2);
									break;
								case 3:
									labels[0] = null;
									labels[1] = null;
									drawConfirmMenu(graphics2);
									break;
								case 10:
									if (continuable) {
										labels[0] = strings[22];
										labels[1] = strings[20];
									} else {
										labels[0] = null;
										labels[1] = strings[19];
									}
									drawDialog(graphics2, messageLines);
									break;
								case 20:
									labels[0] = null;
									labels[1] = strings[20];
									drawWrappedPage(graphics2, choiceLines);
									break;
								case 30:
									labels[0] = strings[22];
									labels[1] = strings[20];
									handleAction();
									break;
								case 40:
									labels[0] = null;
									labels[1] = strings[15];
									if (selectedItem == -1) {
										selectedItem = rangeSplit;
									}
									drawScene(graphics2, background, character, speaker, 0, 0);
									break;
								case 50:
									labels[0] = strings[22];
									labels[1] = strings[20];
									handleSelection();
									break;
								case 60:
									labels[0] = strings[15];
									labels[1] = null;
									drawOptionsMenu(graphics2);
									break;
								case 70:
									labels[0] = strings[22];
									labels[1] = strings[20];
									handleSelection();
									break;
								case 80:
									labels[0] = null;
									labels[1] = strings[15];
									if (selectedItem == -1) {
										selectedItem = rangeSplit;
									}
									drawScene(graphics2, background, character, speaker, 0, 0);
									break;
								case 110:
									labels[0] = strings[22];
									labels[1] = strings[20];
									drawPresentResult(graphics2);
									break;
								case 120:
									drawQuake(graphics2);
									break;
								case 130:
									drawObjection(graphics2);
									break;
								case 140:
									drawObjectionShort(graphics2);
									break;
								case 150:
									drawTalk(graphics2);
									break;
								case 160:
									drawSlide(graphics2);
									break;
								case 170:
									drawShake(graphics2);
									break;
								case 180:
									drawFade(graphics2);
									break;
								case 210:
									drawFlash(graphics2);
									break;
								default:
									break;
							}
						} catch (Exception ex3) {
						}
					}
				}
			}
		} else {
			// Ending credits: resets screen 3's counters, with rows starting at 10 + 79 + font
			// height on a black screen.
			if (id == 10000) {
				screen = 3;
				creditY = 0;
				creditLine = -1;
				creditPart = 0;
				creditBaseY = 10;
				creditLineNum = 0;
				creditBaseY += 79 + font.getHeight();
				graphics2.setColor(0, 0, 0);
				graphics2.fillRect(0, 0, screenWidth, screenHeight);
				return;
			}
			// Ids from 9999 up, such as penalty 9999 and 19999 at zero lives, come from the
			// evidence block, which is split again on every call.
			int length = blockLength(evidenceBlock);
			blockText = new String(textBlocks[evidenceBlock], 0, length);
			String[] entries = split(blockText, "&");
			for (int entry = 0; entry < entries.length; entry++) {
				if (entries[entry].substring(0, 3).equals("mes")) {
					int end = entries[entry].indexOf(")", 1);
					if (Integer.parseInt(entries[entry].substring(4, end)) == id) {
						try {
							messageLines = split(entries[entry], "\n");
						} catch (Exception ex2) {
						}
						try {
							labels[0] = null;
							labels[1] = null;
							switch (currentState) {
								case 2:
									labels[0] = null;
									labels[1] = null;
									drawSaveMenu(graphics2);
									break;
								case 3:
									labels[0] = null;
									labels[1] = null;
									drawConfirmMenu(graphics2);
									break;
								case 10:
									if (continuable) {
										labels[0] = strings[22];
										labels[1] = strings[20];
									} else {
										labels[0] = null;
										labels[1] = strings[19];
									}
									drawDialog(graphics2, messageLines);
									break;
								case 20:
									labels[0] = null;
									labels[1] = strings[20];
									drawWrappedPage(graphics2, choiceLines);
									break;
								case 30:
									labels[0] = strings[22];
									labels[1] = strings[20];
									handleAction();
									break;
								case 40:
									labels[0] = null;
									labels[1] = strings[15];
									if (selectedItem == -1) {
										selectedItem = rangeSplit;
									}
									drawScene(graphics2, background, character, speaker, 0, 0);
									break;
								case 50:
									labels[0] = strings[22];
									labels[1] = strings[20];
									handleSelection();
									break;
								case 60:
									labels[0] = strings[15];
									labels[1] = null;
									drawOptionsMenu(graphics2);
									break;
								case 70:
									labels[0] = strings[22];
									labels[1] = strings[20];
									handleSelection();
									break;
								case 80:
									labels[0] = null;
									labels[1] = strings[15];
									if (selectedItem == -1) {
										selectedItem = rangeSplit;
									}
									drawScene(graphics2, background, character, speaker, 0, 0);
									break;
								case 110:
									labels[0] = strings[22];
									labels[1] = strings[20];
									drawPresentResult(graphics2);
									break;
								case 120:
									drawQuake(graphics2);
									break;
								case 130:
									drawObjection(graphics2);
									break;
								case 140:
									drawObjectionShort(graphics2);
									break;
								case 150:
									drawTalk(graphics2);
									break;
								case 160:
									drawSlide(graphics2);
									break;
								case 170:
									drawShake(graphics2);
									break;
								case 180:
									drawFade(graphics2);
									break;
								case 210:
									drawFlash(graphics2);
									break;
								default:
									break;
							}
						} catch (Exception ex3) {
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the text panel from y 110 to the bottom and draws its white border.
	 */
	private static void clearBottomPanel(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 110, screenWidth, screenHeight - 110);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(0, 110, screenWidth - 1, screenHeight - 110 - 1);
	}

	/**
	 * Options menu in state 60: sound, vibration, save and quit in four rows 22 px plus a font
	 * height apart, with the pointer left of the selected one.
	 */
	private int drawOptionsMenu(Graphics graphics) {
		String[] items = {strings[28], strings[30], strings[44], strings[45]};
		graphics.setColor(0, 0, 80);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		if (soundOff) {
			items[0] = strings[29];
		} else {
			items[0] = strings[28];
		}
		if (!vibrationOff) {
			items[1] = strings[30];
		} else {
			items[1] = strings[31];
		}
		int y = 10 + font.getHeight();
		for (int i = 0; i < items.length; i++) {
			String item = items[i];
			drawText(graphics, item, (screenWidth - font.stringWidth(item)) / 2, y);
			y += font.getHeight() + 4 + 18;
		}
		drawImage(graphics, images[56], (screenWidth - font.stringWidth(items[optionIndex])) / 2 - 18 - 2,
				10 + font.getHeight() + optionIndex * (font.getHeight() + 4 + 18) - font.getHeight() + 2);
		// Confirm toggles sound (starting or stopping music) or vibration, or opens the save
		// prompt (state 2) or the quit prompt (state 3).
		if ((keys & 0x200100) != 0) {
			keys &= ~0x200100;
			if (optionIndex == 0) {
				if (soundOff) {
					soundOff = !soundOff;
					selectTrack();
					audio.playCurrentTrack();
				} else {
					soundOff = !soundOff;
					prevTrackId = -1;
					audio.stopMidi();
				}
			} else if (optionIndex == 1) {
				if (!(vibrationOff = !vibrationOff)) {
					Display.getDisplay(midlet).vibrate(300);
				}
			} else if (optionIndex == 2) {
				confirmIndex = 0;
				previousState = currentState;
				currentState = 2;
				savedCharPos = charPos;
			} else if (optionIndex == 3) {
				previousState = currentState;
				currentState = 3;
				savedCharPos = charPos;
			}
		} else if ((keys & 0x1000040) != 0) {
			keys &= 0xfeffffbf;
			if (optionIndex == items.length - 1) {
				optionIndex = 0;
			} else {
				optionIndex++;
			}
		} else if ((keys & 0x40002) != 0) {
			keys &= ~0x40002;
			if (optionIndex == 0) {
				optionIndex = items.length - 1;
			} else {
				optionIndex--;
			}
		} else if ((keys & 0x200) != 0) {
			keys &= ~0x200;
			if (previousState == 40) {
				scrolled = false;
				wrapIndex = 0;
				wrapStop = 0;
				scrollTop = 0;
				moreText = false;
				currentState = 40;
			} else {
				optionIndex = 0;
				textIndex = savedTextIndex;
				charPos = 0;
				savedCharPos = 0;
				currentState = 10;
				instantText = true;
			}
			drawScene(graphics, background, character, speaker, 0, 0);
		}
		return optionIndex;
	}

	/**
	 * Save prompt in state 2: the first answer writes the game to "SR" and shows a confirmation,
	 * the second returns to the options.
	 */
	private void drawSaveMenu(Graphics graphics2) {
		graphics2.setColor(0, 0, 80);
		graphics2.fillRect(0, 0, screenWidth, screenHeight);
		graphics2.setColor(255, 255, 255);
		graphics2.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		int lineY = 10 + font.getHeight();
		currentLine = strings[46];
		wrappedLines = wrapText(currentLine, screenWidth - 10);
		// textIndex doubles as the row counter, so the dialog position must already be in
		// savedTextIndex, as handleSelection and handleAction store it before opening the options.
		textIndex = 0;
		while (textIndex <= wrappedLines.length - 1) {
			drawText(graphics2, wrappedLines[textIndex],
					(screenWidth - font.stringWidth(wrappedLines[textIndex])) / 2 + 1,
					lineY + 1 + textIndex * (font.getHeight() + 1));
			textIndex++;
		}
		int yesY = lineY + (font.getHeight() * textIndex + 10 + 18);
		currentLine = strings[47];
		drawText(graphics2, currentLine, (screenWidth - font.stringWidth(currentLine)) / 2, yesY);
		int noY = yesY + (font.getHeight() + 10 + 18);
		currentLine = strings[48];
		drawText(graphics2, currentLine, (screenWidth - font.stringWidth(currentLine)) / 2, noY);
		// Pointer at the first answer for confirmIndex 0, at the second for 1.
		drawImage(graphics2, images[56], (screenWidth - font.stringWidth("Nein")) / 2 - 18 - 3,
				font.getHeight() * textIndex + font.getHeight() + confirmIndex * (font.getHeight() + 18 + 10)
						+ font.getHeight() - 3);
		if ((keys & 0x200100) != 0) {
			keys &= ~0x200100;
			if (confirmIndex == 0) {
				RecordStore store = null;
				try {
					try {
						// Deleting and reopening the store makes the new record the first one in
						// an empty store, which gets id 1. loadGame reads exactly that id.
						if ((store = RecordStore.openRecordStore("SR", true)).getNumRecords() != 0) {
							// Any old record is removed by deleting the whole store and opening it
							// again empty.
							store.closeRecordStore();
							RecordStore.deleteRecordStore("SR");
							store = RecordStore.openRecordStore("SR", true);
						}
						ByteArrayOutputStream ds = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(ds);
						int soundValue;
						if (!soundOff) {
							soundValue = 0;
						} else {
							soundValue = 1;
						}
						int vibrationValue;
						if (!vibrationOff) {
							vibrationValue = 0;
						} else {
							vibrationValue = 1;
						}
						int livesValue;
						if (!showLives) {
							livesValue = 0;
						} else {
							livesValue = 1;
						}
						// The field order is the save format, and loadGame must read the same
						// ints in the same order: six settings ints, one int per evidence flag
						// (21), then 14 story ints.
						dos.writeInt(soundValue);
						dos.writeInt(vibrationValue);
						dos.writeInt(livesValue);
						dos.writeInt(language);
						dos.writeInt(statusFlag);
						dos.writeInt(lives);
						for (int i = 0; i < flags.length; i++) {
							dos.writeInt(flags[i]);
						}
						dos.writeInt(closeupIndex);
						dos.writeInt(trackId);
						dos.writeInt(eventId);
						dos.writeInt(testimonyEvent);
						dos.writeInt(background);
						dos.writeInt(character);
						dos.writeInt(speaker);
						dos.writeInt(savedTextIndex);
						dos.writeInt(lineStartIdx);
						dos.writeInt(choice);
						dos.writeInt(presentTarget);
						dos.writeInt(returnEventId);
						dos.writeInt(rightChoice);
						dos.writeInt(leftChoice);
						noSave = false;
						// 41 ints in all, 164 bytes.
						byte[] data = ds.toByteArray();
						store.addRecord(data, 0, data.length);
					} finally {
						if (store != null) {
							store.closeRecordStore();
						}
					}
				} catch (Exception ex2) {
					System.out.println(ex2);
					graphics2.setColor(255, 255, 255);
					drawText(graphics2, ex2.toString(), 0, screenHeight / 2);
				}
				// Replaces the prompt with the two confirmation texts and waits in state 100.
				graphics2.setColor(0, 0, 80);
				graphics2.fillRect(0, 0, screenWidth, screenHeight);
				graphics2.setColor(255, 255, 255);
				graphics2.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
				currentLine = strings[49];
				wrappedLines = wrapText(currentLine, screenWidth - 5);
				textIndex = 0;
				while (textIndex <= wrappedLines.length - 1) {
					drawText(graphics2, wrappedLines[textIndex],
							(screenWidth - font.stringWidth(wrappedLines[textIndex])) / 2 + 1,
							screenHeight / 2 - textIndex * font.getHeight() + 1 + textIndex * (font.getHeight() + 1));
					textIndex++;
				}
				int offsetY = textIndex * (font.getHeight() + 1);
				currentLine = strings[50];
				wrappedLines = wrapText(currentLine, screenWidth - 5);
				textIndex = 0;
				while (textIndex <= wrappedLines.length - 1) {
					drawText(graphics2, wrappedLines[textIndex],
							(screenWidth - font.stringWidth(wrappedLines[textIndex])) / 2 + 1,
							offsetY + screenHeight / 2 + textIndex * (font.getHeight() + 1));
					textIndex++;
				}
				previousState = currentState;
				currentState = 100;
				savedCharPos = charPos;
				return;
			}
			previousState = currentState;
			currentState = 60;
			savedCharPos = charPos;
			return;
		}
		// Up or down, by key code or digit, flips between the two answers.
		if ((keys & 0x1040042) != 0) {
			keys &= 0xfefbffbd;
			if (confirmIndex == 0) {
				confirmIndex = 1;
				return;
			}
			confirmIndex = 0;
		}
	}

	/**
	 * Quit prompt in state 3: the first answer stops music and returns to the main menu with the
	 * text reset; the second returns to the options.
	 */
	private void drawConfirmMenu(Graphics graphics2) {
		graphics2.setColor(0, 0, 80);
		graphics2.fillRect(0, 0, screenWidth, screenHeight);
		graphics2.setColor(255, 255, 255);
		graphics2.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		int lineY = 10 + font.getHeight();
		currentLine = strings[45];
		wrappedLines = wrapText(currentLine, screenWidth - 10);
		textIndex = 0;
		while (textIndex <= wrappedLines.length - 1) {
			drawText(graphics2, wrappedLines[textIndex],
					(screenWidth - font.stringWidth(wrappedLines[textIndex])) / 2 + 1,
					lineY + 1 + textIndex * (font.getHeight() + 1));
			textIndex++;
		}
		int yesY = lineY + (font.getHeight() * textIndex + 10 + 18);
		currentLine = strings[47];
		drawText(graphics2, currentLine, (screenWidth - font.stringWidth(currentLine)) / 2, yesY);
		int noY = yesY + (font.getHeight() + 10 + 18);
		currentLine = strings[48];
		drawText(graphics2, currentLine, (screenWidth - font.stringWidth(currentLine)) / 2, noY);
		drawImage(graphics2, images[56], (screenWidth - font.stringWidth("Nein")) / 2 - 18 - 3,
				font.getHeight() * textIndex + font.getHeight() + confirmIndex * (font.getHeight() + 10 + 18)
						+ font.getHeight() - 3);
		if ((keys & 0x200100) != 0) {
			keys &= ~0x200100;
			if (confirmIndex == 0) {
				prevTrackId = -1;
				audio.stopMidi();
				displayedItem = 0;
				instantText = true;
				previousState = currentState;
				currentState = 10;
				textIndex = 0;
				charPos = 0;
				savedCharPos = 0;
				screen = 1;
				return;
			}
			previousState = currentState;
			currentState = 60;
			savedCharPos = charPos;
			return;
		}
		if ((keys & 0x1040042) != 0) {
			keys &= 0xfefbffbd;
			if (confirmIndex == 0) {
				confirmIndex = 1;
				return;
			}
			confirmIndex = 0;
		}
	}

	/**
	 * Restores the record written by drawSaveMenu, field by field in the same order. The saved
	 * text index is restored as is, and charPos 0 restarts that line from its start.
	 */
	private void loadGame() {
		RecordStore store = null;
		singleStep = true;
		instantText = false;
		try {
			try {
				// Only record 1 is read, the one drawSaveMenu writes into a fresh store.
				if ((store = RecordStore.openRecordStore("SR", true)).getNumRecords() != 0) {
					byte[] buffer = store.getRecord(1);
					DataInputStream ds = new DataInputStream(new ByteArrayInputStream(buffer));
					if (ds.readInt() == 0) {
						soundOff = false;
					} else {
						soundOff = true;
					}
					if (ds.readInt() == 0) {
						vibrationOff = false;
					} else {
						vibrationOff = true;
					}
					if (ds.readInt() == 0) {
						showLives = false;
					} else {
						showLives = true;
					}
					language = ds.readInt();
					statusFlag = ds.readInt();
					lives = ds.readInt();
					for (int i = 0; i < flags.length; i++) {
						flags[i] = (byte) ds.readInt();
					}
					closeupIndex = ds.readInt();
					trackId = ds.readInt();
					eventId = ds.readInt();
					testimonyEvent = ds.readInt();
					background = ds.readInt();
					character = ds.readInt();
					speaker = ds.readInt();
					textIndex = ds.readInt();
					lineStartIdx = ds.readInt();
					// charPos 0 makes the restored line start over.
					charPos = 0;
					choice = ds.readInt();
					presentTarget = ds.readInt();
					returnEventId = ds.readInt();
					rightChoice = ds.readInt();
					leftChoice = ds.readInt();
					// Rebuilds frameImage from the saved background code the same way "@UK", "@IB"
					// and "@H" choose it; the loop repeats until the entry is non-null.
					if (background != 0) {
						do {
							if (background == 9999) {
								frameImage = images[1 + closeupIndex];
							} else if (background == 9997) {
								frameImage = images[3];
							} else {
								frameImage = images[4 + background - 1];
							}
						} while (frameImage == null);
					}
					ds.close();
				}
			} catch (Exception ex) {
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception ex2) {
			((Graphics) null).setColor(255, 255, 255);
			drawText(null, ex2.toString(), 0, screenHeight / 2);
		}
	}

	/**
	 * Byte length of a text block; the parsers decode exactly this many bytes.
	 */
	private static int blockLength(int block) {
		return textBlocks[block].length;
	}

	/**
	 * One frame: repaint and wait for paint to finish, sleep 1 ms during instant typing or 8 ms
	 * otherwise, then queue itself again with callSerially. When running is false it sets it back
	 * to true and asks the midlet to exit instead.
	 */
	public final void run() {
		int sleepDuration = 0;
		if (running) {
			repaint();
			serviceRepaints();
			if (instantText && currentState == 10) {
				sleepDuration = 1;
			} else {
				sleepDuration = 8;
			}
			try {
				Thread.sleep(sleepDuration);
			} catch (Exception e) {
			}
			Display.getDisplay(midlet).callSerially(this);
			return;
		}
		running = true;
		System.gc();
		midlet.exitGame();
	}

	/**
	 * The first call sets the font, screen size, back buffer and screen-dependent layout values,
	 * and starts on the logo screen; every call then runs one frame, which keeps itself going.
	 */
	public final void start() {
		if (!started) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			screenWidth = getWidth();
			screenHeight = getHeight();
			backBuffer = Image.createImage(screenWidth, screenHeight);
			images = new Image[93];
			evidenceBlock = 8;
			nameBoxHeight = font.getHeight() + 4;
			nameBoxX = 0;
			// The name box sits one pixel above the panel top at 110.
			nameBoxY = 110 - nameBoxHeight - 1;
			// Example for a 240-px-wide screen: stageX 16, evidenceX 96, arrowX 96 - 44 - 7 = 45.
			stageX = (screenWidth - 208) / 2;
			evidenceX = (screenWidth - 47) / 2;
			arrowX = evidenceX - (evidenceX - 7) / 2 - 7;
			flags = new byte[21];
			labelH = font.getHeight() + 4;
			progressMax = 121;
			started = true;
			screen = 5;
		}
		try {
			run();
		} catch (Exception e) {
		}
	}

	/**
	 * Maps story track numbers to player slots: 8, 24, 13, 10, 3 and 22 to slots 0 to 5; any other
	 * number leaves the player as it is.
	 */
	private void selectTrack() {
		if (soundOff) {
			return;
		}
		try {
			if (trackId == 8) {
				audio.setPendingTrack(0);
				audio.startPendingTrack();
			} else if (trackId == 24) {
				audio.setPendingTrack(1);
				audio.startPendingTrack();
			} else if (trackId == 13) {
				audio.setPendingTrack(2);
				audio.startPendingTrack();
			} else if (trackId == 10) {
				audio.setPendingTrack(3);
				audio.startPendingTrack();
			} else if (trackId == 3) {
				audio.setPendingTrack(4);
				audio.startPendingTrack();
			} else if (trackId == 22) {
				audio.setPendingTrack(5);
				audio.startPendingTrack();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Called by the platform when the canvas is hidden. Music stops here, and paint restarts it
	 * through hidePending when the canvas shows again. Before loading there is no player yet.
	 */
	protected final void hideNotify() {
		hidePending = 1;
		prevTrackId = -1;
		if (audio != null) {
			audio.stopMidi();
		}
	}

	/**
	 * Closing screen: strings[72] wrapped from one third of the height on white, leaving out lines
	 * that would pass the bottom, with the image "/n.png" below.
	 */
	private void drawLicenseScreen(Graphics graphics2) {
		try {
			graphics2.setColor(255, 255, 255);
			graphics2.fillRect(0, 0, screenWidth, screenHeight);
			Image logoImg = Image.createImage("/n.png");
			int wrappedLineY = 0;
			String text = strings[72];
			int yOffset = screenHeight / 3;
			wrappedLines = wrapText(text, screenWidth - 5);
			graphics2.setColor(0, 0, 0);
			for (int k = 0; k <= wrappedLines.length - 1; k++) {
				int lineY;
				if ((lineY = yOffset + wrappedLineY * (font.getHeight() + 1) + font.getHeight()) < screenHeight - font.getHeight()) {
					drawText(graphics2, wrappedLines[k], (screenWidth - font.stringWidth(wrappedLines[k])) / 2, lineY);
					wrappedLineY++;
				}
			}
			drawImage(graphics2, logoImg, (screenWidth - logoImg.getWidth()) / 2,
					yOffset + (wrappedLines.length + 1) * font.getHeight());
		} catch (Exception ex) {
			new StringBuffer().append("Displaying Nintendo logo: ")
					.append(ex.getMessage())
					.append(" ").append(ex.toString())
					.toString();
		}
	}

	/**
	 * Greedy word wrap. At each space or newline, if the text since the line start is already too
	 * wide, the line ends at the previous break; a newline ends a line anyway. At most 30 lines
	 * fit the scratch array. Example: "aaa bbb ccc" with only "aaa bbb" fitting gives "aaa bbb"
	 * and "ccc".
	 */
	private static String[] wrapText(String originalText, int maximumWidth) {
		int lastBreak = 0;
		int lineStart = 0;
		int count = 0;
		wrappedLines = new String[30];
		for (int pos = 0; pos < originalText.length(); pos++) {
			if (originalText.charAt(pos) == ' ' || originalText.charAt(pos) == '\n') {
				if (font.stringWidth(originalText.substring(lineStart, pos)) >= maximumWidth) {
					wrappedLines[count++] = originalText.substring(lineStart, lastBreak);
					lineStart = lastBreak + 1;
				} else if (originalText.charAt(pos) == '\n') {
					wrappedLines[count++] = originalText.substring(lineStart, pos);
					lineStart = pos + 1;
				}
				lastBreak = pos;
			}
		}
		// The tail test leaves out the last character; the remainder then becomes the last line.
		if (font.stringWidth(originalText.substring(lineStart, originalText.length() - 1)) >= maximumWidth) {
			wrappedLines[count++] = originalText.substring(lineStart, lastBreak);
			lineStart = lastBreak + 1;
		}
		wrappedLines[count++] = originalText.substring(lineStart);
		String[] text = new String[count];
		System.arraycopy(wrappedLines, 0, text, 0, text.length);
		return text;
	}

	/**
	 * Loading screen: image at the top, strings[8] wrapped and stacked up from the bottom, and a
	 * bar filled (screenWidth - 22) * done / total + 16 px. Example: width 240, done 18, total 121
	 * gives 32 + 16 = 48.
	 */
	private static void drawLoadingBar(Graphics graphics, int done, int total, int step) {
		graphics.setFont(font);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		drawImage(graphics, loadingImage, (screenWidth - loadingImage.getWidth()) / 2, 2);
		int barY = loadingImage.getHeight() + screenHeight / 4;
		graphics.setColor(255, 255, 255);
		String[] lines;
		for (int k = (lines = wrapText(strings[8], screenWidth - 10)).length - 1; k >= 0; k--) {
			drawText(graphics, lines[k], (screenWidth - font.stringWidth(lines[k])) / 2,
					screenHeight - 5 - (lines.length - 1 - k) * (font.getHeight() + 2));
		}
		graphics.drawRect(10, barY, screenWidth - 20, 4);
		graphics.fillRect(12, barY + 2, (screenWidth - 22) * done / total + 16, 1);
	}

	/**
	 * Runs each frame in states 50 and 70 on the bits keyPressed left: bit 512 opens the options
	 * and saves the text position, key 1024 opens the record unless it was just closed.
	 */
	private void handleSelection() {
		if ((keys & 0x200) != 0) {
			keys &= ~0x200;
			previousState = currentState;
			currentState = 60;
			savedTextIndex = textIndex;
			savedCharPos = charPos;
			optionIndex = 0;
		} else if ((keys & 0x400) != 0) {
			keys &= ~0x400;
			firstRange = true;
			showTabs = true;
			scrolled = true;
			wrapIndex = 0;
			wrapStop = 0;
			if (currentState != 80 && !leftRecord) {
				previousState = 10;
				currentState = 80;
			}
			keys = 0;
			savedCharPos = charPos;
			savedTextIndex = textIndex;
			showProfiles = false;
			cursor = rangeSplit;
			recordStart = rangeSplit;
			recordEnd = rangeLimit;
			rangeStart = rangeSplit;
			rangeEnd = rangeLimit;
			toggleOn = false;
			selectedItem = rangeSplit;
		}
		// leftRecord blocks the record for one frame only.
		leftRecord = false;
	}

	/**
	 * Runs each frame in state 30. A key kept in pendingKeys while a page was full comes first:
	 * NUM1 during testimony starts the shout of state 130, NUM3 opens the evidence view. Otherwise
	 * live keys do the same, plus 512 for the options and 1024 for the record.
	 */
	private void handleAction() {
		if (pendingKeys != 0) {
			if ((pendingKeys & 0x20000) != 0 && testimonyEvent > 0) {
				keys &= ~0x20000;
				frame = 0;
				previousState = currentState;
				currentState = 130;
			} else if ((pendingKeys & 0x80000) != 0) {
				keys &= ~0x80000;
				firstRange = true;
				showTabs = false;
				scrolled = false;
				wrapIndex = 0;
				wrapStop = 0;
				scrollTop = 0;
				moreText = false;
				previousState = currentState;
				currentState = 40;
				savedCharPos = charPos;
				savedTextIndex = textIndex;
				showProfiles = false;
				cursor = rangeSplit;
				rangeStart = rangeSplit;
				rangeEnd = rangeLimit;
				toggleOn = false;
				selectedItem = rangeSplit;
			}
			pendingKeys = 0;
		} else if ((keys & 0x200) != 0) {
			keys &= ~0x200;
			previousState = currentState;
			currentState = 60;
			savedTextIndex = textIndex;
			savedCharPos = charPos;
			optionIndex = 0;
		} else if ((keys & 0x20000) != 0 && testimonyEvent > 0) {
			keys &= ~0x20000;
			frame = 0;
			previousState = currentState;
			currentState = 130;
		} else if ((keys & 0x80000) != 0 || (keys & 0x400) != 0) {
			if ((keys & 0x400) != 0) {
				keys &= ~0x400;
				firstRange = true;
				showTabs = true;
				scrolled = true;
				wrapIndex = 0;
				wrapStop = 0;
				if (currentState != 80 && !leftRecord) {
					previousState = 10;
					currentState = 80;
				}
				keys = 0;
				savedCharPos = charPos;
				savedTextIndex = textIndex;
				showProfiles = false;
				cursor = rangeSplit;
				recordStart = rangeSplit;
				recordEnd = rangeLimit;
				rangeStart = rangeSplit;
				rangeEnd = rangeLimit;
				toggleOn = false;
				selectedItem = rangeSplit;
			} else {
				keys &= ~0x80000;
				firstRange = true;
				showTabs = false;
				scrolled = false;
				wrapIndex = 0;
				wrapStop = 0;
				scrollTop = 0;
				moreText = false;
				previousState = currentState;
				currentState = 40;
				savedCharPos = charPos;
				savedTextIndex = textIndex;
				showProfiles = false;
				cursor = rangeSplit;
				rangeStart = rangeSplit;
				rangeEnd = rangeLimit;
				toggleOn = false;
				selectedItem = rangeSplit;
			}
		}
		leftRecord = false;
	}

	/**
	 * Presentation result in state 110, one frame per call: twelve shaking frames with the shout
	 * text and image, then a still frame and the outcome. A correct item goes to presentTarget; a
	 * wrong one keeps eventId in returnEventId and starts penalty event 9999, except after a "%m"
	 * prompt.
	 */
	private void drawPresentResult(Graphics graphics2) {
		selectedItem = -1;
		// The next typed text restarts the track that was playing.
		resumeTrack = trackId;
		if (!vibrationOff) {
			try {
				Display.getDisplay(midlet).vibrate(300);
			} catch (Exception ex) {
			}
		}
		testimonyEvent = 0;
		clearBottomPanel(graphics2);
		graphics2.setColor(255, 0, 0);
		for (int i = 0; i < 8; i += 2) {
			drawText(graphics2, shoutText, (screenWidth - font.stringWidth(shoutText)) / 2 + shadowOffsets[i],
					110 + (screenHeight - 110) / 2 + shadowOffsets[i + 1]);
		}
		graphics2.setColor(255, 255, 255);
		drawText(graphics2, shoutText, (screenWidth - font.stringWidth(shoutText)) / 2, 110 + (screenHeight - 110) / 2);
		if (frame < 12) {
			if (frame % 2 == 0) {
				drawScene(graphics2, background, character, speaker, -2, 1);
				drawImage(graphics2, shoutImage, 4, (110 - shoutImage.getHeight()) / 2);
			} else {
				drawScene(graphics2, background, character, speaker, 2, 1);
				drawImage(graphics2, shoutImage, 4, (110 - shoutImage.getHeight()) / 2);
			}
			sleep(50);
		} else {
			drawScene(graphics2, background, character, speaker, 0, 1);
			drawImage(graphics2, shoutImage, 4, (110 - shoutImage.getHeight()) / 2);
			sleep(500);
			if (choice == presentedItem) {
				eventId = presentTarget;
				presentTarget = 0;
				choice = -1;
				charPos = 0;
				textIndex = 0;
				savedCharPos = charPos;
			} else if (!currentCmd.equals("m")) {
				returnEventId = eventId;
				eventId = 9999;
				charPos = 0;
				textIndex = 0;
				savedCharPos = charPos;
			}
			previousState = currentState;
			currentState = 10;
			selectedItem = -1;
			cursor = -1;
			resetLine = true;
			resumeFromPrompt = false;
			frame = 0;
			presentedItem = -1;
			textToggle = false;
			showTabs = true;
		}
		frame++;
	}

	/**
	 * Menu texts on screen 12: full (strings 73 to 76 plus two extra lines) or short (strings 79
	 * and 80), under a heading shown only while unscrolled. Each part starts two font heights
	 * after the previous one's last row.
	 */
	private void drawCredits(Graphics graphics2, boolean full) {
		String[] parts = new String[4];
		int scrollAdjust;
		if (full) {
			parts[0] = strings[73] + " 1.0.1";
			parts[1] = strings[74];
			parts[2] = strings[75];
			parts[3] = strings[76];
			scrollAdjust = -3;
		} else {
			parts[0] = strings[79];
			parts[1] = strings[80];
			parts[2] = " ";
			parts[3] = " ";
			scrollAdjust = 2;
		}
		int partCount = 0;
		int lineCount = 0;
		int startY = font.getHeight() * 3;
		graphics2.setColor(0, 0, 0);
		graphics2.fillRect(0, 0, screenWidth, screenHeight);
		graphics2.setColor(255, 255, 255);
		if (full) {
			wrappedLines = wrapText(strings[32], screenWidth - 5);
		} else {
			wrappedLines = wrapText(strings[33], screenWidth - 5);
		}
		if (creditsScroll == 0) {
			for (int i = 0; i <= wrappedLines.length - 1; i++) {
				graphics2.drawString(wrappedLines[i], (screenWidth - font.stringWidth(wrappedLines[i])) / 2, 2,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		for (int part = 0; part < parts.length; part++) {
			wrappedLines = wrapText(parts[part], screenWidth - 5);
			for (int i = 0; i <= wrappedLines.length - 1; i++) {
				int y;
				// Row y for line i of a part, moved up by creditsScroll rows; lines that would
				// pass the bottom are not drawn.
				if ((y = startY + 1 + (i - creditsScroll) * (font.getHeight() + 1) + part * (font.getHeight() << 1))
						< screenHeight - font.getHeight()) {
					drawText(graphics2, wrappedLines[i], 2, y);
					if (full && part == parts.length - 1
							&& y + (font.getHeight() << 1) < screenHeight - font.getHeight()) {
						drawText(graphics2, strings[77], 2, y + font.getHeight());
						drawText(graphics2, strings[78], 2, y + (font.getHeight() << 1));
					}
				}
				lineCount++;
			}
			startY += font.getHeight() * (wrappedLines.length - 1);
			partCount++;
		}
		// lineCount counts every wrapped line and partCount counts the blocks. scrollAdjust adjusts
		// the scroll limit: it is -3 for the full credits, which allows 3 more lines for their two
		// extra lines, and 2 for the short text.
		if (creditsScroll < lineCount - scrollAdjust - partCount) {
			// Continue marker while lines remain below.
			drawImage(graphics2, images[83], (screenWidth - images[83].getWidth()) / 2, screenHeight - 7 - 2);
		}
		if ((keys & 0x400) != 0) {
			keys &= ~0x400;
			screen = 1;
			creditsScroll = 0;
			return;
		}
		// Down, NUM8, NUM5 or key -5 scroll by one line, going back to the top past the limit.
		if ((keys & 0x1200140) != 0) {
			keys &= 0xfedffebf;
			creditsScroll++;
			if (creditsScroll > lineCount - scrollAdjust - partCount) {
				creditsScroll = 0;
			}
		}
	}
}
