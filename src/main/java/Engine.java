/*
 * Runs the game on one full-screen MIDP Canvas. setState(1) builds the canvas and an off-screen
 * buffer, loads the data tables and the level, and starts a thread that calls frame about every 40
 * ms. Each frame hands the keys queued by the Canvas callbacks to the open message box, the story
 * pages or the battle, ticks that same one, and repaints the buffer with the soft-key labels over
 * it, all under lock so paint never copies a half-drawn buffer. Drawing goes through getGraphics,
 * which callers may redirect with setGraphics. Sprites, texts and frame points come from tables
 * read on first use, and every image is drawn as a sized region of one placeholder picture.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The host side of the game: the Canvas and its frame loop, the state switch, game key codes,
 * drawing from the sprite table, texts, fonts, resources, sound and vibration. All static.
 */
public class Engine {

	/**
	 * Must be set before setState(1), because the display and vibration are reached through it;
	 * shutdown and startFeedback skip their work while it is null.
	 */
	public static MIDlet midlet;
	public static boolean debugEnabled;
	/**
	 * Together with screenHeight, this is the size of the buffer made at setState(1) and the clip
	 * every frame starts from; changing them later does not resize the buffer.
	 */
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	/** Milliseconds since the previous frame. */
	public static int frameTime;
	/**
	 * GameConfig's one instance receives every ListContainer's callbacks, so message boxes close
	 * through it.
	 */
	public static ListListener listener = new GameConfig();
	/** Feature gates; nothing unlocks them. */
	public static final byte[] unlockedFeatures = new byte[8];

	/**
	 * This is the target frame period: run sleeps whatever is left of it, at least 1 ms. A frame
	 * that takes 25 ms sleeps 15, while one that takes 55 ms sleeps only 1.
	 */
	private static final int FRAME_MS = 40;
	/**
	 * Returned by getSoftBarHeight; frame draws the labels themselves from the bottom edge of the
	 * buffer in a small bold font.
	 */
	private static final int SOFT_BAR = 16;
	/** MIDP key codes, then game actions, each followed by its game code. */
	private static final int[] KEYS = { Canvas.KEY_STAR, 20, Canvas.KEY_POUND, 21, -6, 5, -7, 6, -8, 24 };
	/**
	 * ACTIONS is consulted only after the digit range and KEYS, so a digit key that the device
	 * also maps to a game action reaches the game as its digit code.
	 */
	private static final int[] ACTIONS = { Canvas.UP, 1, Canvas.DOWN, 2, Canvas.LEFT, 3, Canvas.RIGHT, 4,
			Canvas.FIRE, 7 };

	/** The current screen: 0 none yet, 49 the story pages, 1 the battle. */
	private static int screen;
	/**
	 * Made once at setState(1); it is also the Runnable of every loop thread.
	 */
	private static View canvas;
	/**
	 * run keeps going only while this names its own thread, so setting it to null in stopLoop ends
	 * the loop after the current frame.
	 */
	private static Thread loop;
	/**
	 * Held around each frame and around paint, so the Canvas never copies the buffer while frame
	 * draws into it.
	 */
	private static final Object lock = new Object();
	private static Image buffer;
	private static Graphics screenGraphics;
	/**
	 * Drawing redirect set by setGraphics; frame resets it to null before and after the screen
	 * paints, so a redirect never outlives a frame.
	 */
	private static Graphics target;
	/**
	 * Set once notifyDestroyed has been called, so a second shutdown does not call it again.
	 */
	private static boolean closing;

	/**
	 * One down flag per game code from 0 to 24. keyPressed sets it, keyReleased and clearInput
	 * clear it, and isKeyDown reads it.
	 */
	private static final boolean[] held = new boolean[25];
	/**
	 * Presses arriving from the UI thread, guarded by this array's own monitor. At most 32 wait;
	 * further presses in the same frame are dropped, although held is still set for them.
	 */
	private static final int[] queue = new int[32];
	/**
	 * frame's private copy of queue, so keys are handled without holding the queue monitor and new
	 * presses can keep arriving meanwhile.
	 */
	private static final int[] pending = new int[32];
	private static int queued;

	/** The screen's soft-key labels; an open message box covers them with its own. */
	private static final String[] softLabels = new String[2];

