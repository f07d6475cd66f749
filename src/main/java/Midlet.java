/*
 * Handles the MIDlet lifecycle. startApp builds the canvas, shows it and refreshes the current
 * screen. pauseApp and destroyApp save the game when saveEnabled is set, and destroyApp also saves
 * the options.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Midlet extends MIDlet{

     public static GameCanvas gameCanvas=null;
     public static Display display;
	 
  public void destroyApp(boolean unconditional) throws MIDletStateChangeException{
          if (DruidGame.saveEnabled){
               gameCanvas.gameWorld.saveGame();}
          BaseScreen.saveOptions();
          notifyDestroyed();
     }
 
  public void startApp() throws MIDletStateChangeException {
       // The canvas is built only on the first start, so a resume keeps the existing canvas and
       // its screens.
       if (gameCanvas==null){
            gameCanvas=new GameCanvas(this);}
            Midlet.display=Display.getDisplay(this);
            Midlet.display.setCurrent(gameCanvas);
            gameCanvas.refreshScreen();
     }
  
  public void pauseApp(){
      if (DruidGame.saveEnabled){
           gameCanvas.gameWorld.saveGame();}
           BaseScreen.resetFlags();
           notifyPaused();
  }

}
