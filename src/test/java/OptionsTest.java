/*
 * Sets Hard and sound off on the options screen. It checks that nothing is stored until the screen
 * is left, that the record then holds the difficulty and a sound byte of 0, and that loadOptions
 * reads both back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The options screen and what it keeps for the next start. */
public class OptionsTest extends PhoneTest {

	@Test
	public void choosingHardAndSoundOffIsSavedOnLeavingAndRestoredByTheNextLoad() {
		GameCanvas canvas = Midlet.gameCanvas;
		assertEquals(1, BaseScreen.selectedDifficulty);
		assertTrue(SoundPlayer.soundEnabled);
		MenuTest.choose(3);
		OptionsScreen options = canvas.optionsScreen;
		assertSame(options, Phone.screen());
		// Two DOWNs reach row 2 and SELECT picks it, Hard; strings 51 to 53 name the difficulties.
		Phone.press("DOWN");
		Phone.press("DOWN");
		Phone.press("SELECT");
		assertEquals("Hard", BaseScreen.strings[51 + BaseScreen.selectedDifficulty]);
		// Row 3 is the sound row, where the cancel soft key toggles the sound.
		Phone.press("DOWN");
		Phone.softKey(BaseScreen.cancelCommand);
		assertFalse(SoundPlayer.soundEnabled);
		assertFalse("nothing is saved before leaving", BaseScreen.hasRecordStore("druid_opt"));
		Phone.softKey(BaseScreen.okCommand);
		assertSame(canvas.menuScreen, Phone.screen());
		assertArrayEquals(new byte[] { 2, 0 }, BaseScreen.readRecord("druid_opt"));
		BaseScreen.closeStore();

		// Both values are reset by hand first, so the asserts can only pass on what loadOptions
		// read.
		BaseScreen.selectedDifficulty = 1;
		SoundPlayer.soundEnabled = true;
		BaseScreen.loadOptions();
		assertEquals(2, BaseScreen.selectedDifficulty);
		assertFalse(SoundPlayer.soundEnabled);
	}
}
