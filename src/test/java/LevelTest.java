/*
 * Starts a new game at each difficulty and checks the start state. It then walks, jumps and ducks
 * through the first rooms, crosses rooms down into the dungeon and opens the map. Rooms are 128 px
 * wide and 157 px tall, which the camera and map-marker checks both use. Entering a room moves the
 * camera by one room and marks that room in MapCanvas.cellDrawn, indexed [column][row]. Pixel
 * checks compare the placeholder art's colours at fixed screen points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game, moving through the rooms of the level, and the map. */
public class LevelTest extends PhoneTest {

	/** The level's start, and the monster that is absent on easy. */
	private static final int START_X = 20, START_Y = 287, NOT_ON_EASY = 10, SCORPION = 9;

	/** Colour of the level's pieces (object.png), the floor among them. */
	private static final int OBJECTS = 0xc08040;

	/** Colours of the map: an explored room, and the player's marker (map2.png). */
	private static final int ROOM = 0x807050, MARKER = 0xd04040;

	@Test
	public void newGameAtEachDifficultyStartsAtTheLevelStartWithItsPipsAndMonsters() {
		// Pips are 5, 5 and 4 for easy, normal and hard, and monster 10 is loaded only above easy.
		int[] pips = { 5, 5, 4 };
		for (int difficulty = 0; difficulty < 3; difficulty++) {
			Play.difficulty(difficulty);
			Play.newGame();
			assertEquals(difficulty, DruidGame.difficulty);
			assertEquals(START_X, Play.player().left);
			assertEquals(START_Y, Play.player().bottom);
			assertEquals(pips[difficulty], DruidGame.maxHealthPips);
			assertEquals(pips[difficulty], Play.player().health);
			assertEquals(3, DruidGame.lives);
			assertEquals(0, DruidGame.killCount);
			assertNotNull(DruidGame.monsterSprites[SCORPION]);
			assertEquals(difficulty != 0, DruidGame.monsterSprites[NOT_ON_EASY] != null);
		}
		Phone.frames(1);
		assertEquals("the floor at the bottom of the view", OBJECTS, Phone.pixel(64, 175));
		// Leaves difficulty 1 selected again.
		Play.difficulty(1);
	}

	@Test
	public void rightWalksAndSpeedsUpAWallStopsALedgeIsJumpedOnAndWalkedOffAndDownDucks() {
		Play.newGame();
		Phone.hold("RIGHT");
		Phone.frames(15);
		// Walking moves 2 px a tick for the first 15 ticks and 3 px on the 16th.
		assertEquals(START_X + 15 * 2, Play.player().left);
		Phone.frames(1);
		assertEquals("faster after 15 ticks", START_X + 15 * 2 + 3, Play.player().left);
		Phone.release("RIGHT");
		Phone.frames(1);

		// Walking left, the player is stopped by the wall at 8.
		Play.walkTo("LEFT", 0);
		assertEquals("the wall stops him", 8, Play.player().left);

		Play.walkTo("RIGHT", 44);
		Play.face("RIGHT");
		Play.jump();
		// Jumping at 44 lands on a ledge 30 px above the floor, and walking on to 104 runs off its
		// end.
		assertEquals("on the ledge", START_Y - 30, Play.player().bottom);
		Play.walkTo("RIGHT", 104);
		assertNull("walked off the ledge", DruidGame.standingOn);
		Play.land();
		assertEquals(START_Y, Play.player().bottom);

		Phone.hold("DOWN");
		Phone.frames(1);
		assertEquals(1, DruidGame.ducking);
		Phone.release("DOWN");
		Phone.frames(1);
		assertEquals(0, DruidGame.ducking);
	}

	@Test
	public void crossingIntoTheNextBlockRebuildsTheRoomAndMarksItExplored() {
		Play.newGame();
		// The start room is column 0, row 1.
		assertTrue(MapCanvas.cellDrawn[0][1]);
		assertFalse(MapCanvas.cellDrawn[1][1]);
		Play.walkTo("RIGHT", 128 - 6);
		assertEquals(1, DruidGame.sceneColumn);
		assertEquals(128, DruidGame.cameraX);
		assertTrue(MapCanvas.cellDrawn[1][1]);
		boolean key = false;
		for (int i = DruidGame.sceneStart; i < DruidGame.sceneObjectCount; i++) {
			key |= DruidGame.objects[i].type == 15;
		}
		assertTrue("the room's key is in view", key);

		Play.toDungeon();
		assertEquals(5, DruidGame.sceneColumn);
		assertEquals(2, DruidGame.sceneRow);
		// Under the hole the monster range, from monsterStart to objectCount, is empty.
		assertEquals("no monsters under the hole", DruidGame.monsterStart, DruidGame.objectCount);
		Play.walkTo("LEFT", 620);
		assertEquals(4, DruidGame.sceneColumn);
		// Column 4 puts cameraX at 512 and row 2 puts cameraY at 314. The room's two scorpions
		// become the first monsters in the range.
		assertEquals(4 * 128, DruidGame.cameraX);
		assertEquals(2 * 157, DruidGame.cameraY);
		assertEquals("two scorpions", 2, DruidGame.objectCount - DruidGame.monsterStart);
		Walker scorpion = (Walker) DruidGame.objects[DruidGame.monsterStart];
		assertSame(DruidGame.scorpionType, scorpion.sprite);
		assertTrue(MapCanvas.cellDrawn[4][2]);
	}

	@Test
	public void poundOpensTheMapOfTheExploredRoomsWhichScrollsAndPoundReturns() {
		Play.newGame();
		Play.walkTo("RIGHT", 140);
		Phone.press("POUND");
		assertSame(Midlet.gameCanvas.mapScreen, Phone.screen());
		Phone.frames(10);
		assertEquals(0, MapCanvas.scrollPos);
		// Map cells are stepX apart from offsetX and offsetY. Two explored rooms show ROOM and the
		// third is still black.
		int left = MapCanvas.offsetX, top = MapCanvas.offsetY;
		assertEquals("explored", ROOM, Phone.pixel(left + 2, top + 2));
		assertEquals("explored", ROOM, Phone.pixel(left + MapCanvas.stepX + 20, top + 2));
		assertEquals("not explored", 0, Phone.pixel(left + 2 * MapCanvas.stepX + 2, top + 2));
		// The marker moves one map pixel for every 6 level pixels from the room's corner: room 1
		// starts at x 128 and row 1 starts at y 157.
		int markerX = left + MapCanvas.stepX + (Play.player().left - 128) / 6;
		int markerY = top - 1 + (Play.player().top - 157) / 6;
		assertEquals(MARKER, Phone.pixel(markerX + 1, markerY + 2));

		// Each RIGHT scrolls two columns, from 0 to 2 and then 4, and stops at 5; LEFT then goes
		// back 2, to 3.
		Phone.press("RIGHT");
		assertEquals(2, MapCanvas.scrollPos);
		Phone.press("RIGHT");
		Phone.press("RIGHT");
		assertEquals("up to the last columns", 5, MapCanvas.scrollPos);
		Phone.press("LEFT");
		assertEquals(3, MapCanvas.scrollPos);
		Phone.press("POUND");
		assertSame(Play.game(), Phone.screen());
	}
}
