import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It owns the canvas, the menu texts, the shared random numbers, the
 * image packs and the sound.
 */
public final class CMidlet extends MIDlet {

	public static CMidlet Instance;
	public static GameCanvas Menu;
	public static boolean isLoading;

	public static String[] MenuMain = { "НОВАЯ ИГРА", "ЗВУК ВКЛЮЧЕН", "ЦЕЛИ", "РЕКОРДЫ", "ПОМОЩЬ", "ВЫХОД" };
	// The same String objects as MenuMain, since GameCanvas compares the labels by reference.
	public static String[] MenuMainResume = { "ПРОДОЛЖИТЬ", MenuMain[0], MenuMain[1], MenuMain[2], MenuMain[3],
			MenuMain[4], MenuMain[5] };

	public static String[] Info = { "КЛАВИШИ:", "2 - ПРЫЖОК", "1/3 - ПРЫЖОК ВЛЕВО/ВПРАВО",
			"4/6 - БЕГ ВЛЕВО/ВПРАВО", "8 - УДАР В ПАДЕНИИ", "# - ПАУЗА" };
	public static String[] Info1 = { "РАЗГОНЯЙСЯ И ВРЕЗАЙСЯ", "В ПРОТИВНИКОВ: ЧЕМ", "БЫСТРЕЕ, ТЕМ БОЛЬНЕЕ.",
			"ТРЕНИРУЙСЯ МЕЖДУ БОЯМИ", "И ПРОЙДИ 11 УРОВНЕЙ." };

	private static final Random random = new Random();
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static javax.microedition.media.Player music;

	public void startApp() {
		if (Menu == null) {
			Instance = this;
			Menu = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(Menu);
	}

	public void pauseApp() {
		GameLoop.running = false;
		Menu.showResumeMenu();
		GameCanvas.menuMode = true;
	}

	public void destroyApp(boolean unconditional) {
		StopMusic();
	}

	/**
	 * Graphics.drawString refuses VCENTER, so a vertically centred anchor becomes TOP with y moved
	 * up by half the font height.
	 */
	public static void drawStringImage(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = anchor - Graphics.VCENTER + Graphics.TOP;
			y -= font.getHeight() / 2;
		}
		g.setColor(16777215);
		g.drawString(text, x, y, anchor);
	}

	public static int nextInt() {
		return random.nextInt() >>> 1;
	}

	public static int abs(int value) {
		return value < 0 ? -value : value;
	}

	/**
	 * Each entry of the pack is an int length and that many bytes of PNG; length 0 is no image.
	 * Wanted entries are created once and kept, unwanted ones are dropped.
	 */
	public static void loadImageRes(Image[] images, boolean[] wanted, String name, boolean showProgress)
			throws Exception {
		if (showProgress) {
			isLoading = true;
			GameLoop.loadTotal = 0;
			GameLoop.loadCount = 0;
			for (int i = 0; i < images.length; i++) {
				if (wanted[i] && images[i] == null) {
					GameLoop.loadTotal++;
				}
			}
		}
		DataInputStream stream = new DataInputStream(CMidlet.class.getResourceAsStream(name));
		try {
			for (int i = 0; i < images.length; i++) {
				byte[] data = new byte[stream.readInt()];
				stream.readFully(data);
				if (!wanted[i]) {
					images[i] = null;
				} else if (images[i] == null && data.length > 0) {
					images[i] = Image.createImage(data, 0, data.length);
					if (showProgress) {
						GameLoop.loadCount++;
						Menu.repaintAndWait();
					}
				}
			}
		} finally {
			stream.close();
			isLoading = false;
		}
	}

	public static void PlayMusic() {
		if (!GameCanvas.soundOn) {
			return;
		}
		try {
			if (music == null) {
				music = Manager.createPlayer(CMidlet.class.getResourceAsStream("/176/m.mid"), "audio/midi");
				music.setLoopCount(-1);
			}
			music.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void StopMusic() {
		if (music == null) {
			return;
		}
		try {
			music.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		music = null;
	}

	public static void ReplayMusic() {
		StopMusic();
		PlayMusic();
	}

	public static void PlaySound(int n) {
		if (!GameCanvas.soundOn) {
			return;
		}
		try {
			Manager.playTone(60 + n * 2, 150, 80);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
