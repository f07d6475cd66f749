/*
 * Fights in the dungeon and checks damage numbers, weapon cycling and fallback, melee timing,
 * monster respawn, projectiles and the spawner. Most tests switch the cheat on to clear a path
 * without losing health, then switch it off where damage to the player is what gets measured.
 * Monsters are found by fixed indexes into the level's list. Projectiles are looked up in
 * DruidGame.childEffects, whose live entries fill its first childEffectCount slots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fighting, and what the monsters do, in the dungeon below the hole. */
public class FightTest extends PhoneTest {

	/** The level's monsters, by index. */
	private static final int BOSS = 0, SPAWNER = 6, ARAB = 7, MUMMY = 8, SCORPION = 9, SCORPION_2 = 10;

	@Test
	public void punchesKillAScorpionShotsHurtAMummyAndWeaponsCycleAndFallBack() {
		Play.difficulty(1);
		Play.newGame();
		Play.toDungeon();
		Play.cheat();
		// Weapon 0 is the fists; ammo[1] belongs to weapon 1 and ammo[2] to weapon 2, as the
		// firing checks below show.
		Play.weapon(0);
		Play.walkTo("LEFT", 630);
		Walker scorpion = Play.monster(SCORPION);
		int kills = DruidGame.killCount;
		Play.face("LEFT");
		Play.waitInReach(scorpion);
		Play.fire();
		// On difficulty 1 one punch leaves the scorpion at health 1, and the second punch kills it
		// and adds one to killCount.
		assertEquals(1, scorpion.health);
		Play.waitInReach(scorpion);
		Play.fire();
		assertTrue(scorpion.health <= 0);
		assertEquals(kills + 1, DruidGame.killCount);
		Play.kill(SCORPION_2);

		// Key 1 and the help soft key both step to the next weapon, and stepping from 2 wraps to
		// 0.
		Phone.press("1");
		assertEquals(1, DruidGame.weaponIndex);
		Phone.softKey(BaseScreen.helpCommand);
		assertEquals(2, DruidGame.weaponIndex);
		Phone.press("1");
		assertEquals(0, DruidGame.weaponIndex);

		Phone.press("1");
		Play.walkTo("LEFT", 500);
		Walker mummy = Play.monster(MUMMY);
		Play.face("LEFT");
		Play.fire();
		// Each shot takes one unit of ammo. The five frames give the shot time to reach the mummy.
		assertEquals(9, DruidGame.ammo[1]);
		Phone.frames(5);
		// A missile takes the mummy's health down by 2, to 3, and a fireball's 5 finishes it.
		assertEquals("a missile does 2", 3, mummy.health);
		Phone.press("1");
		Play.fire();
		assertEquals(4, DruidGame.ammo[2]);
		Phone.frames(5);
		assertTrue("a fireball does 5", mummy.health <= 0);

		// The loops are bounded so that a weapon that never empties fails the assertion instead of
		// hanging.
		for (int shot = 0; shot < 20 && DruidGame.ammo[2] > 0; shot++) {
			Play.fire();
		}
		assertEquals("an empty weapon falls back to missiles", 1, DruidGame.weaponIndex);
		for (int shot = 0; shot < 40 && DruidGame.ammo[1] > 0; shot++) {
			Play.fire();
		}
		assertEquals("then to fists", 0, DruidGame.weaponIndex);
	}

	@Test
	public void aMeleeMonsterHitsOnItsHitFrameAndADeadScorpionComesBackAfter600Ticks() {
		Play.difficulty(0);
		Play.newGame();
		Play.toDungeon();
		Play.walkTo("LEFT", 630);
		Walker scorpion = Play.monster(SCORPION);
		int health = Play.player().health;
		// The test waits until attackTimer reaches the sprite's hitFrame + 1. Until then the
		// player's health must stay whole. The 200-frame bound fails the test if the scorpion
		// never attacks.
		for (int frame = 0; scorpion.attackTimer != scorpion.sprite.hitFrame + 1; frame++) {
			assertTrue("the scorpion attacks", frame < 200);
			assertEquals(health, Play.player().health);
			Phone.frames(1);
		}
		// One more frame lands the hit, which costs exactly sprite.damage.
		Phone.frames(1);
		assertEquals("hit on the frame", health - scorpion.sprite.damage, Play.player().health);
		Play.kill(SCORPION);

		// At 650 the scene moves to column 5, so the scorpion's room is out of view while 601
		// frames pass. On return the scorpion is back with health 1.
		Play.walkTo("RIGHT", 650);
		assertEquals(5, DruidGame.sceneColumn);
		Phone.frames(601);
		Play.walkTo("LEFT", 630);
		scorpion = Play.monster(SCORPION);
		assertEquals("back with its health", 1, scorpion.health);
	}

