import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the Dembels MIDlet in MicroEmulator (headless, in-process) once per JVM,
 * presses keys on its canvas, reads its state and what it paints.
 */
public class Phone {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2;
	public static final byte TITLE = 1, MENU = 2, CONTROLS = 3, CREDITS = 4, SELECT = 5, VERSUS = 6, FIGHT = 7, ROUND_BANNER = 8,
		WIN_BANNER = 9, LOSE_BANNER = 10, PREVIEW = 11;

	public static BoxingGame start() {
		if (Dembels.instance == null) {
			Headless.main(new String[] {"--usesystemclassloader", "Dembels"});
		}
		return Dembels.instance.screen;
	}

	public static byte screen(BoxingGame game) {
		return ((Byte) get(game, "screen")).byteValue();
	}

	public static Object get(Object target, String name) {
		try {
			Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target instanceof Class ? null : target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(String what, Condition c) {
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	public static int[] paint(BoxingGame game) {
		Image img = Image.createImage(game.width, game.height);
		game.paint(img.getGraphics());
		int[] rgb = new int[game.width * game.height];
		img.getRGB(rgb, 0, game.width, 0, 0, game.width, game.height);
		return rgb;
	}
}
