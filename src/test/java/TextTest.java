/*
 * Calls the canvas's private text helpers by reflection and checks their output. split must keep
 * the empty part after a trailing separator. wrapText must break text into lines narrower than the
 * width, at spaces and at newlines.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The text helpers the script and the pages rest on. */
public class TextTest {
	static String[] call(String name, Object... args) throws Exception {
		Game.start();
		// Matches by name only and invokes the first method found; Game.start makes sure the
		// canvas exists before the call.
		for (Method m : AdventureCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return (String[]) m.invoke(Game.canvas, args);
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void splitKeepsTheEmptyPartAfterATrailingSeparator() throws Exception {
		assertArrayEquals(new String[] {"a", "b", ""}, call("split", "a&b&", "&"));
		assertArrayEquals(new String[] {"mes(1)", "line"}, call("split", "mes(1)\nline", "\n"));
		assertArrayEquals(new String[] {"abc"}, call("split", "abc", "&"));
	}

	@Test
	public void wrapTextCutsAtSpacesWithinTheWidthAndAtNewlines() throws Exception {
		String text = "The court hears the case of the missing lamp from the town hall today.";
		String[] lines = call("wrapText", text, 100);
		assertTrue(lines.length > 2);
		Font font = (Font) Game.get("font");
		StringBuffer joined = new StringBuffer();
		for (int k = 0; k < lines.length; k++) {
			assertTrue(lines[k], font.stringWidth(lines[k]) < 100);
			// Rejoining the lines with single spaces must give the text back, so wrapping drops
			// only the space at each break.
			joined.append(k == 0 ? "" : " ").append(lines[k]);
		}
		assertEquals(text, joined.toString());
		assertArrayEquals(new String[] {"ab", "cd"}, call("wrapText", "ab\ncd", 200));
	}
}
