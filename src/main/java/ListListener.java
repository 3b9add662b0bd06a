/**
 * Receives the focus changes, soft-key actions and paint layers of every ListContainer; Engine.listener
 * holds the one instance.
 */
public interface ListListener {

	/**
	 * Called when an item loses (focused false) or gains focus; focusIndex already holds the new
	 * value.
	 */
	void onFocusChanged(ListContainer container, ListItem item, boolean focused);

	/**
	 * Called for a soft-key action; item is the focused item when the slot is bound to it, else
	 * null.
	 */
	void onAction(int actionCode, ListContainer container, ListItem item);

	/**
	 * Called before each paint layer with the clip set to its rectangle; true lets the container
	 * draw its default for that layer.
	 */
	boolean shouldPaint(ListContainer container, ListItem item, int layer,
			int x, int y, int width, int height);
}
