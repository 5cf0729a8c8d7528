import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A powerup lying in the level. Kind 1..5; once taken it comes back after a while.
 */
public final class Pickup {

	// images of kinds 1..5 as they lie, the HUD icons of powerups 0..4 (kind 3 heals at once and
	// has none), and the effect on a fighter
	private static final int[] KIND_IMAGES = { 14, 15, 16, 17, 19 };
	private static final int[] ICON_IMAGES = { 31, 32, 0, 33, 34 };
	private static final int IMG_EFFECT = 22;

	public int kind;
	public int x;
	public int y;
	public int readyFrame;
	private int bob;

	public void setup(int kind, int x, int y) {
		this.kind = kind;
		this.x = x;
		this.y = y;
		readyFrame = 0;
	}

	public void update() {
		bob = (int) (System.currentTimeMillis() / 200L % 4L);
	}

	public void draw(Graphics g) {
		if (GameLoop.frameCount <= readyFrame) {
			return;
		}
		GameLoop.drawImageAt(g, GameLoop.images[KIND_IMAGES[kind - 1]], x - GameLoop.camX, y - GameLoop.camY - bob, 20);
	}

	/**
	 * Hidden for 300 frames, 15 s at 20 frames a second.
	 */
	public void collect() {
		readyFrame = GameLoop.frameCount + 300;
	}

	public static int duration() {
		return 10000;
	}

	public static Image iconFor(int i) {
		return GameLoop.images[ICON_IMAGES[i]];
	}

	public static void draw(Graphics g, Player fighter, int i) {
		GameLoop.drawImageAt(g, GameLoop.images[IMG_EFFECT], fighter.posX + fighter.baseOffsetX - GameLoop.camX,
				fighter.posY + Player.spriteHeight - i * 4 - GameLoop.camY, 36);
	}
}
