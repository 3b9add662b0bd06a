/*
 * Breaks a string into lines once, when constructed, measuring with Engine.getTextWidth in the
 * given font id. It keeps each line's width so paint can align lines without measuring again.
 * width and height are the laid-out size: the icon plus the widest line across, and the taller of
 * the lines and the icon down. paint draws the icon through Engine.drawIcon, then each line, with
 * its shadow first when the flags ask for one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text laid out in lines no wider than maxWidth, breaking at spaces (inside a word when a word alone
 * is too wide), with an optional icon at its left. Flag bits 2-3 align the lines inside the label:
 * 4 right, 8 centre. Flag bits 0-1 set draw a shadow in the second colour.
 */
public class TextLabel {

	public int width;
	public int height;
	private String[] lines;
	private int[] lineWidths;
	private int textWidth;
	private int fontId;
	private int flags;
	private int iconId;

	public TextLabel(String text, int maxWidth, int fontId, int flags,
			int iconId) {
		this.fontId = fontId;
		this.flags = flags;
		this.iconId = iconId;
		int iconWidth = iconId != -1 ? Engine.getImageMetric(iconId, 0) : 0;
		// The icon's width is taken out of the room left for text.
		maxWidth -= iconWidth;
		Vector found = new Vector();
		int start = 0;
		int length = text.length();
		while (start < length) {
			int end = start;
			int lastSpace = -1;
			// Grows the line one character at a time until the next one would not fit; the first
			// character always fits, so every line makes progress.
			while (end < length) {
				if (text.charAt(end) == ' ') {
					lastSpace = end;
				}
				// end > start lets the first character in even when it alone is wider than
				// maxWidth.
				if (end > start
						&& Engine.getTextWidth(fontId, text, start, end + 1 - start) > maxWidth) {
					break;
				}
				end++;
			}
			// With one unit per character and 5 units of room, "ab cdefg" stops fitting at 'e' and
			// breaks at the space, giving "ab" and then "cdefg". A space at the very start of a
			// line is not used as a break.
			if (end < length && lastSpace > start) {
				end = lastSpace;
			}
			found.addElement(text.substring(start, end));
			// The space a line breaks at belongs to neither line.
			start = end < length && text.charAt(end) == ' ' ? end + 1 : end;
		}
		lines = new String[found.size()];
		found.copyInto(lines);
		lineWidths = new int[lines.length];
		for (int i = 0; i < lines.length; i++) {
			lineWidths[i] = Engine.getTextWidth(fontId, lines[i], 0,
					lines[i].length());
			textWidth = Math.max(textWidth, lineWidths[i]);
		}
		width = iconWidth + textWidth;
		// A label with no text has no lines, and its height is the icon's or 0.
		height = Math.max(lines.length * getLineHeight(),
				iconId != -1 ? Engine.getImageMetric(iconId, 1) : 0);
	}

	/**
	 * Line height of every font id: the device's default font height.
	 */
	private static int getLineHeight() {
		return Font.getDefaultFont().getHeight();
	}

	/**
	 * Draws with the label's top-left at (x, y), inside the clip the caller set.
	 */
	public void paint(int x, int y, int color, int shadowColor) {
		Graphics g = Engine.getGraphics();
		if (iconId != -1) {
			// 20 is TOP | LEFT.
			Engine.drawIcon(x, y, 20, iconId);
			x += Engine.getImageMetric(iconId, 0);
		}
		// setFont also sets white, so the colours are set after it.
		Engine.setFont(fontId, 0);
		for (int i = 0; i < lines.length; i++) {
			int lineX = x;
			if ((flags & 12) == 4) {
				lineX += textWidth - lineWidths[i];
			} else if ((flags & 12) == 8) {
				lineX += textWidth - lineWidths[i] >> 1;
			}
			int lineY = y + i * getLineHeight();
			// The shadow sits one pixel down and right and is drawn first, so the text covers it.
			if ((flags & 3) != 0) {
				g.setColor(shadowColor);
				Engine.drawString(lines[i], 0, lines[i].length(), lineX + 1,
						lineY + 1, 20);
			}
			g.setColor(color);
			Engine.drawString(lines[i], 0, lines[i].length(), lineX, lineY, 20);
		}
	}
}
