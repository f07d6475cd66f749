/*
 * Drives the game through Play and Phone to check that a game's state outlives the menu, an exit
 * and restart of the MIDlet, and a pause. The first test hurts a scorpion, leaves by the OK soft
 * key and continues. It then fires a missile, exits, zeroes the statics inside the restart's lock
 * and checks that Continue brings every saved value back. A three-byte record then makes SELECT
 * start afresh. The second test reads the record pauseApp writes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** Saving a game, continuing it, and the host pausing the MIDlet. */
public class SaveTest extends PhoneTest {

	/** The level's start and its first scorpion. */
	private static final int START_X = 20, START_Y = 287, SCORPION = 9;

	/** The level's first front object, the bonus. */
	private static int bonus() {
		return DruidGame.frontThreshold;
	}

	@Test
	public void continueRestoresTheGameAfterTheMenuAndAfterANewStartAndABrokenRecordStartsANewGame() {
		Play.newGame();
		Play.toDungeon();
		Play.walkTo("LEFT", 630);
		Play.face("LEFT");
		Play.waitInReach(Play.monster(SCORPION));
		Play.fire();
		assertEquals("a scorpion is hurt", 1, Play.monster(SCORPION).health);

		Phone.softKey(BaseScreen.okCommand);
		// Continue is already highlighted, so one SELECT resumes this game rather than starting a
		// new one.
		assertEquals("Continue", BaseScreen.strings[55 + Midlet.gameCanvas.menuScreen.selectedItem]);
		int x = Play.player().left, tick = DruidGame.tickCount;
		Phone.hold("SELECT");
		Phone.frames(1);
		Phone.release("SELECT");
		assertSame("the same game goes on", Play.game(), Phone.screen());
		assertTrue(DruidGame.tickCount > tick);
		assertEquals(x, Play.player().left);

		Play.walkTo("RIGHT", 650);
		Play.weapon(1);
		// With missiles chosen, SELECT launches one; the loop waits up to 10 frames for it to
		// appear.
		Phone.press("SELECT");
		for (int frame = 0; frame < 10 && DruidGame.shotCount == 0; frame++) {
			Phone.frames(1);
		}
		assertEquals("a missile in flight", 1, DruidGame.shotCount);
		// Leaving while the missile is still in flight means the save must also hold the shot.
		Phone.softKey(BaseScreen.okCommand);

		x = Play.player().left;
		int y = Play.player().bottom, health = Play.player().health;
		int kills = DruidGame.killCount, missiles = DruidGame.ammo[1], fireballs = DruidGame.ammo[2];
		int lives = DruidGame.lives, shotX = DruidGame.shots[0].left;
		tick = DruidGame.tickCount;
		// Type 9 marks the bonus as taken; a new game holds 5 there, as the last check shows.
		assertEquals("the bonus is taken", 9, DruidGame.deadTypes[bonus()]);

		Phone.exit();
		synchronized (Phone.restart()) {
			// What a new VM starts with, so that only the record can bring the game back.
			DruidGame.killCount = 0;
			DruidGame.lives = 0;
			DruidGame.ammo[1] = DruidGame.ammo[2] = 0;
			DruidGame.shotCount = 0;
			assertEquals("Continue", BaseScreen.strings[55 + Midlet.gameCanvas.menuScreen.selectedItem]);
			Phone.hold("SELECT");
			Phone.frames(1);
			Phone.release("SELECT");
			assertSame(Play.game(), Phone.screen());
			assertEquals(x, Play.player().left);
			assertEquals(y, Play.player().bottom);
			assertEquals(health, Play.player().health);
			assertEquals(kills, DruidGame.killCount);
			assertEquals(missiles, DruidGame.ammo[1]);
			assertEquals(fireballs, DruidGame.ammo[2]);
			assertEquals(lives, DruidGame.lives);
			assertEquals(9, DruidGame.deadTypes[bonus()]);
			assertEquals(1, DruidGame.monsterHealth[SCORPION]);
			assertEquals(1, DruidGame.shotCount);
			// The game screen's soft keys, set after the load, repaint once: one tick on.
			assertEquals(tick + 1, DruidGame.tickCount);
			// One tick has run since the load, so the missile has moved 5 px from where it was
			// saved.
			assertEquals(shotX + 5, DruidGame.shots[0].left);

			Play.toMenu();
			Phone.exit();
		}
		// A three-byte record stands for a broken save, so SELECT starts a new game at the start
		// with 3 lives, no kills and the bonus untaken.
		BaseScreen.writeRecord("druid_save", new byte[] { 1, 0, 0 }, 3);
		synchronized (Phone.restart()) {
			Phone.press("SELECT");
			assertSame(Play.game(), Phone.screen());
			assertEquals(START_X, Play.player().left);
			assertEquals(START_Y, Play.player().bottom);
			assertEquals(3, DruidGame.lives);
			assertEquals(0, DruidGame.killCount);
			assertEquals(5, DruidGame.deadTypes[bonus()]);
		}
	}

	@Test
	public void pauseAppSavesTheGameAndStartAppShowsItAgain() throws Exception {
		Play.newGame();
		Play.walkTo("RIGHT", 100);
		int x = Play.player().left;
		Phone.pauseApp();
		byte[] record = BaseScreen.readRecord("druid_save");
		BaseScreen.closeStore();
		assertNotNull(record);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record));
		// Skips the 9 bytes, 1 + 4 + 2 + 2, that come before the player's x, which is stored as a
		// 16-bit short.
		saved.skipBytes(1 + 4 + 2 + 2);
		assertEquals("the player's x", x, saved.readShort());

		Phone.startApp();
		assertSame(Play.game(), Phone.screen());
		int tick = DruidGame.tickCount;
		// Exactly two ticks for two frames show the game runs again after startApp, and with no
		// key held the player stays at x.
		Phone.frames(2);
		assertEquals(tick + 2, DruidGame.tickCount);
		assertEquals(x, Play.player().left);
	}
}
