/*
 * Walks the hero onto scripted objects, doors and objectives on levels 0 to 3 and checks what each
 * one does to Battle's health, ammo, bonus points, fog, counters and timer. step() places the hero
 * on a tile and holds a direction for some frames, which is how every object here is reached.
 * openDoorMenu() restarts level 1 and walks into the door, and EndJobsTest reuses both helpers.
 * One check also calls updateUnitAttacks directly after arranging two guards by hand.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Scripted objects, doors, protect and secure an objective, timed mission. */
public class ObjectJobsTest {

	/** Walks the hero from (x, y) with a held key for n frames. */
	static void step(int x, int y, int key, int n) { G.place(0, x, y); G.hold(key, n); }

	@Test public void scriptedObjectsRun() {
		G.level(0);
		step(5, 13, G.DOWN, 8); // message at (5,14)
		assertTrue(G.box().startsWith("script message 130, key "));
		G.tap(G.FIRE);
		Battle.actorHealth[0] = 2;
		int ammo = G.intOf("ammo"), bang = Battle.bonusPoints;
		// The three pickups lie in a row to the left, so 40 frames walk over all of them; health 2
		// is set first so that the heal is seen.
		step(4, 13, G.LEFT, 40); // medkit, energy, flashbang in a row
		assertEquals(6, Battle.actorHealth[0]); // healed up to the maximum
		assertEquals(ammo + 102, G.intOf("ammo"));
		assertEquals(bang + 1, Battle.bonusPoints);
		step(4, 12, G.LEFT, 8); // intel: floating text 154
		assertEquals(154, G.intAt("msgIds", 0));
		G.level(1);
		step(8, 12, G.UP, 8); // tripwire: 6 damage, halved on level 1
		// The tripwire's 6 damage halved on level 1 is 3, so full health 6 falls to 3.
		assertEquals(3, Battle.actorHealth[0]);
		step(6, 13, G.RIGHT, 8); // scripted action: the camera pans to the turret, whose box opens while it lives
		assertEquals(8, Battle.gameState);
		assertTrue(G.until(200, () -> GameConfig.messageBox != null));
		assertEquals("scripted action 159", G.box());
		assertTrue(G.intAt("unitHealth", 3) > 0);
		G.tap(G.FIRE); // closing it settles the action: the turret is killed, the camera pans back
		assertTrue(G.intAt("unitHealth", 3) <= 0);
		assertTrue(G.until(200, () -> Battle.gameState == 1));
		step(4, 13, G.LEFT, 8); // timer: after 5 s a message, then u4 walks from (1,6) to (1,10)
		assertTrue(G.until(200, () -> GameConfig.messageBox != null));
		assertEquals("script message 181: timer", G.box());
		G.tap(G.FIRE);
		assertTrue(G.until(300, () -> G.byteAt("unitTileY", 4) == 10));
		G.level(2);
		step(8, 13, G.UP, 8); // fire zone
		// The fire zone leaves bit 32 of object 1's fifth byte set.
		assertTrue((G.obj(1)[4] & 32) != 0);
	}

	static void openDoorMenu() { G.level(1); step(5, 6, G.UP, 8); G.frame(); }

	@Test public void doorsOpenBreachPeek() {
		openDoorMenu();
		assertEquals(2, Battle.gameState);
		assertTrue(G.boolOf("isDoorMenu"));
		assertTrue(G.fog(5, 3));
		G.tap(G.UP);
		G.tap(G.FIRE); // 1 open
		G.frames(3);
		assertFalse(G.fog(5, 3));
		// Holds UP on each frame until the hero reaches row 3, 40 frames at most.
		assertTrue(G.until(40, () -> G.row(0) == 3 || !G.holdDown(G.UP))); // the way is open
		G.release(G.UP);
		openDoorMenu();
		G.tap(G.RIGHT);
		G.tap(G.FIRE); // 2 breach: locked past level 0 in trial, the door opens quietly
		G.frames(3);
		assertEquals("trial: breach locked", G.box());
		G.tap(G.FIRE);
		assertFalse(G.fog(5, 3));
		openDoorMenu();
		G.tap(G.LEFT);
		G.tap(G.FIRE); // 4 peek: locked in trial
		assertEquals("trial: peek locked", G.box());
		G.tap(G.FIRE);
		// The refused peek leaves the fog at (5,3) in place.
		assertTrue(G.fog(5, 3));
	}

	@Test public void securingTheObjectiveWinsTheMission() {
		openDoorMenu();
		G.tap(G.UP);
		G.tap(G.FIRE);
		G.frames(3);
		assertEquals(1, G.intOf("count12"));
		step(3, 3, G.UP, 10);
		// Reaching the objective takes count12 from 1 to 0, which wins the mission with autoMode
		// 1.
		assertEquals(0, G.intOf("count12"));
		assertEquals(1, Battle.autoMode);
		G.level(3); // two guards on the objective: when one has acted on it, both leave it
		short[] on = (short[]) G.get("unitTargetIndex");
		// Guards 1 and 2 both aim at objective 0; guard 1 is given distance 1, slot 0 and 3000
		// ticks before one call of updateUnitAttacks with one frame's time.
		on[1] = on[2] = 0;
		((byte[]) G.get("nearestDist"))[1] = 1;
		((byte[]) G.get("assignedSlot"))[1] = 0;
		((int[]) G.get("targetTicks"))[1] = 3000;
		G.run("updateUnitAttacks", G.FT);
		assertEquals(-1, on[1]);
		assertEquals(-1, on[2]);
	}

	@Test public void timedMissionCountsDownAndTimesOut() {
		G.level(2);
		assertTrue(Battle.timerRunning);
		G.frames(25);
		// 25 frames of 40 ms take 1000 ms off the 90000 start.
		assertEquals(89000, Battle.timeLeft);
		// The remaining 89000 ms are 2225 frames, so 2300 frames leave room for the time-out box.
		assertTrue(G.until(2300, () -> GameConfig.messageBox != null));
		assertEquals(191, Battle.currentIndex);
		assertEquals("failed: time out", G.box());
		G.tap(G.FIRE); // closing restarts the level
		assertEquals(0, Battle.autoMode);
		assertEquals(90000 - G.FT, Battle.timeLeft); // restarted, then one frame
		step(5, 2, G.UP, 10); // the exit is an objective: reaching it stops the clock
		assertFalse(Battle.timerRunning);
	}
}
