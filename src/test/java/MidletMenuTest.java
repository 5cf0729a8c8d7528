/*
 * These tests drive the MIDlet's own menus, drawn by GameCanvas, and check the screen states and
 * the saved settings. Each test first returns to the MIDlet menu with toMidletMenu, or starts a
 * new game or fight, because every test shares one running emulator. The soft keys are not used;
 * keys 2, 4, 5 and 8 move through the screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus GameCanvas draws before and between games, through the real MIDlet.
 */
public class MidletMenuTest {

	@BeforeClass
	public static void startGame() {
		GameDriver.start();
	}

	@Test
	public void splashEndsInTheMainMenuWithoutErrors() {
		GameDriver.toMidletMenu();
		assertEquals(1, GameCanvas.screenState);
		// assertSame is used because GameCanvas compares the labels by reference.
		assertSame(CMidlet.MenuMain, GameCanvas.menuItems);
		assertEquals(6, GameCanvas.menuItems.length);
		String printed;
		synchronized (GameDriver.errors) {
			printed = GameDriver.errors.toString();
		}
		// The machine has no audio device; the game catches that and prints it, nothing else.
		for (String line : printed.split("\n")) {
			if (line.indexOf("Exception") >= 0 && !line.startsWith("\t") && !line.startsWith("Caused by")) {
				assertTrue(line, line.indexOf("javax.sound") >= 0 || line.indexOf("MediaException") >= 0);
			}
		}
	}

	/**
	 * The sound flag in record 1 of NYBSSet follows eight ints, which is 32 bytes.
	 */
	private static boolean savedSoundSetting() throws Exception {
		RecordStore store = RecordStore.openRecordStore("NYBSSet", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		in.skipBytes(8 * 4);
		return in.readBoolean();
	}

	@Test
	public void soundLabelTurnsTheSoundOffAndOnAndIsSaved() throws Exception {
		GameDriver.toMidletMenu();
		// A string literal is the same interned object as an equal constant, which the reference
		// check in selectMidletItem relies on.
		GameDriver.selectMidletItem("ЗВУК ВКЛЮЧЕН");
		assertFalse(GameCanvas.soundOn);
		assertEquals("ЗВУК ВЫКЛЮЧЕН", GameCanvas.menuItems[GameCanvas.menuSelection]);
		assertFalse(savedSoundSetting());

		GameDriver.selectMidletItem("ЗВУК ВЫКЛЮЧЕН");
		assertTrue(GameCanvas.soundOn);
		assertEquals("ЗВУК ВКЛЮЧЕН", GameCanvas.menuItems[GameCanvas.menuSelection]);
		assertTrue(savedSoundSetting());
	}

	@Test
	public void goalsAndHighScoresShowAndAnyKeyGoesBack() {
		GameDriver.toMidletMenu();
		GameDriver.selectMidletItem(CMidlet.MenuMain[2]);
		// Goals is screen 5, and key 4 goes back to screen 1.
		assertEquals(5, GameCanvas.screenState);
		CMidlet.Menu.keyPressed(GameDriver.KEY_4);
		assertEquals(1, GameCanvas.screenState);

		GameDriver.selectMidletItem(CMidlet.MenuMain[3]);
		// High scores is screen 3; the test expects its first and eighth rows to equal
		// defaultScores.
		assertEquals(3, GameCanvas.screenState);
		assertEquals(GameCanvas.defaultScores[0], GameCanvas.scores[0]);
		assertEquals(GameCanvas.defaultScores[7], GameCanvas.scores[7]);
		CMidlet.Menu.keyPressed(GameDriver.KEY_2);
		assertEquals(1, GameCanvas.screenState);
	}

	@Test
	public void helpTurnsToItsSecondPageAndGoesBack() {
		GameDriver.toMidletMenu();
		GameDriver.selectMidletItem(CMidlet.MenuMain[4]);
		// Help opens on screen 4 at page 1; key 8 turns to page 2, and key 5 returns to the menu.
		assertEquals(4, GameCanvas.screenState);
		assertEquals(1, GameCanvas.infoPage);
		CMidlet.Menu.keyPressed(GameDriver.KEY_8);
		assertEquals(2, GameCanvas.infoPage);
		CMidlet.Menu.keyPressed(GameDriver.KEY_5);
		assertEquals(1, GameCanvas.screenState);
	}

	@Test
	public void backInTheGameMenuSavesAndTheResumeMenuLoadsTheSave() {
		GameDriver.newGame();
		GameLoop.levelNumber = 4;
		GameLoop.trainingsLeft = 2;
		// Back saves level 4 and two trainings and shows the resume menu as screen 2.
		GameDriver.selectGameItem(GameLoop.menuMain[5]);
		for (GameDriver.Deadline d = new GameDriver.Deadline("the resume menu", 20); !GameDriver.inMidletMenu(); d.tick()) {
		}
		assertEquals(2, GameCanvas.screenState);
		assertSame(CMidlet.MenuMainResume, GameCanvas.menuItems);

		// The values are overwritten so that only loading the save can bring back 4, 2 and rate 4,
		// the rate coming from newGame's three points.
		GameLoop.levelNumber = 1;
		GameLoop.trainingsLeft = 0;
		GameLoop.player.rateLevel = 1;
		GameDriver.selectMidletItem(CMidlet.MenuMainResume[0]);
		GameDriver.awaitGameMenu(1);
		assertEquals(4, GameLoop.levelNumber);
		assertEquals(2, GameLoop.trainingsLeft);
		assertEquals(4, GameLoop.player.rateLevel);
	}

	@Test
	public void winningLevelElevenPutsTheScoreInTheTableAndShowsTheMainMenu() {
		GameDriver.fight(11);
		GameLoop.player.score = 20000;
		for (int i = 0; i < GameLoop.enemyCount; i++) {
			while (!GameLoop.enemies[i].fighter.dead) {
				GameLoop.enemies[i].fighter.applyHitEffect(5, 0, null);
			}
		}
		for (GameDriver.Deadline d = new GameDriver.Deadline("the end of the game", 20); !GameDriver.inMidletMenu(); d.tick()) {
		}
		// Winning level 11 moves the level to 12 and ends the game in the MIDlet menu.
		assertEquals(12, GameLoop.levelNumber);
		assertEquals(1, GameCanvas.screenState);
		assertSame(CMidlet.MenuMain, GameCanvas.menuItems);
		// the score the game put into the table: the player's when the level ended
		assertEquals(GameLoop.player.score, GameCanvas.scores[0]);
		// The new score takes the top row, and the old top default moves down to the second.
		assertEquals(GameCanvas.defaultScores[0], GameCanvas.scores[1]);
	}
}
