/*
 * Drives Battle's combat code by calling its methods through G's reflection helpers instead of
 * pressing keys. A seeded roll is sampled twice from the same seed, squad damage is applied once
 * on each of three levels, and kills are made on level 1 and then level 3. Each check reads
 * Battle's shared static state (health, eventCounts, autoMode, currentIndex) right after the call,
 * so the order of calls within a test matters.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Hit rolls and damage: randomRange, damageSquad, damageUnit and killUnit. */
public class CombatRulesTest {
	/**
	 * Calls the private damageSquad through G.run, which narrows the two ints when the method's
	 * parameters are byte or short.
	 */
	static void hurt(int a, int n) { G.run("damageSquad", a, n); }

	@Test public void rollsStayInRangeAndRepeatWithTheSeed() {
		G.set("randomSeed", 7L);
		int[] seen = new int[5];
		StringBuilder first = new StringBuilder();
		// seen counts each of the five values -2..2 at index r + 2, so a roll outside the range
		// throws an index error and fails the test; the first 20 rolls are kept to compare after
		// reseeding.
		for (int i = 0; i < 500; i++) { int r = Battle.randomRange(-2, 2); seen[r + 2]++; if (i < 20) first.append(r); }
		for (int s : seen) assertTrue(s > 0); // every value, nothing outside
		G.set("randomSeed", 7L);
		StringBuilder again = new StringBuilder();
		for (int i = 0; i < 20; i++) again.append(Battle.randomRange(-2, 2));
		assertEquals(first.toString(), again.toString());
	}

	@Test public void squadDamageIsNoneOnTheTutorialHalfOnLevel1FullAfter() {
		// G.level restarts each level with companion health 6, and the same 6 damage leaves 6, 3
		// and 0 on levels 0, 1 and 2.
		int[] expect = { 6, 3, 0 };
		for (int l = 0; l < 3; l++) {
			G.level(l);
			hurt(1, 6);
			assertEquals(expect[l], Battle.actorHealth[1]);
		}
		assertEquals(1, Battle.eventCounts[10]); // a companion down
		assertEquals(0, Battle.autoMode);
		hurt(0, 6); // the hero down: mission failed
		assertEquals(3, Battle.autoMode);
		assertEquals(144, Battle.currentIndex);
	}

	@Test public void killsCountByEnemyModeAndTheBossFailsTheLastLevel() {
		G.level(1);
		int bombs = G.intOf("bombCount");
		G.run("damageUnit", 1, 5);
		assertTrue(G.intAt("unitHealth", 1) > 0);
		G.run("damageUnit", 1, 1000);
		assertEquals(-1, G.intAt("unitHealth", 1));
		assertEquals(1, Battle.eventCounts[2]);
		assertEquals(bombs - 1, G.intOf("bombCount"));
		((byte[]) G.get("unitMode"))[2] = 2; // surrendered
		G.run("killUnit", 2);
		assertEquals(1, Battle.eventCounts[4]);
		G.run("killUnit", 4);
		((byte[]) G.get("unitTileX"))[4] = 11; // in the rightmost column
		G.frames(2); // the dead are drawn with the enemies' draw, past the squad's three
		G.level(3);
		G.run("killUnit", 0); // the boss
		assertEquals(3, Battle.autoMode);
		assertEquals(156, Battle.currentIndex);
	}
}
