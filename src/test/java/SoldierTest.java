/*
 * Tests Soldier on its own: damage, reach, when a new action is refused, the frame on which each
 * attack lands, and stamina regrowth. The soldiers share the running game, and attacks find their
 * target through game.player and game.opponent. finish and waitPast replace real frame timing with
 * a reset of lastFrameTime and a busy wait on the clock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SoldierTest {
	private final BoxingGame game = Phone.start();

	private Soldier soldier(int kind, int x, boolean mirrored) {
		return new Soldier(kind, 100, x, 100, mirrored, game);
	}

	/** Steps a busy action to its end, as if its frame delay had passed each time; returns the steps. */
	private static int finish(Soldier s) {
		int steps = 0;
		while (s.isBusy()) {
			s.lastFrameTime = 0;
			s.updateAction();
			steps++;
		}
		return steps;
	}

	private static void waitPast(long time) {
		Phone.waitFor("the clock to pass " + time, () -> System.currentTimeMillis() >= time);
	}

	@Test
	public void damageIsStrengthOverDefenceAndNeverBelowZero() {
		Soldier fighter = soldier(Soldier.KIND_FIGHTER, 48, true);
		Soldier arab = soldier(Soldier.KIND_ARAB, 100, false);
		assertTrue(arab.receiveHit(fighter));
		// The hit takes 800 * 4 / 2 / 100 = 16, leaving 84. From health 10 the same 16 stops at 0
		// instead of going negative.
		assertEquals(100 - 800 * 4 / 2 / 100, arab.getHealth());
		arab.setHealth(10);
		assertTrue(arab.receiveHit(fighter));
		assertEquals(0, arab.getHealth());
	}

	@Test
	public void missesFromSixtyPixelsAndWhileJumping() {
		Soldier attacker = soldier(Soldier.KIND_FIGHTER, 48, true);
		Soldier victim = soldier(Soldier.KIND_FIGHTER, 48 + 60, false);
		// At 60 pixels apart the attack misses, while at 59 it lands. A jumping victim is missed
		// even within reach.
		assertFalse(victim.receiveHit(attacker));
		assertEquals(100, victim.getHealth());
		victim.setX(48 + 59);
		assertTrue(victim.receiveHit(attacker));
		victim.action = Soldier.ACTION_JUMP;
		assertFalse(victim.receiveHit(attacker));
	}

	@Test
	public void startActionRefusesWhileBusyWithin240msAndJumpWithoutStamina() {
		Soldier s = soldier(Soldier.KIND_FIGHTER, 48, true);
		long start = System.currentTimeMillis();
		s.startAction(Soldier.ACTION_KICK_LOW);
		// A walk is ignored while the kick runs, and it is still refused after the kick ends,
		// within 240 ms of its start.
		s.startAction(Soldier.ACTION_WALK);
		assertEquals(Soldier.ACTION_KICK_LOW, s.action);
		finish(s);
		s.startAction(Soldier.ACTION_WALK);
		assertEquals(Soldier.ACTION_STAND, s.action);
		waitPast(start + 240);
		// Once 240 ms have passed a jump starts and empties the stamina. The next jump, 240 ms
		// after that, is refused for want of stamina.
		s.startAction(Soldier.ACTION_JUMP);
		assertEquals(Soldier.ACTION_JUMP, s.action);
		assertEquals(0, s.getStamina());
		start = System.currentTimeMillis();
		finish(s);
		waitPast(start + 240);
		s.startAction(Soldier.ACTION_JUMP);
		assertEquals(Soldier.ACTION_STAND, s.action);
	}

	@Test
	public void eachAttackLandsOnItsOneFrame() {
		byte[] attacks = {Soldier.ACTION_KICK_LOW, Soldier.ACTION_PUNCH, Soldier.ACTION_JUMP};
		// Per attack, the frame count and the frame on which it lands: the low kick runs 4 frames
		// and hits on frame 2, the punch 3 and hits on 1, the jump 6 and hits on 3. Each hit costs
		// 8, taking 100 to 92.
		int[] frames = {4, 3, 6};
		int[] landing = {2, 1, 3};
		for (int i = 0; i < attacks.length; i++) {
			game.player = soldier(Soldier.KIND_FIGHTER, 48, true);
			game.opponent = soldier(Soldier.KIND_NEGRO, 100, false);
			// A lastAttack of -1 matches no action, so the repeat filter cannot drop the hit.
			game.lastAttack = -1;
			game.player.startAction(attacks[i]);
			for (int frame = 0; frame < frames[i]; frame++) {
				game.player.lastFrameTime = 0;
				assertTrue(game.player.updateAction());
				assertEquals("action " + attacks[i] + " frame " + frame, frame >= landing[i] ? 92 : 100, game.opponent.getHealth());
			}
			// After the counted frames exactly one more step returns the fighter to standing.
			assertEquals(1, finish(game.player));
			assertEquals(Soldier.ACTION_STAND, game.player.action);
		}
	}

	@Test
	public void paintBeforeTheFirstStepKeepsFrameZero() {
		game.player = soldier(Soldier.KIND_FIGHTER, 48, true);
		game.opponent = soldier(Soldier.KIND_NEGRO, 160, false);
		game.player.startAction(Soldier.ACTION_WALK);
		// A draw before the first step must not advance the walk. The whole walk then moves 8,
		// from 48 to 56.
		game.player.draw(Image.createImage(1, 1).getGraphics());
		finish(game.player);
		assertEquals(56, game.player.getX());
	}

	@Test
	public void regenStaminaAddsOnePointEvery100ms() {
		Soldier s = soldier(Soldier.KIND_FIGHTER, 48, true);
		// At full stamina there is nothing to regain. Right after a jump nothing is regained
		// either, until 100 ms have passed and the first point is back.
		assertFalse(s.regenStamina());
		long start = System.currentTimeMillis();
		s.startAction(Soldier.ACTION_JUMP);
		assertFalse(s.regenStamina());
		Phone.waitFor("a point of stamina", () -> s.regenStamina());
		assertTrue(System.currentTimeMillis() - start >= 100);
		assertEquals(1, s.getStamina());
	}
}
