/*
 * Runs a full-screen canvas that shows the splash, main and resume menus, info, high-score and
 * goals screens, and turns key events into a bitmask for the game. The constructor places a
 * 176x208 view in the centre of the screen, reads both record stores, loads or resets the scores,
 * loads the title images, then starts this canvas's own thread and the GameLoop. The thread in run
 * shows the large title, swaps to the small one after 3 seconds, and after 6 seconds loads the
 * level and opens the main or resume menu. paint draws through drawScreen, which hands over to
 * GameLoop when menuMode is false. Scores and the sound flag live in "NYBSSet", and progress lives
 * in "NYBSData", each as a single record that is written and read in a fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	// --- Static Fields ---
	
	public static int[] scores = { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Copied into scores when the settings store does not hold exactly one record, or when reading
	 * it fails.
	 */
	public static int[] defaultScores = { 18500, 12300, 10500, 7400, 5830, 5560, 5400, 4890 };
	private static Thread gameThread;
	public static Image titleImage;
	public static Image titleSmallImage;
	public static GameLoop gameWorld;
	public static boolean soundOn = true;
	/**
	 * 0 is the splash, 1 the main menu, 2 the resume menu, 3 high scores, 4 info and 5 goals, as
	 * drawScreen and keyPressed dispatch them.
	 */
	public static int screenState = 0;

	public static int menuSelection;
	public static String[] menuItems;

	// Display and Layout
	public static int offsetX, offsetY;
	public static int screenWidth, screenHeight;
	public static boolean hasSaveData;

	// Controls
	public static boolean menuMode;
	/**
	 * Bitmask of held keys, set on press and cleared on release by updateKeyState.
	 */
	public static int keyState;
	public static int lastKeyCode;
	/**
	 * Key codes found by detectSoftKeys; 0 means no soft key was found.
	 */
	public static int softKeyLeft, softKeyRight;

	// UI
	public static int infoPage;
	public static long lastActionTime;
	public static Creature hud;

	public static boolean resumeMenuActive;
	
	/**
	 * When true, the next paint fills the screen with black before drawing.
	 */
	public static boolean needsClear;
	/**
	 * False while paint is running and true once it ends; repaintAndWait spins on it.
	 */
	public static boolean frameDone;
	
	public GameCanvas() {
		keyState = 0;
		setFullScreenMode(true);
		screenState = 0;
		detectSoftKeys();

		screenWidth = getWidth();
		screenHeight = getHeight();
		// Centres the 176x208 play area, so a 240x320 screen gives offsetX 32 and offsetY 56; the
		// checks below pin narrower or shorter screens to 0.
		offsetX = screenWidth / 2 - 88;
		offsetY = screenHeight / 2 - 104;

		if (screenWidth + 4 < 176)
			offsetX = 0;
		if (screenHeight + 4 < 208) {
			offsetY = 0;
		}

		RecordStore settingsStore = null;
		RecordStore saveStore = null;

		int scoresRecords = 0;

		try {
			settingsStore = RecordStore.openRecordStore("NYBSSet", true);
			saveStore = RecordStore.openRecordStore("NYBSData", true);

			hasSaveData = false;
			// A saved game counts only when the store holds exactly one record, which saveProgress
			// keeps true by recreating the store.
			if (saveStore.getNumRecords() == 1) {
				hasSaveData = true;
			}
			saveStore.closeRecordStore();

			scoresRecords = settingsStore.getNumRecords();
			settingsStore.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// If opening the stores threw, scoresRecords stays 0 and the defaults are written.
		if (scoresRecords != 1) {
			resetScores();
		} else {
			loadScores();
		}

		loadImages();

		CMidlet.Menu = this;
		// The thread's run first reaches gameWorld after the 6 second mark, by which point the
		// constructor has created it below.
		gameThread = new Thread(this);
		gameThread.start();

		menuMode = true;

		// Sets the sound label from soundOn, which loadScores may have just read from storage.
		if (soundOn) {
			CMidlet.MenuMain[1] = "ЗВУК ВКЛЮЧЕН";
			CMidlet.MenuMainResume[2] = "ЗВУК ВКЛЮЧЕН";
		} else {
			CMidlet.MenuMain[1] = "ЗВУК ВЫКЛЮЧЕН";
			CMidlet.MenuMainResume[2] = "ЗВУК ВЫКЛЮЧЕН";
		}

		hud = new Creature();
		hud.setup(20, 0, 0);
		gameWorld = new GameLoop();
		gameWorld.start();

		GameLoop.running = false;

		menuMode = true;

		lastActionTime = System.currentTimeMillis();
	}

	// --- Rendering ---

	public final void paint(Graphics g) {
		frameDone = false;
		
		if (needsClear) {
			g.setColor(0);
			// The fill happens before applyViewport sets the clip, so it also blackens the margins
			// that a shaken frame left outside the view.
			g.fillRect(0, 0, 320, 480);
			needsClear = false;
		}
		applyViewport(g);
		drawScreen(g);

		frameDone = true;
		
	}
	
	private static void drawLoadingBar(Graphics g) {
		// A zero loadTotal would make the bar width divide by zero. The width is 86 * loadCount /
		// loadTotal, so 1 of 2 gives 43 pixels.
		if (GameLoop.loadTotal == 0)
			return;
		g.setColor(16777215);
		g.fillRect(44, 202, 88, 6);
		g.setColor(16711680);
		g.fillRect(45, 203, 86 * GameLoop.loadCount / GameLoop.loadTotal, 4);
	}

	private void drawScreen(Graphics g) {
		// The loading bar takes priority over every other screen while loading is in progress.
		if (CMidlet.isLoading) {
			drawLoadingBar(g);
			return;
		}
		if (gameWorld != null && !menuMode) {
			gameWorld.paintScreen(g);
		} else if (menuMode) {

			switch (screenState) {
			case 0:
				drawSplash(g);
				break;
			case 1:
			case 2:
				drawMenu(g);
				break;
			case 4:
				drawInfo(g);
				break;
			case 3:
				drawHighScores(g);
				break;
			case 5:
				drawGoals(g);
				break;
			}
		}
	}

	// Shakes the view for a short time after a hit
	private static void applyViewport(Graphics g) {
		if (GameLoop.lastHitTime > 0) {
			if (GameLoop.now - GameLoop.lastHitTime < GameLoop.HIT_DURATION) {
				// The cast applies only to the elapsed time, which is below HIT_DURATION here, so
				// the index stays within 0 to pulseOffsetsA.length - 1. For example, 250 ms
				// elapsed of a 400 ms window with 8 offsets gives 250 * 8 / 400 = 5. pulseOffsetsB
				// must be at least as long as pulseOffsetsA.
				int dampingIndex = (int) (GameLoop.now - GameLoop.lastHitTime) * GameLoop.pulseOffsetsA.length / GameLoop.HIT_DURATION;
				g.setClip(offsetX, offsetY, 176, 208);
				g.translate(offsetX + GameLoop.pulseOffsetsA[dampingIndex], offsetY + GameLoop.pulseOffsetsB[dampingIndex]);
				return;
			} else {
				// Once the shake window has passed, the timer is cleared and a full clear is
				// requested for the next frame, which wipes pixels drawn at the shifted position.
				GameLoop.lastHitTime = 0;
				needsClear = true;
			}
		}
		g.setClip(offsetX, offsetY, 176, 208);
		g.translate(offsetX, offsetY);
	}

	private static boolean hasSaveData() {
		return hasSaveData;
	}

	public final void run() {
		// The splash loop has no sleep and is paced only by repaintAndWait.
		try {
			boolean running = true;
			long startTime = System.currentTimeMillis();
			
			{
				needsClear = true;
				this.repaintAndWait();
				
				CMidlet.PlayMusic();
					
				while (running) {
					// After 3 seconds the large title is dropped, so drawSplash falls back to
					// titleSmallImage.
					if (System.currentTimeMillis() - startTime > 3000) {
						titleImage = null;
						System.gc();
						
						this.repaintAndWait();
						
					}
					// After 6 seconds the level and sprites are loaded and the loop ends; any
					// exception in this loading is swallowed so the menu still appears.
					if (System.currentTimeMillis() - startTime > 6000) {
						try {
							titleSmallImage = null;
							System.gc();
							gameWorld.startLevel();
							GameLoop.player.loadSprites();
							PopupText.init();
							menuMode = true;
						} catch (Exception e1) {
						}
						if (!hasSaveData()) {
							showMainMenu();
						} else {
							// With saved data present, the resume menu is shown and loadProgress
							// fills the level and player fields.
							showResumeMenu();
							loadProgress();
						}
						lastActionTime = System.currentTimeMillis();
						running = false;
					}
					this.repaintAndWait();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Restores the built-in table and writes it out; a write failure is ignored, so the defaults
	 * then exist only in memory.
	 */
	private static void resetScores() {
		try {
			for (int i = 0; i < scores.length; i++) {
				scores[i] = defaultScores[i];
			}

			saveScores();
		} catch (Exception e) {
			return;
		}

	}

	/**
	 * Puts the new value in the last slot and swaps it upward while it beats its neighbour. With
	 * the default table, 6000 passes 5400, 5560 and 5830, stops below 7400, and ends at index 4.
	 */
	public static void insertScore(int value) {
		scores[7] = value;
		for (int i = 7; i > 0 && scores[i] > scores[i - 1]; i--) {
			int temp = scores[i - 1];
			scores[i - 1] = scores[i];
			scores[i] = temp;
		}
		try {
			saveScores();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reads eight ints and then the sound flag from record 1. Any exception, such as a missing or
	 * short record, falls back to resetScores. The store is closed only on the path where the
	 * record is not empty.
	 */
	private static void loadScores() {
		RecordStore cr = null;
		try {
			cr = RecordStore.openRecordStore("NYBSSet", true);

			int len = cr.getRecordSize(1);
			if (len > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						cr.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);

				for (int i = 0; i < scores.length; i++) {
					scores[i] = dis.readInt();
				}

				soundOn = dis.readBoolean();

				dis.close();
				bais.close();
				cr.closeRecordStore();
			}
		} catch (Exception e2) {
			resetScores();
		}
	}

	public final void showMainMenu() {
		lastActionTime = System.currentTimeMillis();
		resumeMenuActive = false;
		titleImage = null;
		System.gc();
		setMenu(CMidlet.MenuMain);
		screenState = 1;
	}

	/**
	 * Deletes and recreates the store before adding, so the new record gets id 1, which is what
	 * loadScores reads; the field order must match loadScores.
	 */
	private static void saveScores() {
		RecordStore cr = null;
		try {
			cr = RecordStore.openRecordStore("NYBSSet", true);

			if (cr.getNumRecords() > 0) {
				cr.closeRecordStore();
				RecordStore.deleteRecordStore("NYBSSet");
				cr = RecordStore.openRecordStore("NYBSSet", true);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < scores.length; i++) {
				dos.writeInt(scores[i]);
			}
			dos.writeBoolean(soundOn);
			dos.flush();
			byte[] rec = baos.toByteArray();
			cr.addRecord(rec, 0, rec.length);
			dos.close();
			baos.close();

			cr.closeRecordStore();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Writes eleven ints into a freshly recreated store so that the record is id 1, and the
	 * constructor then sees exactly one record. The field order must match loadProgress exactly.
	 */
	public static void saveProgress() {
		RecordStore cr = null;

		try {
			cr = RecordStore.openRecordStore("NYBSData", true);

			if (cr.getNumRecords() > 0) {
				cr.closeRecordStore();
				RecordStore.deleteRecordStore("NYBSData");
				cr = RecordStore.openRecordStore("NYBSData", true);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeInt(GameLoop.levelNumber);
			dos.writeInt(GameLoop.player.rateLevel);
			dos.writeInt(GameLoop.player.forceLevel);
			dos.writeInt(GameLoop.player.healthLevel);
			dos.writeInt(GameLoop.player.hairStyle);
			dos.writeInt(GameLoop.player.bootStyle);
			dos.writeInt(GameLoop.player.hatStyle);
			dos.writeInt(Player.lives);
			dos.writeInt(GameLoop.trainingsLeft);
			dos.writeInt(GameLoop.player.score);
			dos.writeInt(GameLoop.introStep);
			dos.flush();

			byte[] rec = baos.toByteArray();
			cr.addRecord(rec, 0, rec.length);
			dos.close();
			baos.close();

			cr.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Reads the eleven ints in the order saveProgress wrote them; a missing record or a failure
	 * leaves the current values unchanged after the failing field.
	 */
	private static void loadProgress() {
		RecordStore cr = null;

		try {
			cr = RecordStore.openRecordStore("NYBSData", true);

			ByteArrayInputStream bais = new ByteArrayInputStream(
					cr.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);

			GameLoop.levelNumber = dis.readInt();
			GameLoop.player.rateLevel = dis.readInt();
			GameLoop.player.forceLevel = dis.readInt();
			GameLoop.player.healthLevel = dis.readInt();
			GameLoop.player.hairStyle = dis.readInt();
			GameLoop.player.bootStyle = dis.readInt();
			GameLoop.player.hatStyle = dis.readInt();
			Player.lives = dis.readInt();
			GameLoop.trainingsLeft = dis.readInt();
			GameLoop.player.score = dis.readInt();
			GameLoop.introStep = dis.readInt();

			dis.close();
			bais.close();

			cr.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	// ----------------------
	// Menu
	// ----------------------

	private static void setMenu(String[] items) {
		menuItems = items;
		menuSelection = 0;
	}

	/**
	 * Rows are 11 px apart around the middle of the view, and the length is halved with integer
	 * division. With 6 lines the base is 10 + (104 - 24) = 90, so row 0 lands at 90 - 22 = 68.
	 */
	private static void drawInfo(Graphics g) {
		gameWorld.paintGame(g);

		if (infoPage == 1) {
			for (int i = 0; i < CMidlet.Info.length; i++) {
				CMidlet.drawStringImage(g, CMidlet.Info[i], 88, 10 + (104 - CMidlet.Info.length / 2 * 8) + ((i - 2) * 11), 3);
			}
		} else {
			for (int i = 0; i < CMidlet.Info1.length; i++) {
				CMidlet.drawStringImage(g, CMidlet.Info1[i], 88, 10 + (104 - CMidlet.Info1.length / 2 * 8) + ((i - 2) * 11), 3);
			}
		}

	}

	/**
	 * Menu rows start at y 80 and are 13 px apart; the selected row gets a frame and image 165 to
	 * its left.
	 */
	private static void drawMenu(Graphics g) {
		gameWorld.paintGame(g);
		gameWorld.updateClouds();
		GameLoop.paintClouds(g, false);
		for (int i = 0; i < menuItems.length; i++) {
			if (i == menuSelection) {
				g.setColor(4473472);
				g.drawRect(93, 80 + i * 13 - 2, 70, 12);

				g.drawImage(GameLoop.images[165], 87, 80 + i * 13, 10);
			}

			CMidlet.drawStringImage(g, menuItems[i], 98, 80 + i * 13, 20);
		}
	}

	/**
	 * Draws whichever title image is still loaded, the large one first; with both released it
	 * draws nothing.
	 */
	private static void drawSplash(Graphics g) {
		if (titleImage == null) {
			if (titleSmallImage != null) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(titleSmallImage, 88, 104, 3);
			}
		} else {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(titleImage, 88, 104, 3);
		}
	}

	/**
	 * Each score row is placed at 104 - 72 + (i - 1) * 14 + 30, so row 0 is at y 48 and row 7 at y
	 * 146.
	 */
	private static void drawHighScores(Graphics g) {
		GameLoop.paintBackground(g);
		gameWorld.updateClouds();
		CMidlet.drawStringImage(g, "ТАБЛИЦА РЕКОРДОВ", 88, 12, 3);

		for (int i = 0; i < scores.length; i++) {
			PopupText.drawText(g, 68, 104 - scores.length * 9 + (i - 1) * 14 + 30, Integer.toString(scores[i]));
		}
	}

	private static void loadImages() {
		try {
			titleImage = Image.createImage("/176/l");
			titleSmallImage = Image.createImage("/176/s");
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * serviceRepaints normally runs paint before returning; the loop then yields until frameDone
	 * is true, and a value left true from an earlier frame ends the wait at once.
	 */
	public final void repaintAndWait()
	{
		this.repaint();
		this.serviceRepaints();
		while (!frameDone)
		{
			Thread.yield();
		}
	}
	
	/**
	 * Keys are ignored on the splash. On screens 3 and 5 any key goes back to whichever menu was
	 * last opened.
	 */
	public final void keyPressed(int key) {
		if (screenState == 0) {
			return;
		}

		if (menuMode) {
			switch (screenState) {
			case 1:
			case 2:
			case 4:
				handleKeyPress(key);
				break;
			case 3:
			case 5:
				if (resumeMenuActive) {
					showResumeMenu();
				} else {
					showMainMenu();
				}
				this.repaintAndWait();
				break;
			}
			return;
		}
		// A soft key during gameState 1 opens the in-game menu. In any other state it is treated
		// as key 53, which sets bit 2048, and keyReleased clears that bit again.
		if (key == softKeyLeft || key == softKeyRight) {
			if (GameLoop.gameState == 1) {
				GameLoop.enterMenu();
				return;
			}
			key = KEY_NUM5;
		}

		updateKeyState(key, true);
	}

	/**
	 * Sets or clears the given bit, so clearing bit 2 in 2050 gives 2048.
	 */
	private static int updateBits(int value, int bit, boolean set) {
		if (!set) {
			value &= (0xFFFFFFFF ^ bit);
		} else {
			value |= bit;
		}
		return value;
	}

	/**
	 * Soft keys are checked first, then the device's game action, and only then raw number keys. A
	 * number key that the device maps to a game action therefore takes the action's bit, and right
	 * and 6, for example, share bit 8.
	 */
	private void updateKeyState(int key, boolean isPressed) {
		try {
			if (key == softKeyLeft) {
				keyState = updateBits(keyState, 4096, isPressed);
				return;
			}
			if (key == softKeyRight) {
				keyState = updateBits(keyState, 8192, isPressed);
				return;
			}
			int ga = this.getGameAction(key);
			switch (ga) {
			case FIRE:
				keyState = updateBits(keyState, 2048, isPressed);
				return;
			case UP:
				keyState = updateBits(keyState, 2, isPressed);
				return;
			case DOWN:
				keyState = updateBits(keyState, 32, isPressed);
				return;
			case RIGHT:
				keyState = updateBits(keyState, 8, isPressed);
				return;
			case LEFT:
				keyState = updateBits(keyState, 128, isPressed);
				return;
			}
			switch (key) {
			case KEY_NUM0:
				keyState = updateBits(keyState, 512, isPressed);
				return;
			case KEY_NUM1:
				keyState = updateBits(keyState, 1, isPressed);
				return;
			case KEY_NUM3:
				keyState = updateBits(keyState, 4, isPressed);
				return;
			case KEY_STAR:
				keyState = updateBits(keyState, 256, isPressed);
				return;
			case KEY_POUND:
				keyState = updateBits(keyState, 1024, isPressed);
				return;
			case KEY_NUM6:
				keyState = updateBits(keyState, 8, isPressed);
				return;
			case KEY_NUM4:
				keyState = updateBits(keyState, 128, isPressed);
				return;
			case KEY_NUM2:
				keyState = updateBits(keyState, 2, isPressed);
				return;
			case KEY_NUM8:
				keyState = updateBits(keyState, 32, isPressed);
				return;
			case KEY_NUM9:
				keyState = updateBits(keyState, 16, isPressed);
				return;
			case KEY_NUM7:
				keyState = updateBits(keyState, 64, isPressed);
				return;
			case KEY_NUM5:
				keyState = updateBits(keyState, 2048, isPressed);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the same soft-key-to-5 mapping as keyPressed so that the fire bit set by a soft key
	 * is cleared again.
	 */
	public final void keyReleased(int key) {
		try {
			if (key == softKeyLeft || key == softKeyRight) {
				key = KEY_NUM5;
			}
			updateKeyState(key, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys 5, 2 and 8 are forced to fire, up and down whatever the device maps them to.
	 */
	private void handleKeyPress(int key) {
		if (!menuMode) {
			return;
		}
		int gameAction = 0;

		if (key == KEY_NUM5) {
			gameAction = FIRE;
		} else {
			gameAction = getGameAction(key);
		}

		if (key == KEY_NUM8) {
			gameAction = DOWN;
		}

		if (key == KEY_NUM2) {
			gameAction = UP;
		}

		switch (gameAction) {
		case UP:
			Creature.timestamps[menuSelection] = System.currentTimeMillis();
			// Adding the length before subtracting keeps the result non-negative, so with 6 items
			// row 0 wraps to row 5.
			menuSelection = (menuSelection + menuItems.length - 1) % menuItems.length;
			this.repaintAndWait();
			return;
		case DOWN:
			// On the info screen, down turns to page 2 and leaves the menu selection alone.
			if (screenState == 4) {
				infoPage = 2;
				this.repaintAndWait();
				return;
			}
			Creature.timestamps[menuSelection] = System.currentTimeMillis();
			menuSelection = (menuSelection + 1) % menuItems.length;
			this.repaintAndWait();
			return;
		case FIRE:
			if (screenState == 4 && infoPage == 1) {
				infoPage = 2;
				this.repaintAndWait();
				return;
			} else if (screenState == 4) {
				if (resumeMenuActive) {
					showResumeMenu();
				} else {
					showMainMenu();
				}
				menuSelection = 0;
				this.repaintAndWait();
				return;
			}

			// Labels are compared by reference. This matches because menuItems holds the very
			// String objects of the CMidlet arrays, or the same literals that updateSoundLabel and
			// the constructor store.
			if (menuItems[menuSelection] == CMidlet.MenuMain[0]) {
				System.gc();
				GameLoop.levelNumber = 1;
				GameLoop.introStep = 0;
				GameLoop.trainingsLeft = 1;
				// Starting a new game resets level, intro and training counters before the player
				// stats.
				GameLoop.player.resetStats();
				// The canvas stops drawing the menus before startMenu unloads their images.
				menuMode = false;
				gameWorld.startMenu(6);
			} else if (menuItems[menuSelection] == "ЗВУК ВКЛЮЧЕН") {
				// Toggling sound rewrites the settings record, because the flag is stored together
				// with the scores.
				disableSound();
				updateSoundLabel();
				this.repaintAndWait();
				return;
			} else if (menuItems[menuSelection] == "ЗВУК ВЫКЛЮЧЕН") {
				enableSound();
				updateSoundLabel();
				this.repaintAndWait();
				return;
			} else {
				if (menuItems[menuSelection] == CMidlet.MenuMain[2]) {
					screenState = 5;
					infoPage = 1;
					this.repaintAndWait();
				}
				if (menuItems[menuSelection] == CMidlet.MenuMain[3]) {
					screenState = 3;
					needsClear = true;
					this.repaintAndWait();
				}
				if (menuItems[menuSelection] == CMidlet.MenuMain[4]) {
					infoPage = 1;
					screenState = 4;
					needsClear = true;
					this.repaintAndWait();
				}
				if (menuItems[menuSelection] == CMidlet.MenuMainResume[0]) {
					
					// Returns at once, since resumeGame has already left menu mode.
					resumeGame();
					
					return;
					
				}
				if (menuItems[menuSelection] == CMidlet.MenuMain[5]) {
					CMidlet.StopMusic();
					CMidlet.Instance.destroyApp(false);
					CMidlet.Instance.notifyDestroyed();

				}
			}
		}
	}

	/**
	 * Reloads saved progress before handing control to the world, so the latest saved record is
	 * used even if it changed since the splash.
	 */
	private void resumeGame() {
		System.gc();
		
		loadProgress();

		menuMode = false;
		gameWorld.startMenu(1);
	}

	/**
	 * Marks the resume menu active, so leaving the info, scores or goals screens returns here.
	 */
	public final void showResumeMenu() {
		lastActionTime = System.currentTimeMillis();
		resumeMenuActive = true;
		setMenu(CMidlet.MenuMainResume);
		screenState = 2;
	}

	private static void enableSound() {
		soundOn = true;
		CMidlet.ReplayMusic();
		saveScores();
	}

	private static void disableSound() {
		CMidlet.StopMusic();
		soundOn = false;
		saveScores();
	}

	/**
	 * Writes into the current entry of the shared CMidlet array, so the new label persists when
	 * that menu is shown again.
	 */
	private static void updateSoundLabel() {
		if (soundOn) {
			menuItems[menuSelection] = "ЗВУК ВКЛЮЧЕН";
		} else {
			menuItems[menuSelection] = "ЗВУК ВЫКЛЮЧЕН";
		}
	}

	/**
	 * Draws the goal lines at fixed positions in a 156 px wide column.
	 */
	private static void drawGoals(Graphics g) {
		GameLoop.paintBackground(g);
		gameWorld.updateClouds();
		TextRenderer.drawWrapped(g, "Цели:", 10, 10, 156, 20, 101);
		TextRenderer.drawWrapped(g, "1) Убивай всех! Разгоняйся и врезайся в противников!", 10, 20, 156, 20, 101);
		TextRenderer.drawWrapped(g, "2) Собирай апгрейды для увеличения своей силы, скорости...", 10, 50, 156, 20, 101);
		TextRenderer.drawWrapped(g, "3) Следи за уровнем усталости своего бойца и вовремя отдыхай", 10, 84, 156, 20, 101);
		TextRenderer.drawWrapped(g, "4) Проходи тренировки в спортзале, увеличивая скорость, силу или выносливость своего бойца!", 10, 110, 156, 20, 101);
		TextRenderer.drawWrapped(g, "5) Используй тактические возможности местности (бензопилы,электричество, огонь) для своей победы!", 10, 150, 156, 20, 101);
	}
	
	
	/**
	 * Probes for two vendor-specific classes to pick fixed codes. Otherwise it checks the names of
	 * keys 21 and -6, then scans codes -127 to 126 for names containing "SOFT", and a "1" or "2"
	 * in the name decides the side. A key-name exception during the scan fills any side still at 0
	 * with -6 or -7.
	 */
	private void detectSoftKeys() {
		softKeyLeft = 0;
		softKeyRight = 0;
		try {
			Class.forName("com.siemens.mp.game.Light");
			softKeyLeft = -1;
			softKeyRight = -4;
			return;
		} catch (ClassNotFoundException notSiemens) {
			try {
				Class.forName("com.motorola.phonebook.PhoneBookRecord");
				if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
					softKeyLeft = -21;
					softKeyRight = -22;
				} else {
					softKeyLeft = 21;
					softKeyRight = 22;
				}
				return;
			} catch (ClassNotFoundException notMotorola) {
				try {
					if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
						softKeyLeft = 21;
						softKeyRight = 22;
					}
					if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
						softKeyLeft = -6;
						softKeyRight = -7;
					}
				} catch (Exception ignored) {
				}
				for (int i = -127; i < 127; i++) {
					try {
						if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
							if (getKeyName(i).indexOf("1") >= 0) {
								softKeyLeft = i;
							}
							if (getKeyName(i).indexOf("2") >= 0) {
								softKeyRight = i;
							}
						}
					} catch (Exception e) {
						if (softKeyLeft == 0) {
							softKeyLeft = -6;
						}
						if (softKeyRight == 0) {
							softKeyRight = -7;
						}
					}
				}
				return;
			}
		}
	}
	
	
}
