/*
 * Checks the main menu: the cursor over five entries, entries 2 to 4 opening the controls, the
 * credits and the title. index reads the byte field menuIndex. open presses DOWN until the cursor
 * reaches the wanted entry, which ends from any start because the cursor wraps, then confirms with
 * the left soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
	private static int index(BoxingGame game) {
		return ((Byte) Phone.get(game, "menuIndex")).byteValue();
	}

	/** Opens the entry at index, moving down from the first one. */
	private static BoxingGame open(int index, byte next) {
		BoxingGame game = Phone.menu();
		while (index(game) != index) {
			Phone.press(game, Phone.DOWN, Phone.MENU);
		}
		Phone.press(game, Phone.LEFT_SOFT, next);
		return game;
	}

	@Test
	public void cursorMovesAndWrapsAndIsPainted() {
		BoxingGame game = Phone.menu();
		while (index(game) < 4) {
			int before = index(game);
			// Alternates DOWN and key 56 so that both are checked as moving the cursor down by
			// one.
			Phone.press(game, before % 2 == 0 ? Phone.DOWN : 56, Phone.MENU);
			assertEquals(before + 1, index(game));
		}
		// DOWN on entry 4 wraps to 0, UP on 0 wraps back to 4, and key 50 moves up to 3.
		Phone.press(game, Phone.DOWN, Phone.MENU);
		assertEquals(0, index(game));
		Phone.press(game, Phone.UP, Phone.MENU);
		assertEquals(4, index(game));
		Phone.press(game, 50, Phone.MENU);
		assertEquals(3, index(game));
		// Rows sit 30 apart from y 40, so entry 3 is at y 130 and shows the red cursor at x 22,
		// while entry 2 at y 100 shows only menu art.
		assertEquals(Phone.RED, Phone.pixel(game, 22, 40 + 3 * 30));
		assertEquals(Phone.MENU_ART, Phone.pixel(game, 22, 40 + 2 * 30));
	}

	@Test
	public void controlsPanelShowsKeysAndAnyKeyCloses() {
		BoxingGame game = open(2, Phone.CONTROLS);
		// the heading's first glyph: centred at y 28 of the panel drawn at (2, 40)
		assertEquals(Phone.YELLOW_FONT, Phone.pixel(game, 2 + 58, 40 + 28));
		// The next line of the panel starts 20 pixels lower, with its first glyph at x 18.
		assertEquals(Phone.YELLOW_FONT, Phone.pixel(game, 2 + 16, 40 + 28 + 20));
		// Key 57 is not a menu key, yet it closes the panel, and the heading's pixel shows menu
		// art again.
		Phone.press(game, 57, Phone.MENU);
		assertEquals(Phone.MENU_ART, Phone.pixel(game, 60, 68));
	}

	@Test
	public void creditsPanelShowsTextAndAnyKeyCloses() {
		BoxingGame game = open(3, Phone.CREDITS);
		int[] screen = Phone.paint(game);
		boolean text = false;
		for (int x = 10; x < 166; x++) {
			// Any white pixel along row 96, from x 10 to 165, counts as credits text.
			text |= screen[96 * game.width + x] == 0xFFFFFFFF;
		}
		assertTrue(text);
		// DOWN also closes the panel, since press waits for the menu to show.
		Phone.press(game, Phone.DOWN, Phone.MENU);
	}

	@Test
	public void exitEntryFadesBackToTitle() {
		BoxingGame game = open(4, Phone.TITLE);
		assertEquals(Phone.TITLE_ART, Phone.pixel(game, 0, 0));
	}
}
