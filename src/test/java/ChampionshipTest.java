/*
 * Plays a dual-mode championship by winning every match 2-0 on the clock, with health left at 60
 * against 40. It checks that matchIndex counts 1 to 5 and that the opponents come in order 1 to 5.
 * After the last match, the win banner must lead back to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChampionshipTest {
	@Test
	public void winningMatchesLeadsThroughFiveOpponents() {
		BoxingGame game = Phone.fight(BoxingGame.MODE_DUAL);
		int[] order = {1, 2, 3, 4, 5};
		for (int match = 1; match <= 5; match++) {
			assertEquals(match, game.matchIndex);
			assertEquals(order[match - 1], Phone.get(BoxingGame.class, "selectedOpponent"));
			Phone.endRoundByTime(game, 60, 40);
			Phone.endRoundByTime(game, 60, 40);
			// A preview follows only the first four matches; after the fifth the game goes to the
			// banner.
			if (match < 5) {
				Phone.reach(game, Phone.PREVIEW);
				Phone.startRound(game, Phone.KEY_5);
			}
		}
		Phone.waitFor("the win banner", () -> Phone.screen(game) == Phone.WIN_BANNER);
		Phone.waitFor("the menu", () -> Phone.screen(game) == Phone.MENU);
	}
}
