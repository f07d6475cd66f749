/*
 * Loses lives to the hazards past the dungeon's checkpoint. It checks that the life is taken only
 * after the player sinks in the water, where he respawns, what the checkpoint saves, and how the
 * last life ends the game. Each hazard is reached by a fixed walk-and-jump route from the
 * checkpoint.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** The hazards beyond the checkpoint below the hole, and losing lives. */
public class HazardTest extends PhoneTest {

	/** Where the checkpoint sets the start: 5 px left of it, on the dungeon's floor. */
	private static final int CHECKPOINT_X = 747, FLOOR = 434;

	@Test
	public void theSpikeWaterOnceHeSinksLavaAndTheTrapEachTakeALife() {
		Play.difficulty(1);
		Play.newGame();
		Play.toDungeon();
		int lives = DruidGame.lives;
		Play.dieOnSpike();
		lives--;
		// After the spike the player starts again at CHECKPOINT_X, 747.
		assertEquals(CHECKPOINT_X, Play.player().left);

		Play.walkTo("RIGHT", 770);
		Play.jump();
		Phone.hold("RIGHT");
		// dying turns on as he enters the water, but the life count stays the same until he has
		// sunk.
		Play.until("in the water", () -> DruidGame.dying);
		Phone.release("RIGHT");
		assertEquals("not before he sinks", lives, DruidGame.lives);
		Play.livesLeft(--lives);

		Play.walkTo("RIGHT", 770);
		Play.jump();
		Play.walkTo("RIGHT", 816);
		Play.jump();
		Play.walkTo("RIGHT", 875);
		Play.livesLeft(--lives);

		Play.walkTo("RIGHT", 770);
		Play.jump();
		Play.walkTo("RIGHT", 816);
		Play.jump();
		Play.walkTo("RIGHT", 856);
		Play.jump();
		Play.walkTo("RIGHT", 940);
		Play.livesLeft(--lives);
	}

	@Test
	public void theCheckpointSavesAndIsTheRespawnPointAndTheLastLifeEndsTheGame() throws IOException {
		Play.difficulty(1);
		Play.newGame();
		Play.toDungeon();
		// The saved game is deleted first, so the record read below can only come from touching
		// the checkpoint.
		BaseScreen.deleteRecord("druid_save");
		Play.walkTo("RIGHT", 745);
		assertEquals(CHECKPOINT_X, DruidGame.startX);
		assertEquals(FLOOR, DruidGame.startY);
		byte[] record = BaseScreen.readRecord("druid_save");
		BaseScreen.closeStore();
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record));
		// Skips 1 + 4 + 2 + 2 bytes to the short that is read as the saved x. It must lie past 752
		// - 12 and no further right than the player.
		saved.skipBytes(1 + 4 + 2 + 2);
		int x = saved.readShort();
		assertTrue("saved on touching it", x > 752 - 12 && x <= Play.player().left);

		while (DruidGame.lives > 1) {
			Play.dieOnSpike();
			assertEquals("respawned at the checkpoint", CHECKPOINT_X, Play.player().left);
		}
		Play.dieOnSpike();
		// After the last life endState is 2, where reaching the exit gives 1.
		assertEquals(2, DruidGame.endState);
		Phone.frames(1);
		assertEquals("the game-over message", Play.MESSAGE, Phone.pixel(24, 80));
		Play.until("the hall of fame", () -> Phone.screen() == Midlet.gameCanvas.hallOfFameScreen);
		assertEquals(1, HighScoreScreen.hofPage);
		assertFalse("no game to continue", BaseScreen.hasRecordStore("druid_save"));
		assertTrue(DruidGame.killCount > 0);
		assertSame("name entry", BaseScreen.menuCommand, BaseScreen.rightCommand);
	}
}
