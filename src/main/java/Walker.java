public final class Walker extends Entity {
	/** Sprite data of this walker. */
	public SpriteData sprite;

	/** Animation countdown timer. */
	public int timer;

	/** Attack animation countdown. */
	public int attackTimer;

	/** Direction the walker is facing: true = left, false = right. */
	public boolean facingLeft;

	/** Frame index that is drawn. */
	public int frame;

	/** Countdown of the alert after the walker last saw the player. */
	public int alertTimer;

	/** Hit points. */
	public int health;

	public int lastTick;

	public int sightEnd;

	/** Returns the x-coordinate of the point the walker hits or shoots from, ahead on the side it faces. */
	public int hotspotX() {
		if (facingLeft) {
			// The hotspot lies sprite.offset from the back edge.
			return right - sprite.offset;
		}
		return left + sprite.offset;
	}

	/** Returns the y-coordinate of the point the walker hits or shoots from. */
	public int hotspotY() {
		return bottom - sprite.hotspotHeight;
	}

	/** Initializes this walker relative to the given entity. */
	public void faceTarget(Entity entity) {
		if (sprite == null) {
			solid = 0;
			return;
		}

		// Build the collision box from the sprite's frame dimensions.
		right = left + sprite.width;
		top = bottom - sprite.height;

		// Start the animation at frame 0.
		alertTimer = 0;
		attackTimer = 0;

		if (health > 0) {
			// Face the side the given entity is on.
			facingLeft = entity.left + entity.right < left + right;
			frame = 0;
			timer = 12;
			// State 0 if the boxes intersect, otherwise 2.
			solid = DruidGame.intersects(entity, this) ? (byte) 0 : (byte) 2;
		} else {
			solid = 0;
			frame = sprite.deathFrames[0];
			timer = 0;
		}
	}

	/** Updates the collision bounding box to match the current sprite dimensions at the current position. */
	public void restoreState() {
		// Update the collision box to match the sprite's frame dimensions.
		right = left + sprite.width;
		top = bottom - sprite.height;
	}
}
