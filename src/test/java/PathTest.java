/*
 * Tests Battle.findPath on the level maps. The helper runs a search and returns countPathSteps, or
 * -1 when pathFound is false. Other tests walk the nodeParent chain back from lastNode, or build a
 * chain by hand.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** A* findPath on the real maps. */
public class PathTest {
	static int steps(int x1, int y1, int x2, int y2) {
		Battle.findPath((byte) x1, (byte) y1, (byte) x2, (byte) y2);
		// The step count is read only after a successful search, so a failed search gives -1
		// instead of a stale count.
		return Battle.pathFound ? Battle.countPathSteps() : -1;
	}

	@Test public void straightPathCountsBothEnds() {
		G.level(0);
		assertEquals(13, steps(5, 13, 5, 1)); // straight up column 5 through the gap
	}

	@Test public void pathGoesRoundWallsThroughTheGap() {
		G.level(0);
		int n = steps(1, 8, 1, 6); // the wall row 7 is open only at x 4..7
		assertTrue(n > 3);
		// Node k sits at row k / 12 and column k % 12. The walk stops at the start node, which is
		// its own parent.
		for (short k = Battle.lastNode; k != Battle.nodeParent[k]; k = Battle.nodeParent[k])
			assertFalse(k / 12 == 7 && (k % 12 < 4 || k % 12 > 7));
	}

	@Test public void aGoalOnTileZeroCountsItsWholeChain() {
		G.level(0);
		// Tile 1 is its own parent, marking the start. This makes node 0 a goal, and both tiles
		// are counted.
		Battle.nodeParent[1] = 1; // start at tile 1, goal at tile 0
		Battle.nodeParent[0] = 1;
		Battle.lastNode = 0;
		assertEquals(2, Battle.countPathSteps());
	}

	@Test public void noPathIntoAWallOrAClosedRoom() {
		G.level(0);
		assertEquals(-1, steps(5, 13, 0, 5));
		G.level(1);
		assertEquals(-1, steps(5, 13, 3, 3)); // the back room behind the closed door
	}
}
