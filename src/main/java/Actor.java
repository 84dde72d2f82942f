/*
 * Models every object on a level map: scenery, animated props, the player, non-player characters,
 * trigger areas, plain rectangles and zones, each built from one integer row of level data. While
 * actors are constructed, shared static arrays record which sprite sheets and which palette bits
 * the level needs; loadSheet and loadSheetIfFlagged later turn those records into SpriteFont
 * sheets, and releaseSheets drops them. Each tick update() runs per-kind logic: the player moves
 * through moveStep, readInput and canMoveTo, characters advance their scripted state in
 * updateState, and triggers test the player's position in checkTouched and fire through interact.
 * draw() renders with the prepared sheets and also advances each actor's animation counters, so
 * animation speed follows draw calls. The player's movement mode, touch target and engagement are
 * static and assume a single player actor.
 */
import javax.microedition.lcdui.Graphics;

final class Actor {

	/**
	 * Turns the sprite number found in a level row (row[6] for kinds 1 and 2) into a slot of
	 * sheets. The mapped values all fall below 58, the range of plain sheets that updateSweep
	 * walks.
	 */
	public static int[] spriteIndexMap = new int[] {
			-1, 0, 16, 41, -1, 18, 13, 42,
			20, 19, 14, 1, -1, 2, 3, 4, 50,
			30, 48, -1, 39, 31, 49, 32, 33,
			-1, 21, 22, 24, 17, 34, 15, 23,
			5, 6, 35, 25, 7, 26, 8, 27, 9,
			-1, 52, 53, -1, 54, 55, 56, 57,
			46, 43, 44, 45, -1, 28, 36, 37,
			40, 38, 47, 10, 11, 12, 29
	};
	/**
	 * World coordinates; the screen pixel is always derived as (worldX + scrollX - offsetX) >> 4,
	 * and the same formula appears in drawing, hint placement and the off-screen test.
	 */
	int worldX;
	int worldY;
	/**
	 * Last position accepted for this actor; the player is put back here whenever a push or slide
	 * leaves it on a blocked point.
	 */
	int lastX;
	int lastY;
	int offsetX;
	int offsetY;
	/**
	 * Per-slot tables of 206 entries created by allocateArrays. sheetLoaded means a slot is needed
	 * by the level (set by constructors and markFrameBits, and rewritten by updateSweep);
	 * sheetReady means loadSheetIfFlagged has built it.
	 */
	static SpriteFont[] sheets = null;
	static boolean[] sheetLoaded = null;
	static boolean[] sheetReady = null;
	/**
	 * Three words together form a 96-bit palette set per slot: palette n sets bit n of maskLow for
	 * n below 32, bit n-32 of maskMid below 64, and bit n-64 of maskHigh otherwise.
	 */
	static int[] maskLow = null;
	static int[] maskMid = null;
	static int[] maskHigh = null;
	/**
	 * Set for plain slots referenced by a kind 1 or 2 row whose row[11] equals 1; such slots are
	 * built with createFrameSprite and are the only ones updateSweep re-blends.
	 */
	static boolean[] sheetUsed = null;
	int sheetIndex;
	/**
	 * Main animation cursor read and advanced by drawFrame: animation selects a sequence, frame
	 * the step within it, frameTick the ticks spent on that step.
	 */
	int animation;
	int frame;
	int frameTick;
	/**
	 * Second, independent animation cursor used only by drawAt and drawAltFrame, so an extra
	 * picture can be drawn without disturbing the main animation.
	 */
	int altAnimation;
	int altFrame;
	int altTick;
	/**
	 * Bits 0 and 1 mirror the drawing of kinds 1, 2 and 7 horizontally and vertically. For
	 * triggers, bit 0x1000 arms the area, 0x4000 latches once it has fired, and 0x2000 makes
	 * interact clear 0x1000 so the area stops responding after one use.
	 */
	int flags;
	/**
	 * dirX 0 faces increasing x and 1 decreasing x; dirY 1 faces increasing y and 0 decreasing y.
	 * Both index the sign tables below and pick walk and idle animations as base + dirY.
	 */
	int dirY;
	int dirX;
	boolean looping;
	boolean hidden;
	boolean paused;
	boolean interactive;
	boolean interactable;
	boolean disabled;
	int drawOffsetX;
	int drawOffsetY;
	/**
	 * Rectangle as {x1, y1, x2, y2} in world units, tested inclusively by inRect. For the player
	 * it is scratch space that canMoveTo rewrites with each visible character's blocking box, and
	 * moveStep reads it afterwards to choose a sidestep.
	 */
	int[] bounds;
	/**
	 * While positive, update only counts it down and draw shows nothing, so the actor appears
	 * after that many ticks.
	 */
	byte delay;
	byte group;
	int kind;
	int size;
	int linkId;
	/**
	 * Meaning depends on kind: triggers keep the row fields from row[5] on; characters keep a
	 * 36-entry state block; the player keeps 11 appearance bytes; props keep a value modulo 1000
	 * in [0] and a palette number in [1].
	 */
	int[] params;
	/**
	 * Waypoints as consecutive x, y pairs in world units; pathIndex counts pairs already reached,
	 * so the walk ends when it equals path.length / 2.
	 */
	int[] path;
	int pathIndex;
	short id;
	/**
	 * Kind 7 helper that kind 4 characters use to draw an animation 63 pixels above their origin.
	 */
	Actor overlay;
	/**
	 * Battle and engagement state shared by all actors: player is set by the kind 3 constructor,
	 * target is the character the player engaged through the action key.
	 */
	public static boolean inBattle = false;
	public static Actor player;
	public static Actor target;
	public static boolean engaged = false;
	/**
	 * Rectangles from kind 6 rows in load order; rectCount is both the number stored and the next
	 * free slot of the 32 available.
	 */
	static int rectCount = 0;
	static int[] rectIds = new int[32];
	static int[] rectX1 = new int[32];
	static int[] rectY1 = new int[32];
	static int[] rectX2 = new int[32];
	static int[] rectY2 = new int[32];
	/**
	 * Zones from kind 9 rows with their corners, centre and flag value; updateState reads zoneY1
	 * of GameCanvas.currentZone to place a reply box.
	 */
	static int zoneCount = 0;
	static int[] zoneIds = new int[32];
	static int[] zoneX1 = new int[32];
	static int[] zoneY1 = new int[32];
	static int[] zoneX2 = new int[32];
	static int[] zoneY2 = new int[32];
	static int[] zoneCenterX = new int[32];
	static int[] zoneCenterY = new int[32];
	static int[] zoneFlags = new int[32];
	public static boolean enabled = false;
	static boolean[] sheetBuilt = null;
	/**
	 * Player movement mode, static because only one player exists. setMode handles 0 to 9: 0, 4
	 * and 9 idle, 1 walking, 2 playing returnState, 3 following a path, 5 and 6 a two-step
	 * exchange with target, 7 and 8 lining up with target.
	 */
	static int mode;
	/**
	 * Mode to enter later: requestMode stores it while the player is busy, and the path mode
	 * adopts it when the last waypoint is reached. -1 means nothing is queued.
	 */
	static int pendingMode;
	static int lastMode;
	/**
	 * Player displacement per tick in world units, filled by readInput and zeroed whenever setMode
	 * leaves walking or the player touches something that stops movement.
	 */
	static int moveDx;
	static int moveDy;
	/**
	 * Written by drawActor from touch and stat checks (values 100 to 104, or 200 next to a
	 * character) and incremented by walk-on triggers and prop touches.
	 */
	static int waitTicks = 0;
	/**
	 * Animation played in mode 2 and how many times it is played in total before the player
	 * returns to idle.
	 */
	static int returnState;
	static int returnCount = 1;
	static int idleTicks;
	static int savedTargetId;
	/**
	 * When 1, drawActor draws the player at screen position 0, 0; mode 2 resets it when its
	 * animation run ends.
	 */
	static int centered;
	static int spawnTicks;
	static int cooldown;
	static int retryCount;
	/**
	 * Animation numbers and tick delays for the scripted exchange: stateAfterStart and nextStateB
	 * are the player's animations in modes 5 and 6, nextStateA and nextStateC the target's, and
	 * startDelay and pauseDelay delay the target's reply.
	 */
	static int stateAfterStart;
	static int startDelay;
	static int nextStateA;
	static int nextStateB;
	static int pauseDelay;
	static int nextStateC;
	static int gatherCount;
	/**
	 * waitingForMove is set when the player's part of the exchange ends; ready is set when the
	 * target's one-shot animation finishes.
	 */
	static boolean waitingForMove = false;
	static boolean ready = false;
	/**
	 * Id of the actor the player is standing in or nearest to, or -1; recomputed by canMoveTo when
	 * called with useRange false.
	 */
	static int touchedId = -1;
	/**
	 * Counts ticks of movement while GameCanvas.busy is set; after more than 5 such ticks moveStep
	 * clears busy.
	 */
	static int eventCounter = 0;
	/**
	 * Position seen on the previous path step. If the player has not moved since then, mode 3
	 * snaps straight to the current waypoint instead of stepping toward it.
	 */
	static int lastPathX = 0;
	static int lastPathY = 0;
	/**
	 * Counts slow starting steps: with gameState[35] of 80 or more the first four walking ticks
	 * use half speed, and returning to idle resets the count.
	 */
	static int idleStep = 0;
	/**
	 * Sign of movement for each facing: horizontalSign[dirX] gives +1 for dirX 0 and -1 for dirX
	 * 1, verticalSign[dirY] gives -1 for dirY 0 and +1 for dirY 1.
	 */
	static final int[] horizontalSign = new int[] {1, -1};
	static final int[] verticalSign = new int[] {-1, 1};
	public static boolean trackingEnabled = false;
	/**
	 * State of the gradual palette re-blend: activeSet is the wanted blend level, sweepIndex the
	 * next plain slot to visit, sweepStart where the current pass began, and sweepDone ends the
	 * pass.
	 */
	public static int activeSet = -1;
	public static boolean sweepDone = true;
	public static boolean sweepStarted = false;
	public static int sweepStart = 0;
	public static int sweepIndex = 0;


	/**
	 * Places the hint and touch icons of props 25 pixels above the prop's origin.
	 */
	private void resetOffset() {
		this.drawOffsetX = 0;
		this.drawOffsetY = -25;
	}

	/**
	 * Leaves the actor with no sheet, looping animations and zero draw offsets; every other field
	 * keeps its Java default, so kind is 0 and update and draw do nothing until fields are filled
	 * in.
	 */
	public Actor() {
		this.sheetIndex = -1;
		this.looping = true;
		this.interactable = false;
		this.disabled = false;
		this.drawOffsetX = 0;
		this.drawOffsetY = 0;
		this.overlay = null;
	}

