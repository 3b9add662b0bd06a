/*
 * Exercises the game from outside: launching the MIDlet, pausing and resuming, quitting, reading a
 * story and starting a mission, checking Engine's static state and the painted buffer afterwards.
 * Because that state is static and shared between tests, tests that start the loop stop it again
 * with setState(2). The quit test also gives the MIDlet context back to the emulator and clears
 * closing, so later tests still run.
 */
import static org.junit.Assert.*;
import javax.microedition.lcdui.*;
import org.junit.Test;

/** Launch, pause and resume, quit, read a story, start a mission. */
public class AppJobsTest {

	@Test public void launchPaintsTheFirstBattleScreen() {
		G.boot();
		Canvas c = (Canvas) G.canvas();
		// Waits up to 100 × 20 ms, because the display may show the canvas only some time after
		// setCurrent.
		for (int i = 0; i < 100 && Display.getDisplay(Engine.midlet).getCurrent() == null; i++) G.sleep(20);
		assertSame(c, Display.getDisplay(Engine.midlet).getCurrent());
		assertEquals(240, c.getWidth());
		assertEquals(320, c.getHeight());
		G.level(0);
		G.frame();
		assertEquals(1, G.eng("screen"));
		assertTrue(Battle.inBattle);
		// the right soft key's label (text 102) is painted white in the bottom right corner
		int[] rgb = new int[60 * 14];
		((Image) G.eng("buffer")).getRGB(rgb, 0, 60, 178, 304, 60, 14);
		boolean white = false;
		for (int p : rgb) white |= (p & 0xFFFFFF) == 0xFFFFFF;
		assertTrue(white);
	}

	@Test public void pauseStopsTheLoopAndResumeRestartsIt() throws Exception {
		G.level(0);
		RMIDlet m = (RMIDlet) Engine.midlet;
		G.call(m, "pauseApp");
		assertNull(G.eng("loop"));
		G.press(G.RIGHT);
		Thread.sleep(300);
		// With the loop stopped, the held right key must not move the hero from column 5.
		assertEquals(5, G.col(0)); // no frames while paused
		G.call(m, "startApp");
		try {
			assertNotNull(G.eng("loop"));
			for (int i = 0; i < 40 && G.col(0) == 5; i++) Thread.sleep(50);
			assertTrue(G.col(0) > 5); // the held key moves the hero again
		} finally {
			G.release(G.RIGHT);
			// Stops the loop again so that later tests start without one running.
			Engine.setState(2);
		}
	}

	@Test public void quitStopsTheLoopAndDestroysTheMidlet() throws Exception {
		G.boot();
		RMIDlet m = (RMIDlet) Engine.midlet;
		org.microemu.MIDletContext ctx = org.microemu.MIDletBridge.getMIDletContext(m);
		G.call(m, "startApp"); // running
		G.call(m, "destroyApp", true);
		assertNull(G.eng("loop"));
		assertTrue((Boolean) G.eng("closing"));
		// notifyDestroyed unregisters the context, so its absence shows the call reached the
		// emulator.
		assertNull(org.microemu.MIDletBridge.getMIDletContext(m)); // notifyDestroyed reached the host
		// give the MIDlet back to the emulator for the other tests
		org.microemu.MIDletBridge.registerMIDletContext(ctx);
		// closing is private and set only once, so it is reset by reflection to let later tests
		// quit again.
		java.lang.reflect.Field f = Engine.class.getDeclaredField("closing");
		f.setAccessible(true);
		f.set(null, false);
		G.call(m, "startApp");
		Engine.setState(2);
	}

	@Test public void storyPagesAdvanceAndReturnToTheBattle() {
		G.level(0);
		G.place(0, 4, 9);
		assertTrue(G.until(30, () -> G.eng("screen").equals(49) || !G.holdDown(G.LEFT)));
		assertEquals(2, LevelScreen.storyIndex); // object 11 runs opcode 26 with story 2
		assertEquals("story 2", G.text(LevelScreen.currentScreen));
		G.release(G.LEFT);
		// Fire closes the one-page story, and the battle screen comes back.
		G.tap(G.FIRE);
		assertEquals(1, G.eng("screen"));
		assertFalse(Battle.clearScreen);
		// story 5 has three pages; a scroll key stays on the page, soft key 5 and fire go on
		G.level(3);
		G.place(0, 15, 5);
		assertTrue(G.until(30, () -> G.eng("screen").equals(49) || !G.holdDown(G.UP)));
		G.release(G.UP);
		assertEquals(5, LevelScreen.storyIndex); // object 5 at (15,3)
		G.tap(G.DOWN);
		assertEquals("story 5 page 1", G.text(LevelScreen.currentScreen));
		G.tap(G.SOFT1);
		assertEquals("story 5 page 2", G.text(LevelScreen.currentScreen));
		G.tap(G.FIRE);
		assertEquals("story 5 page 3", G.text(LevelScreen.currentScreen));
		G.tap(G.FIRE);
		assertEquals(1, G.eng("screen"));
	}

	@Test public void startMissionLoadsTheLevel() {
		G.level(1);
		G.frame();
		assertEquals(1, Battle.gameState);
		// Columns and rows of the first three units, read from level 1's start positions.
		assertArrayEquals(new int[] { 5, 13, 4, 14, 6, 14 }, new int[] { G.col(0), G.row(0), G.col(1), G.row(1), G.col(2), G.row(2) });
		assertEquals(5, G.intOf("unitCount"));
		assertEquals(6, Battle.actorHealth[0]);
		assertTrue(G.fog(5, 2)); // the back room hides behind the door
		assertFalse(G.fog(5, 8));
		assertEquals(0, Battle.autoMode);
	}
}
