/*
 * Builds small ListContainers by hand and drives them with handleKey, watching focus changes and
 * actions through a ListListener placed in Engine.listener. listen() saves the previous listener
 * and restore() puts it back after each test, so the game's own listener is replaced only while a
 * test runs. Every list starts with a text line of action code -1 that takes no focus, so its
 * focusable items begin at index 1.
 */
import static org.junit.Assert.*;
import java.util.*;
import org.junit.*;

/** ListContainer: focus, scrolling and soft keys. */
public class ListTest {
	/**
	 * Log of listener calls: "+n" or "-n" when the item with action code n gains or loses focus,
	 * "an" for action n.
	 */
	final List<String> heard = new ArrayList<>();
	ListListener old;

	@Before public void listen() {
		G.boot();
		old = Engine.listener;
		Engine.listener = new ListListener() {
			public void onFocusChanged(ListContainer c, ListItem i, boolean f) { heard.add((f ? "+" : "-") + i.actionCode); }
			public void onAction(int a, ListContainer c, ListItem i) { heard.add("a" + a); }
			public boolean shouldPaint(ListContainer c, ListItem i, int l, int x, int y, int w, int h) { return true; }
		};
	}
	@After public void restore() { Engine.listener = old; }

	/** A list with a text line, then n focusable items 1..n. */
	static ListContainer list(int n) {
		ListContainer c = new ListContainer();
		c.addItem(new ListItem("title line", -1, c, -1));
		for (int i = 1; i <= n; i++) c.addItem(new ListItem("item " + i, -1, c, i));
		return c;
	}
	/**
	 * Reads the private scrollOffset, the pixel offset of the viewport into the content.
	 */
	static int scroll(ListContainer c) { return (Integer) G.field(ListContainer.class, c, "scrollOffset"); }

	@Test public void focusGoesToTheFirstVisibleFocusableItem() {
		ListContainer c = list(3);
		assertEquals(1, c.getFocusIndex()); // text items take no focus
		c.setFocusIndex(0);
		assertEquals(1, c.getFocusIndex());
		c.setFocusIndex(9); // clamped to the last
		assertEquals(3, c.getFocusIndex());
		// Inserting at index 1 moves the focused item to index 4; focus stays with action code 3,
		// and no new focus events are heard.
		c.insertItem(new ListItem("item 0", -1, c, 0), 1); // before the focused item, which keeps focus
		assertEquals(3, c.getFocusedItem().actionCode);
		assertEquals(Arrays.asList("+1", "-1", "+3"), heard);
	}

	@Test public void keysMoveFocusAndScrollToKeepItVisible() {
		ListContainer c = list(40);
		assertTrue(c.getContentHeight() > c.getViewportHeight());
		// handleKey(2) moves focus down one item, so 39 presses go from item 1 to item 40.
		for (int i = 0; i < 39; i++) c.handleKey(2);
		assertEquals(40, c.getFocusIndex());
		assertTrue(c.isItemVisible(40));
		// The list then sits at its largest scroll, content height minus viewport height.
		assertEquals(c.getContentHeight() - c.getViewportHeight(), scroll(c));
		c.handleKey(2); // at the end nothing moves
		assertEquals(40, c.getFocusIndex());
		for (int i = 0; i < 39; i++) c.handleKey(1);
		assertEquals(1, c.getFocusIndex());
		c.handleKey(1); // above the first item the list scrolls to the top and drops focus
		assertEquals(0, scroll(c));
		c.cyclic = true;
		c.handleKey(1); // a cyclic list wraps to the bottom
		assertEquals(40, c.getFocusIndex());
	}

	@Test public void softKeysFireTheirActionsAndFireOnlyWithTheAlternateKey() {
		ListContainer c = list(2);
		c.setAction(0, "ok", 0, 9, false);
		c.setAction(1, "item", 0, -2, true);
		heard.clear();
		// Key 5 fires action 0 (code 9); keys 6 and 24 both fire the item-bound action, which
		// reports the focused item's code 1.
		c.handleKey(5);
		c.handleKey(7); // no alternate key: nothing
		c.handleKey(6); // bound to the focused item
		c.handleKey(24);
		assertEquals(Arrays.asList("a9", "a1", "a1"), heard);
		c.applyActions();
		assertEquals("ok", ((String[]) G.eng("softLabels"))[0]);
		c.clearAction(0);
		c.applyActions();
		assertNull(((String[]) G.eng("softLabels"))[0]);
	}
}