	/**
	 * Text id to string from /texts.txt. Like the three tables below, it stays null until loadData
	 * first runs.
	 */
	private static Hashtable texts;
	/** Image id -> {w, h, pivot x, pivot y}. */
	private static Hashtable images;
	/** Animation id -> its frames' image ids. */
	private static Hashtable anims;
	/** Frame image id -> its packed points. */
	private static Hashtable points;
	/**
	 * Null when /blank.png cannot be read; drawBlank then draws nothing.
	 */
	private static Image blank;

	/**
	 * -1 until setFont is called; drawString falls back to fontFor of this id when no font has
	 * been chosen.
	 */
	private static int fontId = -1;
	private static Font font;
	/**
	 * At most one sound player exists at a time; playSound closes the old one before creating
	 * another.
	 */
	private static Player player;

	/**
	 * The one state switch: 1 first start, 2 pause, 3 resume, 7 results, 9 a mini-game starts, 10
	 * it ends, 49 story pages, 50-52 back to the battle after them.
	 */
	public static void setState(int state) {
		switch (state) {
		case 1:
			// A new game: each first-time hint (slots, treasure map, power game, overview map) shows once.
			for (int i = 0; i < 4; i++) {
				Battle.pendingActions[i] = true;
			}
			canvas = new View();
			// The buffer's size is fixed here from screenWidth and screenHeight.
			buffer = Image.createImage(screenWidth, screenHeight);
			screenGraphics = buffer.getGraphics();
			Display.getDisplay(midlet).setCurrent(canvas);
			// Loads the tables now rather than on the first lookup, before the level is set up.
			loadData();
			startLevel();
			// The loop starts last, so its first frame runs against a loaded level.
			startLoop();
			break;
		case 2:
			// Pause only ends the loop; the canvas, buffer and level state stay for case 3.
			stopLoop();
			break;
		case 3:
			// Resume shows the same canvas again and starts a new loop thread; startLoop does
			// nothing if one is still running.
			Display.getDisplay(midlet).setCurrent(canvas);
			startLoop();
			break;
		case 7:
			// The results box is drawn over the battle screen.
			screen = 1;
			GameConfig.showResults();
			break;
		case 9:
			// Hides the right soft key while a mini-game runs; endMiniGame sets it back.
			setSoftKey(1, null, 0);
			// The treasure map's block follows the two layers of the level's map resource.
			if (Battle.gameState == Battle.PHASE_TREASURE_MAP) {
				byte[] data = (byte[]) loadResource(GameConfig.levelResourceIds[GameConfig.currentLevel]);
				// A missing resource, or one too short to reach mapDataPos, leaves the treasure
				// map inactive.
				if (data != null && data.length > Battle.mapDataPos) {
					Battle.loadMap(data, Battle.mapDataPos, Battle.mapIndex);
					Battle.active = true;
				}
			}
			break;
		case 10:
			endMiniGame();
			break;
		case 49:
			screen = 49;
			LevelScreen.advanceStep();
			break;
		case 50:
		case 51:
		case 52:
			// All three return codes end the same way: the battle screen, with its one soft key
			// and no stale keys.
			showBattle();
			break;
		}
	}

	/** Starts level GameConfig.currentLevel and makes the battle screen current. */
	static void startLevel() {
		int level = GameConfig.currentLevel;
		Battle.loadLevel(level);
		Battle.loadStartPositions(level);
		Battle.startGame();
		Battle.inBattle = true;
		// timeLimits are in seconds while timeLeft counts milliseconds, so level 2's 90 becomes
		// 90000. A limit of 0 leaves the timer stopped.
		Battle.timeLeft = GameConfig.timeLimits[level] * 1000;
		Battle.timerRunning = GameConfig.timeLimits[level] > 0;
		Battle.clearScreen = false;
		// The results show this level's figures, 0 where it is not scored (the tutorial).
		GameConfig.levelScore = GameConfig.starsGained = 0;
		showBattle();
	}

	/**
	 * Only the right soft key is shown, labelled with text 102, and keys pressed on the previous
	 * screen are dropped.
	 */
	private static void showBattle() {
		screen = 1;
		clearSoftKeys();
		setSoftKey(1, getText(102), 2);
		clearInput();
	}