	// Positions are kept in 1/16 pixel units.
	public Actor(final int[] row, final int index) {
		// Row layout shared by all kinds: row[0] kind, row[1] id, row[2] and row[3] position in
		// pixels. segmentMask is the palette bit recorded for the sheet and defaults to palette 0.
		this.sheetIndex = -1;
		this.looping = true;
		this.interactable = false;
		this.disabled = false;
		this.drawOffsetX = 0;
		this.drawOffsetY = 0;
		this.overlay = null;
		int segmentMask = 1;
		this.kind = row[0];
		this.worldX = row[2] << 4;
		this.worldY = row[3] << 4;
		this.sheetIndex = -1;
		this.bounds = new int[4];
		this.id = (short)row[1];
		// Kinds 0 and 7 need nothing beyond the common fields; the remaining kinds read their own
		// extra columns.
		switch(this.kind) {
			case 0: {
				break;
			}
			case 7: {
				break;
			}
			case 6: {
				// Plain rectangle: row[5] and row[6] are width and height in pixels. Example:
				// row[2] 10 and row[5] 20 give x1 160 and x2 480.
				Actor.rectIds[Actor.rectCount] = this.id;
				Actor.rectX1[Actor.rectCount] = this.worldX;
				Actor.rectY1[Actor.rectCount] = this.worldY;
				Actor.rectX2[Actor.rectCount] = this.worldX + (row[5] << 4);
				Actor.rectY2[Actor.rectCount] = this.worldY + (row[6] << 4);
				++Actor.rectCount;
				break;
			}
			case 9: {
				// Zone: same corners as a rectangle plus a flag from row[7] and a centre at origin
				// plus half the size. Example: worldX 160 and width 20 pixels give zoneX2 480 and
				// zoneCenterX 160 + 320 / 2 = 320.
				Actor.zoneIds[Actor.zoneCount] = this.id;
				Actor.zoneX1[Actor.zoneCount] = this.worldX;
				Actor.zoneY1[Actor.zoneCount] = this.worldY;
				Actor.zoneX2[Actor.zoneCount] = this.worldX + (row[5] << 4);
				Actor.zoneY2[Actor.zoneCount] = this.worldY + (row[6] << 4);
				Actor.zoneFlags[Actor.zoneCount] = row[7];
				final int midX = this.worldX + (row[5] << 4) / 2;
				final int midY = this.worldY + (row[6] << 4) / 2;
				Actor.zoneCenterX[Actor.zoneCount] = midX;
				Actor.zoneCenterY[Actor.zoneCount] = midY;
				++Actor.zoneCount;
				break;
			}
			case 5:
			case 8: {
				// Trigger area: row[4] is the number of parameters copied from row[5] onward. Kind
				// 8 uses a rectangle whose size comes from params[1] and params[2]; kind 5 uses
				// the same layout shifted by one, with its shape decoded from params[1..3] in
				// canMoveTo and checkTouched.
				final int count = row[4];
				if (count > 0) {
					this.params = new int[count];
					for (int idx = 0; idx < count; ++idx) {
						this.params[idx] = row[5 + idx];
					}
				}
				this.group = 6;
				if (this.kind == 8) {
					// The trigger's flag column is shifted to bit 12, so a value of 1 arms the
					// area (0x1000) and 2 sets 0x2000.
					this.flags |= this.params[3] << 12;
					this.bounds[0] = this.worldX;
					this.bounds[1] = this.worldY;
					this.bounds[2] = this.worldX + (this.params[1] << 4);
					this.bounds[3] = this.worldY + (this.params[2] << 4);
					this.params[9] %= 1000;
					// Draw offsets are stored as unsigned 16-bit values; toSignedShort maps for
					// example 65526 to -10.
					this.drawOffsetX = toSignedShort(this.params[10]);
					this.drawOffsetY = toSignedShort(this.params[11]);
				}
				else {
					this.flags |= this.params[4] << 12;
					this.params[10] %= 1000;
					this.drawOffsetX = toSignedShort(this.params[11]);
					this.drawOffsetY = toSignedShort(this.params[12]);
				}
				// Triggers point at sheet 0 so that slot is marked needed and the actor is added
				// to the draw order.
				this.sheetIndex = 0;
				break;
			}
			case 2: {
				// Animated prop: row[5] group, row[7] animation, row[8] 0 to start hidden, row[9]
				// touch half-size in pixels, row[10] linked group id, row[12] value kept modulo
				// 1000 in params[0].
				this.interactive = true;
				this.group = (byte)row[5];
				this.sheetIndex = spriteIndexMap[row[6]];
				this.size = row[9];
				this.linkId = row[10];
				this.resetOffset();
				// A palette column of 10 or more selects palette row[11] - 10 both as the recorded
				// mask bit and as params[1]; smaller values use palette 0, and exactly 1 marks the
				// slot for frame-sprite building. Example: row[11] 13 gives segmentMask 8 and
				// params[1] 3.
				if (row[11] >= 10) {
					segmentMask = 1 << row[11] - 10;
				}
				else {
					Actor.sheetUsed[this.sheetIndex] |= row[11] == 1;
				}
				this.setAnimation(row[7]);
				(this.params = new int[2])[0] = row[12] % 1000;
				if (row[11] >= 10) {
					this.params[1] = row[11] - 10;
				}
				if (row[8] == 0) {
					this.hidden = true;
					break;
				}
				break;
			}
			case 4: {
				// Non-player character: row[6] selects an actorData record of 194 bytes whose
				// appearance starts at byte 1; markFrameBits marks every sheet and palette that
				// appearance needs.
				this.group = (byte)row[5];
				this.interactive = true;
				this.setAnimation(row[7]);
				if (row[8] == 0) {
					this.hidden = true;
				}
				this.size = row[9];
				this.linkId = row[10];
				final int[] overlayRow = {7, 0, 0, 0, 0};
				// A kind 7 row with zero position leaves the overlay without a sheet, so it is
				// neither marked nor entered in drawOrder.
				this.overlay = new Actor(overlayRow, 0);
				final int f = GameCanvas.actorRecordIndex[row[6]];
				markFrameBits(GameCanvas.actorData, f * 194 + 1);
				this.params = new int[36];
				// params[0..10] hold the appearance bytes, [12] the record number, [14] the row's
				// sprite value, [24] and [26] the current and default event entries, [31] a range
				// level and [32] 127, the value later treated as having no linked partner.
				for (int k = 0; k < 11; ++k) {
					this.params[k] = GameCanvas.actorData[f * 194 + 1 + k];
				}
				this.params[11] = -1;
				this.params[12] = f;
				this.params[14] = row[6];
				this.params[24] = 2;
				this.params[26] = 2;
				this.params[31] = 10;
				this.params[32] = 127;
				// Records this actor's position in the actor list and keeps it in params[22];
				// counters[32] is both the count and the next free entry of actorIndex.
				if (GameCanvas.actorIndex != null) {
					this.params[22] = index;
					GameCanvas.actorIndex[GameCanvas.counters[32]] = index;
					++GameCanvas.counters[32];
				}
				break;
			}
			case 3: {
				// Player: row[6] is the starting animation and row[7] 0 starts hidden. The 10-byte
				// record co copies the appearance bytes from gameState into the layout
				// markFrameBits expects.
				this.bounds = new int[4];
				this.group = (byte)row[5];
				this.interactive = true;
				this.setAnimation(row[6]);
				if (row[7] == 0) {
					this.hidden = true;
				}
				Actor.player = this;
				final byte[] co = new byte[10];
				co[0] = GameCanvas.gameState[0];
				co[1] = GameCanvas.gameState[1];
				co[3] = GameCanvas.gameState[3];
				co[2] = GameCanvas.gameState[90];
				co[4] = GameCanvas.gameState[92];
				co[5] = GameCanvas.gameState[93];
				co[6] = GameCanvas.gameState[94];
				co[7] = GameCanvas.gameState[95];
				co[9] = GameCanvas.gameState[96];
				co[8] = GameCanvas.gameState[8];
				// Marks the current look, then the same look with body value 14, then each of
				// outfit presets 1 to 4, then a fixed outfit, so the sheets for all these variants
				// are flagged together with the level. GameCanvas.initTable runs between the first
				// two marks and the presets.
				markFrameBits(co, 0);
				co[2] = 14;
				markFrameBits(co, 0);
				GameCanvas.initTable();
				co[2] = GameCanvas.gameState[90];
				for (int k = 1; k < 5; ++k) {
					co[4] = GameCanvas.outfitPresets[k][0];
					co[5] = GameCanvas.outfitPresets[k][1];
					co[6] = GameCanvas.outfitPresets[k][2];
					co[7] = GameCanvas.outfitPresets[k][3];
					co[8] = GameCanvas.outfitPresets[k][4];
					co[9] = GameCanvas.outfitPresets[k][5];
					markFrameBits(co, 0);
				}
				co[2] = GameCanvas.gameState[90];
				co[4] = 26;
				co[5] = 15;
				co[6] = 11;
				co[7] = 15;
				co[8] = 11;
				co[9] = 15;
				markFrameBits(co, 0);
				// Marks the appearance stored directly in gameState and copies its first 11 bytes
				// into params, which drawActor later hands to the composite drawing.
				markFrameBits(GameCanvas.gameState, 0);
				this.params = new int[11];
				for (int k = 0; k < 11; ++k) {
					this.params[k] = GameCanvas.gameState[k];
				}
				this.resetState();
				break;
			}
			case 1: {
				this.group = (byte)row[5];
				if (this.group != 0) {
					this.interactive = true;
				}
				this.sheetIndex = spriteIndexMap[row[6]];
				// Static prop: frameTick and animation are set to -1 and row[7] is used as a fixed
				// frame, which draw passes straight to drawFrameSet.
				this.frameTick = -1;
				this.animation = -1;
				this.frame = row[7];
				this.size = row[9];
				this.linkId = row[10];
				this.resetOffset();
				if (row[11] >= 10) {
					segmentMask = 1 << row[11] - 10;
				}
				else {
					Actor.sheetUsed[this.sheetIndex] |= row[11] == 1;
				}
				(this.params = new int[2])[0] = row[12] % 1000;
				if (row[11] >= 10) {
					this.params[1] = row[11] - 10;
				}
				if (row[8] == 0) {
					this.hidden = true;
					break;
				}
				break;
			}
		}
		// Any actor that ended with a sheet flags the slot, adds its palette bit and, if the draw
		// order list exists, is appended using counters[2] as count and next free entry.
		if (this.sheetIndex > -1) {
			Actor.sheetLoaded[this.sheetIndex] = true;
			Actor.maskLow[this.sheetIndex] |= segmentMask;
			if (GameCanvas.drawOrder != null) {
				GameCanvas.drawOrder[GameCanvas.counters[2]] = index;
				++GameCanvas.counters[2];
			}
		}
	}

	/**
	 * Must run before any actor is constructed, since the constructor and markFrameBits write into
	 * these arrays; releaseSheets sets most of them back to null.
	 */
	static void allocateArrays() {
		Actor.sheetLoaded = new boolean[206];
		Actor.sheetReady = new boolean[206];
		Actor.maskLow = new int[206];
		Actor.maskMid = new int[206];
		Actor.maskHigh = new int[206];
		Actor.sheets = new SpriteFont[206];
		Actor.sheetUsed = new boolean[206];
	}

	/**
	 * Reads a 10-byte appearance record at offset: [0] body (0 selects the male part table and
	 * slot base 0, otherwise base is [0] * 72), [1] skin row, [2]/[3] hair part and colour, [4]
	 * outfit, [5] clothing colour, [6]/[7] shoes and colour, [8]/[9] accessory and colour. Each
	 * part flags slot start + base + part and palette colour + skin * 16; for example skin 2 with
	 * hair colour 5 gives palette 37, bit 5 of maskMid.
	 */
	final void markFrameBits(final byte[] data, final int offset) {
		final int base = data[offset] * 72;
		// Offsets 1 and 195 are records 0 and 1 of actorData as kind 4 rows address them (record *
		// 194 + 1); for those the skin byte is overwritten with gameState[1] before it is used.
		if (offset == 195 || offset == 1) {
			data[offset + 1] = GameCanvas.gameState[1];
		}
		// Also points this actor at sheet 58 plus the body value, the composed sheet its frames
		// are drawn from.
		this.sheetIndex = 58 + data[offset];
		Actor.sheetLoaded[60] = true;
		final int skinPalette = data[offset + 1] * 16;
		if (skinPalette < 32) {
			Actor.maskLow[60] |= 1 << skinPalette;
		}
		else if (skinPalette < 64) {
			Actor.maskMid[60] |= 1 << skinPalette - 32;
		}
		else {
			Actor.maskHigh[60] |= 1 << skinPalette - 64;
		}
		Actor.sheetLoaded[61] = true;
		// Slot 61 is always needed with palette 0 whatever the appearance.
		Actor.maskLow[61] |= 1;
		Actor.sheetLoaded[122 + base + data[offset + 8]] = true;
		final int accessoryPalette = data[offset + 9] + data[offset + 1] * 16;
		if (accessoryPalette < 32) {
			Actor.maskLow[122 + base + data[offset + 8]] |= 1 << accessoryPalette;
		}
		else if (accessoryPalette < 64) {
			Actor.maskMid[122 + base + data[offset + 8]] |= 1 << accessoryPalette - 32;
		}
		else {
			Actor.maskHigh[122 + base + data[offset + 8]] |= 1 << accessoryPalette - 64;
		}
		Actor.sheetLoaded[62 + base + data[offset + 2]] = true;
		final int hairPalette = data[offset + 3] + data[offset + 1] * 16;
		if (hairPalette < 32) {
			Actor.maskLow[62 + base + data[offset + 2]] |= 1 << hairPalette;
		}
		else if (hairPalette < 64) {
			Actor.maskMid[62 + base + data[offset + 2]] |= 1 << hairPalette - 32;
		}
		else {
			Actor.maskHigh[62 + base + data[offset + 2]] |= 1 << hairPalette - 64;
		}
		int top;
		int bottom;
		// The outfit value indexes a pair table: entry outfit * 2 gives the top part and outfit *
		// 2 + 1 the bottom part. Example: outfit 3 reads entries 6 and 7.
		if (base == 0) {
			top = GameCanvas.malePartPairs[data[offset + 4] << 1];
			bottom = GameCanvas.malePartPairs[(data[offset + 4] << 1) + 1];
		}
		else {
			top = GameCanvas.femalePartPairs[data[offset + 4] << 1];
			bottom = GameCanvas.femalePartPairs[(data[offset + 4] << 1) + 1];
		}
		Actor.sheetLoaded[77 + base + top] = true;
		final int topPalette = data[offset + 5] + data[offset + 1] * 16;
		if (topPalette < 32) {
			Actor.maskLow[77 + base + top] |= 1 << topPalette;
		}
		else if (topPalette < 64) {
			Actor.maskMid[77 + base + top] |= 1 << topPalette - 32;
		}
		else {
			Actor.maskHigh[77 + base + top] |= 1 << topPalette - 64;
		}
		Actor.sheetLoaded[92 + base + bottom] = true;
		final int bottomPalette = data[offset + 5] + data[offset + 1] * 16;
		if (bottomPalette < 32) {
			Actor.maskLow[92 + base + bottom] |= 1 << bottomPalette;
		}
		else if (bottomPalette < 64) {
			Actor.maskMid[92 + base + bottom] |= 1 << bottomPalette - 32;
		}
		else {
			Actor.maskHigh[92 + base + bottom] |= 1 << bottomPalette - 64;
		}
		Actor.sheetLoaded[107 + base + data[offset + 6]] = true;
		final int shoePalette = data[offset + 7] + data[offset + 1] * 16;
		if (shoePalette < 32) {
			Actor.maskLow[107 + base + data[offset + 6]] |= 1 << shoePalette;
		}
		else if (shoePalette < 64) {
			Actor.maskMid[107 + base + data[offset + 6]] |= 1 << shoePalette - 32;
		}
		else {
			Actor.maskHigh[107 + base + data[offset + 6]] |= 1 << shoePalette - 64;
		}
	}

	/**
	 * Builds a composed sheet for slots 58 and above regardless of sheetLoaded; lower slots are
	 * ignored. All three branches give the same resource number, 182 + index: for index 130,
	 * variant 72 takes the middle branch, 244 + 68 = 312.
	 */
	static void loadSheet(final int index) {
		if (index >= 58) {
			final int variant = index - 58;
			if (variant >= 76) {
				Actor.sheets[index] = GameCanvas.composeSprite(316 + (variant - 76), Actor.maskLow[index], Actor.maskMid[index], Actor.maskHigh[index], index, false);
			}
			else if (variant >= 4) {
				Actor.sheets[index] = GameCanvas.composeSprite(244 + (variant - 4), Actor.maskLow[index], Actor.maskMid[index], Actor.maskHigh[index], index, false);
			}
			else {
				Actor.sheets[index] = GameCanvas.composeSprite(240 + variant, Actor.maskLow[index], Actor.maskMid[index], Actor.maskHigh[index], index, false);
			}
			Actor.sheetBuilt[index] = true;
		}
	}

