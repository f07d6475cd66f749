/*
 * Checks start-up and the screens reached from the main menu: loading, item cycling with Continue
 * skipped, help scrolling, about, hall-of-fame pages, reading the stored table, and the star key's
 * sound toggle. select and choose move the menu with RIGHT and fire it with SELECT. OptionsTest
 * and Phone.exit use them as well. Tests that leave the menu return to it and reselect item 1, New
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The start and the screens reached from the main menu, with no saved game. */
public class MenuTest extends PhoneTest {

	/** Colours of the placeholder art. */
	private static final int MENU_ART = 0x203060, SKULL_ART = 0xf0f0f0;

	private static GameCanvas canvas() {
		return Midlet.gameCanvas;
	}

	/** Moves the menu to an item with the right key. */
	static void select(int item) {
		assertSame(canvas().menuScreen, Phone.screen());
		// RIGHT cycles the items, so seven presses bring up any reachable item within one round.
		for (int press = 0; press < 7 && canvas().menuScreen.selectedItem != item; press++) {
			Phone.press("RIGHT");
		}
		// The test fails if the item never comes up.
		assertEquals(item, canvas().menuScreen.selectedItem);
	}

	/** Moves the menu to an item and fires it. */
	static void choose(int item) {
		select(item);
		Phone.press("SELECT");
	}

	@Test
	public void startRunsTheLoadingStagesToTheMainMenuWithItsSoftKeys() {
		// Stage 0 means loading is done. The menu labels start at string 55, so item 1 reads
		// strings[56].
		assertEquals(0, canvas().stage);
		assertSame(canvas().menuScreen, Phone.screen());
		assertEquals(72, BaseScreen.stringCount);
		assertEquals("New game", BaseScreen.strings[55 + canvas().menuScreen.selectedItem]);
		assertEquals("Select", Phone.softKeyLabel("RIGHT"));
		assertEquals(" ", Phone.softKeyLabel("LEFT"));
		Phone.frames(1);
		assertEquals(MENU_ART, Phone.pixel(5, 5));
	}

	@Test
	public void leftAndRightCycleTheItemsSkippingContinueWithNoSaveAndFireOpensTheItem() {
		MenuScreen menu = canvas().menuScreen;
		// With no saved game firstItem is 1, and Continue is skipped in both directions: LEFT from
		// 1 wraps to 6, and RIGHT from 6 wraps to 1.
		assertEquals(1, menu.firstItem);
		assertEquals(1, menu.selectedItem);
		Phone.press("LEFT");
		assertEquals("left wraps past Continue to Exit", 6, menu.selectedItem);
		Phone.press("RIGHT");
		assertEquals("right wraps past Continue to New game", 1, menu.selectedItem);
		Phone.press("RIGHT");
		Phone.press("RIGHT");
		assertEquals(3, menu.selectedItem);
		// On the menu the cancel soft key fires the selected item, here item 3, options.
		Phone.softKey(BaseScreen.cancelCommand);
		assertSame(canvas().optionsScreen, Phone.screen());
		Phone.softKey(BaseScreen.okCommand);
		assertSame(menu, Phone.screen());
		Phone.press("LEFT");
		Phone.press("LEFT");
		assertEquals(1, menu.selectedItem);
	}

	@Test
	public void helpScrollsWhileDownIsHeldToItsEndAndUpScrollsBack() {
		choose(4);
		assertSame(canvas().creditsScreen, Phone.screen());
		Phone.frames(1);
		// maxScrollOffset is read after one frame of the help screen has run.
		int end = Phone.privateInt(CreditsScreen.class, "maxScrollOffset");
		assertTrue("the help text is longer than its window", end > 0);
		Phone.hold("DOWN");
		Phone.frames(1);
		// Held DOWN scrolls 15 px a frame. end / 15 + 5 frames is more than enough to reach the
		// end, where scrolling stops. The same number of UP frames brings it back to 0.
		assertEquals(15, Phone.privateInt(CreditsScreen.class, "scrollOffset"));
		Phone.frames(end / 15 + 5);
		Phone.release("DOWN");
		Phone.frames(1);
		assertEquals("stops at the end", end, Phone.privateInt(CreditsScreen.class, "scrollOffset"));
		Phone.hold("UP");
		Phone.frames(end / 15 + 5);
		Phone.release("UP");
		Phone.frames(1);
		assertEquals(0, Phone.privateInt(CreditsScreen.class, "scrollOffset"));
		Phone.softKey(BaseScreen.okCommand);
		assertSame(canvas().menuScreen, Phone.screen());
		select(1);
	}

