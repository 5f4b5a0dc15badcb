/*
 * Tests the fighter selection and the mode box. player and opponent read the static fields
 * selectedPlayer and selectedOpponent. The second test checks that dual mode fixes the opponent
 * order, while single mode draws a random opponent who is never the player's own fighter.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SelectTest {
	private static int player() {
		return (Integer) Phone.get(BoxingGame.class, "selectedPlayer");
	}

	private static int opponent() {
		return (Integer) Phone.get(BoxingGame.class, "selectedOpponent");
	}

	@Test
	public void threeFightersWrapBackGoesToMenuSelectOpensModeBox() {
		BoxingGame game = Phone.select();
		// DOWN and key 56 move down, UP and key 50 move up, over three fighters that wrap: 0, 1,
		// 2, 0, then back to 2 and 1.
		int[] keys = {Phone.DOWN, 56, Phone.DOWN, Phone.UP, 50};
		int[] expected = {1, 2, 0, 2, 1};
		for (int i = 0; i < keys.length; i++) {
			Phone.press(game, keys[i], Phone.SELECT);
			assertEquals(expected[i], player());
		}
		// With fighter 1 selected, the red highlight is at y 80, 54 below the first row at y 26,
		// which stays black.
		assertEquals(Phone.RED, Phone.pixel(game, 4, 26 + 54));
		assertEquals(Phone.BLACK, Phone.pixel(game, 4, 26));
		// The right soft key goes back to the menu, and select() returns to the list from there.
		Phone.press(game, Phone.RIGHT_SOFT, Phone.MENU);
		Phone.select();
		Phone.press(game, Phone.LEFT_SOFT, Phone.VERSUS);
	}

	@Test
	public void modeBoxDrawsOpponentsBacksAndGoesToPreview() {
		BoxingGame game = Phone.select();
		Phone.press(game, Phone.DOWN, Phone.SELECT);
		Phone.press(game, Phone.LEFT_SOFT, Phone.VERSUS);
		// In the mode box the right soft key goes back to the selection, and DOWN switches to dual
		// mode.
		Phone.press(game, Phone.RIGHT_SOFT, Phone.SELECT);
		Phone.press(game, Phone.LEFT_SOFT, Phone.VERSUS);
		Phone.press(game, Phone.DOWN, Phone.VERSUS);
		assertEquals(BoxingGame.MODE_DUAL, game.opponentMode);
		Phone.press(game, Phone.LEFT_SOFT, Phone.PREVIEW);
		// With fighter 1 chosen, dual mode lists the other five kinds in order, skipping 1, and
		// starts with the first of them.
		assertArrayEquals(new int[] {0, 2, 3, 4, 5}, (int[]) Phone.get(BoxingGame.class, "opponentOrder"));
		assertEquals(0, opponent());
		for (int draw = 0; draw < 10; draw++) {
			Phone.select();
			Phone.press(game, Phone.DOWN, Phone.SELECT);
			Phone.press(game, Phone.LEFT_SOFT, Phone.VERSUS);
			// Each reopened mode box starts in single mode again, even after dual mode was picked.
			assertEquals(BoxingGame.MODE_SINGLE, game.opponentMode);
			Phone.press(game, Phone.LEFT_SOFT, Phone.PREVIEW);
			assertTrue(opponent() >= 0 && opponent() < 6);
			assertNotEquals(1, opponent());
			// A single-mode draw lies in 0 to 5, is never the player's kind 1, and is stored as
			// the first entry of opponentOrder.
			assertEquals(opponent(), ((int[]) Phone.get(BoxingGame.class, "opponentOrder"))[0]);
		}
	}
}
