/*
 * Draws a string in white small system font, broken at spaces so that each line fits the width,
 * unless a single word is wider than the width.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws a text broken at spaces into lines no wider than the given width.
 */
public final class TextRenderer {

	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static void drawWrapped(Graphics g, String text, int x, int y, int width, int anchor, int last) {
		g.setFont(font);
		g.setColor(16777215);
		int lineStart = 0;
		int lineEnd = 0;
		while (lineEnd < text.length()) {
			int wordEnd = text.indexOf(' ', lineEnd + 1);
			if (wordEnd < 0) {
				wordEnd = text.length();
			}
			// Checking lineEnd > lineStart puts the first word of a line on it even when that word
			// alone is too wide.
			if (lineEnd > lineStart && font.substringWidth(text, lineStart, wordEnd - lineStart) > width) {
				g.drawString(text.substring(lineStart, lineEnd), x, y, anchor);
				y += font.getHeight();
				// This skips the space at lineEnd, so the next line starts at its first word.
				lineStart = lineEnd + 1;
			}
			lineEnd = wordEnd;
		}
		g.drawString(text.substring(lineStart), x, y, anchor);
	}
}