	/**
	 * Back from a mini-game (gameState 3 power, 4 slots, 5 treasure map) to the board: the board
	 * image is rebuilt and the result the mini-game leaves for its caller is applied.
	 */
	private static void endMiniGame() {
		// The phase is read before the line below overwrites gameState, because the result
		// handling depends on it.
		int game = Battle.gameState;
		// Only phases from PHASE_POWER_GAME to PHASE_TREASURE_MAP are mini-games; any other state
		// leaves everything unchanged.
		if (game < Battle.PHASE_POWER_GAME || game > Battle.PHASE_TREASURE_MAP) {
			return;
		}
		Battle.gameState = Battle.PHASE_RUNNING;
		setSoftKey(1, getText(102), 2);
		Battle.resetMenu();
		Battle.preserveRender = false;
		Battle.initBoard();
		// The slots result counts only once every row has stopped, that is once activeRow has
		// reached rowsTotal; leaving earlier scores nothing.
		if (game == Battle.PHASE_SLOTS && Battle.activeRow == Battle.rowsTotal) {
			// The middle column decides the result. With 5 columns it is column 2, and the spin is
			// won only when every row shows row 0's symbol there.
			int mid = Battle.columnsTotal >> 1;
			boolean won = true;
			for (int r = 1; r < Battle.rowsTotal; r++) {
				won &= Battle.reelSymbols[r][mid] == Battle.reelSymbols[0][mid];
			}
			// A loss counts only when it closes the object (Battle.slotsLossCloses), as updateSlots does.
			if (won) {
				Battle.updateCounters((byte) 8);
			} else if (Battle.slotsLossCloses) {
				Battle.updateCounters((byte) 9);
			}
		} else if (game == Battle.PHASE_TREASURE_MAP) {
			Battle.finishTreasureMap();
			Battle.updateCounters((byte) (Battle.mapWon ? 6 : 7));
		}
	}

	/** Ends the loop and the MIDlet. */
	public static void shutdown() {
		// The loop stops first, so no frame runs while the player and the MIDlet are released.
		stopLoop();
		if (player != null) {
			player.close();
			player = null;
		}
		if (midlet != null && !closing) {
			closing = true;
			midlet.notifyDestroyed();
		}
	}

	/** Follows the power game's setState(10): keys held in the game are dropped. */
	public static void onModeEnd() {
		clearInput();
	}

	/** Blanks both soft keys before a new page. */
	public static void clearSoftKeys() {
		softLabels[0] = softLabels[1] = null;
	}

	/** A full-screen page of the given kind starts: held keys are dropped. */
	public static void enterScreen(int kind) {
		clearInput();
	}

	/** Shows the page just built. */
	public static void enterScreen() {
		requestRepaint();
	}

	public static void requestRepaint() {
		// Before setState(1) there is no canvas, and the request is ignored.
		if (canvas != null) {
			canvas.repaint();
		}
	}

	/** Forgets held keys and presses not yet delivered. */
	public static void clearInput() {
		for (int i = 0; i < held.length; i++) {
			held[i] = false;
		}
		// queued is shared with keyPressed on the UI thread, so it is reset under the queue
		// monitor.
		synchronized (queue) {
			queued = 0;
		}
	}

	public static boolean isKeyDown(int key) {
		// Codes outside 0-24 read as up instead of throwing.
		return key >= 0 && key < held.length && held[key];
	}

	/** Slot 0 left, 1 right; a null label hides the key. The keys reach the game as codes 5 and 6. */
	public static void setSoftKey(int index, String label, int actionId) {
		// index must be 0 or 1, the size of softLabels.
		softLabels[index] = label;
	}

	public static int getSoftBarHeight() {
		return SOFT_BAR;
	}

	/** 2: the soft bar is at the bottom. */
	public static int getOrientation() {
		return 2;
	}

	/** 1: the 240x320 phone. */
	public static int getDisplayMode() {
		return 1;
	}

	/** Device options; none is set. */
	public static int getOption(int index) {
		return 0;
	}

	// ---- frame loop

	private static void startLoop() {
		// A second call while a loop is running keeps the existing thread.
		if (loop == null) {
			loop = new Thread(canvas);
			loop.start();
		}
	}

