/*
 * Plays whole mission endings through frames and key taps: reaching the exit, a story object, each
 * cause of failure, and the help boxes. The outcome shows in Battle.autoMode (1 after a win, 3
 * after a failure, 2 after the tutorial's exit) and in the text of GameConfig.messageBox. Closing
 * that box with fire moves on to the next level or restarts the failed one. failsWith is the
 * shared check that waits for the failure box, compares its text and closes it.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Complete a mission, fail a mission (each cause), context help. */
public class EndJobsTest {

	@Test public void reachingTheExitScoresAndShowsResultsThenTheNextLevel() {
		G.level(2);
		ObjectJobsTest.step(5, 2, G.UP, 10); // exit: objective step (win check) and opcode 5
		assertEquals(1, Battle.autoMode);
		// The results box appears some frames after the win, so the test waits up to 100 frames
		// for it.
		assertTrue(G.until(100, () -> GameConfig.messageBox != null));
		assertEquals(50, GameConfig.levelScore); // one exit count; the objective step finds the mission already won
		assertEquals(0, GameConfig.starsGained); // stars start at 60
		assertEquals("50", G.box());
		G.tap(G.FIRE); // on to level 3
		assertEquals(3, GameConfig.currentLevel);
		assertEquals(0, Battle.autoMode);
		assertEquals(1, Battle.gameState);
		// the tutorial goes to results without scoring
		G.level(0);
		ObjectJobsTest.step(5, 2, G.UP, 10);
		assertTrue(G.until(100, () -> GameConfig.messageBox != null));
		assertEquals(2, Battle.autoMode);
		assertTrue(Battle.paused);
		assertEquals("0", G.box()); // not the 50 of level 2
	}

	@Test public void story9EndsTheMissionWithTheResults() {
		G.level(2);
		ObjectJobsTest.step(10, 13, G.DOWN, 8); // object 3 at (10,14)
		assertEquals(49, G.eng("screen"));
		assertEquals(9, LevelScreen.storyIndex);
		G.tap(G.FIRE); // after its one page the mission is won
		assertEquals(1, Battle.autoMode);
		assertEquals(1, G.eng("screen"));
		assertEquals("0", G.box()); // the results: nothing scored
	}

	static void failsWith(int text) {
		// text is an index passed to Engine.getText, and the box must show exactly that text; up
		// to 600 frames are allowed for the failure to appear.
		assertTrue(G.until(600, () -> GameConfig.messageBox != null));
		assertEquals(3, Battle.autoMode);
		assertEquals(Engine.getText(text), G.box());
		G.tap(G.FIRE); // closing restarts the level
		assertEquals(0, Battle.autoMode);
	}

	@Test public void missionFailsForEachCause() {
		G.level(1); // hero at low health walks into the tripwire: 144
		Battle.actorHealth[0] = 2;
		ObjectJobsTest.step(8, 12, G.UP, 8);
		failsWith(144);
		// The door menu is the way to the objective on level 1; UP and fire open the door before
		// the hero is placed at (3,4).
		ObjectJobsTest.openDoorMenu(); // shooting the objective it must protect: 141
		G.tap(G.UP);
		G.tap(G.FIRE);
		G.place(0, 3, 4);
		G.hold(G.UP, 1);
		// Presses '#' on each frame where targetKind is not yet 3; holdDown always returns true,
		// so only reaching kind 3 ends the wait.
		assertTrue(G.until(20, () -> G.intOf("targetKind") == 3 || !G.holdDown('#')));
		G.release('#');
		G.tap(G.FIRE);
		failsWith(141);
		G.level(3); // the last level's power game lost: 156
		G.place(0, 7, 13);
		MiniGameJobsTest.menu(G.RIGHT);
		G.tap(G.FIRE);
		G.tap(G.FIRE);
		failsWith(156);
	}

	@Test public void lastLevelObjectiveOpensOnlyAfterThePowerGameIsWon() {
		G.level(3);
		G.place(0, 7, 13);
		MiniGameJobsTest.menu(G.RIGHT);
		G.tap(G.FIRE);
		G.tap(G.FIRE);
		G.frames(3);
		assertEquals(3, Battle.gameState);
		// The same moves that fail the mission in the test above leave gameState at 3 and bit 2 of
		// object 0's fifth byte clear.
		assertEquals(0, G.obj(0)[4] & 2);
	}

	@Test public void aNewGameShowsEachFirstTimeHintOnce() {
		Engine.setState(1);
		Engine.setState(2);
		try {
			G.level(0);
			for (int n = 0; n < 2; n++) { // the overview map from the menu
				G.tap(G.SOFT2);
				G.tap(G.UP);
				G.tap(G.FIRE);
				// The hint box shows only on the first of the two openings; the second opening
				// finds no box.
				assertEquals(n == 0 ? "help: overview map" : null, G.box());
				G.tap(G.FIRE);
				G.tap(G.SOFT2);
			}
			G.place(0, 8, 11);
			MiniGameJobsTest.menu(G.RIGHT);
			G.tap(G.FIRE);
			assertEquals("help: slots", G.box());
		} finally {
			// Marks the hints seen again even when an assertion fails, so later tests meet no hint
			// box.
			G.seeHints();
		}
	}

	@Test public void key0ShowsHelpForTheCurrentState() {
		G.level(0);
		G.tap('0');
		assertTrue(G.box().startsWith("help: battle, key "));
		G.tap(G.FIRE);
		assertNull(GameConfig.messageBox);
		G.tap(G.SOFT2);
		G.tap('0');
		assertEquals("help: command menu", G.box());
		G.tap(G.SOFT1);
		assertNull(GameConfig.messageBox);
		assertEquals(2, Battle.gameState);
	}
}
