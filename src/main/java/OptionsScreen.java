import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionsScreen extends BaseScreen {

	public static final int rowHeight = GameCanvas.defaultFontHeight + 5;
	/**
	 * The sound row has 4 pixels of extra space below the other rows.
	 */
	public int[] rowY = {30, 30 + rowHeight, 30 + (rowHeight * 2), 34 + (rowHeight * 3)};
	public static Image skullImage;
	public int selected = 0;
	public boolean confirmed;

	public OptionsScreen() {
		try {
			skullImage = Image.createImage("/skull.png");
        } catch(Exception e) {
         }
	}

	// setScreen handler
	public void onEnter(BaseScreen lastScreen) {
		confirmed = false;
		setSoftKeys(cancelCommand, okCommand);
	}

    public final void onLeave(BaseScreen newScreen) {
		// Leaving always queues action 1, so runAction runs on the next paint and saves the options
		// if they were changed.
		queueAction(1);
    }

	public void runAction() {
		if(confirmed) {
			saveOptions();
		}
	}

	// Keypress handler
	public final void keyPressed(int keyCode, int action) {
		switch(keyCode){
		// first soft key command selects
		case 1001:
			action=Canvas.FIRE;
			break;
		// second soft key command goes back
		case 1002:
			canvas.setScreen(canvas.menuScreen);
			return;
        }	
		switch (action) {
		case Canvas.UP:
			if (--selected < 0) {
				selected = 3;
			}
			dirty = true;
			break;
		case Canvas.DOWN:
			if (++selected > 3) {
				selected = 0;
			}
			dirty = true;
			break;
		case Canvas.FIRE:
		case Canvas.LEFT:
		case Canvas.RIGHT:
			confirmed = true;
			// Row 3 toggles sound; rows 0 to 2 set selectedDifficulty, which is shared as a static and
			// also chooses the high score page.
			if(selected == 3) SoundPlayer.toggleSound();
			else selectedDifficulty = selected;
			dirty = true;
			break;

		}
	}

	// Visual animation
	public final void paint(Graphics g) {
		// Erase the old background
		drawBackground(g);

		// Draw the title
		g.setColor(0xFFFFFF);
		g.setFont(GameCanvas.defaultFont);
		g.drawString(strings[62], 35, 0, 0);

		// Highlight the selected item
		g.setColor(0x444400);
		g.fillRect(10, rowY[selected], 108, GameCanvas.defaultFontHeight);

		// Draw the menu items
		for (int i = 0; i < 4; i++) {
			String str = strings[51 + i];
			g.setColor(i == selected ? 0xCCFFFF : 0xFFFFCC);
			g.drawString(str, 35, rowY[i], 0);
		}

		// Draw the skulls
		g.drawImage(skullImage, 20, rowY[selectedDifficulty] + 1, 0);
		if(SoundPlayer.soundEnabled) g.drawImage(skullImage, 20, rowY[3] + 1, 0);
	}
}
