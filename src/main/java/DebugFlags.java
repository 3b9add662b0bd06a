/**
 * Copies the engine's debug setting into a static final flag at class initialization.
 */
public class DebugFlags {
	public static final boolean DEBUG = Engine.debugEnabled;
}
