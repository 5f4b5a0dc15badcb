import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the Dembels MIDlet in MicroEmulator (headless, in-process) once per JVM,
 * presses keys on its canvas, reads its state and what it paints.
 */
public class Phone {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, KEY_5 = 53;
	/**
	 * These must equal the game's own screen values, since screen() compares them with the game's
	 * byte field.
	 */
	public static final byte TITLE = 1, MENU = 2, CONTROLS = 3, CREDITS = 4, SELECT = 5, VERSUS = 6, FIGHT = 7, WIN_BANNER = 9,
		LOSE_BANNER = 10, PREVIEW = 11;
	public static final int RED = 0xFFFF0000, BLACK = 0xFF000000, YELLOW_FONT = 0xFFFFFF00, TITLE_ART = 0xFF880000, MENU_ART = 0xFF006600;

	public static BoxingGame start() {
		// The emulator stays up for the whole JVM, so each test begins on whatever screen the
		// previous one left.
		if (Dembels.instance == null) {
			// The system class loader makes the MIDlet use the same classes as the tests, so their
			// static fields can be read through BoxingGame.class.
			Headless.main(new String[] {"--usesystemclassloader", "Dembels"});
		}
		return Dembels.instance.screen;
	}

	/**
	 * From the title, the menu, a preview or a running round to a running round of a new match,
	 * fighter 0 against a drawn opponent in single mode, the first two in championship mode.
	 */
	public static BoxingGame fight(int mode) {
		BoxingGame game = select();
		press(game, LEFT_SOFT, VERSUS);
		if (mode == BoxingGame.MODE_DUAL) {
			press(game, DOWN, VERSUS);
		}
		press(game, LEFT_SOFT, PREVIEW);
		startRound(game, KEY_5);
		return game;
	}

	public static BoxingGame select() {
		BoxingGame game = menu();
		while (((Byte) get(game, "menuIndex")).byteValue() != 0) {
			press(game, UP, MENU);
		}
		press(game, LEFT_SOFT, SELECT);
		return game;
	}

	public static BoxingGame menu() {
		BoxingGame game = start();
		// Screens are read only once no fade is running, so the checks below see a settled screen.
		waitFor("no fade", () -> transition() == 0);
		if (screen(game) == PREVIEW) {
			startRound(game, KEY_5);
		}
		if (screen(game) == TITLE || screen(game) == FIGHT) {
			press(game, LEFT_SOFT, MENU);
		}
		return game;
	}

	/**
	 * Brings the opponent into reach and kicks, high and low in turn so that no attack is
	 * repeated, until done holds.
	 */
	public static void kickUntil(BoxingGame game, String what, Condition done) {
		// 54 apart is within reach, since a hit misses from 60 pixels.
		game.opponent.setX(game.player.getX() + 54);
		waitFor(what, () -> {
			if (live(game) && game.player.action == Soldier.ACTION_STAND) {
				// Alternating the two kicks keeps lastAttack changing, so no kick is dropped as a
				// repeat.
				game.keyPressed(game.lastAttack == Soldier.ACTION_KICK_HIGH ? 55 : 49);
			}
			return done.holds();
		});
	}

	/**
	 * Sets the fighters' health and runs the round's clock out, until the round has ended.
	 */
	public static void endRoundByTime(BoxingGame game, int playerHealth, int opponentHealth) {
		// The end of a round shows as a change in the total of wins.
		int rounds = game.playerWins + game.opponentWins;
		waitFor("the round's end", () -> {
			if (game.playerWins + game.opponentWins != rounds) {
				return true;
			}
			if (live(game)) {
				game.player.setHealth(playerHealth);
				game.opponent.setHealth(opponentHealth);
				// Set on every pass while the round runs, so the health is put back whenever the
				// game changes it, and the clock is held at its limit until the round ends on
				// time.
				game.roundTimeMs = BoxingGame.ROUND_TIME_MS;
			}
			return false;
		});
	}

	public static void press(BoxingGame game, int key, byte next) {
		game.keyPressed(key);
		reach(game, next);
	}

	/** Waits until the game shows next with no fade running. */
	public static void reach(BoxingGame game, byte next) {
		waitFor("screen " + next, () -> screen(game) == next && transition() == 0);
	}

	/** Presses key on the preview and waits until the round runs. */
	public static void startRound(BoxingGame game, int key) {
		game.keyPressed(key);
		waitFor("a running round", () -> live(game));
	}

	public static boolean live(BoxingGame game) {
		return screen(game) == FIGHT && transition() == 0 && !game.roundEnded;
	}

	public static byte screen(BoxingGame game) {
		return ((Byte) get(game, "screen")).byteValue();
	}

	public static byte transition() {
		return ((Byte) get(BoxingGame.class, "transitionState")).byteValue();
	}

	public static Object get(Object target, String name) {
		try {
			// A Class target means a static field; otherwise the field must be declared on the
			// object's own class, as getDeclaredField does not search superclasses.
			Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target instanceof Class ? null : target);
		} catch (Exception e) {
			// Reflection's checked exceptions become unchecked, so lambdas can call get.
			throw new RuntimeException(e);
		}
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(String what, Condition c) {
		// Each wait gives up after 60 seconds with the name of what it waited for.
		long end = System.currentTimeMillis() + 60000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// A busy wait that yields, so the emulator's threads can move the game on.
			Thread.yield();
		}
	}

	public static int[] paint(BoxingGame game) {
		// The canvas is painted into an image of its own size; pixels come out row by row, at y *
		// width + x.
		Image img = Image.createImage(game.width, game.height);
		game.paint(img.getGraphics());
		int[] rgb = new int[game.width * game.height];
		img.getRGB(rgb, 0, game.width, 0, 0, game.width, game.height);
		return rgb;
	}

	/** The cell of glyphs.png (16 x 3 cells of 6 x 8, each red = 4 * its index) a pixel shows; -1 for white. */
	public static int glyphCell(int rgb) {
		// For example, a red of 0x54 (84) gives cell 21.
		return rgb == 0xFFFFFFFF ? -1 : (rgb >> 16 & 0xFF) / 4;
	}

	public static int pixel(BoxingGame game, int x, int y) {
		return paint(game)[y * game.width + x];
	}
}