	@Test
	public void theArabsAndTheBosssProjectilesHurtAShotDestroysOneAndTheBossNeverWalks() {
		Play.difficulty(0);
		Play.newGame();
		Play.toDungeon();
		Play.cheat();
		Play.walkTo("LEFT", 630);
		Play.kill(SCORPION);
		Play.weapon(2);
		Play.walkTo("LEFT", 500);
		Play.kill(MUMMY);
		Play.cheat();

		// With the cheat off again, each projectile that reaches the player costs 2 health.
		int health = Play.player().health;
		Play.until("a projectile flies", () -> DruidGame.childEffectCount > 0);
		Walker projectile = DruidGame.childEffects[0];
		assertSame(DruidGame.arabType.projectile, projectile.sprite);
		Play.until("the projectile is gone", () -> DruidGame.childEffectCount == 0);
		assertEquals("the arab's projectile hurts", health - 2, Play.player().health);

		Play.weapon(1);
		// The test waits for a projectile whose right edge is at least 40 px left of the player,
		// which gives the missile room to meet it first.
		Play.until("a projectile 40 px away", () -> DruidGame.childEffectCount > 0 && Play.player().left - DruidGame.childEffects[0].right >= 40);
		health = Play.player().health;
		Walker target = DruidGame.childEffects[0];
		Play.fire();
		for (int frame = 0; frame < 30 && flying(target); frame++) {
			Phone.frames(1);
		}
		assertTrue("the shot destroyed it", !flying(target));
		// Unchanged health shows that the shot removed the projectile, not contact with the
		// player.
		assertEquals(health, Play.player().health);

		Play.cheat();
		Play.weapon(2);
		Play.kill(ARAB);
		Play.walkTo("LEFT", 250);
		Walker boss = Play.monster(BOSS);
		// The boss's left edge is recorded here so the test can show 100 frames later that it has
		// not moved.
		int x = boss.left;
		Play.cheat();
		health = Play.player().health;
		Play.until("a projectile flies", () -> DruidGame.childEffectCount > 0);
		assertSame(DruidGame.bossType.projectile, DruidGame.childEffects[0].sprite);
		Play.until("the projectile is gone", () -> DruidGame.childEffectCount == 0);
		assertEquals("the boss's projectile hurts", health - 2, Play.player().health);
		Phone.frames(100);
		assertEquals("the boss never walks", x, boss.left);
	}

	/**
	 * Places two projectiles in childEffects by hand and calls updateEffect on the first one
	 * directly. At 122 the player has crossed into the second room (cameraX 128). The first
	 * projectile, at 115 to 127, therefore overlaps him while lying left of the view. Only that
	 * projectile must go, and only once: health falls by one hit of 2, the count falls by 1, and
	 * the second projectile moves into slot 0.
	 */
	@Test
	public void aProjectileThatHitsThePlayerOutOfViewIsRemovedAloneAndOnce() {
		Play.newGame();
		Play.walkTo("RIGHT", 122);
		assertEquals("across the edge of room 1", 128, DruidGame.cameraX);
		Walker hit = DruidGame.childEffects[0], other = DruidGame.childEffects[1];
		for (Walker projectile : new Walker[] { hit, other }) {
			projectile.sprite = DruidGame.arabType.projectile;
			projectile.rangeStart = 0;
			projectile.top = Play.player().top;
			projectile.bottom = projectile.top + 12;
		}
		hit.left = 115;
		hit.right = 127;
		other.left = 200;
		other.right = 212;
		DruidGame.childEffectCount = 2;
		int health = Play.player().health;
		Play.game().updateEffect(0, hit);
		assertEquals(health - 2, Play.player().health);
		assertEquals(1, DruidGame.childEffectCount);
		assertSame(other, DruidGame.childEffects[0]);
	}

	/**
	 * Checks identity rather than index, because a removal moves later entries down.
	 */
	private static boolean flying(Walker projectile) {
		for (int i = 0; i < DruidGame.childEffectCount; i++) {
			if (DruidGame.childEffects[i] == projectile) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears the other monsters, then jumps onto the spawner's platform (bottom 404) and watches
	 * for 500 frames. Each frame it counts the live monsters in the five spawnedMonsters slots,
	 * and every one of them must be of defaultType. The count must never pass 4 and must reach 4
	 * at least once.
	 */
	@Test
	public void theSpawnerReleasesMonstersIntoItsSlotsNeverMoreThanFourAlive() {
		Play.difficulty(1);
		Play.newGame();
		Play.toDungeon();
		Play.cheat();
		Play.walkTo("LEFT", 630);
		Play.kill(SCORPION);
		Play.kill(SCORPION_2);
		Play.weapon(2);
		Play.walkTo("LEFT", 500);
		Play.kill(MUMMY);
		Play.kill(ARAB);
		Play.walkTo("LEFT", 385);
		Play.face("LEFT");
		Play.jump();
		assertEquals("on the spawner's platform", 404, Play.player().bottom);
		Walker spawner = Play.monster(SPAWNER);
		int most = 0;
		for (int frame = 0; frame < 500; frame++) {
			Phone.frames(1);
			int alive = 0;
			for (int slot = 0; slot < 5; slot++) {
				if (DruidGame.spawnedMonsters[slot].health > 0) {
					assertSame(DruidGame.defaultType, DruidGame.spawnedMonsters[slot].sprite);
					alive++;
				}
			}
			assertTrue(alive <= 4);
			most = Math.max(most, alive);
		}
		assertEquals(4, most);
		assertEquals(19, spawner.type);
	}
}
