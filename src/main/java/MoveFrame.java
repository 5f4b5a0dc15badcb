/**
 * One animation step: a sprite frame index and the x and y offsets applied on that step, stored as
 * bytes.
 */
public class MoveFrame {
	private byte frame;
	private byte dx;
	private byte dy;

	public MoveFrame(byte frame, byte dx, byte dy) {
		this.frame = frame;
		this.dx = dx;
		this.dy = dy;
	}

	public int getFrame() {
		return this.frame;
	}
	public int getDx() {
		return this.dx;
	}
	public int getDy() {
		return this.dy;
	}
}
