import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	public MenuScreen menuScreen;
	public OptionsScreen optionsScreen;
	public DruidGame gameWorld;
	public CreditsScreen creditsScreen;
	public HighScoreScreen hallOfFameScreen;
	public MenuScreen2 aboutScreen;
	public MapCanvas mapScreen;
    public Midlet midlet;	
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int smallFontHeight = GameCanvas.smallFont.getHeight();
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final int defaultFontHeight = defaultFont.getHeight();
	public Image soundIcons;	
	public Image logoImage;	
	/**
	 * Loading runs as a countdown: each paint does one step and decrements, from 8 down to 0,
	 * which is normal play.
	 */
	public int stage = 8;
	private Thread repaintThread;
    
	private BaseScreen currentScreen;
	/**
	 * Starts far in the past so the sound icon is not shown at startup.
	 */
	public long soundToggleTime=-1000000;
	private static boolean soundIconShown = false;
	public Image progressImage;
	public Image progressBarImage;
    public int progressX=19;

	/**
	 * Image load failures are ignored, leaving the field null.
	 */
	public GameCanvas(Midlet midlet) {
		this.midlet = midlet;
		try {
			soundIcons = Image.createImage("/icons_snd.png");
	        logoImage = Image.createImage("/logo.png");
        }catch(IOException e){
        }

		setCommandListener(this);
		repaintThread = new Thread(this);
	}

	// Handle losing and regaining focus

	public void hideNotify() {
		BaseScreen.resetFlags();
		super.hideNotify();
	}

	public void showNotify() {
		super.showNotify();
		BaseScreen.dirty = true;
		BaseScreen.resetFlags();
	}

	// Handle screen switching

	public final void setScreen(BaseScreen newScreen) {
		if (currentScreen != null) {
			currentScreen.onLeave(newScreen);
		}
		BaseScreen.dirty = true;
		BaseScreen.resetFlags();
		// onShow is called right after onEnter, and currentScreen is updated last so onEnter
		// still receives the previous screen.
		newScreen.onEnter(currentScreen);
		newScreen.onShow();
		currentScreen = newScreen;
	}

	// Handle keypresses

    public int keyToAction(int k){
    switch (k){
		// Negative codes are the phone's navigation keys
		case -8:
		// Codes -1 to -8 are the negative navigation key codes this phone sends.
		case -5:
		case KEY_NUM5:
			return FIRE;
		case -4:
		case KEY_NUM6:
			return RIGHT;
		case -3:
		case KEY_NUM4:
			return LEFT;
		case -2:
		case KEY_NUM8:
			return DOWN;
		case -1:
		case KEY_NUM2:
			return UP;
		case KEY_POUND:
			return GAME_C;
		// 1001 is sent by the first soft key command
		case KEY_NUM1:
		// Code 1001 is the first soft key (priority 1 command); any other command sends 1002,
		// which maps to no action.
		case 1001:
			return GAME_D;
		}

        return 0;
		}

	public void keyPressed(int keyCode) {
		// star key toggles sound
		if (keyCode == KEY_STAR) {
			SoundPlayer.toggleSound();
			soundToggleTime = System.currentTimeMillis();
			// Shows the sound icon on the next paints until 350 ms have passed.
			soundIconShown = true;
			if(currentScreen == optionsScreen)
				BaseScreen.dirty = true;
			return;
		}

		// if no current screen, exit
		if (currentScreen == null)
			return;

		// ignore keys while a pending action runs
		if (BaseScreen.pendingAction != 0)
			return;

        // Unmapped keys give 0, which matches no held flag, but the screen still gets the raw key
        // code.
        int action = keyToAction(keyCode);

		// remember which keys are held
		switch (action) {
			case UP:
				BaseScreen.upHeld = true;
				break;
			case LEFT:
				BaseScreen.leftHeld = true;
				break;
			case RIGHT:
				BaseScreen.rightHeld = true;
				break;
			case DOWN:
				BaseScreen.downHeld = true;
				break;
			case FIRE:
				BaseScreen.fireHeld = true;
				break;
		}
		currentScreen.keyPressed(keyCode, action);
	}

	public void keyReleased(int keyCode) {
         switch (keyToAction(keyCode)){
			// clear held flags
			case UP:
				BaseScreen.upHeld = false;
				break;
			case LEFT:
				BaseScreen.leftHeld = false;
				break;
			case RIGHT:
				BaseScreen.rightHeld = false;
				break;
			case DOWN:
				BaseScreen.downHeld = false;
				break;
			case FIRE:
				BaseScreen.fireHeld = false;
				break;
         }
	  }

	public void keyRepeated(int keyCode) {
		// Call the regular keyPressed handler
		this.keyPressed(keyCode);
	}

	private void drawProgress(Graphics g) {
		// Each loading step draws the next progress image 18 pixels to the right, as a progress bar.
		g.drawImage(progressImage, progressX, 148, 0);
		progressX+=18;
	}

	public void paint(Graphics g) {	
		g.setFont(defaultFont);
		// Draws a blank string before anything else, with no visible output.
		g.drawString(" ", 0, 0, 0);		
		switch (stage) {
		case 0:
		// Runs the queued action in place of this frame's drawing and clears it, so it runs once.
		if (BaseScreen.pendingAction != 0) {
			BaseScreen.actionScreen.runAction();
			BaseScreen.pendingAction = 0;
			return;
		}
		currentScreen.paint(g);
					
		// Draw sound icons if needed
		BaseScreen.dirty = false;
		if (soundIconShown) {
			BaseScreen.drawImageClipped(g, soundIcons, 104, 0, 0, SoundPlayer.soundEnabled ? 0 : 24, 24, 24);
			if (System.currentTimeMillis() - soundToggleTime > 350) {
				soundIconShown = false;
				BaseScreen.dirty = true;
			}
		}
		break;

		case 1:
		mapScreen = new MapCanvas();
		optionsScreen = new OptionsScreen();
		creditsScreen = new CreditsScreen();
		aboutScreen = new MenuScreen2();
		System.gc();
		setScreen(menuScreen);
		// Stage 1 is the last load step: it shows the menu, and the next paint enters normal play
		// at stage 0.
		stage--;
		break;
		
		case 2: 
		gameWorld.allocateArrays();
		hallOfFameScreen = new HighScoreScreen();
		drawProgress(g);
		// The progress image is released after its last use to free memory.
		progressImage = null;
		stage--;	
		break;
		
		case 3: 
		gameWorld.loadBosses();
		drawProgress(g);
		stage--;
		break;
		
		case 4:
		gameWorld.loadSprites();
		drawProgress(g);
		stage--;
		break;
		
		case 5:
		gameWorld.loadLevelHeader();
		drawProgress(g);
		stage--;	
		break;
		
		case 6:
		gameWorld = new DruidGame();
		drawProgress(g);
		stage--;	
		break;	

		case 7: 
		BaseScreen.canvas = this;
		BaseScreen.loadOptions();
		menuScreen = new MenuScreen(midlet);
		BaseScreen.drawImageClipped(g, MenuScreen.menuBackground, 0, 0, 0, 0, 176, 208);		
		g.drawImage(progressBarImage, 17, 145, 0);	
        // Released after its only use; stage 7 must come before the progress steps, since MenuScreen
        // loads those images.
        progressBarImage = null;
		stage--;
		break;
		
		case 8: 
		BaseScreen.drawImageClipped(g, logoImage, 0, 0, 0, 0, 176, 208);
		logoImage = null;
		System.gc();
		stage--;			
		// The repaint loop starts only after the logo has been drawn, and only once, since stage 8
		// is never reached again.
		repaintThread.start();
		break;
		
		}
	}

	public void run() {
		// Repaints with a 50 ms sleep between frames, a phone's pace; serviceRepaints blocks until
		// each frame is painted.
		while (true) {
			synchronized(this) {
				repaint();
				serviceRepaints();
				}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	public void refreshScreen() {
             if (currentScreen != null){
				currentScreen.onShow();}
	}


	public void commandAction(Command command, Displayable d) {
	  if (command.getPriority()==1){
		this.keyPressed(1001);
		}else{
		this.keyPressed(1002);
		}
	}
}
