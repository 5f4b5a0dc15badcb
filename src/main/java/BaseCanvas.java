/*
 * Base for the game's full-screen canvases: it caches the screen size at construction, holds
 * shared colour constants and sprite sheets loaded once when the class initialises, and draws text
 * from a bitmap font. drawText turns each character into a glyph index and draws the glyphs left
 * to right, one frame width apart.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends FullCanvas {
	public static final int BLACK = 0x000000;
	public static final int WHITE = 0xFFFFFF;
	public static final int RED = 0xFF0000;
	public static final int BLUE = 0x0000FF;
	public static final int LIGHT_BLUE = 0xBFBFFF;

	public static final int FONT_WIDTH = 6;
	public static final int FONT_HEIGHT = 8;
	public static final int PHOTO_WIDTH = 50;
	public static final int PHOTO_HEIGHT = 50;
	public static final int TITLE_HEIGHT = 17;
	
	public static SpriteSheet fontBlack = new SpriteSheet("/font_bl.png", FONT_WIDTH, FONT_HEIGHT);
	public static SpriteSheet fontWhite = new SpriteSheet("/font_w.png", FONT_WIDTH, FONT_HEIGHT);
	public static SpriteSheet photos = new SpriteSheet("/fotki.png", PHOTO_WIDTH, PHOTO_HEIGHT);
	public static SpriteSheet titles = new SpriteSheet("/titles.png", 124, TITLE_HEIGHT);
	
	public static final int MARGIN = 10;
	
	public int width, height;
	public BaseCanvas() {
		width = getWidth();
		height = getHeight();
	}
	
	public void drawText(Graphics g, String text, SpriteSheet font, int x, int y, int anchor) {
		int glyph = 0;
		if ( font == null ) {
			return;
		}
		for ( int ti=0; ti < text.length(); ti++ ) {
			char ch = text.charAt(ti);
			// Digits 1 to 9 map to glyphs 35 to 43 and 0 maps to 44, so '5' gives 34 + 5 = 39.
			// Letters count from U+0430, so 'б' gives 1. From 'й' on, letters shift down by one,
			// so 'й' shares glyph 8 with 'и'.
			if ( ch > '0' && ch <= '9' ) {
				glyph = '\"' + ch - '0';
			} else if ( ch == '0' ) glyph = ',';
			else if ( ch == '-' ) glyph = '-';
			else if ( ch == '!' ) glyph = '.';
			else if ( ch >= 'й' ) glyph = (char) (ch - '\u0430' - 1);
			else glyph = (char) (ch - '\u0430');
			// The anchor applies to each glyph on its own, at x plus the character's index times
			// the frame width.
			font.draw(g, glyph, x + ti * font.getFrameWidth(), y, anchor);
		}
	}
}
