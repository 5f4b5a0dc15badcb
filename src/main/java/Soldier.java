/*
 * Models one fighter with kind-specific stats and sprite sheet, health kept in hundredths,
 * stamina, and a timed action state machine driven by MOVES. startAction begins an action only
 * while idle. Repeated updateAction calls then advance one frame per attackDelay ms, move by the
 * frame's offsets where canMove allows, request repaints and call tryHit on the hit frame. Once
 * the frames run out, the fighter returns to standing. The BoxingGame field is static, so every
 * soldier reports to the screen passed to the newest constructor.
 */
import javax.microedition.lcdui.Graphics;

public class Soldier {
	public static final int KIND_FIGHTER = 0; 
	public static final int KIND_SECOND = 1; 
	public static final int KIND_COLONEL = 2; 
	public static final int KIND_ARAB = 3;
	public static final int KIND_NEGRO = 4; 
	public static final int KIND_DIK = 5; 

	private static final int ATTACK_FRAMES = 4;
	private static final int DEFEND_FRAMES = 4;

	public static final int MAX_PERCENT = 100;
	public static final int HEALTH_SCALE = 10000;

	private int health;
	private byte strength;
	private byte defense;
	private int attackDelay;
	private byte staminaAction;
	private byte stamina;
	private long lastRecoverTime;

	public static final byte ACTION_STAND = 0;
	public static final byte ACTION_WALK = 1;
	public static final byte ACTION_RETREAT = 2;
	public static final byte ACTION_HURT = 3;
	public static final byte ACTION_KICK_LOW = 4;
	public static final byte ACTION_KICK_HIGH = 5;
	public static final byte ACTION_PUNCH = 6;
	public static final byte ACTION_JUMP = 7;
	private static final int MAX_ACTION = ACTION_JUMP; 

	private SpriteSheet sprite;
	public static final int SPRITE_WIDTH = 42;
	public static final int SPRITE_HEIGHT = 42;

	/**
	 * There is one row per action id, and each entry is one updateAction step. Over a jump the y
	 * offsets sum to 0 and the x offsets to 16, so an unclamped jump that is never blocked lands
	 * 16 px forward.
	 */
	private static final MoveFrame[][] MOVES = {
			{ new MoveFrame((byte)0, (byte)0, (byte)0) },
			{ new MoveFrame((byte)1, (byte)8, (byte)0) },
			{ new MoveFrame((byte)1, (byte)-8, (byte)0) },
			{ new MoveFrame((byte)2, (byte)-4, (byte)0) },
			{ new MoveFrame((byte)3, (byte)0, (byte)0), new MoveFrame((byte)4, (byte)0, (byte)0), new MoveFrame((byte)4, (byte)0, (byte)0), new MoveFrame((byte)4, (byte)0, (byte)0) },
			{ new MoveFrame((byte)5, (byte)0, (byte)0), new MoveFrame((byte)7, (byte)0, (byte)0), new MoveFrame((byte)7, (byte)0, (byte)0), new MoveFrame((byte)7, (byte)0, (byte)0) },
			{ new MoveFrame((byte)6, (byte)0, (byte)0), new MoveFrame((byte)6, (byte)0, (byte)0), new MoveFrame((byte)6, (byte)0, (byte)0) },
			{ new MoveFrame((byte)8, (byte)6, (byte)-9), new MoveFrame((byte)9, (byte)2, (byte)-7), new MoveFrame((byte)9, (byte)0, (byte)0), new MoveFrame((byte)9, (byte)0, (byte)0), new MoveFrame((byte)8, (byte)2, (byte)7), new MoveFrame((byte)10, (byte)6, (byte)9) }
	};

	public static final int OFFSET_LEFT = -32;
	public static final int OFFSET_RIGHT = -32;
	public static final int OFFSET_SIDE = -26;
	public static final int OFFSET_MID = -28;

	private byte frameIndex;
	public byte action;
	/**
	 * Set by startAction and cleared by updateAction after the last frame; while it is set,
	 * startAction refuses new actions.
	 */
	private boolean busy;
	private long lastActionTime;
	public long lastFrameTime;
	private boolean mirrored;
	private int x;
	private int y;
	private int prevX;
	private int prevY;

	private static BoxingGame screen;

	public Soldier(int kind, int health, int x, int y, boolean mirrored, BoxingGame screen) {
		Soldier.screen = screen;

		this.x = x;
		this.y = y;
		this.mirrored = mirrored;
		this.frameIndex = 0;
		this.action = 0;
		this.stamina = MAX_PERCENT;
		
		// Passing 100 stores 10000; getHealth divides by 100 again.
		this.health = health * MAX_PERCENT;

		switch ( kind ) {
			case KIND_FIGHTER:
				initFighter(mirrored);
				break;
			case KIND_SECOND:
				initSecond(mirrored);
				break;
			case KIND_COLONEL:
				initColonel(mirrored);
				break;
			case KIND_ARAB:
				initArab();
				break;
			case KIND_NEGRO:
				initNegro();
				break;
			case KIND_DIK:
				initDik();
				break;
		}
		busy = false;
		lastActionTime = -1;
	}

