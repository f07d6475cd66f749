import javax.microedition.lcdui.Image;

public final class SpriteData {
	public int frameCount;
	
	public int jumpFrames;
	
	public int frameBottom;

	public int scale = 1;

	public SpriteData parentSprite = null;

	public int frameStart;

	public int frameSlot = -1;

	/** Source image containing the sprite frames. */
	public Image sheetImage;

	public short[] frameX;
	public short[] frameY;

	public byte[] frameFlags;

	public byte[] frameIndex;

	public int frameWidth;

	public int spriteHeight;

	public int anchorX;

	public int maxHealth;

	/** Set by create(). */
	public boolean loaded = false;

	public int frameDelay;

	public int speed = 1;

	public int frameTop;

	public boolean looping = false;

	public SoundPlayer animation;

	public SoundPlayer nextAnimation = null;

	/** creates sprite data from an image resource and frame tables */
	public static SpriteData create(String path, short[] frameX, short[] frameY, byte[] frameIndex, int frameCount,
			int frameHeight, int spriteHeight) {
		SpriteData sprite = new SpriteData();
		
		// A missing image leaves sheetImage null.
		try {
			sprite.sheetImage = Image.createImage(path);
		} catch (Exception e) {
		}
		
		sprite.frameX = frameX;
		sprite.frameY = frameY;
		sprite.frameIndex = frameIndex;
		// These fields are filled crosswise from the parameters. For example, frameCount goes to
		// spriteHeight and spriteHeight goes to frameDelay.
		sprite.spriteHeight = frameCount;
		sprite.frameBottom = (short) frameHeight;
		sprite.frameDelay = spriteHeight;
		sprite.loaded = true;
		return sprite;
	}
}
