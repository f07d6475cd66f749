import javax.microedition.lcdui.Image;

public final class SpriteData {
	public int width;
	
	public int height;
	
	public int step;

	public int movePeriod = 1;

	public SpriteData projectile = null;

	public int attackDelay;

	public int idleFrame = -1;

	/** Source image containing the sprite frames. */
	public Image sheetImage;

	public short[] frameX;
	public short[] frameDeltas;

	public byte[] attackFrames;

	public byte[] deathFrames;

	public int hitFrame;

	/** For a walker, how far its hotspot lies from its back edge; for a shot, how far above its box it is drawn. */
	public int offset;

	public int hotspotHeight;

	public int maxHealth;

	/** Set by create(): the sprite is not turned to face the way it moves. */
	public boolean fixedFacing = false;

	public int damage;

	public int frameCount = 1;

	public int reward;

	public boolean respawns = false;

	public SoundPlayer attackSound;

	public SoundPlayer deathSound = null;

	/** creates sprite data from an image resource and frame tables */
	public static SpriteData create(String path, short[] frameX, short[] frameDeltas, byte[] deathFrames, int offset,
			int step, int damage) {
		SpriteData sprite = new SpriteData();
		
		// A missing image leaves sheetImage null.
		try {
			sprite.sheetImage = Image.createImage(path);
		} catch (Exception e) {
		}
		
		sprite.frameX = frameX;
		sprite.frameDeltas = frameDeltas;
		sprite.deathFrames = deathFrames;
		sprite.offset = offset;
		sprite.step = step;
		sprite.damage = damage;
		sprite.fixedFacing = true;
		return sprite;
	}
}
