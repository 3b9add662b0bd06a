/*
 * Tests Engine.formatText and line wrapping. Markers are filled once from the arguments. TextLabel
 * and ListItem split text into lines that fit a width, and the height equals the line count times
 * the font height. The private lines array is read through G.field.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Engine.formatText, and word wrapping in TextLabel and ListItem. */
public class TextTest {
	static String[] lines(TextLabel t) { return (String[]) G.field(TextLabel.class, t, "lines"); }

	@Test public void formatTextFillsEveryMarker() {
		G.boot();
		assertEquals("script message 130, key 5", Engine.formatText(130, new String[] { "5" }));
		// Inserted text is not scanned again, so an argument that looks like a marker stays
		// literal.
		assertEquals("script message 130, key {0}", Engine.formatText(130, new String[] { "{0}" })); // no re-expansion
		// With null arguments the marker is left as it is.
		assertEquals("script message 130, key {0}", Engine.formatText(130, null));
		// An id with no message formats to an empty string.
		assertEquals("", Engine.formatText(9999, new String[] { "x" }));
	}

	@Test public void labelsBreakAtSpacesWithinTheWidth() {
		G.boot();
		String s = "the quick brown fox jumps over the lazy dog";
		// The width is exactly that of the first three words, so they must form the first line.
		int max = Engine.getTextWidth(51, "the quick brown", 0, 15);
		TextLabel t = new TextLabel(s, max, 51, 0, -1);
		String[] l = lines(t);
		// Joining with single spaces gives back the input, so each break uses up exactly one space
		// and no word is lost.
		assertEquals(s, String.join(" ", l));
		for (String x : l) assertTrue(x, Engine.getTextWidth(51, x, 0, x.length()) <= max);
		assertEquals("the quick brown", l[0]);
		int h = javax.microedition.lcdui.Font.getDefaultFont().getHeight();
		assertEquals(l.length * h, t.height);
	}

	@Test public void aWordWiderThanTheLineIsCut() {
		G.boot();
		// The width fits five letters, so the sixteen-letter word is cut into at least three
		// pieces, and joining them shows no letter is dropped.
		TextLabel t = new TextLabel("abcdefghijklmnop", Engine.getTextWidth(51, "abcde", 0, 5), 51, 0, -1);
		String[] l = lines(t);
		assertEquals("abcdefghijklmnop", String.join("", l));
		assertTrue(l.length >= 3);
		// A zero width still gives one line, so wrapping always moves forward by at least one
		// character.
		assertEquals(1, lines(new TextLabel("x", 0, 51, 0, -1)).length); // one character always fits
	}

	@Test public void listItemsWrapInsideTheListsPadding() {
		G.boot();
		ListContainer c = new ListContainer();
		ListItem i = new ListItem("word word word word word word word word word word word word word word", -1, c, -1);
		// The item stays inside the list's padding, and a height over two lines shows it wrapped.
		assertTrue(i.getWidth() <= c.getInnerWidth());
		assertTrue(i.getHeight() > 2 * javax.microedition.lcdui.Font.getDefaultFont().getHeight());
	}
}