	private void initFighter(boolean mirrored) {
		strength = 4;
		defense = 3;
		attackDelay = 100;
		staminaAction = ACTION_JUMP;

		// When mirrored, the first sheet name is used, otherwise the "_o" sheet; draw also
		// reverses frame order and origin when not mirrored.
		sprite = new SpriteSheet(mirrored ? "/demb_2.png" : "/demb_2_o.png", SPRITE_WIDTH, SPRITE_HEIGHT);
	}
	
	private void initSecond(boolean mirrored) {
		strength = 2;
		defense = 3;
		attackDelay = 50;
		staminaAction = ACTION_JUMP;

		sprite = new SpriteSheet(mirrored ? "/demb_1.png" : "/demb_1_o.png", SPRITE_WIDTH, SPRITE_HEIGHT);
	}

	private void initColonel(boolean mirrored) {
		strength = 3;
		defense = 3;
		attackDelay = 50;
		staminaAction = ACTION_JUMP;

		sprite = new SpriteSheet(mirrored ? "/polkovnik.png" : "/polkovnik_o.png", SPRITE_WIDTH, SPRITE_HEIGHT);
	}

	private void initArab() {
		strength = 3;
		defense = 2;
		attackDelay = 75;
		staminaAction = ACTION_JUMP;

		sprite = new SpriteSheet("/arab.png", SPRITE_WIDTH, SPRITE_HEIGHT);		
	}

	private void initNegro() {
		strength = 4;
		defense = 4;
		attackDelay = 100;
		staminaAction = ACTION_JUMP;

		sprite = new SpriteSheet("/negr.png", SPRITE_WIDTH, SPRITE_HEIGHT);
	}

	private void initDik() {
		strength = 4;
		defense = 4;
		attackDelay = 75;
		staminaAction = ACTION_JUMP;

		sprite = new SpriteSheet("/dik.png", SPRITE_WIDTH, SPRITE_HEIGHT);
	}

	public int getHealth() { return health / MAX_PERCENT; }
	public void setHealth(int health) { this.health = health * MAX_PERCENT; }
	public int getStamina() { return stamina; }
	public int getX() { return x; }
	public int getY() { return y; }
	public int getPrevX() { return prevX; }
	public int getPrevY() { return prevY; }
	public boolean isMirrored() { return mirrored; }
	public boolean isBusy() { return busy; }
	public void setX(int x) { this.x = x; }
	
	/**
	 * True for ACTION_KICK_LOW through ACTION_JUMP by numeric range, so reordering the action
	 * constants changes it.
	 */
	public boolean isAttacking() {
		return action >= ACTION_KICK_LOW && action <= ACTION_JUMP;		
	}
	
	public synchronized void startAction(byte currentAction) {
		if ( currentAction < ACTION_STAND || currentAction > ACTION_JUMP )
			return;
		if ( isBusy() )
			return;
		// Accepted starts are at least 240 ms apart. The time is recorded even when the stamina
		// check later refuses the jump.
		if ( lastActionTime != -1 && lastActionTime + 240 > System.currentTimeMillis() )
			return;
		lastActionTime = System.currentTimeMillis();

		if ( this.action == ACTION_STAND ) {
			// The stamina action (the jump) needs full stamina and drains it to 0; regenStamina
			// restores 1 point per 100 ms, so 10 s to refill.
			if ( currentAction == staminaAction ) {
				if ( stamina < MAX_PERCENT )
					return;
				stamina = 0;
				lastRecoverTime = System.currentTimeMillis();
			}
			busy = true;
			this.action = currentAction;
			// Setting -1 lets the first updateAction step to frame 0 at once, without waiting
			// attackDelay.
			frameIndex = -1;
			lastFrameTime = System.currentTimeMillis();
		}
	}
	
	public boolean receiveHit(Soldier enemy) {
		// Misses when this soldier is in the jump action or the gap reaches 60 px (2 sprite widths
		// minus 24).
		if ( action == ACTION_JUMP || Math.abs(x - enemy.x) - SPRITE_WIDTH * 2 >= -24 )
			return false;

		// The shifts cancel, so damage is 800 × strength / defence, capped at the remaining health
		// so health never drops below 0. Strength 4 against defence 3 gives 819200 / 768 = 1066,
		// about 10 points of getHealth.
		health -= (Math.min(800 * (enemy.strength << 8) / (defense << 8), health));

		return true;
	}
	
