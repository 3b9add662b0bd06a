/*
 * Checks updateCounters and updateScore by writing Battle's counters directly and calling them,
 * without playing. counters() restarts level 1 and gives every objective counter and its flag
 * known values. score() clears eventCounts, sets only counts 1 and 4, runs updateScore, closes the
 * box it opened and returns starsGained. Stars and best scores carry over between calls, so each
 * test sets levelStars or bestScores before scoring.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** updateCounters' win and fail checks and updateScore's stars and best scores. */
public class CountersTest {
	/** Level 1 with every objective counter at c (flagged f). */
	static void counters(int c, int f) {
		G.level(1);
		for (String n : new String[] { "count12", "count20", "count21" }) { G.set(n, c); G.set(n + "Flagged", f); }
		G.set("flaggedCount", 0);
	}
	static void count(int kind) { Battle.updateCounters((byte) kind); }

	@Test public void aLostFlaggedObjectiveFailsWithItsText() {
		// Each pair is an event kind and the text index its failure must show; kinds 11, 7 and 9
		// each end the mission with autoMode 3 when their objective is flagged.
		int[][] cases = { { 11, 141 }, { 7, 142 }, { 9, 143 } };
		for (int[] k : cases) {
			counters(1, 1);
			count(k[0]);
			assertEquals(3, Battle.autoMode);
			assertEquals(k[1], Battle.currentIndex);
		}
	}

	@Test public void winNeedsEveryCounterDoneAndWithBonusEveryEnemy() {
		counters(1, 0);
		count(12);
		assertEquals(0, Battle.autoMode); // kind 20 still open; kind 21 is not part of the win check
		count(6);
		assertEquals(1, Battle.autoMode);
		assertEquals(1, Battle.eventCounts[0]);
		counters(0, 0);
		Battle.hasBonus = true;
		G.set("bombCount", 1);
		try {
			count(1);
			assertEquals(0, Battle.autoMode);
			count(2); // the last enemy
			assertEquals(1, Battle.autoMode);
		} finally { Battle.hasBonus = false; }
	}

	@Test public void kind13EndsTheTimerAndNothingCountsOnTheTutorial() {
		G.level(2);
		count(13);
		assertFalse(Battle.timerRunning);
		G.level(0);
		count(2);
		assertEquals(0, Battle.eventCounts[2]);
	}

	static int score(int level, int c1, int c4) {
		GameConfig.currentLevel = level;
		java.util.Arrays.fill(Battle.eventCounts, (byte) 0);
		Battle.eventCounts[1] = (byte) c1;
		Battle.eventCounts[4] = (byte) c4;
		Battle.updateScore();
		// Clearing messageBox drops the box updateScore opened, so repeated calls start alike and
		// the next call's box is not confused with this one.
		GameConfig.messageBox = null;
		return GameConfig.starsGained;
	}

	@Test public void starsStartAt60AndStopAt5() {
		G.level(1);
		// Each row is a score and its expected stars: 59 gives none, 60 and 70 give 1, 71 gives 2,
		// and from 101 on the count stays at the cap of 5.
		int[][] table = { { 59, 0 }, { 60, 1 }, { 70, 1 }, { 71, 2 }, { 101, 5 }, { 111, 5 }, { 127, 5 } };
		for (int[] t : table) {
			Battle.levelStars[1] = 0;
			assertEquals("score " + t[0], t[1], score(1, t[0], 0));
			assertEquals(t[0], GameConfig.levelScore);
		}
		assertEquals(0, score(1, 0, 2));
		assertEquals(-20, GameConfig.levelScore); // a killed surrendered enemy costs 10
	}

	@Test public void onlyTheStarGainIsAddedAndTheBestScoreIsKept() {
		G.level(1);
		Battle.levelStars[1] = 3;
		// Zeroing the best score first makes the first recorded round here, the 111, become the
		// best.
		Battle.bestScores[0] = 0;
		int total = Battle.totalScore;
		assertEquals(0, score(1, 71, 0)); // 2 stars, below the best 3
		assertEquals(3, Battle.levelStars[1]);
		assertEquals(2, score(1, 111, 0)); // 5 stars: 2 more
		assertEquals(5, Battle.levelStars[1]);
		assertEquals(total + 2, Battle.totalScore);
		assertEquals(111, Battle.bestScores[0]);
		// A lower later score of 80 leaves the best at 111.
		score(1, 80, 0);
		assertEquals(111, Battle.bestScores[0]);
		Battle.paused = true;
		score(1, 120, 0);
		assertEquals(111, Battle.bestScores[0]); // a paused round is not recorded
	}
}
