import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class BaseScreen {

    /** screen height */
    public static int screenHeight = 140;

    /** left key held */
    public static boolean leftHeld;
    
    /** right key held */
    public static boolean rightHeld;
    
    /** up key held */
    public static boolean upHeld;
    
    /** down key held */
    public static boolean downHeld;

    /** fire key held */
    public static boolean fireHeld;

    /** dirty */
    public static boolean dirty;
    
    /** action queued by queueAction, or 0 for none */
    public static int pendingAction = 0;
    
    /** screen whose queued action runs */
    public static BaseScreen actionScreen;

    /** difficulty chosen in the options, saved as the first byte of the options record */
    public static int selectedDifficulty = 1;

    /** game canvas */
    public static GameCanvas canvas;

    /** background image */
    public static Image backgroundImage;
    
    /** scroll arrows of the help screen */
    public static Image scrollArrowsImage;

    private static RecordStore recordStore;

    /** total strings */
    public static int stringCount;
    
    /** strings */
    public static String[] strings;
    
    public static Command okCommand;
    
    public static Command cancelCommand;
    
    public static Command selectCommand;
    
    public static Command backCommand;
    
    public static Command helpCommand;
        
    public static Command menuCommand;
    
    public static Command exitCommand;
    
    /** command currently shown on the left */
    public static Command leftCommand = null;
    
    /** command currently shown on the right */
    public static Command rightCommand = null;

    /** query screen height */
    public static void updateHeight() {
        // Query the actual screen height for the layout.
       	screenHeight = canvas.getHeight();
        // Gameplay viewport height is the screen height minus 19 px.
        DruidGame.screenHeight2 = screenHeight - 19;
    }

    /** called when this screen is about to become active */
    public void onEnter(BaseScreen prevScreen) {
    }

    /** called when this screen is no longer active */
    public void onLeave(BaseScreen nextScreen) {
    }

    /** clears all flags */
    public final static void resetFlags() {
        fireHeld = false;
        downHeld = false;
        upHeld = false;
        rightHeld = false;
        leftHeld = false;
    }

    public void onShow() {
    }

    public void runAction() {
    }


    /** queues an action of this screen to run on the next paint */
    public final void queueAction(int action) {
        pendingAction = action;
        actionScreen = this;
    }

    /** default key handler: keys 1001 and 1002 return to the menu */
    public void keyPressed(int keyCode, int gameAction) {
        if (keyCode == 1001 || keyCode == 1002) {
            canvas.setScreen(canvas.menuScreen);
        }
    }

    /** Draws a clipped sub-region of the source image onto the graphics context. Sets the
     * clip rectangle to (x, y, w, h), then draws the image offset by (-srcX, -srcY) so
     * only the (srcX, srcY) to (srcX+w, srcY+h) region is visible. */
    public static final void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
        // The clip stays in place after this returns, so callers reset it before drawing anything
        // else.
        g.setClip(x, y, w, h);
        // Offset the image by negative source coordinates so the requested region aligns with
        // the clip origin.
        g.drawImage(image, x - srcX, y - srcY, 0);
    }
    
    /** Draws the background image, filling the entire canvas. Called by most menu
     * screens before drawing their UI elements on top. */
    public static void drawBackground(Graphics g) {
        // Set clip to the full visible screen area, then draw the background image anchored
        // at (0,0).
        g.setClip(0, 0, 128, screenHeight);
        g.drawImage(backgroundImage, 0, 0, 0);
    }

	/** checks whether a record store exists */
    public final static boolean hasRecordStore(String record) {
        try {
            // Opening without create fails when the store is absent, which is taken to mean
            // "missing".
            recordStore = RecordStore.openRecordStore(record, false);
            recordStore.closeRecordStore();
              // Success: the record exists.
              return true;
        } catch (Exception e) {
        }
        // The open call threw an exception, so the record does not exist.
        return false;
    }

	/** reads record #1 of a record store, leaving the store open */
    public final static byte[] readRecord(String record) {
        try {
            // The store stays open after a successful read. The caller must call closeStore.
            recordStore = RecordStore.openRecordStore(record, false);
              // Attempt to fetch record #1 from the store.
              return recordStore.getRecord(1 );
        } catch (Exception e) {
        }
        // The open or get call failed.
        return null;
    }

	/** closes the last opened record store */
    public final static void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

	/** replaces a record store with one holding the given data */
    public final static void writeRecord(String recordName, byte[] data, int dataLength) {
        try {
            // Delete any existing record with the same name.
            deleteRecord(recordName);
              // Open (or create) a record store with the given name.
              recordStore = RecordStore.openRecordStore(recordName, true);
              try {
                  // Add record #1: write the first dataLength bytes of the data array.
                  recordStore.addRecord(data, 0, dataLength);
              } finally {
                  // Closed even when the add fails, so the next write can delete the store.
                  recordStore.closeRecordStore();
              }
        } catch (Exception e) {
        }
    }

	/** deletes a record store */
    public final static void deleteRecord(String record) {
        try {
            RecordStore.deleteRecordStore(record);
        } catch (Exception e) {
        }
    }

	/** loads the saved options */
    public final static void loadOptions() {
        try {
            byte[] options = readRecord("druid_opt");
            if(options != null) {
                // Restore the saved selection (byte 0 of record).
                selectedDifficulty = options[0];
                // Restore sound on/off state from saved boolean (byte 1 of record).
                SoundPlayer.soundEnabled = options[1] != 0;
            }
        } catch (Exception e) {
            // No saved options yet: keep the defaults.
        } finally {
            closeStore();
        }
    }

	/** saves the options */
    public final static void saveOptions() {
        // Write the selection (byte 0) and sound_enabled (byte 1) to the record store.
        byte[] options = new byte[2];
        // The value is stored as a signed byte, so only -128 to 127 survives the round trip.
        options[0] = (byte) selectedDifficulty;
        options[1] = (byte) (SoundPlayer.soundEnabled ? 1 : 0);
        writeRecord("druid_opt", options, 2);
    }

    /** draw screen */
    public abstract void paint(Graphics graphics);

    /** loads the string table from a resource */
    public static void loadStrings(Object object, String resourceName) throws IOException {
        final InputStream inputStream = object.getClass().getResourceAsStream(resourceName);
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            // Format: an unsigned short count, then that many UTF strings.
            stringCount = dataInputStream.readUnsignedShort();
            strings = new String[stringCount];

            // total strings
            for (int i = 0; i < stringCount; i++) {
                strings[i] = dataInputStream.readUTF();
            }
        } finally {
            dataInputStream.close();
        }
    }
    
    /** Creates the standard commands used by the screens. */
    public static void createCommands() {
        okCommand = makeBackCommand(strings[63]);
        cancelCommand = makeCommand(strings[66]);
        selectCommand = makeCommand(" ");
        backCommand = makeBackCommand(" ");
        helpCommand = makeCommand(strings[68]);
        exitCommand = makeCommand(strings[69]);
        menuCommand = makeBackCommand(strings[67]);
    }
    
	/** Factory for an OK-type command with priority 1. */
    private static Command makeCommand(String text) {
        return new Command(text, Command.OK, 1);
    }
    
	/** Factory for a Back-type command with priority 2. */
    private static Command makeBackCommand(String text) {
        return new Command(text, Command.BACK, 2);
    }

    public final static void setSoftKeys(Command left, Command right) {
        // The previous pair is removed first so only two soft keys are ever attached.
        if (leftCommand != null)  canvas.removeCommand(leftCommand);
        if (rightCommand != null) canvas.removeCommand(rightCommand);
          canvas.addCommand(left);
          canvas.addCommand(right);
          leftCommand = left;
          rightCommand = right;
    }
}
