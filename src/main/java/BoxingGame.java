/*
 * Runs a fighting game on one canvas. It has a menu and fighter-selection flow, a timed fight
 * against an opponent steered by a timer task, and banners for rounds, wins and losses. Each
 * screen has load, release, key, paint and step methods: keyPressed and paint dispatch on screen,
 * and run() loops forever calling the current screen's step method. Screens are drawn once into
 * ARGB 4444 short buffers, and a fade rewrites the alpha nibble of every pixel one step per pass
 * while transitionState names the fade; most key handlers ignore input until it is back to zero.
 * The fight keeps its state in player, opponent and the round counters, and roundEnded pauses the
 * clock, the fighters' updates and the opponent's choices while screens change.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor starts a thread on run(), while keyPressed and paint are called by the
 * platform's event thread, so the screen and fight fields are read and written from more than one
 * thread.
 */
public class BoxingGame extends BaseCanvas implements Runnable {
	/**
	 * Screen ids. Zero is the state before openTitle runs: paint then shows the splash image, and
	 * run() finds no matching step.
	 */
	private static final byte SCREEN_TITLE = 1, SCREEN_MENU = 2, SCREEN_CONTROLS = 3, SCREEN_CREDITS = 4, SCREEN_SELECT = 5, SCREEN_VERSUS = 6,
		SCREEN_FIGHT = 7, SCREEN_ROUND_BANNER = 8, SCREEN_WIN_BANNER = 9, SCREEN_LOSE_BANNER = 10, SCREEN_PREVIEW = 11;
	/**
	 * screen picks the step, paint and key handler. pendingScreen records where a fade-out should
	 * lead, and paintVersus also reads it to choose between its box and its full-screen snapshot.
	 * Both are volatile because the key, paint and game threads all read them.
	 */
	private volatile byte screen, pendingScreen;
	/**
	 * Fade states come in out/in pairs, one pair per screen. Each step method acts only on its own
	 * pair and otherwise returns without change.
	 */
	private static final byte STATE_TITLE_FADE_OUT = 1, STATE_TITLE_FADE_IN = 2, STATE_MENU_FADE_OUT = 3, STATE_MENU_FADE_IN = 4, STATE_CONTROLS_FADE_OUT = 5,
		STATE_CONTROLS_FADE_IN = 6, STATE_CREDITS_FADE_OUT = 7, STATE_CREDITS_FADE_IN = 8, STATE_SELECT_FADE_OUT = 9, STATE_SELECT_FADE_IN = 10,
		STATE_VERSUS_FADE_OUT = 11, STATE_VERSUS_FADE_IN = 12, STATE_RESERVED = 13, STATE_PREVIEW_FADE_OUT = 14, STATE_PREVIEW_FADE_IN = 15, STATE_FIGHT_FADE_OUT = 16,
		STATE_FIGHT_FADE_IN = 17, STATE_ROUND_FADE_OUT = 18, STATE_ROUND_FADE_IN = 19, STATE_WIN_FADE_OUT = 20, STATE_WIN_FADE_IN = 21, STATE_LOSE_FADE_OUT = 22, STATE_LOSE_FADE_IN = 23;
	/**
	 * Zero means no fade is running. Key handlers ignore input while it is non-zero, and the fade
	 * routines compare it against the STATE_ values.
	 */
	private static volatile byte transitionState = 0;
	// Fade levels are written into the alpha nibble of the ARGB 4444 pixel buffers
	private static final byte MAX_ALPHA = 15;
	/**
	 * Fade levels run from MIN_ALPHA to MAX_ALPHA. The menu-flow fades step by 3 (0, 3, 6, 9, 12,
	 * 15: five steps each way) and the banner fades step by 1, so each lands exactly on a bound.
	 */
	private static final int MIN_ALPHA = 0;
	/**
	 * Current alpha of each screen's buffer. It only means something while that buffer is loaded;
	 * the load methods reset it to MIN_ALPHA, and openTitle may set MAX_ALPHA instead.
	 */
	private static byte titleFade = 15, menuFade = 15, controlsFade = 15, creditsFade = 15, selectFade = 15, versusFade = 15,
		previewFade = 15, fightFade = 15, roundBannerFade = 15, winBannerFade = 15, loseBannerFade = 15;
	/**
	 * One pixel buffer per screen, in 4444 format, with the drawn area's width as scan length.
	 * Most are sized one row taller than the area they hold, and getPixels fills only the area
	 * rows. The release methods null them so the memory can be collected.
	 */
	private static short[] titlePixels, menuPixels, controlsPixels, creditsPixels, selectPixels, versusPixels, previewPixels, fightPixels,
		roundBannerPixels, winBannerPixels, loseBannerPixels;
	/**
	 * Seeded from the clock; used for the single-mode opponent pick and for the opponent's random
	 * attack.
	 */
	private static final Random random = new Random(System.currentTimeMillis());
	private static Thread gameThread;
	/**
	 * Menu rows in display order; menuIndex wraps between MENU_SELECT_FIGHTER and MENU_EXIT.
	 */
	private static final byte MENU_SELECT_FIGHTER = 0, MENU_CONTINUE = 1, MENU_CONTROLS = 2, MENU_CREDITS = 3, MENU_EXIT = 4, MENU_UNUSED = 5;
	private byte menuIndex;
	/**
	 * Round wins needed to take a match. Every round gives a win to one side, so a match is best
	 * of three.
	 */
	private static final byte ROUND_LIMIT = 2;
	/**
	 * Top y of the first menu row; the highlight for row i is drawn at HEAD_OFFSET + i * 30.
	 */
	private static final byte HEAD_OFFSET = 40;
	/**
	 * Size of the controls and credits panel, set in the constructor. The panel is drawn at (2,
	 * 40), so height - 52 leaves 12 px below it and width - 4 leaves 2 px on each side.
	 */
	private static int panelHeight;
	private static int panelWidth;
	/**
	 * Background index chosen by setupOpponent; startNextRound reloads the same background when a
	 * paused fight resumes.
	 */
	private static int fighterBackIndex;
	/**
	 * selectedPlayer is the select-screen cursor, 0 to 2. selectedOpponent indexes the opponent
	 * name and photo tables in loadPreview and paintFight.
	 */
	private static int selectedPlayer, selectedOpponent;
	/**
	 * Opponent sequence, indexed by matchIndex - 1. onVersusKey fills slot 0 in single mode, or
	 * slots 0 and 1 in dual mode with the two fighters the player did not pick. Slots 2 to 4 stay
	 * 3, 4 and 5, so a dual run meets five opponents and endRound finishes it at matchIndex 5.
	 */
	private static int[] opponentOrder = new int[]{-1, -1, 3, 4, 5};
	/**
	 * opponentMode is also the versus cursor row: 0 for the upper option, 1 for the lower.
	 */
	public static final byte MODE_SINGLE = 0, MODE_DUAL = 1;
	public int opponentMode;
	/**
	 * Versus box geometry. The box is drawn at (boxMargin, versusBoxY), boxWidth = width - 8 is
	 * set in the constructor, and the box is split into two rows of boxHeight / 2 = 46 px.
	 */
	private static int versusBoxY = 64, boxMargin = 4, boxWidth, boxHeight = 92;
	/**
	 * EDGE_MARGIN bounds movement in canMove. FIGHTER_SLOT_H is the preview frame height and also
	 * the y of the health-bar repaints in tryHit.
	 */
	public static final int EDGE_MARGIN = 50, FIGHTER_SLOT_H = 50;
	public int rightX;
	public static final int HUD_Y = 48, BAR_PADDING = 4, BAR_MARGIN = 2;
	/**
	 * Fight HUD layout, set in startMatch. leftX is both the clock x and the health-bar width,
	 * rightX is the opponent bar's x, and barY is the stamina bar's y.
	 */
	public int leftX, barY;
	private Image backgroundImage, titleLogo, logoImage;
	/**
	 * Digit sprites 8 x 7; frame 10 is drawn between minutes and seconds.
	 */
	private SpriteSheet numberFont;
	/**
	 * Background draw offset. canMove scrolls backX when a fighter pushes against an edge.
	 */
	private int backX, backY;
	/**
	 * True while the fight is paused or between screens; updateFight, the AI task and onFightKey
	 * then leave the fighters alone. loadMenu reads it to put the cursor on Continue, and
	 * fadePreview reads it to choose between starting and resuming.
	 */
	public boolean roundEnded = false;
	public static final int FULL_HEALTH = 100;
	private static final int GAP_HALF = 80;
	/**
	 * Round length. The clock counts roundTimeMs up to this in 1000 ms steps, so 60 ticks end a
	 * round.
	 */
	public static final int ROUND_TIME_MS = 60000;
	/**
	 * lastTickMs is the wall-clock time of the last clock step; startAiTimer resets both fields.
	 */
	public long roundTimeMs, lastTickMs;
	public Soldier player, opponent;
	public int lastAttack;
	/**
	 * matchIndex is 1-based and selects the dual-mode opponent from opponentOrder. playerWins and
	 * opponentWins count rounds won in the current match.
	 */
	public byte keyRepeat, roundNumber, matchIndex, playerWins, opponentWins;
	/**
	 * Fighter state kept across clearFighters. startNextRound rebuilds both fighters from it, and
	 * endRound writes the reset x and health here as well as on the live fighters.
	 */
	private int savedPlayerX, savedPlayerY, savedPlayerHealth, savedOpponentX, savedOpponentY, savedOpponentHealth;
	/**
	 * Static and created once. Later startAiTimer calls only reset the clock, and the same task
	 * keeps running across rounds and matches.
	 */
	private static Timer aiTimer;
	private static final int ARENA_W = 80, MARGIN2 = 40;
	/**
	 * Round banner width; drawn at x 40, it is centred with 40 px on each side.
	 */
	private static int roundBannerWidth;
	/**
	 * WIN_BOX_H is the height of the win and lose boxes, which are drawn at (4, 80).
	 */
	private static final int BANNER_HEIGHT = 32, BANNER_BORDER = 4, BANNER_Y = 80, WIN_BOX_H = 52;
	public Image splashImage;

	/**
	 * Derives the layout from the canvas size, then starts the game thread before loading the
	 * splash. Until openTitle runs, screen is 0, so the loop matches no screen and paint draws
	 * only the splash. A failed load leaves splashImage null, and then nothing is drawn.
	 */
	public BoxingGame() {
		panelHeight = height - 40 - 12;
		panelWidth = width - 4;
		boxWidth = width - (boxMargin << 1);
		roundBannerWidth = width - 80;
		try {
			gameThread = new Thread(this);
			gameThread.start();
			splashImage = Image.createImage("/games--176x220.png");
		} catch (Exception ex) {
		}
	}

