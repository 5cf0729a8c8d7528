/*
 * These tests walk the game menus drawn by GameLoop, from new game through the look and points
 * screens to statistics and trainings. They drive the menus with GameDriver's key presses and
 * check the player's levels and points after each choice. A shared train helper plays a training
 * round and returns to the game menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * New game, points, statistics and trainings: the game menus GameLoop draws.
 */
public class GameMenuTest {

	@BeforeClass
	public static void startGame() {
		GameDriver.start();
	}

	@Test
	public void newGameGoesThroughTheLookAndThePointsToTheGameMenu() {
		GameDriver.toMidletMenu();
		GameDriver.selectMidletItem(CMidlet.MenuMain[0]);
		// Screen 6 is the look menu, which new game opens at level 1 with one training.
		GameDriver.awaitGameMenu(6);
		assertEquals(1, GameLoop.levelNumber);
		assertEquals(1, GameLoop.trainingsLeft);
		int hair = GameLoop.player.hairStyle;
		GameDriver.selectGameItem(GameLoop.menuCustom[0]);
		assertTrue(GameLoop.player.hairStyle != hair);

		// The fourth item moves on to screen 2, where the player's score holds the three starting
		// points.
		GameDriver.selectGameItem(GameLoop.menuCustom[3]);
		GameDriver.awaitGameMenu(2);
		assertEquals(3, GameLoop.player.score);
		// Key 5 picks the first row: rate goes from 1 to 2 and the points go from 3 to 2.
		GameDriver.press(GameDriver.KEY_5);
		assertEquals(2, GameLoop.player.rateLevel);
		assertEquals(2, GameLoop.player.score);
		// Two points on the third row raise health from 1 to 3, and spending the last one leads on
		// to screen 1.
		GameDriver.selectGameItem(GameLoop.menuPoints[2]);
		GameDriver.selectGameItem(GameLoop.menuPoints[2]);
		assertEquals(3, GameLoop.player.healthLevel);
		GameDriver.awaitGameMenu(1);
		assertSame(GameLoop.menuMain, GameLoop.menuItems);
	}

	@Test
	public void aPointSpentInTheStatisticsRaisesItsRow() {
		GameDriver.newGame();
		// a point left over, as after a fight: opening the statistics spends none of it
		GameLoop.player.score = 1;
		int rate = GameLoop.player.rateLevel;
		int force = GameLoop.player.forceLevel;
		GameDriver.selectGameItem(GameLoop.menuMain[4]);
		GameDriver.awaitGameMenu(3);
		GameDriver.selectGameItem(GameLoop.menuStats[1]);
		assertEquals(force + 1, GameLoop.player.forceLevel);
		assertEquals(rate, GameLoop.player.rateLevel);
		GameDriver.awaitGameMenu(1);
	}

	/** Plays a training round: presses of the expected keys until the goal or the given count. */
	private static void train(int item, int[] keys, int presses) {
		GameDriver.newGame();
		GameDriver.selectGameItem(GameLoop.menuMain[item]);
		// Starting a training enters gameState 3 and uses up the single training.
		assertEquals(3, GameLoop.gameState);
		assertEquals(0, GameLoop.trainingsLeft);
		// The wait lasts until 3100 ms after trainingStart, when the training text has been shown.
		for (GameDriver.Deadline d = new GameDriver.Deadline("the training text", 10); System.currentTimeMillis()
				- GameLoop.trainingStart <= 3100; d.tick()) {
		}
		// a soft key out of a fight counts as 5, and its release lets it go
		GameDriver.press(GameCanvas.softKeyLeft);
		assertTrue(GameLoop.trainingActive);
		assertEquals(0, GameCanvas.keyState);
		for (int i = 0; i < presses && !GameLoop.trainingDone; i++) {
			GameDriver.press(keys[i % keys.length]);
		}
		for (GameDriver.Deadline d = new GameDriver.Deadline("the end of the round", 15); !GameLoop.trainingDone; d.tick()) {
		}
		// After waiting 2100 ms, key 1 leaves the finished round.
		GameDriver.pause(2100);
		GameDriver.press(GameDriver.KEY_1);
		GameDriver.awaitGameMenu(1);
	}

	@Test
	public void eachPassedTrainingRaisesItsOwnSkill() {
		train(1, new int[] { GameDriver.KEY_8, GameDriver.KEY_2 }, 100);
		// newGame spends the three starting points on strength: rate level 4
		assertTrue(GameLoop.trainingPassed);
		// Passing the rate training raises the rate level from 4 to 5.
		assertEquals(5, GameLoop.player.rateLevel);
		assertEquals(1, GameLoop.player.forceLevel);

		train(2, new int[] { GameDriver.KEY_5 }, 100);
		assertEquals(2, GameLoop.player.forceLevel);
		assertEquals(4, GameLoop.player.rateLevel);

		train(3, new int[] { GameDriver.KEY_4, GameDriver.KEY_6 }, 100);
		assertEquals(2, GameLoop.player.healthLevel);
		assertEquals(4, GameLoop.player.rateLevel);
	}

	@Test
	public void aMissedTrainingRaisesNothingAndKeysOutOfTurnDoNotCount() {
		train(1, new int[] { GameDriver.KEY_8, GameDriver.KEY_8 }, 40);
		// Repeating key 8 counts only the first press, so the round ends with one press and is not
		// passed.
		assertEquals(1, GameLoop.trainingPresses);
		assertEquals(false, GameLoop.trainingPassed);
		assertEquals(4, GameLoop.player.rateLevel);
	}
}
