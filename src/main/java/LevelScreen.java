/*
 * Shows a story one step at a time, each step being a pair from storyPages[storyIndex] of a text
 * id and an image id (or -1). advanceStep builds a new ListContainer around the step's text, and
 * onKey moves on by one pair and calls it again. After the last pair, advanceStep hands control to
 * a state chosen by storyIndex.
 */
import javax.microedition.lcdui.Graphics;

public class LevelScreen {
    // Per story: its pages as pairs of (text id, image id), image id -1 when the step has no picture
    public static final short[][] storyPages = {
        {162, 38}, {163, 39}, {164, 40}, {165, 41}, {166, 42},
        {184, -1, 185, -1, 167, 43}, {168, 44}, {169, 45}, {170, 46}, {171, 47},
        {172, 48}, {173, 49}, {174, 50}, {175, 51}, {176, 52},
        {177, 53}, {178, 54}
    };

    public static final byte[][] stepTable = {{1, 5}, {5, 4}};

    /**
     * Sends the next ending that is not story 9 or 1 to state 51 instead of 50, and is cleared
     * when that happens.
     */
    public static boolean bonusPending;
    /**
     * Start of the current pair in the story's row. It is only ever reset to 0 or moved by 2, so
     * it stays even.
     */
    private static byte stepIndex;
    public static int storyIndex;

    public static boolean takedownStoryShown = false;
    public static ListContainer currentScreen = null;
    /**
     * Scales with screen height: 240 gives 20, 200 gives 15, and 160 or less gives 10.
     */
    static final int itemHeight = Engine.screenHeight > 320 ? 25 : Engine.screenHeight > 220 ? 20 : Engine.screenHeight > 160 ? 15 : 10;

    /**
     * For example, story 5 has three pairs: two text-only steps, then text 167 with image 43.
     * stepIndex goes 0, 2, 4, and at 6 the story ends.
     */
    public static void advanceStep() {
        // Every pair has been shown, so the next screen is picked by story and stepIndex is
        // rewound for the next run.
        if (stepIndex >= storyPages[storyIndex].length) {
            Battle.clearScreen = false;
            Battle.rendered = false;
            // Story 9 returns to the battle in its running phase and ticks it once. Story 1 goes
            // to engine state 52.
            if (storyIndex == 9) {
                Battle.gameState = Battle.PHASE_RUNNING;
                Battle.setState((byte) 1, -1);
                Battle.tick();
            } else if (storyIndex == 1) {
                Engine.setState(52);
            } else if (bonusPending) {
                Engine.setState(51);
                bonusPending = false;
            } else {
                Engine.setState(50);
            }
            stepIndex = 0;
        } else {
            Engine.clearSoftKeys();
            Engine.setSoftKey(0, Engine.getText(99), 0);
            currentScreen = new ListContainer();
            currentScreen.setItemStyle(9, 51);
            // An empty title stores no label, and list styles 5 and 6 are the title padding in
            // getDimension(2), so zeroing them gives a title area of zero height.
            currentScreen.setTitleText("", -1, 1);
            currentScreen.setListStyle(5, 0);
            currentScreen.setListStyle(6, 0);
            currentScreen.setItemStyle(11, 4);
            currentScreen.setItemStyle(12, 4);
            currentScreen.addItem(new ListItem(Engine.getText(storyPages[storyIndex][stepIndex]), -1, currentScreen, -1));
            // With a picture, style 9 puts the box's top itemHeight plus the image height down.
            // Style 11 takes the height left below that, computed while style 11 is still unset,
            // so the full height above the soft bar is used.
            if (storyPages[storyIndex][stepIndex + 1] > -1) {
                currentScreen.setListStyle(3, 0);
                currentScreen.setListStyle(4, 0);
                currentScreen.setListStyle(16, (itemHeight >> 1) - 4);
                currentScreen.setListStyle(17, (itemHeight >> 1) - 4);
                currentScreen.setListStyle(9, itemHeight + Engine.getImageMetric(storyPages[storyIndex][stepIndex + 1], 1));
                currentScreen.setListStyle(11, currentScreen.getDimension(5) - currentScreen.getStyle(9));
            } else {
                // Without a picture, style 3 = 32 shrinks the box to its content and style 4 = 64
                // centers it.
                currentScreen.setListStyle(3, 32);
                currentScreen.setListStyle(4, 64);
                currentScreen.setListStyle(16, itemHeight - 4);
                currentScreen.setListStyle(17, itemHeight - 4);
            }
            Engine.enterScreen(2);
            Engine.enterScreen();
        }
    }

    public static int onTick(int frameTime) {
        return 0;
    }

    public static int paint(int callId) {
        Graphics g = Engine.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        // advanceStep rewinds stepIndex to 0 after the last pair, so this index stays inside the
        // row.
        if (storyPages[storyIndex][stepIndex + 1] > -1) {
            Engine.drawSprite(120, itemHeight + (Engine.getImageMetric(storyPages[storyIndex][stepIndex + 1], 1) >> 1), storyPages[storyIndex][stepIndex + 1]);
        }

        if (currentScreen != null) {
            currentScreen.paint();
        }
        return 0;
    }

    public static void onKey(int key) {
        switch (key) {
            case 5:
            case 7:
            case 15:
                // Moves on by one whole pair; once past the end, advanceStep finishes the story
                // instead of showing a step.
                stepIndex += 2;
                advanceStep();
                break;
            default:
                currentScreen.handleKey(key);
        }
    }
}
