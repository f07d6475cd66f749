/*
 * Walks the first rooms and the dungeon taking items, and checks keys opening barriers, the jump
 * pad, both lifts and the pushable block. Object state is read through DruidGame.deadTypes,
 * indexed by level object, and compared before and after each action. type() prefers the live copy
 * in objects while that object is part of the current scene. Pixel checks read the placeholder
 * art's colours at screen positions worked out from the camera and the map's layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The items, and the level's keys, barriers, lifts, jump pad and pushable block. */
public class ItemTest extends PhoneTest {

	/** Colours of the placeholder art: the map's icons (map2.png) and the jump pad's effect. */
	private static final int MAP_ICON = 0xd04040, PAD_EFFECT = 0xf08000;

	/** The index of the level's first object of a type. */
	private static int where(int type) {
		// Scans the first deadCount entries in order and returns -1 when no object has the type.
		for (int i = 0; i < DruidGame.deadCount; i++) {
			if (DruidGame.deadTypes[i] == type) {
				return i;
			}
		}
		return -1;
	}

	/** The type of the level's object with this index: the one in view, if it is in view. */
	private static int type(int index) {
		// Only objects from sceneStart to sceneObjectCount are in view; for any other object the
		// stored type in deadTypes is used.
		for (int i = DruidGame.sceneStart; i < DruidGame.sceneObjectCount; i++) {
			if (DruidGame.objects[i].index == index) {
				return DruidGame.objects[i].type;
			}
		}
		return DruidGame.deadTypes[index];
	}

	/** Stands over the floor item at x, 6 px wide, and ducks for a frame. */
	private static void duckOn(int x) {
		// Approaches from whichever side the player is on and stops at x - 3, so the item lies
		// under him. One frame holding DOWN ducks.
		Play.walkTo(Play.player().left < x - 6 ? "RIGHT" : "LEFT", x - 3);
		Phone.hold("DOWN");
		Phone.frames(1);
		Phone.release("DOWN");
	}

	@Test
	public void eachItemDoesItsPartAndStaysTaken() {
		Play.difficulty(1);
		Play.newGame();
		Walker player = Play.player();
		int bonus = where(5);
		// As after 140 points of kills: the bonus takes the count past 150.
		DruidGame.progressCount = 140;
		// Each walk passes one item: the bonus brings killCount to 15 and adds a pip; then come
		// ten missiles, five fireballs and a fourth life.
		Play.walkTo("RIGHT", 132);
		assertEquals(15, DruidGame.killCount);
		assertEquals("a pip past 150", 6, DruidGame.maxHealthPips);
		assertEquals(6, player.health);
		Play.walkTo("RIGHT", 152);
		assertEquals(10, DruidGame.ammo[1]);
		Play.walkTo("RIGHT", 172);
		assertEquals(5, DruidGame.ammo[2]);
		Play.walkTo("RIGHT", 192);
		assertEquals(4, DruidGame.lives);

		int health = where(10);
		Play.walkTo("RIGHT", 300);
		// Walking over the health item at 290 leaves its type at 10, and ducking on it changes it
		// to 9.
		assertEquals("not taken walking", 10, type(health));
		duckOn(290);
		assertEquals(9, type(health));
		assertEquals("never past the pips", 6, player.health);
		// At full health, the next health item gives a fifth life instead.
		duckOn(330);
		assertEquals("full health when full gives a life", 5, DruidGame.lives);
		Play.walkTo("LEFT", 200);
		assertEquals(1, DruidGame.sceneColumn);
		assertEquals("taken stays taken", 9, DruidGame.deadTypes[bonus]);

		Play.toDungeon();
		Play.walkTo("LEFT", 630);
		// The player waits in the scorpion's reach until health drops to 3. He then takes the
		// health item at 644 (+1) and the item at 656 that starts invulnerability.
		Play.until("hurt down to 3", () -> player.health <= 3);
		Play.walkTo("RIGHT", 645);
		duckOn(644);
		assertEquals(4, player.health);
		duckOn(656);
		// 611 is 6 * 102 - 1, the timer value left when duckOn returns.
		assertEquals(6 * 102 - 1, DruidGame.invulnTimer);
		Play.walkTo("LEFT", 630);
		// While the timer runs the scorpion's hits do nothing, so health stays at 4.
		while (DruidGame.invulnTimer > 0) {
			assertEquals("no damage while invulnerable", 4, player.health);
			Phone.frames(1);
		}
		Play.until("hurt again", () -> player.health < 4);
		Play.walkTo("RIGHT", 660);
		duckOn(668);
		assertEquals("full health", 6, player.health);
	}

