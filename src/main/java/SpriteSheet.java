import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
	private Image img = null;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int cols = 0;
	private int rows = 0;
	public SpriteSheet(String src, int frameWidth, int frameHeight) {
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		try {
			img = Image.createImage(src);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		// If the image failed to load, img stays null and draw shows nothing.
		if ( img == null )
			return;
		this.cols = img.getWidth() / frameWidth;
		this.rows = img.getHeight() / this.frameHeight;
	}
	
	public int getFrameWidth() {
	    return frameWidth;
	}
	
	public void draw(Graphics g, int frameNumber, int x, int y, int anchor) {
		if ( img == null )
			return;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		// Clip to exactly one frame so only that cell of the sheet shows; with HCENTER the frame,
		// not the whole sheet, is centred on x, so it is drawn from half a frame to the left.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= frameWidth >> 1;
			anchor ^= Graphics.HCENTER | Graphics.LEFT;
		}
		g.setClip(x, y, frameWidth, frameHeight);
		
		// Offsetting the whole sheet moves the wanted cell under the clip, row-major: with 4
		// columns, frame 6 is column 2, row 1.
		g.drawImage(img, x - frameWidth * (frameNumber % cols), y - frameHeight * (frameNumber / cols), anchor);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
