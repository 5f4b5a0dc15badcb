/*
 * Tests three BoxingGame routines directly on the running game from Phone.start: the spacing rule
 * in canMove, the repeat filter in tryHit, and how drawText maps characters to glyph cells. Before
 * each test the fixture swaps in a fresh pair of fighters. The player stands at x 80 and the
 * opponent at x 130, each at full health.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class BoxingGameTest {
	private BoxingGame game;

	@Before
	public void fighters() {
		game = Phone.start();
		// With x 80 and x 130 the fighters are 50 apart, so a step of 8 towards each other leaves
		// 42 and is allowed, while a step of 9 leaves 41 and is refused.
		game.player = new Soldier(Soldier.KIND_FIGHTER, 100, 80, 100, true, game);
		game.opponent = new Soldier(Soldier.KIND_ARAB, 100, 130, 100, false, game);
	}

	@Test
	public void canMoveKeeps42PixelsBetweenFightersAndStopsAtEdges() {
		assertTrue(game.canMove(game.player, 8));
		assertFalse(game.canMove(game.player, 9));
		assertTrue(game.canMove(game.opponent, -8));
		assertFalse(game.canMove(game.opponent, -9));
		// From x 4, a step of -8 would reach -4 and is refused, while -3 lands on 1 and is
		// allowed.
		game.player.setX(4);
		assertFalse(game.canMove(game.player, -8));
		assertTrue(game.canMove(game.player, -3));
		game.opponent.setX(60);
		assertFalse(game.canMove(game.opponent, -8));
		// canMove only answers and moves nobody, so the player is still at x 4.
		assertEquals(4, game.player.getX());
	}

	@Test
	public void tryHitIgnoresPlayerAttackRepeatedMoreThanTwice() {
		game.player.action = Soldier.ACTION_KICK_LOW;
		// The player's action equals lastAttack and keyRepeat is 3, so tryHit drops the hit and
		// the opponent keeps 100. The opponent's identical attack still lands, and at keyRepeat 2
		// the player's hit counts again.
		game.lastAttack = Soldier.ACTION_KICK_LOW;
		game.keyRepeat = 3;
		game.tryHit(game.player);
		assertEquals(100, game.opponent.getHealth());
		game.opponent.action = Soldier.ACTION_KICK_LOW;
		game.tryHit(game.opponent);
		assertTrue(game.player.getHealth() < 100);
		game.keyRepeat = 2;
		game.tryHit(game.player);
		assertTrue(game.opponent.getHealth() < 100);
	}

	@Test
	public void drawTextMapsLettersDigitsAndSignsToGlyphCells() {
		SpriteSheet glyphs = new SpriteSheet("/glyphs.png", BaseCanvas.FONT_WIDTH, BaseCanvas.FONT_HEIGHT);
		// Five letters, two digits, two signs and a trailing space. The expected cells show that
		// the second and third letters share cell 8, and that the space draws nothing.
		String text = "\u0430\u0438\u0439\u043a\u044f190-! ";
		Image img = Image.createImage(text.length() * 6, 8);
		game.drawText(img.getGraphics(), text, glyphs, 0, 0, Graphics.TOP | Graphics.LEFT);
		int[] cells = new int[text.length()];
		for (int i = 0; i < cells.length; i++) {
			int[] rgb = new int[1];
			// Samples the centre pixel (x i*6+3, y 4) of each 6 x 8 cell, and glyphCell turns its
			// red level back into a cell index. An untouched pixel of the new mutable image is
			// white and gives -1.
			img.getRGB(rgb, 0, 1, i * 6 + 3, 4, 1, 1);
			cells[i] = Phone.glyphCell(rgb[0]);
		}
		assertArrayEquals(new int[] {0, 8, 8, 9, 30, 35, 43, 44, 45, 46, -1}, cells);
	}
}
