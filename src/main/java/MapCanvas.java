import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapCanvas extends BaseScreen {
	/** sprite sheet for the map icons and the player marker */
	public static Image markerImage;

	/** screen to return to when leaving the map */
	public static DruidGame returnScreen;

	/** size of each map cell in pixels */
	public static int cellW, cellH;

	/** spacing between cells (includes 1px gap) */
	public static int stepX, stepY;

	/** how many columns fit on screen */
	public static int visibleCols;

	/** the column that should be centered on screen */
	public static int centerCol;

	/** horizontal centering offset */
	public static int offsetX;

	/** vertical centering offset */
	public static int offsetY;

	/** max horizontal scroll (total columns minus visible columns) */
	public static int maxScroll;

	/** current horizontal scroll position */
	public static int scrollPos;

	/** which cells have been visited (column x row) */
	public static boolean[][] cellDrawn;

	/** indices of the entities drawn as feature icons */
	private static int[] featureIdx;

	/** number of entities drawn as feature icons */
	private static int featureCount;

	/** cached map tile images */
	private static Image[] tileCache = new Image[40];

	/** column of the cell cached in each slot */
	private static int[] tileKey = new int[40];

	/** row of the cell cached in each slot */
	private static int[] tileSlot = new int[40];

	/** last cache slot used */
	private static int cacheCursor = 39;

	/** cache slot of each cell, or -1 */
	private static int[][] cacheIndex = new int[10][7];

	/** set when the last getTile call generated a new image */
	public static boolean cacheDirty;
	/**
	 * Bounds of the cell being generated or drawn, in world units. getTile sets them, and drawCell
	 * and drawSpriteAt read them afterwards, so getTile must run first for the same cell.
	 */
	private static int viewX, viewRight, viewY, viewBottom;

	/** incremental tile generation in progress */
	private static boolean repaintPending = false;
	/** position of the incremental tile generation */
	private static int repaintCol, repaintRow;

	/**
	 * The cache tables are static, so each new instance resets cacheIndex to empty. The Image
	 * slots in tileCache are kept, and tileKey still names the old cells.
	 */
	public MapCanvas() {
		featureIdx = new int[25];

		// Mark all cache slots as empty (-1).
		for (int col = 0; col < 10; col++) {
			for (int row = 0; row < 7; row++) {
				cacheIndex[col][row] = -1;
			}
		}
	}

	public final void keyPressed(int keyCode, int gameAction) {
		switch (keyCode) {
		default:
			switch (gameAction) {
			case 2: // Scroll map left by 2.
				if (scrollPos > 0) {
					scrollPos = Math.max(scrollPos - 2, 0);
					dirty = true;
				}
				break;

			case 5: // Scroll map right by 2.
				if (scrollPos < maxScroll) {
					scrollPos = Math.min(scrollPos + 2, maxScroll);
					dirty = true;
				}
				break;
			}
			return;

		case 35:
		case 53:
		case 1001:
		case 1002:
			// Return to the game screen.
			canvas.setScreen(returnScreen);
			return;
		}
	}

	/** scrolls the map so that the current scene column is centered */
	public final void onEnter(BaseScreen prevScreen) {
		scrollPos = DruidGame.sceneColumn - centerCol;
		if (scrollPos < 0) {
			scrollPos = 0;
		}
		if (scrollPos > maxScroll) {
			scrollPos = maxScroll;
		}
	}

	/**
	 * Ceiling division: returns ceil(a / b) = (a + b - 1) / b.
	 *
	 * @param dividend the numerator
	 * @param divisor  the denominator
	 * @return the ceiling of dividend / divisor
	 */
	public static final int ceilDiv(int dividend, int divisor) {
		// Meant for positive divisors. With dividend 13 and divisor 6 this gives (13 + 5) / 6 = 3.
		return (dividend + divisor - 1) / divisor;
	}

	/** initializes the map layout */
	public static final void initLayout() {
		int ci, ri, fc;

		// Clear all cell-drawn flags.
		for (ci = 0; ci < DruidGame.sceneColumns; ci++) {
			for (ri = 0; ri < DruidGame.sceneRows; ri++) {
				cellDrawn[ci][ri] = false;
			}
		}

		// cell size = scene block dimensions at scale 6 (ceil division)
		cellW = ceilDiv(DruidGame.blockWidth, 6);
		cellH = ceilDiv(DruidGame.blockHeight, 6);
		stepX = cellW + 1;
		stepY = cellH + 1;

		// The screen width is fixed at 128 px. For example, blockWidth 96 gives cellW 16 and stepX
		// 17, which fits 7 columns with 9 px left over. offsetX is then 4 + 1 = 5 and centerCol is
		// 3.
		visibleCols = 128 / stepX;
		centerCol = visibleCols - 1 >> 1;
		offsetX = (128 % stepX >> 1) + 1;
		offsetY = screenHeight % stepY >> 1;
		// The map has 10 columns, matching cacheIndex. If visibleCols grows past 10, this goes
		// negative.
		maxScroll = 10 - visibleCols;

		// Collect the entities that are drawn as feature icons.
		featureCount = 0;
		for (int deadIdx = 0; deadIdx < DruidGame.deadCount; deadIdx++) {
			fc = DruidGame.deadTypes[deadIdx];
			switch (fc) {
			case 15:
			case 29:
			case 31:
			case 20:
			case 27:
			case 22:
				// featureIdx holds 25 entries. More than 25 matching entities would overflow it.
				featureIdx[featureCount++] = deadIdx;
				break;
			}
		}
	}

	/** Returns the tile image of a cell, generating it into a cache slot if it is not cached. */
	public static Image getTile(int col, int row) {
		Image tileImg;
		int oldCol, oldRow;

		// Set up the viewport rectangle (clipping region) for this cell.
		viewX = col * DruidGame.blockWidth;
		viewY = row * DruidGame.blockHeight;
		viewRight = viewX + DruidGame.blockWidth;
		viewBottom = viewY + DruidGame.blockHeight;

		// reset dirty
		cacheDirty = false;

		// Check if this tile is already cached.
		oldCol = cacheIndex[col][row];
		// Holds the cache slot for this cell, or -1 when the cell has no tile yet.
		if (oldCol >= 0) {
			// Cache hit - return the cached image directly.
			return tileCache[oldCol];
		}
		// Flag that the cache was modified.
		cacheDirty = true;
		// Remember where we start searching for a free slot.
		int startCursor = cacheCursor;
		boolean slotNeedsInvalidation = true;
		// Search for a slot. A free slot comes first. Otherwise take a slot whose column is
		// scrolled off screen. After a full lap with no such slot, take the slot after the start
		// point, even though it is still visible.
		while (true) {
			// Advance the cursor in a circular fashion (0..39).
			cacheCursor = (cacheCursor + 1) % 40;

			// If this cache slot is empty, we found a free spot - allocate a new image.
			if (tileCache[cacheCursor] == null) {
				slotNeedsInvalidation = false;
				tileCache[cacheCursor] = Image.createImage(cellW, cellH);
				break;
			}

			// If this slot's cached tile is not currently visible on screen, evict it.
			if (tileKey[cacheCursor] < scrollPos || tileKey[cacheCursor] >= scrollPos + visibleCols) {
				break;
			}
			// If we've wrapped all the way around, advance one more and evict that slot.
			if (cacheCursor == startCursor) {
				cacheCursor = (cacheCursor + 1) % 40;
				break;
			}
		}
		// Get the graphics context for drawing on this cache slot's image.
		tileImg = tileCache[cacheCursor];
		Graphics g = tileImg.getGraphics();

		// Fill the entire cell background (0x807050).
		g.setColor(8417360);
		g.fillRect(0, 0, cellW, cellH);

		// Draw the entities of this cell as small blocks.
		for (oldRow = 0; oldRow < DruidGame.deadCount; oldRow++) {
			oldCol = DruidGame.deadTypes[oldRow];
			// Types 20 and 31 are left off the tile because drawCell draws them as feature icons.
			boolean isFeatureIcon = oldCol == 20 || oldCol == 31;

			// Skip types 20/31 (drawn as feature icons) and entities not in this cell's viewport.
			if (DruidGame.deadRights[oldRow] <= viewX || DruidGame.deadXs[oldRow] >= viewRight
					|| DruidGame.deadBottoms[oldRow] <= viewY || DruidGame.deadYs[oldRow] >= viewBottom || isFeatureIcon) {
				continue;
			}
			// Types 25/24 get a blue color; everything else is orange.
			g.setColor(oldCol != 25 && oldCol != 24 ? 15773696 : 49407);
			int scaledW;
			int scaledH;
			int blockLeft;
			int blockTop;

			// Other types are drawn only when entry 8 of their scene table row is 2.
			if (oldCol != 25 && oldCol != 24 && DruidGame.sceneTable[oldCol][8] != 2) {
				continue;
			}

			// Scale the entity's bounding box from world coords to map-view scale
			// (map view units = world units / 6).
			scaledW = (DruidGame.deadRights[oldRow] - DruidGame.deadXs[oldRow]) / 6;
			if (scaledW < 1) {
				scaledW = 1;
			}
			scaledH = (DruidGame.deadBottoms[oldRow] - DruidGame.deadYs[oldRow]) / 6;
			if (scaledH < 1) {
				scaledH = 1;
			}
			blockLeft = (DruidGame.deadXs[oldRow] - viewX) / 6;
			blockTop = (DruidGame.deadYs[oldRow] - viewY) / 6;
			// A 1x1 block is widened to 2x1 so it is easier to see.
			if (scaledW == 1 && scaledH == 1) {
				scaledW = 2;
			}
			g.fillRect(blockLeft, blockTop, scaledW, scaledH);
		}

		// Draw dots for the mobile entities of kind 11 and 13.
		g.setColor(15773696);
		for (oldRow = 0; oldRow < DruidGame.mobileCount; oldRow++) {
			Entity uiElemEnt = DruidGame.mobiles[oldRow];
			int dotX, dotY;
			switch (uiElemEnt.type) {
			case 11:
				dotY = uiElemEnt.top;
				// Kind 11 uses top as y and the midpoint of its range as x. Kind 13 swaps
				// the roles.
				dotX = uiElemEnt.rangeStart + uiElemEnt.rangeEnd >> 1;
				break;
			case 13:
				dotX = uiElemEnt.left;
				dotY = uiElemEnt.rangeStart + uiElemEnt.rangeEnd >> 1;
				break;
			default:
				continue;
			}
			// The bounds are strict, so a dot lying exactly on a cell edge is skipped.
			if (dotX <= viewX || dotX >= viewRight || dotY <= viewY || dotY >= viewBottom) {
				continue;
			}
			g.fillRect((dotX - viewX) / 6, (dotY - viewY) / 6, 2, 1);
		}

		// invalidate the cell that used this slot before
		if (slotNeedsInvalidation) {
			// This clears the old owner's cache entry before the slot gets its new key. Without
			// it, the old cell would show this cell's image.
			cacheIndex[tileKey[cacheCursor]][tileSlot[cacheCursor]] = -1;
		}
		// store
		cacheIndex[col][row] = cacheCursor;
		tileKey[cacheCursor] = col;
		tileSlot[cacheCursor] = row;

		return tileImg;
	}

	/** marks the current scene as explored on the map */
	public static final void markExplored() {
		// cellDrawn must already be allocated and sized at least sceneColumns x sceneRows.
		cellDrawn[DruidGame.sceneColumn][DruidGame.sceneRow] = true;
	}

	/**
	 * Draws a region of the marker sprite sheet at the map position of the given
	 * world coordinates, relative to (destX, destY).
	 */
	public static final void drawSpriteAt(Graphics g, int destX, int destY, int mapTileX, int mapTileY, int srcX,
			int srcY, int srcW, int srcH) {

		// World offsets inside the current view are scaled by 1/6 to map pixels. A world offset of
		// 30 becomes 5 px.
		int screenX = destX + (mapTileX - viewX) / 6;
		int screenY = destY + (mapTileY - viewY) / 6;
		drawImageClipped(g, markerImage, screenX, screenY, srcX, srcY, srcW, srcH);
	}

	/** Draws a single map cell: background tile + feature overlays + sprites */
	public static final void drawCell(Graphics g, int px, int py, int col, int row) {
		Image cellImg;
		int screenX, screenY, spriteX, spriteY, spriteW, spriteH;

		// Get (or generate) the cached tile image for this cell.
		cellImg = getTile(col, row);
		// Set the clip to the full screen.
		g.setClip(0, 0, 128, screenHeight);
		// Draw the cached cell background image at (px, py).
		g.drawImage(cellImg, px, py, 0);

		// --- Feature overlays drawn as small sprites ---
		for (int featureIdx = 0; featureIdx < featureCount; featureIdx++) {
			int entityIdx = MapCanvas.featureIdx[featureIdx];
			if (DruidGame.deadRights[entityIdx] <= viewX || DruidGame.deadXs[entityIdx] >= viewRight
					|| DruidGame.deadBottoms[entityIdx] <= viewY || DruidGame.deadYs[entityIdx] >= viewBottom) {
				continue;
			}
			// The entity type chooses the sprite region:
			//
			// Type 15/29 -> (4, 0) 5x7
			// Type 20/31 -> (14, 1) 5x6
			// Type 22/27 -> (9, 2) 5x5

			screenX = px - 2;
			screenY = py - 2;

			switch (DruidGame.deadTypes[entityIdx]) {
			case 15:
			case 29:
				spriteX = 4;
				spriteY = 0;
				spriteW = 5;
				spriteH = 7;
				screenX = px - 4;
				screenY = py - 2;
				break;
			case 20:
			case 31:
				spriteX = 14;
				spriteY = 1;
				spriteW = 5;
				spriteH = 6;
				break;
			case 22:
			case 27:
				screenX = px - 1;
				screenY = py - 1;
				spriteX = 9;
				spriteY = 2;
				spriteW = 5;
				spriteH = 5;
				break;
			default:
				continue;
			}
			drawSpriteAt(g, screenX, screenY, DruidGame.deadXs[entityIdx], DruidGame.deadYs[entityIdx], spriteX, spriteY,
					spriteW, spriteH);
		}

		// If this is the cell where the player currently is, draw the player marker.
		if (col == DruidGame.sceneColumn && row == DruidGame.sceneRow) {
			// Draw the 4x6 marker sprite at the player's position
			drawSpriteAt(g, px, py - 1, DruidGame.player.left, DruidGame.player.top, 0, 1, 4, 6);
		}
	}

	public final void paint(Graphics g) {
		int ci, ri, col, row;

		// If a full redraw is needed (board initialization or scroll),
		// draw the background and all cached explored cells in the visible window.
		if (dirty) {
			// Fill entire screen with dark olive (0x444400).
			g.setColor(4473856);
			g.fillRect(0, 0, 128, screenHeight);

			// Fill the map area with black.
			g.setColor(0);
			// Map rows 1 to 6 are shown, so the black area is 6 rows tall. The fill starts 1 px up
			// and left so the gaps show as a border.
			g.fillRect(offsetX - 1, offsetY - 1, visibleCols * stepX, 6 * stepY);

			// Draw each visible, explored cell.
			for (ci = 0; ci < visibleCols; ci++) {
				col = scrollPos + ci;
				for (ri = 0; ri < 6; ri++) {
					row = 1 + ri;

					// Skip unexplored cells.
					if (!cellDrawn[col][row]) {
						continue;
					}
					// Only draw if the tile has already been generated/cached.
					if (cacheIndex[col][row] >= 0) {
						int px = offsetX + ci * stepX;
						int py = offsetY + ri * stepY;
						drawCell(g, px, py, col, row);
					}
				}
			}

			// Start incremental tile generation from the first cell.
			// (one uncached tile is generated per paint() call)
			repaintPending = true;
			// This starts at -1 because the loop increments before reading, so cell (0,0) is
			// checked first.
			repaintCol = -1;
			repaintRow = 0;
		}

		// Generate the next uncached tile (one per paint call).
		if (!repaintPending) {
			return;
		}
		// Stepping repaintCol one past the last visible column moves to the next row. When rows
		// run out, the pass ends.
		do {
			if (++repaintCol >= visibleCols) {
				repaintCol = 0;
				repaintRow++;

				if (repaintRow >= 6) {
					// All tiles generated - stop.
					repaintPending = false;
					return;
				}
			}
			col = scrollPos + repaintCol;
			row = 1 + repaintRow;
		} while (!cellDrawn[col][row] || cacheIndex[col][row] >= 0); // Skip unexplored or already cached cells
		drawCell(g, offsetX + repaintCol * stepX, offsetY + repaintRow * stepY, col, row);
	}
}
