/*
 * Entry point. The first startApp creates the game canvas, shows it, waits 1.5 s and opens the
 * title screen. Later calls resume with startNextRound, pauseApp clears the fighters, and
 * destroyApp ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Dembels extends MIDlet {
	public static Dembels instance;
	
	public Display display;
	public BoxingGame screen;
	
	public Dembels() {
		instance = this;
		display = Display.getDisplay(this);
	}
	private void quit() {
		if ( screen != null ) {
			screen = null;
		}
		notifyDestroyed();
	}

	public void startApp() {
		if ( screen == null ) {
			screen = new BoxingGame();
			display.setCurrent(screen);
			try {
				Thread.sleep(1500);
			} catch ( Exception e ) {
			}
			screen.openTitle(false);
		} else screen.startNextRound();
	}

	public void pauseApp() {
		if ( screen != null )
			screen.clearFighters();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		quit();
	}
}
