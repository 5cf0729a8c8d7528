import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scripted scenes before levels 1, 2 and 3 end by themselves and lead into their level.
 */
public class TutorialTest {

	@BeforeClass
	public static void startGame() {
		GameDriver.start();
	}

	/** "Начать бой" with a saved game's level and scene step; returns whether the scene shook the screen. */
	private static boolean playScene(int level, int introStep, int scene) {
		GameDriver.newGame();
		GameLoop.levelNumber = level;
		GameLoop.introStep = introStep;
		GameDriver.selectGameItem(GameLoop.menuMain[0]);
		for (GameDriver.Deadline d = new GameDriver.Deadline("scene " + scene, 10); GameLoop.gameState != 5
				|| GameLoop.levelNumber != scene; d.tick()) {
		}
		boolean shaken = false;
		for (GameDriver.Deadline d = new GameDriver.Deadline("the end of scene " + scene, 20); GameLoop.gameState == 5; d.tick()) {
			shaken |= GameLoop.lastHitTime > 0;
		}
		GameDriver.awaitFight();
		assertEquals(level, GameLoop.levelNumber);
		return shaken;
	}

	@Test
	public void scene100PlaysBeforeLevel1() {
		playScene(1, 0, 100);
		assertEquals(100, GameLoop.introStep);
		assertEquals(GameLoop.spawnCount - 1, GameLoop.enemyCount);
	}

	@Test
	public void scene101PlaysBeforeLevel2() {
		playScene(2, 100, 101);
		assertEquals(101, GameLoop.introStep);
	}

	@Test
	public void scene102EndsWithAnEarthquakeBeforeLevel3() {
		assertTrue(playScene(3, 101, 102));
		assertEquals(102, GameLoop.introStep);
	}
}