	private static void stopLoop() {
		Thread t = loop;
		// loop is cleared before waiting so run sees the change at its next check. The join is
		// skipped on the loop thread itself, which would otherwise wait on itself, and gives up
		// after one second.
		loop = null;
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	/** One frame: key presses, then tick, then paint into the buffer. */
	private static void frame() {
		int count;
		// Takes every press queued since the last frame in one step and empties the queue, holding
		// the monitor only for the copy.
		synchronized (queue) {
			count = queued;
			System.arraycopy(queue, 0, pending, 0, count);
			queued = 0;
		}
		for (int i = 0; i < count; i++) {
			// Checked per key, so once a key opens a message box the remaining presses of the same
			// frame go to the box.
			if (GameConfig.messageBox != null) {
				GameConfig.messageBox.handleKey(pending[i]);
			} else if (screen == 49) {
				LevelScreen.onKey(pending[i]);
			} else if (screen != 0) {
				Battle.handleKeyAction(pending[i]);
			}
		}
		// While a box is open, only the box scrolls; the story or battle underneath does not tick.
		if (GameConfig.messageBox != null) {
			GameConfig.messageBox.tickScroll();
		} else if (screen == 49) {
			LevelScreen.onTick(frameTime);
		} else if (screen != 0) {
			Battle.updateFrame(frameTime);
		}
		// The box is read once after the ticks, so the rest of this frame paints consistently
		// whether it was opened or closed during them.
		ListContainer box = GameConfig.messageBox;

		Graphics g = screenGraphics;
		target = null;
		g.setClip(0, 0, screenWidth, screenHeight);
		// Every frame starts from an all-black buffer, so a screen must draw everything it shows
		// every frame. Screen 0 leaves the buffer black.
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		if (screen == 49) {
			LevelScreen.paint(0);
		} else if (screen != 0) {
			Battle.renderFrame(0);
		}
		// Cleared again in case the screen left drawing redirected; the box and the labels must go
		// to the buffer.
		target = null;
		g.setClip(0, 0, screenWidth, screenHeight);
		if (box != null) {
			box.paint();
			// The clip is reset after the box, because the box's painting narrows it.
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		// Soft-key labels in the bottom corners, over whatever the screen drew: an open box shows
		// only its own key (text 99), as a story page does; the screen's come back when it closes.
		String left = box != null ? getText(99) : softLabels[0];
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setColor(0xFFFFFF);
		if (left != null) {
			g.drawString(left, 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (box == null && softLabels[1] != null) {
			g.drawString(softLabels[1], screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/** MIDP key code to game code: 1-4 directions, 5/6 soft keys, 7 fire, 10-19 digits, 20 '*', 21 '#', 24 clear. */
	private static int gameKey(Canvas c, int code) {
		// Digits come first. For example, KEY_NUM7 gives 10 + 7 = 17.
		if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
			return 10 + code - Canvas.KEY_NUM0;
		}
		// KEYS is read in pairs, so code -7 finds 6.
		for (int i = 0; i < KEYS.length; i += 2) {
			if (KEYS[i] == code) {
				return KEYS[i + 1];
			}
		}
		int action = 0;
		// getGameAction throws for a code the device does not know; action then stays 0, which
		// matches no entry in ACTIONS.
		try {
			action = c.getGameAction(code);
		} catch (IllegalArgumentException e) {
		}
		for (int i = 0; i < ACTIONS.length; i += 2) {
			if (ACTIONS[i] == action) {
				return ACTIONS[i + 1];
			}
		}
		// 0 means no game key, and keyPressed ignores it.
		return 0;
	}

	/** The full-screen Canvas: it shows the frame buffer, takes the keys and runs the loop. */
	private static final class View extends Canvas implements Runnable {

		View() {
			// Full screen, so no title or command bar takes space from the area the buffer is
			// drawn on.
			setFullScreenMode(true);
		}

		protected void paint(Graphics g) {
			// Waits for any frame in progress, so the copy is never half-drawn.
			synchronized (lock) {
				g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}

		protected void keyPressed(int code) {
			int key = gameKey(this, code);
			// A mapped key is both marked held and queued, so even a tap pressed and released
			// between two frames is still delivered.
			if (key > 0) {
				held[key] = true;
				synchronized (queue) {
					if (queued < queue.length) {
						queue[queued++] = key;
					}
				}
			}
		}

		protected void keyReleased(int code) {
			held[gameKey(this, code)] = false;
		}

		public void run() {
			// Each thread checks against itself, so after stopLoop and then startLoop an old
			// thread still finishing its frame exits instead of running alongside the new one.
			Thread me = Thread.currentThread();
			long last = System.currentTimeMillis();
			while (loop == me) {
				long now = System.currentTimeMillis();
				// Measured wall time, so a slow frame gives the next tick a larger step; the first
				// frame sees about 0.
				frameTime = (int) (now - last);
				last = now;
				synchronized (lock) {
					try {
						frame();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				// repaint only schedules paint, which then takes lock itself, so it is called
				// outside it.
				repaint();
				long rest = FRAME_MS - (System.currentTimeMillis() - now);
				try {
					Thread.sleep(rest > 1 ? rest : 1);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	// ---- graphics

	/** Where drawing goes: the Graphics set by setGraphics, else the screen's. */
	public static Graphics getGraphics() {
		return target != null ? target : screenGraphics;
	}

	/** Redirects drawing into g; null goes back to the screen. */
	public static void setGraphics(Graphics g) {
		target = g;
	}

	/** which: 0 width, 1 height, 2 pivot x, 3 pivot y; 0 for an unknown id. */
	public static int getImageMetric(int id, int which) {
		int[] metrics = get(images, id);
		return metrics != null ? metrics[which] : 0;
	}

	/** Draws image id with its pivot at (x, y). */
	public static void drawSprite(int x, int y, int id) {
		int[] metrics = get(images, id);
		if (metrics != null) {
			// The pivot is subtracted: an image 20 wide with pivot x 10, drawn at x 100, starts at
			// 90.
			drawBlank(x - metrics[2], y - metrics[3], metrics[0], metrics[1]);
		}
	}

	public static void drawAnimation(int x, int y, int animId, int frameIndex) {
		drawSprite(x, y, getSpriteFrame(animId, frameIndex));
	}

	/** The image id of a frame, the index taken modulo the count; -1 for an unknown animation. */
	public static int getSpriteFrame(int animId, int frameIndex) {
		int[] frameIds = get(anims, animId);
		if (frameIds == null || frameIds.length == 0) {
			return -1;
		}
		int i = frameIndex % frameIds.length;
		// Negative indexes wrap from the end. With 4 frames, -1 % 4 is -1, which becomes 3.
		return frameIds[i < 0 ? i + frameIds.length : i];
	}

	/** Point k of a frame image, relative to its pivot, as (x << 16) | (y & 0xFFFF). */
	public static int getFramePoint(int frameId, int k) {
		int[] framePoints = get(points, frameId);
		// An unknown frame or an out-of-range k gives 0, the same value as a point at the pivot.
		return framePoints != null && k >= 0 && k < framePoints.length ? framePoints[k] : 0;
	}

	public static int getFrameCount(int animId) {
		int[] frameIds = get(anims, animId);
		return frameIds != null ? frameIds.length : 0;
	}

	/** Draws image id placed by a MIDP anchor instead of its pivot. */
	public static void drawIcon(int x, int y, int anchor, int id) {
		int[] metrics = get(images, id);
		if (metrics != null) {
			drawBlank(corner(x, metrics[0], anchor, Graphics.HCENTER, Graphics.RIGHT),
					corner(y, metrics[1], anchor, Graphics.VCENTER, Graphics.BOTTOM), metrics[0], metrics[1]);
		}
	}

	/** Narrows the clip to the box and writes the resulting clip (x, y, w, h) into rect4; draws nothing. */
	public static void narrowClip(int x, int y, int w, int h, int[] rect4) {
		Graphics g = getGraphics();
		// clipRect intersects with the current clip, so the result can be smaller than the box or
		// even empty; rect4 tells the caller what remains.
		g.clipRect(x, y, w, h);
		rect4[0] = g.getClipX();
		rect4[1] = g.getClipY();
		rect4[2] = g.getClipWidth();
		rect4[3] = g.getClipHeight();
	}

	/** An anchored position on one axis moved to the top-left corner. */
	private static int corner(int v, int size, int anchor, int centre, int end) {
		// Centre is tested before end. For size 30 at v 100, HCENTER gives 85, RIGHT gives 70, and
		// LEFT or TOP leaves 100.
		return (anchor & centre) != 0 ? v - (size >> 1) : (anchor & end) != 0 ? v - size : v;
	}

	/** The pixels of every image: a region of the one blank placeholder. */
	private static void drawBlank(int x, int y, int w, int h) {
		// Sizes are capped at 240 by 320 before the region is taken from blank; zero or negative
		// sizes draw nothing.
		w = Math.min(w, 240);
		h = Math.min(h, 320);
		if (blank != null && w > 0 && h > 0) {
			getGraphics().drawRegion(blank, 0, 0, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static int[] get(Hashtable table, int id) {
		// Every lookup makes sure the tables are loaded, so metrics and drawing work even before
		// setState(1).
		loadData();
		return (int[]) table.get(new Integer(id));
	}

	// ---- fonts and text

	/**
	 * Font 52 (floating messages) is bold; 51 (body text, counters) and the rest are plain. All are
	 * the medium system font, whose height TextLabel takes as its line height. style adds Font
	 * style bits.
	 */
	private static Font fontFor(int id, int style) {
		return Font.getFont(Font.FACE_SYSTEM, (id == 52 ? Font.STYLE_BOLD : Font.STYLE_PLAIN) | style,
				Font.SIZE_MEDIUM);
	}

	/** Selects the font of drawString, and white as the text colour (a caller may set another after). */
	public static void setFont(int id, int style) {
		// The style is folded into font but not into fontId, so getFont returns only the id.
		fontId = id;
		font = fontFor(id, style);
		// Before setState(1) there is no Graphics, and only the font is set.
		if (getGraphics() != null) {
			getGraphics().setColor(0xFFFFFF);
		}
	}

	public static int getFont() {
		return fontId;
	}

	public static int getTextWidth(int id, String s, int off, int len) {
		// len is cut at the end of the string, so an over-long len measures to the end; when
		// nothing is left the width is 0.
		len = Math.min(len, s.length() - off);
		return len > 0 ? fontFor(id, 0).substringWidth(s, off, len) : 0;
	}

	/**
	 * Draws s[off, off+len) in the current font and the Graphics' colour. The anchor is MIDP's,
	 * VCENTER included (placed here, as MIDP's drawString refuses it).
	 */
	public static void drawString(String s, int off, int len, int x, int y, int anchor) {
		len = Math.min(len, s.length() - off);
		if (len <= 0) {
			return;
		}
		// A drawString before any setFont uses fontFor(-1), the plain font.
		if (font == null) {
			font = fontFor(fontId, 0);
		}
		x = corner(x, font.substringWidth(s, off, len), anchor, Graphics.HCENTER, Graphics.RIGHT);
		// BASELINE is turned into a top position using the font's baseline offset; the other
		// vertical anchors go through corner, like the horizontal ones.
		y = (anchor & Graphics.BASELINE) != 0 ? y - font.getBaselinePosition()
				: corner(y, font.getHeight(), anchor, Graphics.VCENTER, Graphics.BOTTOM);
		Graphics g = getGraphics();
		g.setFont(font);
		// x and y are already the top-left corner, hence TOP | LEFT.
		g.drawSubstring(s, off, len, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Text id from /texts.txt; "" for an unknown id. */
	public static String getText(int id) {
		loadData();
		String s = (String) texts.get(new Integer(id));
		return s != null ? s : "";
	}

	/** Text id with {0}, {1}.. replaced by args. */
	public static String formatText(int id, String[] args) {
		String s = getText(id);
		for (int i = 0; args != null && i < args.length; i++) {
			// Every {i} is replaced wherever it appears, so "{0} of {1}" with args "3" and "5"
			// becomes "3 of 5". The search resumes after the inserted argument, so the argument's
			// own text is not searched for the same key again.
			String key = "{" + i + "}";
			String arg = args[i] != null ? args[i] : "";
			for (int p = s.indexOf(key); p >= 0; p = s.indexOf(key, p + arg.length())) {
				s = s.substring(0, p) + arg + s.substring(p + key.length());
			}
		}
		return s;
	}

	// ---- resources

	/** The bytes of /res/<id>.bin, null when missing. */
	public static Object loadResource(int id) {
		return read("/res/" + id + ".bin");
	}

	private static byte[] read(String name) {
		// Gives null for a missing resource, and also for a read error.
		InputStream in = Engine.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The size is not known beforehand, so the stream is read in 1 KB chunks until it
			// ends.
			byte[] chunk = new byte[1024];
			for (int count = in.read(chunk); count != -1; count = in.read(chunk)) {
				out.write(chunk, 0, count);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** Reads /texts.txt, /sprites.txt and /blank.png, once. */
	private static void loadData() {
		// images doubles as the loaded flag. It is set before any file is read, so loading runs
		// only once even when a file is missing or malformed.
		if (images != null) {
			return;
		}
		texts = new Hashtable();
		anims = new Hashtable();
		points = new Hashtable();
		images = new Hashtable();
		try {
			blank = Image.createImage("/blank.png");
		} catch (IOException e) {
			blank = null;
		}
		Vector lines = lines("/texts.txt");
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			// A text line is "<id> <text>", so "7 Hello" maps 7 to "Hello". A line holding only an
			// id maps to an empty string, and a line not starting with a number is skipped.
			int space = line.indexOf(' ');
			try {
				texts.put(Integer.valueOf(space < 0 ? line : line.substring(0, space)), space < 0 ? "" : line.substring(space + 1));
			} catch (NumberFormatException e) {
				// Not a text line.
			}
		}
		// Lines: "<id> <w> <h> <px> <py>", "A <anim> <frame ids..>", "P <image> <x0> <y0> <x1> <y1>..".
		lines = lines("/sprites.txt");
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			// An empty line is treated like a '#' line and skipped.
			char kind = line.length() > 0 ? line.charAt(0) : '#';
			try {
				if (kind == 'A' || kind == 'P') {
					int[] values = numbers(line.substring(2));
					// For 'A', "A 3 10 11 12" stores {10, 11, 12} under 3. For 'P', the numbers
					// after the image id are x, y pairs, so "P 10 2 -1" stores one point, 2 << 16
					// | 0xFFFF.
					int[] rest = new int[kind == 'A' ? values.length - 1 : (values.length - 1) / 2];
					for (int k = 0; k < rest.length; k++) {
						rest[k] = kind == 'A' ? values[k + 1] : values[2 * k + 1] << 16 | values[2 * k + 2] & 0xFFFF;
					}
					(kind == 'A' ? anims : points).put(new Integer(values[0]), rest);
				} else if (kind != '#') {
					int[] values = numbers(line);
					// Any other line is an image: "5 20 30 10 15" makes image 5 20x30 with its
					// pivot at (10, 15). A line with fewer than five numbers throws and is
					// skipped.
					images.put(new Integer(values[0]), new int[] { values[1], values[2], values[3], values[4] });
				}
			} catch (RuntimeException e) {
				// A malformed line is skipped.
			}
		}
	}

	/** The lines of a UTF-8 resource, without line ends. */
	private static Vector lines(String name) {
		Vector result = new Vector();
		byte[] bytes = read(name);
		String s = "";
		try {
			// A missing file gives no lines.
			s = bytes != null ? new String(bytes, "UTF-8") : "";
		} catch (IOException e) {
		}
		// Splits on '\n' and drops a trailing '\r', so both line-end styles give the same lines; a
		// final line end adds no empty line.
		for (int start = 0, end; start < s.length(); start = end + 1) {
			end = s.indexOf('\n', start);
			end = end < 0 ? s.length() : end;
			String line = s.substring(start, end);
			result.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
		}
		return result;
	}

	/** The space-separated integers of a line. */
	private static int[] numbers(String line) {
		// An upper bound on the count: k numbers need at least k digits and k - 1 spaces, so
		// length / 2 + 1 always suffices ("1 2 3" gives 5 / 2 + 1 = 3).
		int[] parsed = new int[line.length() / 2 + 1];
		int count = 0;
		for (int start = 0, end; start < line.length(); start = end + 1) {
			end = line.indexOf(' ', start);
			end = end < 0 ? line.length() : end;
			// Runs of spaces leave empty pieces, which are skipped; a piece that is not a number
			// throws NumberFormatException to the caller.
			if (end > start) {
				parsed[count++] = Integer.parseInt(line.substring(start, end));
			}
		}
		int[] result = new int[count];
		System.arraycopy(parsed, 0, result, 0, count);
		return result;
	}

	// ---- sound and vibration

	/** Plays the placeholder sound; mode 0 leaves a sound still playing alone, 1 cuts it. */
	public static void playSound(int soundId, int mode) {
		if (!GameConfig.soundOn) {
			return;
		}
		try {
			if (player != null) {
				// Mode 0 gives way to a sound that is still playing; otherwise the old player is
				// closed first, so only one exists at a time.
				if (mode == 0 && player.getState() == Player.STARTED) {
					return;
				}
				player.close();
			}
			// Every soundId plays the same /blank.wav.
			player = Manager.createPlayer(Engine.class.getResourceAsStream("/blank.wav"), "audio/x-wav");
			player.start();
		} catch (Throwable t) {
			// Any failure, a missing file included, leaves no player and is not reported.
			player = null;
		}
	}

	public static boolean isFeedbackEnabled() {
		return true;
	}

	public static void startFeedback(int ms) {
		if (midlet != null) {
			Display.getDisplay(midlet).vibrate(ms);
		}
	}
}
