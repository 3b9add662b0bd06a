/*
 * Plays the battle screen on the real levels through G's key presses and frame steps, then reads
 * Battle's private arrays by name to see the result. Each test starts with G.level, which restarts
 * the level with a fixed seed. Most tests then set the hero's tile with G.place before pressing
 * keys, so positions are in tiles of 20 pixels. Keys are the emulator codes from G plus digit
 * characters for the diagonals and for help.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** On the real levels: move, ambush, fight, arrest, command menu, overview map, stealth, flashbang, takedown. */
public class FieldJobsTest {
	/**
	 * Digit keys as character codes: 1, 3, 7 and 9 move diagonally, as the table below shows.
	 */
	static final int K1 = '1', K3 = '3', K7 = '7', K9 = '9', K0 = '0';

	@Test public void moveInEightDirectionsAlongWallsWithCompanions() {
		G.level(0);
		// Each row is a key, the expected column change and the expected row change; 15 frames of
		// holding move exactly one tile, so UP from (5,3) ends at (5,2).
		int[][] keys = { { G.UP, 0, -1 }, { G.DOWN, 0, 1 }, { G.LEFT, -1, 0 }, { G.RIGHT, 1, 0 },
				{ K1, -1, -1 }, { K3, 1, -1 }, { K7, -1, 1 }, { K9, 1, 1 } };
		for (int[] k : keys) {
			G.place(0, 5, 3);
			G.hold(k[0], 15);
			assertEquals("x " + k[0], 5 + k[1], G.col(0));
			assertEquals("y " + k[0], 3 + k[2], G.row(0));
		}
		G.place(0, 2, 3);
		G.hold(G.LEFT, 40); // the wall at x 0 stops the hero at x 1
		assertEquals(1, G.col(0));
		G.hold(K1, 40); // sliding up along it
		assertEquals(1, G.col(0));
		assertEquals(1, G.row(0));
		assertArrayEquals(new int[] { 120, 160, 120, 160 }, (int[]) G.get("cameraPos")); // a one-screen map keeps the camera centred
		G.level(0);
		G.hold(G.UP, 80); // up through the gap to (5,5); the companions follow and stop near the hero
		G.frames(30);
		assertEquals(5, G.row(0));
		// A companion counts as near when it is within 2 columns of the hero and no more than 2
		// rows below row 5.
		for (int a = 1; a < 3; a++) assertTrue(Math.abs(G.col(a) - 5) <= 2 && G.row(a) - 5 <= 2);
	}

	@Test public void cameraFollowsTheHeroOnTheLargeMapToItsEdges() {
		G.level(3); // 20x24 tiles
		int[] cam = (int[]) G.get("cameraPos");
		// 270 is the pixel centre of row 13: 13 * 20 + 10.
		assertEquals(270, cam[1]); // centred on the hero's row 13
		G.hold(G.DOWN, 20);
		// unitX and unitY hold pixels shifted left by 8, so >> 8 gives the pixel the camera
		// centres on while it is away from the edges.
		assertEquals(Battle.unitY[0] >> 8, cam[1]);
		G.hold(G.DOWN, 60);
		assertEquals(320, cam[1]); // the bottom edge: 480 - 160
		G.hold(G.RIGHT, 40);
		assertEquals(Battle.unitX[0] >> 8, cam[0]);
		G.hold(G.RIGHT, 100);
		assertEquals(280, cam[0]); // the right edge: 400 - 120
	}

	@Test public void doubleTapSendsCompanionsAhead() {
		G.level(0);
		G.tap(G.UP);
		G.tap(G.UP);
		// Two UP taps in a row give both companions order 2 and show floating text 158.
		assertEquals(2, G.byteAt("pendingOrder", 1));
		assertEquals(2, G.byteAt("pendingOrder", 2));
		assertEquals(158, G.intAt("msgIds", 0));
		G.frames(60);
		assertTrue(G.row(1) < G.row(0) && G.row(2) < G.row(0)); // they went out in front
	}

	@Test public void fireShootsCycleTargetsHitsKills() {
		G.level(0);
		G.place(0, 7, 5);
		G.hold(G.RIGHT, 1); // face the enemy at (10,5)
		G.frame();
		assertEquals(0, ((short[]) G.get("enemyTrackIndex"))[0]);
		int hp = G.intAt("unitHealth", 0);
		G.tap(G.FIRE);
		assertTrue(Battle.firing[0]);
		assertTrue(G.until(400, () -> G.intAt("unitHealth", 0) < hp));
		// Fires again whenever the last burst has ended, until the enemy's health reaches zero or
		// below, for at most 2000 frames.
		assertTrue(G.until(2000, () -> { if (!Battle.firing[0]) G.tap(G.FIRE); return G.intAt("unitHealth", 0) <= 0; }));
		// the surrendered enemy at (1,5) is a kind-1 target; * and # cycle between candidates on level 2
		G.level(2);
		G.place(0, 5, 6);
		G.hold(G.UP, 1);
		G.frames(15);
		String a = target();
		G.tap('#');
		String b = target();
		// target() joins kind, track index, tile and building, so any change of aim makes the
		// strings differ; '*' steps back to the first candidate.
		assertNotEquals(a, b);
		G.tap('*');
		assertEquals(a, target());
	}

