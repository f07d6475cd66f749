import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Moves through the level by the phone's keys, a frame at a time. */
final class Play {

	/** Colour of the box of the end-of-game message. */
	static final int MESSAGE = 0x444400;

	private Play() {
	}

	static Walker player() {
		return DruidGame.player;
	}

	static DruidGame game() {
		return Midlet.gameCanvas.gameWorld;
	}

	interface Condition {
		boolean holds();
	}

	/** Runs frames until the condition holds, failing after 2000 frames. */
	static void until(String what, Condition condition) {
		for (int frame = 0; !condition.holds(); frame++) {
			// The 2000-frame bound makes a condition that never holds fail the test instead of
			// hanging it.
			if (frame == 2000) {
				throw new AssertionError("never: " + what);
			}
			Phone.frames(1);
		}
	}

	/** From a game, back to the menu with the back soft key; from name entry, Done first. */
	static void toMenu() {
		// Only a screen showing the menu command as its right soft key gets this press; name entry
		// goes straight on to OK.
		if (BaseScreen.rightCommand == BaseScreen.menuCommand) {
			Phone.softKey(BaseScreen.menuCommand);
		}
		// Whatever the first press left other than the menu, such as name entry, is closed with
		// OK.
		if (Phone.screen() != Midlet.gameCanvas.menuScreen) {
			Phone.softKey(BaseScreen.okCommand);
		}
		assertSame(Midlet.gameCanvas.menuScreen, Phone.screen());
	}

	/** From the menu, or from a game, starts a new game at the difficulty chosen in the options. */
	static void newGame() {
		toMenu();
		MenuTest.select(1);
		Phone.press("SELECT");
		assertSame(game(), Phone.screen());
	}

	/** Chooses a difficulty on the options screen, from the menu and back to it. */
	static void difficulty(int row) {
		toMenu();
		MenuTest.choose(3);
		// The row must be one that DOWN reaches on the options screen, or this loop does not end.
		while (Midlet.gameCanvas.optionsScreen.selected != row) {
			Phone.press("DOWN");
		}
		Phone.press("SELECT");
		Phone.softKey(BaseScreen.okCommand);
	}

	/** Holds left or right until the player's left edge reaches x, or he stops; then lets go. */
	static void walkTo(String direction, int x) {
		Phone.hold(direction);
		// MIN_VALUE keeps the first frame from counting as still. After 20 frames in a row at one
		// x, the walk gives up short of x.
		int last = Integer.MIN_VALUE, still = 0;
		for (int frame = 0; frame < 1000 && still < 20; frame++) {
			int left = player().left;
			if (direction.equals("RIGHT") ? left >= x : left <= x) {
				break;
			}
			still = left == last ? still + 1 : 0;
			last = left;
			Phone.frames(1);
		}
		Phone.release(direction);
		// One more frame, so the release takes effect before the caller goes on.
		Phone.frames(1);
	}

	/** Runs frames until the player stands and has no action running. */
	static void land() {
		for (int frame = 0; frame < 200 && !standing(); frame++) {
			Phone.frames(1);
		}
		assertTrue("the player lands", standing());
	}

	static boolean standing() {
		// Standing on something is not enough: a jump or punch still running keeps actionTimer
		// above 0.
		return DruidGame.standingOn != null && DruidGame.actionTimer == 0;
	}

	/** Jumps from where the player stands and waits for the landing. */
	static void jump() {
		Phone.press("UP");
		land();
	}

	/** Presses fire (5) and waits until the punch or the shot is done. */
	static void fire() {
		// First wait out a running action and the fire cooldown, up to 20 frames, so the press
		// falls on a ready player.
		for (int frame = 0; frame < 20 && (DruidGame.actionTimer > 0 || DruidGame.fireCooldown > 0); frame++) {
			Phone.frames(1);
		}
		Phone.press("5");
		for (int frame = 0; frame < 20 && DruidGame.actionTimer > 0; frame++) {
			Phone.frames(1);
		}
	}

	/** Keys in the cheat code, 0 4 3 3 7 3 0, which turns the cheat on or off. */
	static void cheat() {
		for (char key : "0433730".toCharArray()) {
			Phone.press(String.valueOf(key));
		}
	}