	@Test
	public void aboutOpensFromTheMenuAndBackReturns() {
		choose(5);
		assertSame(canvas().aboutScreen, Phone.screen());
		Phone.softKey(BaseScreen.okCommand);
		assertSame(canvas().menuScreen, Phone.screen());
		select(1);
	}

	@Test
	public void hallOfFameShowsTheChosenDifficultyAndItsSoftKeyCyclesThePages() {
		// The test picks Easy in options so the hall of fame opens on page 0.
		choose(3);
		while (canvas().optionsScreen.selected != 0) {
			Phone.press("UP");
		}
		Phone.press("SELECT");
		assertEquals("Easy chosen", 0, BaseScreen.selectedDifficulty);
		Phone.softKey(BaseScreen.okCommand);
		choose(2);
		assertSame(canvas().hallOfFameScreen, Phone.screen());
		assertEquals(0, HighScoreScreen.hofPage);
		// The exitCommand soft key steps the page; starting from 0, the third step wraps back to
		// 0.
		Phone.softKey(BaseScreen.exitCommand);
		assertEquals(1, HighScoreScreen.hofPage);
		Phone.softKey(BaseScreen.exitCommand);
		Phone.softKey(BaseScreen.exitCommand);
		assertEquals("pages wrap", 0, HighScoreScreen.hofPage);
		Phone.softKey(BaseScreen.okCommand);
		assertSame(canvas().menuScreen, Phone.screen());
		select(1);
	}

	@Test
	public void aStoredHallOfFameIsReadBackAndABrokenOneGivesTheDefaultTable() throws IOException {
		// Writes 24 entries, 8 for each of the 3 tables. Each entry has a length byte of 3, a name
		// made of P plus a letter and a digit, and an int score of 1000 - entry. Entry 23 is PC3
		// with 977, the last rank of table 2.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int entry = 0; entry < 24; entry++) {
			out.write(3);
			out.write(("P" + (char) ('A' + entry / 10) + (char) ('0' + entry % 10)).getBytes());
			out.writeInt(1000 - entry);
		}
		BaseScreen.writeRecord("druid_hof", bytes.toByteArray(), bytes.size());
		HighScoreScreen read = new HighScoreScreen();
		assertEquals("PA0", HighScoreScreen.hofNames[0][0]);
		assertEquals("PC3", HighScoreScreen.hofNames[2][7]);
		assertEquals(977, read.hofScores[2][7]);

		// A record cut off inside its first entry gives the default table: DRUID everywhere, with
		// score 0.
		BaseScreen.writeRecord("druid_hof", new byte[] { 3, 'A', 'B' }, 3);
		HighScoreScreen broken = new HighScoreScreen();
		assertEquals("DRUID", HighScoreScreen.hofNames[0][0]);
		assertEquals("DRUID", HighScoreScreen.hofNames[2][7]);
		assertEquals(0, broken.hofScores[0][0]);
		// Deleting the record keeps the written table from reaching later tests.
		BaseScreen.deleteRecord("druid_hof");
	}

	@Test
	public void starTogglesTheSoundOnAnyScreenAndTheOptionsShowIt() {
		// The options screen draws the skull art at x 25 in row 3 only while sound is enabled.
		boolean sound = SoundPlayer.soundEnabled;
		Phone.press("ASTERISK");
		assertEquals(!sound, SoundPlayer.soundEnabled);
		choose(3);
		OptionsScreen options = canvas().optionsScreen;
		int skullX = 25, skullY = options.rowY[3] + 6;
		Phone.frames(1);
		assertEquals(!sound, Phone.pixel(skullX, skullY) == SKULL_ART);
		Phone.press("ASTERISK");
		assertEquals(sound, SoundPlayer.soundEnabled);
		Phone.frames(1);
		assertEquals(sound, Phone.pixel(skullX, skullY) == SKULL_ART);
		Phone.softKey(BaseScreen.okCommand);
		select(1);
	}
}
