/*
 * Walks the hero into the mini-game objects and a fallen companion on real levels, opens their
 * menus and plays each game with taps: the power game, the slots and the treasure map. menu()
 * holds a direction until the command menu (gameState 2) opens. Each game then runs in its own
 * gameState (3, 4 or 5) and returns to 1 when it is over. Outcomes are read from Battle's
 * counters, health, bonus points and the floating text id in msgIds[0].
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Revive a companion (power game), slots, treasure map. */
public class MiniGameJobsTest {

	/** Fires whenever a good target is under the bar's centre, as a player would, until the game ends. */
	static void playPowerGame() {
		int[][] m = (int[][]) G.get("markers");
		assertTrue(G.until(3000, () -> {
			// c is the pixel centre of the playfield; a marker's left edge is t[0] scaled by
			// playfieldWidth / 4096, plus playfieldX, less 11, so each marker spans 23 pixels.
			int c = G.intOf("playfieldX") + (G.intOf("playfieldWidth") >> 1);
			for (int[] t : m) {
				int left = (t[0] * G.intOf("playfieldWidth") >> 12) + G.intOf("playfieldX") - 11;
				// Only markers with t[0] >= 0 and t[2] == 0 count, and the break allows at most
				// one press per frame.
				if (t[0] >= 0 && t[2] == 0 && left < c && c < left + 23) { G.press(G.FIRE); G.release(G.FIRE); break; }
			}
			return Battle.gameState != 3;
		}));
	}

	@Test public void steppingOnAFallenCompanionRevivesItThroughThePowerGame() {
		G.level(0);
		Battle.actorHealth[1] = 0; // companion 1 is down at (4,14)
		G.place(0, 4, 13);
		menu(G.DOWN);
		assertEquals(1, G.byteAt("menuChoices", 1));
		G.tap(G.FIRE);
		assertEquals("power game: start", G.box());
		assertEquals(3, Battle.gameState);
		G.tap(G.FIRE);
		playPowerGame();
		assertEquals(1, Battle.gameState);
		assertEquals(6, Battle.actorHealth[1]);
	}

	@Test public void slotsStopOnFireAndPayTheWinObject() {
		G.level(0);
		G.place(0, 8, 11);
		menu(G.RIGHT);
		assertEquals(2, G.byteAt("menuChoices", 1));
		G.tap(G.FIRE);
		assertEquals("trial: slots", G.box());
		assertEquals(4, Battle.gameState);
		G.tap(G.FIRE);
		int bang = Battle.bonusPoints;
		// Each reel spins 7 frames and fire stops it; after three stops activeRow is 3.
		for (int r = 0; r < 3; r++) { G.frames(7); G.tap(G.FIRE); }
		assertEquals(3, Battle.activeRow);
		G.frames(3);
		assertEquals(1, Battle.gameState);
		int[][] d = Battle.reelSymbols;
		// A win is judged from position 5 of each reel's symbols being equal.
		boolean won = d[0][5] == d[1][5] && d[1][5] == d[2][5];
		G.frames(3); // the win object (flashbang +1) or the fail object runs
		assertEquals(won ? bang + 1 : bang, Battle.bonusPoints);
		assertEquals(won ? 152 : 153, G.intAt("msgIds", 0));
	}

	@Test public void treasureMapOpensBothTreasuresAndWins() {
		G.level(0);
		G.place(0, 8, 9);
		menu(G.RIGHT);
		assertEquals(3, G.byteAt("menuChoices", 1));
		G.tap(G.FIRE);
		assertEquals("trial: treasure map", G.box());
		G.tap(G.FIRE);
		assertEquals(5, Battle.gameState);
		assertTrue(Battle.active);
		byte[] kinds = (byte[]) G.get("cellKinds");
		for (int n = 0; n < 2; n++) {
			// Steps right until the cursor is on an unrevealed cell of kind 0, then fire opens it;
			// tapRight returns true, so only finding the cell ends the wait, 8 frames at most.
			assertTrue(G.until(8, () -> kinds[G.intOf("cursorCell")] == 0 && !((boolean[]) G.get("cellRevealed"))[G.intOf("cursorCell")] || !tapRight()));
			G.tap(G.FIRE);
		}
		G.frames(2);
		assertEquals(1, Battle.gameState);
		assertTrue(Battle.mapWon);
		assertEquals(152, G.intAt("msgIds", 0));
	}

	@Test public void aTreasureMapLostOnAScoringLevelCountsHurtsAndClosesTheObject() {
		G.level(3);
		G.place(0, 14, 20);
		menu(G.RIGHT);
		G.tap(G.FIRE);
		G.tap(G.FIRE);
		byte[] kinds = (byte[]) G.get("cellKinds");
		// Steps right until the cursor is on a cell of kind 2, 8 frames at most.
		assertTrue(G.until(8, () -> kinds[G.intOf("cursorCell")] == 2 || !tapRight()));
		G.tap(G.FIRE); // the bomb
		G.frames(2);
		assertEquals(1, Battle.gameState);
		assertEquals(1, Battle.eventCounts[7]);
		// The hero starts level 3 with health 6, so 5 damage leaves 1.
		assertEquals(1, Battle.actorHealth[0]); // 5 damage
		assertEquals(0, G.obj(4)[4] & 2);
		assertEquals(153, G.intAt("msgIds", 0));
	}

	/** Walks into a mini-game object (or a fallen companion) until its menu opens. */
	static void menu(int key) {
		G.press(key);
		// Up to 20 frames of walking; the key is released only after the menu has opened.
		assertTrue(G.until(20, () -> Battle.gameState == 2));
		G.release(key);
	}

	/**
	 * Always true, so it can sit inside an until() condition without ending the wait.
	 */
	static boolean tapRight() { G.tap(G.RIGHT); return true; }
}
