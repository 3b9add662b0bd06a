/**
 * A word-wrapped text item (with an optional icon) laid out from its container's type-1 styles:
 * 9 font, 11/12 left/right and 13/14 top/bottom padding, 15/16 colours and 18/19 focused colours.
 * An item made with code -1 is static text and takes no focus.
 */
public class ListItem {

	public ListContainer container;
	public boolean focusable;
	public String actionLabel;
	public int actionValue;
	public int actionCode;
	private TextLabel label;

	public ListItem(String text, int iconId, ListContainer owner, int code) {
		container = owner;
		actionCode = code;
		// Code -1 marks static text, which takes no focus.
		focusable = code != -1;
		// The text wraps to the container's inner width minus the left and right padding; style
		// bits 0, 1 and 5 become the label's flags.
		label = new TextLabel(text, owner.getInnerWidth() - getStyle(11)
				- getStyle(12), getStyle(9), getStyle(0) | getStyle(1)
				| getStyle(5), iconId);
	}

	public boolean isFocusable() {
		return focusable;
	}

	public int getHeight() {
		// Includes the padding on both sides, so items stacked by getHeight do not overlap.
		return label.height + getStyle(13) + getStyle(14);
	}

	public int getWidth() {
		return label.width + getStyle(11) + getStyle(12);
	}

	/**
	 * Type-1 style of the container, or the default when the container did not set it.
	 */
	public int getStyle(int index) {
		return ListContainer.getStyleValue(index, container.itemStyles, 1);
	}

	/**
	 * A text item consumes no key.
	 */
	public boolean handleKey(int key) {
		return false;
	}

	public void paint(int x, int y, boolean focused) {
		// A focused item uses colours 18 and 19 instead of 15 and 16.
		label.paint(x + getStyle(11), y + getStyle(13),
				getStyle(focused ? 18 : 15), getStyle(focused ? 19 : 16));
	}
}