	/**
	 * Builds one sheet only if the level flagged it, then marks it ready. Slots 58 and above are
	 * composed as in loadSheet; lower slots load resource 178 + index, with SpriteFont.dualPalette
	 * switched on only while building slots 0 and 22 and switched off afterwards.
	 */
	static void loadSheetIfFlagged(final int index) {
		if (!Actor.sheetLoaded[index]) {
			return;
		}
		if (index >= 58) {
			final int variant = index - 58;
			if (variant >= 76) {
				Actor.sheets[index] = GameCanvas.composeSprite(316 + (variant - 76), Actor.maskLow[index], Actor.maskMid[index], Actor.maskHigh[index], index, false);
			}
			else if (variant >= 4) {
				Actor.sheets[index] = GameCanvas.composeSprite(244 + (variant - 4), Actor.maskLow[index], Actor.maskMid[index], Actor.maskHigh[index], index, false);
			}
			else {
				Actor.sheets[index] = GameCanvas.composeSprite(240 + variant, Actor.maskLow[index], Actor.maskMid[index], Actor.maskHigh[index], index, false);
			}
		}
		else {
			if (index == 0 || index == 22) {
				SpriteFont.dualPalette = true;
			}
			else {
				SpriteFont.dualPalette = false;
			}
			if (Actor.sheetUsed[index]) {
				int force = 0;
				// Picks the lowest palette bit set in maskLow, or 0 if none is set. Example: a
				// mask of 0b1000 gives 3.
				for (int bit = 0; bit < 32; ++bit) {
					if ((Actor.maskLow[index] & 1 << bit) != 0x0) {
						force = bit;
						break;
					}
				}
				Actor.sheets[index] = GameCanvas.createFrameSprite(178 + index, force, 0, false);
			}
			else if (index == 11) {
				Actor.sheets[index] = GameCanvas.createSprite(178 + index, Actor.maskLow[index], 1, false);
				Actor.sheets[index].paletteId = 128;
			}
			else {
				Actor.sheets[index] = GameCanvas.createSpriteSimple(178 + index, Actor.maskLow[index], false);
			}
			SpriteFont.dualPalette = false;
		}
		Actor.sheetReady[index] = true;
	}

	/**
	 * Clears each sheet's cache and drops it, then nulls the per-level tables except sheetUsed;
	 * allocateArrays has to run again before the next level's actors are constructed.
	 */
	static void releaseSheets() {
		if (Actor.sheets != null) {
			for (int idx = 0; idx < 206; ++idx) {
				if (Actor.sheets[idx] != null) {
					Actor.sheets[idx].clearCache();
				}
				Actor.sheets[idx] = null;
			}
		}
		Actor.sheetLoaded = null;
		Actor.sheetReady = null;
		Actor.maskLow = null;
		Actor.maskMid = null;
		Actor.maskHigh = null;
	}

