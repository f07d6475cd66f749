import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the game in MicroEmulator's headless phone, as the README's command does, and plays it
 * by the phone's keys and by frames of the game's own paint.
 */
final class Phone {

	private Phone() {
	}

	/** Starts Midlet in the headless phone and waits for the main menu. */
	static void start() {
		// Record stores held in memory; loading through the system class loader makes the game's
		// static fields the ones the tests read.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Midlet" });
		waitForMenu();
	}

	/** Fires Exit on the main menu and waits for the phone's launcher; the ended MIDlet paints no more frames. */
	static void exit() {
		MenuTest.select(6);
		display().keyPressed(key("SELECT"));
		// Up to 200 waits of 10 ms, two seconds, for the launcher.
		for (int wait = 0; wait < 200 && MIDletBridge.getCurrentMIDlet() instanceof Midlet; wait++) {
			sleep(10);
		}
	}

	/**
	 * Starts the MIDlet again in the same phone, whose record stores stay, and waits for the main
	 * menu. A new start on a phone is a new VM: the canvas that startApp keeps is cleared as such a
	 * start finds it. Returns the new canvas, whose lock the test takes to own its frames.
	 */
	static GameCanvas restart() {
		// Cleared so waitForMenu waits for the new canvas rather than returning on the old one.
		Midlet.gameCanvas = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitForMenu();
		return Midlet.gameCanvas;
	}

	/** The host pauses the MIDlet, as a phone does for a call. */
	static void pauseApp() {
		MIDletBridge.getMIDletAccess().pauseApp();
	}

	/** The host resumes the MIDlet. */
	static void startApp() throws Exception {
		MIDletBridge.getMIDletAccess().startApp();
		frames(1);
	}

	/** Waits until the loading stages are done and the main menu shows. */
	static void waitForMenu() {
		// Twenty seconds for the loading stages.
		long end = System.currentTimeMillis() + 20000;
		while (Midlet.gameCanvas == null || Midlet.gameCanvas.stage != 0 || screen() != Midlet.gameCanvas.menuScreen) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the main menu did not show");
			}
			sleep(20);
		}
	}

	/**
	 * Holds the canvas' lock for the whole test, so the game's own repaint loop waits and only
	 * the test's frames run: every tick is counted.
	 */
	static TestRule ownFrames() {
		return new TestRule() {
			public Statement apply(final Statement base, Description description) {
				return new Statement() {
					public void evaluate() throws Throwable {
						// Taken once on the canvas that exists when the test starts; a restart's
						// new canvas needs its own lock.
						synchronized (Midlet.gameCanvas) {
							base.evaluate();
						}
					}
				};
			}
		};
	}

	/**
	 * Runs n frames of the game, each one repaint as GameCanvas.run does it. A frame that changes
	 * the soft keys makes the phone repaint once more; that paint is waited for too.
	 */
	static void frames(int n) {
		GameCanvas canvas = Midlet.gameCanvas;
		synchronized (canvas) {
			for (int i = 0; i < n; i++) {
				canvas.repaint();
				// The second call paints the repaint that a change of soft keys asks for.
				canvas.serviceRepaints();
				canvas.serviceRepaints();
			}
		}
	}

	/** The screen the canvas runs. */
	static BaseScreen screen() {
		try {
			// The running screen is private, so it is read by reflection.
			Field field = GameCanvas.class.getDeclaredField("currentScreen");
			field.setAccessible(true);
			return (BaseScreen) field.get(Midlet.gameCanvas);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Reads a private static field of a game class. */
	static int privateInt(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.getInt(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The key code of a phone button: LEFT, RIGHT, UP, DOWN, SELECT, 0-9, ASTERISK, POUND. */
	static int key(String name) {
		for (Object button : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) button).getName().equals(name)) {
				return ((J2SEButton) button).getKeyCode();
			}
		}
		throw new AssertionError("no button " + name);
	}

	/** Holds a button for one frame, as the game reads held keys in its frame, then lets go. */
	static void press(String name) {
		// The released frame lets the game see the key up, so a following press counts as new.
		hold(name);
		frames(1);
		release(name);
		frames(1);
	}

	static void hold(String name) {
		display().keyPressed(key(name));
		settle();
	}

	static void release(String name) {
		display().keyReleased(key(name));
		settle();
	}

	/**
	 * Waits until the phone's event thread has handled what is queued, and has painted what that
	 * asked to repaint (new soft keys repaint the canvas), so that frames follow in a fixed order.
	 */
	private static void settle() {
		final boolean[] done = { false };
		// callSerially runs after every event already queued, so once it has run those events are
		// handled.
		Midlet.display.callSerially(new Runnable() {
			public void run() {
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			try {
				if (!done[0]) {
					// Waits at most 5 seconds before calling the event thread stuck.
					done.wait(5000);
				}
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			if (!done[0]) {
				throw new AssertionError("the phone's event thread is stuck");
			}
		}
		// Paints what the handled events asked to repaint before the next frame.
		Midlet.gameCanvas.serviceRepaints();
	}

	/** Presses the soft key that shows the command, failing if no soft key shows it. */
	static void softKey(Command command) {
		for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
			if (button instanceof SoftButton && ((SoftButton) button).getCommand() == command) {
				// The command goes straight to the current displayable; the loop only checks that
				// a soft key shows it.
				display().commandAction(command, display().getCurrent());
				settle();
				frames(1);
				return;
			}
		}
		throw new AssertionError("no soft key shows " + command.getLabel());
	}

	/** The soft key label on the given side, LEFT or RIGHT, or null when it shows none. */
	static String softKeyLabel(String side) {
		for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
			// The phone names its left soft key SOFT1 and its right SOFT2.
			if (button instanceof SoftButton && ((J2SEButton) button).getName().equals(side.equals("LEFT") ? "SOFT1" : "SOFT2")) {
				Command command = ((SoftButton) button).getCommand();
				return command == null ? null : command.getLabel();
			}
		}
		return null;
	}

	/** The colour of a pixel of the canvas, which lies 22 px down the phone's display. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y + 22, 1, 1);
		// Drops the alpha byte, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
