/*
 * Runs one level of the game on a 128-pixel-wide view. The constructor and loadLevelHeader,
 * loadSprites and loadBosses read data and images; allocateArrays sizes the per-level tables, and
 * loadLevel or loadGame fills them. The map is cut into blocks, and each time the player enters a
 * new block updateScene rebuilds the shared objects array in four runs (background scene objects,
 * front scene objects, that block's mobiles, monster walkers) and first copies the previous room's
 * state back through syncObjects. paint is the per-frame entry: it advances lifts, shots, enemy
 * projectiles, monsters and the player, then draws the buffered room, the sprites and only the HUD
 * parts marked dirty. saveGame runs at checkpoints and on respawn, and loadGame reads the record
 * back field by field in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game screen: loads the level data, runs the game logic and collisions,
// and draws the play field and the HUD.

public final class DruidGame extends BaseScreen {

    /**
     * Height of the play-field view below the 19-pixel HUD; it sizes screenBuffer and bounds
     * cameraBottom and the background copies in renderBackground and paint.
     */
    public static int screenHeight2 = 125; // height of the play field view
    public static Image[] sceneImages; // bank of images for scene objects
    public static Image playerImage; // player's spritesheet
    public static Image screenBuffer; // off-screen background of the current room
    public static Graphics screenGraphics; // graphics object for above
    /**
     * Each row holds nine shorts for one object type: index into sceneImages, source x and y,
     * width and height, draw offsets x and y, the drawObject mode, and the solidity copied into
     * Entity.solid. setFrames swaps whole rows to animate, and paint rewrites entry 6 of some rows
     * to make items bob.
     */
    public static short[][] sceneTable; // scene object definition table
    public int sceneCount; // number of entries in scene table
    public static boolean saveEnabled; // saving is allowed
    public static int tickCount; // game ticks
    /**
     * The entry at maxMobiles stays null and stops each block's list in updateScene, because
     * loadLevel maps an index of -1 in the block map data to maxMobiles.
     */
    public static Entity mobiles[]; // array of [0..maxMobiles) of all mobile objects in gamelevel + null entry
    /**
     * Rebuilt by updateScene in four runs: background scene objects in [0, sceneStart), front
     * scene objects and pickups in [sceneStart, sceneObjectCount), the block's mobiles in
     * [sceneObjectCount, monsterStart) and monster walkers in [monsterStart, objectCount).
     */
    public static Entity objects[]; // in-view objects for collision detection
    /**
     * Reusable entities that updateScene fills from the dead arrays; only those overlapping the
     * current block are kept, so their contents hold only until the next rebuild.
     */
    public static Entity mobilePool[];
    /**
     * Reusable walkers for the monsters of the current block; a spawner also borrows five of them
     * as its spawn slots.
     */
    public static Walker monsterPool[];
    public static int maxScenes;
    public static int maxDead;
    public static int maxMobiles; // maximum of all mobiles used in gamelevel
    public static int maxMonsters; // maximum of all monsters used in gamelevel
    public static int objectCount; // number of in-view objects
    /**
     * Index in objects of the first entry taken from dead index frontThreshold or later; entries
     * before it are painted once into screenBuffer, entries from it on are drawn every frame in
     * front of the player.
     */
    public static int sceneStart;
    /**
     * One past the last scene entry in objects; the block's mobiles begin here, and the pickup
     * loop in updatePlayer scans only below it.
     */
    public static int sceneObjectCount;
    public static int monsterStart; // where monsters start in array of in-view objects
    public static Entity viewRect = new Entity(); // map block containing the player
    public static int mobileCount; // number of mobile objects in gamelevel
    public static int difficulty; // 0 easy, 1 normal, 2 hard
    /**
     * True after loadLevel, telling updateScene not to copy in-view objects back with syncObjects,
     * since objects still holds walkers and entities from before the level was read.
     */
    public static boolean needsReset;
    /**
     * Scenery entries are decorations only: renderBackground paints them into screenBuffer and
     * they take no part in collisions.
     */
    public static int sceneryCount;
    public static byte sceneryTypes[];
    public static short sceneryXs[];
    public static short sceneryYs[];
    /**
     * Count of static level objects in the dead arrays, each a type plus a box from deadXs,
     * deadYs, deadRights and deadBottoms. Taken items change their type to 9 here, so the change
     * lasts across rooms.
     */
    public static int deadCount;
    public static byte deadTypes[];
    public static short deadXs[];
    public static short deadYs[];
    public static short deadRights[];
    public static short deadBottoms[];
    /**
     * Dead index splitting background-layer objects from front ones; saveGame and loadGame store
     * deadTypes only from this index on.
     */
    public static int frontThreshold;
    public static int monsterCount;
    /**
     * Parallel arrays indexed by monster number, holding each monster's state while its block is
     * out of view; updateScene copies them into pool walkers and syncObjects copies them back.
     */
    public static short monsterXs[];
    public static short monsterYs[];
    /**
     * Patrol range, and below it the sight box, in world x, built by loadLevel from byte offsets
     * added to the left edge of the monster's starting block.
     */
    public static short monsterRangeStarts[];
    public static short monsterRangeEnds[];
    public static short monsterSightStarts[];
    public static short monsterSightEnds[];
    /**
     * Remaining health; 0 for monsters that are dead or absent at this difficulty.
     */
    public static byte monsterHealth[];
    public static SpriteData monsterSprites[];
    /**
     * Tick count at the monster's last live update, used by updateScene to catch up walking and to
     * time respawns.
     */
    public static int monsterTimers[];
    /**
     * Animation frame, plus 100 when the monster faces left.
     */
    public static byte monsterStates[];
    /**
     * Strip of three 21x13 frames drawn under a lift the player has just jumped from.
     */
    public static Image batytImage;
    // world/map state
    public static int sceneColumn; // column and row of block containing player
    public static int sceneRow;
    public static int prevSceneColumn;
    public static int prevSceneRow;
    public static int sceneColumns; // width and height of block map in blocks
    public static int sceneRows;
    public static int blockWidth; // width and height of a block in pixels
    public static int blockHeight;
    /**
     * Number of shorts in blockMapIndex; read unsigned so it can exceed 32767.
     */
    public static int blockMapSize; // size of level's blockmap index

    /**
     * Flat table of mobile indices; each block's run of indices ends with maxMobiles, which
     * selects the null entry of mobiles.
     */
    public static short blockMapIndex[];
    /**
     * For each block column and row, the position in blockMapIndex where that block's mobile list
     * starts.
     */
    public static short blockMap[][];
    // player state
    public static Walker player;
    /**
     * Horizontal pixels moved per tick, negative to the left; walking starts it at 2 and raises it
     * towards 4.
     */
    public static int playerSpeed;
    /**
     * Positive is downwards: a jump sets -10, a lift jump -15, and standing keeps it at 1 so a
     * fall starts moving at once.
     */
    public static int verticalVelocity;
    /**
     * This tick's vertical move, verticalVelocity clamped to -6..6; landOn uses it to tell a
     * landing from a side bump.
     */
    public static int verticalOffset;
    /**
     * Ticks left in the current timed action; the frame comes from the action's sequence indexed
     * by this count, so sequences are read backwards.
     */
    public static int actionTimer;
    /**
     * Kind of timed action: 0 hard landing, 1 jump wind-up, 2 dying, 3 punch, 4 shoot.
     */
    public static int actionType;
    /**
     * Set when walking stopped the player against a blocking object, which then shows the standing
     * frame.
     */
    public static boolean hitWall;
    /**
     * 1 while down is held; items of types 2, 3, 4 and 10 can be picked up only while ducking.
     */
    public static int ducking;
    /**
     * Health capacity: 5, or 4 on hard, raised by addProgress up to 8.
     */
    public static int maxHealthPips;
    /**
     * Player's top at the start of updatePlayer, used by bumpCeiling to see whether the head came
     * from below an object.
     */
    public static int playerTop;
    /**
     * Object the player stands on, or null while airborne; the player itself means grounded
     * without a known support, as set by resetPlayer and returned by findPlatform when nothing is
     * found.
     */
    public static Entity standingOn;
    public static int platformSpeed; // speed of lift when on a lift
    /**
     * Selected weapon: 0 fist, 1 missiles, 2 fireballs, indexing ammo, shotSprites and the HUD
     * icon tables.
     */
    public static int weaponIndex;
    /**
     * Weapon captured when a shot starts, since the shot is spawned only six ticks later.
     */
    public static int shootWeapon;
    /**
     * Set when the head struck something during a jump; it holds the player level while rising
     * until the next jump clears it.
     */
    public static boolean hitCeiling;
    /**
     * Sum of kill and bonus rewards shown on the HUD; addProgress raises it together with
     * progressCount.
     */
    public static int killCount;
    public static int progressCount; // used to increase healthbar
    public static final int ammo[] = new int[3]; // ammo for each weapon, ammo[0] not used
    /**
     * Ticks of invulnerability left; the HUD shows one flag per started 102 ticks.
     */
    public static int invulnTimer;
    /**
     * Ticks before another shot may start, set to shotCooldownMax when a shot is spawned.
     */
    public static int fireCooldown;
    /**
     * Counts walking ticks; every 15 of them add 1 to the speed while it is between -4 and 4.
     */
    public static int idleTicks;
    /**
     * Position 0..7 in walkCycle, advanced each walking tick.
     */
    public static int walkIndex;
    public static int lives;
    /**
     * Shot cooldown for the chosen difficulty: 5, 7 or 10 ticks.
     */
    public static int shotCooldownMax;
    /**
     * Set while touching a type 24 object and cleared once grounded; if still set when the player
     * changes block, updateScene ends the life instead of rebuilding.
     */
    public static boolean dying;
    /**
     * Lift last jumped from: its type is 28 while liftTimer runs and is put back to 21 afterwards
     * or when another lift is used.
     */
    public static Entity activeLift;
    /**
     * Eight-tick countdown for the lift-jump animation drawn in paint.
     */
    public static int liftTimer;
    /**
     * Ticks during which an airborne player does not move sideways, set to 4 by a lift jump.
     */
    public static int knockbackTimer;

    /**
     * 0 to respawn, 1 for the level exit, 2 when no lives remain; read by paint when deathTimer
     * runs out.
     */
    public static int endState;

    /**
     * While nonzero the game logic is frozen and paint only counts it down; endGame and the exit
     * set it to 50.
     */
    public static int deathTimer;
    public static int startX; // used for autosaving
    public static int startY;
    /**
     * Five walkers a spawner fills with defaultType monsters; updateScene points them at pool
     * walkers when it places a spawner.
     */
    public static final Walker spawnedMonsters[] = new Walker[5];

    public final int scaleFactor;
    public final int hitHeight;
    /**
     * Start x of each player frame in man.png; a frame's width is the difference to the next
     * entry.
     */
    public final short[] frameOffsetsX;
    public final short[] frameDeltasX;
    /**
     * Frame numbers shown in turn while walking, indexed by walkIndex.
     */
    public final byte[] walkCycle;
    public final int jumpFrames;
    public final byte[] jumpFrameSeq;
    public final int kickFrames;
    public final int shootFrames;
    public final byte[] punchFrameSeq;
    public final int hurtFrames;
    public final byte[] shootFrameSeq;
    public final int deathFrames;
    public final byte[] deathFrameSeq;
    public final int stateIdle;
    public final int stateRun;
    public final int stateJump;
    public final int stateAttack;
    public final int stateHurt;

    public static boolean rebuilding = false;
    /**
     * Each monster type has a frame start table with one more entry than its deltas table; frames
     * past the middle are the mirrored copies used when facing left, and each delta shifts its
     * frame left of the walker's box.
     */
    public static final short scorpionOffsets[] = { 0, 18, 35, 50, 68, 81, 94, 112, 127, 144, 162 };
    public static final short scorpionDeltas[] = { 2, 1, 0, 1, 0, -1, 3, 1, 2, 2 };
    /**
     * Attack frames play from the last entry down to entry 0; the entry whose index equals
     * hitFrame is the moment of the hit or throw.
     */
    public static final byte scorpionAttackFrames[] = { 0, 2, 2, 3, 3, 2, 2, 2 };
    /**
     * Death frames also play from the last entry down.
     */
    public static final byte scorpionDeathFrames[] = { 4 };
    public static final short arabOffsets[] = { 0, 18, 36, 59, 78, 100, 112, 134, 153, 176, 194, 212 };
    public static final short arabDeltas[] = { 3, 3, 2, 3, 5, 0, 5, 4, 9, 3, 3 };
    public static final byte arabAttackFrames[] = { 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
    public static final byte arabDeathFrames[] = { 4, 3, 3, 3, 3 };
    public static final short mummyOffsets[] = { 0, 18, 38, 54, 68, 100, 132, 162, 192, 224, 256, 270, 286, 306, 324 };
    public static final short mummyDeltas[] = { 4, 0, 3, 2, 11, 11, 10, 10, 11, 11, 2, 3, 10, 4 };
    public static final byte mummyAttackFrames[] = { 0, 2, 2, 2, 1, 1, 1, 0, 0, 0 };
    public static final byte mummyDeathFrames[] = { 6, 5, 5, 4, 4, 4 };
    public static final short bossOffsets[] = { 0, 34, 73, 100, 126, 152 };
    public static final short bossDeltas[] = { 11, 16, 11, 7, 8 };
    public static final byte bossAttackFrames[] = { 0, 2, 2, 2, 1, 1, 1, 1 };
    public static final byte bossDeathFrames[] = { 4, 3, 3, 3, 3, 3 };
    public static final SpriteData scorpionType = new SpriteData();
    public static final SpriteData mummyType = new SpriteData();
    public static final SpriteData arabType = new SpriteData();
    public static final SpriteData bossType = new SpriteData();
    public static final SpriteData spawnerType = new SpriteData();
    public static final SpriteData defaultType = new SpriteData();
    public static final SpriteData playerType = new SpriteData();
    /**
     * Indexed by the type byte of each monster record: 0 scorpion, 1 mummy, 2 arab, 3 boss, 4
     * spawner.
     */
    public static final SpriteData monsterTypes[] = { scorpionType, mummyType, arabType, bossType, spawnerType, };
    /**
     * Player projectiles; entries [0, shotCount) are active and removal swaps the removed one past
     * the end, so the walkers are reused.
     */
    public static Walker shots[] = new Walker[6];
    /**
     * Enemy projectiles, kept the same way with childEffectCount.
     */
    public static Walker childEffects[] = new Walker[6];
    public static int shotCount;
    public static int childEffectCount;
    public static final short vz2Offsets[] = { 0, 11, 21, 35, 50, 63 };
    public static final short vz2Deltas[] = { 0, 0, 2, 2, 1 };
    public static final byte vz2DeathFrames[] = { 4, 4, 3, 3, 2, 2, 1, 1 };
    public static final short vz3Offsets[] = { 0, 11, 29, 49, 74 };
    public static final short vz3Deltas[] = { 0, 4, 5, 7 };
    public static final byte vz3DeathFrames[] = { 3, 2, 1, 3, 3, 2, 2, 1, 1 };
    public final SpriteData shotSprites[];
    public static final short fairOffsets[] = { 0, 8, 16 };
    public static final short fairDeltas[] = { -1, -1 };
    public static final short vzOffsets[] = { 0, 18, 36, };
    public static final short vzDeltas[] = { 4, 4 };
    /**
     * World x of the view's left edge, set by updateScene from the block and cameraOffsetX;
     * cameraRight is 128 pixels further.
     */
    public static int cameraX;
    public static int cameraRight;
    public static int cameraY;
    /**
     * cameraY less the 19-pixel HUD, so world y minus this gives a screen y for direct drawing,
     * while drawing into screenBuffer uses cameraY.
     */
    public static int cameraYOffset;
    public static int cameraBottom;
    /**
     * Centres the 128-pixel view within a block horizontally; cameraOffsetY does the same
     * vertically from onEnter.
     */
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /**
     * HUD parts needing a repaint: health pips, weapon and ammo, kill count.
     */
    public static boolean hudDirty;
    public static boolean weaponHudDirty;
    public static boolean killHudDirty;

    /**
     * Replacement sceneTable rows for animated items, in the same nine-field layout; setFrames
     * selects one by tick.
     */
    public static final short bonusFrames[][] = { { 0, 92, 55, 18, 18, 6, 6, 0, 0 }, { 0, 110, 55, 12, 18, 3, 6, 0, 0 }, { 0, 122, 55, 4, 18, -1, 6, 0, 0 }, { 0, 126, 55, 12, 18, 3, 6, 0, 0 } };
    public static final short checkpointFrames[][] = { { 0, 122, 41, 14, 14, 4, 4, 0, 0 }, { 0, 114, 42, 10, 10, 2, 2, 0, 0 } };
    public static final short missileFrames[][] = { { 0, 0, 57, 20, 14, 5, 3, 0, 0 }, { 0, 0, 57, 20, 14, 5, 3, 0, 0 }, { 0, 0, 57, 20, 14, 5, 3, 0, 0 }, { 0, 20, 57, 20, 14, 5, 3, 0, 0 }, { 0, 40, 57, 20, 14, 5, 3, 0, 0 },
            { 0, 60, 56, 20, 15, 5, 4, 0, 0 } };
    public static final short fireballFrames[][] = { { 0, 0, 72, 20, 14, 5, 3, 0, 0 }, { 0, 0, 72, 20, 14, 5, 3, 0, 0 }, { 0, 0, 72, 20, 14, 5, 3, 0, 0 }, { 0, 20, 72, 20, 14, 5, 3, 0, 0 }, { 0, 40, 72, 20, 14, 5, 3, 0, 0 },
            { 0, 60, 71, 20, 15, 5, 4, 0, 0 } };
    public static final short extraLifeFrames[][] = { { 0, 12, 30, 14, 11, 4, 3, 0, 0 }, { 0, 26, 30, 12, 9, 3, 2, 0, 0 }, { 0, 26, 30, 12, 9, 3, 2, 0, 0 }, { 0, 26, 30, 12, 9, 3, 2, 0, 0 } };
    public Image hudImage;
    /**
     * Source x, width and screen x in panel.png of the HUD icon for each weapon index.
     */
    public static final int weaponIconSourceX[] = { 165, 201, 186 };
    public static final int weaponIconWidth[] = { 21, 15, 15 };
    public static final int weaponIconX[] = { 105, 108, 108 };
    /**
     * Source position and width in panel.png of each digit 0..9.
     */
    public static final int digitSourceX[] = { 139, 144, 148, 153, 158, 139, 144, 149, 154, 159 };
    public static final int digitSourceY[] = { 9, 9, 9, 9, 9, 1, 1, 1, 1, 1 };
    public static final int digitWidths[] = { 5, 4, 5, 5, 5, 5, 5, 5, 5, 5 };
    private static SoundPlayer ouchSound;
    private static SoundPlayer castSound;
    private static SoundPlayer fireSound;
    private static SoundPlayer iceSound;
    private static SoundPlayer fistSound;
    private static SoundPlayer dieSound;
    private static SoundPlayer bonusSound;
    private static SoundPlayer gunSound;
    private static SoundPlayer bossFireSound;
    private static SoundPlayer bossDieSound;
    private static SoundPlayer winSound;
    public static Image fonImage;
    public static byte levelData[];
    public static byte mobileData[];

    /**
     * keyPressed advances cheatIndex while keys match this sequence in order, and the seventh
     * match toggles cheatActive; the next key is then compared with the final entry, and a
     * mismatch resets the index.
     */
    public static final int cheatCode[] = { Canvas.KEY_NUM0, Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM0, 0 - 99999, };
    public static int cheatIndex = 0;
    /**
     * While true, damagePlayer ignores all damage.
     */
    public boolean cheatActive;

    /**
     * Set once the sequence has been entered in this game; it is saved, and paint uses it to turn
     * off the automatic hall of fame entry.
     */
    public boolean cheatUnlocked;

    /**
     * Sets the fixed player animation tables, loads the sounds, and reads the level and mobile
     * data into 7000-byte buffers along with the scene images. Any exception in the resource block
     * is caught and ignored, so later code sees whatever was loaded before it.
     */
    public DruidGame() {
        scaleFactor = 2;
        hitHeight = 15;
        // For example frame 0 takes x 0 to 13 of man.png, 14 pixels, and frame 1 takes x 14 to 24.
        frameOffsetsX = new short[] { 0, 14, 25, 41, 57, 73, 89, 111, 141, 163, 191, 207, 226, 240, 256, 272,
                286, 305, 321, 349, 371, 401, 423, 439, 455, 471, 487, 498, 512, };
        // Each entry shifts that frame left of player.left when drawn; a right-facing frame f
        // pairs with entry 27 - f when facing left.
        frameDeltasX = new short[] { 1, 0, 2, 2, 2, 2, 5, 9, 5, 8, 2, 0, 1, 0, 4, 1, 7, 2, 8, 5, 9, 5, 2, 2,
                2, 2, -1, 1 };

        // initialize player constants
        walkCycle = new byte[] { 1, 1, 2, 2, 1, 1, 3, 3 };

        // The jump wind-up lasts five ticks, after which updatePlayer launches the jump.
        jumpFrames = 5;
        // Indexed by the remaining actionTimer, 4 down to 0, so the crouch frame 4 shows until the
        // last tick shows frame 5.
        jumpFrameSeq = new byte[] { 5, 4, 4, 4, 4 };
        kickFrames = 5;
        shootFrames = 5;

        // Entry 0 shows as the action ends, returning to the standing frame; the hit test runs
        // when the timer reaches 1.
        punchFrameSeq = new byte[] { 0, 11, 11, 10, 10 };

        hurtFrames = 7;
        // Seven entries for the seven-tick shot action started in updatePlayer.
        shootFrameSeq = new byte[] { 0, 13, 13, 13, 12, 12, 12 };

        deathFrames = 5;
        // Read backwards like the others; when the timer reaches 0 updatePlayer calls endGame.
        deathFrameSeq = new byte[] { 9, 8, 8, 8, 8 };

        stateIdle = 0;
        stateRun = 1;
        stateJump = 2;
        stateAttack = 3;
        stateHurt = 4;

        // Player shot sprites by weapon index; loadBosses fills entries 1 and 2.
        shotSprites = new SpriteData[3];

        cheatActive = false;

        saveEnabled = false;

        System.gc();

        // Fixed-size buffers; readResource stops when one is full.
        levelData = new byte[7000];
        mobileData = new byte[7000];

        dieSound = new SoundPlayer("/die.mmf");
        fistSound = new SoundPlayer("/fist.mmf");
        winSound = new SoundPlayer("/win.mmf");
        castSound = new SoundPlayer("/cast.mmf");
        ouchSound = new SoundPlayer("/ouch.mmf");
        fireSound = new SoundPlayer("/fire.mmf");
        iceSound = new SoundPlayer("/ice.mmf");
        bonusSound = new SoundPlayer("/bonus.mmf");
        gunSound = new SoundPlayer("/gun.mmf");
        bossFireSound = new SoundPlayer("/bosf.mmf");
        bossDieSound = new SoundPlayer("/bosd.mmf");

        try {
            // loadLevel parses these buffers again each time a game starts or is loaded.
            readResource("/1", levelData);
            readResource("/1a", mobileData);

            sceneImages = new Image[2];
            sceneImages[0] = Image.createImage("/object.png");
            sceneImages[1] = Image.createImage("/portal.png");
        } catch (Exception e) {
        }
    }

    /** reads a resource into the buffer until the resource ends or the buffer is full, then closes it */
    private void readResource(String name, byte[] buffer) throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        try {
            int n = 0, r;
            // read may return fewer bytes than asked, so the loop keeps reading at offset n until
            // the buffer is full or read returns -1 at the end of the resource.
            while (n < buffer.length && (r = in.read(buffer, n, buffer.length - n)) > 0) {
                n += r;
            }
        } finally {
            in.close();
        }
    }

    /**
     * Reads resource /0 and the HUD, background and map images. Must run before allocateArrays,
     * whose array sizes come from the capacities read here. Any exception leaves later fields
     * unset; the finally block closes the stream inside its own try because lf stays null if an
     * image failed to load first.
     */
    public final void loadLevelHeader() {
        InputStream lf = null;
        try {

            fonImage = Image.createImage("/fon.png");

            batytImage = Image.createImage("/batyt1.png");

            hudImage = Image.createImage("/panel.png");

            MapCanvas.markerImage = Image.createImage("/map2.png");

            lf = getClass().getResourceAsStream("/0");
            DataInputStream f = new DataInputStream(lf);

            // Each scene table record is 13 bytes: an unsigned image index, four shorts for source
            // x, y, width and height, two signed offset bytes, then unsigned draw mode and
            // solidity.
            sceneCount = f.readShort();
            sceneTable = new short[sceneCount][9];
            for (int i = 0; i < sceneCount; i++) {
                sceneTable[i][0] = (short) f.readUnsignedByte();
                sceneTable[i][1] = f.readShort();
                sceneTable[i][2] = f.readShort();
                sceneTable[i][3] = f.readShort();
                sceneTable[i][4] = f.readShort();
                sceneTable[i][5] = f.readByte();
                sceneTable[i][6] = f.readByte();
                sceneTable[i][7] = (short) f.readUnsignedByte();
                sceneTable[i][8] = (short) f.readUnsignedByte();
            }

            // Capacities for scenery, dead objects, mobiles and monsters in the level, used by
            // allocateArrays.
            maxScenes = f.readShort();
            System.out.println("maxscen = " + maxScenes);
            maxDead = f.readShort();
            System.out.println("maxdead = " + maxDead);
            maxMobiles = f.readShort();
            System.out.println("maxmobjs = " + maxMobiles);
            maxMonsters = f.readShort();
            System.out.println("maxmonstera = " + maxMonsters);

            // Map size in blocks and block size in pixels; the camera shows one block at a time.
            sceneColumns = f.readShort();
            sceneRows = f.readShort();
            blockWidth = f.readShort();
            blockHeight = f.readShort();
            blockMapSize = f.readUnsignedShort();

        } catch (Exception e) {
        } finally {
            try {
                lf.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Builds the player and the scorpion, mummy, spawner and arab sprite data. defaultType copies
     * scorpionType's fields but leaves respawns unset, and is what spawners release; spawnerType
     * gets no sheet or frame tables because paint draws spawners with drawSprite from the scene
     * table.
     */
    public final void loadSprites() {

        try {

            player = new Walker();
            playerImage = Image.createImage("/man.png");
            playerType.height = 25;
            playerType.width = 12;
            playerType.frameX = frameOffsetsX;
            playerType.frameDeltas = frameDeltasX;
            player.sprite = playerType;

            scorpionType.sheetImage = Image.createImage("/scorpion.png");
            scorpionType.height = 17;
            scorpionType.width = 14;
            scorpionType.frameX = scorpionOffsets;
            scorpionType.frameDeltas = scorpionDeltas;
            scorpionType.deathFrames = scorpionDeathFrames;
            scorpionType.attackFrames = scorpionAttackFrames;
            scorpionType.hitFrame = 3;
            scorpionType.offset = 16;
            scorpionType.hotspotHeight = 17;
            scorpionType.damage = 1;
            scorpionType.step = 1;
            scorpionType.movePeriod = 1;
            scorpionType.attackDelay = 15;
            scorpionType.frameCount = 2;
            scorpionType.reward = 1;
            // Lets updateScene revive a dead scorpion after 600 ticks; mummies and arabs are not
            // given it here.
            scorpionType.respawns = true;
            defaultType.sheetImage = scorpionType.sheetImage;
            defaultType.height = 17;
            defaultType.width = 14;
            defaultType.frameX = scorpionOffsets;
            defaultType.frameDeltas = scorpionDeltas;
            defaultType.deathFrames = scorpionDeathFrames;
            defaultType.attackFrames = scorpionAttackFrames;
            defaultType.hitFrame = 3;
            defaultType.offset = 16;
            defaultType.hotspotHeight = 17;
            defaultType.damage = 1;
            defaultType.step = 1;
            defaultType.movePeriod = 1;
            defaultType.attackDelay = 15;
            defaultType.frameCount = 2;
            defaultType.reward = 1;

            mummyType.sheetImage = Image.createImage("/mummy.png");
            mummyType.height = 25;
            mummyType.width = 10;
            mummyType.frameX = mummyOffsets;
            mummyType.frameDeltas = mummyDeltas;
            mummyType.deathFrames = mummyDeathFrames;
            mummyType.attackFrames = mummyAttackFrames;
            mummyType.hitFrame = 4;
            mummyType.offset = 12;
            mummyType.hotspotHeight = 17;
            mummyType.damage = 2;
            mummyType.step = 3;
            mummyType.movePeriod = 6;
            mummyType.attackDelay = 15;
            mummyType.frameCount = 3;
            mummyType.idleFrame = 3;
            mummyType.reward = 2;

            spawnerType.width = 16;
            spawnerType.height = 16;
            spawnerType.hotspotHeight = 16;
            spawnerType.reward = 15;
            spawnerType.deathFrames = scorpionDeathFrames;

            // Arab projectile; fixedFacing false lets spawnChildEffect mirror it for left-facing
            // shots.
            SpriteData fairSprite = SpriteData.create("/arabfair.png", fairOffsets, fairDeltas, null, -3, 4, 2);
            fairSprite.fixedFacing = false;

            arabType.sheetImage = Image.createImage("/arab.png");
            arabType.height = 20;
            arabType.width = 12;
            arabType.frameX = arabOffsets;
            arabType.frameDeltas = arabDeltas;
            arabType.deathFrames = arabDeathFrames;
            arabType.attackFrames = arabAttackFrames;
            arabType.hitFrame = 3;
            arabType.offset = 21;
            arabType.hotspotHeight = 12;
            arabType.step = 1;
            arabType.movePeriod = 2;
            arabType.attackDelay = 20;
            arabType.frameCount = 2;
            arabType.projectile = fairSprite;
            arabType.idleFrame = 5;
            arabType.reward = 4;
            // updateMonster plays attackSound only for sprites with a projectile, so melee types
            // need none.
            arabType.attackSound = gunSound;

        } catch (IOException e) {
        }
    }

    /**
     * Builds the boss and the two player shot sprites, then loads the string table and creates the
     * soft-key commands. Must run before any shot is fired, since updatePlayer reads shotSprites
     * by weapon.
     */
    public final void loadBosses() {

        try {

            SpriteData vz1Sprite = SpriteData.create("/vz1.png", vzOffsets, vzDeltas, null, 0, 3, 2);
            vz1Sprite.frameCount = 2;
            bossType.sheetImage = Image.createImage("/boss1.png");
            bossType.height = 36;
            bossType.width = 16;
            bossType.frameX = bossOffsets;
            bossType.frameDeltas = bossDeltas;
            bossType.deathFrames = bossDeathFrames;
            bossType.attackFrames = bossAttackFrames;
            bossType.hitFrame = 2;
            bossType.offset = 25;
            bossType.hotspotHeight = 15;
            bossType.step = 0;
            bossType.movePeriod = 4;
            bossType.attackDelay = 30;
            bossType.frameCount = 1;
            bossType.projectile = vz1Sprite;
            bossType.reward = 25;
            // drawMonster mirrors the boss only when it faces left.
            bossType.fixedFacing = false;
            bossType.attackSound = bossFireSound;
            bossType.deathSound = bossDieSound;

            SpriteData vz2Sprite = SpriteData.create("/vz2.png", vz2Offsets, vz2Deltas, vz2DeathFrames, 6, 5, 2);
            vz2Sprite.attackSound = iceSound;
            shotSprites[1] = vz2Sprite;

            SpriteData vz3Sprite = SpriteData.create("/vz3.png", vz3Offsets, vz3Deltas, vz3DeathFrames, 9, 4, 5);
            vz3Sprite.attackSound = fireSound;
            shotSprites[2] = vz3Sprite;

            loadStrings(this, "/druid.str");

            createCommands();

        } catch (Exception e) {
        }
    }

    /**
     * Sizes every per-level array from the header read by loadLevelHeader and creates the pooled
     * entities and walkers, the room buffer and its Graphics. Must run after loadLevelHeader and
     * before loadLevel, which fills these arrays without resizing them.
     */
    public final void allocateArrays() {

        mobiles = new Entity[maxMobiles + 1];
        for (int i = 0; i < maxMobiles; i++) {
            mobiles[i] = new Entity();
        }
        // Stop marker for block lists; see blockMapIndex.
        mobiles[maxMobiles] = null;

        monsterXs = new short[maxMonsters];
        monsterYs = new short[maxMonsters];
        monsterRangeStarts = new short[maxMonsters];
        monsterRangeEnds = new short[maxMonsters];
        monsterHealth = new byte[maxMonsters];
        monsterSprites = new SpriteData[maxMonsters];

        monsterTimers = new int[maxMonsters];
        monsterSightStarts = new short[maxMonsters];
        monsterSightEnds = new short[maxMonsters];
        monsterStates = new byte[maxMonsters];
        sceneryTypes = new byte[maxScenes];
        sceneryXs = new short[maxScenes];
        sceneryYs = new short[maxScenes];
        deadTypes = new byte[maxDead];
        deadXs = new short[maxDead];
        deadYs = new short[maxDead];
        deadRights = new short[maxDead];
        deadBottoms = new short[maxDead];

        for (int i = 0; i < 6; i++) {
            shots[i] = new Walker();
        }

        for (int i = 0; i < 6; i++) {
            childEffects[i] = new Walker();
        }

        objects = new Entity[50];
        mobilePool = new Entity[40];
        for (int i = 0; i < 40; i++) {
            mobilePool[i] = new Entity();
        }

        monsterPool = new Walker[10];
        for (int i = 0; i < 10; i++) {
            monsterPool[i] = new Walker();
        }

        // Indexed [column][row]; MapCanvas.cellDrawn gets the same dimensions for explored blocks.
        blockMap = new short[sceneColumns][sceneRows];
        MapCanvas.cellDrawn = new boolean[sceneColumns][sceneRows];

        blockMapIndex = new short[blockMapSize];

        // The view's height must be known before the room buffer is made.
        updateHeight();
        screenBuffer = Image.createImage(128, screenHeight2);

        // Subtraction binds tighter than the shift, so this is (blockWidth - 128) / 2: a 176-pixel
        // block gives 24, putting the view in the middle of the block.
        cameraOffsetX = blockWidth - 128 >> 1;

        System.gc();

        screenGraphics = screenBuffer.getGraphics();

        MapCanvas.returnScreen = this;

    }

    /**
     * Puts the player back at the respawn point with full health, clears motion, timers and
     * projectiles, then rebuilds the room with updateScene. Called by startGame and by paint once
     * deathTimer runs out with endState 0.
     */
    public static final void resetPlayer() {
        // startX is the box's left edge and startY its bottom; the player's box is 12 by 25
        // wherever it is set.
        player.left = startX;
        player.bottom = startY;
        player.right = player.left + 12;
        player.top = player.bottom - 25;
        // Column from the left edge; paint uses the centre instead, so if the two differ paint
        // rebuilds the room again on its next call.
        sceneColumn = player.left / blockWidth;
        sceneRow = player.top / blockHeight;
        standingOn = player;
        player.facingLeft = false;
        ducking = 0;
        player.frame = 0;
        idleTicks = 0;
        playerSpeed = 0;
        verticalVelocity = 0;
        player.health = maxHealthPips;
        invulnTimer = 0;
        walkIndex = 0;
        // Must be cleared before updateScene, which would otherwise end the life again instead of
        // rebuilding.
        dying = false;
        shotCount = 0;
        childEffectCount = 0;
        knockbackTimer = 0;
        deathTimer = 0;
        // Forces paint to redraw the whole HUD panel.
        dirty = true;

        updateScene();

    }

    /**
     * Reads one 15-byte mobile record: unsigned type, the box as four shorts, then range bounds
     * and velocity, which lifts use. Solidity comes from the type's sceneTable row, so
     * loadLevelHeader must have run.
     */
    private final void readMobile(DataInputStream f, Entity mo) throws IOException {

        mo.type = f.readUnsignedByte();
        short[] params = sceneTable[mo.type];
        mo.left = f.readShort();
        mo.top = f.readShort();
        mo.right = f.readShort();
        mo.bottom = f.readShort();
        mo.solid = (byte) params[8];

        mo.rangeStart = f.readShort();
        mo.rangeEnd = f.readShort();
        mo.velocity = f.readShort();
    }

    /**
     * Parses levelData, then mobileData, into the arrays made by allocateArrays and resets the
     * tick counter. It does not place the player, so callers follow with resetPlayer or with
     * loadGame's overlay. setDifficulty must run first because monster health is taken from
     * maxHealth.
     */
    public final void loadLevel() {
        needsReset = true;
        saveEnabled = true;
        tickCount = 0;
        try {

            ByteArrayInputStream lf = new ByteArrayInputStream(levelData);
            DataInputStream f = new DataInputStream(lf);

            // Skips one leading byte of the level data.
            f.read();
            startX = f.readShort();
            startY = f.readShort();

            sceneryCount = f.readShort();
            System.out.println("nscen = " + sceneryCount);
            System.out.println("maxscen = " + maxScenes);
            // Each scenery record is a type byte and x, y shorts.
            for (int i = 0; i < sceneryCount; i++) {
                sceneryTypes[i] = f.readByte();
                sceneryXs[i] = f.readShort();
                sceneryYs[i] = f.readShort();
            }
            System.out.println("Read scenery");
            frontThreshold = f.readShort();
            deadCount = f.readShort();

            System.out.println("frontthreshold = " + frontThreshold + ",  ndead = " + deadCount);
            // Each dead object record is a type byte followed by left, top, right and bottom
            // shorts.
            for (int i = 0; i < deadCount; i++) {
                deadTypes[i] = f.readByte();
                deadXs[i] = f.readShort();
                deadYs[i] = f.readShort();
                deadRights[i] = f.readShort();
                deadBottoms[i] = f.readShort();
            }
            System.out.println("Read deads");

            f = null;
            lf = null;

            lf = new ByteArrayInputStream(mobileData);
            f = new DataInputStream(lf);

            mobileCount = f.readShort();

            for (int i = 0; i < mobileCount; i++) {
                readMobile(f, mobiles[i]);
            }

            System.out.println("Read mobiles");

            monsterCount = f.readShort();
            for (int i = 0; i < monsterCount; i++) {
                // Monster record: type byte, difficulty mask byte, x and y shorts, then four
                // unsigned offset bytes.
                byte t = f.readByte();
                // Bit number difficulty of the mask must be set: a mask of 6 keeps the monster on
                // normal and hard but drops it on easy.
                if ((f.readByte() & (1 << difficulty)) == 0) {
                    t = 99;
                }

                short left = f.readShort();
                monsterXs[i] = left;

                // Left edge of the block containing the monster; with 128-pixel blocks an x of 300
                // gives 256, and a range offset of 20 then gives a range start of 276.
                int blockLeft = left - left % blockWidth;

                monsterYs[i] = f.readShort();

                monsterRangeStarts[i] = (short) (blockLeft + f.readUnsignedByte());
                monsterRangeEnds[i] = (short) (blockLeft + f.readUnsignedByte());
                monsterSightStarts[i] = (short) (blockLeft + f.readUnsignedByte());
                monsterSightEnds[i] = (short) (blockLeft + f.readUnsignedByte());

                if (t == 99) { // monster does not exist at this difficulty
                    monsterSprites[i] = null;
                    monsterHealth[i] = 0;
                } else {
                    monsterSprites[i] = monsterTypes[t];
                    monsterHealth[i] = (byte) monsterTypes[t].maxHealth;
                }
                // A state of 0 means frame 0 facing right.
                monsterStates[i] = 0;
            }

            System.out.println("Read monsters");

            // Dimensions of the block map as stored in the data, used for the read loop below.
            short mx = f.readShort();
            short my = f.readShort();

            int number = f.readUnsignedShort();
            for (int i = 0; i < number; i++) {
                short value = f.readShort();
                if (value == -1) {
                    blockMapIndex[i] = (short) maxMobiles; // points at the null entry that ends a block's list
                } else {
                    blockMapIndex[i] = (short) value;
                }
            }

            // initialize blockmap array
            for (int x = 0; x < mx; x++) {
                for (int y = 0; y < my; y++) {
                    // Each value is a start position in blockMapIndex, stored column by column.
                    blockMap[x][y] = f.readShort();
                }
            }
            System.out.println("Read blockmap");

        } catch (IOException e) {
        }

        MapCanvas.initLayout();
    }

    /**
     * Sets health caps and shot cooldown from difficulty, which must be 0, 1 or 2 to index the
     * tables. Monster health already placed in the level arrays is not changed, so callers run
     * this before loadLevel.
     */
    public final void setDifficulty() {
        // easy normal hard
        byte mobHealths[] = { 4, 5, 7 }; // arab and mummy health
        byte bossHealths[] = { 30, 50, 70, };
        byte spawnerHealths[] = { 10, 10, 16 };
        int shotCDs[] = { 5, 7, 10 };
        maxHealthPips = (difficulty == 2) ? 4 : 5; // Health pips
        // Scorpions and spawned monsters have 1 health on easy and 2 otherwise.
        defaultType.maxHealth = scorpionType.maxHealth = (difficulty == 0) ? 1 : 2;
        arabType.maxHealth = mummyType.maxHealth = mobHealths[difficulty];
        bossType.maxHealth = bossHealths[difficulty];
        spawnerType.maxHealth = spawnerHealths[difficulty];
        shotCooldownMax = shotCDs[difficulty];
    }

    /**
     * Starts a fresh game: clears cheats, ammo and scores, gives three lives, applies the chosen
     * difficulty, reads the level, places the player and shows this screen. setDifficulty must
     * precede loadLevel so monsters get the right health, and loadLevel must precede resetPlayer
     * so startX and startY come from the level.
     */
    public final void startGame() {

        cheatUnlocked = false;
        cheatActive = false;
        ammo[0] = 0;
        ammo[1] = 0;
        ammo[2] = 0;
        killCount = 0;
        progressCount = 0;
        lives = 3;

        difficulty = selectedDifficulty;
        setDifficulty();

        loadLevel();
        resetPlayer();

        canvas.setScreen(this);

    }

    /**
     * Adds a reward to the kill counter and to a separate progress counter; passing 150 grants one
     * more health pip, up to 8, and keeps the excess. Progress 140 plus a boss reward of 25 gives
     * 165, so a pip is granted and progress drops to 15. At most one pip is granted per call.
     */
    public final void addProgress(int value) {
        killCount += value;
        progressCount += value;

        if (progressCount > 150 && maxHealthPips < 8) { // level up
            maxHealthPips++;
            player.health++; // give health immediately
            hudDirty = true;
            progressCount -= 150;
        }
        killHudDirty = true;
    }

    /**
     * Writes the game state to the druid_save record. The old record is deleted first, so when
     * saving is disabled no save remains. The write order here is the read order in loadGame, and
     * the two must change together.
     */
    public final void saveGame() {
        deleteRecord("druid_save");
        if (!saveEnabled) {
            return;
        }

        // Brings the level arrays up to date so the monster and pickup states written below match
        // the screen.
        syncObjects(); // copy in-view objects back to the level arrays
        try {
            ByteArrayOutputStream lf = new ByteArrayOutputStream();
            DataOutputStream f = new DataOutputStream(lf);

            f.writeByte(difficulty);
            f.writeInt(tickCount);
            f.writeShort(startX);
            f.writeShort(startY);

            f.writeShort(player.left);
            f.writeShort(player.bottom);
            // Only whether the player was grounded is stored; loadGame looks the support up again
            // with findPlatform.
            f.writeBoolean(standingOn != null);
            f.writeByte(player.frame);
            f.writeBoolean(player.facingLeft);
            f.writeByte(playerSpeed);
            f.writeByte(verticalVelocity);
            f.writeByte(ducking);
            f.writeByte(actionTimer);
            f.writeByte(actionType);
            f.writeByte(shootWeapon);
            f.writeBoolean(hitCeiling);

            f.writeByte(player.health);
            f.writeByte(maxHealthPips);
            f.writeByte(weaponIndex);
            f.writeShort(ammo[1]);
            f.writeShort(ammo[2]);
            f.writeShort(killCount);
            f.writeShort(progressCount);
            f.writeByte(lives);
            f.writeShort(invulnTimer);

            f.writeBoolean(cheatUnlocked);

            f.writeBoolean(dying);
            f.writeShort(deathTimer);
            f.writeByte(endState);

            // save level explored 60 bytes
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 6; j++) {
                    f.writeBoolean(MapCanvas.cellDrawn[0 + i][1 + j]);
                }
            }
            // save pickups
            for (int i = frontThreshold; i < deadCount; i++) {
                f.writeByte(deadTypes[i]);
            }

            // save mobiles variables
            for (int i = 0; i < mobileCount; i++) {
                Entity mobile = mobiles[i];
                // An active lift (28) is saved as an idle lift (21).
                f.writeByte(mobile.type == 28 ? 21 : mobile.type);
                f.writeShort(mobile.left);
                f.writeShort(mobile.bottom);
                f.writeShort(mobile.velocity);
            }

            for (int i = 0; i < monsterCount; i++) {
                // A monster with no sprite is written as a single zero x, which loadGame reads as
                // absent with nothing following.
                if (monsterSprites[i] == null) {
                    f.writeShort(0);
                } else {
                    f.writeShort(monsterXs[i]);
                    f.writeByte(monsterHealth[i]);
                    f.writeByte(monsterStates[i]);
                    f.writeInt(monsterTimers[i]);
                }
            }

            // in-view monsters
            for (int i = monsterStart; i < objectCount; i++) {
                Walker walker = (Walker) objects[i];
                if (walker.sprite != null) {
                    f.writeByte(walker.alertTimer);
                    f.writeByte(walker.timer);
                    f.writeByte(walker.attackTimer);
                    f.writeByte(walker.solid);
                }
            }

            f.writeByte(shotCount);
            for (int i = 0; i < shotCount; i++) {
                Walker shot = shots[i];
                f.writeShort(shot.left);
                f.writeShort(shot.bottom);
                // Stored as the shotSprites index, 1 or 2, which loadGame uses to pick the sprite
                // back.
                if (shot.sprite == shotSprites[1]) {
                    f.writeByte(1);
                } else {
                    f.writeByte(2);
                }

                f.writeByte(shot.rangeStart);
                f.writeByte(shot.rangeEnd);
                f.writeByte(shot.frame);
                f.writeByte(shot.timer);
            }

            writeRecord("druid_save", lf.toByteArray(), lf.size());

        } catch (Exception e) {

        }

    }

    /**
     * Restores a saved game, or starts a new one when no record exists or reading fails. The level
     * is reloaded first so the arrays hold level defaults, then the saved fields overwrite them in
     * saveGame's order; the room is rebuilt with rebuilding set so in-view walkers restore their
     * saved state rather than starting fresh.
     */
    public final void loadGame() {
        try {
            byte[] data = readRecord("druid_save");

            if (data == null) {
                startGame();
                return;
            }

            ByteArrayInputStream lf = new ByteArrayInputStream(data);
            DataInputStream f = new DataInputStream(lf);

            difficulty = f.read();
            // Difficulty comes first in the record because setDifficulty and loadLevel depend on
            // it.
            setDifficulty();
            loadLevel();
            tickCount = f.readInt();
            startX = f.readShort();
            startY = f.readShort();

            player.left = f.readShort();
            player.right = player.left + 12;
            player.bottom = f.readShort();
            player.top = player.bottom - 25;

            boolean wasStanding = f.readBoolean();
            player.frame = (byte) f.read();
            player.facingLeft = f.readBoolean();
            playerSpeed = f.readByte();
            verticalVelocity = f.readByte();
            ducking = (byte) f.read();

            actionTimer = f.read();
            actionType = f.read();
            shootWeapon = f.read();
            hitCeiling = f.readBoolean();
            player.health = (byte) f.read();
            maxHealthPips = (byte) f.read();
            weaponIndex = f.read();
            ammo[1] = f.readShort();
            ammo[2] = f.readShort();
            killCount = f.readShort();
            progressCount = f.readShort();
            lives = f.read();
            invulnTimer = f.readShort();

            cheatUnlocked = f.readBoolean();

            dying = f.readBoolean();
            deathTimer = f.readShort();
            endState = f.readByte();

            // load level explored 60 bytes
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 6; j++) {
                    MapCanvas.cellDrawn[0 + i][1 + j] = f.readBoolean();
                }
            }

            // load pickups
            for (int i = frontThreshold; i < deadCount; i++) {
                deadTypes[i] = f.readByte();
            }

            // load mobiles variables
            for (int i = 0; i < mobileCount; i++) {
                Entity mobile = mobiles[i];
                mobile.type = f.readByte();

                // Solidity is taken again from the saved type's scene row.
                mobile.solid = (byte) sceneTable[mobile.type][8];
                int width = mobile.right - mobile.left;
                int height = mobile.bottom - mobile.top;

                mobile.left = f.readShort();
                mobile.right = mobile.left + width;
                mobile.bottom = f.readShort();
                mobile.top = mobile.bottom - height;
                mobile.velocity = f.readShort();
            }

            // load monsters variables
            for (int i = 0; i < monsterCount; i++) {
                // A zero x marks an absent monster; any other value brings it back with its saved
                // health, state and timer, using defaultType when loadLevel left it without a
                // sprite.
                short left = f.readShort();
                if (monsterSprites[i] == null) {
                    monsterSprites[i] = defaultType;
                }

                if (left == 0) {
                    monsterSprites[i] = null;
                } else {
                    monsterXs[i] = left;
                    monsterHealth[i] = f.readByte();
                    monsterStates[i] = f.readByte();
                    monsterTimers[i] = f.readInt();
                }
            }
            // Makes the next updateScene call restoreState on each walker instead of resetting
            // timers and catching up movement; updateScene clears it afterwards.
            rebuilding = true;

            // Uses the player's centre as paint does, so paint's first call sees no change of
            // block and does not rebuild again.
            sceneColumn = (player.left + player.right >> 1) / blockWidth;
            sceneRow = player.top / blockHeight;

            // needsReset is still true from loadLevel, so this rebuild does not copy the stale
            // objects back over the restored arrays.
            updateScene();

            // Must follow updateScene, since findPlatform searches the rebuilt objects.
            if (wasStanding) {
                standingOn = findPlatform();
            } else {
                standingOn = null;
            }

            // load in-view monsters
            for (int i = monsterStart; i < objectCount; i++) {
                Walker walker = (Walker) objects[i];
                if (walker.sprite != null) {
                    walker.alertTimer = f.readByte();
                    walker.timer = f.readByte();
                    walker.attackTimer = f.readByte();
                    walker.solid = f.readByte();
                }
            }

            shotCount = f.read();

            // load shots
            for (int i = 0; i < shotCount; i++) {
                Walker shot = shots[i];
                shot.left = f.readShort();
                // Shot boxes are 12 pixels square, as spawnShot makes them.
                shot.right = shot.left + 12;

                shot.bottom = f.readShort();
                shot.top = shot.bottom - 12;
                shot.sprite = shotSprites[f.read()];
                shot.rangeStart = f.readByte();
                shot.rangeEnd = f.readByte();
                shot.frame = f.readByte();
                shot.timer = f.readByte();
            }

            // Enemy projectiles are not saved and are dropped.
            childEffectCount = 0;

            saveEnabled = true;

        } catch (Exception e) {
            // Any read failure, such as a short or malformed record, falls back to a new game.
            startGame();
        } finally {
            closeStore();
        }

    }

    /**
     * Returns the first non-monster object with solidity whose top is level with the player's feet
     * and whose x span overlaps the player's, edges included; returns the player itself when none
     * does.
     */
    public static final Entity findPlatform() {

        for (int i = 0; i < monsterStart; i++) {
            Entity a0 = objects[i];
            if (a0.solid != 0 && a0.top == player.bottom && (a0.left <= player.right) && (player.left <= a0.right)) {
                return a0;
            }
        }
        return (player);
    }

    public final void keyPressed(int keyCode, int gameAction) {

        // Each matching key advances cheatIndex and any other key resets it to 0, so the sequence
        // must be typed with no wrong key between.
        if (keyCode == cheatCode[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == 7) {
                cheatActive = !cheatActive;
                cheatUnlocked = true;
                ouchSound.play();
            }
        } else {
            cheatIndex = 0;
        }

        switch (gameAction) {

            case Canvas.GAME_C:
                canvas.setScreen(canvas.mapScreen);
                return;

            case Canvas.GAME_D:
                // Cycles 0, 1, 2 regardless of ammo; with no ammo for the chosen weapon, fire
                // punches instead.
                weaponIndex = (weaponIndex + 1) % 3;
                weaponHudDirty = true;
                return;

            default:

                break;
        }

        // Reached only for keys not handled above; key code 1002 returns to the menu.
        if (keyCode == 1002) {
            canvas.setScreen(canvas.menuScreen);
        }
    }

    /**
     * Edges are exclusive: boxes that only touch, such as a.right equal to b.left or the player's
     * feet level with a platform's top, do not intersect.
     */
    public static final boolean intersects(Entity a0, Entity a4) {
        return (a0.right > a4.left && a4.right > a0.left && a0.bottom > a4.top && a4.bottom > a0.top);
    }

    /**
     * Edges inclusive: a point on the border counts.
     */
    public static final boolean containsPoint(int x, int y, Entity a0) {
        return (a0.left <= x && x <= a0.right && a0.top <= y && y <= a0.bottom);
    }

    /**
     * True when a0 lies wholly inside a4, borders included.
     */
    public static final boolean contains(Entity a0, Entity a4) {
        return (a4.left <= a0.left && a0.right <= a4.right && a4.top <= a0.top && a0.bottom <= a4.bottom);
    }

    public final boolean isVisible(Walker monster) {
        // Sight uses the monster's alert box: velocity and sightEnd hold the left and right bounds
        // read from monsterSightStarts and monsterSightEnds, and the hotspot height must fall
        // within the player's height.
        return (player.top <= (monster.hotspotY()) && (monster.hotspotY()) <= player.bottom && monster.velocity < player.right && player.left < monster.sightEnd);
    }

    /**
     * Subtracts damage from a living monster and, when health reaches 0 or below, starts its
     * death, clears its solidity and pays its reward. Damage to an already dead monster is
     * ignored, so each kill is paid once.
     */
    public void damageMonster(Walker monster, int count) {
        if (monster.health <= 0) {
            return;
        }
        monster.health = monster.health - count;
        if (monster.health <= 0) {
            if (monster.sprite == spawnerType) {
                // A destroyed spawner switches to scene row 18 instead of playing death frames.
                monster.type = 18;
            } else {
                // The death animation plays deathFrames backwards, counted down by timer in
                // updateMonster.
                monster.timer = (byte) monster.sprite.deathFrames.length;
                if (monster.sprite.deathSound != null) {
                    monster.sprite.deathSound.play();
                }
            }
            monster.solid = 0;

            // Kill reward is the sprite's reward value, so a boss gives 25 and a scorpion 1.
            addProgress(monster.sprite.reward);
        }

    }

    /**
     * Runs one tick for an in-view monster, in this order: a spawner's release logic, a running
     * death animation, a running attack, sight and the start of a new attack, timer countdown,
     * then patrol movement. Each stage that acts returns early, so a monster does only one of
     * attacking, starting an attack or moving per tick.
     */
    public void updateMonster(Walker monster) {
        if (monster.sprite == null) {
            return;
        }

        if (monster.sprite == spawnerType) { // spawner that releases defaultType monsters
            if (monster.health <= 0) {
                return;
            }
            // timer is the spawner's release delay; each release sets it to 75 ticks.
            if (monster.timer > 0) {
                monster.timer--;
                return;
            }
            if (!isVisible(monster)) {
                return;
            }

            // Counts living spawned monsters; at most four may be alive at once.
            int s = 0;
            for (int i = 0; i < 5; i++) {
                if (spawnedMonsters[i].health > 0) {
                    s++;
                }
            }

            if (s >= 4) {
                return;
            }

            // frame is reused as the last slot filled; the search starts just after it and wraps.
            // With last slot 2 and slot 3 alive, slot 4 is used. The loop ends because fewer than
            // four of the five slots are alive.
            int slot = monster.frame;
            do {
                slot = (byte) ((slot + 1) % 5);
            } while (spawnedMonsters[slot].health > 0);

            Walker walker = spawnedMonsters[slot];
            monster.frame = slot;
            walker.sprite = defaultType;
            walker.left = monster.left;
            walker.bottom = monster.bottom;
            walker.health = defaultType.maxHealth;
            walker.frame = 0;

            walker.faceTarget(player);
            monster.timer = 75;
            return;
        }

        if (monster.health <= 0) // death animation
        {
            if (monster.timer > 0) {
                monster.frame = monster.sprite.deathFrames[--monster.timer];
            }
            return;
        }

        monster.lastTick = tickCount; // for save/restore

        boolean hitPlayer = intersects(monster, player);
        if (!hitPlayer) {
            // Solidity goes back to 2 only on ticks the monster does not overlap the player; while
            // overlapping it keeps its current value.
            monster.solid = 2;
        }

        if (monster.attackTimer > 0) {
            // Read backwards, so a scorpion with 8 attack frames and hitFrame 3 strikes on the
            // fifth tick of its attack.
            monster.frame = monster.sprite.attackFrames[--monster.attackTimer];

            // The hit or projectile happens on the attack frame whose index equals hitFrame,
            // counting down.
            if (monster.attackTimer == monster.sprite.hitFrame) {
                if (monster.sprite.projectile != null) {
                    spawnChildEffect(monster);
                    monster.sprite.attackSound.play();
                } else if (containsPoint(monster.hotspotX(), monster.hotspotY(), player)) {
                    damagePlayer(monster.sprite.damage);
                }
            }
            return;
        }

        if (isVisible(monster)) {

            // Seeing the player keeps the monster alert for 40 ticks.
            monster.alertTimer = 40;

            // timer is the delay before another attack may start, set to attackDelay below.
            if (monster.timer == 0) {
                // Turns to face the player; if the player sticks out on both sides the second test
                // wins and it faces right.
                if (player.left < monster.left) {
                    monster.facingLeft = true;
                }
                if (player.right > monster.right) {
                    monster.facingLeft = false;
                }

                if (monster.sprite.projectile != null) {
                    monster.attackTimer = (byte) monster.sprite.attackFrames.length;
                    monster.timer = monster.sprite.attackDelay;
                    return;
                }

                // A melee attack starts only when the hotspot's x lies strictly inside the
                // player's span.
                int hitX = monster.hotspotX();

                if (player.left < hitX && hitX < player.right) {
                    monster.attackTimer = (byte) monster.sprite.attackFrames.length;
                    monster.timer = monster.sprite.attackDelay;
                    return;
                }
            }
        }

        if (monster.alertTimer > 0) {
            monster.alertTimer--;
        }

        if (monster.timer > 0) {
            monster.timer--;
        }

        // Monsters move only on ticks that are multiples of the sprite's movePeriod.
        if (tickCount % monster.sprite.movePeriod != 0) {
            return;
        }

        // An alerted melee monster paces only within its alert box; a ranged one (with
        // projectile) patrols its normal range.
        if (monster.alertTimer != 0 && monster.sprite.projectile == null) {
            if (monster.left < monster.velocity) {
                monster.facingLeft = false;
            }
            if (monster.right > monster.sightEnd) {
                monster.facingLeft = true;
            }
        } else if (monster.left < monster.rangeStart) {
            monster.facingLeft = false;
        } else if (monster.right > monster.rangeEnd) {
            monster.facingLeft = true;
        } else if (monster.alertTimer == 0 && monster.sprite.idleFrame >= 0) {
            monster.frame = monster.sprite.idleFrame; // idle frame
            return;
        }

        boolean blocked = false;

        // Stepping into the player from outside snaps the monster against the player's edge and
        // marks it blocked; a monster that already overlapped the player walks on.
        if (monster.facingLeft) {
            monster.left = monster.left - monster.sprite.step;
            if (intersects(monster, player) && !hitPlayer) {
                blocked = true;
                monster.left = player.right;
            }
            monster.right = monster.left + monster.sprite.width;
        } else {
            monster.right = monster.right + monster.sprite.step;
            if (intersects(monster, player) && !hitPlayer) {
                blocked = true;
                monster.right = player.left;
            }
            monster.left = monster.right - monster.sprite.width;
        }

        // Blocked monsters keep their frame; otherwise the walk frame cycles 0 to frameCount - 1.
        if (!blocked) {
            monster.frame = (byte) ((monster.frame + 1) % monster.sprite.frameCount);
        }
    }

    /**
     * Takes the next free shot walker and gives it a 12-pixel box centred on (x, y). There is no
     * bound check here: callers keep shotCount below 6, as updatePlayer does before starting a
     * shot.
     */
    public void spawnShot(int x, int y, boolean flip, SpriteData sprite) {
        Walker shot = shots[shotCount++];
        shot.sprite = sprite;
        shot.frame = 0;
        shot.timer = 0;
        shot.left = x - 6;
        shot.right = x + 6;
        shot.top = y - 6;
        shot.bottom = y + 6;
        shot.facingLeft = false;
        if (flip) {
            // rangeStart holds horizontal speed for shots, with the sign giving direction;
            // rangeEnd holds the sprite's draw offset.
            shot.rangeStart = -sprite.step;
        } else {
            shot.rangeStart = sprite.step;
        }
        shot.rangeEnd = sprite.offset;
    }

    /**
     * Order in shots is not kept. Callers iterate from the top index down, so the walker swapped
     * into shotIndex has already been updated this tick.
     */
    public final void removeShot(int shotIndex) {
        shotCount--;
        Walker shot = shots[shotCount];
        shots[shotCount] = shots[shotIndex];
        shots[shotIndex] = shot; // swap the removed shot past the last active one
    }

    /**
     * Moves a live shot and tests it against objects, then enemy projectiles, then the view edges.
     * A hit starts an explosion whose frames run down from the end of deathFrames, and the shot is
     * removed when that countdown reaches 0.
     */
    public final void updateShot(int shotIndex, Walker shot) {
        if (shot.timer > 0) {
            shot.timer--;
            shot.frame = shot.sprite.deathFrames[shot.timer];
            if (shot.timer == 0) {
                removeShot(shotIndex);
            }
            return;
        }

        shot.left += shot.rangeStart; // speed
        shot.right += shot.rangeStart;

        for (int i = 0; i < objectCount; i++) {
            Entity a0 = objects[i];
            // Candidates are fully blocking objects and monsters (negative type), except landed
            // blocks of type 17.
            if ((a0.solid >= 2 || a0.type < 0) && a0.type != 17 && intersects(shot, a0)) {

                try {
                    // The cast tells monsters from plain entities: a non-walker throws
                    // ClassCastException and goes to the catch below.
                    if (((Walker) a0).health <= 0) {
                        continue; // shots pass dead monsters
                    }
                    damageMonster((Walker) a0, shot.sprite.damage);
                    shot.sprite.attackSound.play();
                    // The explosion is centred on the monster.
                    shot.left = (a0.left + a0.right >> 1) - 6;
                } catch (Exception e) {
                    // not a monster: shot hits a wall
                    shot.sprite.attackSound.play();
                    // The explosion is placed at the face the shot struck, judged from its
                    // direction of travel.
                    if (shot.rangeStart < 0) {
                        shot.left = a0.right - 6;
                    } else {
                        shot.left = a0.left - 6;
                    }

                }
                shot.timer = (byte) shot.sprite.deathFrames.length;
                return;
            }
        }

        // shots destroy enemy projectiles
        for (int i = childEffectCount - 1; i >= 0; i--) {
            if (intersects(shot, childEffects[i])) {
                removeChildEffect(i);
                shot.timer = (byte) shot.sprite.deathFrames.length;
                return;
            }
        }

        // cull shot
        if (shot.right < cameraX || cameraRight < shot.left) {
            removeShot(shotIndex);
        }

    }

    /**
     * Same swap removal as removeShot; callers iterate downwards.
     */
    public final void removeChildEffect(int effectIndex) {
        childEffectCount--;
        Walker walker = childEffects[childEffectCount];
        childEffects[childEffectCount] = childEffects[effectIndex];
        childEffects[effectIndex] = walker;
    }

    /**
     * Advances an enemy projectile's frame and position, damages the player on contact and removes
     * it, or removes it once it is wholly outside the view.
     */
    public final void updateEffect(int effectIndex, Walker effect) {
        effect.frame = (byte) ((effect.frame + 1) % effect.sprite.frameCount);
        effect.left += effect.rangeStart; // speed
        effect.right += effect.rangeStart;

        if (intersects(effect, player)) {
            damagePlayer(effect.sprite.damage);
            // The projectile is spent: once removed it is not tested again by the cull below.
            removeChildEffect(effectIndex);
            return;
        }

        // cull effect
        if (effect.right < cameraX || cameraRight < effect.left || effect.bottom < cameraY || cameraBottom < effect.top) {
            removeChildEffect(effectIndex);
        }
    }

    /**
     * Launches the shooter's projectile from its hotspot at the sprite's step speed in the
     * direction faced. With six already active the shot is silently dropped.
     */
    public final void spawnChildEffect(Walker shooter) {
        if (childEffectCount >= 6) {
            return;
        }

        Walker child = childEffects[childEffectCount++];
        child.sprite = shooter.sprite.projectile;
        child.frame = 0;
        child.top = shooter.hotspotY() - 6;
        child.bottom = shooter.hotspotY() + 6;
        if (shooter.facingLeft) {
            child.rangeStart = -child.sprite.step;
            // Sprites with a fixed facing are not turned, so facingLeft is left false for them.
            child.facingLeft = !child.sprite.fixedFacing;
        } else {
            child.rangeStart = child.sprite.step;
            child.facingLeft = false;
        }
        child.left = shooter.hotspotX() - 6;
        child.right = child.left + 12;
        child.rangeEnd = child.sprite.offset;
    }

    // falling block: drops while in the player's room until it lands on something
    public void updateFalling(Entity a0) {
        // Only falls while its top-left corner lies in the player's block, so blocks elsewhere
        // stay put until the player arrives.
        if (a0.left / blockWidth == sceneColumn && a0.top / blockHeight == sceneRow) {
            // Speeds up by one pixel per tick up to 6.
            if (a0.velocity < 6) {
                a0.velocity++;
            }
            a0.top += a0.velocity;
            a0.bottom += a0.velocity;
            for (int i = 0; i < monsterStart; i++) {
                Entity a4;
                // On touching any solid object it sits on that object's top as a 15-pixel-high
                // block and becomes type 17, which the player can push.
                if ((a4 = objects[i]) != a0 && a4.solid >= 1 && intersects(a4, a0)) {
                    a0.bottom = a4.top;
                    a0.top = a4.top - 15;
                    a0.type = 17; // landed
                    a0.velocity = 0;
                }
            }
        }
    }

    /**
     * Pushes a type 17 block right, ahead of the player. Returns true when the player must stop:
     * the block's right edge is past rangeEnd, or moving it hit a blocking object and it was
     * snapped back against that object. If no blocking object's top lies under the block
     * afterwards, the block becomes a falling block.
     */
    public boolean adjustLeft(Entity a0) {
        boolean flip = true;
        boolean flx = false;

        if (a0.right > a0.rangeEnd) {
            return (true);
        }

        a0.left = player.right;
        a0.right = a0.left + 15;

        for (int i = 0; i < monsterStart; i++) {
            Entity a4;

            if ((a4 = objects[i]) != a0 && a4.solid >= 2) {
                if (intersects(a0, a4)) {
                    a0.right = a4.left;
                    a0.left = a0.right - 15;
                    flx = true;
                } else if (a4.top == a0.bottom && a4.right > a0.left && a0.right > a4.left) {
                    flip = false;
                }
            }
        }

        if (flip) {
            a0.type = 23; // nothing below: starts falling
        }

        return (flx);
    }

    /**
     * Mirror of adjustLeft for a push to the left, limited by rangeStart; here the support test
     * counts touching edges as overlap.
     */
    public boolean adjustRight(Entity a0) {
        boolean flip = true;
        boolean flx = false;

        if (a0.left < a0.rangeStart) {
            return (true);
        }

        a0.right = player.left;
        a0.left = a0.right - 15;

        for (int i = 0; i < monsterStart; i++) {
            Entity a4;

            if ((a4 = objects[i]) != a0) {
                if (a4 != a0 && a4.solid >= 2) {
                    if (intersects(a0, a4)) {
                        a0.left = a4.right;
                        a0.right = a0.left + 15;
                        flx = true;
                    } else {
                        if (a4.top == a0.bottom && a4.right >= a0.left && a0.right >= a4.left) {
                            flip = false;
                        }
                    }
                }
            }
        }

        if (flip) {
            a0.type = 23; // nothing below: starts falling
        }

        return (flx);
    }

    /**
     * Ignored while invulnerable or while the cheat is on. Damage that brings health to 0 or below
     * starts the death action; otherwise the hurt sound plays. Health pips are repainted either
     * way.
     */
    public void damagePlayer(int damage) {
        if (invulnTimer > 0) {
            return;
        }

        if (cheatActive) {
            return;
        }

        player.health -= damage;

        if (player.health <= 0) {
            killPlayer();
        } else {
            ouchSound.play();
        }

        hudDirty = true;
    }

    // set up player for death animation
    public final void killPlayer() {
        player.health = 0;
        // The dying action runs only in updatePlayer's grounded branch, so a player killed in the
        // air finishes the animation after landing.
        actionType = 2;
        actionTimer = 5;
        hudDirty = true;
    }

    /**
     * Ends the current life: takes a life, freezes play for 50 ticks, and sets endState to 2 when
     * none remain or 0 to respawn. With 1 life left, lives becomes 0 and the game ends.
     */
    public static final void endGame() {
        player.health = 0;
        deathTimer = 50;
        endState = --lives <= 0 ? 2 : 0;
        dirty = true;
        dieSound.play();
    }

    // falling player meets an object
    public void landOn(Entity obj) {
        if (!intersects(player, obj)) {
            return;
        }

        // Type 0 objects kill on contact.
        if (obj.type == 0) {
            killPlayer();
            return;
        }

        // Counts as landing on top when the feet went at most verticalOffset + 1 past the object's
        // top this tick; with top 100 and an offset of 6, feet at 105 land while feet at 110 do
        // not.
        if (player.bottom - obj.top <= verticalOffset + 1) {
            // Monsters give way: their solidity is cleared and the player keeps falling.
            if (obj.type < 0) {
                obj.solid = 0;
                return;
            }

            player.bottom = obj.top;
            player.top = player.bottom - 25;
            standingOn = obj;
            // A running action keeps its own frames.
            if (actionTimer > 0) {
                return;
            }

            // Falls at speed 4 or more end in a five-tick crouch, action 0 with frame 4.
            if (verticalVelocity < 4) {
                player.frame = 0;
            } else {
                player.frame = 4;
                actionTimer = 5;
                actionType = 0;
            }
            return;
        }

        // Objects of solidity 1 stop only falls onto them; only solidity 2 blocks from the side.
        if (obj.solid < 2) {
            return;
        }

        // Pushed out on the side the player faces.
        if (player.facingLeft) {
            player.left = obj.right;
            player.right = player.left + 12;
        } else {
            player.right = obj.left;
            player.left = player.right - 12;
        }
        playerSpeed = 0;
    }

    // rising player meets an object
    public void bumpCeiling(Entity obj) {
        if (!intersects(player, obj)) {
            return;
        }

        // Counts as hitting the underside when the object's bottom was no more than one pixel
        // below the head's position at the start of the tick.
        if (obj.bottom <= playerTop + 1) {
            player.top = obj.bottom;
            player.bottom = player.top + 25;
            hitCeiling = true;
            // Limits further rise to 6 pixels per tick.
            if (verticalVelocity < -6) {
                verticalVelocity = -6;
            }
            return;
        }

        // Otherwise the object is beside the head; the player is pushed back out unless already
        // past that edge.
        if (player.facingLeft) {
            if (player.left <= obj.left) {
                return;
            }
            player.left = obj.right;
            player.right = player.left + 12;
        } else {
            if (player.right >= obj.right) {
                return;
            }
            player.right = obj.left;
            player.left = player.right - 12;
        }
    }

    /**
     * Handles a solid object while the player walks right. Overlap here includes the feet resting
     * on the object's top, which makes it the support. An object whose right edge is behind the
     * player's is ignored; blocking objects stop the player at their left edge, except lifts (21),
     * which the player steps onto, and pushable blocks (17), which move when adjustLeft allows it.
     */
    public void hitFromLeft(Entity a0) {
        if (a0.right > player.left && player.right > a0.left && a0.bottom > player.top && player.bottom >= a0.top) {

            if (player.bottom == a0.top) {
                standingOn = a0;
                return;
            } else if (a0.right < player.right) {
                return;
            } else if (a0.solid == 2) {
                if (a0.type == 21) {
                    player.bottom = a0.top;
                    player.top = player.bottom - 25;

                    standingOn = a0;
                    return;
                } else if (a0.type == 17 && !adjustLeft(a0)) {
                    return;
                }

                if (player.right > a0.left) {
                    player.right = a0.left;
                    player.left = player.right - 12;
                    hitWall = true;
                }
            }
        }
    }

    /**
     * Mirror of hitFromLeft for walking left, using adjustRight and stopping the player at the
     * object's right edge.
     */
    public void hitFromRight(Entity a0) {
        if (a0.right > player.left && player.right > a0.left && a0.bottom > player.top && player.bottom >= a0.top) {

            if (player.bottom == a0.top) {
                standingOn = a0;
                return;
            } else if (player.left < a0.left) {
                return;
            } else if (a0.solid == 2) {
                if (a0.type == 21) {
                    player.bottom = a0.top;
                    player.top = player.bottom - 25;

                    standingOn = a0;
                    return;
                } else if (a0.type == 17 && !adjustRight(a0)) {
                    return;
                }

                if (player.right > a0.left) {
                    player.left = a0.right;
                    player.right = player.left + 12;
                    hitWall = true;
                }
            }
        }
    }

    /**
     * Changes every object of one type to another, both in the current view and in the dead
     * arrays, so the change lasts after leaving the room; in view, solidity follows the new type.
     */
    private void replaceFrame(int oldframe, int newframe) {
        for (int i = 0; i < sceneObjectCount; i++) {
            Entity a0 = objects[i];
            if (a0.type == oldframe) {
                a0.type = newframe;
                a0.solid = (byte) sceneTable[newframe][8];
            }
        }

        for (int i = 0; i < deadCount; i++) {
            if (deadTypes[i] == oldframe) {
                deadTypes[i] = (byte) newframe;
            }
        }
    }

    /**
     * Runs one tick of player control and physics. When grounded it either advances a timed action
     * or reads the held keys to duck, jump, shoot, punch or walk; when airborne it applies gravity
     * and tests landings or ceilings. After either branch it checks the scene objects the player
     * touches for pickups, hazards, checkpoints and the exit.
     */
    public void updatePlayer() {
        playerTop = player.top;

        if (invulnTimer > 0) {
            invulnTimer--;
        }

        if (fireCooldown > 0) {
            fireCooldown--;
        }

        if (standingOn != null) {
            dying = false;

            // While an action runs no input is read.
            if (actionTimer > 0) {
                actionTimer--;

                switch (actionType) {
                case 0:

                    if (actionTimer == 0) {
                        player.frame = 0;
                    }
                    break;

                case 1: // jump

                    player.frame = jumpFrameSeq[actionTimer];
                    if (actionTimer == 0) {
                        // After the wind-up the jump launches at 2 pixels per tick sideways and
                        // -10 vertically; with gravity this rises 39 pixels over nine ticks before
                        // falling.
                        if (player.facingLeft) {
                            playerSpeed = -2;
                        } else {
                            playerSpeed = 2;
                        }
                        verticalVelocity = -10;
                        standingOn = null;
                        hitCeiling = false;
                    }
                    break;

                case 2:
                    player.frame = deathFrameSeq[actionTimer];
                    if (actionTimer == 0) { // dead
                        endGame();
                    }
                    break;

                case 3: // punch
                    player.frame = punchFrameSeq[actionTimer];
                    // The punch lands on the tick the timer reaches 1, at a point 5 pixels beyond
                    // the facing side and 13 above the feet; only the first living monster
                    // containing that point takes 1 damage.
                    if (actionTimer == 1) {
                        int puffy = player.bottom - 13;
                        int puffx;
                        if (player.facingLeft) {
                            puffx = player.left - 5;
                        } else {
                            puffx = player.right + 5;
                        }

                        for (int i = monsterStart; i < objectCount; i++) {
                            Walker monster;
                            if ((monster = (Walker) objects[i]).health > 0 && containsPoint(puffx, puffy, monster)) {
                                damageMonster(monster, 1);
                                fistSound.play();
                                break;
                            }
                        }

                        // Punching switches back to the fist.
                        if (weaponIndex != 0) {
                            weaponHudDirty = true;
                        }
                        weaponIndex = 0;
                    }
                    break;

                case 4: // shoot

                    player.frame = shootFrameSeq[actionTimer];
                    // The shot appears one tick before the action ends, from the facing edge at
                    // mid-height.
                    if (actionTimer == 1) {
                        if (player.facingLeft) {
                            spawnShot(player.left, (player.top + player.bottom) / 2, true, shotSprites[shootWeapon]);
                        } else {
                            spawnShot(player.right, (player.top + player.bottom) / 2, false, shotSprites[shootWeapon]);
                        }
                        // A weapon left with no ammo gives way to missiles if they have ammo,
                        // otherwise to the fist.
                        if (ammo[weaponIndex] == 0 && weaponIndex != 0) {
                            weaponHudDirty = true;
                            if (ammo[1] != 0) {
                                weaponIndex = 1;
                            } else {
                                weaponIndex = 0;
                            }
                        }
                        fireCooldown = shotCooldownMax;
                    }
                    break;

                default:
                    break;
                }
            } else {

                verticalVelocity = 1;
                if (downHeld) {
                    ducking = 1;
                    player.frame = 4;
                } else {
                    ducking = 0;
                    if (upHeld) {
                        // Jumping from an idle lift launches higher and at once, and turns that
                        // lift into the active type 28 for eight ticks.
                        if (standingOn != null && standingOn.type == 21) { // jump from lift
                            player.frame = 6;
                            if (player.facingLeft) {
                                playerSpeed = -2;
                            } else {
                                playerSpeed = 2;
                            }
                            verticalVelocity = -15;
                            hitCeiling = false;

                            // activate lift
                            if (activeLift != null) { // release previous lift
                                activeLift.type = 21;
                            }
                            activeLift = standingOn;
                            activeLift.type = 28;
                            liftTimer = 8;
                            knockbackTimer = 4;
                            standingOn = null;
                        } else {
                            // An ordinary jump starts with a five-tick wind-up.
                            actionTimer = 5; // jump
                            actionType = 1;
                        }
                    } else {
                        if (fireHeld) {
                            if (ammo[weaponIndex] == 0) { // no ammo: punch
                                actionTimer = 5;
                                actionType = 3;
                            } else if (shotCount < 6 && fireCooldown == 0) {
                                actionTimer = 7; // shoot
                                actionType = 4;
                                shootWeapon = weaponIndex;
                                ammo[weaponIndex]--;
                                weaponHudDirty = true;
                                castSound.play();
                            }
                            // Clearing the flag consumes the press, so fire must be pressed again
                            // for another shot or punch.
                            fireHeld = false;
                        } else {
                            if (leftHeld) {
                                player.facingLeft = true;
                                playerSpeed = Math.min(playerSpeed, -2);
                            }
                            if (rightHeld) {
                                player.facingLeft = false;
                                playerSpeed = Math.max(playerSpeed, 2);
                            }

                            if (leftHeld || rightHeld) {
                                // Support is dropped and found again by the hit tests below; if
                                // none finds it, the player starts to fall.
                                standingOn = null;
                                hitWall = false;
                                player.frame = walkCycle[walkIndex = (walkIndex + 1) & 7];
                                player.left += playerSpeed;
                                player.right = player.left + 12;
                                // Speed starts at 2 in either direction and gains 1 every 15
                                // walking ticks until it reaches 4: 2, then 3 after 15 ticks, then
                                // 4 after 30.
                                if (playerSpeed > -4 && playerSpeed < 4) {
                                    if (++idleTicks >= 15) {
                                        if (player.facingLeft) {
                                            playerSpeed--;
                                        } else {
                                            playerSpeed++;
                                        }
                                        idleTicks = 0;
                                    }
                                }
                                // Moving right tests objects from the left side, otherwise from
                                // the right.
                                if (playerSpeed > 0) {
                                    for (int i = 0; i < objectCount; i++) {
                                        Entity a0 = objects[i];
                                        if (a0.solid >= 1) {
                                            hitFromLeft(a0);
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < objectCount; i++) {
                                        Entity a0 = objects[i];
                                        if (a0.solid >= 1) {
                                            hitFromRight(a0);
                                        }
                                    }
                                }
                                // No support found: the falling frame shows and the speed drops to
                                // at most 1 either way.
                                if (standingOn == null) {
                                    player.frame = 7;
                                    if (playerSpeed > 1) {
                                        playerSpeed = 1;
                                    }
                                    if (playerSpeed < -1) {
                                        playerSpeed = -1;
                                    }
                                } else if (hitWall) {
                                    player.frame = 0;
                                }
                            } else {
                                player.frame = 0;
                                // Standing still also re-finds the support, so a lift moving away
                                // drops the player; platformSpeed picks which side test to use.
                                standingOn = null;
                                playerSpeed = 0;
                                idleTicks = 0;
                                for (int i = 0; i < objectCount; i++) {
                                    Entity a0 = objects[i];
                                    if (a0.solid >= 1) {
                                        if (platformSpeed > 0) {
                                            hitFromLeft(a0);
                                        } else {
                                            hitFromRight(a0);
                                        }
                                    }
                                }
                                if (standingOn == null) {
                                    player.frame = 7;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            idleTicks = 0;
            // Gravity adds 1 per tick.
            verticalVelocity++;
            verticalOffset = verticalVelocity;
            if (verticalOffset > 6) {
                verticalOffset = 6;
            }
            // After striking a ceiling the player stays level while rising; with no sideways speed
            // the rise stops at once.
            if (hitCeiling && verticalVelocity < 0) {
                verticalOffset = 0;

                if (playerSpeed == 0) {
                    verticalVelocity = 0;
                }
            }
            if (verticalOffset < -6) {
                verticalOffset = -6;
            }

            // After a lift jump the player rises straight for four ticks before moving sideways.
            if (knockbackTimer > 0) {
                knockbackTimer--;
            } else {
                player.left += playerSpeed;
            }

            player.top += verticalOffset;
            player.right = player.left + 12;
            player.bottom = player.top + 25;

            player.frame = (verticalVelocity > 0 ? (byte) 7 : (byte) 6);

            // Falling tests landings and traps; rising tests ceilings against fully blocking
            // objects only.
            if (verticalVelocity > 0) {
                // check objects for landing
                for (int i = 0; i < objectCount; i++) {
                    Entity a0 = objects[i];
                    if (a0.solid < 1) {
                        // Type 16 traps are not solid and kill on contact during a fall.
                        if (a0.type == 16 && intersects(player, a0)) {
                            killPlayer(); // traps
                        }
                    } else {
                        landOn(a0);
                    }
                }
            } else { // check objects for hitting ceiling
                for (int i = 0; i < objectCount; i++) {
                    Entity a0 = objects[i];
                    if (a0.solid == 2) {
                        bumpCeiling(a0);
                    }
                }
            }

        }

        // check scene objects for pickups and hazards
        for (int i = 0; i < sceneObjectCount; i++) {
            Entity a0 = objects[i];
            if (intersects(a0, player)) {
                switch (a0.type) {

                case 1: // extra life
                    lives++;
                    a0.type = 9;
                    dirty = true;
                    bonusSound.play();
                    break;

                case 5:
                    addProgress(15);
                    a0.type = 9;
                    bonusSound.play();
                    break;

                case 6: // missiles
                    a0.type = 9;
                    ammo[1] += 10;
                    weaponHudDirty = true;
                    bonusSound.play();
                    break;

                case 7: // fireballs
                    a0.type = 9;
                    ammo[2] += 5;
                    weaponHudDirty = true;
                    bonusSound.play();
                    break;
                // Type 15 also removes every object of types 20 and 8, in this room and in the
                // level data.
                case 15:
                    a0.type = 9;
                    replaceFrame(20, 9);
                    replaceFrame(8, 9);
                    bonusSound.play();
                    break;

                case 24:
                    // The hazard ends the life once the player's top is below its top; the dying
                    // flag also makes a change of room end it.
                    dying = true;
                    if (player.top > a0.top) {
                        endGame();
                    }
                    break;

                case 25:
                    // Type 25 kills only a living player, so it does not restart the death action
                    // each tick.
                    if (player.health > 0) {
                        killPlayer();
                    }
                    break;

                case 26: // exit
                    // The level is won once the 50-tick freeze ends.
                    deathTimer = 50;
                    endState = 1;
                    winSound.play();
                    break;

                case 27: // checkpoint
                    // Any checkpoint used before (22) becomes active again (27), the game is
                    // saved, and the respawn point moves 5 pixels left of this checkpoint on its
                    // bottom edge; this one then shows as used.
                    replaceFrame(22, 27);
                    saveGame();
                    bonusSound.play();
                    startX = a0.left - 5;
                    startY = a0.bottom;
                    a0.type = 22;
                    break;

                // Type 29 removes every object of types 31 and 30.
                case 29:
                    a0.type = 9;

                    replaceFrame(31, 9);
                    replaceFrame(30, 9);
                    bonusSound.play();
                    break;

                default:

                    // These items need the player ducking with the item's box wholly inside the
                    // player's.
                    if (ducking != 0 && contains(a0, player)) // pick up
                    {
                        switch (a0.type) {

                        case 2:
                        case 10:
                            if (player.health < maxHealthPips) {
                                player.health++;
                            }

                            a0.type = 9;
                            hudDirty = true;
                            bonusSound.play();
                            break;

                        case 3: // invulnerability
                            // Lasts 102 ticks per health pip, less one: with 5 pips it is 509
                            // ticks, shown as 5 flags that drop one every 102 ticks.
                            invulnTimer = maxHealthPips * 102 - 1;
                            a0.type = 9;
                            hudDirty = true;
                            bonusSound.play();
                            break;

                        case 4: // full health, or an extra life when already full
                            if (player.health == maxHealthPips) {
                                lives++;
                                dirty = true;
                            } else {
                                player.health = maxHealthPips;
                            }
                            a0.type = 9;
                            hudDirty = true;
                            bonusSound.play();
                            break;

                        default:
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Draws one animation frame from a monster sheet: the frame index picks a column span from
     * frameX, the mirrored frames are used when facing left, and the clip limits drawing to that
     * span and the sprite's height.
     */
    public final void drawMonster(Graphics g, Walker monster) {
        SpriteData data = monster.sprite;
        int index = monster.frame;

        // Sprites with a fixed facing are always drawn from the mirrored half of the sheet.
        if (monster.facingLeft || data.fixedFacing) {
            index = data.frameDeltas.length - 1 - index;
        }

        int y = monster.top - cameraYOffset;
        int width = data.frameX[index + 1] - data.frameX[index];

        int left = monster.left - cameraX - data.frameDeltas[index];

        g.setClip(left, y, width, data.height);
        // The whole sheet is drawn shifted so the frame's column falls at left; the clip hides the
        // rest.
        g.drawImage(data.sheetImage, left - data.frameX[index], y, 0);
    }

    /**
     * Same frame selection as drawMonster for projectiles, lifted by rangeEnd, the sprite's draw
     * offset, and using the full image height.
     */
    public final void drawShot(Graphics g, Walker walker) {
        SpriteData data = walker.sprite;
        Image image = data.sheetImage;
        int shift = walker.frame;
        if (walker.facingLeft) {
            shift = data.frameDeltas.length - 1 - shift;
        }

        drawImageClipped(g, image, walker.left - cameraX - data.frameDeltas[shift], walker.top - cameraYOffset - walker.rangeEnd,
                data.frameX[shift], 0, data.frameX[shift + 1] - data.frameX[shift], image.getHeight());
    }

    /**
     * Draws an object straight to the screen from its sceneTable row; the clip never starts above
     * row 19 so nothing covers the HUD. A sprite at screen y 10 with height 20 is clipped to rows
     * 19 to 29.
     */
    public final void drawSprite(Graphics g, Entity obj) {
        short[] params = sceneTable[obj.type];
        int x = obj.left - params[5] - cameraX;
        int y = obj.top - params[6] - cameraYOffset;
        int top = Math.max(y, 19);
        int bottom = y + params[4];

        g.setClip(x, top, params[3], bottom - top);
        g.drawImage(sceneImages[params[0]], x - params[1], y - params[2], 0);
    }

    /**
     * Paints a background-layer object into screenBuffer, which starts at the view's top, so
     * cameraY is used rather than cameraYOffset. Entry 7 of the scene row selects single images,
     * horizontal or vertical tiling, or images cut to the object's height.
     */
    public static final void drawObject(Entity obj) {
        short[] params = sceneTable[obj.type];
        Image image = sceneImages[params[0]];

        switch (params[7]) {

        case 0:
            int x = obj.left - params[5] - cameraX;
            int y = obj.top - params[6] - cameraY;
            drawImageClipped(screenGraphics, image, x, y, params[1], params[2], params[3], params[4]);
            break;

        case 8: // end caps, then continues as horizontal tile
            x = obj.left - cameraX;
            y = obj.top - params[6] - cameraY;
            drawImageClipped(screenGraphics, image, x - params[5], y, params[1], params[2], params[5], params[4]);
            // Right cap: velocity is the cap's width, and rangeEnd skips the tiled part of the
            // source.
            drawImageClipped(screenGraphics, image, obj.right - cameraX, y, params[1] + params[5] + obj.rangeEnd, params[2], obj.velocity, params[4]);

        case 1: // horizontal tile
            x = obj.left - cameraX;
            // Off the left edge the start moves to the first visible tile position, keeping the
            // tile pattern aligned; Java's remainder keeps it negative, so -37 with 16-pixel tiles
            // gives -5.
            if (x < 0) {
                if (obj.right <= cameraX) {
                    break;
                }
                x = x % obj.rangeEnd;
            }
            y = obj.top - params[6] - cameraY;
            // Whole tiles first: a 50-pixel object with 16-pixel tiles gets tiles at 0, 16 and 32,
            // then a 2-pixel piece at 48.
            while (x <= obj.right - cameraX - obj.rangeEnd) {
                drawImageClipped(screenGraphics, image, x, y, params[1] + params[5], params[2], obj.rangeEnd, params[4]);
                x += obj.rangeEnd;
                if (x >= cameraRight) {
                    break;
                }
            }

            if (x < cameraRight) {

                if (obj.rangeStart != 0) { // remaining partial tile
                    drawImageClipped(screenGraphics, image, x, y, params[1] + params[5], params[2], obj.rangeStart, params[4]);
                }
            }
            break;

        case 2: // vertical tile
            // Height is split into whole tiles of the row's height plus a remainder stored in
            // rangeStart.
            int nTile = (obj.bottom - obj.top) / params[4];
            obj.rangeStart = (obj.bottom - obj.top) % params[4]; // height of bottom partial tile

            x = obj.left - cameraX;
            y = obj.top - params[6] - cameraY;
            for (int tile = 0; tile < nTile; tile++) {
                drawImageClipped(screenGraphics, image, x, y, params[1], params[2], params[3], params[4]);
                y += params[4];
                if (y >= cameraBottom) {
                    break;
                }
            }

            if (y < cameraBottom) {
                if (obj.rangeStart != 0) { // remaining partial tile
                    drawImageClipped(screenGraphics, image, x, y, params[1], params[2], params[3], obj.rangeStart);
                }
            }
            break;

        // Mode 6 draws one image cut to the object's height plus the row's y offset, taken from
        // the top of the source.
        case 6:
            x = obj.left - params[5] - cameraX;
            y = obj.top - params[6] - cameraY;
            drawImageClipped(screenGraphics, image, x, y, params[1], params[2], params[3], obj.bottom - obj.top + params[6]);
            break;

        // Mode 7 takes the bottom part of the source instead, so the image is cut from above;
        // rangeEnd stores the drawn height.
        case 7:
            obj.rangeEnd = obj.bottom - obj.top + params[6];
            x = obj.left - params[5] - cameraX;
            y = obj.top - cameraY;
            drawImageClipped(screenGraphics, image, x, y, params[1], params[2] + params[4] - obj.rangeEnd, params[3], obj.rangeEnd);
            break;

        default:

            break;
        }
    }

    /**
     * Sums digit widths from panel.png; 0 still counts one digit, and 10 measures 4 + 5 = 9
     * pixels.
     */
    public final int measureNumber(int value) {
        int width = 0;
        do {
            int digit = value % 10;
            width += digitWidths[digit];
            value /= 10;
        } while (value != 0);
        return (width);
    }

    /**
     * Draws right to left from the end position: when centred, x is the middle of the number,
     * otherwise its left edge. For 10 centred at 47 the end is 51, 0 is drawn at 46 and 1 at 42.
     */
    public final void drawNumber(Graphics g, int x, int y, int number, boolean centered) {
        int offset = measureNumber(number);
        if (centered) {
            x = x + offset / 2;
        } else {
            x = x + offset;
        }

        do {
            int digit = number % 10;
            x -= digitWidths[digit];
            drawImageClipped(g, hudImage, x, y, digitSourceX[digit], digitSourceY[digit], digitWidths[digit], 8);
            number /= 10;
        } while (number != 0);
    }

    /**
     * Animates a scene type by replacing its row with one of sheet's rows, changing every frameSet
     * ticks: with frameSet 3 and four rows, each row shows for 3 ticks in a 12-tick cycle.
     */
    public final void setFrames(int id, int frameSet, short[][] sheet) {
        sceneTable[id] = sheet[tickCount / frameSet % sheet.length];
    }

    /**
     * Copies in-view state back to the level arrays: types of front scene objects by their dead
     * index, and each monster walker's health, sprite, x, frame with facing, and last tick.
     * Mobiles need no copy because objects holds the mobiles entries themselves.
     */
    public static final void syncObjects() {
        for (int i = sceneStart; i < sceneObjectCount; i++) {
            deadTypes[objects[i].index] = (byte) objects[i].type;
        }

        for (int i = monsterStart; i < objectCount; i++) {
            Walker walker = (Walker) objects[i];
            int id = walker.index;

            monsterHealth[id] = (byte) walker.health;
            monsterSprites[id] = walker.sprite;
            monsterXs[id] = (short) walker.left;

            if (walker.facingLeft) {
                // Left-facing states add 100, which updateScene splits again.
                monsterStates[id] = (byte) (100 + walker.frame);
            } else {
                monsterStates[id] = (byte) walker.frame;
            }
            monsterTimers[id] = walker.lastTick;
        }
    }

    /**
     * Rebuilds everything for the block in sceneColumn and sceneRow: ends the life if the player
     * left the room while dying, saves the previous room's state, drops projectiles and the active
     * lift, places the camera, fills objects from the dead arrays, the block's mobile list and the
     * monster arrays, then repaints the background.
     */
    public static final void updateScene() {
        if (dying) {
            endGame();
            return;
        }

        childEffectCount = 0;
        shotCount = 0;

        if (!needsReset) {
            syncObjects();
        }

        needsReset = false;
        activeLift = null;

        liftTimer = 0;

        // The view sits at the block's origin plus the centring offsets.
        cameraX = sceneColumn * blockWidth + cameraOffsetX;
        cameraY = sceneRow * blockHeight + cameraOffsetY;

        cameraYOffset = cameraY - 19;

        cameraRight = cameraX + 128;
        cameraBottom = cameraY + screenHeight2;

        // view rect is the block containing the player
        viewRect.left = sceneColumn * blockWidth;
        viewRect.right = viewRect.left + blockWidth;
        viewRect.top = sceneRow * blockHeight;
        viewRect.bottom = viewRect.top + blockHeight;

        MapCanvas.markExplored();

        objectCount = 0;

        int mobileIndex = 0; // next free entry in mobilePool
        for (int i = 0; i < deadCount; i++) {
            if (i == frontThreshold) {
                sceneStart = objectCount;
            }
            // Every dead entry is loaded into the next free pool entity, but the index advances
            // only for those in view, so an out-of-view entry is simply overwritten by the next
            // one.
            Entity obj = mobilePool[mobileIndex];

            obj.type = deadTypes[i];

            obj.left = deadXs[i];
            obj.right = deadRights[i];
            obj.top = deadYs[i];
            obj.bottom = deadBottoms[i];

            if (intersects(viewRect, obj)) {
                mobileIndex++;

                objects[objectCount++] = obj;

                if (obj.type == 28) {
                    obj.type = 21; // load active platforms as inactive.
                }

                short[] params = sceneTable[obj.type];
                obj.solid = (byte) params[8];
                obj.index = i;

                // For tiled modes the Entity range fields are reused as tile metrics: rangeEnd is
                // the tile width and rangeStart the leftover partial tile.
                switch (params[7]) {
                case 1: // horizontal tile
                    obj.rangeEnd = params[3];
                    obj.rangeStart = (obj.right - obj.left) % obj.rangeEnd;
                    break;

                case 8: // horizontal tile with end caps
                    // Tile width is the source width less the caps and 2 pixels, rounded down to a
                    // multiple of 5, and velocity holds the right cap width: a 40-pixel source
                    // with 6-pixel caps gives tiles of 30 and a cap of 4.
                    obj.rangeEnd = params[3] - params[5] - 2;
                    obj.rangeEnd = obj.rangeEnd - (obj.rangeEnd % 5);
                    obj.rangeStart = (obj.right - obj.left) % obj.rangeEnd;
                    obj.velocity = params[3] - params[5] - obj.rangeEnd;
                    break;

                default:
                    break;
                }
            }
        }

        sceneObjectCount = objectCount;

        // mobiles listed for this block, up to the null entry
        Entity mobile;
        // Starts at the block's first index and stops at the null entry.
        for (int i = blockMap[sceneColumn][sceneRow]; (mobile = mobiles[blockMapIndex[i]]) != null; i++) {
            objects[objectCount++] = mobile;
        }

        monsterStart = objectCount;

        int poolIndex = 0;

        for (int i = 0; i < monsterCount; i++) {
            // A monster belongs to this block when its y is within the block and its range start
            // lies in the block's x span.
            if (monsterYs[i] < viewRect.top || monsterYs[i] > viewRect.bottom
                    || monsterRangeStarts[i] < viewRect.left || monsterRangeStarts[i] >= viewRect.right) {
                continue;
            }

            Walker walker;
            objects[objectCount++] = walker = monsterPool[poolIndex++];
            walker.index = i;
            walker.left = monsterXs[i];
            walker.bottom = monsterYs[i];
            walker.rangeStart = monsterRangeStarts[i];
            walker.rangeEnd = monsterRangeEnds[i];
            walker.velocity = monsterSightStarts[i];
            walker.sightEnd = monsterSightEnds[i];
            walker.health = monsterHealth[i];
            walker.lastTick = monsterTimers[i];

            // states of 100 and above mean facing left
            walker.frame = monsterStates[i] % 100;

            walker.sprite = monsterSprites[i];
            walker.facingLeft = monsterStates[i] >= 100;
            // Negative type marks a monster for shot and landing tests; spawners get scene rows 19
            // or 18 instead so drawSprite can draw them.
            walker.type = -1;

            if (walker.sprite == null) {
                walker.solid = 0; // not a solid object
            } else {

                if (walker.sprite == spawnerType) {
                    if (walker.health > 0) {
                        walker.type = 19;
                    } else {
                        walker.type = 18;
                    }

                    for (int slot = 0; slot < 5; slot++) {
                        // Takes the five pool walkers just before this spawner as its spawn
                        // slots. This assumes the spawner comes at least five entries into the
                        // room's monsters, otherwise the index is negative.
                        spawnedMonsters[slot] = monsterPool[poolIndex - 2 - slot];
                    }
                }

                if (rebuilding) {
                    walker.restoreState();
                } else {

                    if (walker.health > 0) {
                        walker.alertTimer = 0;
                        walker.timer = 12;

                        if (walker.sprite.idleFrame > 0) {
                            walker.frame = walker.sprite.idleFrame;
                        } else {
                            walker.frame = 0;
                        }

                        // A monster with step 0 never walks, so it only turns to the player.
                        if (walker.sprite.step == 0) {
                            // monsters that never move
                            walker.faceTarget(player);
                            continue;
                        }

                        // catch up on the walking done while the room was not in view
                        int elapsed = tickCount - walker.lastTick;

                        if (walker.left < walker.rangeStart - 5) {
                            int shift = Math.min(elapsed,
                                    (walker.rangeStart - walker.left) * walker.sprite.movePeriod / walker.sprite.step);

                            walker.left += shift * walker.sprite.step / walker.sprite.movePeriod;
                        } else if (walker.left > walker.rangeEnd - walker.sprite.width) {
                            int shift = Math.min(elapsed,
                                    (walker.left - walker.rangeEnd + walker.sprite.width) * walker.sprite.movePeriod
                                            / walker.sprite.step);

                            walker.left -= shift * walker.sprite.step / walker.sprite.movePeriod;
                        }
                    } else if (walker.sprite.respawns && tickCount - walker.lastTick > 600) { // respawn after 600 ticks
                        if (walker.left < walker.rangeStart) {
                            walker.left = walker.rangeStart;
                        }
                        if (walker.left > walker.rangeEnd) {
                            walker.left = walker.rangeEnd;
                        }
                        walker.health = walker.sprite.maxHealth;
                        walker.frame = 0;
                    }

                    // Both fresh and revived monsters turn towards the player on entering.
                    walker.faceTarget(player);

                }
            }

        }

        rebuilding = false;

        renderBackground();
    }

    /**
     * Repaints screenBuffer: the backdrop image, the scenery and the background-layer objects;
     * setting dirty makes paint redraw the whole HUD.
     */
    public static final void renderBackground() {
        drawImageClipped(screenGraphics, fonImage, 0, 0, 0, 0, 128, screenHeight2);
        for (int ii = 0; ii < sceneryCount; ii++) {
            if (sceneryXs[ii] >= cameraX || sceneryXs[ii] <= cameraRight || sceneryYs[ii] >= cameraY
                    || sceneryYs[ii] <= cameraBottom) {
                short[] params = sceneTable[sceneryTypes[ii]];
                drawImageClipped(screenGraphics, sceneImages[params[0]], sceneryXs[ii] - cameraX, sceneryYs[ii] - cameraY, params[1],
                        params[2], params[3], params[4]);
            }
        }

        for (int i = 0; i < sceneStart; i++) {
            drawObject(objects[i]);
        }

        dirty = true;
    }

    /**
     * Runs one frame: rebuilds the room when the player's block changes, advances the game one
     * tick unless the death or exit freeze is counting down, then draws the buffered background,
     * mobiles, lift effect, player, front objects, monsters with health bars, projectiles and the
     * HUD parts flagged for repaint.
     */
    public void paint(Graphics g) {
        prevSceneColumn = sceneColumn;
        prevSceneRow = sceneRow;
        // The block is taken from the player's horizontal centre and top edge.
        sceneColumn = (player.left + player.right >> 1) / blockWidth;
        sceneRow = player.top / blockHeight;

        if (sceneColumn != prevSceneColumn || sceneRow != prevSceneRow) { // change of room
            updateScene();
        }

        if (deathTimer == 0) {
            tickCount++;

            for (int i = sceneObjectCount; i < monsterStart; i++) {
                Entity obj = objects[i];

                switch (obj.type) {
                case 11:
                case 12: // horizontal lift
                    obj.left += obj.velocity;
                    obj.right += obj.velocity;
                    // A player standing on a horizontal lift is carried, and its speed is kept in
                    // platformSpeed.
                    if (standingOn == obj) { // if on lift, move with it
                        player.left += obj.velocity;
                        player.right += obj.velocity;
                        platformSpeed = obj.velocity;
                    }
                    // Lifts reverse at their range ends, moving 1 pixel per tick.
                    if (obj.left <= obj.rangeStart) {
                        obj.velocity = 1;
                    }
                    if (obj.right >= obj.rangeEnd) {
                        obj.velocity = -1;
                    }
                    break;

                case 13: // vertical lift
                case 14:
                    obj.top += obj.velocity;
                    obj.bottom += obj.velocity;
                    if (standingOn == obj) { // if on lift, move with it
                        player.top += obj.velocity;
                        player.bottom += obj.velocity;
                    } else if (obj.velocity > 0 && intersects(player, obj)) { // going down, collides with player
                        if (standingOn != null || findPlatform() != player) {
                            obj.velocity = -1;
                            obj.top--;
                            obj.bottom--;
                        }
                    }
                    if (obj.top <= obj.rangeStart) {
                        obj.velocity = 1;
                    }
                    if (obj.bottom >= obj.rangeEnd) {
                        obj.velocity = -1;
                    }
                    break;
                case 23:
                    updateFalling(obj);
                    break;

                default:
                    break;
                }

            }

            // Downward loops let the swap removals happen during the loop.
            for (int i = shotCount - 1; i >= 0; i--) {
                updateShot(i, shots[i]);
            }

            for (int i = childEffectCount - 1; i >= 0; i--) {
                updateEffect(i, childEffects[i]);
            }

            for (int i = monsterStart; i < objectCount; i++) {
                updateMonster((Walker) objects[i]);
            }

            // When the lift-jump countdown ends the lift goes back to idle type 21.
            if (liftTimer > 0 && --liftTimer == 0) {
                activeLift.type = 21;
            }

            // The player moves last, after monsters and projectiles for this tick.
            updatePlayer();
        } else {
            deathTimer--;
            if (deathTimer == 0) {
                switch (endState) {

                // Respawn at the last checkpoint and save at once.
                case 0:
                    resetPlayer();
                    saveGame(); // save on respawn
                    break;

                default:
                    // Win or game over: the save is removed and the hall of fame opens on this
                    // difficulty's page, with automatic entry only when the cheat was never
                    // entered.
                    saveEnabled = false;
                    deleteRecord("druid_save");
                    HighScoreScreen.hofPage = difficulty;
                    HighScoreScreen.autoEntryPending = !cheatUnlocked;
                    canvas.setScreen(canvas.hallOfFameScreen);
                    return;

                }
            }
        }

        // Animated items; the second argument is ticks per frame.
        setFrames(5, 3, bonusFrames);
        setFrames(27, 8, checkpointFrames);
        setFrames(22, 2, checkpointFrames);
        setFrames(6, 3, missileFrames);
        setFrames(7, 3, fireballFrames);
        setFrames(1, 3, extraLifeFrames);

        // bobbing offset for floating items
        short x = (short) ((tickCount / 3) % 8);
        // Folds 0..7 into 0..4 and back, then shifts to -2..2; at tick 18 the phase is 6, folded
        // to 2, giving 0.
        if (x > 4) {
            x = (short) (8 - x);
        }

        x = (short) (x - 2);

        sceneTable[20][6] = x;
        sceneTable[31][6] = x;
        sceneTable[8][6] = x;
        sceneTable[30][6] = x;

        // The background buffer goes below the 19-pixel HUD.
        drawImageClipped(g, screenBuffer, 0, 19, 0, 0, 128, screenHeight2);

        for (int i = sceneObjectCount; i < monsterStart; i++) {
            drawSprite(g, objects[i]);
        }

        if (liftTimer > 0) {
            int liftX = activeLift.left - cameraX;
            int liftY = activeLift.bottom - cameraYOffset;
            // Over liftTimer 7 to 3 this gives frames 0, 1, 2, 1, 0; other values are negative and
            // draw nothing.
            int shift = 2 - Math.abs((liftTimer) - 5);
            if (shift >= 0) {
                drawImageClipped(g, batytImage, liftX, liftY - 13, shift * 21, 0, 21, 13);
            }

            short[] en = sceneTable[21];
            // The lift is drawn raised by 5 pixels per step of a rise and fall: 0 at timer 8, up
            // to 20 at timer 4, back to 5 at timer 1.
            drawImageClipped(g, sceneImages[en[0]], liftX, activeLift.top - en[6] - cameraYOffset
                    - (liftTimer > 4 ? 8 - liftTimer : liftTimer) * 5, en[1], en[2], en[3], en[4]);
        }

        // player
        int clipTop = player.top - cameraYOffset;
        int imageY = clipTop;
        int playerBottom = clipTop + 25;
        // The head is clipped so it never covers the HUD.
        if (clipTop < 19) {
            clipTop = 19;
        }

        int frame = player.frame;
        if (player.facingLeft) {
            // Left-facing frames are stored mirrored at the end of the sheet, so frame f becomes
            // length-1-f. frameDeltasX holds the per-frame x offset, and frameOffsetsX holds one
            // more entry than it so that frame+1 is in range.
            frame = frameDeltasX.length - 1 - frame;
        }

        int width = frameOffsetsX[frame + 1] - frameOffsetsX[frame];
        int playerX = player.left - cameraX - frameDeltasX[frame];

        g.setClip(playerX, clipTop, width, playerBottom - clipTop);
        g.drawImage(playerImage, playerX - frameOffsetsX[frame], imageY, 0);

        for (int i = sceneStart; i < sceneObjectCount; i++) {
            drawSprite(g, objects[i]);
        }

        for (int i = monsterStart; i < objectCount; i++) {
            Walker walker = (Walker) objects[i];
            if (walker.sprite == null) {
                continue;
            }

            if (walker.sprite != spawnerType) {
                drawMonster(g, walker);
            } else {
                drawSprite(g, walker);
            }
            if (walker.health > 0) { // health bar
                g.setClip(0, 0, 128, screenHeight);
                g.setColor(0);
                // The green part of the bar is in proportion to health over maxHealth across the
                // sprite's width. For example, width 12 with 3 of 5 health gives 7 px.
                // A maxHealth of 0 would divide by zero.
                int hy = walker.sprite.width * walker.health / walker.sprite.maxHealth + walker.left - cameraX;
                int py = walker.top - cameraYOffset;

                g.drawLine(hy, py, walker.right - cameraX, py);

                g.setColor(0x00FF00);
                g.drawLine(walker.left - cameraX, py, hy, py);
            }
        }

        // draw active projectiles
        for (int i = 0; i < shotCount; i++) {
            drawShot(g, shots[i]);
        }

        // draw enemy projectiles
        for (int i = 0; i < childEffectCount; i++) {
            drawShot(g, childEffects[i]);
        }

        // A full HUD repaint draws the panel and marks every part for redraw; lives show as one
        // digit, capped at 9.
        if (dirty) {
            drawImageClipped(g, hudImage, 0, 0, 0, 0, 128, 19);

            hudDirty = true;
            killHudDirty = true;
            weaponHudDirty = true;

            drawNumber(g, 79, 4, Math.min(lives, 9), true);
        }

        // flash health pips if invulnerable
        if (invulnTimer % 102 == 1) {
            hudDirty = true;
        }

        if (hudDirty) { // repaint health
            // While invulnerable, flag pips replace health pips, one per started 102 ticks.
            if (invulnTimer > 0) {
                int hx = 1;
                int flags = invulnTimer / 102 + 1;
                for (int i = 0; i < flags; i++) {
                    drawImageClipped(g, hudImage, hx, 2, 133, 2, 3, 14);
                    hx += 4;
                }
                for (int i = flags; i < maxHealthPips; i++) {
                    drawImageClipped(g, hudImage, 1 + i * 4, 2, 136, 2, 3, 14);
                }
            } else {
                int hx = 1;
                // Pips are 3 pixels wide every 4 pixels from x 1, filled up to health and empty up
                // to maxHealthPips.
                for (int i = 0; i < player.health; i++) {
                    drawImageClipped(g, hudImage, hx, 2, 130, 2, 3, 14);
                    hx += 4;
                }
                for (int i = player.health; i < maxHealthPips; i++) {
                    drawImageClipped(g, hudImage, 1 + i * 4, 2, 136, 2, 3, 14);
                }
            }
            hudDirty = false;
        }

        if (killHudDirty) { // repaint kill count
            // Erases the kill area with the panel's own pixels before drawing the new number.
            drawImageClipped(g, hudImage, 36, 1, 36, 1, 22, 15);
            drawNumber(g, 47, 5, killCount, true);
            killHudDirty = false;
        }

        if (weaponHudDirty) { // repaint weapon
            drawImageClipped(g, hudImage, 85, 1, 85, 1, 43, 15);
            drawImageClipped(g, hudImage, weaponIconX[weaponIndex], 0, weaponIconSourceX[weaponIndex], 0, weaponIconWidth[weaponIndex], 15);
            // ammo
            if (weaponIndex != 0) {
                // Ammo above 99 shows as 99; the fist shows no count.
                drawNumber(g, 94, 5, Math.min(ammo[weaponIndex], 99), true);
            }
            weaponHudDirty = false;
        }

        // The end message shows during the 50-tick freeze: string 50 when out of lives, 49 for the
        // exit.
        if (deathTimer > 0 && endState != 0) { // end-of-game message
            g.setClip(0, 0, 128, screenHeight);
            g.setColor(0x444400);
            g.fillRect(20, 77, 88, 20);
            g.setColor(0xCCFFFF);
            MenuScreen2.drawCenteredText(g, strings[endState == 2 ? 50 : 49], 80);
        }
    }

    public void onShow() {
        super.onShow();
        // Drops any partly typed cheat sequence when the screen is shown.
        cheatIndex = 0;
    }

    public void onEnter(BaseScreen returnScreen) {
        setSoftKeys(helpCommand, okCommand);
        // Centres the view vertically in a block, as cameraOffsetX does horizontally; updateScene
        // reads it on the next rebuild.
        cameraOffsetY = (blockHeight - screenHeight2) >> 1;
    }
}
