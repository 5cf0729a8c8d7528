import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A line of text in the game. Type 1 is a fixed label drawn right-aligned at its point (the HUD
 * score); type 2 is a "+N" that rises and finishes after about a second.
 */
public final class PopupText {

	private static Font font;

	public String text;
	public boolean finished;
	private int type;
	private int x;
	private int y;
	private long startTime;

	public static void init() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}

	public static void drawText(Graphics g, int x, int y, String text) {
		g.setFont(font);
		g.setColor(16777215);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void show(int type, int x, int y, String text) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.text = text;
		finished = false;
		startTime = System.currentTimeMillis();
	}

	public void update() {
		if (type == 2) {
			y--;
			if (System.currentTimeMillis() - startTime > 1000L) {
				finished = true;
			}
		}
	}

	public void draw(Graphics g, int dx, int dy) {
		if (finished) {
			return;
		}
		g.setFont(font);
		g.setColor(16777215);
		if (type == 1) {
			g.drawString(text, x + dx, y + dy, Graphics.TOP | Graphics.RIGHT);
		} else {
			g.drawString(text, x + dx, y + dy, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
