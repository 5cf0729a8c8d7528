/*
 * Each test starts a new game through GameDriver and begins a fight at a chosen level. It moves
 * fighters by setting their fields directly, then polls GameLoop's static state with a Deadline
 * until the expected change comes or time runs out. All the tests share one emulator and one game
 * state, so each one starts from GameDriver.fight rather than from whatever the last test left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A fight: opponents, pickups, hazards, the earthquake, winning, losing and the pause menu.
 */
public class FightTest {

	// a fighter standing on the floor (map row 4) of the play levels
	private static final int FLOOR_Y = 370;

	@BeforeClass
	public static void startGame() {
		// Only the first call in the JVM boots the MIDlet; the other test classes' calls return at
		// once.
		GameDriver.start();
	}

	/**
	 * Zeroing velocityY and setting lastY with posY makes the fighter start from rest at the new
	 * point.
	 */
	private static void place(Player fighter, int x, int y) {
		fighter.posX = x;
		fighter.posY = y;
		fighter.velocityY = 0;
		fighter.lastY = y;
	}

	@Test
	public void aLevelLoadsWithItsOpponentsEachInItsOwnLookAndItsPickups() {
		GameDriver.fight(3);
		assertEquals(4, GameLoop.spawnCount);
		assertEquals(3, GameLoop.enemyCount);
		assertEquals(2, GameLoop.pickupCount);
		assertEquals(1, GameLoop.hazardCount);
		assertEquals(1, GameLoop.flyerCount);
		assertEquals(1, GameLoop.debrisCount);
		// Each opponent is compared with the next one, and the third with the player, so only
		// neighbouring pairs must differ in hair, hat or boots.
		for (int i = 0; i < 3; i++) {
			Player first = GameLoop.enemies[i].fighter;
			Player second = i == 2 ? GameLoop.player : GameLoop.enemies[i + 1].fighter;
			assertFalse(first.hairStyle == second.hairStyle && first.hatStyle == second.hatStyle
					&& first.bootStyle == second.bootStyle);
		}
		// This needs at least one run of cover cells on the level's map.
		assertTrue(Enemy.count > 0);
	}

	@Test
	public void anOpponentRunsAtAPlayerStandingStill() {
		GameDriver.fight(1);
		Player enemy = GameLoop.enemies[0].fighter;
		place(enemy, 30, FLOOR_Y);
		place(GameLoop.player, 450, FLOOR_Y);
		int health = GameLoop.player.health;
		for (GameDriver.Deadline d = new GameDriver.Deadline("the opponent's crash", 10); GameLoop.player.health == health; d.tick()) {
		}
		// The opponent starts at 30 and the player at 450, so passing 300 shows that it ran toward
		// the player.
		assertTrue(enemy.posX > 300);
	}

	@Test
	public void runningIntoAnOpponentFastHurtsIt() {
		GameDriver.fight(1);
		Player enemy = GameLoop.enemies[0].fighter;
		place(enemy, 30, FLOOR_Y);
		place(GameLoop.player, 450, FLOOR_Y);
		int health = enemy.health;
		// Key 4 runs left at the opponent; releasing it afterwards keeps the run from carrying
		// into later tests.
		CMidlet.Menu.keyPressed(GameDriver.KEY_4);
		for (GameDriver.Deadline d = new GameDriver.Deadline("the crash", 10); enemy.health == health; d.tick()) {
		}
		CMidlet.Menu.keyReleased(GameDriver.KEY_4);
	}

	@Test
	public void aPickupTakenGivesTenPointsAndItsPowerup() {
		GameDriver.fight(3);
		// no force powerup: the force is the fighter's level's alone
		assertEquals(64000 + 4000 * GameLoop.player.forceLevel, GameLoop.player.force);
		Pickup pickup = GameLoop.pickups[0];
		int score = GameLoop.player.score;
		// This puts the sprite's centre 10 right of and 10 below the pickup's point.
		place(GameLoop.player, pickup.x + 10 - Player.spriteWidth / 2, pickup.y + 10 - Player.spriteHeight / 2);
		// collect() moves readyFrame 300 frames past the current frame, which ends the loop.
		for (GameDriver.Deadline d = new GameDriver.Deadline("the pickup", 5); pickup.readyFrame <= GameLoop.frameCount; d.tick()) {
		}
		assertEquals(score + 10, GameLoop.player.score);
		assertEquals("" + (score + 10), GameLoop.hudLabel.text);
		// the first pickup of level 3 is kind 4: its powerup keeps the trap (a flyer) from stunning
		assertEquals(4, pickup.kind);
		assertTrue(GameLoop.player.powerupEnds[3] > System.currentTimeMillis());
		// Kind 4 maps to powerup slot 3, whose flag is bit 8.
		assertEquals(8, GameLoop.player.powerupFlags & 8);
		for (int i = 0; i < GameLoop.enemyCount; i++) {
			// With the opponents moved to x 800, none can touch the player during the ten frames
			// and change stunTime.
			place(GameLoop.enemies[i].fighter, 800, FLOOR_Y);
		}
		long stun = GameLoop.player.stunTime;
		place(GameLoop.player, GameLoop.flyers[0].x - Player.spriteWidth / 2 - GameLoop.player.baseOffsetX, FLOOR_Y);
		int frame = GameLoop.frameCount;
		for (GameDriver.Deadline d = new GameDriver.Deadline("ten frames in the trap", 5); GameLoop.frameCount < frame + 10; d.tick()) {
		}
		assertEquals(stun, GameLoop.player.stunTime);
	}

