/*
 * Drives fights through real key presses. stats joins strength, defense and attackDelay read by
 * reflection, so comparing it with a fresh Soldier of the same kind shows the round built its
 * fighters with their kind's figures. act presses a key only while the player stands and polls
 * until the wanted action starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {
	private static String stats(Soldier s) {
		return Phone.get(s, "strength") + "/" + Phone.get(s, "defense") + "/" + Phone.get(s, "attackDelay");
	}

	/** Presses key whenever the player is free until it starts action; returns x at that press. */
	private static int act(BoxingGame game, int key, int action) {
		// A one-element array lets the lambda hand back the x seen at the press.
		int[] x = new int[1];
		Phone.waitFor("action " + action, () -> {
			// Presses only when standing, since startAction refuses a new action while one is
			// running.
			if (game.player.action == Soldier.ACTION_STAND) {
				x[0] = game.player.getX();
				game.keyPressed(key);
			}
			return game.player.action == action;
		});
		return x[0];
	}

	@Test
	public void previewKeyStartsFightWithChosenFighters() {
		BoxingGame game = Phone.select();
		// Key 56 moves the selection down to fighter 1, the kind the player's stats are compared
		// with below. Key 35 then starts the round from the preview as well as key 5 does.
		Phone.press(game, 56, Phone.SELECT);
		Phone.press(game, Phone.LEFT_SOFT, Phone.VERSUS);
		Phone.press(game, Phone.LEFT_SOFT, Phone.PREVIEW);
		Phone.startRound(game, 35);
		int opponent = (Integer) Phone.get(BoxingGame.class, "selectedOpponent");
		assertEquals(stats(new Soldier(1, 100, 0, 0, true, game)), stats(game.player));
		assertEquals(stats(new Soldier(opponent, 100, 0, 0, false, game)), stats(game.opponent));
		int[] screen = Phone.paint(game);
		// Row 110 is sampled 10 pixels right of the player and 10 left of the opponent, each
		// expected in its own colour.
		assertEquals(0xFFFF00FF, screen[110 * game.width + game.player.getX() + 10]);
		assertEquals(0xFFFF8800, screen[110 * game.width + game.opponent.getX() - 10]);
	}

	@Test
	public void keysStartActionsHitsCostHealthOpponentActs() {
		BoxingGame game = Phone.fight(BoxingGame.MODE_SINGLE);
		// Key 50 starts a jump at once and spends the whole stamina.
		game.keyPressed(50);
		assertEquals(Soldier.ACTION_JUMP, game.player.action);
		assertEquals(0, game.player.getStamina());
		Phone.waitFor("the opponent to act", () -> game.opponent.isBusy());
		// 4 steps back (action 2), 6 forward (action 1)
		int back = act(game, 52, 2);
		Phone.waitFor("a step back", () -> game.player.getX() < back);
		// Puts the opponent 84 away so that forward steps keep the 42-pixel gap canMove demands.
		game.opponent.setX(game.player.getX() + 84);
		int forward = act(game, 54, 1);
		Phone.waitFor("a step forward", () -> game.player.getX() > forward);
		act(game, 49, Soldier.ACTION_KICK_HIGH);
		act(game, 55, Soldier.ACTION_KICK_LOW);
		act(game, 51, Soldier.ACTION_PUNCH);
		// kickUntil alternates high and low kicks so the repeat filter never drops a hit.
		Phone.kickUntil(game, "a hit on the opponent", () -> game.opponent.getHealth() < 100);
		assertTrue(Phone.live(game));
	}

	@Test
	public void opponentInReachWithFullStaminaJumps() {
		BoxingGame game = Phone.fight(BoxingGame.MODE_SINGLE);
		// It walks in from gap -4 in steps of 8 to -28, within reach
		Phone.waitFor("the opponent's jump", () -> game.opponent.action == Soldier.ACTION_JUMP);
		// Jumping drains the opponent's stamina to 0 just as it does the player's.
		assertEquals(0, game.opponent.getStamina());
	}
}
