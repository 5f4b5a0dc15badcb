import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
	@Test
	public void leftSoftKeyFadesTitleToMenu() {
		BoxingGame game = Phone.start();
		assertEquals(Phone.TITLE, Phone.screen(game));
		assertEquals(0xFF880000, Phone.paint(game)[0]);
		game.keyPressed(Phone.LEFT_SOFT);
		Phone.waitFor("menu faded in", () -> Phone.screen(game) == Phone.MENU && (Byte) Phone.get(BoxingGame.class, "transitionState") == 0);
		assertEquals(0xFF006600, Phone.paint(game)[0]);
	}
}
