/*
 * Plays a game to the level's exit and checks the end sequence: the level-complete message, the
 * switch to the hall of fame, and whether a name is asked for. Name entry is recognised by the
 * right soft key showing menuCommand. One test fills the hard table with eight scores, types a
 * name by multi-tap and by the on-screen keyboard, and reads the table back through a new
 * HighScoreScreen. Another test uses the cheat and then expects no entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The end of a game at the exit, the name entry that follows, and the cheat. */
public class EndTest extends PhoneTest {

	/**
	 * The canvas keeps one hall-of-fame screen, so comparing the current screen with it tells when
	 * the end sequence has reached the table.
	 */
	private static HighScoreScreen hallOfFame() {
		return Midlet.gameCanvas.hallOfFameScreen;
	}

	/**
	 * While a name is being entered, the right soft key carries menuCommand; when no entry is
	 * offered, okCommand is there instead.
	 */
	private static boolean enteringName() {
		return BaseScreen.rightCommand == BaseScreen.menuCommand;
	}

	@Test
	public void theExitShowsLevelCompleteThenTheHallOfFameWithNameEntry() {
		Play.difficulty(1);
		Play.newGame();
		Play.toExit();
		// Reaching the exit sets endState to 1, while losing the last life sets it to 2 (see
		// HazardTest).
		assertEquals(1, DruidGame.endState);
		// One frame has to paint the message before its pixel can be read.
		Phone.frames(1);
		assertEquals("the level-complete message", Play.MESSAGE, Phone.pixel(24, 80));
		Play.until("the hall of fame", () -> Phone.screen() == hallOfFame());
		// Page 1 matches difficulty 1, the one just played.
		assertEquals(1, HighScoreScreen.hofPage);
		assertTrue(enteringName());
		// Reaching the exit also removes the saved game.
		assertFalse(BaseScreen.hasRecordStore("druid_save"));
	}

	@Test
	public void nameEntryTakesMultiTapAndTheKeyboardAndFilesTheScoreInRankOrder() {
		// The scores descend from rank 0 to rank 7 of table 2. The 15 this run earns falls between
		// 20 at rank 2 and 10 at rank 3. It should therefore land at rank 3, move R3 down to rank
		// 4 and drop R7.
		int[] scores = { 40, 30, 20, 10, 5, 3, 2, 1 };
		for (int rank = 0; rank < 8; rank++) {
			hallOfFame().hofScores[2][rank] = scores[rank];
			HighScoreScreen.hofNames[2][rank] = "R" + rank;
		}
		Play.difficulty(2);
		Play.newGame();
		Play.toExit();
		Play.until("name entry", () -> Phone.screen() == hallOfFame());
		assertTrue(enteringName());
		assertEquals(15, DruidGame.killCount);

		// Pressing 2 twice gives B and 3 gives D. The 1.1 s pause closes that letter, so the next
		// 3 starts a new D instead of cycling, giving BDD.
		Phone.press("2");
		Phone.press("2");
		Phone.press("3");
		Phone.sleep(1100);
		Phone.press("3");
		assertEquals("BDD", new String(HighScoreScreen.nameBuf, 0, HighScoreScreen.nameLen));
		// Two RIGHTs move the keyboard cursor, and the cancel soft key types the letter under it,
		// C here.
		Phone.press("RIGHT");
		Phone.press("RIGHT");
		Phone.softKey(BaseScreen.cancelCommand);
		assertEquals("BDDC", new String(HighScoreScreen.nameBuf, 0, HighScoreScreen.nameLen));
		// Four DOWN-RIGHT steps put the cursor on the '<' key.
		for (int move = 0; move < 4; move++) {
			Phone.press("DOWN");
			Phone.press("RIGHT");
		}
		Phone.softKey(BaseScreen.cancelCommand);
		assertEquals("'<' deletes", "BDD", new String(HighScoreScreen.nameBuf, 0, HighScoreScreen.nameLen));
		Phone.softKey(BaseScreen.menuCommand);
		assertFalse(enteringName());

		// A new HighScoreScreen reads the stored table again, so these checks show where the entry
		// was filed.
		new HighScoreScreen();
		assertEquals("R2", HighScoreScreen.hofNames[2][2]);
		assertEquals("BDD", HighScoreScreen.hofNames[2][3]);
		assertEquals("R3", HighScoreScreen.hofNames[2][4]);
		assertEquals("R6", HighScoreScreen.hofNames[2][7]);
		assertEquals(15, hallOfFame().hofScores[2][3]);

		// Rank 7 now equals the 15 this run scores, so the tie does not earn an entry.
		hallOfFame().hofScores[2][7] = 15;
		Play.newGame();
		Play.toExit();
		Play.until("the hall of fame", () -> Phone.screen() == hallOfFame());
		assertFalse("15 does not beat the 8th", enteringName());
		assertSame(BaseScreen.okCommand, BaseScreen.rightCommand);
	}

	@Test
	public void theCheatStopsDamageAndAGameThatUsedItGetsNoEntry() {
		Play.difficulty(1);
		Play.newGame();
		Play.toDungeon();
		// cheat toggles cheatActive, so the second call turns it off again.
		Play.cheat();
		assertTrue(Play.game().cheatActive);
		// At 630 the player stands within the scorpion's reach, so 100 frames without damage show
		// the cheat's effect.
		Play.walkTo("LEFT", 630);
		int health = Play.player().health;
		Phone.frames(100);
		assertEquals("no damage", health, Play.player().health);
		Play.cheat();
		assertFalse(Play.game().cheatActive);
		Play.until("damage again", () -> Play.player().health < health);

		// The player moves to 745, past the checkpoint, so dieOnSpike can repeat until no lives
		// are left.
		Play.walkTo("RIGHT", 745);
		while (DruidGame.lives > 0) {
			Play.dieOnSpike();
		}
		Play.until("the hall of fame", () -> Phone.screen() == hallOfFame());
		// The score still beats rank 7 of table 1, so the cheat is the only reason no entry is
		// offered.
		assertTrue(DruidGame.killCount > hallOfFame().hofScores[1][7]);
		assertFalse("no entry after the cheat", enteringName());
	}
}