	@Test public void companionsSteerClearOfTheSquadAndWhereItIsGoing() {
		G.level(0);
		// isSpawnClear refuses a tile beside the hero and, after the set-up below, a tile beside
		// the end of a companion's path, while (8,9) is clear at first.
		assertFalse(spawn(5, 12)); // beside the hero at (5,13)
		assertTrue(spawn(8, 9));
		((byte[]) G.get("enemyState"))[2] = 2; // companion 2 on its way to (8,10)
		((byte[]) G.get("enemyPathLength"))[2] = 1;
		((byte[][]) G.get("enemyPathX"))[2][0] = 8;
		((byte[][]) G.get("enemyPathY"))[2][0] = 10;
		assertFalse(spawn(8, 9));
	}

	/**
	 * Runs isSpawnClear with first argument 1 for column c and row r, unboxing its Boolean result.
	 */
	static boolean spawn(int c, int r) { return (Boolean) G.run("isSpawnClear", 1, c, r); }

	/**
	 * A string of the four fields that describe the current aim, so two aims can be compared with
	 * one equals.
	 */
	static String target() { return G.intOf("targetKind") + ":" + ((short[]) G.get("enemyTrackIndex"))[0] + ":" + G.get("targetTile") + ":" + G.get("targetBuilding"); }

	@Test public void walkingIntoASurrenderedEnemyArrestsItAfterThreeSeconds() {
		G.level(0);
		assertEquals(2, G.byteAt("unitMode", 1));
		G.place(0, 3, 5);
		// 60 frames at 40 ms are 2.4 s, walking included, so the arrest has not happened yet; 40
		// more frames make 4 s in all.
		G.hold(G.LEFT, 60);
		assertEquals(2, G.byteAt("unitMode", 1)); // not yet
		G.hold(G.LEFT, 40);
		assertEquals(3, G.byteAt("unitMode", 1));
	}

	@Test public void commandMenuOpensMovesAndCloses() {
		G.level(0);
		G.tap(G.SOFT2);
		assertEquals(2, Battle.gameState);
		assertEquals(0, G.intOf("menuSelection"));
		G.tap(G.UP);
		assertEquals(1, G.intOf("menuSelection"));
		G.tap(G.RIGHT);
		assertEquals(2, G.intOf("menuSelection"));
		G.tap(G.DOWN);
		assertEquals(3, G.intOf("menuSelection"));
		// Selection is not a cursor step: after DOWN gives 3, UP gives 0 rather than 1.
		G.tap(G.UP);
		assertEquals(0, G.intOf("menuSelection"));
		G.tap(G.FIRE); // the centre closes it
		G.frame();
		assertEquals(1, Battle.gameState);
		G.tap(G.SOFT2);
		G.tap(G.SOFT2); // key 6 closes it too
		assertEquals(1, Battle.gameState);
	}

	@Test public void overviewMapOpensFromTheMenuAndClosesWithKey6() {
		G.level(0);
		G.tap(G.SOFT2);
		G.tap(G.UP);
		G.tap(G.FIRE);
		assertEquals(6, Battle.gameState);
		G.tap(G.FIRE); // fire does not close it
		assertEquals(6, Battle.gameState);
		G.tap(G.SOFT2);
		assertEquals(1, Battle.gameState);
	}

	@Test public void stealthIsLockedInTrialMode() {
		G.level(0);
		G.tap(G.SOFT2);
		G.tap(G.RIGHT);
		G.tap(G.FIRE);
		// Choosing RIGHT in the menu opens the trial box instead of stealth, and armorEnabled
		// stays false.
		assertEquals("trial: stealth locked", G.box());
		assertFalse(Battle.armorEnabled);
		G.tap(G.FIRE);
		assertNull(GameConfig.messageBox);
		assertEquals(1, Battle.gameState);
	}

	@Test public void flashbangAimPowerFlightBlast() {
		G.level(0);
		G.place(0, 2, 13);
		int n = Battle.bonusPoints;
		// Walking onto the flashbang at (1,13) adds one bonus point; choosing the throw takes it
		// back at stage 1.
		G.hold(G.LEFT, 10); // pick up the flashbang at (1,13)
		assertEquals(n + 1, Battle.bonusPoints);
		G.place(0, 7, 5);
		G.hold(G.RIGHT, 1);
		G.tap(G.SOFT2);
		G.tap(G.DOWN);
		G.tap(G.FIRE);
		// Each fire press moves the throw on a stage, 1 to 2 to 3, and the throw returns to 0 by
		// itself once the flight and blast are over.
		assertEquals(1, Battle.throwStage);
		assertEquals(n, Battle.bonusPoints);
		G.tap(G.FIRE);
		assertEquals(2, Battle.throwStage);
		G.frames(5);
		G.tap(G.FIRE);
		assertEquals(3, Battle.throwStage);
		assertTrue(G.until(200, () -> Battle.throwStage == 0));
		assertTrue(G.byteAt("unitState", 0) == 4 || G.byteAt("unitMode", 0) == 2); // the enemy is stunned or gave up
	}

	@Test public void companionTakedownIsLockedInTrialMode() {
		G.level(0);
		G.place(0, 7, 5);
		G.hold(G.RIGHT, 1);
		G.frame();
		G.tap(G.SOFT2);
		// After one frame facing the enemy, menuChoices[4] is 4; LEFT chooses that order, trial
		// mode refuses it, and companion 2 gets no pending order.
		assertEquals(4, ((byte[]) G.get("menuChoices"))[4]);
		G.tap(G.LEFT);
		G.tap(G.FIRE);
		assertEquals("trial: order locked", G.box());
		assertEquals(0, G.byteAt("pendingOrder", 2));
	}
}