	@Test
	public void aFighterOnFireLosesHealth() {
		GameDriver.fight(1);
		Creature fire = GameLoop.hazards[0];
		place(GameLoop.enemies[0].fighter, 30, 121);
		place(GameLoop.player, fire.x - Player.spriteWidth / 2 - GameLoop.player.baseOffsetX, FLOOR_Y);
		for (GameDriver.Deadline d = new GameDriver.Deadline("the fire", 5); GameLoop.player.lastHazardTime == 0; d.tick()) {
		}
		assertTrue(GameLoop.player.health < GameLoop.player.maxHealth);
	}

	@Test
	public void aFallOfMoreThan150WithStompHeldShakesTheScreenAndHurtsStandingFighters() {
		GameDriver.fight(1);
		Player enemy = GameLoop.enemies[0].fighter;
		place(enemy, 760, FLOOR_Y);
		// high over map column 0, where nothing but the floor lies below
		place(GameLoop.player, 20, 121);
		CMidlet.Menu.keyPressed(GameDriver.KEY_8);
		// lastHitTime stays 0 until the earthquake starts.
		for (GameDriver.Deadline d = new GameDriver.Deadline("the earthquake", 10); GameLoop.lastHitTime == 0; d.tick()) {
		}
		CMidlet.Menu.keyReleased(GameDriver.KEY_8);
		int health = enemy.health;
		GameDriver.pause(1000);
		assertTrue(enemy.health < health);
	}

	private static int savedLevel() throws Exception {
		// Record 1 of NYBSData starts with the level as an int.
		RecordStore store = RecordStore.openRecordStore("NYBSData", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		return in.readInt();
	}

	@Test
	public void aWonLevelAdvancesAndALostOneIsPlayedAgain() throws Exception {
		GameDriver.fight(1);
		int trainings = GameLoop.trainingsLeft;
		Player enemy = GameLoop.enemies[0].fighter;
		// Hits of 5 repeat until the opponent is dead, so the test does not depend on its health.
		while (!enemy.dead) {
			enemy.applyHitEffect(5, 0, null);
		}
		GameDriver.awaitGameMenu(1);
		assertEquals(2, GameLoop.levelNumber);
		assertEquals(trainings + 1, GameLoop.trainingsLeft);
		assertEquals(2, savedLevel());

		GameDriver.selectGameItem(GameLoop.menuMain[0]);
		GameDriver.awaitFight();
		// Losing at level 2 leaves both the level and the trainings as the win set them.
		while (!GameLoop.player.dead) {
			GameLoop.player.applyHitEffect(5, 0, null);
		}
		GameDriver.awaitGameMenu(1);
		assertEquals(2, GameLoop.levelNumber);
		assertEquals(trainings + 1, GameLoop.trainingsLeft);
	}

	@Test
	public void thePauseMenuContinuesRestartsAndFinishes() {
		GameDriver.fight(1);
		GameDriver.press(GameDriver.KEY_POUND);
		assertEquals(4, GameLoop.gameState);
		// The pause menu's first item continues the fight, which puts gameState back to 1.
		GameDriver.selectGameItem(GameLoop.menuRestart[0]);
		assertEquals(1, GameLoop.gameState);

		long start = GameLoop.levelStart;
		GameDriver.press(GameDriver.KEY_POUND);
		GameDriver.selectGameItem(GameLoop.menuRestart[1]);
		GameDriver.awaitFight();
		assertTrue(GameLoop.levelStart > start);
		// each level is started by the one game loop, not by a run() inside the last one
		int runs = 0;
		// Every thread's stack is searched for GameLoop.run, and more than one frame of it would
		// mean a nested loop.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement call : stack) {
				if (call.getClassName().equals("GameLoop") && call.getMethodName().equals("run")) {
					runs++;
				}
			}
		}
		assertEquals(1, runs);

		GameDriver.press(GameDriver.KEY_POUND);
		GameDriver.selectGameItem(GameLoop.menuRestart[2]);
		GameDriver.awaitGameMenu(1);
	}
}
