/*
 * Launches the MIDlet on its own thread and watches it from here. The splash (screen 0) paints
 * 0xFF000088 at the origin, then the title replaces it with its own art.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsSplashThenTitle() {
		new Thread(() -> Phone.start()).start();
		Phone.waitFor("the canvas", () -> Dembels.instance != null && Dembels.instance.screen != null);
		BoxingGame game = Dembels.instance.screen;
		assertEquals(0, Phone.screen(game));
		assertEquals(0xFF000088, Phone.pixel(game, 0, 0));
		Phone.waitFor("the title", () -> Phone.screen(game) == Phone.TITLE);
		assertEquals(Phone.TITLE_ART, Phone.pixel(game, 0, 0));
	}
}
