/*
 * Boots the game once in a headless MicroEmulator on its own thread, then takes over the frame
 * loop so that every test advances time one frame at a time with a fixed 40 ms step. Key presses
 * go straight to Engine's canvas. Battle's and Engine's private static fields and methods are
 * read, written and called by name through reflection. level() boots and restarts a level, so it
 * comes before most other helpers. Tests wait with until() and hold(), counted in frames rather
 * than wall time.
 */
import java.lang.reflect.*;

/** Test helper: boots RMIDlet once in MicroEmulator (headless, 240x320), steps frames, presses keys, reaches private members. */
public class G {
	// MIDP key codes of MicroEmulator's J2SE device
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	/**
	 * frame() sets Engine.frameTime to this before every step, so all timings in tests are counted
	 * in 40 ms frames.
	 */
	static final int FT = 40; // fixed frame time
	/**
	 * Set on the first call, so later calls return at once; synchronized makes a second caller
	 * wait until the first boot has finished.
	 */
	static boolean booted;

	/** Starts the MIDlet as a phone would, then stops Engine's own loop (state 2) so tests step frames. */
	static synchronized void boot() {
		if (booted) return;
		booted = true;
		new Thread(() -> org.microemu.app.Headless.main(new String[] { "--device", "test240/device.xml",
				"--rms", "memory", "--appclassloader", "system", "RMIDlet" })).start();
		// Waits at most 300 × 50 ms = 15 s for Engine's loop field to exist and gameState to reach
		// 1; if neither happens it goes on without failing.
		for (int i = 0; i < 300 && (eng("loop") == null || Battle.gameState != 1); i++) sleep(50);
		Engine.setState(2); // the test thread now owns the frames
		seeHints();
	}

	/** Marks the first-time hints as seen, so they cover no test's boxes. */
	static void seeHints() { for (int i = 0; i < 4; i++) Battle.pendingActions[i] = false; }

	/** Starts level l through Engine with a fixed random seed. */
	static void level(int l) {
		boot();
		GameConfig.messageBox = null;
		GameConfig.currentLevel = l;
		// The fixed seed is set only after startLevel, so rolls made while the level starts are
		// not covered by it, and every later roll repeats from test to test.
		Engine.startLevel();
		set("randomSeed", 12345L);
		Engine.frameTime = FT;
	}

	/** One Engine frame (keys, tick, paint) with frameTime FT. */
	static void frame() { Engine.frameTime = FT; call(Engine.class, "frame"); }
	static void frames(int n) { for (int i = 0; i < n; i++) frame(); }
	/** Frames until c holds, at most n; true when it held. */
	static boolean until(int n, java.util.function.BooleanSupplier c) {
		// The condition is checked before each frame, so a condition already true costs no frame;
		// after n frames it is checked one last time.
		for (int i = 0; i < n; i++) { if (c.getAsBoolean()) return true; frame(); }
		return c.getAsBoolean();
	}

	static Object canvas() { return eng("canvas"); }
	static void press(int code) { call(canvas(), "keyPressed", code); }
	static void release(int code) { call(canvas(), "keyReleased", code); }
	/** Press, one frame, release. */
	static void tap(int code) { press(code); frame(); release(code); }
	/** Holds a key for n frames. */
	static void hold(int code, int n) { press(code); frames(n); release(code); }

