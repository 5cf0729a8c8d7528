import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, once per JVM, and plays it by keys.
 */
public final class GameDriver {

	public static final int KEY_1 = 49, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56,
			KEY_POUND = 35;

	/** What the game printed on System.err since the start. */
	public static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

	private static boolean started;

	/** Polls a condition: for (Deadline d = new Deadline(what, s); !condition; d.tick()) {} */
	public static final class Deadline {
		private final String what;
		private final long end;

		public Deadline(String what, int seconds) {
			this.what = what;
			end = System.currentTimeMillis() + seconds * 1000L;
		}

		public void tick() {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(20);
		}
	}

	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		final PrintStream err = System.err;
		System.setErr(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				err.write(b);
				synchronized (errors) {
					errors.write(b);
				}
			}
		}, true));
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "CMidlet" });
		for (Deadline d = new Deadline("the main menu after the splash", 20); !inMidletMenu(); d.tick()) {
		}
	}

	public static boolean inMidletMenu() {
		return GameCanvas.menuMode && (GameCanvas.screenState == 1 || GameCanvas.screenState == 2)
				&& !GameLoop.running && !CMidlet.isLoading;
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A press long enough for the game thread to see it, then the release. */
	public static void press(int key) {
		CMidlet.Menu.keyPressed(key);
		pause(120);
		CMidlet.Menu.keyReleased(key);
		pause(120);
	}

	/** Moves the MIDlet menu's cursor to the label and selects it. */
	public static void selectMidletItem(String label) {
		for (Deadline d = new Deadline("the MIDlet menu item " + label, 10); GameCanvas.menuItems[GameCanvas.menuSelection] != label; d.tick()) {
			CMidlet.Menu.keyPressed(KEY_8);
		}
		CMidlet.Menu.keyPressed(KEY_5);
	}

	/** Moves the game menu's cursor to the label and selects it. */
	public static void selectGameItem(String label) {
		for (Deadline d = new Deadline("the game menu item " + label, 10); GameLoop.menuItems[GameLoop.menuIndex] != label; d.tick()) {
			press(KEY_8);
		}
		press(KEY_5);
	}

	public static void awaitGameMenu(int screen) {
		for (Deadline d = new Deadline("game menu screen " + screen, 20); GameLoop.gameState != 2
				|| GameLoop.menuScreen != screen || GameCanvas.menuMode || CMidlet.isLoading; d.tick()) {
		}
	}

	/** From a fight, the pause menu or a game menu back to the MIDlet's own menu. */
	public static void toMidletMenu() {
		start();
		if (inMidletMenu()) {
			return;
		}
		if (GameLoop.gameState == 1) {
			press(KEY_POUND);
		}
		if (GameLoop.gameState == 4) {
			selectGameItem(GameLoop.menuRestart[2]);
			awaitGameMenu(1);
		}
		if (GameLoop.menuScreen == 3) {
			selectGameItem(GameLoop.menuStats[3]);
			awaitGameMenu(1);
		}
		selectGameItem(GameLoop.menuMain[5]);
		for (Deadline d = new Deadline("the MIDlet menu", 20); !inMidletMenu(); d.tick()) {
		}
	}

	/** New game: the look menu, the three starting points spent on strength, the game menu. */
	public static void newGame() {
		toMidletMenu();
		selectMidletItem(CMidlet.MenuMain[0]);
		awaitGameMenu(6);
		selectGameItem(GameLoop.menuCustom[3]);
		awaitGameMenu(2);
		for (int i = 0; i < 3; i++) {
			press(KEY_5);
		}
		awaitGameMenu(1);
	}

	/** "Начать бой" at the given level, its scenes already seen, until the fight is on. */
	public static void fight(int level) {
		newGame();
		GameLoop.levelNumber = level;
		GameLoop.introStep = 102;
		selectGameItem(GameLoop.menuMain[0]);
		awaitFight();
	}

	public static void awaitFight() {
		for (Deadline d = new Deadline("the fight", 30); GameLoop.gameState != 1 || !GameLoop.running
				|| GameLoop.levelEnded || GameCanvas.menuMode || CMidlet.isLoading; d.tick()) {
		}
	}
}