	@Test
	public void keysOpenBarriersLiftsCarryThePadThrowsAndTheBlockFallsAndLetsShotsPass() {
		Play.newGame();
		// The barrier indexes are looked up once, at the start.
		int gate20 = where(20), gate8 = where(8), gate31 = where(31), gate30 = where(30);
		Play.walkTo("RIGHT", 204);
		// Between 204 and 224, gates 20 and 8 both change to 9.
		assertEquals(20, DruidGame.deadTypes[gate20]);
		Play.walkTo("RIGHT", 224);
		assertEquals(9, DruidGame.deadTypes[gate20]);
		assertEquals(9, DruidGame.deadTypes[gate8]);

		Play.walkTo("RIGHT", 600);
		// Barrier 31 is still closed and stops the player at 588.
		assertEquals("barrier 31 stops him", 588, Play.player().left);
		Play.walkTo("LEFT", 420);
		Phone.press("POUND");
		Phone.frames(20);
		// The map icon for barrier 31 is in map column 4, shifted by scrollPos. The 20 frames let
		// the map screen paint before the pixel is read.
		int icon31X = MapCanvas.offsetX + (4 - MapCanvas.scrollPos) * MapCanvas.stepX + 14;
		int icon31Y = MapCanvas.offsetY + 15;
		assertEquals("the barrier's icon", MAP_ICON, Phone.pixel(icon31X, icon31Y));
		Phone.press("POUND");

		Play.walkTo("RIGHT", 432);
		Phone.press("UP");
		// UP on the pad at 432 throws the player: standingOn becomes null and activeLift holds the
		// pad, type 28.
		Play.until("thrown up", () -> DruidGame.standingOn == null);
		assertEquals("the pad is in use", 28, DruidGame.activeLift.type);
		Phone.frames(2);
		Entity pad = DruidGame.activeLift;
		// Two frames later the pad's effect colour shows 10 px in from its left and 7 px above its
		// bottom, converted to screen coordinates with cameraX and cameraYOffset.
		assertEquals(PAD_EFFECT, Phone.pixel(pad.left - DruidGame.cameraX + 10, pad.bottom - DruidGame.cameraYOffset - 7));
		Play.land();
		assertEquals("thrown up to the high ledge", 225, Play.player().bottom);
		Play.walkTo("RIGHT", 478);
		assertEquals(9, DruidGame.deadTypes[gate31]);
		assertEquals(9, DruidGame.deadTypes[gate30]);
		Phone.press("POUND");
		Phone.frames(20);
		assertTrue("the icon is gone", Phone.pixel(icon31X, icon31Y) != MAP_ICON);
		Phone.press("POUND");

		Play.walkTo("RIGHT", 668);
		Play.land();
		// mobiles[0] is the lift that crossHole rides, and after the crossing its velocity is -1.
		Entity lift = DruidGame.mobiles[0];
		Play.crossHole();
		assertEquals("turned at the end of its range", -1, lift.velocity);

		Entity upLift = DruidGame.mobiles[1], block = DruidGame.mobiles[2];
		Play.walkTo("RIGHT", 770);
		// The test waits until the second lift is at its lowest, bottom 287, so the jump lands on
		// it. While it rises the player's bottom follows its top until it passes 218.
		Play.until("the lift is down", () -> upLift.bottom == 287);
		Play.jump();
		assertSame(upLift, DruidGame.standingOn);
		while (upLift.top > 218) {
			assertEquals("carried up", upLift.top, Play.player().bottom);
			Phone.frames(1);
		}
		Play.walkTo("RIGHT", 830);
		assertEquals("turned at the top", 1, upLift.velocity);
		assertEquals(Play.player().right, block.left);
		Phone.hold("RIGHT");
		// Holding RIGHT pushes the block off: its type changes from 17 to 23 while it falls,
		// changes again on landing, and the block ends with bottom 287.
		Play.until("the block falls", () -> block.type != 17);
		Phone.release("RIGHT");
		assertEquals("pushed off, it falls", 23, block.type);
		Play.until("the block lands", () -> block.type != 23);
		assertEquals("landed on the floor", 287, block.bottom);
		Play.land();
		Play.walkTo("RIGHT", 905);
		Play.land();
		Play.weapon(1);
		Play.face("LEFT");
		Play.fire();
		// Until the missile is 20 px past the block's left edge, its timer must stay 0.
		while (DruidGame.shotCount > 0 && DruidGame.shots[0].left > block.left - 20) {
			assertEquals("the shot passes the block", 0, DruidGame.shots[0].timer);
			Phone.frames(1);
		}
	}
}