	/**
	 * Runs once per tick. The hint position is published before the delay, hidden and paused
	 * checks, so a hidden interactable actor still sets counters[37], counters[38] and flags[4];
	 * characters place it 63 pixels above their origin, other kinds at their draw offsets.
	 */
	final void update() {
		if (this.interactable && GameCanvas.gameState[2159] == 1) {
			if (this.kind == 4) {
				GameCanvas.counters[37] = (this.worldX + GameCanvas.scrollX - this.offsetX >> 4);
				GameCanvas.counters[38] = ((this.worldY + GameCanvas.scrollY - this.offsetY >> 4) - 63);
			}
			else {
				GameCanvas.counters[37] = (this.worldX + GameCanvas.scrollX - this.offsetX >> 4) + this.drawOffsetX;
				GameCanvas.counters[38] = (this.worldY + GameCanvas.scrollY - this.offsetY >> 4) + this.drawOffsetY;
			}
			GameCanvas.flags[4] = true;
		}
		if (this.delay > 0) {
			--this.delay;
			return;
		}
		if (this.hidden) {
			return;
		}
		if (this.paused) {
			return;
		}
		// The player's lastX only takes positions that pass collision (or any position during a
		// scripted path), so it always holds a point to fall back to.
		if (this.kind == 3) {
			if (canMoveTo(this.worldX, this.worldY, true) || Actor.mode == 3) {
				this.lastX = this.worldX;
				this.lastY = this.worldY;
			}
		}
		else {
			this.lastX = this.worldX;
			this.lastY = this.worldY;
		}
		switch(this.kind) {
			case 0: {
				return;
			}
			case 3: {
				this.moveStep();
				return;
			}
			case 4: {
				// Publishes this character's row[6] value in actionState[7] before updateState
				// runs its events.
				GameCanvas.actionState[7] = this.params[14];
				this.updateState();
				break;
			}
			case 5:
			case 8: {
				this.checkTouched();
				return;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Tests the four corners of a 128-pixel square centred on the screen position and reports
	 * whether any corner lies inside 0..clipW by 0..clipH. Example: a screen x of -100 puts every
	 * corner at x -164 or -36, so the result is false.
	 */
	final boolean isOnScreen() {
		boolean found = false;
		final int x = this.worldX + GameCanvas.scrollX - this.offsetX >> 4;
		final int y = this.worldY + GameCanvas.scrollY - this.offsetY >> 4;
		final int[] xList = new int[4];
		final int[] yList = new int[4];
		xList[0] = x - 64;
		yList[0] = y - 64;
		xList[1] = x + 64;
		yList[1] = y - 64;
		xList[2] = x + 64;
		yList[2] = y + 64;
		xList[3] = x - 64;
		yList[3] = y + 64;
		for (int c = 0; c < 4; ++c) {
			if (xList[c] >= 0 && xList[c] <= GameCanvas.clipW && yList[c] >= 0 && yList[c] <= GameCanvas.clipH) {
				found = true;
			}
		}
		return found;
	}

	/**
	 * Draws nothing while delayed or hidden, or when the sheet slot is not flagged; triggers (kind
	 * 5) pass that check but have no drawing case.
	 */
	final void draw(final Graphics g) {
		if (this.delay > 0) {
			return;
		}
		if (this.hidden) {
			return;
		}
		if (!Actor.sheetLoaded[this.sheetIndex] && this.kind != 5) {
			return;
		}
		switch(this.kind) {
			case 0: {
				return;
			}
			case 1: {
				// Props without animation draw their fixed frame with the palette in params[1]. In
				// area 5 the prop with id 40 first gets a gradient box and two filled bands behind
				// it.
				final int x = this.worldX + GameCanvas.scrollX - this.offsetX >> 4;
				final int y = this.worldY + GameCanvas.scrollY - this.offsetY >> 4;
				if (GameCanvas.areaId == 5 && this.id == 40) {
					GameCanvas.drawGradientBox(x - 73, y - 81, 152, 83, 0x3CAECC, 0x6FE3FC, 0, false, false);
					g.setColor(0x3496C4);
					g.fillRect(x - 73, y, 152, 62);
					g.setColor(0x3CAECC);
					g.fillRect(x - 73, y, 152, 9);
				}
				Actor.sheets[this.sheetIndex].setCurrentPalette(this.params[1]);
				Actor.sheets[this.sheetIndex].drawFrameSet(g, this.frame, x, y, this.flags, 0, 0);
				// The touch icon cycles frames 160 to 164 with frameCounter (frameCounter 7 gives
				// 162) and shows when counters[0] is 0 with the player idle or walking, or when
				// counters[0] is 1 and counters[6] is -2. Otherwise an interactable prop shows
				// hint frames 129 to 133 while the icon point is on screen.
				if (this.interactive) {
					if (Actor.touchedId == this.id) {
						if ((GameCanvas.counters[0] != 3 && GameCanvas.counters[0] != 2 && GameCanvas.counters[0] == 0 && (Actor.mode == 0 || Actor.mode == 1)) || (GameCanvas.counters[0] == 1 && GameCanvas.counters[6] == -2)) {
							GameCanvas.iconSprites.drawFrameSet(g, 160 + GameCanvas.frameCounter % 5, x + this.drawOffsetX, y + this.drawOffsetY, 0, 0, 0);
						}
					}
					else if (this.interactable && GameCanvas.gameState[2159] == 1 && GameCanvas.gameState[69] == 0) {
						final int[] clip = {0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight};
						if (inRect(x + this.drawOffsetX, y + this.drawOffsetY, clip)) {
							GameCanvas.iconSprites.drawFrameSet(g, 129 + GameCanvas.frameCounter % 5, x + this.drawOffsetX, y + this.drawOffsetY, 0, 0, 0);
						}
					}
				}
				break;
			}
			case 2: {
				// In the listed screen states frameTick is reduced here and raised again by
				// drawFrame, so the animation stays on its current frame while still being drawn.
				if (GameCanvas.counters[0] == 10 || GameCanvas.counters[0] == 4 || GameCanvas.counters[0] == 5 || GameCanvas.counters[0] == 6 || GameCanvas.counters[0] == 7 || GameCanvas.counters[0] == 31 || GameCanvas.counters[0] == 13 || GameCanvas.counters[0] == 22 || GameCanvas.counters[0] == 22 || GameCanvas.counters[0] == 12 || GameCanvas.counters[0] == 14 || GameCanvas.counters[0] == 16 || GameCanvas.counters[0] == 24 || GameCanvas.counters[0] == 26) {
					--this.frameTick;
				}
				final int x = this.worldX + GameCanvas.scrollX - this.offsetX >> 4;
				final int y = this.worldY + GameCanvas.scrollY - this.offsetY >> 4;
				Actor.sheets[this.sheetIndex].setCurrentPalette(this.params[1]);
				this.drawFrame(g, x, y, this.flags, 0, 0);
				if (this.interactive) {
					if (Actor.touchedId == this.id) {
						if ((GameCanvas.counters[0] != 3 && GameCanvas.counters[0] != 2 && GameCanvas.counters[0] == 0 && (Actor.mode == 0 || Actor.mode == 1)) || (GameCanvas.counters[0] == 1 && GameCanvas.counters[6] == -2)) {
							GameCanvas.iconSprites.drawFrameSet(g, 160 + GameCanvas.frameCounter % 5, x + this.drawOffsetX, y + this.drawOffsetY, 0, 0, 0);
						}
					}
					else if (this.interactable && GameCanvas.gameState[2159] == 1 && GameCanvas.gameState[69] == 0) {
						final int[] clip2 = {0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight};
						if (inRect(x + this.drawOffsetX, y + this.drawOffsetY, clip2)) {
							GameCanvas.iconSprites.drawFrameSet(g, 129 + GameCanvas.frameCounter % 5, x + this.drawOffsetX, y + this.drawOffsetY, 0, 0, 0);
						}
					}
				}
				break;
			}
			case 3:
			case 4: {
				// The same freeze applies to the player and characters; a character not in state 3
				// is also frozen in its walk animations (2 and 3) while counters[0] is 1 or 9.
				if (GameCanvas.counters[0] == 10 || GameCanvas.counters[0] == 4 || GameCanvas.counters[0] == 5 || GameCanvas.counters[0] == 6 || GameCanvas.counters[0] == 7 || GameCanvas.counters[0] == 31 || GameCanvas.counters[0] == 13 || GameCanvas.counters[0] == 22 || GameCanvas.counters[0] == 12 || GameCanvas.counters[0] == 14 || GameCanvas.counters[0] == 16 || GameCanvas.counters[0] == 24 || GameCanvas.counters[0] == 26) {
					--this.frameTick;
				}
				else if (this.kind == 4 && this.params[15] != 3 && (GameCanvas.counters[0] == 1 || GameCanvas.counters[0] == 9) && (this.animation == 2 || this.animation == 3)) {
					--this.frameTick;
				}
				this.drawActor(g);
				return;
			}
			case 7: {
				this.drawFrame(g, this.worldX + GameCanvas.scrollX - this.offsetX >> 4, this.worldY + GameCanvas.scrollY - this.offsetY >> 4, this.flags, 0, 0);
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Restarts only when the number changes; calling it again with the current animation keeps
	 * frame and frameTick, which is why moveStep switches to 1 and back to force a replay.
	 */
	public final void setAnimation(final int newAnim) {
		if (this.animation != newAnim) {
			this.animation = newAnim;
			this.frame = 0;
			this.frameTick = 0;
		}
	}

	/**
	 * Each frame is a 5-byte entry at (slotAux[animation] + frame) * 5: byte 0 gives the low 8
	 * bits of the image, bits 6 and 7 of byte 4 add bits 8 and 9, the low 4 bits of byte 4 are
	 * XORed into mirror, bytes 2 and 3 are anchor offsets, and byte 1 is the duration in ticks.
	 * Example: byte 4 of 0xC3 adds 0x300 to the image and flips both mirror bits. Kind 7 reads the
	 * shared icon sheet instead of its own.
	 */
	public final int drawFrame(final Graphics g, final int x, final int y, final int mirror, final int dx, final int dy) {
		if (this.kind == 7) {
			final int base = (GameCanvas.iconSprites.slotAux[this.animation] + this.frame) * 5;
			final int idLow = GameCanvas.iconSprites.glyphTable[base] & 0xFF;
			final int palBits = (GameCanvas.iconSprites.glyphTable[base + 4] & 0xC0) << 2;
			final int id = idLow | palBits;
			int px;
			// Anchor offsets are added when that axis is mirrored and subtracted otherwise, so
			// mirrored frames stay aligned to the same origin.
			if ((mirror & 0x1) != 0x0) {
				px = dx + GameCanvas.iconSprites.glyphTable[base + 2];
			}
			else {
				px = dx - GameCanvas.iconSprites.glyphTable[base + 2];
			}
			int py;
			if ((mirror & 0x2) != 0x0) {
				py = dy + GameCanvas.iconSprites.glyphTable[base + 3];
			}
			else {
				py = dy - GameCanvas.iconSprites.glyphTable[base + 3];
			}
			GameCanvas.iconSprites.drawFrameSet(g, id, x - px, y - py, mirror ^ (GameCanvas.iconSprites.glyphTable[base + 4] & 0xF), px, py);
			// Counts the tick after drawing; once the duration is reached the next frame starts.
			// Past the last frame a looping animation wraps to 0, a one-shot stays on its last
			// frame with frameTick still growing, which keeps isLastFrame true.
			++this.frameTick;
			if (this.frameTick >= (GameCanvas.iconSprites.glyphTable[base + 1] & 0xFF)) {
				++this.frame;
				if (this.frame >= GameCanvas.iconSprites.getFrameSlot(this.animation)) {
					if (this.looping) {
						this.frameTick = (this.frame = 0);
					}
					else {
						--this.frame;
					}
				}
				else {
					this.frameTick = 0;
				}
			}
		}
		else {
			final int base = (Actor.sheets[this.sheetIndex].slotAux[this.animation] + this.frame) * 5;
			final int idLow = Actor.sheets[this.sheetIndex].glyphTable[base] & 0xFF;
			final int palBits = (Actor.sheets[this.sheetIndex].glyphTable[base + 4] & 0xC0) << 2;
			final int id = idLow | palBits;
			int px;
			if ((mirror & 0x1) != 0x0) {
				px = dx + Actor.sheets[this.sheetIndex].glyphTable[base + 2];
			}
			else {
				px = dx - Actor.sheets[this.sheetIndex].glyphTable[base + 2];
			}
			int py;
			if ((mirror & 0x2) != 0x0) {
				py = dy + Actor.sheets[this.sheetIndex].glyphTable[base + 3];
			}
			else {
				py = dy - Actor.sheets[this.sheetIndex].glyphTable[base + 3];
			}
			Actor.sheets[this.sheetIndex].drawFrameSet(g, id, x - px, y - py, mirror ^ (Actor.sheets[this.sheetIndex].glyphTable[base + 4] & 0xF), px, py);
			++this.frameTick;
			if (this.frameTick >= (Actor.sheets[this.sheetIndex].glyphTable[base + 1] & 0xFF)) {
				++this.frame;
				if (this.frame >= Actor.sheets[this.sheetIndex].getFrameSlot(this.animation)) {
					if (this.looping) {
						this.frameTick = (this.frame = 0);
					}
					else {
						--this.frame;
					}
				}
				else {
					this.frameTick = 0;
				}
			}
		}
		return this.frame;
	}

	/**
	 * Same decoding and advancing as drawFrame, but for the alt cursor and through drawSubFrame,
	 * which takes an extra coordinate in the argument order shown.
	 */
	private int drawAltFrame(final Graphics g, final int x, final int y, final int z, final int mirror, final int dx, final int dy) {
		final int base = (Actor.sheets[this.sheetIndex].slotAux[this.altAnimation] + this.altFrame) * 5;
		final int idLow = Actor.sheets[this.sheetIndex].glyphTable[base] & 0xFF;
		final int palBits = (Actor.sheets[this.sheetIndex].glyphTable[base + 4] & 0xC0) << 2;
		final int id = idLow | palBits;
		int px;
		if ((mirror & 0x1) != 0x0) {
			px = dx + Actor.sheets[this.sheetIndex].glyphTable[base + 2];
		}
		else {
			px = dx - Actor.sheets[this.sheetIndex].glyphTable[base + 2];
		}
		int py;
		if ((mirror & 0x2) != 0x0) {
			py = dy + Actor.sheets[this.sheetIndex].glyphTable[base + 3];
		}
		else {
			py = dy - Actor.sheets[this.sheetIndex].glyphTable[base + 3];
		}
		Actor.sheets[this.sheetIndex].drawSubFrame(g, x, id, y - px, z - py, mirror ^ (Actor.sheets[this.sheetIndex].glyphTable[base + 4] & 0xF), px, py);
		++this.altTick;
		if (this.altTick >= (Actor.sheets[this.sheetIndex].glyphTable[base + 1] & 0xFF)) {
			++this.altFrame;
			if (this.altFrame >= Actor.sheets[this.sheetIndex].getFrameSlot(this.altAnimation)) {
				if (this.looping) {
					this.altTick = (this.altFrame = 0);
				}
				else {
					--this.altFrame;
				}
			}
			else {
				this.altTick = 0;
			}
		}
		return this.altFrame;
	}

	/**
	 * True only for a one-shot animation on its final frame once that frame's duration has passed;
	 * looping animations never report finished.
	 */
	private boolean isLastFrame() {
		final int base = (Actor.sheets[this.sheetIndex].slotAux[this.animation] + this.frame) * 5;
		return !this.looping && this.frame + 1 == Actor.sheets[this.sheetIndex].getFrameSlot(this.animation) && this.frameTick >= (Actor.sheets[this.sheetIndex].glyphTable[base + 1] & 0xFF);
	}

	private void resetMove() {
		setMode(0);
		moveDx = 0;
		moveDy = 0;
	}

	/**
	 * Forgets any queued or remembered mode and puts the player into idle with no movement.
	 */
	private void resetState() {
		Actor.pendingMode = -1;
		Actor.lastMode = -1;
		this.resetMove();
	}

	/**
	 * Modes 0, 4 and 9 share the idle branch, whose animation depends on stats: gameState[45] of
	 * 70 or more gives 8, else gameState[35] of 80 or more gives 53, else 1. Walking picks 38 or
	 * 71 with walkStyle 1, else 12 - 2 * dirY when gameState[45] is 70 or more, else 2 + dirY.
	 */
	final void setMode(int newMode) {
		if (newMode != Actor.lastMode) {
			Actor.lastMode = newMode;
		}
		Actor.mode = newMode;
		int newAnim = -1;
		switch (newMode) {
			case 0: {}
			case 4: {}
			case 9: {
				Actor.idleStep = 0;
				if (GameCanvas.gameState[45] >= 70) {
					newAnim = 8;
				}
				else if (GameCanvas.gameState[35] >= 80) {
					newAnim = 53;
				}
				else {
					newAnim = 1;
				}
				moveDx = 0;
				moveDy = 0;
				this.looping = true;
				break;
			}
			case 1: {
				if (GameCanvas.walkStyle == 1) {
					if (this.dirY == 1) {
						newAnim = 38;
					}
					else {
						newAnim = 71;
					}
				}
				else if (GameCanvas.gameState[45] >= 70) {
					newAnim = 12 - this.dirY * 2;
				}
				else {
					newAnim = 2 + this.dirY;
				}
				this.looping = true;
				break;
			}
			// Plays returnState once as a one-shot; moveStep repeats it until returnCount runs
			// down.
			case 2: {
				this.looping = false;
				Actor.player.setAnimation(Actor.returnState);
				break;
			}
			// Modes 5 and 6 turn player and target toward each other and put the target into state
			// 1 with sub-state 4 or 5, which updateState then answers with its own animation.
			case 5: {
				Actor.waitingForMove = false;
				Actor.ready = false;
				this.faceX(Actor.target.worldX);
				Actor.target.faceX(this.worldX);
				this.dirY = 1;
				Actor.target.params[15] = 1;
				Actor.target.params[17] = 4;
				this.looping = false;
				this.setAnimation(Actor.stateAfterStart);
				break;
			}
			case 6: {
				Actor.waitingForMove = false;
				Actor.ready = false;
				Actor.target.params[15] = 1;
				Actor.target.params[17] = 5;
				this.looping = false;
				this.setAnimation(Actor.nextStateB);
				break;
			}
			// Modes 7 and 8 put the player one world unit above the target so draw order and
			// facing match, set both to animation 1, and then either open a dialog through
			// GameCanvas.setMode and prepareDialog or start the target's linked group.
			case 7: {
				this.dirY = 1;
				Actor.target.dirY = 1;
				this.worldY = Actor.target.worldY - 1;
				this.faceX(Actor.target.worldX);
				Actor.target.faceX(this.worldX);
				this.setAnimation(1);
				Actor.target.setAnimation(1);
				GameCanvas.setMode(5);
				GameCanvas.prepareDialog();
				GameCanvas.setMode(1);
				break;
			}
			case 8: {
				this.dirY = 1;
				Actor.target.dirY = 1;
				this.worldY = Actor.target.worldY - 1;
				this.faceX(Actor.target.worldX);
				Actor.target.faceX(this.worldX);
				this.setAnimation(1);
				Actor.target.setAnimation(1);
				GameCanvas.startGroupById(Actor.target.linkId);
				break;
			}
		}
		// Only walking keeps the movement deltas; every other mode clears them so the player does
		// not drift.
		if (newMode != 1) {
			Actor.moveDx = 0;
			Actor.moveDy = 0;
		}
		if (newAnim != -1) {
			this.setAnimation(newAnim);
		}
	}

	/**
	 * Applies the mode at once if the player is idle, otherwise keeps it in pendingMode for later.
	 */
	final void requestMode(final int mode) {
		if (Actor.mode == 0) {
			this.setMode(mode);
			Actor.pendingMode = -1;
		}
		else {
			Actor.pendingMode = mode;
		}
	}

	/**
	 * Draws a character or the player through this actor's composed sheet, with params exposed in
	 * GameCanvas.compositeParams and compositeDrawing set only during the drawFrame call.
	 */
	private void drawActor(final Graphics g) {
		int x = this.worldX + GameCanvas.scrollX - this.offsetX >> 4;
		int y = this.worldY + GameCanvas.scrollY - this.offsetY >> 4;
		GameCanvas.compositeDrawing = true;
		GameCanvas.compositeParams = this.params;
		if (this.kind == 3) {
			// compositeParams is the params array itself, so forcing body 14 here also changes
			// params[2]. Outside those conditions, load state 4 copies gameState[90] back into
			// both.
			if ((GameCanvas.gameState[142] == 1 || GameCanvas.gameState[36] >= 70) && (GameCanvas.compositeParams[2] != 5 || GameCanvas.gameState[0] != 0) && ((GameCanvas.compositeParams[2] != 3 && GameCanvas.compositeParams[2] != 6) || GameCanvas.gameState[0] != 1) && (GameCanvas.loadState != 4 || (GameCanvas.counters[0] != 24 && GameCanvas.counters[0] != 27 && GameCanvas.counters[0] != 30))) {
				GameCanvas.compositeParams[2] = 14;
			}
			else if (GameCanvas.loadState == 4) {
				this.params[2] = GameCanvas.gameState[90];
				GameCanvas.compositeParams[2] = GameCanvas.gameState[90];
			}
			if (Actor.centered == 1) {
				x = 0;
				y = 0;
			}
		}
		this.drawFrame(g, x, y, this.dirX, 0, 0);
		GameCanvas.compositeDrawing = false;
		if (this.kind == 4) {
			// For the battle target, params[29] counts down three lead-in frames drawn as icons
			// 354 + (3 - params[29]), that is 354, 355, 356; when it reaches 0 a sound is chosen
			// from targetEffect's animation group, and afterwards the effect itself is drawn 63
			// pixels above.
			if (Actor.inBattle && Actor.target.id == this.id) {
				if (this.params[29] > 0 && GameCanvas.targetEffect.animation != 0) {
					GameCanvas.iconSprites.drawFrameSet(g, 354 + (3 - this.params[29]), x, y - 63, Actor.player.dirX, 0, 0);
					--this.params[29];
					if (this.params[29] == 0) {
						switch (GameCanvas.targetEffect.animation) {
							case 25:
							case 26:
							case 30:
							case 31:
							case 35:
							case 36:
							case 46: {
								GameCanvas.playSound(20);
								break;
							}
							case 27:
							case 28:
							case 29:
							case 32:
							case 33:
							case 34:
							case 37:
							case 38:
							case 39:
							case 40:
							case 41:
							case 42:
							case 43:
							case 44:
							case 45:
							case 47: {
								GameCanvas.playSound(12);
								break;
							}
						}
					}
				}
				else if (GameCanvas.targetEffect.animation != 0) {
					GameCanvas.targetEffect.drawFrame(g, x, y - 63, Actor.player.dirX, 0, 0);
				}
			}
			else if (this.params[28] == 2 && GameCanvas.counters[0] != 5 && this.overlay.animation != 0) {
				if (this.params[29] > 0 && this.overlay.animation != 2) {
					GameCanvas.iconSprites.drawFrameSet(g, 354 + (3 - this.params[29]), x, y - 63, Actor.player.dirX, 0, 0);
					--this.params[29];
				}
				else {
					this.overlay.drawFrame(g, x, y - 63, 1 - this.dirX, 0, 0);
				}
			}
			else {
				this.params[29] = 3;
			}
			if (Actor.touchedId == this.id) {
				if ((GameCanvas.counters[0] != 3 && GameCanvas.counters[0] != 2 && GameCanvas.counters[0] == 0 && (Actor.mode == 0 || Actor.mode == 1)) || (GameCanvas.counters[0] == 1 && GameCanvas.counters[6] == -2)) {
					// The touch icon uses frames 170 to 174 when the character faces decreasing x
					// and 160 to 164 otherwise, 54 pixels above its origin.
					if (this.dirX == 1) {
						GameCanvas.iconSprites.drawFrameSet(g, 170 + GameCanvas.frameCounter % 5, x, y - 54, 0, 0, 0);
					}
					else {
						GameCanvas.iconSprites.drawFrameSet(g, 160 + GameCanvas.frameCounter % 5, x, y - 54, 0, 0, 0);
					}
				}
			}
			else if (this.interactable && GameCanvas.gameState[2159] == 1 && GameCanvas.gameState[69] == 0) {
				final int[] clip = {0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight};
				if (inRect(x + this.drawOffsetX, y + this.drawOffsetY, clip)) {
					GameCanvas.iconSprites.drawFrameSet(g, 129 + GameCanvas.frameCounter % 5, x, y - 54, 0, 0, 0);
				}
			}
		}
		// In load state 4 the player's drawing also updates waitTicks: touching a prop increments
		// it, touching a character sets 200 and in mode 6 plays params[10] lead-in frames before
		// playerEffect. An idle player with nothing touched takes the first matching stat check in
		// the order shown, giving 104, 100, 101, 102 or 103.
		if (this.kind == 3 && GameCanvas.loadState == 4) {
			if (GameCanvas.gameState[36] >= 70) {
				GameCanvas.iconSprites.drawFrameSet(g, 318 + GameCanvas.frameCounter % 5, x, y - 80, 0, 0, 0);
			}
			if (Actor.touchedId >= 0) {
				final int slot = GameCanvas.findSlotById(Actor.touchedId);
				if (slot > -1) {
					Actor currentTouching = GameCanvas.actors[slot];
					switch(currentTouching.kind) {
						case 1:
						case 2: {
							++Actor.waitTicks;
							return;
						}
						case 4: {
							Actor.waitTicks = 200;
							if (Actor.mode == 6) {
								if (this.params[10] > 0) {
									GameCanvas.iconSprites.drawFrameSet(g, 354 + (3 - this.params[10]), x, y - 63, Actor.player.dirX, 0, 0);
									--this.params[10];
									return;
								}
								GameCanvas.playerEffect.drawFrame(g, x, y - 63, Actor.target.dirX, 0, 0);
							}
							break;
						}
						default: {
							break;
						}
					}
					return;
				}
			}
			else if (Actor.mode == 0 && GameCanvas.counters[0] == 0) {
				if (GameCanvas.gameState[1805] > 5) {
					Actor.waitTicks = 104;
				}
				else if (GameCanvas.gameState[35] >= 80) {
					Actor.waitTicks = 100;
				}
				else if (GameCanvas.gameState[37] >= 70) {
					Actor.waitTicks = 101;
				}
				else if (GameCanvas.gameState[34] >= 70) {
					Actor.waitTicks = 102;
				}
				else if (GameCanvas.gameState[36] >= 70) {
					Actor.waitTicks = 103;
				}
			}
		}
	}

	/**
	 * Draws animation animIndex from this actor's composed sheet through the alt cursor, leaving
	 * the main animation untouched.
	 */
	final void drawAt(final Graphics g, final int animIndex, int x, int y, int z) {
		GameCanvas.compositeDrawing = true;
		GameCanvas.compositeParams = this.params;
		this.altAnimation = animIndex;
		this.drawAltFrame(g, x, y, z, 0, 0, 0);
		GameCanvas.compositeDrawing = false;
	}

	/**
	 * Decides whether the point px, py is passable, and with useRange false also recomputes
	 * touchedId and every character's reaction. Passability fails inside a visible character's
	 * 96-unit box, inside an armed blocking trigger (only checked when useRange is true) or
	 * outside the map.
	 */
	static boolean canMoveTo(int px, int py, boolean useRange) {
		final int prevTouch = Actor.touchedId;
		int dTouch = 0;
		int dTouch2 = Integer.MAX_VALUE;
		if (!useRange) {
			// First pass: an armed walk-on trigger (params[0] 2) containing the point becomes the
			// touched actor, and dTouch keeps the proximity pass from replacing it.
			Actor.touchedId = -1;
			for (int b = 0; b < GameCanvas.counters[3]; ++b) {
				final Actor entity;
				if ((entity = GameCanvas.actors[b]) != null && (entity.kind == 5 || entity.kind == 8) && entity.params[0] == 2 && (entity.flags & 0x1000) != 0x0) {
					if (entity.kind == 5) {
						final int[] array = new int[8];
						// A kind 5 area is a four-sided shape with corners at the origin, a cells
						// along the rising diagonal, then b cells further along the falling
						// diagonal, and b cells along the falling diagonal from the origin.
						// params[1] of 64 takes a from params[3] and b from params[2]; otherwise a
						// = params[1] % 8 + 1 and b = params[1] / 8 + 1, so params[1] 10 gives a 3
						// and b 2.
						if (entity.params[1] == 64) {
							array[0] = entity.worldX;
							array[1] = entity.worldY;
							array[2] = entity.worldX + (entity.params[3] * GameCanvas.cellWidth << 4);
							array[3] = entity.worldY - (entity.params[3] * GameCanvas.cellHeight << 4);
							array[4] = entity.worldX + (entity.params[3] * GameCanvas.cellWidth << 4) + (entity.params[2] * GameCanvas.cellWidth << 4);
							array[5] = entity.worldY - (entity.params[3] * GameCanvas.cellHeight << 4) + (entity.params[2] * GameCanvas.cellHeight << 4);
							array[6] = entity.worldX + (entity.params[2] * GameCanvas.cellWidth << 4);
							array[7] = entity.worldY + (entity.params[2] * GameCanvas.cellHeight << 4);
						}
						else {
							array[0] = entity.worldX;
							array[1] = entity.worldY;
							array[2] = entity.worldX + ((entity.params[1] % 8 + 1) * GameCanvas.cellWidth << 4);
							array[3] = entity.worldY - ((entity.params[1] % 8 + 1) * GameCanvas.cellHeight << 4);
							array[4] = entity.worldX + ((entity.params[1] % 8 + 1) * GameCanvas.cellWidth << 4) + ((entity.params[1] / 8 + 1) * GameCanvas.cellWidth << 4);
							array[5] = entity.worldY - ((entity.params[1] % 8 + 1) * GameCanvas.cellHeight << 4) + ((entity.params[1] / 8 + 1) * GameCanvas.cellHeight << 4);
							array[6] = entity.worldX + ((entity.params[1] / 8 + 1) * GameCanvas.cellWidth << 4);
							array[7] = entity.worldY + ((entity.params[1] / 8 + 1) * GameCanvas.cellHeight << 4);
						}
						if (pointInPolygon(px, py, array)) {
							Actor.touchedId = entity.id;
							dTouch = 1;
						}
					}
					else if (entity.kind == 8 && inRect(px, py, entity.bounds)) {
						Actor.touchedId = entity.id;
						dTouch = 1;
					}
				}
			}
			// Second pass: props and characters whose box contains the player's own position
			// compete by squared distance, and the nearest becomes touchedId. A character with
			// non-zero size uses a fixed box of 560 by 320 units instead of its size.
			for (int b = 0; b < GameCanvas.counters[3]; ++b) {
				final Actor entity;
				if ((entity = GameCanvas.actors[b]) != null) {
					if (entity.kind == 1 || entity.kind == 2 || entity.kind == 4) {
						final int[] array2 = new int[4];
						if (entity.size != 0 && entity.kind == 4) {
							array2[0] = entity.worldX - 560;
							array2[1] = entity.worldY - 320;
							array2[2] = entity.worldX + 560;
							array2[3] = entity.worldY + 320;
						}
						else {
							array2[0] = entity.worldX - (entity.size << 4);
							array2[1] = entity.worldY - (entity.size << 4);
							array2[2] = entity.worldX + (entity.size << 4);
							array2[3] = entity.worldY + (entity.size << 4);
						}
						if (dTouch == 0 && inRect(Actor.player.worldX, Actor.player.worldY, array2) && GameCanvas.distanceSquared(Actor.player.worldX, Actor.player.worldY, entity.worldX, entity.worldY) < dTouch2) {
							dTouch2 = GameCanvas.distanceSquared(Actor.player.worldX, Actor.player.worldY, entity.worldX, entity.worldY);
							Actor.touchedId = entity.id;
						}
						// Pick the reaction shown by a character (params[24]) from distance and state.
						if (entity.kind == 4) {
							// Inputs come from the character's actorData record and its 8-byte
							// gameState block at 150 + record * 8; each block below may overwrite
							// the previous result, so the later checks take priority.
							final int dist = GameCanvas.distanceSquared(Actor.player.worldX, Actor.player.worldY, entity.worldX, entity.worldY);
							final byte enc = GameCanvas.actorData[entity.params[12] * 194 + 19];
							final byte recLvl = GameCanvas.actorData[entity.params[12] * 194 + 24];
							final byte daySlot = GameCanvas.gameState[150 + entity.params[12] * 8 + 4];
							final int dayNoon = GameCanvas.gameState[41] + GameCanvas.gameState[40] >> 1;
							final byte t1 = GameCanvas.actorData[entity.params[12] * 194 + 21];
							final byte t2 = GameCanvas.actorData[entity.params[12] * 194 + 20];
							final byte t3 = GameCanvas.gameState[150 + entity.params[12] * 8 + 0];
							final boolean t4 = (GameCanvas.gameState[150 + entity.params[12] * 8 + 5] & 0x1) == 0x1;
							final byte t5 = GameCanvas.actorData[entity.params[12] * 194 + 1];
							final byte t6 = GameCanvas.gameState[0];
							final int ebIdx = entity.params[14];
							// Base reaction from enc and daySlot bands 0-24, 25-39, 55-75 and
							// 76-100; values 40 to 54 and any other enc fall back to 2. Example:
							// enc 2 with daySlot 30 gives 22.
							if (dist < 51200 && entity.params[31] > 7) {
								if (enc == 1) {
									if (daySlot >= 0 && daySlot <= 24) {
										entity.params[24] = 17;
									}
									else if (daySlot >= 25 && daySlot <= 39) {
										entity.params[24] = 18;
									}
									else if (daySlot >= 55 && daySlot <= 75) {
										entity.params[24] = 19;
									}
									else if (daySlot >= 76 && daySlot <= 100) {
										entity.params[24] = 20;
									}
									else {
										entity.params[24] = 2;
									}
								}
								else if (enc == 2) {
									if (daySlot >= 0 && daySlot <= 24) {
										entity.params[24] = 21;
									}
									else if (daySlot >= 25 && daySlot <= 39) {
										entity.params[24] = 22;
									}
									else if (daySlot >= 55 && daySlot <= 75) {
										entity.params[24] = 23;
									}
									else if (daySlot >= 76 && daySlot <= 100) {
										entity.params[24] = 24;
									}
									else {
										entity.params[24] = 2;
									}
								}
								else if (enc == 3) {
									if (daySlot >= 0 && daySlot <= 24) {
										entity.params[24] = 25;
									}
									else if (daySlot >= 25 && daySlot <= 39) {
										entity.params[24] = 26;
									}
									else if (daySlot >= 55 && daySlot <= 75) {
										entity.params[24] = 27;
									}
									else if (daySlot >= 76 && daySlot <= 100) {
										entity.params[24] = 28;
									}
									else {
										entity.params[24] = 2;
									}
								}
								else {
									entity.params[24] = 2;
								}
							}
							else {
								entity.params[24] = 2;
							}
							// Close characters with a relation level of 30 or more react with 60,
							// and 70 or more with 61.
							if (dist < 7200 && entity.params[31] > 6 && ebIdx < GameCanvas.relationLevels.length) {
								if (GameCanvas.relationLevels[ebIdx] >= 30) {
									entity.params[24] = 60;
								}
								if (GameCanvas.relationLevels[ebIdx] >= 70) {
									entity.params[24] = 61;
								}
							}
							if (dist < 7200 && entity.params[31] > 4 && dayNoon > recLvl && t5 != t6) {
								if (enc == 3 && daySlot <= 30) {
									entity.params[24] = 56;
								}
								else if (enc == 3 && daySlot >= 60 && daySlot <= 100) {
									entity.params[24] = 57;
								}
								else if (enc == 2 && daySlot <= 30) {
									entity.params[24] = 58;
								}
								else if (t4) {
									entity.params[24] = 59;
								}
							}
							if (dist < 3200 && entity.params[31] > 4 && GameCanvas.gameState[45] >= 70) {
								if (enc == 3) {
									entity.params[24] = 52;
								}
								else if (enc == 2 && daySlot >= 40 && daySlot <= 100) {
									entity.params[24] = 53;
								}
								else if (enc == 1) {
									entity.params[24] = 54;
								}
								else if ((enc != 2 || daySlot > 39) && t1 != 1) {
									entity.params[24] = 51;
								}
								else {
									entity.params[24] = 55;
								}
							}
							if (dist < 7200 && entity.params[31] > 2) {
								if (GameCanvas.gameState[42] >= 80 && enc != 3) {
									entity.params[24] = 41;
								}
								else if (GameCanvas.gameState[42] >= 80 && enc == 3) {
									entity.params[24] = 42;
								}
								else if (GameCanvas.gameState[36] >= 70 && t2 == 0) {
									entity.params[24] = 43;
								}
								else if (GameCanvas.gameState[42] >= 70 && enc == 3) {
									entity.params[24] = 44;
								}
								else if (GameCanvas.gameState[42] >= 70 && enc == 1) {
									entity.params[24] = 45;
								}
								else if (GameCanvas.gameState[42] >= 70 && enc == 2) {
									entity.params[24] = 46;
								}
							}
							if (dist < 7200 && entity.params[31] > 1) {
								if (t3 < 0) {
									entity.params[24] = 36;
								}
								else if (t4) {
									entity.params[24] = 39;
								}
								else if (GameCanvas.gold > 10000 && t1 == 1) {
									entity.params[24] = 40;
								}
							}
							// Being touched or engaged turns the neutral reaction 2 (or any
							// reaction in battle) into 1, and hands the params[33] flag on to the
							// partner named in params[32].
							if (Actor.touchedId == entity.id || (Actor.engaged && Actor.target.id == entity.id)) {
								if (entity.params[24] == 2 || Actor.inBattle) {
									entity.params[24] = 1;
								}
								if (entity.params[33] == 1) {
									entity.params[33] = 0;
									GameCanvas.findActor(entity.params[32]).params[33] = 1;
								}
							}
							if (entity.params[33] == 1 && entity.params[24] == 2) {
								entity.params[24] = 1;
							}
							// Any reaction other than 2 switches a character not already reacting
							// into state 8 with params[28] 2 and restarts its event counter;
							// returning to 2 puts it into state 7 running its default events and
							// clears the partner's flag. A partner value of 127 means no partner
							// is touched.
							if (entity.params[24] != 2) {
								if (entity.params[15] != 8 && entity.params[28] != 3 && entity.params[28] != 4 && entity.params[28] != 2) {
									entity.params[25] = 0;
									entity.params[15] = 8;
									entity.params[28] = 2;
									if (entity.params[32] != 127 && entity.params[33] == 0) {
										GameCanvas.findActor(entity.params[32]).params[33] = 1;
									}
								}
							}
							else if (entity.params[15] != 7 && entity.params[28] != 3 && entity.params[28] != 1 && entity.params[28] != 2 && entity.params[24] != 1) {
								entity.params[15] = 7;
								entity.params[28] = 1;
								if (entity.params[32] != 127) {
									GameCanvas.findActor(entity.params[32]).params[33] = 0;
								}
							}
						}
					}
				}
			}
			// Touching a character stops movement; a newly touched character seeds counters[30]
			// from its gameState block and resets the reaction timer. Touching a prop or trigger
			// at unlock level 0 also stops movement and unlocks flag 0.
			if (Actor.touchedId >= 0 && (GameCanvas.counters[0] == 0 || GameCanvas.reactionRefresh == 1)) {
				Actor a = null;
				final int slot;
				if ((slot = GameCanvas.findSlotById(Actor.touchedId)) > -1) {
					a = GameCanvas.actors[slot];
				}
				if (a.kind == 4) {
					Actor.moveDx = 0;
					Actor.moveDy = 0;
					if (prevTouch != Actor.touchedId && Actor.touchedId > 0 && !Actor.engaged && (GameCanvas.counters[0] != 2 || GameCanvas.reactionRefresh == 1)) {
						GameCanvas.counters[30] = GameCanvas.gameState[150 + a.params[12] * 8 + 0];
						GameCanvas.reactionTimer = 0;
						GameCanvas.reactionRefresh = 0;
					}
					if (GameCanvas.unlockLevel < 2) {
						GameCanvas.unlockFlag(1);
					}
				}
				else if ((a.kind == 2 || a.kind == 1 || a.kind == 5) && GameCanvas.unlockLevel == 0) {
					Actor.moveDx = 0;
					Actor.moveDy = 0;
					GameCanvas.unlockFlag(0);
				}
			}
			// counters[30] is refreshed on a new character touch when not engaged, or while
			// engaged when moodRefresh asks for it.
			if (Actor.touchedId > 0) {
				if (prevTouch != Actor.touchedId) {
					final Actor a;
					if ((a = GameCanvas.actors[GameCanvas.findSlotById(Actor.touchedId)]).kind == 4 && GameCanvas.counters[0] != 2 && !Actor.engaged) {
						GameCanvas.counters[30] = GameCanvas.gameState[150 + a.params[12] * 8 + 0];
					}
				}
				else {
					final Actor a;
					if (prevTouch == Actor.touchedId && (a = GameCanvas.actors[GameCanvas.findSlotById(Actor.touchedId)]).kind == 4 && GameCanvas.counters[0] != 1 && GameCanvas.moodRefresh && Actor.engaged) {
						GameCanvas.moodRefresh = false;
						GameCanvas.counters[30] = GameCanvas.gameState[150 + a.params[12] * 8 + 0];
					}
				}
			}
		}
		// Blocking pass; it runs for both useRange values, and each visible character's box is
		// written into player.bounds as it is tested.
		for (int b = 0; b < GameCanvas.counters[3]; ++b) {
			final Actor entity;
			if ((entity = GameCanvas.actors[b]) != null) {
				if (entity.kind == 4 && !entity.hidden) {
					Actor.player.bounds[0] = entity.worldX - 96;
					Actor.player.bounds[1] = entity.worldY - 96;
					Actor.player.bounds[2] = entity.worldX + 96;
					Actor.player.bounds[3] = entity.worldY + 96;
					if (inRect(px, py, Actor.player.bounds)) {
						return false;
					}
				}
				else if (entity.kind == 8 && entity.params[0] == 0 && useRange && (entity.flags & 0x1000) != 0x0) {
					if (inRect(px, py, entity.bounds)) {
						return false;
					}
				}
				else if (entity.kind == 5 && entity.params[0] == 0 && useRange && (entity.flags & 0x1000) != 0x0) {
					final int[] array = new int[8];
					if (entity.params[1] == 64) {
						array[0] = entity.worldX;
						array[1] = entity.worldY;
						array[2] = entity.worldX + (entity.params[3] * GameCanvas.cellWidth << 4);
						array[3] = entity.worldY - (entity.params[3] * GameCanvas.cellHeight << 4);
						array[4] = entity.worldX + (entity.params[3] * GameCanvas.cellWidth << 4) + (entity.params[2] * GameCanvas.cellWidth << 4);
						array[5] = entity.worldY - (entity.params[3] * GameCanvas.cellHeight << 4) + (entity.params[2] * GameCanvas.cellHeight << 4);
						array[6] = entity.worldX + (entity.params[2] * GameCanvas.cellWidth << 4);
						array[7] = entity.worldY + (entity.params[2] * GameCanvas.cellHeight << 4);
					}
					else {
						array[0] = entity.worldX;
						array[1] = entity.worldY;
						array[2] = entity.worldX + ((entity.params[1] % 8 + 1) * GameCanvas.cellWidth << 4);
						array[3] = entity.worldY - ((entity.params[1] % 8 + 1) * GameCanvas.cellHeight << 4);
						array[4] = entity.worldX + ((entity.params[1] % 8 + 1) * GameCanvas.cellWidth << 4) + ((entity.params[1] / 8 + 1) * GameCanvas.cellWidth << 4);
						array[5] = entity.worldY - ((entity.params[1] % 8 + 1) * GameCanvas.cellHeight << 4) + ((entity.params[1] / 8 + 1) * GameCanvas.cellHeight << 4);
						array[6] = entity.worldX + ((entity.params[1] / 8 + 1) * GameCanvas.cellWidth << 4);
						array[7] = entity.worldY + ((entity.params[1] / 8 + 1) * GameCanvas.cellHeight << 4);
					}
					if (pointInPolygon(px, py, array)) {
						return false;
					}
				}
			}
		}
		// The map spans mapWidth * cellWidth pixels, converted to world units. Example: 20 cells
		// of 16 pixels give a limit of 5120.
		if (px < 0) {
			return false;
		}
		if (py < 0) {
			return false;
		}
		if (px >= ((GameCanvas.mapWidth * GameCanvas.cellWidth) << 4)) {
			return false;
		}
		if (py >= ((GameCanvas.mapHeight * GameCanvas.cellHeight) << 4)) {
			return false;
		}
		return true;
	}

	/**
	 * True for modes 0, 1, 7 and 8 and any value not listed.
	 */
	static boolean isFreeMode() {
		boolean ok = true;
		switch (Actor.mode) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 9:
			case 10: {
				ok = false;
				break;
			}
		}
		return ok;
	}

	/**
	 * isLastFrame is sampled before moving so the mode logic sees the animation state of this
	 * tick.
	 */
	private void moveStep() {
		final boolean finished = this.isLastFrame();
		final int dx = Actor.moveDx;
		final int dy = Actor.moveDy;
		final boolean isBlocked = !canMoveTo(this.worldX + dx, this.worldY + dy, false);
		if (!isBlocked) {
			this.worldX += dx;
			this.worldY += dy;
		}
		else {
			// A blocked diagonal move tries each axis alone; a blocked vertical move sidesteps 48
			// units and a horizontal one 24 units, toward the nearer edge of player.bounds, which
			// holds the box of the last visible character canMoveTo checked. If the result is
			// still blocked the player goes back to lastX, lastY.
			if (dx != 0 && dy != 0) {
				if (canMoveTo(Actor.player.worldX + dx, Actor.player.worldY, true)) {
					Actor.player.worldX += dx;
				}
				else if (canMoveTo(Actor.player.worldX, Actor.player.worldY + dy, true)) {
					Actor.player.worldY += dy;
				}
			}
			else if (dy != 0) {
				if (Math.abs(Actor.player.bounds[0] - Actor.player.worldX) < Math.abs(Actor.player.bounds[2] - Actor.player.worldX)) {
					Actor.player.worldX -= 48;
				}
				else {
					Actor.player.worldX += 48;
				}
			}
			else if (dx != 0) {
				if (Math.abs(Actor.player.bounds[1] - Actor.player.worldY) < Math.abs(Actor.player.bounds[3] - Actor.player.worldY)) {
					Actor.player.worldY -= 24;
				}
				else {
					Actor.player.worldY += 24;
				}
			}
			if (!canMoveTo(Actor.player.worldX, Actor.player.worldY, true)) {
				Actor.player.worldX = Actor.player.lastX;
				Actor.player.worldY = Actor.player.lastY;
			}
		}
		switch (Actor.mode) {
			// Mode 2 replays returnState until returnCount reaches 1, then resets centering and
			// returns to idle.
			case 2: {
				if (finished) {
					if (Actor.returnCount > 1) {
						--Actor.returnCount;
						Actor.player.setAnimation(1);
						Actor.player.setAnimation(Actor.returnState);
						return;
					}
					GameCanvas.checkTimer();
					Actor.centered = 0;
					this.setMode(0);
					return;
				}
				break;
			}
			case 3: {
				// Path following: a tick with no progress since the last one snaps to the
				// waypoint; otherwise the player steps toward it and advances once within 4 pixels
				// on both axes. After the last waypoint an off-screen player starts event 179 and
				// the queued mode takes over.
				if (this.pathIndex < this.path.length >> 1) {
					if (Actor.lastPathX == this.worldX && Actor.lastPathY == this.worldY) {
						this.worldX = this.path[this.pathIndex * 2];
						this.worldY = this.path[this.pathIndex * 2 + 1];
						Actor.lastPathX = (Actor.lastPathY = 0);
						++this.pathIndex;
						return;
					}
					Actor.lastPathX = this.worldX;
					Actor.lastPathY = this.worldY;
					this.moveToward(this.path[this.pathIndex * 2], this.path[this.pathIndex * 2 + 1]);
					if (this.withinRange(this.path[this.pathIndex * 2], this.path[this.pathIndex * 2 + 1], 4)) {
						++this.pathIndex;
						Actor.lastPathX = (Actor.lastPathY = 0);
						return;
					}
					break;
				}
				final int x = Actor.player.worldX + GameCanvas.scrollX - Actor.player.offsetX >> 4;
				final int y = Actor.player.worldY + GameCanvas.scrollY - Actor.player.offsetY >> 4;
				if (x <= 0 || x >= GameCanvas.screenWidth || y <= 0 || y >= GameCanvas.screenHeight) {
					GameCanvas.startEvent(179, -1, -1, -1, -1);
				}
				this.setMode(Actor.pendingMode);
				this.pathIndex = 0;
				return;
			}
			// Mode 4 waits for pending actions to finish, mode 5 hands over to 6 and 6 to 4 when
			// their one-shot animations end, and mode 9 advances the turn every tick.
			case 4: {
				if (GameCanvas.counters[0] != 1 && GameCanvas.processPendingActions()) {
					this.setMode(9);
					return;
				}
				break;
			}
			case 5: {
				if (finished) {
					Actor.waitingForMove = true;
					this.setMode(6);
					return;
				}
				break;
			}
			case 6: {
				if (finished) {
					Actor.waitingForMove = true;
					this.setMode(4);
					Actor.pendingMode = 0;
					return;
				}
				break;
			}
			case 9: {
				GameCanvas.advanceTurn();
				return;
			}
			default: {
				// Held direction keys move the player only while counters[0] is 0, and also end
				// any engagement; without direction keys the player returns to idle.
				if ((GameCanvas.heldKeys & 0x3C3DE) > 0) {
					if (GameCanvas.counters[0] == 0) {
						if (Actor.engaged) {
							Actor.engaged = false;
						}
						this.readInput();
						if (GameCanvas.busy) {
							++Actor.eventCounter;
							if (Actor.eventCounter > 5) {
								GameCanvas.busy = false;
							}
						}
					}
				}
				else if (GameCanvas.counters[0] == 0) {
					this.setMode(0);
				}
				// The action key acts on the touched actor: props turn their linked group off,
				// characters become the target and are travelled to with 8 if they have a link id
				// or 7 otherwise, and armed walk-on triggers stop the player and start an event or
				// dispatch to a unit.
				if ((GameCanvas.pressedKeys & 0x40020) > 0 && GameCanvas.counters[0] == 0 && Actor.touchedId >= 0) {
					Actor a = null;
					final int slot;
					if ((slot = GameCanvas.findSlotById(Actor.touchedId)) > -1) {
						a = GameCanvas.actors[slot];
					}
					if (a.kind != 5 && a.kind != 8) {
						Actor.player.faceX(a.worldX);
						Actor.player.faceY(a.worldY);
					}
					switch (a.kind) {
						case 1:
						case 2: {
							Actor.player.looping = true;
							Actor.player.setAnimation(0 + Actor.player.dirY);
							GameCanvas.setGroupActiveById(a.linkId, false);
							Actor.savedTargetId = Actor.touchedId;
							break;
						}
						case 4: {
							Actor.player.looping = true;
							Actor.player.setAnimation(0 + Actor.player.dirY);
							Actor.target = a;
							if (a.linkId > 0) {
								GameCanvas.travelTo(a, 8);
							}
							else {
								GameCanvas.travelTo(a, 7);
							}
							Actor.engaged = true;
							break;
						}
						case 5:
						case 8: {
							if (a.params[0] == 2 && (a.flags & 0x1000) != 0x0) {
								Actor.moveDx = 0;
								Actor.moveDy = 0;
								Actor.player.worldX = Actor.player.lastX;
								Actor.player.worldY = Actor.player.lastY;
								if (a.kind == 8) {
									if (a.params[4] <= 0) {
										GameCanvas.startEvent(a.params[5], a.params[6], a.params[7], a.params[8], -1);
									}
									else {
										GameCanvas.dispatchToUnit(a.params[4], a.params[5], a.params[6], a.params[7]);
									}
								}
								else if (a.params[5] <= 0) {
									GameCanvas.startEvent(a.params[6], a.params[7], a.params[8], a.params[9], -1);
								}
								else {
									GameCanvas.dispatchToUnit(a.params[5], a.params[6], a.params[7], a.params[8]);
								}
							}
							break;
						}
						default: {
							break;
						}
					}
				}
				// idleTime grows only while idle; any other mode resets the idle counters.
				if (Actor.mode == 0) {
					GameCanvas.idleTime += GameCanvas.frameDelta;
					return;
				}
				GameCanvas.idleTime = 0;
				GameCanvas.idleFrame = 0;
				GameCanvas.idleStage = 0;
				break;
			}
		}
	}

	/**
	 * dx and dy are -1 for no movement or the facing index otherwise. Later single-key checks
	 * override the earlier pairs and give diagonals. The step is 6 pixels, or 3 during the slow
	 * start.
	 */
	private void readInput() {
		int dx = -1;
		int dy = -1;
		int step = 6;
		Actor.moveDx = 0;
		Actor.moveDy = 0;
		if ((GameCanvas.heldKeys & 0x10040) > 0) {
			this.dirY = 1;
			this.dirX = (dx = 0);
		}
		else if ((GameCanvas.heldKeys & 0x8010) > 0) {
			this.dirX = (dx = 1);
			this.dirY = 1;
		}
		if ((GameCanvas.heldKeys & 0x20100) > 0) {
			dy = 1;
			this.dirY = 1;
		}
		else if ((GameCanvas.heldKeys & 0x4004) > 0) {
			dy = 0;
			this.dirY = 0;
		}
		if ((GameCanvas.heldKeys & 0x2) > 0) {
			dx = 1;
			this.dirX = 1;
			dy = 0;
			this.dirY = 0;
		}
		else if ((GameCanvas.heldKeys & 0x8) > 0) {
			dx = 0;
			this.dirX = 0;
			dy = 0;
			this.dirY = 0;
		}
		else if ((GameCanvas.heldKeys & 0x80) > 0) {
			dx = 1;
			this.dirX = 1;
			dy = 1;
			this.dirY = 1;
		}
		else if ((GameCanvas.heldKeys & 0x200) > 0) {
			dx = 0;
			this.dirX = 0;
			dy = 1;
			this.dirY = 1;
		}
		if (GameCanvas.gameState[35] >= 80 && Actor.idleStep < 4) {
			step = 3;
			++Actor.idleStep;
		}
		if (dx > -1) {
			Actor.moveDx = step << 4;
			Actor.moveDx *= horizontalSign[this.dirX];
		}
		if (dy > -1) {
			Actor.moveDy = step << 4;
			Actor.moveDy *= verticalSign[this.dirY];
		}
		// Diagonals are scaled to 2/3 horizontally and 1/3 vertically, straight moves to 4/5.
		// Example: step 96 units with dirX 1 and dirY 1 gives -96 and 96, then -64 and 32; a
		// straight step becomes 4 * 96 / 5 = 76.
		if (Actor.moveDx != 0 && Actor.moveDy != 0) {
			Actor.moveDx = (Actor.moveDx << 1) / 3;
			Actor.moveDy /= 3;
		}
		else {
			Actor.moveDx = 4 * Actor.moveDx / 5;
			Actor.moveDy = 4 * Actor.moveDy / 5;
		}
		if (Actor.moveDx != 0 || Actor.moveDy != 0) {
			GameCanvas.prevPhase = 1;
			this.setMode(1);
		}
	}

	/**
	 * Runs the command queued in params[20] with argument params[21]: 1 starts a group, 2 and 3
	 * set a group inactive or active, 4 and 5 run a global or character event script whose start
	 * and length are big-endian 16-bit values in a 6-byte entry, 6 restores the state saved in
	 * params[16] and advances its event counter. A handled command clears params[20]; any other
	 * value leaves it.
	 */
	private void applyAnimCommand() {
		switch (this.params[20]) {
			case 1: {
				GameCanvas.startGroupById(this.params[21]);
				break;
			}
			case 2: {
				GameCanvas.setGroupActiveById(this.params[21], false);
				break;
			}
			case 3: {
				GameCanvas.setGroupActiveById(this.params[21], true);
				break;
			}
			case 4: {
				GameCanvas.runEvents((GameCanvas.globalEvents[this.params[21] * 6] & 0xFF) << 8 | (GameCanvas.globalEvents[this.params[21] * 6 + 1] & 0xFF), (GameCanvas.globalEvents[this.params[21] * 6 + 2] & 0xFF) << 8 | (GameCanvas.globalEvents[this.params[21] * 6 + 2 + 1] & 0xFF), GameCanvas.globalEvents, GameCanvas.globalEventData);
				break;
			}
			case 5: {
				GameCanvas.runEvents((GameCanvas.actorEvents[this.params[21] * 6] & 0xFF) << 8 | (GameCanvas.actorEvents[this.params[21] * 6 + 1] & 0xFF), (GameCanvas.actorEvents[this.params[21] * 6 + 2] & 0xFF) << 8 | (GameCanvas.actorEvents[this.params[21] * 6 + 2 + 1] & 0xFF), GameCanvas.actorEvents, GameCanvas.actorEventData);
				break;
			}
			case 6: {
				this.params[15] = this.params[16];
				if (this.params[16] == 8) {
					++this.params[25];
				} else if (this.params[16] == 7) {
					++this.params[27];
					break;
				}
				break;
			}
			default: {
				return;
			}
		}
		this.params[20] = 0;
	}

	/**
	 * Character state machine on params[15]: 0 idle, 1 waiting before the reply to the player
	 * (sub-state in params[17]), 3 walking a path, 4 and 5 one-shot reply animations, 6 a one-shot
	 * followed by its command, 7 default events, 8 reaction events. params[30] remembers the state
	 * to return to after a reaction.
	 */
	private void updateState() {
		final boolean finished = this.isLastFrame();
		switch (this.params[15]) {
			case 0: {
				this.looping = true;
				this.params[30] = 0;
				return;
			}
			case 1: {
				switch (this.params[17]) {
					case 4: {
						if (Actor.startDelay > 0) {
							--Actor.startDelay;
							return;
						}
						this.params[15] = 4;
						this.looping = false;
						this.setAnimation(Actor.nextStateA);
						// The name byte is read as unsigned, so -3 becomes 253. The reply box goes
						// to position 1 when the player is more than 2880 units (180 pixels) below
						// the zone's top edge, otherwise to 2.
						if (GameCanvas.replyText != "") {
							GameCanvas.splitParts(GameCanvas.replyText);
							int nameIndex = GameCanvas.actorData[Actor.target.params[12] * 194];
							if (nameIndex < 0) {
								nameIndex = 256 + nameIndex;
							}
							GameCanvas.labels[0] = GameCanvas.readString(GameCanvas.textData, nameIndex);
							GameCanvas.counters[6] = Actor.target.params[22];
							GameCanvas.counters[7] = 2;
							GameCanvas.startEvent(180, 30, -1, -1, -1);
							final int zoneTop = Actor.zoneY1[GameCanvas.currentZone];
							if (Actor.player.worldY > zoneTop + 2880) {
								GameCanvas.counters[7] = 1;
							}
							else {
								GameCanvas.counters[7] = 2;
							}
							GameCanvas.setMode(1);
							GameCanvas.replyText = "";
							return;
						}
						break;
					}
					case 5: {
						if (Actor.pauseDelay > 0) {
							--Actor.pauseDelay;
							return;
						}
						Actor.inBattle = true;
						this.params[15] = 5;
						this.looping = false;
						this.setAnimation(Actor.nextStateC);
						break;
					}
				}
				return;
			}
			case 3: {
				this.params[30] = 3;
				// When the path ends the character stands idle facing its last direction and runs
				// its queued command.
				if (this.pathIndex < this.path.length >> 1) {
					this.looping = true;
					this.moveToward(this.path[this.pathIndex * 2], this.path[this.pathIndex * 2 + 1]);
					if (this.withinRange(this.path[this.pathIndex * 2], this.path[this.pathIndex * 2 + 1], 4)) {
						++this.pathIndex;
						return;
					}
					break;
				}
				this.params[15] = 0;
				this.setAnimation(0 + this.dirY);
				this.pathIndex = 0;
				this.applyAnimCommand();
				break;
			}
			case 4: {
				if (finished) {
					Actor.ready = true;
					this.setAnimation(1);
					this.params[15] = 0;
					return;
				}
				break;
			}
			case 5: {
				if (finished) {
					Actor.ready = true;
					this.setAnimation(1);
					this.params[15] = 0;
					this.params[28] = 0;
					return;
				}
				break;
			}
			case 6: {
				this.params[30] = 6;
				if (finished) {
					this.params[15] = 0;
					this.frame = 0;
					this.frameTick = 0;
					this.applyAnimCommand();
					return;
				}
				break;
			}
			case 7: {
				if (this.params[28] != 3) {
					// t is the length of the default event entry; the counter params[27] wraps to
					// 0 on reaching it, so t 3 runs steps 0, 1, 2, 0.
					final int t = (GameCanvas.actorEvents[this.params[26] * 6 + 2] & 0xFF) << 8 | (GameCanvas.actorEvents[this.params[26] * 6 + 2 + 1] & 0xFF);
					if (this.params[27] >= t) {
						this.params[27] = 0;
					}
					GameCanvas.runEvent((GameCanvas.actorEvents[this.params[26] * 6] & 0xFF) << 8 | (GameCanvas.actorEvents[this.params[26] * 6 + 1] & 0xFF), GameCanvas.actorEvents, GameCanvas.actorEventData, this.params[27]);
					if (this.params[15] != 3 && this.params[15] != 6) {
						++this.params[27];
					}
					this.params[20] = 6;
					return;
				}
				break;
			}
			case 8: {
				if (this.params[28] != 3) {
					// While runEvent succeeds the reaction keeps stepping through entry
					// params[24]; when it fails the character returns to the saved state,
					// params[16] becomes 7 and params[28] 4.
					final int u = (GameCanvas.actorEvents[this.params[24] * 6 + 2] & 0xFF) << 8 | (GameCanvas.actorEvents[this.params[24] * 6 + 2 + 1] & 0xFF);
					if (this.params[25] >= u) {
						this.params[25] = 0;
					}
					if (GameCanvas.runEvent((GameCanvas.actorEvents[this.params[24] * 6] & 0xFF) << 8 | (GameCanvas.actorEvents[this.params[24] * 6 + 1] & 0xFF), GameCanvas.actorEvents, GameCanvas.actorEventData, this.params[25])) {
						if (this.params[15] != 3 && this.params[15] != 6) {
							++this.params[25];
						}
						this.params[20] = 6;
						return;
					}
					this.params[16] = 7;
					this.params[15] = this.params[30];
					this.params[28] = 4;
					return;
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * The 0x4000 latch makes an area act once per entry; checkTouched clears it when the player
	 * leaves. params[0] selects the behaviour: 0 blocks and pushes the player aside, 1 fires its
	 * event, 2 only counts waitTicks here and fires through the action key instead.
	 */
	private void interact() {
		if ((this.flags & 0x4000) != 0x0) {
			return;
		}
		this.flags |= 0x4000;
		if ((this.flags & 0x2000) != 0x0) {
			this.flags &= ~0x1000;
		}
		switch (this.params[0]) {
			case 0: {
				this.flags &= ~0x4000;
				final int oldx = Actor.player.worldX;
				final int oldy = Actor.player.worldY;
				Actor.player.worldX = Actor.player.lastX;
				Actor.player.worldY = Actor.player.lastY;
				// A blocking rectangle slides the player like moveStep does, using this trigger's
				// bounds to pick the nearer side, and falls back to lastX, lastY if the result is
				// still blocked.
				if (this.kind == 8) {
					if (Actor.moveDx != 0 && Actor.moveDy != 0) {
						if (canMoveTo(Actor.player.worldX + Actor.moveDx, Actor.player.worldY, true)) {
							Actor.player.worldX += Actor.moveDx;
						}
						else if (canMoveTo(Actor.player.worldX, Actor.player.worldY + Actor.moveDy, true)) {
							Actor.player.worldY += Actor.moveDy;
						}
					}
					else if (Actor.moveDy != 0) {
						if (Math.abs(this.bounds[0] - Actor.player.worldX) < Math.abs(this.bounds[2] - Actor.player.worldX)) {
							Actor.player.worldX -= 48;
						}
						else {
							Actor.player.worldX += 48;
						}
					}
					else if (Actor.moveDx != 0) {
						if (Math.abs(this.bounds[1] - Actor.player.worldY) < Math.abs(this.bounds[3] - Actor.player.worldY)) {
							Actor.player.worldY -= 24;
						}
						else {
							Actor.player.worldY += 24;
						}
					}
					if (!canMoveTo(Actor.player.worldX, Actor.player.worldY, true)) {
						Actor.player.worldX = Actor.player.lastX;
						Actor.player.worldY = Actor.player.lastY;
						return;
					}
					break;
				}
				else {
					// A blocking shape probes 192 and 96 units to the side but moves the player
					// only 48 and 24; if the point the player pushed into turns out passable, the
					// player is put back at lastX, lastY instead.
					if (Actor.moveDx != 0 && Actor.moveDy != 0) {
						if (Actor.moveDx > 0 && Actor.moveDy > 0) {
							if (canMoveTo(Actor.player.worldX - 192, Actor.player.worldY + 96, true)) {
								Actor.player.worldX -= 48;
								Actor.player.worldY += 24;
							}
						}
						else if (Actor.moveDx < 0 && Actor.moveDy > 0) {
							if (canMoveTo(Actor.player.worldX + 192, Actor.player.worldY + 96, true)) {
								Actor.player.worldX += 48;
								Actor.player.worldY += 24;
							}
						}
						else if (Actor.moveDx > 0 && Actor.moveDy < 0) {
							if (canMoveTo(Actor.player.worldX - 192, Actor.player.worldY - 96, true)) {
								Actor.player.worldX -= 48;
								Actor.player.worldY -= 24;
							}
						}
						else if (Actor.moveDx < 0 && Actor.moveDy < 0 && canMoveTo(Actor.player.worldX + 192, Actor.player.worldY - 96, true)) {
							Actor.player.worldX += 48;
							Actor.player.worldY -= 24;
						}
						if (canMoveTo(oldx, oldy, true)) {
							Actor.player.worldX = Actor.player.lastX;
							Actor.player.worldY = Actor.player.lastY;
							return;
						}
						break;
					}
					else {
						if (Actor.moveDy != 0) {
							if (canMoveTo(Actor.player.worldX + 192, oldy, true)) {
								Actor.player.worldX += 48;
								if (Actor.moveDy > 0) {
									Actor.player.worldY += 24;
								}
								else {
									Actor.player.worldY -= 24;
								}
							}
							else if (canMoveTo(Actor.player.worldX - 192, oldy, true)) {
								Actor.player.worldX -= 48;
								if (Actor.moveDy > 0) {
									Actor.player.worldY += 24;
								}
								else {
									Actor.player.worldY -= 24;
								}
							}
						}
						else if (Actor.moveDx != 0) {
							if (canMoveTo(Actor.player.worldX, Actor.player.worldY + 96, true)) {
								Actor.player.worldY += 24;
								if (Actor.moveDx > 0) {
									Actor.player.worldX += 48;
								}
								else {
									Actor.player.worldX -= 48;
								}
							}
							else if (canMoveTo(Actor.player.worldX, Actor.player.worldY - 96, true)) {
								Actor.player.worldY -= 24;
								if (Actor.moveDx > 0) {
									Actor.player.worldX += 48;
								}
								else {
									Actor.player.worldX -= 48;
								}
							}
						}
						if (canMoveTo(oldx, oldy, true)) {
							Actor.player.worldX = Actor.player.lastX;
							Actor.player.worldY = Actor.player.lastY;
							return;
						}
						break;
					}
				}
			}
			case 1: {}
			case 2: {
				// Events with a unit in params[5] (params[4] for kind 8) go to dispatchToUnit;
				// zero or negative units start a plain event with the next parameters.
				boolean trigger = true;
				if (this.params[0] == 2) {
					trigger = false;
					this.flags &= ~0x4000;
					++Actor.waitTicks;
				}
				if (trigger) {
					if (this.kind == 8) {
						if (this.params[4] <= 0) {
							GameCanvas.startEvent(this.params[5], this.params[6], this.params[7], this.params[8], -1);
						}
						else {
							GameCanvas.dispatchToUnit(this.params[4], this.params[5], this.params[6], this.params[7]);
						}
					}
					else if (this.params[5] <= 0) {
						GameCanvas.startEvent(this.params[6], this.params[7], this.params[8], this.params[9], -1);
					}
					else {
						GameCanvas.dispatchToUnit(this.params[5], this.params[6], this.params[7], this.params[8]);
					}
					break;
				}
				break;
			}
		}
	}

	/**
	 * Only armed areas react; a player outside the rectangle or shape clears the latch so the next
	 * entry fires again. Firing is skipped while counters[0] is 1 or 2.
	 */
	private void checkTouched() {
		if ((this.flags & 0x1000) == 0x0) {
			return;
		}
		final int px = Actor.player.worldX;
		final int py = Actor.player.worldY;
		final int[] array = new int[8];
		if (this.kind == 8) {
			if (px < this.bounds[0]) {
				this.flags &= ~0x4000;
				return;
			}
			if (px > this.bounds[2]) {
				this.flags &= ~0x4000;
				return;
			}
			if (py < this.bounds[1]) {
				this.flags &= ~0x4000;
				return;
			}
			if (py > this.bounds[3]) {
				this.flags &= ~0x4000;
				return;
			}
		}
		else {
			if (this.params[1] == 64) {
				array[0] = this.worldX;
				array[1] = this.worldY;
				array[2] = this.worldX + (this.params[3] * GameCanvas.cellWidth << 4);
				array[3] = this.worldY - (this.params[3] * GameCanvas.cellHeight << 4);
				array[4] = this.worldX + (this.params[3] * GameCanvas.cellWidth << 4) + (this.params[2] * GameCanvas.cellWidth << 4);
				array[5] = this.worldY - (this.params[3] * GameCanvas.cellHeight << 4) + (this.params[2] * GameCanvas.cellHeight << 4);
				array[6] = this.worldX + (this.params[2] * GameCanvas.cellWidth << 4);
				array[7] = this.worldY + (this.params[2] * GameCanvas.cellHeight << 4);
			}
			else {
				array[0] = this.worldX;
				array[1] = this.worldY;
				array[2] = this.worldX + ((this.params[1] % 8 + 1) * GameCanvas.cellWidth << 4);
				array[3] = this.worldY - ((this.params[1] % 8 + 1) * GameCanvas.cellHeight << 4);
				array[4] = this.worldX + ((this.params[1] % 8 + 1) * GameCanvas.cellWidth << 4) + ((this.params[1] / 8 + 1) * GameCanvas.cellWidth << 4);
				array[5] = this.worldY - ((this.params[1] % 8 + 1) * GameCanvas.cellHeight << 4) + ((this.params[1] / 8 + 1) * GameCanvas.cellHeight << 4);
				array[6] = this.worldX + ((this.params[1] / 8 + 1) * GameCanvas.cellWidth << 4);
				array[7] = this.worldY + ((this.params[1] / 8 + 1) * GameCanvas.cellHeight << 4);
			}
			if (!pointInPolygon(px, py, array)) {
				this.flags &= ~0x4000;
				return;
			}
		}
		if (GameCanvas.counters[0] != 2 && GameCanvas.counters[0] != 1) {
			this.interact();
		}
	}

	/**
	 * Treats pts as a convex polygon of x, y pairs and accepts the point when no edge cross
	 * product is negative, so points on an edge count as inside. Example: edge (0,0) to (10,0) and
	 * point (5,5) give 5 * 10 - 0 * 5 = 50, which passes that edge.
	 */
	private static boolean pointInPolygon(final int px, final int py, final int[] pts) {
		for (int v = 0; v < pts.length; v += 2) {
			final int x1 = pts[v];
			final int y1 = pts[v + 1];
			final int x2 = pts[(v + 2) % pts.length];
			final int y2 = pts[(v + 3) % pts.length];
			final int cross = (py - y1) * (x2 - x1) - (y2 - y1) * (px - x1);
			if (cross < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Maps values above 32768 to negatives: 65535 becomes -1, while 32768 itself stays positive.
	 */
	private static int toSignedShort(int v) {
		if (v > 32768) {
			v -= 65536;
		}
		return v;
	}

	/**
	 * dirX 1 faces decreasing x; an equal coordinate keeps the old facing.
	 */
	final void faceX(final int targetX) {
		if (targetX < this.worldX) {
			this.dirX = 1;
		}
		else if (targetX > this.worldX) {
			this.dirX = 0;
		}
	}

	/**
	 * Compares against a point 720 units (45 pixels) above the actor, roughly its head; characters
	 * also switch to idle animation 0 or 1 for the new facing.
	 */
	final void faceY(final int targetY) {
		if (targetY > this.worldY - 720) {
			this.dirY = 1;
		}
		else if (targetY < this.worldY - 720) {
			this.dirY = 0;
		}
		if (this.kind == 4) {
			this.setAnimation(0 + this.dirY);
		}
	}

	/**
	 * Moves at most 6 pixels per axis per call (3 for characters) and snaps the position to whole
	 * pixels. Example: a target 200 units away is 12 pixels, capped to 6; from worldX 100 the new
	 * x is (6 + 6) << 4 = 192.
	 */
	private void moveToward(final int tx, final int ty) {
		int travelX = tx - this.worldX >> 4;
		int travelY = ty - this.worldY >> 4;
		int maxstep = 6;
		if (this.kind == 4) {
			maxstep = 3;
		}
		if (Math.abs(travelX) > maxstep) {
			travelX = travelX / Math.abs(travelX) * maxstep;
		}
		if (Math.abs(travelY) > maxstep) {
			travelY = travelY / Math.abs(travelY) * maxstep;
		}
		if (travelX > 0) {
			this.dirX = 0;
		}
		else if (travelX < 0) {
			this.dirX = 1;
		}
		if (travelY > 0) {
			this.dirY = 1;
		}
		else if (travelY < 0) {
			this.dirY = 0;
		}
		final int targetX = (this.worldX >> 4) + travelX << 4;
		final int targetY = (this.worldY >> 4) + travelY << 4;
		this.worldX = targetX;
		this.worldY = targetY;
		this.setAnimation(2 + this.dirY);
	}

	/**
	 * Inclusive on all four edges of {x1, y1, x2, y2}.
	 */
	static boolean inRect(final int px, final int py, final int[] r) {
		if (px < r[0]) {
			return false;
		}
		if (px > r[2]) {
			return false;
		}
		if (py < r[1]) {
			return false;
		}
		if (py > r[3]) {
			return false;
		}
		return true;
	}

	/**
	 * True when both axes are within range pixels, a square test rather than a distance.
	 */
	private boolean withinRange(final int px, final int py, final int range) {
		return Math.abs(this.worldX - px) <= (range << 4) && Math.abs(this.worldY - py) <= (range << 4);
	}

	/**
	 * Trigger kinds handle 10 (fire now, ignoring the latch), 11 (arm and reset the latch) and 12
	 * (disarm) and return; other commands fall through to the shared ones. Command 24 sets kind 0,
	 * after which update and draw do nothing.
	 */
	final void onCommand(final int cmd, final int arg1, final int arg2) {
		switch (this.kind) {
			case 8:
			case 5: {
				switch (cmd) {
					case 10: {
						this.flags &= ~0x4000;
						this.interact();
						return;
					}
					case 11: {
						this.flags |= 0x1000;
						this.flags &= ~0x4000;
						return;
					}
					case 12: {
						this.flags &= ~0x1000;
						return;
					}
				}
				break;
			}
		}
		switch (cmd) {
			case 20: {
				this.hidden = false;
				return;
			}
			case 21: {
				this.hidden = true;
				return;
			}
			case 22: {
				this.paused = true;
				return;
			}
			case 23: {
				this.paused = false;
				return;
			}
			case 24: {
				this.kind = 0;
				return;
			}
			case 25: {
				this.group = (byte)arg1;
				if (this.group > 0) {
					this.interactive = true;
					return;
				}
				break;
			}
			case 131: {
				this.dirX = arg1;
				this.dirY = arg2;
				break;
			}
		}
	}

	/**
	 * A new blend level starts a fresh pass from the current sweep position; asking for the level
	 * already active changes nothing.
	 */
	public static void setActiveSet(final int idx) {
		if (Actor.activeSet != idx) {
			Actor.sweepStart = Actor.sweepIndex;
			Actor.sweepDone = false;
			Actor.sweepStarted = false;
			Actor.activeSet = idx;
		}
	}

	// Applies the active set to one loaded sheet per call until all have been visited.
	public static void updateSweep() {
		if (Actor.sweepDone) {
			return;
		}
		// The map sheet is brought to the new level on the first call of a pass; sprite sheets
		// follow one per call on later calls.
		if (GameCanvas.mapSheet.blendLevel != Actor.activeSet) {
			if (applySet(GameCanvas.mapSheet, Actor.activeSet)) {
				GameCanvas.mapSheetDirty = true;
			}
		}
		else {
			boolean found = false;
			// Walks plain slots 0 to 57 cyclically from sweepStart, skipping empty or unmarked
			// slots within the same call. After re-blending, a slot counts as needed only while
			// its sheet is not opaque. Example: sweepStart 56 visits 56, 57, 0, 1 and so on, and
			// the pass ends when the index comes back to 56.
			while (!found && (Actor.sweepIndex != Actor.sweepStart || !Actor.sweepStarted)) {
				if (Actor.sheets[Actor.sweepIndex] != null && Actor.sheetUsed[Actor.sweepIndex]) {
					applySet(Actor.sheets[Actor.sweepIndex], Actor.activeSet);
					Actor.sheetLoaded[Actor.sweepIndex] = !Actor.sheets[Actor.sweepIndex].opaque;
					found = true;
				}
				++Actor.sweepIndex;
				Actor.sweepStarted = true;
				if (Actor.sweepIndex == 58) {
					Actor.sweepIndex = 0;
				}
			}
			if (Actor.sweepIndex == Actor.sweepStart) {
				Actor.sweepDone = true;
			}
		}
	}

	/**
	 * Reports whether the sheet's blend level actually changed, so callers can mark it for redraw.
	 */
	private static boolean applySet(final SpriteFont sheet, final int set) {
		if (set != sheet.blendLevel) {
			sheet.setBlendLevel(set);
			return true;
		}
		return false;
	}
}
