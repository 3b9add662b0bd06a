/*
 * Tests walkability and fog on the level maps. isTileFree is called through G.run with a column, a
 * row and a flag that also counts units as blockers. Other tests check the fog flags after the
 * level is set up, and that vents slow movement.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Tile and fog rules on the real maps. */
public class TileRulesTest {
	static boolean free(int c, int r, boolean units) { return (Boolean) G.run("isTileFree", c, r, units); }

	@Test public void fogStartsHiddenAndTheFloodFillRevealsWhatTheHeroReaches() {
		G.level(1);
		// Edge columns 0 and 11 and bottom row 15 of the 12-by-16 map are never fogged.
		for (int r = 0; r < 16; r++) assertFalse(G.fog(0, r) || G.fog(11, r)); // side columns
		for (int c = 0; c < 12; c++) assertFalse(G.fog(c, 15)); // bottom row
		assertFalse(G.fog(5, 13)); // reachable floor
		assertTrue(G.fog(3, 2)); // behind the closed door
		// A fogged cell reports the fog tile instead of what lies beneath it.
		assertEquals(459, G.run("getTileId", 3, 2)); // hidden cells draw as fog
	}

	@Test public void onlyFloorAndVentTilesAreWalkable() {
		G.level(2);
		assertTrue(free(5, 13, false)); // floor
		assertFalse(free(0, 5, false)); // wall
		assertTrue(free(1, 10, false)); // vent (type 8)
		assertFalse(free(2, 7, false)); // low obstacle (type 5)
		assertFalse(free(5, 4, false)); // barrel overlay
		assertFalse(free(-1, 3, false));
		assertFalse(free(12, 3, false));
		// With units counted, the hero's own tile is blocked.
		assertFalse(free(5, 13, true)); // the hero stands there
	}

	@Test public void ventHalvesTheSpeed() {
		G.level(2);
		G.place(0, 1, 11);
		G.hold(G.RIGHT, 10);
		// Positions have 8 fraction bits, so the 256 tolerance below is one whole unit.
		int floor = Battle.unitX[0] - (30 << 8);
		G.place(0, 1, 10);
		G.hold(G.RIGHT, 10);
		assertEquals(1, G.byteAt("armor", 0));
		assertEquals(floor / 2, Battle.unitX[0] - (30 << 8), 256);
	}

	@Test public void revealedTestIsFalseOffTheMap() {
		G.level(0);
		// Column 12 is one past the right edge of the 12-wide map, so the check is false.
		assertFalse((Boolean) G.run("isTileFree", (byte) 12, (byte) 0));
	}
}
