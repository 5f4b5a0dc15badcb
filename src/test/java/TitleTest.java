/*
 * Checks that the title shows its art, and that the left soft key brings up the menu once the fade
 * ends.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
	@Test
	public void leftSoftKeyFadesTitleToMenu() {
		BoxingGame game = Phone.start();
		assertEquals(Phone.TITLE, Phone.screen(game));
		assertEquals(Phone.TITLE_ART, Phone.pixel(game, 0, 0));
		Phone.press(game, Phone.LEFT_SOFT, Phone.MENU);
		assertEquals(Phone.MENU_ART, Phone.pixel(game, 0, 0));
	}
}
