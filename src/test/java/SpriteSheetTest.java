/*
 * Draws glyph cell 21 at x 20 with HCENTER and checks that only x 17 to 22 show it. The 6-pixel
 * frame is centred on x 20, not the whole sheet, and every other pixel stays white.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteSheetTest {
	@Test
	public void hcenterCentresTheFrameNotTheSheet() {
		Phone.start();
		SpriteSheet glyphs = new SpriteSheet("/glyphs.png", 6, 8);
		Image img = Image.createImage(40, 8);
		glyphs.draw(img.getGraphics(), 21, 20, 0, Graphics.TOP | Graphics.HCENTER);
		int[] rgb = new int[40];
		img.getRGB(rgb, 0, 40, 0, 4, 40, 1);
		for (int x = 0; x < 40; x++) {
			assertEquals("x " + x, x >= 17 && x < 23 ? 21 : -1, Phone.glyphCell(rgb[x]));
		}
	}
}
