/*
 * Toggles the sound with the star key and then exits from the main menu. It checks that the MIDlet
 * has ended and that the options record holds difficulty 1 with sound off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu. */
public class ExitTest extends PhoneTest {

	@Test
	public void exitSavesTheOptionsAndEndsTheMidlet() {
		Phone.press("ASTERISK");
		assertSame(Midlet.class, MIDletBridge.getCurrentMIDlet().getClass());
		Phone.exit();
		assertTrue("the phone is back at its launcher", MIDletBridge.getCurrentMIDlet().getClass() != Midlet.class);
		assertArrayEquals(new byte[] { 1, 0 }, BaseScreen.readRecord("druid_opt"));
		BaseScreen.closeStore();
	}
}
