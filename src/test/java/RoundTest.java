/*
 * Plays single-mode matches to their end. A knockout and a lost clock round make it 1-1. The third
 * round resets both health values and places the fighters 80 apart around the centre, and a clock
 * win then shows the win banner. Two clock losses show the lose banner instead; both lead to the
 * menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RoundTest {
	@Test
	public void knockoutAndClockEndRoundsTwoWinsEndMatch() {
		BoxingGame game = Phone.fight(BoxingGame.MODE_SINGLE);
		// With health 1, the first kick that lands knocks the opponent out.
		game.opponent.setHealth(1);
		Phone.kickUntil(game, "a knockout", () -> game.playerWins == 1);
		assertEquals(0, game.opponentWins);
		Phone.endRoundByTime(game, 50, 50);
		assertEquals(1, game.opponentWins);
		Phone.waitFor("round 3", () -> game.roundNumber == 3 && game.opponent.getHealth() == Soldier.MAX_PERCENT);
		assertEquals(Soldier.MAX_PERCENT, game.player.getHealth());
		// Subtraction and addition bind tighter than the shift, so the positions are (width - 80)
		// / 2 and (width + 80) / 2. A width of 176, for instance, gives 48 and 128.
		assertEquals(game.width - 80 >> 1, game.player.getX());
		assertEquals(game.width + 80 >> 1, game.opponent.getX());
		Phone.endRoundByTime(game, 60, 40);
		assertEquals(2, game.playerWins);
		Phone.waitFor("the win banner", () -> Phone.screen(game) == Phone.WIN_BANNER);
		Phone.waitFor("the menu", () -> Phone.screen(game) == Phone.MENU);
	}

	@Test
	public void twoLostRoundsEndMatchWithLoseBanner() {
		BoxingGame game = Phone.fight(BoxingGame.MODE_SINGLE);
		Phone.endRoundByTime(game, 40, 60);
		Phone.endRoundByTime(game, 40, 60);
		assertEquals(2, game.opponentWins);
		Phone.waitFor("the lose banner", () -> Phone.screen(game) == Phone.LOSE_BANNER);
		Phone.waitFor("the menu", () -> Phone.screen(game) == Phone.MENU);
	}
}
