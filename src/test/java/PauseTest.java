/*
 * Checks that a paused fight comes back with the fighters' saved x and health (80 and 70). The
 * left soft key pauses into the menu with the cursor on entry 1, and confirming resumes. The right
 * soft key in a running round drops the fighters and leads to the preview. Host pauseApp and
 * startApp calls do the same.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
	/** Checks that the fighters stand where and as they were saved. */
	private static void assertRestored(BoxingGame game) {
		assertEquals(Phone.get(game, "savedPlayerX"), game.player.getX());
		assertEquals(Phone.get(game, "savedOpponentX"), game.opponent.getX());
		assertEquals(80, game.player.getHealth());
		assertEquals(70, game.opponent.getHealth());
	}

	@Test
	public void softKeysPauseAndFightResumes() {
		BoxingGame game = Phone.fight(BoxingGame.MODE_SINGLE);
		game.player.setHealth(80);
		game.opponent.setHealth(70);
		// Pausing puts the cursor on entry 1, which the next left soft key confirms.
		Phone.press(game, Phone.LEFT_SOFT, Phone.MENU);
		assertEquals((byte) 1, Phone.get(game, "menuIndex"));
		game.keyPressed(Phone.LEFT_SOFT);
		// The opponent turns non-null again only when the fighters are rebuilt.
		Phone.waitFor("the fight again", () -> game.opponent != null);
		assertRestored(game);
		// a zero clock would mean a round still to be announced
		Phone.waitFor("the clock running", () -> Phone.live(game) && game.roundTimeMs > 0);
		// The right soft key clears the player at once; key 5 on the preview then restores the
		// saved fight, not a new match.
		game.keyPressed(Phone.RIGHT_SOFT);
		assertNull(game.player);
		Phone.reach(game, Phone.PREVIEW);
		game.keyPressed(Phone.KEY_5);
		Phone.waitFor("the fight again", () -> game.opponent != null);
		assertRestored(game);
	}

	@Test
	public void hostPauseAndResume() {
		BoxingGame game = Phone.fight(BoxingGame.MODE_SINGLE);
		game.player.setHealth(80);
		game.opponent.setHealth(70);
		// pauseApp clears both fighters before it returns, and startApp rebuilds them straight
		// away, with the round running.
		Dembels.instance.pauseApp();
		assertNull(game.player);
		assertNull(game.opponent);
		Dembels.instance.startApp();
		assertRestored(game);
		assertTrue(Phone.live(game));
	}
}
