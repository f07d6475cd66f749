import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen {

	public Midlet midlet;	
	public static SoundPlayer introMusic;
	public static Image menuBackground;
	public static Image rulerImage;
	public static Image arrowImage;
	/**
	 * The menu bar sits 26 pixels above the bottom of the screen.
	 */
	private static final int menuTop = screenHeight - 24 - 2;
	public int saveState, selectedItem, upHighlight, downHighlight;

	
	public MenuScreen(Midlet midlet) {
		this.midlet = midlet;
		try {
			menuBackground = Image.createImage("/menu.png");
			rulerImage = Image.createImage("/ruler.png");
			arrowImage = Image.createImage("/arrow.png");
			display.overlayImage = Image.createImage("/load0.png");
			display.hintImage = Image.createImage("/load1.png");
			backgroundImage = Image.createImage("/ui_bg.png");					
			introMusic = new SoundPlayer("/intro.mmf");			
			} catch (IOException ex) {
		}		
	}

	public void onResume() {
		// Runs the action queued with activate(): 1 starts a new game, 2 loads the saved game.
		switch (activeIndex) {
		case 1:
				display.gameWorld.startGame();
			break;
		case 2:
				display.gameWorld.loadGame();
				display.setScreen(display.gameWorld);
			break;
		}
	}

	// Keypress handler
	public final void keyPressed(int keyCode, int action) {
		// soft key commands select
		if (keyCode==1001 || keyCode==1002){
			action=Canvas.FIRE;}
		switch (action) {
		case Canvas.LEFT:
			// Wraps between saveState and 6; with no save, item 0 (continue) is skipped.
			if (--selectedItem < saveState) {
				selectedItem = 6;
				}
				dirty = true;
				// Keeps the arrow highlighted for 4 paints after the key is pressed.
				upHighlight = 4;
			break;
		case Canvas.RIGHT:
			if (++selectedItem > 6) {
				selectedItem = saveState;
				}
				dirty = true;
				downHighlight = 4;
			break;
		case Canvas.FIRE:
			if (introMusic != null) {
			introMusic.stop();
			// The intro music plays only until the first selection; after that it is dropped for
			// good.
			introMusic = null;
			System.gc();}
			switch (selectedItem) {
			case 0:
				// With no game running, continue loads from the save; otherwise it goes back to
				// the running game.
				if(!DruidGame.saveEnabled) {
					activate(2);
					} else {
					display.setScreen(display.gameWorld);
					}
				break;
			case 1:
				activate(1);
				break;
			case 2:
				HighScoreScreen.hofPage = OptionsScreen.selectedIndex;
				display.setScreen(display.helpScreen);
				break;
			case 3:
				display.setScreen(display.optionsScreen);
				break;
			case 4:
				display.setScreen(display.creditsScreen);
				break;
			case 5:
				display.setScreen(display.aboutScreen);
				break;
			case 6: // exit selected
				try{
				// destroyApp saves the game and options, then ends the MIDlet.
				midlet.destroyApp(false);
				} catch (Exception e) {
				 }				
		break;	}
			break;

		}
	}
	
	// setScreen handler
	public final void onEnter(BaseScreen lastScreen){
		// Figure out the save state
		if(!DruidGame.saveEnabled && !DruidGame.hasRecordStore("druid_save")) {
			saveState = 1;
			if(selectedItem == 0) selectedItem = 1;
		} else {
			saveState = 0;
			if(lastScreen == display.gameWorld) {
				selectedItem = 0;
			}
		}
		upHighlight = 0;
		downHighlight = 0;		
		setSoftKeys(cancelCommand, backCommand);		
		DruidGame.updateHeight();
		if (SoundPlayer.soundEnabled && introMusic != null) {
			introMusic.play();
		}
	}

	// visual animation
	public final void paint(Graphics g) {
		// Erase the old background
		if(dirty)g.drawImage(menuBackground, 0, 0, 0);		
		g.drawImage(rulerImage, 10, menuTop, 0);
		g.setColor(0xffffff);
		g.setFont(GameCanvas.defaultFont);
		// Item names are strings 55 to 61, centered in a 128-pixel width.
		g.drawString(strings[55 + selectedItem], (128 - GameCanvas.defaultFont.stringWidth(strings[55 + selectedItem])) >> 1, menuTop + 4, 0);
		if (leftHeld || upHighlight > 0) drawImageClipped(g , arrowImage, 12, menuTop + 5, 0, 0, 14, 15);
		if (rightHeld || downHighlight > 0) drawImageClipped(g , arrowImage, 102, menuTop + 5, 13, 0, 14, 15);
		if(upHighlight > 0) upHighlight--;
		if(downHighlight > 0) downHighlight--;		
	}
}
