/*
 * Keeps a vertical list of ListItem rows under an optional title, with a focus cursor, two
 * soft-key action slots and per-instance style overrides merged with static defaults. Items stack
 * downward with getStyle(18) pixels between them. offsetOfItem sums heights to place them, and
 * scrollOffset is the viewport's pixel offset into that stack. Focus moves only to focusable items
 * through setFocusIndex, which notifies Engine.listener and then scrolls the item into view. paint
 * lays out the box with getDimension and getContentX/Y, offering each layer to
 * Engine.listener.shouldPaint and drawing its own fill only where that returns true.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListContainer {

	/**
	 * Holds ListItem objects only, and insertItem points each one's container back at this list.
	 */
	private Vector items;
	/**
	 * Index of the focused item, or -1 when nothing is focused.
	 */
	private int focusIndex;
	/**
	 * Pixels from the top of the item stack to the top of the viewport. scrollUp keeps it at 0 or
	 * above, and scrollDown keeps it at most contentHeight - viewportHeight.
	 */
	private int scrollOffset;
	public int gap;
	/**
	 * Both style arrays stay null until the first set call; their layout is described at
	 * getStyleValue.
	 */
	public int[] itemStyles;
	public int[] listStyles;
	/**
	 * Null when no title text is set; its width drives the marquee in tickScroll.
	 */
	private TextLabel titleText;
	/**
	 * Image drawn in the title area, or -1 for none.
	 */
	private int iconIndex;
	/**
	 * Title marquee state: scrollTimer counts milliseconds from Engine.frameTime, scrollAmount is
	 * the pixel shift, and scrollDirection is +1 or -1.
	 */
	private int scrollTimer;
	private int scrollAmount;
	private int scrollDirection;
	/**
	 * Slot 0 and slot 1 each feed one soft key; the flag word packs the action code and markers,
	 * as setAction shows.
	 */
	private int[] actionFlags;
	private String[] actionLabels;
	private int[] actionIds;
	/**
	 * When true, scrolling past either end jumps to the other end.
	 */
	public boolean cyclic;
	public static int activeIndex = -1;
	/**
	 * Scratch array for Engine.narrowClip, shared by every instance because it is static.
	 */
	private static final int[] clipBuffer = new int[4];

	/**
	 * The first 9 item style indices are bit fields inside slot 1.
	 */
	private static final int[] itemStyleMasks = new int[] { 3, 12, 48, 64, 128,
			256, 1536, 2048, 4096 };

	/**
	 * With 9 masks, slots 2 to 15 hold item style indices 9 to 22.
	 */
	public static final int[] defaultItemStyles = new int[] { -1, 7305, -1, -1, 1, 1,
			2, 2, 16777215, 0, 0, 16580348, 5592405, 16017674, 3882075, 7172250 };
	/**
	 * List style indices 0 to 4 are bit fields in slot 1, read back still masked, so getStyle(4)
	 * returns 64 or 0.
	 */
	private static final int[] listStyleMasks = new int[] { 3, 12, 16, 32, 64 };
	/**
	 * Same layout as defaultItemStyles, read through listStyleMasks; 2 + 21 slots cover indices 0 to 25.
	 */
	public static final int[] defaultListStyles = new int[] { -1, 25, 2, 2, 2,
			0, 0, -1, -1, -1, 20, 6, 6, 3, 3, 1, 0, 0, 0, 0, 16777215, 14701824,
			0 };

	/**
	 * Starts with no focus, no title and both action slots empty; the marquee first moves
	 * rightward.
	 */
	public ListContainer() {
		items = new Vector();
		focusIndex = -1;
		scrollOffset = 0;
		gap = 0;
		itemStyles = null;
		listStyles = null;
		titleText = null;
		iconIndex = -1;
		scrollTimer = 0;
		scrollAmount = 0;
		scrollDirection = 1;
		actionFlags = new int[2];
		actionLabels = new String[2];
		actionIds = new int[2];
		cyclic = false;
	}

	public void addItem(ListItem item) {
		insertItem(item, items.size());
	}

	public void insertItem(ListItem newItem, int index) {
		items.insertElementAt(newItem, index);
		newItem.container = this;
		// An item inserted at or before the focused one moves it down, so focus stays on its item.
		if (focusIndex >= index) {
			focusIndex++;
		}
		// Without focus, the new item takes it only if it is fully visible, and setFocusIndex
		// still refuses a non-focusable one. For example, inserting at 0 while focus is 2 moves
		// focus to 3.
		if (focusIndex == -1 && isItemVisible(index)) {
			setFocusIndex(index);
		}
	}

	/**
	 * Drops focus directly, so unlike setFocusIndex(-1) no onFocusChanged callback is sent.
	 */
	public void clearItems() {
		items.removeAllElements();
		scrollOffset = 0;
		focusIndex = -1;
	}

	public int getItemCount() {
		return items.size();
	}

	public ListItem getItem(int index) {
		return (ListItem) items.elementAt(index);
	}

	/**
	 * Requires the item to lie wholly inside the viewport. For example, offset 40 and height 20
	 * with scroll 30 and viewport 50 gives 40 >= 30 and 60 <= 80, so it is visible.
	 */
	public boolean isItemVisible(int index) {
		ListItem item = (ListItem) items.elementAt(index);
		int itemOffset = offsetOfItem(index);
		return itemOffset >= scrollOffset
				&& itemOffset + item.getHeight() <= scrollOffset
						+ getViewportHeight();
	}

	public int getFocusIndex() {
		return focusIndex;
	}

	/**
	 * Clamps too-high indices to the last item, so on an empty list any index becomes -1. It
	 * notifies the listener that the old item lost focus before the new one gains it, then scrolls
	 * the new item into view.
	 */
	public void setFocusIndex(int index) {
		if (index >= items.size()) {
			index = items.size() - 1;
		}
		if (index == focusIndex) {
			return;
		}
		// A non-focusable target leaves focus unchanged instead of clearing it.
		if (index != -1
				&& !((ListItem) items.elementAt(index)).isFocusable()) {
			return;
		}
		int previousIndex = focusIndex;
		focusIndex = index;
		if (previousIndex != -1) {
			Engine.listener.onFocusChanged(this,
					(ListItem) items.elementAt(previousIndex), false);
		}
		if (index != -1) {
			Engine.listener.onFocusChanged(this,
					(ListItem) items.elementAt(index), true);
		}
		keepFocusVisible();
	}

	/**
	 * Returns null when the focused item's focusable field is false, whereas getFocusedItem
	 * returns it anyway.
	 */
	public ListItem getFocusableItem() {
		ListItem item = focusIndex != -1 ? (ListItem) items
				.elementAt(focusIndex) : null;
		return item != null && item.focusable ? item : null;
	}

	public ListItem getFocusedItem() {
		return focusIndex != -1 ? (ListItem) items.elementAt(focusIndex)
				: null;
	}

	/**
	 * Target 1 stores a one-line label, or none for null or empty text, and records iconId. Target
	 * 2 sizes the label to the content width less both paddings, hands it the current icon and
	 * clears iconIndex. Any other target only resets the marquee offset.
	 */
	public void setTitleText(String text, int iconId, int target) {
		int flags = getStyle(0);
		if (target == 1) {
			flags |= 256;
			titleText = text != null && text.length() > 0 ? new TextLabel(
					text, Integer.MAX_VALUE, getStyle(12), flags, -1) : null;
			iconIndex = iconId;
		}
		if (target == 2) {
			flags |= getStyle(1);
			titleText = new TextLabel(text != null ? text : "",
					getContentWidth() - getStyle(7) * 2, getStyle(12), flags,
					iconIndex);
			iconIndex = -1;
		}
		scrollAmount = 0;
	}

	// Flag word: low 16 bits hold the action code, 0x10000/0x100000 mark it set, 0x20000 enables the alternate key
	public void setAction(int index, String label, int id, int actionCode,
			boolean alternateKey) {
		// & binds before |, so the code keeps its low 16 bits. For example, -2 becomes 0xfffe,
		// giving 0x11fffe, and reading it back through (short) yields -2. A code of 70000 would
		// read back as 4464.
		actionFlags[index] = 1114112
				| (short) actionCode & '\uffff';
		if (alternateKey) {
			actionFlags[index] |= 131072;
		}
		actionLabels[index] = label;
		actionIds[index] = id;
	}

	/**
	 * A zero word makes applyActions hide this soft key.
	 */
	public void clearAction(int index) {
		actionFlags[index] = 0;
		actionLabels[index] = null;
		actionIds[index] = 0;
	}

	/**
	 * A slot shows nothing unless both set marks are present, and an item-bound slot also needs a
	 * focusable focused item.
	 */
	public void applyActions() {
		for (int i = 0; i < 2; i++) {
			boolean bound = (short) (actionFlags[i] & '\uffff') == -2;
			ListItem item = getFocusableItem();
			if ((actionFlags[i] & 65536) == 0
					|| (actionFlags[i] & 1048576) == 0
					|| bound && item == null) {
				Engine.setSoftKey(i, null, 0);
			} else if (bound && item.actionLabel != null) {
				Engine.setSoftKey(i, item.actionLabel, item.actionValue);
			} else {
				Engine.setSoftKey(i, actionLabels[i], actionIds[i]);
			}
		}
	}

	/**
	 * Adds each earlier item's height plus the gap. For example, heights 20 and 30 with gap 2
	 * place item 2 at 22 + 32 = 54.
	 */
	private int offsetOfItem(int index) {
		int offset = 0;
		for (int i = 0; i < index; i++) {
			offset += ((ListItem) items.elementAt(i)).getHeight()
					+ getStyle(18);
		}
		return offset;
	}

	/**
	 * Style 512 right-aligns and 1024 centers; anything else is left-aligned at 0.
	 */
	private int alignItem(ListItem item, int containerWidth) {
		int align = item.getStyle(6);
		if (align == 512) {
			return containerWidth - item.getWidth();
		}
		if (align == 1024) {
			// Shift binds after subtraction, so width 100 and item 60 give (100 - 60) >> 1 = 20.
			return containerWidth - item.getWidth() >> 1;
		}
		return 0;
	}

	/**
	 * Both neighbor searches skip startIndex itself and return -1 when none is found.
	 */
	private int findPreviousFocusable(int startIndex) {
		for (int i = startIndex - 1; i >= 0; i--) {
			if (((ListItem) items.elementAt(i)).isFocusable()) {
				return i;
			}
		}
		return -1;
	}

	private int findNextFocusable(int startIndex) {
		for (int i = startIndex + 1; i < items.size(); i++) {
			if (((ListItem) items.elementAt(i)).isFocusable()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Style 4 = 64 centers the box, for example (240 - 200) >> 1 = 20. Otherwise style 8 is the x
	 * position.
	 */
	public int getContentX() {
		return getStyle(4) == 64 ? Engine.screenWidth - getContentWidth() >> 1
				: getStyle(8);
	}

	/**
	 * When the box is not centered, the soft bar's height is added in orientation 1, the case
	 * where paint draws the bar at the top.
	 */
	public int getContentY() {
		return getStyle(4) == 64 ? Engine.screenHeight - Engine.getSoftBarHeight()
				- getDimension(1) >> 1 : getStyle(9)
				+ (Engine.getOrientation() == 1 ? Engine.getSoftBarHeight()
						: 0);
	}

	public int getContentWidth() {
		int style = getStyle(10);
		return style > 0 ? style : Engine.screenWidth;
	}

	public final int getInnerWidth() {
		return getContentWidth() - getStyle(14) - getStyle(15);
	}

	/**
	 * The gap is not added after the last item; an empty list gives 0.
	 */
	public int getContentHeight() {
		if (items.size() > 0) {
			return offsetOfItem(items.size() - 1)
					+ ((ListItem) items.lastElement()).getHeight();
		}
		return 0;
	}

	/**
	 * When the content overflows, the up-arrow and down-arrow rows from dimensions 6 and 7 are
	 * taken out of the viewport.
	 */
	public int getViewportHeight() {
		int viewportHeight = getDimension(5);
		if (getContentHeight() > viewportHeight) {
			viewportHeight -= getDimension(6) + getDimension(7);
		}
		return viewportHeight;
	}

	/**
	 * 1 is the whole box height, 2 the title row, 4 the body under the title, 5 the body less the
	 * top and bottom padding (styles 16 and 17), and 6 and 7 the arrow rows.
	 */
	public int getDimension(int dim) {
		switch (dim) {
		case 1:
			int screenMax = Engine.screenHeight - Engine.getSoftBarHeight();
			// Style 3 = 32 shrinks the box to title + content + padding, capped at the screen
			// height above the soft bar.
			if (getStyle(3) == 32) {
				return Math.min(getDimension(2) + getContentHeight()
						+ getStyle(16) + getStyle(17), screenMax);
			}
			int styleHeight = getStyle(11);
			return styleHeight > 0 ? styleHeight : screenMax;
		// The title row is the taller of the label and the icon, plus padding styles 5 and 6.
		case 2:
			return Math
					.max(titleText != null ? titleText.height : 0, iconIndex != -1 ? Engine
							.getImageMetric(iconIndex, 1) : 0)
					+ getStyle(5)
					+ getStyle(6);
		case 3:
		default:
			return 0;
		case 4:
			return getDimension(1) - getDimension(2);
		case 5:
			return getDimension(4) - getStyle(16) - getStyle(17);
		// Each arrow row is the image height (metric 1) plus one pixel.
		case 6:
			return 1 + Engine.getImageMetric(355, 1);
		case 7:
			return 1 + Engine.getImageMetric(354, 1);
		}
	}

	/**
	 * Moves focus to a suitable focusable item above; failing that, it scrolls by one step (style
	 * 13, default 20) and drops focus if the focused item leaves full view.
	 */
	public void scrollUp() {
		if (items.size() == 0) {
			return;
		}
		int targetIndex;
		// With no focus, the scan covers only items starting above the viewport and keeps the last
		// focusable one whose bottom is within one step above the viewport's top.
		if (focusIndex == -1) {
			targetIndex = -1;
			for (int i = 0; i < items.size(); i++) {
				ListItem item = (ListItem) items.elementAt(i);
				int itemOffset = offsetOfItem(i);
				int itemBottom = itemOffset + item.getHeight();
				if (itemOffset >= scrollOffset) {
					break;
				}
				if (item.isFocusable()
						&& itemBottom > scrollOffset - getStyle(13)) {
					targetIndex = i;
				}
			}
		} else {
			// The previous focusable item is skipped if it ends more than one step above the
			// viewport, so the list scrolls toward it instead.
			targetIndex = findPreviousFocusable(focusIndex);
			if (targetIndex != -1
					&& offsetOfItem(targetIndex)
							+ ((ListItem) items.elementAt(targetIndex))
									.getHeight() < scrollOffset
							- getStyle(13)) {
				targetIndex = -1;
			}
		}
		// Wrapping to the bottom happens only when cyclic and already at the top.
		if (targetIndex == -1) {
			if (cyclic && scrollOffset <= 0) {
				scrollToBottom();
			} else {
				scrollOffset -= getStyle(13);
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
				if (focusIndex != -1 && !isItemVisible(focusIndex)) {
					setFocusIndex(-1);
				}
			}
		} else {
			setFocusIndex(targetIndex);
		}
	}

	/**
	 * Mirrors scrollUp: it focuses a focusable item at most one step below the viewport, otherwise
	 * scrolls one step down, clamped so the last item ends at the viewport's bottom.
	 */
	public void scrollDown() {
		if (items.size() == 0) {
			return;
		}
		int contentHeight = getContentHeight();
		int viewportHeight = getViewportHeight();
		int targetIndex;
		// With no focus, the scan starts at the last item and stops at the first one ending above
		// the viewport's bottom, keeping the topmost focusable candidate it passed.
		if (focusIndex == -1) {
			targetIndex = -1;
			for (int i = items.size() - 1; i >= 0; i--) {
				ListItem item = (ListItem) items.elementAt(i);
				int itemBottom = offsetOfItem(i) + item.getHeight();
				if (itemBottom < scrollOffset + viewportHeight) {
					break;
				}
				if (item.isFocusable()
						&& itemBottom <= scrollOffset + viewportHeight + getStyle(13)) {
					targetIndex = i;
				}
			}
		} else {
			targetIndex = findNextFocusable(focusIndex);
			if (targetIndex != -1
					&& offsetOfItem(targetIndex) > scrollOffset + viewportHeight
							+ getStyle(13)) {
				targetIndex = -1;
			}
		}
		// Wrapping to the top happens only when cyclic and the scroll is already at its end.
		if (targetIndex == -1) {
			if (cyclic && scrollOffset >= contentHeight - viewportHeight) {
				scrollToTop();
			} else {
				scrollOffset += getStyle(13);
				if (contentHeight <= viewportHeight) {
					scrollOffset = 0;
				} else if (scrollOffset > contentHeight - viewportHeight) {
					scrollOffset = contentHeight - viewportHeight;
				}
				if (focusIndex != -1 && !isItemVisible(focusIndex)) {
					setFocusIndex(-1);
				}
			}
		} else {
			setFocusIndex(targetIndex);
		}
	}

	/**
	 * Walks down from the top and focuses the first focusable item. If a not-fully-visible item
	 * comes first, focus is cleared instead.
	 */
	public void scrollToTop() {
		scrollOffset = 0;
		for (int i = 0; i < items.size() - 1; i++) {
			ListItem item = (ListItem) items.elementAt(i);
			if (!isItemVisible(i)) {
				setFocusIndex(-1);
				return;
			}
			if (item.isFocusable()) {
				setFocusIndex(i);
				return;
			}
		}
	}

	/**
	 * Content shorter than the full body height stays at scroll 0. The walk then searches upward
	 * for a focusable item in the same way as scrollToTop.
	 */
	public void scrollToBottom() {
		int contentHeight = getContentHeight();
		scrollOffset = contentHeight - getViewportHeight();
		if (contentHeight < getDimension(5)) {
			scrollOffset = 0;
		}
		for (int i = items.size() - 1; i > 0; i--) {
			if (!isItemVisible(i)) {
				setFocusIndex(-1);
				return;
			}
			if (((ListItem) items.elementAt(i)).isFocusable()) {
				setFocusIndex(i);
				return;
			}
		}
	}

	/**
	 * Scrolls as little as possible. For example, an item spanning 100 to 120 with scroll 50 and
	 * viewport 60 sets the scroll to 60.
	 */
	private void keepFocusVisible() {
		if (focusIndex == -1) {
			return;
		}
		int itemOffset = offsetOfItem(focusIndex);
		int itemBottom = itemOffset
				+ ((ListItem) items.elementAt(focusIndex)).getHeight();
		int viewportHeight = getViewportHeight();
		if (itemOffset < scrollOffset) {
			scrollOffset = itemOffset;
		} else if (itemBottom > scrollOffset + viewportHeight) {
			scrollOffset = itemBottom - viewportHeight;
		}
	}

	/**
	 * A focused focusable item gets the key first; if it handles the key, no scrolling or action
	 * happens.
	 */
	public void handleKey(int key) {
		ListItem item = getFocusableItem();
		if (item != null && item.handleKey(key)) {
			return;
		}
		int softkeyIndex;
		switch (key) {
		case 1:
			scrollUp();
			return;
		case 2:
			scrollDown();
			return;
		case 5:
			softkeyIndex = 0;
			break;
		case 6:
			softkeyIndex = 1;
			break;
		case 7:
			// Key 7 fires soft key 0 only when the slot was set with alternateKey; key 24 does the
			// same for slot 1.
			if ((actionFlags[0] & 131072) == 0) {
				return;
			}
			softkeyIndex = 0;
			break;
		case 24:
			if ((actionFlags[1] & 131072) == 0) {
				return;
			}
			softkeyIndex = 1;
			break;
		default:
			return;
		}
		// Only the 0x10000 marker is checked here, not the 0x100000 one that applyActions also
		// needs.
		if ((actionFlags[softkeyIndex] & 65536) != 0) {
			short actionValue = (short) (actionFlags[softkeyIndex] & '\uffff');
			// -2 means the action comes from the focused item
			if (actionValue == -2) {
				// An item-bound action with no focusable focused item does nothing.
				if (item != null) {
					Engine.listener.onAction(item.actionCode, this, item);
				}
			} else {
				Engine.listener.onAction(actionValue, this, null);
			}
		}
	}

	/**
	 * Moves an over-wide title back and forth at 20 pixels per second, with a 3000 ms pause before
	 * each pass.
	 */
	public void tickScroll() {
		if (titleText == null) {
			return;
		}
		int iconOffset = iconIndex != -1 ? Engine.getImageMetric(iconIndex, 0)
				+ getStyle(7) : 0;
		int availableWidth = getContentWidth() - getStyle(7) * 2
				- iconOffset;
		if (availableWidth < titleText.width) {
			// For example, a title 40 pixels too wide waits until 3000 ms, reaches 40 at 5000 ms,
			// then resets the timer and runs back after the next pause.
			if (scrollTimer >= 3000) {
				if (scrollDirection > 0) {
					scrollAmount = (scrollTimer - 3000) * 20 / 1000;
					if (scrollAmount > titleText.width - availableWidth) {
						scrollAmount = titleText.width - availableWidth;
						scrollTimer = 0;
						scrollDirection = -1;
					}
				} else {
					scrollAmount = titleText.width
							- availableWidth
							- (scrollTimer - 3000) * 20
							/ 1000;
					if (scrollAmount <= 0) {
						scrollAmount = 0;
						scrollTimer = 0;
						scrollDirection = 1;
					}
				}
			}
			scrollTimer += Engine.frameTime;
		}
	}

	public void paint() {
		Graphics g = Engine.getGraphics();
		int titleHeight = getDimension(2);
		int x = getContentX();
		int y = getContentY();
		int width = getContentWidth();
		int height = getDimension(1);
		// Layer 1 is the box fill (style 21) and border (style 22).
		if (Engine.listener.shouldPaint(this, null, 1, x, y, width, height)) {
			g.setColor(getStyle(21));
			g.fillRect(x, y, width, height);
			g.setColor(getStyle(22));
			g.drawRect(x, y, width - 1, height - 1);
		}
		// Layer 2 fills the title row with style 19; layer 3 draws the icon and text, placed by
		// style 1: 4 is right, 8 is centered, and otherwise left.
		if (titleHeight > 0) {
			g.setClip(x, y, width, titleHeight);
			if (Engine.listener.shouldPaint(this, null, 2, x, y,
					width, titleHeight)) {
				g.setColor(getStyle(19));
				g.fillRect(x, y, width, titleHeight);
			}
			g.setClip(x, y, width, titleHeight);
			if (Engine.listener.shouldPaint(this, null, 3, x, y,
					width, titleHeight)) {
				g.setClip(x, y, width, titleHeight);
				int horizontalPadding = getStyle(7);
				int iconSpace = iconIndex != -1 ? Engine
						.getImageMetric(iconIndex, 0)
						+ horizontalPadding : 0;
				int textWidth = titleText != null ? titleText.width : 0;
				int paddedWidth = width - horizontalPadding * 2;
				int adjustedWidth = paddedWidth - iconSpace;
				if (iconIndex != -1) {
					int iconX = horizontalPadding;
					switch (getStyle(1)) {
					case 4:
						iconX += paddedWidth - iconSpace;
						break;
					case 8:
						iconX += paddedWidth - iconSpace >> 1;
						break;
					default:
						break;
					}
					Engine.drawIcon(x + iconX, y + getStyle(5),
							20, iconIndex);
				}
				if (titleText != null) {
					int textX = horizontalPadding;
					switch (getStyle(1)) {
					case 0:
						textX += iconSpace;
						break;
					case 4:
						textX += Math.max(adjustedWidth - textWidth, 0);
						break;
					case 8:
						textX += Math.max(paddedWidth - textWidth, 0) >> 1;
						break;
					default:
						break;
					}
					int screenOffset = 0;
					// Half the unused screen width equals x only when getContentX centers the box.
					if (width < Engine.screenWidth) {
						screenOffset = Engine.screenWidth - width >> 1;
					}
					g.setClip(textX - 1 + screenOffset, y - 1, adjustedWidth + 2,
							titleHeight + 2);
					// Text shifts left by the marquee amount, clipped to the space beside the
					// icon.
					titleText.paint(x + textX - scrollAmount, y
							+ getStyle(5), getStyle(23),
							getStyle(24));
				}
			}
		}
		// Style 2 = 16 paints the soft-bar strip in style 20: at the top for orientation 1 and at
		// the bottom for orientation 2.
		if (getStyle(2) == 16) {
			int softBarHeight = Engine.getSoftBarHeight();
			g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
			g.setColor(getStyle(20));
			switch (Engine.getOrientation()) {
			case 1:
				g.fillRect(0, 0, Engine.screenWidth, softBarHeight);
				break;
			case 2:
				g.fillRect(0, Engine.screenHeight - softBarHeight,
						Engine.screenWidth, softBarHeight);
				break;
			case 3:
			default:
				break;
			}
		}
		// Layers 4 and 5 are only offered to the listener; their result is not used here.
		g.setClip(x, y + titleHeight, width, height - titleHeight);
		Engine.listener.shouldPaint(this, null, 4, x, y + titleHeight, width,
				height - titleHeight);
		int itemX = x + getStyle(14);
		int itemY = y + titleHeight + getStyle(16);
		int itemWidth = getInnerWidth();
		int viewportHeight = getViewportHeight();
		int contentHeight = getContentHeight();
		int viewportFullHeight = getDimension(5);
		g.setClip(itemX, itemY, itemWidth, viewportFullHeight);
		Engine.listener.shouldPaint(this, null, 5, itemX, itemY, itemWidth,
				viewportFullHeight);
		g.setClip(itemX, itemY, itemWidth, viewportFullHeight);
		// The up-arrow image 355 appears once scrolled off the top, centered using its width
		// (metric 0) and offset metrics 2 and 3.
		if (scrollOffset > 0) {
			g.setClip(itemX, itemY, itemWidth, getDimension(6));
			if (Engine.listener.shouldPaint(this, null, 6, itemX, itemY,
					itemWidth, getDimension(6))) {
				Engine.drawSprite(itemX + Engine.getImageMetric(355, 2)
						+ (itemWidth - Engine.getImageMetric(355, 0) >> 1), itemY
						+ Engine.getImageMetric(355, 3), 355);
			}
		}
		// Items start below the up-arrow row whenever content overflows, matching the space
		// getViewportHeight reserved.
		if (viewportHeight < contentHeight) {
			itemY += getDimension(6);
		}
		// The down-arrow image 354 appears while content remains below the viewport.
		if (scrollOffset < contentHeight - viewportHeight) {
			g.setClip(itemX, itemY + viewportHeight, itemWidth,
					getDimension(7));
			if (Engine.listener.shouldPaint(this, null, 7, itemX, itemY
					+ viewportHeight, itemWidth, getDimension(7))) {
				Engine.drawSprite(itemX + Engine.getImageMetric(354, 2)
						+ (itemWidth - Engine.getImageMetric(354, 0) >> 1), itemY
						+ viewportHeight + 1 + Engine.getImageMetric(354, 3), 354);
			}
		}
		int focusedIndex = getFocusIndex();
		// An item with style 7 = 2048 gets a frame (layer 9) drawn before the items, so the item
		// paints over it; layer 10 is offered afterwards.
		if (focusedIndex != -1
				&& ((ListItem) items.elementAt(focusedIndex)).getStyle(7) == 2048) {
			ListItem focusedItem = (ListItem) items.elementAt(focusedIndex);
			int focusedX = itemX + alignItem(focusedItem, itemWidth);
			int focusedY = itemY + offsetOfItem(focusedIndex) - scrollOffset;
			int focusedWidth = focusedItem.getWidth();
			int focusedHeight = focusedItem.getHeight();
			g.setClip(focusedX, focusedY, focusedWidth, focusedHeight);
			if (Engine.listener.shouldPaint(this, focusedItem, 9, focusedX,
					focusedY, focusedWidth, focusedHeight)) {
				g.setColor(focusedItem.getStyle(21));
				g.fillRect(focusedX, focusedY, focusedWidth, focusedHeight);
				g.setColor(focusedItem.getStyle(22));
				g.drawRect(focusedX, focusedY, focusedWidth - 1, focusedHeight - 1);
			}
		}
		// Stops at the first item starting below the viewport and skips items ending above it.
		for (int i = 0; i < items.size(); i++) {
			ListItem paintItem = (ListItem) items.elementAt(i);
			int itemOffset = offsetOfItem(i);
			if (itemOffset > scrollOffset + viewportHeight) {
				break;
			}
			int itemHeight = paintItem.getHeight();
			if (itemOffset + itemHeight >= scrollOffset) {
				int paintX = itemX + alignItem(paintItem, itemWidth);
				int paintY = itemY + itemOffset - scrollOffset;
				int paintWidth = paintItem.getWidth();
				g.setClip(itemX, itemY, itemWidth, viewportHeight);
				// The clip is set to the viewport and then narrowed to the item's own rectangle.
				Engine.narrowClip(paintX, paintY, paintWidth, itemHeight, clipBuffer);
				if (Engine.listener.shouldPaint(this, paintItem, 8, paintX,
						paintY, paintWidth, itemHeight)) {
					paintItem.paint(paintX, paintY, i == focusIndex);
				}
			}
		}
		if (focusedIndex != -1
				&& ((ListItem) items.elementAt(focusedIndex)).getStyle(7) == 2048) {
			ListItem focusedItem = (ListItem) items.elementAt(focusedIndex);
			int focusedX = itemX + alignItem(focusedItem, itemWidth);
			int focusedY = itemY + offsetOfItem(focusedIndex) - scrollOffset;
			int focusedWidth = focusedItem.getWidth();
			int focusedHeight = focusedItem.getHeight();
			g.setClip(focusedX, focusedY, focusedWidth, focusedHeight);
			Engine.listener.shouldPaint(this, focusedItem, 10, focusedX,
					focusedY, focusedWidth, focusedHeight);
		}
	}

	/**
	 * Reads listStyles, the array written by setListStyle.
	 */
	public int getStyle(int index) {
		return getStyleValue(index, listStyles, 2);
	}

	/**
	 * Type 1 selects the item layout and type 2 the list layout. The result is stored back because
	 * setStyleValue may allocate a new array.
	 */
	public void setItemStyle(int index, int value) {
		itemStyles = setStyleValue(index, value, itemStyles, 1);
	}

	public void setListStyle(int index, int value) {
		listStyles = setStyleValue(index, value, listStyles, 2);
	}

	// Slot 0 marks overridden indices; indices below the mask count are bit fields packed in slot 1,
	// the rest are stored from slot 2 on
	public static int getStyleValue(int index, int[] overrides, int defaultType) {
		int[] defaults;
		int[] masks;
		if (defaultType == 1) {
			defaults = defaultItemStyles;
			masks = itemStyleMasks;
		} else {
			defaults = defaultListStyles;
			masks = listStyleMasks;
		}
		int maskCount = masks.length;
		// The whole defaults array is read when this index has no override bit, even if others do.
		// For example, list style 1 falls back to 25 & 12 = 8, and list style 13 to slot 2 + 13 -
		// 5 = 10, which holds 20.
		if (!hasStyleBit(index, overrides)) {
			overrides = defaults;
		}
		if (index < maskCount) {
			return overrides[1] & masks[index];
		}
		return overrides[2 + index - maskCount];
	}

	/**
	 * Tests bit index of slot 0; a null array has no overrides. Indices up to 25 fit in the int.
	 */
	public static boolean hasStyleBit(int index, int[] styleData) {
		return styleData != null && (styleData[0] & 1 << index) != 0;
	}

	public static int[] setStyleValue(int index, int value, int[] existing,
			int defaultType) {
		int size;
		int[] masks;
		if (defaultType == 1) {
			size = 16;
			masks = itemStyleMasks;
		} else {
			size = 23;
			masks = listStyleMasks;
		}
		// A new array is zero-filled, and a shorter one is copied into a full-size array.
		if (existing == null) {
			existing = new int[size];
		} else if (existing.length < size) {
			int[] grown = new int[size];
			System.arraycopy(existing, 0, grown, 0, existing.length);
			existing = grown;
		}
		// Only this index's bit is set, so other indices still read their defaults.
		existing[0] |= 1 << index;
		// Packed values must be given in the mask's position, for example 64 rather than 1 for
		// list style 4. setListStyle(16, 6) stores 6 in slot 2 + 16 - 5 = 13.
		if (index < masks.length) {
			existing[1] &= ~masks[index];
			existing[1] |= value & masks[index];
		} else {
			existing[2 + index - masks.length] = value;
		}
		return existing;
	}
}