	/** Chooses a weapon with the 1 key: 0 fists, 1 missiles, 2 fireballs. */
	static void weapon(int weapon) {
		// Three presses can reach any of the three weapons; the assert fails if none selects it.
		for (int press = 0; press < 3 && DruidGame.weaponIndex != weapon; press++) {
			Phone.press("1");
		}
		assertEquals(weapon, DruidGame.weaponIndex);
	}

	/** Faces the monster and punches or shoots it, with the weapon chosen, until it dies. */
	static void kill(int index) {
		for (int attack = 0; attack < 30 && monster(index).health > 0; attack++) {
			Walker monster = monster(index);
			// The monster is looked up again each round because it moves.
			face(monster.left < player().left ? "LEFT" : "RIGHT");
			// With no ammo for the chosen weapon the attack is a punch, so the monster must be
			// within reach.
			if (DruidGame.ammo[DruidGame.weaponIndex] == 0) {
				waitInReach(monster);
			}
			fire();
		}
		assertTrue("monster " + index + " is dead", monster(index).health <= 0);
	}

	/** Runs frames until the monster comes within reach of a punch, 5 px ahead of the player. */
	static void waitInReach(Walker monster) {
		Walker player = player();
		for (int frame = 0; frame < 200; frame++) {
			// The punch point lies 5 px beyond the edge the player faces and 13 px above his feet.
			// With right 100 and bottom 287, it is (105, 274).
			int x = player.facingLeft ? player.left - 5 : player.right + 5;
			if (DruidGame.containsPoint(x, player.bottom - 13, monster)) {
				return;
			}
			Phone.frames(1);
		}
		throw new AssertionError("the monster does not come within reach");
	}

	/** The walker in view that stands for the level's monster with this index. */
	static Walker monster(int index) {
		// Monsters sit in objects from monsterStart up to objectCount, so one out of view is not
		// found.
		for (int i = DruidGame.monsterStart; i < DruidGame.objectCount; i++) {
			if (((Walker) DruidGame.objects[i]).index == index) {
				return (Walker) DruidGame.objects[i];
			}
		}
		throw new AssertionError("monster " + index + " is not in view");
	}

	/** Turns the player to face a direction without walking far. */
	static void face(String direction) {
		Phone.press(direction);
		land();
	}

	/** From the start, the way along row 1 past the jump pad and key 29 to the edge of the hole. */
	static void toHole() {
		walkTo("RIGHT", 432);
		jump();
		assertEquals("on the high ledge", 225, player().bottom);
		walkTo("RIGHT", 668);
		land();
	}

	/** Over the hole on the lift, from its left edge to the floor beyond it. */
	static void crossHole() {
		Entity lift = DruidGame.mobiles[0];
		// Boarding at 684 needs the lift at its left end, with its left edge at 680 or less.
		until("the lift at the left end", () -> lift.left <= 680);
		walkTo("RIGHT", 684);
		assertSame("on the lift", lift, DruidGame.standingOn);
		// Walking on to 745 needs the lift's right edge at 740 or beyond.
		until("the lift at the right end", () -> lift.right >= 740);
		walkTo("RIGHT", 745);
		land();
	}

	/** From the start, the way along row 1 to the exit. */
	static void toExit() {
		toHole();
		crossHole();
		walkTo("RIGHT", 1220);
	}

	/** Runs frames until that many lives are left and, but after the last, the player is back at the start. */
	static void livesLeft(final int lives) {
		until(lives + " lives left", () -> DruidGame.lives == lives);
		// After the last life there is no return to the start, so deathTimer is not awaited.
		if (lives > 0) {
			until("back at the start", () -> DruidGame.deathTimer == 0);
		}
	}

	/** From the checkpoint below the hole, a jump onto the spike beyond it. */
	static void dieOnSpike() {
		int lives = DruidGame.lives;
		walkTo("RIGHT", 760);
		face("RIGHT");
		Phone.press("UP");
		livesLeft(lives - 1);
	}

	/** Down the hole, while the lift is away, to the dungeon floor below it. */
	static void toDungeon() {
		toHole();
		// With the lift's left edge at 710 or more, 684 is over the hole, and the player falls
		// rather than boards.
		until("the lift away", () -> DruidGame.mobiles[0].left >= 710);
		walkTo("RIGHT", 684);
		land();
		walkTo("LEFT", 660);
		land();
	}
}