	/**
	 * Public entry to the title screen. It drops the splash, draws the title image into an
	 * offscreen image and reads it back as 4444 pixels. It then either starts a fade-in from alpha
	 * 0 or shows the image at once with no fade. roundEnded is cleared so that a later menu opens
	 * on its first row.
	 */
	public void openTitle(boolean fadeIn) {
		splashImage = null;
		System.gc();
		roundEnded = false;
		try {
			Image titleImage = Image.createImage("/theTitle.png");
			Graphics g = DirectUtils.createImage(width, height, 0).getGraphics();
			g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			titlePixels = new short[(height + 1) * width];
			dg.getPixels(titlePixels, 0, width, 0, 0, width, height, 4444);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		screen = SCREEN_TITLE;
		if (fadeIn) {
			transitionState = STATE_TITLE_FADE_IN;
			titleFade = MIN_ALPHA;
		} else {
			transitionState = 0;
			titleFade = MAX_ALPHA;
		}
		// serviceRepaints makes the queued paint happen before this method returns.
		repaint();
		serviceRepaints();
	}

	private void releaseTitle() {
		titlePixels = null;
		System.gc();
	}

	/**
	 * Code -7 asks the midlet to destroy itself through Dembels.instance, and -6 starts the fade
	 * to the menu. There is no transitionState check here, so -6 during the fade-in turns it into
	 * a fade-out from the current level.
	 */
	private void onTitleKey(int key) {
		switch (key) {
			case -7:
				try {
					Dembels.instance.destroyApp(false);
					return;
				} catch (Exception ex) {
					return;
				}
			case -6: {
				transitionState = STATE_TITLE_FADE_OUT;
				return;
			}
			default: {
				return;
			}
		}
	}

	private void paintTitle(Graphics g) {
		if (titlePixels != null) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, width, height);
			dg.drawPixels(titlePixels, true, 0, width, 0, 0, width, height, 0, 4444);
		}
	}

	/**
	 * One fade step per call from run(). Fading out lowers titleFade by 3 and rewrites every
	 * pixel; at 0 it loads the menu, which takes over screen and transitionState, and only then
	 * drops the title buffer. Fading in raises the level to 15 and then clears transitionState.
	 */
	private void fadeTitle() {
		if (transitionState == STATE_TITLE_FADE_OUT) {
			if (titleFade > MIN_ALPHA) {
				titleFade -= 3;
				for (int i = 0; i < titlePixels.length; ++i) {
					// Keeps the low 12 colour bits and puts the level in the top nibble: pixel
					// 0xF4A2 at level 12 becomes 0xC4A2.
					titlePixels[i] = (short) (titleFade << 12 | (titlePixels[i] & 0xFFF));
				}
				// While the canvas is hidden the fade still advances, but nothing is repainted.
				if (isShown()) {
					repaint();
					serviceRepaints();
					return;
				}
			} else {
				transitionState = 0;
				loadMenu();
				this.releaseTitle();
				return;
			}
		} else {
			if (transitionState == STATE_TITLE_FADE_IN) {
				if (titleFade < MAX_ALPHA) {
					titleFade += 3;
					for (int i = 0; i < titlePixels.length; ++i) {
						titlePixels[i] = (short) (titleFade << 12 | (titlePixels[i] & 0xFFF));
					}
				} else {
					transitionState = 0;
				}
				if (this.isShown()) {
					this.repaint();
					this.serviceRepaints();
				}
			}
		}
	}

	/**
	 * Builds the menu buffer at alpha 0 and starts its fade-in. The cursor goes to Continue when
	 * roundEnded marks a paused fight, and to the first row otherwise.
	 */
	private void loadMenu() {
		try {
			Image menuImage = Image.createImage("/menu.png");
			Graphics g = DirectUtils.createImage(width, height, 0).getGraphics();
			g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			menuPixels = new short[(height + 1) * width];
			dg.getPixels(menuPixels, 0, width, 0, 0, width, height, 4444);
			menuFade = MIN_ALPHA;
			for (int i = 0; i < menuPixels.length; ++i) {
				menuPixels[i] = (short) (menuFade << 12 | (menuPixels[i] & 0xFFF));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		screen = SCREEN_MENU;
		if (!roundEnded) {
			menuIndex = MENU_SELECT_FIGHTER;
		} else {
			menuIndex = MENU_CONTINUE;
		}
		// Setting the fade-in state here replaces whatever fade state the caller left, which the
		// banner fades and fadeSelect rely on when they call this at the end of their fade-out.
		transitionState = STATE_MENU_FADE_IN;
	}

	private void releaseMenu() {
		menuPixels = null;
		System.gc();
	}

	/**
	 * Ignored during fades. Codes -6 and 53 (digit 5) act on the current row; -2 and 56 (digit 8)
	 * move the cursor down, and -1 and 50 (digit 2) move it up, wrapping at both ends. Rows that
	 * leave the menu set pendingScreen and fade out, while Controls and Credits open a panel over
	 * the menu at once without fading it.
	 */
	private void onMenuKey(int key) {
		if (transitionState != 0) {
			return;
		}
		switch (key) {
			case -6:
			case 53: {
				switch (menuIndex) {
					case MENU_SELECT_FIGHTER: {
						pendingScreen = SCREEN_SELECT;
						transitionState = STATE_MENU_FADE_OUT;
						break;
					}
					case MENU_CONTINUE: {
						// Continue acts only when roundEnded marks a paused fight; otherwise the
						// key does nothing.
						if (roundEnded) {
							pendingScreen = SCREEN_FIGHT;
							transitionState = STATE_MENU_FADE_OUT;
							break;
						}
						break;
					}
					case MENU_CONTROLS: {
						loadControls();
						break;
					}
					case MENU_CREDITS: {
						loadCredits();
						break;
					}
					case MENU_EXIT: {
						pendingScreen = SCREEN_TITLE;
						transitionState = STATE_MENU_FADE_OUT;
						break;
					}
				}
				return;
			}
			case -2:
			case 56: {
				if (menuIndex < MENU_EXIT) {
					++menuIndex;
				} else {
					menuIndex = MENU_SELECT_FIGHTER;
				}
				repaint();
				serviceRepaints();
				return;
			}
			case -1:
			case 50: {
				if (menuIndex > MENU_SELECT_FIGHTER) {
					--menuIndex;
				} else {
					menuIndex = MENU_EXIT;
				}
				repaint();
				serviceRepaints();
				return;
			}
		}
	}

	private void paintMenu(Graphics g) {
		g.setClip(0, 0, width, height);
		if (menuPixels != null) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, width, height);
			dg.drawPixels(menuPixels, true, 0, width, 0, 0, width, height, 0, 4444);
			if (transitionState == 0) {
				int left = 22;
				int saveColor = g.getColor();
				g.setColor(RED);
				int rowHeight = 26;
				// Rows are 26 px high with 4 px between them, so row 3 (Credits) is outlined at y
				// = 40 + 3 * 30 = 130, from x 22 and width - 44 wide.
				int selectionTop = HEAD_OFFSET + menuIndex * (rowHeight + 4);
				g.drawRect(left, selectionTop, width - (left << 1), rowHeight);
				g.setColor(saveColor);
			}
		}
	}

	/**
	 * At the end of a fade-out, pendingScreen picks the next screen: the title (faded in), the
	 * select screen, or the paused fight resumed through startNextRound. On the title and select
	 * paths the menu buffer is dropped after the next screen is loaded.
	 */
	private void fadeMenu() {
		if (transitionState == STATE_MENU_FADE_OUT) {
			if (menuFade > MIN_ALPHA) {
				menuFade -= 3;
				for (int i = 0; i < menuPixels.length; ++i) {
					menuPixels[i] = (short) (menuFade << 12 | (menuPixels[i] & 0xFFF));
				}
				if (isShown()) {
					repaint();
					serviceRepaints();
				}
			} else {
				transitionState = 0;
				if (pendingScreen == SCREEN_TITLE) {
					openTitle(true);
					releaseMenu();
				}
				if (pendingScreen == SCREEN_SELECT) {
					loadSelect();
					releaseMenu();
				}
				if (pendingScreen == SCREEN_FIGHT) {
					startNextRound();
				}
			}
		} else {
			if (transitionState == STATE_MENU_FADE_IN) {
				if (menuFade < MAX_ALPHA) {
					menuFade += 3;
					for (int i = 0; i < menuPixels.length; ++i) {
						menuPixels[i] = (short) (menuFade << 12 | (menuPixels[i] & 0xFFF));
					}
				} else {
					transitionState = 0;
				}
				if (isShown()) {
					repaint();
					serviceRepaints();
				}
			}
		}
	}

	/**
	 * Draws a bordered black panel with a heading at y 28 and the remaining lines at x 16, 10 px
	 * apart from y 38, then reads it into controlsPixels. The panel fades in over the menu, which
	 * paintControls draws first.
	 */
	private void loadControls() {
		try {
			String[] controlsLines = new String[] {
				"\u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435",
				"",
				"4 - \u0432\u043b\u0435\u0432\u043e",
				"6 - \u0432\u043f\u0440\u0430\u0432\u043e",
				"1 - \u043d\u043e\u0433\u043e\u0439 \u0432\u0432\u0435\u0440\u0445",
				"7 - \u043d\u043e\u0433\u043e\u0439 \u0432\u043d\u0438\u0437",
				"3 - \u0443\u0434\u0430\u0440 \u0440\u0443\u043a\u043e\u0439",
				"2 - \u043f\u0440\u044b\u0436\u043e\u043a"
			};
			Graphics g = DirectUtils.createImage(panelWidth, panelHeight, 0).getGraphics();
			int saveColor = g.getColor();
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, panelWidth, panelHeight);
			g.setColor(WHITE);
			g.drawRect(0, 0, panelWidth - 1, panelHeight - 1);
			// Subtraction binds before >>, and the heading is centred on the full width rather
			// than the panel. With width 176, a 12-character heading and a 6 px font, x = (176 -
			// 72) >> 1 = 52.
			drawText(g, controlsLines[0], fontWhite, width - controlsLines[0].length() * FONT_WIDTH >> 1, 28, Graphics.LEFT | Graphics.TOP);
			for (byte i = 1; i < controlsLines.length; ++i) {
				drawText(g, controlsLines[i], fontWhite, 16, 28 + i * 10, Graphics.LEFT | Graphics.TOP);
			}
			g.setColor(saveColor);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			controlsPixels = new short[(panelHeight + 1) * panelWidth];
			dg.getPixels(controlsPixels, 0, panelWidth, 0, 0, panelWidth, panelHeight, 4444);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		screen = SCREEN_CONTROLS;
		transitionState = STATE_CONTROLS_FADE_IN;
		controlsFade = MIN_ALPHA;
	}

	private void releaseControls() {
		controlsPixels = null;
		System.gc();
	}

	/**
	 * Any key closes the panel, but only once its fade-in has finished.
	 */
	private void onControlsKey(int key) {
		if (transitionState != 0) {
			return;
		}
		transitionState = STATE_CONTROLS_FADE_OUT;
	}

	/**
	 * Draws the menu first, then the panel at (2, 40) blended by its alpha, so the menu shows
	 * through while the panel fades.
	 */
	private void paintControls(Graphics g) {
		this.paintMenu(g);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawPixels(controlsPixels, true, 0, panelWidth, 2, 40, panelWidth, panelHeight, 0, 4444);
	}

	/**
	 * The end of a fade-out returns to SCREEN_MENU without reloading it, because menuPixels was
	 * kept at full alpha while the panel was up.
	 */
	private void fadeControls() {
		if (transitionState == STATE_CONTROLS_FADE_OUT) {
			if (controlsFade > MIN_ALPHA) {
				controlsFade -= 3;
				for (int i = 0; i < controlsPixels.length; ++i) {
					controlsPixels[i] = (short) (controlsFade << 12 | (controlsPixels[i] & 0xFFF));
				}
			} else {
				transitionState = 0;
				releaseControls();
				screen = SCREEN_MENU;
			}
			if (isShown()) {
				repaint();
				serviceRepaints();
			}
		} else {
			if (transitionState == STATE_CONTROLS_FADE_IN) {
				if (controlsFade < MAX_ALPHA) {
					controlsFade += 3;
					for (int i = 0; i < controlsPixels.length; ++i) {
						controlsPixels[i] = (short) (controlsFade << 12 | (controlsPixels[i] & 0xFFF));
					}
				} else {
					transitionState = 0;
				}
				if (isShown()) {
					repaint();
					serviceRepaints();
				}
			}
		}
	}

	/**
	 * Only the bordered frame goes into the buffer; paintCredits draws the text lines live with a
	 * system font.
	 */
	private void loadCredits() {
		try {
			Graphics g = DirectUtils.createImage(panelWidth, panelHeight, 0).getGraphics();
			int saveColor = g.getColor();
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, panelWidth, panelHeight);
			g.setColor(WHITE);
			g.drawRect(0, 0, panelWidth - 1, panelHeight - 1);
			g.setColor(saveColor);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			creditsPixels = new short[(panelHeight + 1) * panelWidth];
			dg.getPixels(creditsPixels, 0, panelWidth, 0, 0, panelWidth, panelHeight, 4444);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		screen = SCREEN_CREDITS;
		transitionState = STATE_CREDITS_FADE_IN;
		creditsFade = MIN_ALPHA;
	}

	private void releaseCredits() {
		creditsPixels = null;
		System.gc();
	}

	private void onCreditsKey(int key) {
		if (transitionState != 0) {
			return;
		}
		transitionState = STATE_CREDITS_FADE_OUT;
	}

	private void paintCredits(Graphics g) {
		paintMenu(g);
		if (creditsPixels != null) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			dg.drawPixels(creditsPixels, true, 0, panelWidth, 2, 40, panelWidth, panelHeight, 0, 4444);
			// The text has no alpha of its own, so it is drawn only from level 8 up: at levels 9,
			// 12 and 15 on the way in, and at 15, 12 and 9 on the way out.
			if (creditsFade >= 8) {
				g.setClip(0, 0, width, height);
				int saveColor = g.getColor();
				g.setColor(WHITE);
				Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				Font previousFont = g.getFont();
				g.setFont(smallFont);
				g.drawString("www.studio.example", width >> 1, 90, Graphics.HCENTER | Graphics.TOP);
				g.drawString("j2me@studio.example", width >> 1, 110, Graphics.HCENTER | Graphics.TOP);
				g.drawString("brew@studio.example", width >> 1, 130, Graphics.HCENTER | Graphics.TOP);
				g.setFont(previousFont);
				g.setColor(saveColor);
			}
		}
	}

	private void fadeCredits() {
		if (transitionState == STATE_CREDITS_FADE_OUT) {
			if (creditsFade > MIN_ALPHA) {
				creditsFade -= 3;
				for (int i = 0; i < creditsPixels.length; ++i) {
					creditsPixels[i] = (short) (creditsFade << 12 | (creditsPixels[i] & 0xFFF));
				}
			} else {
				transitionState = 0;
				releaseCredits();
				screen = SCREEN_MENU;
			}
			if (isShown()) {
				repaint();
				serviceRepaints();
			}
		} else {
			if (transitionState == STATE_CREDITS_FADE_IN) {
				if (creditsFade < MAX_ALPHA) {
					creditsFade += 3;
					for (int i = 0; i < creditsPixels.length; ++i) {
						creditsPixels[i] = (short) (creditsFade << 12 | (creditsPixels[i] & 0xFFF));
					}
				} else {
					transitionState = 0;
				}
				if (isShown()) {
					repaint();
					serviceRepaints();
				}
			}
		}
	}

	/**
	 * Renders the selection screen: frame 1 of the titles sheet as a header, three portraits from
	 * fotki.png at y 26, 80 and 134, and a name beside each, vertically centred on its photo. It
	 * resets roundNumber and the cursor, clears roundEnded, and starts a fade-in from alpha 0.
	 */
	private void loadSelect() {
		roundEnded = false;
		try {
			SpriteSheet portraits = new SpriteSheet("/fotki.png", PHOTO_WIDTH, PHOTO_HEIGHT);
			Graphics g = DirectUtils.createImage(width, height, 0).getGraphics();
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			int saveColor = g.getColor();
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, width, height);
			titles.draw(g, 1, width >> 1, 4, Graphics.TOP | Graphics.HCENTER);
			int slotTop = 26;
			int slotSpacing = 54;
			int photoX = 8;
			portraits.draw(g, 0, photoX, slotTop, Graphics.LEFT | Graphics.TOP);
			portraits.draw(g, 7, photoX, slotTop + slotSpacing, Graphics.LEFT | Graphics.TOP);
			portraits.draw(g, 2, photoX, slotTop + slotSpacing * 2, Graphics.LEFT | Graphics.TOP);
			drawText(g, "\u043a\u0440\u044b\u0448\u043a\u0438\u043d", fontWhite, 80, slotTop + PHOTO_HEIGHT / 2 - 4, Graphics.LEFT | Graphics.TOP);
			drawText(g, "\u043f\u0435\u0442\u0440\u0435\u043d\u043a\u043e", fontWhite, 80, slotTop + slotSpacing + PHOTO_HEIGHT / 2 - 4, Graphics.LEFT | Graphics.TOP);
			drawText(g, "\u0431\u0430\u043a\u0438\u0440\u043e\u0432", fontWhite, 80, slotTop + slotSpacing * 2 + PHOTO_HEIGHT / 2 - 4, Graphics.LEFT | Graphics.TOP);
			g.setColor(saveColor);
			selectPixels = new short[(height + 1) * width];
			dg.getPixels(selectPixels, 0, width, 0, 0, width, height, 4444);
			portraits = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		roundNumber = 1;
		selectedPlayer = 0;
		screen = SCREEN_SELECT;
		transitionState = STATE_SELECT_FADE_IN;
		selectFade = MIN_ALPHA;
	}

	private void releaseSelect() {
		selectPixels = null;
		System.gc();
	}

	/**
	 * Ignored during fades. -6 or 53 opens the versus box over this screen at once, and -7 fades
	 * back to the menu. -2/56 and -1/50 move the cursor over the three fighters, wrapping at both
	 * ends. Every accepted key repaints, even one that maps to nothing.
	 */
	private void onSelectKey(int key) {
		if (transitionState != 0) {
			return;
		}
		switch (key) {
			case -6:
			case 53: {
				loadVersus();
				break;
			}
			case -7: {
				transitionState = STATE_SELECT_FADE_OUT;
				break;
			}
			case -2:
			case 56: {
				if (selectedPlayer < 2) {
					++selectedPlayer;
				} else {
					selectedPlayer = 0;
				}
				break;
			}
			case -1:
			case 50: {
				if (selectedPlayer > 0) {
					--selectedPlayer;
				} else {
					selectedPlayer = 2;
				}
				break;
			}
		}
		repaint();
		serviceRepaints();
	}

	private void paintSelect(Graphics g) {
		if (selectPixels != null) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, width, height);
			dg.drawPixels(selectPixels, true, 0, width, 0, 0, width, height, 0, 4444);
			// The cursor is hidden during this screen's own fade states.
			if (transitionState != STATE_SELECT_FADE_OUT && transitionState != STATE_SELECT_FADE_IN) {
				int saveColor = g.getColor();
				g.setColor(RED);
				int slotTop = 26;
				int slotSpacing = 54;
				int slotH = 50;
				// Slots are 54 px apart, so fighter 2 is outlined at y = 26 + 108 = 134, 50 px
				// high.
				int selectionTop = slotTop + selectedPlayer * slotSpacing;
				g.drawRect(boxMargin, selectionTop, width - (boxMargin << 1), slotH);
				g.setColor(saveColor);
			}
		}
	}

	/**
	 * A fade-out here leads only to the menu. The screen's other exit, confirming a fighter, goes
	 * through loadVersus and does not fade this buffer.
	 */
	private void fadeSelect() {
		if (transitionState == STATE_SELECT_FADE_OUT) {
			if (selectFade > MIN_ALPHA) {
				selectFade -= 3;
				for (int i = 0; i < selectPixels.length; ++i) {
					selectPixels[i] = (short) (selectFade << 12 | (selectPixels[i] & 0xFFF));
				}
				if (isShown()) {
					repaint();
					serviceRepaints();
					return;
				}
			} else {
				// transitionState is left at STATE_SELECT_FADE_OUT here; loadMenu replaces it with
				// STATE_MENU_FADE_IN.
				loadMenu();
				releaseSelect();
				return;
			}
		} else {
			if (transitionState == STATE_SELECT_FADE_IN) {
				if (selectFade < MAX_ALPHA) {
					selectFade += 3;
					for (int i = 0; i < selectPixels.length; ++i) {
						selectPixels[i] = (short) (selectFade << 12 | (selectPixels[i] & 0xFFF));
					}
				} else {
					transitionState = 0;
				}
				if (isShown()) {
					repaint();
					serviceRepaints();
				}
			}
		}
	}

	/**
	 * Builds the two-option box (boxWidth x boxHeight) with one label in each half, sets it to
	 * alpha 0 and fades it in over the select screen. opponentMode resets to the upper option each
	 * time.
	 */
	private void loadVersus() {
		try {
			Graphics g = DirectUtils.createImage(boxWidth, boxHeight, 0).getGraphics();
			String randomLabel = "\u0441\u043b\u0443\u0447\u0430\u0439\u043d\u044b\u0439 \u043f\u0440\u043e\u0442\u0438\u0432\u043d\u0438\u043a";
			String championLabel = "\u0447\u0435\u043c\u043f\u0438\u043e\u043d\u0430\u0442";
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, boxWidth, boxHeight);
			g.setColor(WHITE);
			g.drawRect(0, 0, boxWidth - 1, boxHeight - 1);
			// x centres, on the full width, a string one character longer than the label. y places
			// the labels at boxHeight / 4 - 4 = 19 and 3 * boxHeight / 4 - 4 = 65 inside the box.
			drawText(g, randomLabel, fontWhite, width - (randomLabel.length() + 1) * FONT_WIDTH >> 1, (boxHeight >> 2) - 4, Graphics.LEFT | Graphics.TOP);
			drawText(g, championLabel, fontWhite, width - (championLabel.length() + 1) * FONT_WIDTH >> 1, (boxHeight >> 1) + (boxHeight >> 2) - 4, Graphics.LEFT | Graphics.TOP);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			versusPixels = new short[(boxHeight + 1) * boxWidth];
			dg.getPixels(versusPixels, 0, boxWidth, 0, 0, boxWidth, boxHeight, 4444);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		versusFade = MIN_ALPHA;
		for (int i = 0; i < versusPixels.length; ++i) {
			versusPixels[i] = (short) (versusFade << 12 | (versusPixels[i] & 0xFFF));
		}
		opponentMode = MODE_SINGLE;
		screen = SCREEN_VERSUS;
		transitionState = STATE_VERSUS_FADE_IN;
	}

	private void releaseVersus() {
		versusPixels = null;
		System.gc();
	}

	/**
	 * Ignored during fades. -7 or 22 fades the box out and returns to the select screen. -6 or 53
	 * fixes the opponents, renders the whole current screen into a full-screen buffer and sets
	 * pendingScreen to SCREEN_PREVIEW, so the fade-out dims the select screen and the box
	 * together. The up and down pairs toggle opponentMode between its two values.
	 */
	private void onVersusKey(int key) {
		if (transitionState == 0) {
			switch (key) {
				case -7:
				case 22: {
					pendingScreen = SCREEN_SELECT;
					transitionState = STATE_VERSUS_FADE_OUT;
					break;
				}
				case -6:
				case 53: {
					if (opponentMode == MODE_SINGLE) {
						do {
							// Draws again while the result equals the player's index. The
							// remainder by 6 can also give 3 to 5, which are opponents the player
							// cannot select.
							selectedOpponent = Math.abs(random.nextInt()) % 6;
						} while (selectedOpponent == selectedPlayer);
						opponentOrder[0] = selectedOpponent;
					} else {
						// Dual mode lists the two fighters the player did not pick, lowest first,
						// ahead of the fixed 3, 4 and 5.
						if (selectedPlayer == 0) {
							opponentOrder[0] = 1;
							opponentOrder[1] = 2;
						}
						if (selectedPlayer == 1) {
							opponentOrder[0] = 0;
							opponentOrder[1] = 2;
						}
						if (selectedPlayer == 2) {
							opponentOrder[0] = 0;
							opponentOrder[1] = 1;
						}
						selectedOpponent = opponentOrder[0];
					}
					Graphics g = DirectUtils.createImage(width, height, 0).getGraphics();
					DirectGraphics dg = DirectUtils.getDirectGraphics(g);
					// paintVersus runs before pendingScreen changes, so it still draws the select
					// screen plus the box into the offscreen image.
					this.paintVersus(g);
					versusPixels = new short[(height + 1) * width];
					dg.getPixels(versusPixels, 0, width, 0, 0, width, height, 4444);
					pendingScreen = SCREEN_PREVIEW;
					transitionState = STATE_VERSUS_FADE_OUT;
					return;
				}
				case -2:
				case 56: {
					if (opponentMode < MODE_DUAL) {
						++opponentMode;
					} else {
						opponentMode = MODE_SINGLE;
					}
					break;
				}
				case -1:
				case 50: {
					if (opponentMode > MODE_SINGLE) {
						--opponentMode;
					} else {
						opponentMode = MODE_DUAL;
					}
					break;
				}
			}
			this.repaint();
			this.serviceRepaints();
		}
	}

	/**
	 * Before confirmation it draws the select screen, the box at (4, 64) and, outside fades, a red
	 * outline of the chosen row. Row 1's outline starts at 64 + 8 + 46 = 118, is 30 px high and
	 * spans x 24 to boxWidth - 16. After confirmation it draws only the full-screen snapshot.
	 */
	private void paintVersus(Graphics g) {
		if (pendingScreen == SCREEN_PREVIEW) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, width, height);
			dg.drawPixels(versusPixels, true, 0, width, 0, 0, width, height, 0, 4444);
		} else {
			this.paintSelect(g);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			dg.drawPixels(versusPixels, true, 0, boxWidth, boxMargin, versusBoxY, boxWidth, boxHeight, 0, 4444);
			if (transitionState == 0) {
				int saveColor = g.getColor();
				g.setColor(RED);
				g.drawRect(boxMargin + 20, versusBoxY + 8 + opponentMode * (boxHeight >> 1), boxWidth - 40, (boxHeight >> 1) - 16);
				g.setColor(saveColor);
			}
		}
	}

	/**
	 * At the end of a fade-out it frees the versus buffer. It then either returns to the
	 * still-loaded select screen, or builds the preview and frees the select buffer after it.
	 */
	private void fadeVersus() {
		if (transitionState == STATE_VERSUS_FADE_OUT) {
			if (versusFade > MIN_ALPHA) {
				versusFade -= 3;
				for (int i = 0; i < versusPixels.length; ++i) {
					versusPixels[i] = (short) (versusFade << 12 | (versusPixels[i] & 0xFFF));
				}
			} else {
				transitionState = 0;
				this.releaseVersus();
				if (pendingScreen == SCREEN_SELECT) {
					screen = SCREEN_SELECT;
				} else {
					loadPreview();
					releaseSelect();
				}
			}
			if (this.isShown()) {
				this.repaint();
				this.serviceRepaints();
			}
		} else {
			if (transitionState == STATE_VERSUS_FADE_IN) {
				if (versusFade < MAX_ALPHA) {
					versusFade += 3;
					for (int i = 0; i < versusPixels.length; ++i) {
						versusPixels[i] = (short) (versusFade << 12 | (versusPixels[i] & 0xFFF));
					}
				} else {
					transitionState = 0;
				}
				if (isShown()) {
					repaint();
					serviceRepaints();
					return;
				}
			}
		}
	}

	/**
	 * Composes the matchup screen from selectedPlayer and selectedOpponent. The player's photo is
	 * at top left, with the name and three info lines to its right; the opponent's photo is at
	 * bottom right, with its lines on the left; both rows are framed in red. The same fighter uses
	 * a different photo frame on each side (fighter 1 is frame 7 for the player and 8 for the
	 * opponent). The result is set to alpha 0 and faded in.
	 */
	private void loadPreview() {
		try {
			Graphics g = DirectUtils.createImage(width, height, 0).getGraphics();
			int margin = 4;
			// Rows: row1Y = 17 + 4 + 8 = 29 and row2Y = 29 + 50 + 12 = 91.
			int row1Y = 17 + margin + 8;
			int row2Y = row1Y + FIGHTER_SLOT_H + margin + 8;
			int playerPhoto = -1, opponentPhoto = -1;
			String playerName = "", opponentName = "";
			String playerHeight = "", opponentHeight = "";
			String playerWeight = "", opponentWeight = "";
			String playerRank = "", opponentRank = "";
			switch (selectedPlayer) {
				case 0: {
					playerPhoto = 0;
					playerName = "\u043a\u0440\u044b\u0448\u043a\u0438\u043d";
					playerHeight = "\u0440\u043e\u0441\u0442 187 \u0441\u043c";
					playerWeight = "\u0432\u0435\u0441 86 \u043a\u0433";
					playerRank = "\u0440\u044f\u0434\u043e\u0432\u043e\u0439";
					break;
				}
				case 1: {
					playerPhoto = 7;
					playerName = "\u043f\u0435\u0442\u0440\u0435\u043d\u043a\u043e";
					playerHeight = "\u0440\u043e\u0441\u0442 190 \u0441\u043c";
					playerWeight = "\u0432\u0435\u0441 91 \u043a\u0433";
					playerRank = "\u0441\u0435\u0440\u0436\u0430\u043d\u0442";
					break;
				}
				case 2: {
					playerPhoto = 2;
					playerName = "\u0431\u0430\u043a\u0438\u0440\u043e\u0432";
					playerHeight = "\u0440\u043e\u0441\u0442 195 \u0441\u043c";
					playerWeight = "\u0432\u0435\u0441 101 \u043a\u0433";
					playerRank = "\u0441\u0442\u0430\u0440\u0448\u0438\u043d\u0430";
					break;
				}
			}
			switch (selectedOpponent) {
				case 0: {
					opponentPhoto = 1;
					opponentName = "\u043a\u0440\u044b\u0448\u043a\u0438\u043d";
					opponentHeight = "\u0440\u043e\u0441\u0442 187 \u0441\u043c";
					opponentWeight = "\u0432\u0435\u0441 86 \u043a\u0433";
					opponentRank = "\u0440\u044f\u0434\u043e\u0432\u043e\u0439";
					break;
				}
				case 1: {
					opponentPhoto = 8;
					opponentName = "\u043f\u0435\u0442\u0440\u0435\u043d\u043a\u043e";
					opponentHeight = "\u0440\u043e\u0441\u0442 190 \u0441\u043c";
					opponentWeight = "\u0432\u0435\u0441 91 \u043a\u0433";
					opponentRank = "\u0441\u0435\u0440\u0436\u0430\u043d\u0442";
					break;
				}
				case 2: {
					opponentPhoto = 3;
					opponentName = "\u0431\u0430\u043a\u0438\u0440\u043e\u0432";
					opponentHeight = "\u0440\u043e\u0441\u0442 195 \u0441\u043c";
					opponentWeight = "\u0432\u0435\u0441 101 \u043a\u0433";
					opponentRank = "\u0441\u0442\u0430\u0440\u0448\u0438\u043d\u0430";
					break;
				}
				case 3: {
					opponentPhoto = 5;
					opponentName = "\u0430\u0431\u0443-\u0445\u0430\u0441\u0430\u043d";
					opponentHeight = "\u0440\u043e\u0441\u0442 189 \u0441\u043c";
					opponentWeight = "\u0432\u0435\u0441 91 \u043a\u0433";
					break;
				}
				case 4: {
					opponentPhoto = 4;
					opponentName = "\u0441\u043c\u0438\u0442";
					opponentHeight = "\u0440\u043e\u0441\u0442 192 \u0441\u043c";
					opponentWeight = "\u0432\u0435\u0441 95 \u043a\u0433";
					opponentRank = "\u0441\u0435\u0440\u0436\u0430\u043d\u0442";
					break;
				}
				case 5: {
					opponentPhoto = 6;
					opponentName = "\u0434\u0438\u043a";
					opponentHeight = "\u0440\u043e\u0441\u0442 198 \u0441\u043c";
					opponentWeight = "\u0432\u0435\u0441 104 \u043a\u0433";
					opponentRank = "\u0431\u0430\u0439\u043a\u0435\u0440";
					break;
				}
			}

			// photos is the inherited sheet field; it is loaded when absent and dropped again
			// after the capture.
			if (photos == null) {
				photos = new SpriteSheet("/fotki.png", PHOTO_WIDTH, PHOTO_HEIGHT);
			}

			g.setColor(0, 0, 0);
			g.fillRect(0, 0, width, height);

			if (titles != null) {
				// Header frame 0 in dual mode, frame 2 in single mode.
				if (opponentMode == MODE_DUAL) {
					titles.draw(g, 0, width >> 1, margin >> 1, Graphics.TOP | Graphics.HCENTER);
				} else {
					titles.draw(g, 2, width >> 1, margin >> 1, Graphics.TOP | Graphics.HCENTER);
				}
			}

			if (photos != null) {
				photos.draw(g, playerPhoto, margin, row1Y, Graphics.TOP | Graphics.LEFT);
				photos.draw(g, opponentPhoto, width - FIGHTER_SLOT_H - margin, row2Y, Graphics.TOP | Graphics.LEFT);
			}

			// Name centred in the space right of the photo: x = 54 + ((width - 58 - length *
			// FONT_WIDTH) >> 1).
			drawText(g, playerName, fontWhite, margin + FIGHTER_SLOT_H + (width - (margin << 1) - FIGHTER_SLOT_H - playerName.length() * FONT_WIDTH >> 1), row1Y + margin, Graphics.LEFT | Graphics.TOP);

			// Info lines: the player's are at y 49, 59 and 69 (infoRow1Y 41 plus 8, then 10 px
			// steps), and the opponent's at 111, 121 and 131 (infoRow2Y 95 plus 16).
			int infoRow1Y = 17 + (margin << 2) + 8;
			int infoRow2Y = 67 + (margin << 2) + margin + 8;

			int infoX = (margin << 1) + FIGHTER_SLOT_H;
			int infoY = infoRow1Y + 8;

			drawText(g, playerHeight, fontWhite, infoX, infoY, Graphics.LEFT | Graphics.TOP);
			drawText(g, playerWeight, fontWhite, infoX, infoY + margin / 2 + 8, Graphics.LEFT | Graphics.TOP);
			drawText(g, playerRank, fontWhite, infoX, infoY + (margin / 2 + 8) * 2, Graphics.LEFT | Graphics.TOP);

			// Opponent name centred in the space left of its photo: x = 4 + ((width - 58 - length
			// * FONT_WIDTH) >> 1).
			drawText(g, opponentName, fontWhite, margin + (width - (margin << 1) - FIGHTER_SLOT_H - opponentName.length() * FONT_WIDTH >> 1), row2Y + margin, Graphics.LEFT | Graphics.TOP);

			infoX = margin << 1;
			infoY = infoRow2Y + 16;

			drawText(g, opponentHeight, fontWhite, infoX, infoY, Graphics.LEFT | Graphics.TOP);
			drawText(g, opponentWeight, fontWhite, infoX, infoY + margin / 2 + 8, Graphics.LEFT | Graphics.TOP);
			drawText(g, opponentRank, fontWhite, infoX, infoY + (margin / 2 + 8) * 2, Graphics.LEFT | Graphics.TOP);

			g.setColor(255, 0, 0);
			g.drawRect(margin, row1Y, width - (margin << 1), FIGHTER_SLOT_H);
			g.drawRect(margin, row2Y, width - (margin << 1), FIGHTER_SLOT_H);

			previewPixels = new short[(height + 1) * width];
			DirectUtils.getDirectGraphics(g).getPixels(previewPixels, 0, width, 0, 0, width, height, 4444);
			photos = null;

			previewFade = MIN_ALPHA;
			for (int i = 0; i < previewPixels.length; ++i) {
				previewPixels[i] = (short) (previewFade << 12 | (previewPixels[i] & 0xFFF));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		screen = SCREEN_PREVIEW;
		transitionState = STATE_PREVIEW_FADE_IN;
	}

	private void releasePreview() {
		previewPixels = null;
		System.gc();
	}

	/**
	 * Once the fade-in is done, any key starts the fade toward the fight, from full level.
	 */
	private void onPreviewKey(int key) {
		if (transitionState != 0) {
			return;
		}
		previewFade = MAX_ALPHA;
		pendingScreen = SCREEN_FIGHT;
		transitionState = STATE_PREVIEW_FADE_OUT;
		repaint();
		serviceRepaints();
	}

	private void paintPreview(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);
		if (previewPixels != null) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			dg.drawPixels(previewPixels, true, 0, width, 0, 0, width, height, 0, 4444);
		}
	}

	/**
	 * At the end of a fade-out the fight starts in one of three ways. A new match starts when
	 * roundEnded is false, the path from the versus screen after loadSelect cleared it. A fresh
	 * round starts through beginBattle when a paused fight has roundTimeMs at 0, as endRound
	 * leaves it for the next dual-mode match. Otherwise the paused round resumes through
	 * startNextRound. The preview buffer is released after the fight is set up.
	 */
	private void fadePreview() {
		if (transitionState == STATE_PREVIEW_FADE_OUT) {
			if (previewFade > MIN_ALPHA) {
				previewFade -= 3;
				for (int i = 0; i < previewPixels.length; ++i) {
					previewPixels[i] = (short) (previewFade << 12 | (previewPixels[i] & 0xFFF));
				}
				if (this.isShown()) {
					this.repaint();
					this.serviceRepaints();
					return;
				}
			} else {
				transitionState = 0;
				if (pendingScreen == SCREEN_SELECT) {
					loadSelect();
				} else {
					if (!roundEnded) {
						startMatch();
					} else {
						if (roundTimeMs == 0L) {
							beginBattle(false);
						} else {
							startNextRound();
						}
					}
				}
				releasePreview();
				return;
			}
		} else {
			if (transitionState == STATE_PREVIEW_FADE_IN) {
				if (previewFade < MAX_ALPHA) {
					previewFade += 3;
					for (int i = 0; i < previewPixels.length; ++i) {
						previewPixels[i] = (short) (previewFade << 12 | (previewPixels[i] & 0xFFF));
					}
				} else {
					transitionState = 0;
				}
				if (this.isShown()) {
					this.repaint();
					this.serviceRepaints();
				}
			}
		}
	}

	/**
	 * Frees the current background before loading the next one. Indexes 0 to 3 map to back1,
	 * back3, back4 and back2; any other index, or a failed load, leaves backgroundImage null, and
	 * paintFight then skips it.
	 */
	private void loadBackground(int backIndex) {
		try {
			if (backgroundImage != null) {
				backgroundImage = null;
				System.gc();
			}
			switch (backIndex) {
				case 0: {
					backgroundImage = Image.createImage("/back1.png");
					return;
				}
				case 1: {
					backgroundImage = Image.createImage("/back3.png");
					return;
				}
				case 2: {
					backgroundImage = Image.createImage("/back4.png");
					return;
				}
				case 3: {
					backgroundImage = Image.createImage("/back2.png");
					break;
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Replaces the opponent. It records the index and picks the background (opponents 0 to 2 share
	 * background 0; 3, 4 and 5 each have their own). It then creates the opponent at full health
	 * at x = (width + 80) >> 1, y 100, and loads the background. The old opponent and background
	 * are dropped and collected before the new images load.
	 */
	private void setupOpponent(int opponentIndex) {
		opponent = null;
		backgroundImage = null;
		System.gc();
		selectedOpponent = opponentIndex;
		fighterBackIndex = 0;
		switch (opponentIndex) {
			case 0:
			case 1:
			case 2:
				fighterBackIndex = 0;
				break;
			case 3:
				fighterBackIndex = 1;
				break;
			case 4:
				fighterBackIndex = 2;
				break;
			case 5:
				fighterBackIndex = 3;
				break;
		}
		opponent = new Soldier(opponentIndex, FULL_HEALTH, width + 80 >> 1, 100, false, this);
		loadBackground(fighterBackIndex);
	}

	/**
	 * The player starts 80 px left of the opponent. With width 176 that is x 48 against 128, so
	 * fighterGap gives 128 - 48 - 84 = -4.
	 */
	private void createPlayer() {
		player = new Soldier(selectedPlayer, FULL_HEALTH, width - 80 >> 1, 100, true, this);
	}

	/**
	 * Rebuilds the player from the state kept by saveFighterState or written by endRound.
	 */
	private void recreatePlayer() {
		player = new Soldier(selectedPlayer, savedPlayerHealth, savedPlayerX, savedPlayerY, true, this);
	}

	/**
	 * Sets the fight HUD layout and the counters for a new match, loads the fight images and both
	 * fighters, and renders one fight frame into fightPixels at alpha 0 so the arena can fade in.
	 * roundEnded is set so the clock, the fighters and any existing AI task stay idle until the
	 * round banner has faded out.
	 */
	private void startMatch() {
		transitionState = 0;
		// With width 176: leftX = 68, rightX = 110, and backX = (176 - 215) >> 1 = -20.
		leftX = width - 40 >> 1;
		rightX = width - leftX + 2;
		barY = height - 2 - 4 - 30;
		backX = width - 215 >> 1;
		backY = 56;
		playerWins = 0;
		opponentWins = 0;
		lastAttack = -1;
		keyRepeat = 0;
		roundNumber = 1;
		matchIndex = 1;
		roundEnded = true;
		try {
			numberFont = new SpriteSheet("/num.png", 8, 7);
			titleLogo = Image.createImage("/demb_title.png");
			logoImage = Image.createImage("/logo.png");
			createPlayer();
			setupOpponent(selectedOpponent);
			Graphics g = DirectUtils.createImage(width, height, 0).getGraphics();
			// transitionState was set to 0 above, so paintFight draws the live scene rather than
			// the not-yet-filled fightPixels.
			paintFight(g);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			fightPixels = new short[(height + 1) * width];
			dg.getPixels(fightPixels, 0, width, 0, 0, width, height, 4444);
			fightFade = MIN_ALPHA;
			for (int i = 0; i < fightPixels.length; ++i) {
				fightPixels[i] = (short) (fightFade << 12 | (fightPixels[i] & 0xFFF));
			}
		} catch (Exception ex) {
		}
		transitionState = STATE_FIGHT_FADE_IN;
		screen = SCREEN_FIGHT;
	}

	private void releaseFight() {
		fightPixels = null;
		numberFont = null;
		titleLogo = null;
		logoImage = null;
		backgroundImage = null;
		System.gc();
	}

	/**
	 * -6 pauses into the menu, with the cursor on Continue, and -7 pauses into the matchup
	 * preview; both first save and drop the fighters through clearFighters, which also sets
	 * roundEnded. Other keys reach handleKey only while the player is standing and the round is
	 * live.
	 */
	private void onFightKey(int key) {
		if (key == -6) {
			clearFighters();
			loadMenu();
			return;
		}
		if (key == -7) {
			clearFighters();
			loadPreview();
		} else {
			// Input is taken only while the player is not mid-action.
			if (player != null && !roundEnded && player.action == Soldier.ACTION_STAND) {
				handleKey(key, player);
			}
		}
	}

	private void paintFight(Graphics g) {
		g.setClip(0, 0, width, height);
		// During any fade the frozen frame in fightPixels is shown; this frame also stands behind
		// the round, win and lose banners, which all paint through this method.
		if (transitionState != 0) {
			if (fightPixels != null) {
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, width, height);
				dg.drawPixels(fightPixels, true, 0, width, 0, 0, width, height, 0, 4444);
			}
			return;
		}
		int saveColor = g.getColor();
		g.setColor(BLACK);
		g.fillRect(0, 0, width, height);
		if (titleLogo != null) {
			g.drawImage(titleLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (logoImage != null) {
			g.drawImage(logoImage, 0, height - 10, Graphics.TOP | Graphics.LEFT);
		}
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, backX, backY, Graphics.TOP | Graphics.LEFT);
		}
		String playerName = "";
		String opponentName = "";
		switch (selectedPlayer) {
			case 0: {
				playerName = "\u043a\u0440\u044b\u0448\u043a\u0438\u043d";
				break;
			}
			case 1: {
				playerName = "\u043f\u0435\u0442\u0440\u0435\u043d\u043a\u043e";
				break;
			}
			case 2: {
				playerName = "\u0431\u0430\u043a\u0438\u0440\u043e\u0432";
				break;
			}
		}
		switch (selectedOpponent) {
			case 0: {
				opponentName = "\u043a\u0440\u044b\u0448\u043a\u0438\u043d";
				break;
			}
			case 1: {
				opponentName = "\u043f\u0435\u0442\u0440\u0435\u043d\u043a\u043e";
				break;
			}
			case 2: {
				opponentName = "\u0431\u0430\u043a\u0438\u0440\u043e\u0432";
				break;
			}
			case 3: {
				opponentName = "\u0430\u0431\u0443-\u0445\u0430\u0441\u0430\u043d";
				break;
			}
			case 4: {
				opponentName = "\u0441\u043c\u0438\u0442";
				break;
			}
			case 5: {
				opponentName = "\u0434\u0438\u043a";
				break;
			}
		}
		String matchLabel = playerName + " - " + opponentName;
		int labelX = width - matchLabel.length() * FONT_WIDTH >> 1;
		drawText(g, matchLabel, fontWhite, labelX, 30, Graphics.LEFT | Graphics.TOP);
		// Combines roundNumber with playerWins and opponentWins, player first.
		String roundLabel = "\u0440\u0430\u0443\u043d\u0434: " + Integer.toString(roundNumber) + " / \u0441\u0447\u0435\u0442- " + Integer.toString(playerWins) + "-" + Integer.toString(opponentWins);
		int roundX = width - roundLabel.length() * FONT_WIDTH >> 1;
		drawText(g, roundLabel, fontWhite, roundX, 182, Graphics.LEFT | Graphics.TOP);
		// Player bar at x 2 and opponent bar at rightX, both at y 50; a missing fighter is drawn
		// as an empty bar.
		drawHealthBar(g, player != null ? player.getHealth() : 0, 2, 50);
		drawHealthBar(g, opponent != null ? opponent.getHealth() : 0, rightX, 50);
		if (numberFont != null) {
			// The clock counts up. For example, 75 s draws the digits 0, 1, then frame 10, then 1
			// and 5 for 01:15. The tens of minutes is always frame 0.
			int seconds = (int)(roundTimeMs / 1000L);
			numberFont.draw(g, 0, leftX, HUD_Y, Graphics.TOP | Graphics.LEFT);
			numberFont.draw(g, seconds / 60 % 10, leftX + 8, HUD_Y, Graphics.TOP | Graphics.LEFT);
			numberFont.draw(g, 10, leftX + 16, HUD_Y, Graphics.TOP | Graphics.LEFT);
			numberFont.draw(g, seconds % 60 / 10, leftX + 8 + 16, HUD_Y, Graphics.TOP | Graphics.LEFT);
			numberFont.draw(g, seconds % 60 % 10, leftX + 8 + 16 + 8, HUD_Y, Graphics.TOP | Graphics.LEFT);
		}
		if (player != null) {
			player.draw(g);
			int stamina = player.getStamina();
			int segWidth = 2;
			g.setClip(2, barY, width, 5);
			// Segments are 2 px wide and start every 3 px (2 * 150 / 100). A segment is blue while
			// its x is within stamina percent of width - 2: with width 176 and stamina 50 the
			// limit is 87, so the segments at x 2 to 86 are blue and the rest red.
			for (int segX = 2; segX < width - 2 - segWidth; segX += segWidth * 150 / 100) {
				if (segX <= stamina * (width - 2) / 100) {
					g.setColor(BLUE);
				} else {
					g.setColor(RED);
				}
				g.fillRect(segX, barY, segWidth, 4);
			}
		}
		if (opponent != null) {
			opponent.draw(g);
		}
		g.setColor(saveColor);
	}

	/**
	 * Run-loop step for SCREEN_FIGHT. It advances the fight fade, and at the end of a fade-in it
	 * calls beginBattle(true), which shows the round banner. Outside fades, while the round is
	 * live, it ticks the clock, regrows stamina, advances both fighters' actions and flushes
	 * repaints.
	 */
	private void updateFight() {
		if (transitionState == STATE_FIGHT_FADE_OUT) {
			if (fightFade > MIN_ALPHA) {
				fightFade -= 3;
				for (int i = 0; i < fightPixels.length; ++i) {
					fightPixels[i] = (short) (fightFade << 12 | (fightPixels[i] & 0xFFF));
				}
			} else {
				transitionState = 0;
				releaseFight();
			}
			if (isShown()) {
				repaint();
				serviceRepaints();
			}
		} else {
			if (transitionState == STATE_FIGHT_FADE_IN) {
				if (fightFade < MAX_ALPHA) {
					fightFade += 3;
					for (int i = 0; i < fightPixels.length; ++i) {
						fightPixels[i] = (short) (fightFade << 12 | (fightPixels[i] & 0xFFF));
					}
				} else {
					transitionState = 0;
					beginBattle(true);
				}
				if (isShown()) {
					repaint();
					serviceRepaints();
				}
			} else {
				if (!roundEnded) {
					// Read once: a soft key on the key thread can clear the fighters meanwhile.
					Soldier player = this.player, opponent = this.opponent;
					// The clock moves 1 s at a time, at most once per second. When it reaches
					// ROUND_TIME_MS the round is ended on time.
					if (lastTickMs + 1000L < System.currentTimeMillis()) {
						// The limit is checked before the increment, so the round ends on the tick
						// after roundTimeMs has reached 60000.
						if (roundTimeMs >= ROUND_TIME_MS) {
							roundEnded = true;
							endRound();
							return;
						}
						lastTickMs = System.currentTimeMillis();
						roundTimeMs += 1000L;
						// Only the clock area is invalidated: five 8 px digits from leftX, 7 px
						// high.
						repaint(leftX, HUD_Y, 40, 7);
					}
					// regenStamina is asked only below MAX_PERCENT, and a true result repaints the
					// stamina bar row.
					if (player != null && player.getStamina() < Soldier.MAX_PERCENT && player.regenStamina()) {
						repaint(2, barY, width - 2 + 1, 4);
					}
					if (player != null) {
						player.updateAction();
					}
					if (opponent != null) {
						opponent.updateAction();
					}
					serviceRepaints();
				}
			}
		}
	}

	/**
	 * Resets the clock, draws the numbered round box, and refreshes fightPixels with a live frame
	 * so the banner fades over the current fight; every caller reaches here with transitionState
	 * at 0, so paintFight draws live. roundEnded is set so play stays frozen until the banner has
	 * faded out.
	 */
	private void loadRoundBanner() {
		roundTimeMs = 0L;
		try {
			Graphics g = DirectUtils.createImage(boxWidth, boxHeight, 0).getGraphics();
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, roundBannerWidth, BANNER_HEIGHT);
			g.setColor(WHITE);
			g.drawRect(0, 0, roundBannerWidth - 1, BANNER_HEIGHT - 1);
			drawText(g, "\u0440\u0430\u0443\u043d\u0434 " + roundNumber, fontWhite, (roundBannerWidth >> 1) - 21, 12, Graphics.LEFT | Graphics.TOP);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			roundBannerPixels = new short[(BANNER_HEIGHT + 1) * roundBannerWidth];
			dg.getPixels(roundBannerPixels, 0, roundBannerWidth, 0, 0, roundBannerWidth, BANNER_HEIGHT, 4444);
			g = DirectUtils.createImage(width, height, 0).getGraphics();
			this.paintFight(g);
			dg = DirectUtils.getDirectGraphics(g);
			fightPixels = new short[(height + 1) * width];
			dg.getPixels(fightPixels, 0, width, 0, 0, width, height, 4444);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		roundBannerFade = MIN_ALPHA;
		for (int i = 0; i < roundBannerPixels.length; ++i) {
			roundBannerPixels[i] = (short) (roundBannerFade << 12 | (roundBannerPixels[i] & 0xFFF));
		}
		roundEnded = true;
		screen = SCREEN_ROUND_BANNER;
		transitionState = STATE_ROUND_FADE_IN;
	}

	private void releaseRoundBanner() {
		roundEnded = false;
		roundBannerPixels = null;
		System.gc();
	}

	/**
	 * Keys are ignored while the round banner shows.
	 */
	private void onRoundBannerKey(int key) {
	}

	private void paintRoundBanner(Graphics g) {
		this.paintFight(g);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawPixels(roundBannerPixels, true, 0, roundBannerWidth, 40, 80, roundBannerWidth, BANNER_HEIGHT, 0, 4444);
	}

	/**
	 * Fades by one level per pass with no key needed, 15 steps up and 15 down; reaching 15
	 * switches straight to fading out. At 0 it returns to the live fight, clears roundEnded
	 * through releaseRoundBanner and restarts the clock through startAiTimer.
	 */
	private void fadeRoundBanner() {
		if (transitionState == STATE_ROUND_FADE_OUT) {
			if (roundBannerFade > MIN_ALPHA) {
				--roundBannerFade;
				for (int i = 0; i < roundBannerPixels.length; ++i) {
					roundBannerPixels[i] = (short) (roundBannerFade << 12 | (roundBannerPixels[i] & 0xFFF));
				}
			} else {
				// screen is set back to the fight before roundEnded is cleared, so the next pass
				// of run() is a live fight step.
				screen = SCREEN_FIGHT;
				transitionState = 0;
				this.releaseRoundBanner();
				startAiTimer();
			}
			if (this.isShown()) {
				repaint();
				serviceRepaints();
			}
		} else {
			if (transitionState == STATE_ROUND_FADE_IN) {
				if (roundBannerFade < MAX_ALPHA) {
					++roundBannerFade;
					for (int i = 0; i < roundBannerPixels.length; ++i) {
						roundBannerPixels[i] = (short) (roundBannerFade << 12 | (roundBannerPixels[i] & 0xFFF));
					}
				} else {
					transitionState = STATE_ROUND_FADE_OUT;
					roundBannerFade = MAX_ALPHA;
				}
				if (this.isShown()) {
					repaint();
					serviceRepaints();
				}
			}
		}
	}

	/**
	 * Builds a box width - 8 by 52 with lines at y 12, 22 and 32, x centred for a 72 px span, and
	 * fades it in over the frozen fight frame. roundEnded is cleared, so the menu that follows
	 * opens on its first row; the fight step does not run while screen is this banner.
	 */
	private void loadWinBanner() {
		roundEnded = false;
		roundTimeMs = 0L;
		try {
			String[] winLines = new String[] {
				"\u043f\u043e\u0437\u0434\u0440\u0430\u0432\u043b\u044f\u0435\u043c!",
				"",
				"\u0432\u044b \u043f\u043e\u0431\u0435\u0434\u0438\u043b\u0438!"
			};
			Graphics g = DirectUtils.createImage(width - 8, WIN_BOX_H, 0).getGraphics();
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, width - 8, WIN_BOX_H);
			g.setColor(WHITE);
			g.drawRect(0, 0, width - 8 - 1, WIN_BOX_H - 1);
			for (byte i = 0; i < winLines.length; ++i) {
				drawText(g, winLines[i], fontWhite, width - 72 >> 1, 12 + i * 10, Graphics.LEFT | Graphics.TOP);
			}
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			winBannerPixels = new short[(WIN_BOX_H + 1) * width - 8];
			dg.getPixels(winBannerPixels, 0, width - 8, 0, 0, width - 8, WIN_BOX_H, 4444);
			winBannerFade = MIN_ALPHA;
			for (int i = 0; i < winBannerPixels.length; ++i) {
				winBannerPixels[i] = (short) (winBannerFade << 12 | (winBannerPixels[i] & 0xFFF));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		screen = SCREEN_WIN_BANNER;
		transitionState = STATE_WIN_FADE_IN;
	}

	private void releaseWinBanner() {
		winBannerPixels = null;
		System.gc();
	}

	/**
	 * Keys are ignored while the win banner shows.
	 */
	private void onWinBannerKey(int key) {
	}

	private void paintWinBanner(Graphics g) {
		this.paintFight(g);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawPixels(winBannerPixels, true, 0, width - 8, 4, 80, width - 8, WIN_BOX_H, 0, 4444);
	}

	/**
	 * Like the round banner, it fades in and then out by single levels without input. At 0 it
	 * loads the menu, which replaces transitionState, and then frees the box.
	 */
	private void fadeWinBanner() {
		if (transitionState == STATE_WIN_FADE_OUT) {
			if (winBannerFade > MIN_ALPHA) {
				--winBannerFade;
				for (int i = 0; i < winBannerPixels.length; ++i) {
					winBannerPixels[i] = (short) (winBannerFade << 12 | (winBannerPixels[i] & 0xFFF));
				}
			} else {
				loadMenu();
				releaseWinBanner();
			}
			if (isShown()) {
				repaint();
				serviceRepaints();
			}
		} else {
			if (transitionState == STATE_WIN_FADE_IN) {
				if (winBannerFade < MAX_ALPHA) {
					++winBannerFade;
					for (int i = 0; i < winBannerPixels.length; ++i) {
						winBannerPixels[i] = (short) (winBannerFade << 12 | (winBannerPixels[i] & 0xFFF));
					}
				} else {
					transitionState = STATE_WIN_FADE_OUT;
					winBannerFade = MAX_ALPHA;
				}
				if (isShown()) {
					repaint();
					serviceRepaints();
				}
			}
		}
	}

	private void loadLoseBanner() {
		roundEnded = false;
		roundTimeMs = 0L;
		try {
			String[] loseLines = new String[] {
				"\u0432\u044b \u043f\u0440\u043e\u0438\u0433\u0440\u0430\u043b\u0438",
				"",
				"\u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0435 \u0440\u0430\u0437"
			};
			Graphics g = DirectUtils.createImage(width - 8, WIN_BOX_H, 0).getGraphics();
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, width - 8, WIN_BOX_H);
			g.setColor(WHITE);
			g.drawRect(0, 0, width - 8 - 1, WIN_BOX_H - 1);
			drawText(g, loseLines[0], fontWhite, width - 72 >> 1, 12, Graphics.LEFT | Graphics.TOP);
			drawText(g, loseLines[2], fontWhite, width - 108 >> 1, 32, Graphics.LEFT | Graphics.TOP);
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			loseBannerPixels = new short[(WIN_BOX_H + 1) * width - 8];
			dg.getPixels(loseBannerPixels, 0, width - 8, 0, 0, width - 8, WIN_BOX_H, 4444);
			loseBannerFade = MIN_ALPHA;
			for (int i = 0; i < loseBannerPixels.length; ++i) {
				loseBannerPixels[i] = (short) (loseBannerFade << 12 | (loseBannerPixels[i] & 0xFFF));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		screen = SCREEN_LOSE_BANNER;
		transitionState = STATE_LOSE_FADE_IN;
	}

	private void releaseLoseBanner() {
		loseBannerPixels = null;
		System.gc();
	}

	/**
	 * Keys are ignored while the lose banner shows.
	 */
	private void onLoseBannerKey(int key) {
	}

	private void paintLoseBanner(Graphics g) {
		this.paintFight(g);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawPixels(loseBannerPixels, true, 0, width - 8, 4, 80, width - 8, WIN_BOX_H, 0, 4444);
	}

	/**
	 * Fades in and then out by single levels without input, then loads the menu and frees the box.
	 */
	private void fadeLoseBanner() {
		if (transitionState == STATE_LOSE_FADE_OUT) {
			if (loseBannerFade > MIN_ALPHA) {
				--loseBannerFade;
				for (int i = 0; i < loseBannerPixels.length; ++i) {
					loseBannerPixels[i] = (short) (loseBannerFade << 12 | (loseBannerPixels[i] & 0xFFF));
				}
			} else {
				loadMenu();
				releaseLoseBanner();
			}
			if (isShown()) {
				repaint();
				serviceRepaints();
			}
		} else {
			if (transitionState == STATE_LOSE_FADE_IN) {
				if (loseBannerFade < MAX_ALPHA) {
					++loseBannerFade;
					for (int i = 0; i < loseBannerPixels.length; ++i) {
						loseBannerPixels[i] = (short) (loseBannerFade << 12 | (loseBannerPixels[i] & 0xFFF));
					}
				} else {
					transitionState = STATE_LOSE_FADE_OUT;
					loseBannerFade = MAX_ALPHA;
				}
				if (isShown()) {
					repaint();
					serviceRepaints();
				}
			}
		}
	}

	/**
	 * Game loop on the thread started by the constructor. Each pass calls the current screen's
	 * step method, which advances a fade or, on the fight screen, the round. Steps with nothing to
	 * do return at once, so the loop keeps polling, and it has no exit.
	 */
	public void run() {
		while (true) {
			if (transitionState != 0) {
				try {
					Thread.sleep(0L);
				} catch (Exception ex) {
				}
			}
			switch (screen) {
				case SCREEN_TITLE: {
					this.fadeTitle();
					continue;
				}
				case SCREEN_MENU: {
					this.fadeMenu();
					continue;
				}
				case SCREEN_CONTROLS: {
					this.fadeControls();
					continue;
				}
				case SCREEN_CREDITS: {
					this.fadeCredits();
					continue;
				}
				case SCREEN_SELECT: {
					this.fadeSelect();
					continue;
				}
				case SCREEN_VERSUS: {
					this.fadeVersus();
					continue;
				}
				case SCREEN_FIGHT: {
					this.updateFight();
					continue;
				}
				case SCREEN_ROUND_BANNER: {
					this.fadeRoundBanner();
					continue;
				}
				case SCREEN_WIN_BANNER: {
					this.fadeWinBanner();
					continue;
				}
				case SCREEN_LOSE_BANNER: {
					this.fadeLoseBanner();
					continue;
				}
				case SCREEN_PREVIEW: {
					this.fadePreview();
					continue;
				}
			}
		}
	}

	/**
	 * Routes the key to the current screen's handler. The banner handlers are empty, so keys are
	 * dropped while a banner shows.
	 */
	public void keyPressed(int keyCode) {
		switch (this.screen) {
			case SCREEN_TITLE: {
				this.onTitleKey(keyCode);
				break;
			}
			case SCREEN_MENU: {
				this.onMenuKey(keyCode);
				break;
			}
			case SCREEN_CONTROLS: {
				this.onControlsKey(keyCode);
				break;
			}
			case SCREEN_CREDITS: {
				this.onCreditsKey(keyCode);
				break;
			}
			case SCREEN_SELECT: {
				this.onSelectKey(keyCode);
				break;
			}
			case SCREEN_VERSUS: {
				this.onVersusKey(keyCode);
				break;
			}
			case SCREEN_FIGHT: {
				this.onFightKey(keyCode);
				break;
			}
			case SCREEN_ROUND_BANNER: {
				this.onRoundBannerKey(keyCode);
				break;
			}
			case SCREEN_WIN_BANNER: {
				this.onWinBannerKey(keyCode);
				break;
			}
			case SCREEN_LOSE_BANNER: {
				this.onLoseBannerKey(keyCode);
				break;
			}
			case SCREEN_PREVIEW: {
				this.onPreviewKey(keyCode);
				break;
			}
		}
	}

	/**
	 * Draws the current screen. Screen 0, before openTitle, shows the splash if it loaded.
	 */
	public void paint(Graphics g) {
		switch (screen) {
			case SCREEN_TITLE:
				paintTitle(g);
				break;
			case SCREEN_MENU:
				paintMenu(g);
				break;
			case SCREEN_CONTROLS:
				paintControls(g);
				break;
			case SCREEN_CREDITS:
				paintCredits(g);
				break;
			case SCREEN_SELECT:
				paintSelect(g);
				break;
			case SCREEN_VERSUS:
				paintVersus(g);
				break;
			case SCREEN_FIGHT:
				paintFight(g);
				break;
			case SCREEN_ROUND_BANNER:
				paintRoundBanner(g);
				break;
			case SCREEN_WIN_BANNER:
				paintWinBanner(g);
				break;
			case SCREEN_LOSE_BANNER:
				paintLoseBanner(g);
				break;
			case SCREEN_PREVIEW:
				paintPreview(g);
				break;
			default:
				if (splashImage != null) {
					g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				break;
		}
	}

	/**
	 * Sets roundEnded before anything else, so the update step, the AI task and key input stop
	 * touching the fighters. It then saves their position and health for startNextRound, and drops
	 * them and the background.
	 */
	public void clearFighters() {
		roundEnded = true;
		saveFighterState();
		if (player != null) {
			player = null;
		}
		if (opponent != null) {
			opponent = null;
		}
		if (backgroundImage != null) {
			backgroundImage = null;
		}
		System.gc();
	}

	/**
	 * Resumes a paused fight. It rebuilds both fighters from saved state (single mode uses
	 * opponentOrder[0], dual mode the current match's entry), reloads the background from
	 * fighterBackIndex, and clears roundEnded so the clock and the running AI task carry on from
	 * the current roundTimeMs. lastTickMs is by then more than a second old, so the clock steps on
	 * the first update.
	 */
	public void startNextRound() {
		photos = null;
		System.gc();
		screen = SCREEN_FIGHT;
		recreatePlayer();
		if (opponentMode == MODE_SINGLE) {
			opponent = new Soldier(opponentOrder[0], savedOpponentHealth, savedOpponentX, savedOpponentY, false, this);
		} else {
			opponent = new Soldier(opponentOrder[matchIndex - 1], savedOpponentHealth, savedOpponentX, savedOpponentY, false, this);
		}
		loadBackground(fighterBackIndex);
		roundEnded = false;
		repaint();
		serviceRepaints();
	}

	/**
	 * Scores the round by remaining health; a tie goes to the opponent, so 40 against 40 counts
	 * for the opponent. Two opponent wins lose the run in either mode, and this is checked before
	 * the player's wins. Otherwise both fighters are reset to their start x and full health, in
	 * the live objects and the saved copies, and beginBattle shows the next round banner.
	 */
	private void endRound() {
		if (player.getHealth() > opponent.getHealth()) {
			++playerWins;
		} else {
			++opponentWins;
		}
		if (opponentWins >= ROUND_LIMIT) {
			loadLoseBanner();
			return;
		}
		if (opponentMode == MODE_SINGLE) {
			if (playerWins >= ROUND_LIMIT) {
				loadWinBanner();
				return;
			}
			++roundNumber;
			player.setX(width - 80 >> 1);
			player.setHealth(FULL_HEALTH);
			savedPlayerX = width - 80 >> 1;
			savedPlayerHealth = FULL_HEALTH;
			opponent.setX(width + 80 >> 1);
			opponent.setHealth(FULL_HEALTH);
			savedOpponentX = width + 80 >> 1;
			savedOpponentHealth = FULL_HEALTH;
		} else {
			if (playerWins >= ROUND_LIMIT) {
				// Dual mode ends with the win banner only after the fifth match, the last entry of
				// opponentOrder.
				if (matchIndex == 5) {
					loadWinBanner();
					return;
				}
				// Next dual match: the counters reset, the fighters are cleared and rebuilt by
				// ensureFighters for opponentOrder[matchIndex - 1], and then the preview shows the
				// new pairing. roundTimeMs at 0 with roundEnded set makes fadePreview call
				// beginBattle instead of resuming.
				roundNumber = 1;
				++matchIndex;
				playerWins = 0;
				opponentWins = 0;
				player.setX(width - 80 >> 1);
				player.setHealth(FULL_HEALTH);
				savedPlayerX = width - 80 >> 1;
				savedPlayerHealth = FULL_HEALTH;
				clearFighters();
				roundTimeMs = 0L;
				ensureFighters();
				loadPreview();
				return;
			}
			++roundNumber;
			player.setX(width - 80 >> 1);
			player.setHealth(FULL_HEALTH);
			savedPlayerX = width - 80 >> 1;
			savedPlayerHealth = FULL_HEALTH;
			opponent.setX(width + 80 >> 1);
			opponent.setHealth(FULL_HEALTH);
			savedOpponentX = width + 80 >> 1;
			savedOpponentHealth = FULL_HEALTH;
		}
		beginBattle(false);
	}

	/**
	 * Copies each present fighter's x, y and health into the saved fields; an absent fighter
	 * leaves its earlier saved values in place.
	 */
	private void saveFighterState() {
		if (player != null) {
			savedPlayerX = player.getX();
			savedPlayerY = player.getY();
			savedPlayerHealth = player.getHealth();
		}
		if (opponent != null) {
			savedOpponentX = opponent.getX();
			savedOpponentY = opponent.getY();
			savedOpponentHealth = opponent.getHealth();
		}
	}

	/**
	 * Creates the player only when absent. In dual mode it rebuilds the opponent on every call
	 * from opponentOrder[matchIndex - 1], so the current match's opponent and background are used.
	 */
	private void ensureFighters() {
		if (player == null) {
			createPlayer();
		}
		if (opponent == null || opponentMode == MODE_DUAL) {
			setupOpponent(opponentOrder[matchIndex - 1]);
		}
	}

	/**
	 * Makes sure both fighters exist and paints them, then shows the round banner, which freezes
	 * play, and resets the clock through startAiTimer.
	 */
	private void beginBattle(boolean isFirstRound) {
		ensureFighters();
		this.repaint();
		this.serviceRepaints();
		loadRoundBanner();
		startAiTimer();
	}

	/**
	 * Resets the round clock and, on the first call only, schedules the opponent's decision task.
	 * The task checks roundEnded itself, so it stays idle during banners and pauses.
	 */
	private void startAiTimer() {
		roundTimeMs = 0L;
		lastTickMs = System.currentTimeMillis();
		if (aiTimer == null) {
			aiTimer = new Timer();
			// The opponent picks its next action every 350 ms from the gap between the fighters
			aiTimer.schedule(new TimerTask() {
				public void run() {
					if (!roundEnded) {
						Soldier player = BoxingGame.this.player, opponent = BoxingGame.this.opponent;
						int gap = fighterGap();
						// Retreat is the default, so any gap below -32, or a close gap where
						// neither the jump nor the attack condition holds, backs the opponent off.
						// With the fighters' x 50 apart, gap = 50 - 84 = -34 and the opponent
						// retreats.
						byte action = Soldier.ACTION_RETREAT;
						// Gaps above -28 walk in. Gaps from -32 to -28 jump at full stamina, else
						// take a random kick or punch (chosen only if the player is not
						// attacking); anything closer retreats.
						if (gap > -28) {
							action = Soldier.ACTION_WALK;
						} else {
							if (gap >= -32) {
								if (opponent != null && opponent.getStamina() >= Soldier.MAX_PERCENT) {
									action = Soldier.ACTION_JUMP;
								} else if (player != null && !player.isAttacking()) {
									action = (byte)(Math.abs(random.nextInt()) % 3 + Soldier.ACTION_KICK_LOW);
								}
							}
						}
						if (opponent != null) {
							opponent.startAction(action);
						}
					}
				}
			}, 0L, 350L);
		}
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Difference of the fighters' x values less 84, or -1 when either fighter is missing. Reading
	 * the fields once keeps the pair consistent if another thread clears them meanwhile.
	 */
	private int fighterGap() {
		Soldier player = this.player, opponent = this.opponent;
		if (opponent != null && player != null) {
			return opponent.getX() - player.getX() - 84;
		}
		return -1;
	}

	/**
	 * Starts the fighter's action for a key. Attack keys go through actionCode so the repeat
	 * counter is updated before the action starts, while moves call startAction directly. A key
	 * that maps to nothing, or a walk, high kick or jump refused by the gap, leaves lastAttack and
	 * keyRepeat unchanged.
	 */
	private void handleKey(int key, Soldier fighter) {
		if (player == null || opponent == null) {
			return;
		}
		int gap = this.fighterGap();
		int actionCode = -1;
		switch (key) {
			// Game keys -4..-1 and digits 1 to 7 (codes 49 to 55) map to actions. A walk or a high
			// kick needs a gap above -32, and a jump needs a gap above -26 plus 16 px of room
			// behind the fighter.
			case -4:
			case 54:
				// At the starting gap of -4 a walk is allowed; at -34 it is refused.
				if (gap > -32) {
					fighter.startAction(Soldier.ACTION_WALK);
				}
				break;
			case -3:
			case 52:
				fighter.startAction(Soldier.ACTION_RETREAT);
				break;
			case -2:
			case 55:
				actionCode = Soldier.ACTION_KICK_LOW;
				// lastAttack and keyRepeat count repeats of the same attack. tryHit ignores the
				// player's hits after the second repeat.
				if (lastAttack == Soldier.ACTION_KICK_LOW) {
					++keyRepeat;
				} else {
					lastAttack = Soldier.ACTION_KICK_LOW;
					keyRepeat = 1;
				}
				break;
			case -1:
			case 49:
				if (gap > -32) {
					actionCode = Soldier.ACTION_KICK_HIGH;
					if (lastAttack == Soldier.ACTION_KICK_HIGH) {
						++keyRepeat;
					} else {
						lastAttack = Soldier.ACTION_KICK_HIGH;
						keyRepeat = 1;
					}
				}
				break;
			case 50:
				if (gap > -26) {
					if (fighter.isMirrored()) {
						if (width - fighter.getX() >= 16) {
							fighter.startAction(Soldier.ACTION_JUMP);
						}
					} else if (fighter.getX() >= 16) {
						fighter.startAction(Soldier.ACTION_JUMP);
					}
				}
				break;
			case 51:
				actionCode = Soldier.ACTION_PUNCH;
				if (lastAttack == Soldier.ACTION_PUNCH) {
					++keyRepeat;
				} else {
					lastAttack = Soldier.ACTION_PUNCH;
					keyRepeat = 1;
				}
				break;
			default:
				break;
		}
		if (actionCode != -1) {
			fighter.startAction((byte)actionCode);
		}
	}

	/**
	 * Returns whether fighter may shift its x by delta, and allows any move when either fighter is
	 * missing. At an edge it returns false; if the background still has room, it also scrolls
	 * backX by -delta and shifts the other fighter by -delta, so the push moves the scene instead.
	 * Away from the edges the fighters may not come within 42 px of each other on the facing side.
	 */
	public boolean canMove(Soldier fighter, int delta) {
		Soldier player = this.player, opponent = this.opponent;
		if (player == null || opponent == null || fighter == null) {
			return true;
		}
		int nextX = fighter.getX() + delta;
		Soldier other = fighter == player ? opponent : player;
		// At the screen edges the background scrolls and the other fighter is shifted instead
		if (fighter.isMirrored()) {
			if (nextX <= 0) {
				// Left-edge scroll for a leftward step: with delta -2 it scrolls only while backX
				// <= -2, raising backX by 2 each time, so it stops once backX is above -2.
				if (backX <= delta) {
					backX -= delta;
					other.setX(other.getX() - delta);
					repaint(0, backY, width, FIGHTER_SLOT_H + 55);
				}
				return false;
			}
			if (nextX + EDGE_MARGIN + 2 > width) {
				// Right-edge limit: for a 215 px background on a 176 px screen and delta 2, the
				// bound is -(215 - 176 - 2) = -37, so backX drops by 2 while it is at least -37.
				if (backX >= -(backgroundImage.getWidth() - width - delta)) {
					backX -= delta;
					other.setX(other.getX() - delta);
					repaint(0, backY, width, FIGHTER_SLOT_H + 55);
				}
				return false;
			}
			if (nextX + 42 > other.getX()) {
				return false;
			}
		} else {
			if (nextX <= EDGE_MARGIN + 2) {
				if (backX <= delta) {
					backX -= delta;
					other.setX(other.getX() - delta);
					repaint(0, backY, width, FIGHTER_SLOT_H + 55);
				}
				return false;
			}
			if (nextX > width) {
				if (backX >= -(backgroundImage.getWidth() - width - delta)) {
					backX -= delta;
					other.setX(other.getX() - delta);
					repaint(0, backY, width, FIGHTER_SLOT_H + 55);
				}
				return false;
			}
			if (nextX - 42 < other.getX()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Called with the fighter whose attack may land. The player's hits are dropped when the
	 * current action repeats lastAttack and keyRepeat exceeds 2: of three punches in a row, the
	 * first and second count and the third does not. On a hit the victim plays its hurt action,
	 * the device vibrates only when the opponent hits, and a victim at or below 0 health ends the
	 * round.
	 */
	public void tryHit(Soldier attacker) {
		Soldier player = this.player, opponent = this.opponent;
		if (player == null || opponent == null || attacker == null) {
			return;
		}
		if (attacker == player && player.action == lastAttack && keyRepeat > 2) {
			return;
		}
		Soldier victim = attacker == player ? opponent : player;
		if (victim.receiveHit(attacker)) {
			if (attacker == opponent) {
				try {
					DeviceControl.startVibra(50, 100L);
				} catch (Exception ex) {
				}
			}
			victim.startAction(Soldier.ACTION_HURT);
			if (attacker == player) {
				// Repaints the 3 px health-bar rows at y 50: the opponent's bar from rightX when
				// the player hit, and the player's from x 2 otherwise.
				repaint(rightX, FIGHTER_SLOT_H, width - rightX, 3);
			} else {
				repaint(2, FIGHTER_SLOT_H, width - rightX, 3);
			}
			serviceRepaints();
			if (victim.getHealth() <= 0) {
				endRound();
			}
		}
	}

	/**
	 * Draws a bar leftX - 4 px wide: a black outline, a blue part for healthPercent and red for
	 * the rest. With leftX 68 and 50 percent, filled = 63 * 50 / 100 = 31, leaving 32 px red.
	 */
	private void drawHealthBar(Graphics g, int healthPercent, int x, int y) {
		g.setClip(x, y, leftX + 1, 4);
		int filled = (leftX - 4 - 1) * healthPercent / 100;
		int color = g.getColor();
		g.setColor(BLACK);
		g.drawRect(x, y, leftX - 4, 3);
		g.setColor(BLUE);
		g.fillRect(x + 1, y + 1, filled, 2);
		g.setColor(RED);
		g.fillRect(x + 1 + filled, y + 1, leftX - 4 - 1 - filled, 2);
		g.setColor(color);
	}
}
