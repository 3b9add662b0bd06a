/**
 * Game settings, the level being played, the sine table and the modal message box. All members are
 * static; the one instance is Engine.listener and closes the message box on its soft-key actions.
 */
public class GameConfig implements ListListener {

	/**
	 * Level numbers wrap, so after level 3 the results box starts level 0.
	 */
	public static final int levelCount = 4;
	/**
	 * 0 is the tutorial level.
	 */
	public static int currentLevel;
	/**
	 * Resource id of each level's map; its units and objects follow at id + 1.
	 */
	public static final int[] levelResourceIds = new int[] { 56, 58, 60, 62 };
	/**
	 * Seconds each level allows, 0 for no limit.
	 */
	public static final int[] timeLimits = new int[] { 0, 0, 90, 0 };
	public static boolean soundOn = true;
	/**
	 * While above 0 Battle's end-of-round tick does not run.
	 */
	public static int delayTicks;
	/**
	 * Zeroed by startLevel and shown by showResults as the box's second line.
	 */
	public static byte starsGained;
	/**
	 * Zeroed by startLevel and shown by showResults as the box's first line.
	 */
	public static int levelScore;
	public static int trialMode = 1;
	/**
	 * The open message box, null when none is open.
	 */
	public static ListContainer messageBox;
	/**
	 * sin of each whole degree, scaled by 256.
	 */
	public static final short[] sinTable = new short[360];

	/**
	 * What closing the box does: 0 nothing, 1 restart the level, 2 next level.
	 */
	private static int boxCloseAction;
	/**
	 * Picture that shouldPaint draws above the open box; -1 when it has none.
	 */
	private static int boxPicture = -1;

	static {
		// Turns the point (x, y) by one degree per step, in 2^30 fixed point: the constants are
		// cos 1 and sin 1 times 2^30. y rounded to 8 fractional bits is the sine.
		long x = 1L << 30;
		long y = 0;
		for (int i = 0; i < 360; i++) {
			sinTable[i] = (short) (y + (1L << 21) >> 22);
			// turned holds the new x apart so that the y update still uses the old x; updating x
			// in place first would turn y with the new x.
			long turned = x * 1073578288L - y * 18739379L >> 30;
			y = y * 1073578288L + x * 18739379L >> 30;
			x = turned;
		}
	}

	/**
	 * Any angle in degrees, negative or beyond 360.
	 */
	public static int sin(int degrees) {
		degrees %= 360;
		// % keeps the sign, so -30 stays -30 and then becomes 330; 400 becomes 40.
		return sinTable[degrees < 0 ? degrees + 360 : degrees];
	}

	public static int cos(int degrees) {
		// cos d is sin(d + 90), so cos 0 reads sinTable[90]. The sum can reach 449, and sin wraps
		// it.
		return sin(degrees % 360 + 90);
	}

	public static void showMessage(String text, int picture, int textId) {
		openBox(text, picture, 0);
	}

	/**
	 * A failed mission: closing the box restarts the level.
	 */
	public static void showFailure(String text, int picture, int textId) {
		openBox(text, picture, 1);
	}

	/**
	 * Called every frame while a scripted action waits; the box opens once and closing it lets the
	 * script settle the action.
	 */
	public static void showActionMessage(String text, int picture, int textId) {
		// Called every frame, so without this check a new box would replace the open one each
		// frame.
		if (messageBox == null) {
			openBox(text, picture, 0);
		}
	}

	/**
	 * The level's score and stars gained; closing the box starts the next level, after the last
	 * level 0.
	 */
	public static void showResults() {
		// The score is the box's first line; closing it takes the next level.
		openBox(String.valueOf(levelScore), -1, 2);
		messageBox.addItem(new ListItem(String.valueOf(starsGained), -1,
				messageBox, -1));
	}

	/**
	 * Builds the box as LevelScreen builds a story page: text below the picture when there is one,
	 * else a box fitted to the text in the middle of the screen. Soft key 0 (label 99), soft key 1
	 * and fire close it.
	 */
	private static void openBox(String text, int picture, int closeAction) {
		// The item height comes from LevelScreen, so boxes are laid out like story pages.
		int itemHeight = LevelScreen.itemHeight;
		ListContainer box = new ListContainer();
		box.setItemStyle(9, 51);
		box.setTitleText("", -1, 1);
		box.setListStyle(5, 0);
		box.setListStyle(6, 0);
		box.setItemStyle(11, 4);
		box.setItemStyle(12, 4);
		// Slot 0 is labelled with text 99 and slot 1 has none, matching what Engine's frame draws
		// while a box is open.
		box.setAction(0, Engine.getText(99), 0, 1, true);
		box.setAction(1, null, 0, 1, false);
		box.addItem(new ListItem(text, -1, box, -1));
		if (picture > -1) {
			box.setListStyle(3, 0);
			box.setListStyle(4, 0);
			box.setListStyle(16, (itemHeight >> 1) - 4);
			box.setListStyle(17, (itemHeight >> 1) - 4);
			// The list starts one item height plus the picture's height down; that is the space
			// shouldPaint draws the picture into. Style 11 is what dimension 5 leaves after it.
			box.setListStyle(9, itemHeight + Engine.getImageMetric(picture, 1));
			box.setListStyle(11, box.getDimension(5) - box.getStyle(9));
		} else {
			box.setListStyle(3, 32);
			box.setListStyle(4, 64);
			box.setListStyle(16, itemHeight - 4);
			box.setListStyle(17, itemHeight - 4);
		}
		// The picture and close action belong to the newest box; opening another replaces them
		// together with the box.
		boxPicture = picture;
		boxCloseAction = closeAction;
		messageBox = box;
	}

	public void onFocusChanged(ListContainer container, ListItem item,
			boolean focused) {
	}

	/**
	 * Any soft-key action of the message box closes it, then does what the box was opened for.
	 */
	public void onAction(int actionCode, ListContainer container, ListItem item) {
		// Only the open box's actions count; actions from other containers, and a second action
		// after closing, are ignored.
		if (container != messageBox || messageBox == null) {
			return;
		}
		// Cleared before startLevel runs, so the new level starts with no box open.
		messageBox = null;
		// A box that holds a script in action phase 2 (showActionMessage's, or message 182) lets it go on.
		if (Battle.actionPhase == 2) {
			Battle.actionPhase = 0;
		}
		switch (boxCloseAction) {
		case 1:
			Engine.startLevel();
			break;
		case 2:
			// From level 3, (3 + 1) % 4 gives 0.
			currentLevel = (currentLevel + 1) % levelCount;
			Engine.startLevel();
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the message box's picture above it, centred, before the box's frame.
	 */
	public boolean shouldPaint(ListContainer container, ListItem item,
			int layer, int x, int y, int width, int height) {
		// Only layer 1 draws the picture, and returning true for every layer keeps the box's own
		// drawing. The clip is widened to the whole screen because the picture lies outside the
		// box's rectangle.
		if (layer == 1 && container == messageBox && boxPicture > -1) {
			Engine.getGraphics().setClip(0, 0, Engine.screenWidth,
					Engine.screenHeight);
			Engine.drawSprite(Engine.screenWidth >> 1, LevelScreen.itemHeight
					+ (Engine.getImageMetric(boxPicture, 1) >> 1), boxPicture);
		}
		return true;
	}
}
