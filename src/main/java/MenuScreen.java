/*
 * Loads the menu artwork, the intro music and the two progress images that GameCanvas draws during
 * its loading stages, then runs the main menu, showing one item at a time. LEFT and RIGHT cycle
 * selectedItem, FIRE opens another screen or queues an action, and the queued action is carried
 * out by runAction on the next paint. onEnter works out from the save state whether item 0 can be
 * reached.
 */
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
	private static final int menuTop = screenHeight - 24 - 2;
	public int firstItem, selectedItem, leftHighlight, rightHighlight;

	
	public MenuScreen(Midlet midlet) {
		this.midlet = midlet;
		try {
			menuBackground = Image.createImage("/menu.png");
			rulerImage = Image.createImage("/ruler.png");
			arrowImage = Image.createImage("/arrow.png");
			// These go onto the canvas rather than this screen, because the canvas draws them
			// while it is still loading.
			canvas.progressBarImage = Image.createImage("/load0.png");
			canvas.progressImage = Image.createImage("/load1.png");
			backgroundImage = Image.createImage("/ui_bg.png");					
			introMusic = new SoundPlayer("/intro.mmf");			
			} catch (IOException ex) {
		}		
	}

	/**
	 * Queued work runs inside GameCanvas.paint, which then resets pendingAction to 0, so keys are
	 * ignored until it finishes.
	 */
	public void runAction() {
		// Runs the action queued with queueAction(): 1 starts a new game, 2 loads the saved game.
		switch (pendingAction) {
		case 1:
				canvas.gameWorld.startGame();
			break;
		case 2:
				canvas.gameWorld.loadGame();
				canvas.setScreen(canvas.gameWorld);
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
			// Wraps between firstItem and 6; with no save, item 0 (continue) is skipped.
			if (--selectedItem < firstItem) {
				selectedItem = 6;
				}
				dirty = true;
				// Keeps the arrow lit for four paints after the press, because paint counts these
				// down by one each frame.
				leftHighlight = 4;
			break;
		case Canvas.RIGHT:
			if (++selectedItem > 6) {
				selectedItem = firstItem;
				}
				dirty = true;
				rightHighlight = 4;
			break;
		case Canvas.FIRE:
			// The music is stopped and dropped on the first FIRE, so onEnter's null check stops it
			// replaying later.
			if (introMusic != null) {
			introMusic.stop();
			introMusic = null;
			System.gc();}
			switch (selectedItem) {
			case 0:
				// Without saveEnabled the saved game is loaded through a queued action, otherwise
				// play resumes on gameWorld directly.
				if(!DruidGame.saveEnabled) {
					queueAction(2);
					} else {
					canvas.setScreen(canvas.gameWorld);
					}
				break;
			case 1:
				queueAction(1);
				break;
			case 2:
				// The high score screen opens on the page for the current difficulty.
				HighScoreScreen.hofPage = OptionsScreen.selectedDifficulty;
				canvas.setScreen(canvas.hallOfFameScreen);
				break;
			case 3:
				canvas.setScreen(canvas.optionsScreen);
				break;
			case 4:
				canvas.setScreen(canvas.creditsScreen);
				break;
			case 5:
				canvas.setScreen(canvas.aboutScreen);
				break;
			case 6: // exit selected
				try{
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
			firstItem = 1;
			if(selectedItem == 0) selectedItem = 1;
		} else {
			firstItem = 0;
			// Coming back from the game puts the cursor on item 0.
			if(lastScreen == canvas.gameWorld) {
				selectedItem = 0;
			}
		}
		leftHighlight = 0;
		rightHighlight = 0;		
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
		// Centres the label in a 128-pixel width: a 40-pixel string starts at (128 - 40) >> 1 =
		// 44. Items 0 to 6 map to strings 55 to 61.
		g.drawString(strings[55 + selectedItem], (128 - GameCanvas.defaultFont.stringWidth(strings[55 + selectedItem])) >> 1, menuTop + 4, 0);
		if (leftHeld || leftHighlight > 0) drawImageClipped(g , arrowImage, 12, menuTop + 5, 0, 0, 14, 15);
		if (rightHeld || rightHighlight > 0) drawImageClipped(g , arrowImage, 102, menuTop + 5, 13, 0, 14, 15);
		if(leftHighlight > 0) leftHighlight--;
		if(rightHighlight > 0) rightHighlight--;		
	}
}
