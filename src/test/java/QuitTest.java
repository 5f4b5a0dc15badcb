/*
 * Checks that the right soft key on the title clears the canvas at once and then destroys the
 * MIDlet. It waits until MicroEmulator's current MIDlet is no longer this instance.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
	@Test
	public void rightSoftKeyOnTitleEndsMidlet() {
		BoxingGame game = Phone.start();
		assertSame(Dembels.instance, MIDletBridge.getCurrentMIDlet());
		game.keyPressed(Phone.RIGHT_SOFT);
		assertNull(Dembels.instance.screen);
		Phone.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != Dembels.instance);
	}
}
