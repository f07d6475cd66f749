public final class Walker extends Entity {
	/** Sprite data of this walker. */
	public SpriteData sprite;

	/** Animation countdown timer. */
	public int animTimer;

	/** Current animation frame. */
	public int animFrame;

	/** Direction the walker is facing: true = right, false = left. */
	public boolean facingRight;

	/** Frame index that is drawn. */
	public int drawFrame;

	/** Animation phase. */
	public int phase;

	/** Hit points. */
	public int hitPoints;

	public int speedX;

	public int speedY;

	/** Returns the x-coordinate of the walker's drawable area. */
	public int getScreenX() {
		if (facingRight) {
			// The offset from the facing edge uses sprite.spriteHeight.
			return right - sprite.spriteHeight;
		}
		return left + sprite.spriteHeight;
	}

	/** Returns the top-edge y-coordinate of the walker's drawable area. */
	public int getScreenY() {
		return bottom - sprite.anchorX;
	}

	/** Initializes this walker relative to the given entity. */
	public void updateState(Entity entity) {
		if (sprite == null) {
			state = 0;
			return;
		}

		// Build the collision box from the sprite's frame dimensions.
		right = left + sprite.frameCount;
		top = bottom - sprite.frameLeft;

		// Start the animation at frame 0.
		phase = 0;
		animFrame = 0;

		if (hitPoints > 0) {
			// Face away from the side the given entity is on.
			facingRight = entity.left + entity.right < left + right;
			drawFrame = 0;
			animTimer = 12;
			// State 0 if the boxes intersect, otherwise 2.
			state = DruidGame.intersects(entity, this) ? (byte) 0 : (byte) 2;
		} else {
			state = 0;
			drawFrame = sprite.frameIndex[0];
			animTimer = 0;
		}
	}

	/** Updates the collision bounding box to match the current sprite dimensions at the current position. */
	public void syncPosition() {
		// Update the collision box to match the sprite's frame dimensions.
		right = (short) (left + sprite.frameCount);
		top = (short) (bottom - sprite.frameLeft);
	}
}