	public void draw(Graphics g) {
		if ( sprite == null )
			return;

		// A new action not yet stepped (-1) shows its frame 0; frameIndex is left for updateAction.
		int frame = frameIndex == -1 ? 0 : frameIndex;
		if ( mirrored )
			sprite.draw(g, MOVES[action][frame].getFrame(), x, y, Graphics.TOP | Graphics.LEFT);
		else {
			// Without mirroring, frames are reversed within groups of four: 0..3 become 3..0 and
			// 4..7 become 7..4. From 8 on, n becomes 19 − n, so jump frame 10 becomes 9. The
			// sprite is also drawn one width left of x.
			int nFrame = MOVES[action][frame].getFrame();
			if ( nFrame < ATTACK_FRAMES )
				nFrame = ATTACK_FRAMES - 1 - nFrame;
			else if ( nFrame < ATTACK_FRAMES * 2 )
				nFrame = ATTACK_FRAMES * 2 + ATTACK_FRAMES - 1 - nFrame;
			else nFrame = ATTACK_FRAMES * 4 + DEFEND_FRAMES - 1 - nFrame;

			sprite.draw(g, nFrame, x - SPRITE_WIDTH, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public synchronized boolean updateAction() {
		if ( !isBusy() )
			return false;
		// Nothing happens and false is returned until attackDelay ms have passed; true means a
		// step ran and repaints were requested.
		if ( frameIndex != -1 && lastFrameTime + attackDelay > System.currentTimeMillis() )
			return false;
		lastFrameTime = System.currentTimeMillis();
		
		frameIndex++;
		// After the last frame, the repaint spans two sprite widths at both the old and the new
		// position, to clear the finished pose.
		if ( frameIndex == MOVES[action].length ) {
			action = ACTION_STAND;
			frameIndex = 0;
			busy = false;
			
			if ( mirrored ) {
				screen.repaint(getPrevX(), getPrevY(), SPRITE_WIDTH * 2, SPRITE_HEIGHT);
				screen.repaint(getX(), getY(), SPRITE_WIDTH * 2, SPRITE_HEIGHT);
			} else {
				screen.repaint(getPrevX() - SPRITE_WIDTH, getPrevY(), SPRITE_WIDTH * 2, SPRITE_HEIGHT);
				screen.repaint(getX() - SPRITE_WIDTH, getY(), SPRITE_WIDTH * 2, SPRITE_HEIGHT);
			}
			return true;
		}
		int dx = MOVES[action][frameIndex].getDx();
		int dy = MOVES[action][frameIndex].getDy();
		// MOVES offsets point toward +x. An unmirrored soldier faces −x, so its horizontal offset
		// is negated.
		if ( !mirrored )
			dx = -dx;

		// y moves on every step and never goes above 100; prevY changes here, while prevX changes
		// only when the move is allowed.
		prevY = y;
		y += dy;
		if ( y > MAX_PERCENT )
			y = MAX_PERCENT;

		if ( screen.canMove(this, dx) ) {
			prevX = x;
			x += dx;
			
			if ( mirrored ) {
				screen.repaint(getPrevX(), getPrevY(), SPRITE_WIDTH, SPRITE_HEIGHT);
				screen.repaint(getX(), getY(), SPRITE_WIDTH, SPRITE_HEIGHT);
			} else {
				screen.repaint(getPrevX() - SPRITE_WIDTH, getPrevY(), SPRITE_WIDTH, SPRITE_HEIGHT);
				screen.repaint(getX() - SPRITE_WIDTH, getY(), SPRITE_WIDTH, SPRITE_HEIGHT);
			}
		}
		// Each attack calls tryHit once, on a fixed step: the third for kicks, the second for a
		// punch, the fourth for a jump.
		if ( action == ACTION_KICK_LOW || action == ACTION_KICK_HIGH ) {
			if ( frameIndex == 2 )
				screen.tryHit(this);
		} else if ( action == ACTION_PUNCH ) {
			if ( frameIndex == 1 )
				screen.tryHit(this);
		} else if ( action == ACTION_JUMP ) {
			if ( frameIndex == 3 )
				screen.tryHit(this);
		}
		return true;
	}

	/**
	 * Each call adds at most one point, so a call after 500 ms still gains only 1. Returning true
	 * tells the caller that stamina changed.
	 */
	public boolean regenStamina() {
		if ( stamina == MAX_PERCENT )
			return false;

		if ( lastRecoverTime + 100 <= System.currentTimeMillis() ) {
			lastRecoverTime = System.currentTimeMillis();

			stamina++;
			return true;
		}
		return false;
	}
}
