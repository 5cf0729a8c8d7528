import javax.microedition.lcdui.Graphics;

/**
 * An opponent: a fighter of its own, steered by the same fields that input sets for the player.
 */
public final class Enemy {

	public static Platform[] blocks = new Platform[0];
	public static int count;

	public Player fighter;

	public Enemy() {
		fighter = new Player();
		fighter.randomizeAppearance();
	}

	/**
	 * Spreads level over rate, force and health, each at least 1: 7 gives 2, 2 and 3.
	 */
	public void setLevel(int level) {
		fighter.rateLevel = Math.max(1, level / 3);
		fighter.forceLevel = Math.max(1, (level + 1) / 3);
		fighter.healthLevel = Math.max(1, (level + 2) / 3);
		fighter.resetState();
	}

	/**
	 * In normal play it runs at the player on the same platform, jumps toward a player standing
	 * higher and stomps when falling onto the player.
	 */
	public void update() {
		Player target = GameLoop.player;
		if (GameLoop.gameState == 1 && !fighter.dead) {
			boolean toLeft = target.posX < fighter.posX;
			boolean chase = fighter.platform == target.platform;
			if (target.state == 1 && target.posY < fighter.posY - 40 && fighter.state == 1) {
				chase = true;
				if (CMidlet.abs(target.posX - fighter.posX) < 150) {
					fighter.direction = toLeft ? 1 : 2;
					fighter.launchAway();
				}
			}
			fighter.leftPressed = chase && toLeft;
			fighter.rightPressed = chase && !toLeft;
			fighter.attacking = fighter.state == 3 && fighter.posY < target.posY
					&& CMidlet.abs(target.posX - fighter.posX) < Player.spriteWidth;
		}
		fighter.update();
	}

	/**
	 * Tutorial scenes: the foe holds no key.
	 */
	public void updateScripted() {
		fighter.leftPressed = false;
		fighter.rightPressed = false;
		fighter.attacking = false;
	}

	public void draw(Graphics g, int dx, int dy) {
		fighter.draw(g, fighter.posX + dx, fighter.posY + dy);
	}

	/**
	 * One platform for each run of cover cells (code 50) in a map row.
	 */
	public static void attachGame(GameLoop game) {
		blocks = new Platform[GameLoop.mapWidth * GameLoop.mapHeight];
		count = 0;
		for (int row = 0; row < GameLoop.mapHeight; row++) {
			for (int col = 0; col < GameLoop.mapWidth; col++) {
				if (GameLoop.tileCover[row * GameLoop.mapWidth + col] != 50) {
					continue;
				}
				if (col > 0 && GameLoop.tileCover[row * GameLoop.mapWidth + col - 1] == 50) {
					blocks[count - 1].span++;
					continue;
				}
				blocks[count] = new Platform();
				blocks[count].row = row;
				blocks[count].column = col;
				blocks[count].span = 1;
				count++;
			}
		}
	}
}