	/** The hero's (or companion a's) tile. */
	static int col(int a) { return ((byte[]) get("unitCol"))[a]; }
	static int row(int a) { return ((byte[]) get("unitRow"))[a]; }
	/** Puts the hero (a 0) or a companion on tile (x, y), standing. */
	static void place(int a, int x, int y) {
		((byte[]) get("unitCol"))[a] = (byte) x; ((byte[]) get("unitRow"))[a] = (byte) y;
		// Tile centre in pixels, shifted left 8: tile (5,3) gives x 110 << 8 and y 70 << 8.
		Battle.unitX[a] = (x * 20 + 10) << 8; Battle.unitY[a] = (y * 20 + 10) << 8;
		// Stopping movement and clearing enemyState for the same index leaves the unit standing
		// with no walk in progress.
		Battle.actorMoving[a] = false; ((byte[]) get("enemyState"))[a] = 0;
	}
	/** Presses (holds) a key; always true, for until() conditions. */
	static boolean holdDown(int code) { press(code); return true; }
	/**
	 * tileFlags is indexed [y][x], and fog is tested as bit 512 of the tile's flags.
	 */
	static boolean fog(int x, int y) { return (((short[][]) get("tileFlags"))[y][x] & 512) != 0; }
	static byte[] obj(int i) { return ((byte[][]) get("buildingData"))[i]; }
	static byte byteAt(String f, int i) { return ((byte[]) get(f))[i]; }
	static int intAt(String f, int i) { return ((int[]) get(f))[i]; }

	static String box() { return GameConfig.messageBox == null ? null : text(GameConfig.messageBox); }
	/** The first item's text of a list (joined lines). */
	static String text(ListContainer c) {
		// Reads the private items Vector and the label's lines; only the first item is read, so a
		// box with several items is judged by its first.
		Object item = ((java.util.Vector) field(ListContainer.class, c, "items")).elementAt(0);
		String[] l = (String[]) field(TextLabel.class, field(ListItem.class, item, "label"), "lines");
		return String.join(" ", l);
	}

	// ---- reflection
	static Object get(String f) { return field(Battle.class, null, f); }
	static int intOf(String f) { return ((Number) get(f)).intValue(); }
	static boolean boolOf(String f) { return (Boolean) get(f); }
	static void set(String f, Object v) {
		try {
			Field x = Battle.class.getDeclaredField(f);
			x.setAccessible(true);
			// Field.set will not narrow an Integer into a byte or short field, so those are
			// converted first; every other type is set as given.
			if (x.getType() == byte.class) x.setByte(null, ((Number) v).byteValue());
			else if (x.getType() == short.class) x.setShort(null, ((Number) v).shortValue());
			else x.set(null, v);
		} catch (Exception e) { throw new RuntimeException(e); }
	}
	static Object eng(String f) { return field(Engine.class, null, f); }
	static Object field(Class<?> c, Object o, String f) {
		try { Field x = c.getDeclaredField(f); x.setAccessible(true); return x.get(o); } catch (Exception e) { throw new RuntimeException(e); }
	}
	/** Calls Battle's method by name (first with that many arguments). */
	static Object run(String m, Object... a) { return call(Battle.class, m, a); }
	static Object call(Object on, String m, Object... a) {
		Class<?> c = on instanceof Class ? (Class<?>) on : on.getClass();
		// Takes the first declared method with the right name and argument count; overloads with
		// the same count are not told apart, and inherited methods are not searched.
		for (Method x : c.getDeclaredMethods())
			if (x.getName().equals(m) && x.getParameterCount() == a.length) {
				try {
					x.setAccessible(true);
					Class<?>[] p = x.getParameterTypes();
					for (int k = 0; k < a.length; k++) // narrow ints to byte/short parameters
						if (a[k] instanceof Integer && p[k] == byte.class) a[k] = (byte) (int) (Integer) a[k];
						else if (a[k] instanceof Integer && p[k] == short.class) a[k] = (short) (int) (Integer) a[k];
					return x.invoke(on instanceof Class ? null : on, a);
				} catch (InvocationTargetException e) {
					// Unwraps the called method's own exception so that assertions and stack
					// traces show the real cause; a checked cause is wrapped in a
					// RuntimeException.
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
				} catch (Exception e) { throw new RuntimeException(e); }
			}
		// Reached only when no declared method matched both the name and the argument count.
		throw new IllegalArgumentException(m);
	}
	/**
	 * An interrupt ends the sleep early and is ignored; boot's loop just checks again.
	 */
	static void sleep(int ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { } }
}
