import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CreditsScreen extends BaseScreen {

	// The bottom and top of the text window. Text will only be drawn between these values.
	public static final int scrollBottom = screenHeight - 10, viewHeight = scrollBottom - 15;

	/**
	 * maxScrollOffset is worked out once, on the first paint, and kept after that.
	 */
	private static int drawY, gap, maxScrollOffset = 0, scrollOffset;

	// Create a CreditsScreen
	public CreditsScreen() {
		try {
			scrollArrowsImage = Image.createImage("/updn.png");
		} catch(Exception e) {
			// continue
		}
	}

	// setScreen handler
	public void onEnter(BaseScreen lastScreen) {
		scrollOffset = 0;
		setSoftKeys(selectCommand, okCommand);
	}

	// Keypress handler
	public void keyPressed(int keyCode, int action) {
        // second soft key command
        if (keyCode==1002){
			action=Canvas.FIRE;
			}
		switch (action) {
		case Canvas.FIRE:
			canvas.setScreen(canvas.menuScreen);
			break;
		}
	}	
	
	// Draw part of an image clipped to a given area
	public static final void drawClippedImage(Graphics g, Image source, int x, int y, int sx, int sy, int w, int h) {
		g.clipRect(x, y, w, h);
		g.drawImage(source, x-sx, y-sy, 0);
		// Restores the text window clip, since clipRect only narrows the clip.
		g.setClip(0, 15, 128, viewHeight);
	}

	// Draw a paragraph of text, possibly with an icon
	public static final void drawTextBlock(Graphics g, Image img, int srcx, int srcy, int w, int h, int ofs, int lines) {

		// Set up the text style
		g.setColor(0xFFFFCC);
		g.setFont(GameCanvas.smallFont);

		// Center the shorter of text and image against the other
		int y;
		int textHeight = lines * (GameCanvas.smallFontHeight + 1);
		if(textHeight > h){	
			// Text is taller, so the image moves down half the difference: 3 lines of height 12 =
			// 39 against h=44... with text 39 and image 18, the image moves down 10.
			y = (drawY + ((textHeight - h) >> 1));
		} else {
			y = drawY;
			// Image is taller, so the text moves down half the difference instead.
			drawY += (h - textHeight) >> 1;
		}
		// The block always moves drawY past its full height, even when it is off screen, so later
		// blocks keep their place.
		int bottom = Math.min(y, drawY) + Math.max(textHeight, h) + gap;
	    // Only do this stuff if we're inside the viewing area
		if (bottom > 0 && drawY < scrollBottom) {

			int x = 3; // left margin
			if (img != null) {
				drawClippedImage(g, img, x, y, srcx, srcy, w, h);
				x += w + 3;
			}

			// Draw the lines
			for (int i = 0; i < lines; i++) {
				// Text for the block comes from strings[ofs] onward, so the offsets are one less
				// than the string numbers shown in the calls.
				g.drawString(strings[ofs + i], x, drawY, 0);
				drawY += GameCanvas.smallFontHeight + 1;
			}
		}

	    // Move on to the next block
		drawY = bottom;
	}

	public static void drawHeading(Graphics g, int id) {
		drawY += 5;
		g.setColor(0xffffff);
		g.setFont(GameCanvas.defaultFont);
		g.drawString(strings[id], 3, drawY, 0);
		drawY += (GameCanvas.defaultFontHeight + 1 + 5);
	}

	public void paint(Graphics g) {
		// Scroll down while the down or right key is held
		if(downHeld || rightHeld) {
			// Moves 15 pixels per frame while the key is held, within 0..maxScrollOffset.
			scrollOffset = Math.min(scrollOffset + 15, maxScrollOffset);
		}

		// Scroll up while the up or left key is held
		if(upHeld || leftHeld) {
			scrollOffset = Math.max(scrollOffset - 15, 0);
		}

		// Draw the background and heading
		drawBackground(g);
		g.setFont(GameCanvas.defaultFont);
		g.setColor(0xFFFFFF);
		g.drawString(strings[70], 0, 0, 0);

		// Set up the clipping area
		g.setClip(0, 15, 128, viewHeight);

		// Set up layout variables
		drawY = 15 - scrollOffset;
		gap = 3;
		
		// Draw the actual text
		drawHeading(g, 10);
		drawTextBlock(g, null, 0, 0, 0, 0, 14 - 1, 9);

		drawHeading(g, 11);
		drawTextBlock(g, DruidGame.sceneImages[0], 92, 55, 18, 18, 23 - 1, 1);
		drawTextBlock(g, DruidGame.sceneImages[0], 0, 57, 20, 14,    24 - 1, 2);
		drawTextBlock(g, DruidGame.sceneImages[0], 0, 72, 20, 14,    26 - 1, 2);
		drawTextBlock(g, DruidGame.sceneImages[0], 12, 30, 14, 11,   28 - 1, 1);
		drawTextBlock(g, DruidGame.sceneImages[0], 122, 41, 14, 14,  34 - 1, 1);
		// Small spacing tweaks between blocks; the later -2 takes it back.
		drawY += 2;
		drawTextBlock(g, DruidGame.sceneImages[0], 38, 30, 6, 8, 29 - 1, 1);
		drawTextBlock(g, DruidGame.sceneImages[0], 98, 73, 6, 8, 30 - 1, 1);
		drawTextBlock(g, DruidGame.sceneImages[0], 93, 73, 6, 8, 31 - 1, 1);
		drawTextBlock(g, null, 0, 0, 0, 0, 32 - 1, 2);

		drawHeading(g, 12);
		drawTextBlock(g, DruidGame.sceneImages[0], 60, 48, 21, 6, 35 - 1, 1);
		drawY -= 2;
		drawTextBlock(g, null, 0, 0, 0, 0, 36 - 1, 1);
		drawTextBlock(g, DruidGame.sceneImages[0], 63, 0, 18, 16, 37 - 1, 2);
		drawTextBlock(g, DruidGame.sceneImages[1], 0, 0, 32, 44, 39 - 1, 3);
		drawTextBlock(g, DruidGame.sceneImages[0], 40, 42, 20, 14, 42 - 1, 3);
		drawTextBlock(g, DruidGame.sceneImages[0], 97, 17, 16, 15, 45 - 1, 2);
		drawTextBlock(g, null, 0, 0, 0, 0, 47 - 1, 3);

		// Calculate the maximum scroll offset
		if (maxScrollOffset == 0) {
			// Adding scrollOffset back gives the total content height, whatever the scroll was on
			// the first paint.
			maxScrollOffset = drawY + scrollOffset - g.getClipHeight();
		}

		// Draw arrows if needed
		if(scrollOffset > 0){
			CreditsScreen.drawImageClipped(g, scrollArrowsImage, 52, screenHeight - 8, 0, 6, 9, 7);
		}
		if (scrollOffset < maxScrollOffset){
			CreditsScreen.drawImageClipped(g, scrollArrowsImage, 67, screenHeight - 8, 0, 0, 9, 7);
		}
	}
}
