/*
 * Tests the script stack through Battle.pushScript and scriptDepth. Each test fills the stack,
 * runs update passes until it drains, then checks object flags, health, ammo and bonus points.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The script runner and opcodes, on the real level objects. */
public class ScriptTest {
	/**
	 * rendered is set first, then ten passes with argument 40 run so that scripts with several
	 * steps can finish.
	 */
	static void runScripts() { Battle.rendered = true; for (int i = 0; i < 10; i++) G.run("updateScripts", 40); }

	@Test public void theStackRefusesDuplicatesAndOneShotObjectsDeactivate() {
		G.level(0);
		Battle.pushScript(2);
		Battle.pushScript(2);
		// A second push of an id already on the stack is refused.
		assertEquals(1, Battle.scriptDepth);
		runScripts();
		assertEquals(0, Battle.scriptDepth);
		// Bit 2 of field 4 is cleared after a one-shot object runs but stays set on a repeatable
		// one.
		assertEquals(0, G.obj(2)[4] & 2); // medkit: one-shot
		Battle.pushScript(6);
		runScripts();
		assertEquals(2, G.obj(6)[4] & 2); // power game object: repeatable
		for (int i = 0; i < 20; i++) Battle.pushScript(i);
		// Pushes past 16 are dropped, so the depth stays at 16.
		assertEquals(16, Battle.scriptDepth); // 16 deep
	}

	@Test public void healRefillsBy3Plus3MinusToughnessUpToTheMaximum() {
		G.level(0);
		// enemyStrength is static, so the finally block restores 0 for the other tests.
		Battle.enemyStrength = 1;
		try {
			Battle.actorHealth[0] = 0;
			Battle.actorHealth[1] = 5;
			Battle.pushScript(2);
			runScripts();
			assertEquals(5, Battle.actorHealth[0]);
			// Actor 0 gains 3 + 3 - 1 = 5 and ends at 5, while actor 1 stops at 6, its maximum.
			assertEquals(6, Battle.actorHealth[1]);
		} finally { Battle.enemyStrength = 0; }
	}

	@Test public void energyIsCappedAndTheWinObjectGivesAFlashbang() {
		G.level(0);
		G.set("ammo", 1000);
		Battle.pushScript(3);
		runScripts();
		// 1000 plus the pickup passes the cap, so ammo clamps to 1024.
		assertEquals(1024, G.intOf("ammo"));
		int n = Battle.bonusPoints;
		Battle.pushScript(9); // the slots' win object
		runScripts();
		assertEquals(n + 1, Battle.bonusPoints);
	}

	@Test public void timerObjectsRunWhenTheirTimeIsUp() {
		G.level(1);
		Battle.pushScript(5); // activates timer object 6
		runScripts();
		assertEquals(2, G.obj(6)[4] & 2);
		G.run("tickCooldowns", 4000);
		assertEquals(0, Battle.scriptDepth);
		// After 4000 the timer has not fired, but 1100 more crosses its time and queues one
		// script.
		G.run("tickCooldowns", 1100);
		assertEquals(1, Battle.scriptDepth);
	}
}
