/*
 * Runs a tile-map game on a full-screen MIDP canvas: a thread loads the save and the data
 * resources once, then steps and repaints with a 66 ms sleep between passes until
 * GloftNYN2.c_canvas points elsewhere. Each step advances an open dialog on NUM5 or FIRE, updates
 * the actors, centres the scroll on the player, picks the zone, advances the clock and sets the
 * day tint. Paint then draws the cached map, the actors ordered by worldY, a touch bar and the
 * dialog box. State is static and shared with Actor and SpriteFont; counters holds the dialog mode
 * (0), drawn actor count (2), actor count (3), speaker slot (6), box position (7) and dialog part
 * (8). Event and routine tables are 8-byte records of big-endian shorts dispatched to actors by
 * id.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable {

	/**
	 * 4 means loading is finished: run then steps frames and paint draws; any other value makes
	 * run call loadGame and makes paint stop after clearing the screen.
	 */
	static byte loadState;
	/**
	 * 2160 bytes, read and written by transferSaveData.
	 */
	static byte[] gameState;
	static int[] counters;
	static Actor[] actors;
	static int[] actorIndex;
	/**
	 * Slots of the first counters[2] actors, kept in worldY order across frames by the insertion
	 * sort in paint.
	 */
	static int[] drawOrder;
	/**
	 * Filled from charindex.bin byte by byte with sign extension, so bytes above 127 become
	 * negative.
	 */
	static int[] actorRecordIndex;
	static int[] actionState;
	/**
	 * Character records of 194 bytes each, found at params[12] * 194; step reads bytes 26..34 of a
	 * record and prepareDialog reads bytes 0 and 25.
	 */
	static byte[] actorData;
	static byte[][] outfitPresets;
	static byte[] malePartPairs;
	static byte[] femalePartPairs;
	static byte[] relationLevels;
	static byte[] textData;
	static byte[] tableData;
	static byte[] globalEvents;
	static byte[] globalEventData;
	static byte[] actorEvents;
	static byte[] actorEventData;
	/**
	 * Map offset on screen in 1/16 px, never above 0; paint shifts it right by 4 to get pixels.
	 */
	static int scrollX;
	static int scrollY;
	static int clipW;
	static int clipH;
	static int screenWidth;
	static int screenHeight;
	static int cellWidth;
	static int cellHeight;
	static int mapWidth;
	static int mapHeight;
	static int areaId;
	static int frameCounter;
	static int walkStyle;
	static int gold;
	static int unlockLevel;
	static int reactionRefresh;
	static int reactionTimer;
	/**
	 * heldKeys keeps a key's bit until its release; pressedKeys collects presses and is cleared at
	 * the end of each step, so a given press is seen by one step.
	 */
	static int heldKeys;
	static int pressedKeys;
	static int idleTime;
	static int idleFrame;
	static int idleStage;
	static int prevPhase;
	static int currentZone;
	// game milliseconds a frame: one game minute a second at 15 frames a second
	static long frameDelta = 4000;
	/**
	 * Game time in milliseconds; one game hour is 3600000.
	 */
	static long clock;
	static boolean busy;
	static boolean moodRefresh;
	static boolean mapSheetDirty;
	static boolean compositeDrawing;
	static boolean[] flags = new boolean[5];
	static int[] compositeParams;
	static int[] appliedPalette;
	static String replyText = "";
	static String[] labels;
	static SpriteFont iconSprites;
	static SpriteFont mapSheet;
	static SpriteFont font;
	static Actor targetEffect;
	static Actor playerEffect;
	private static boolean paused;
	/**
	 * One wrapper shared by paint and drawGradientBox; its host is set at the start of each paint,
	 * so drawing through it works only during paint.
	 */
	private static final HostGraphics screen = new HostGraphics();
	private static Image background;
	private static byte[] tiles;
	private static Player sound;
	// shades 6..9 of a part palette for each skin tone, shades 13..15 for each colour
	private static final int[][] skinTones = {
			{0xFFFFE6CC, 0xFFF5D0B0, 0xFFE0B896, 0xFFC89E7C},
			{0xFFF6D2AE, 0xFFE8BC94, 0xFFD2A27A, 0xFFB88862},
			{0xFFE2B48A, 0xFFCE9C72, 0xFFB6845C, 0xFF9C6C48},
			{0xFFC89466, 0xFFB07C52, 0xFF966642, 0xFF7C5234},
			{0xFFA06E44, 0xFF885A36, 0xFF70482A, 0xFF5A3820},
			{0xFF7A4E2E, 0xFF643E24, 0xFF50301A, 0xFF3E2414}
	};
	private static final int[][] colours = {
			{0xFFF0F0F0, 0xFFC8C8C8, 0xFFA0A0A0},
			{0xFF404040, 0xFF282828, 0xFF101010},
			{0xFFF04040, 0xFFC02828, 0xFF901818},
			{0xFF4060F0, 0xFF2840C0, 0xFF182890},
			{0xFF40C040, 0xFF289828, 0xFF187018},
			{0xFFF0E040, 0xFFC8B828, 0xFF989018},
			{0xFFF09040, 0xFFC87028, 0xFF985018},
			{0xFFB040F0, 0xFF8828C0, 0xFF601890},
			{0xFF40E0E0, 0xFF28B0B0, 0xFF188080},
			{0xFFF080C0, 0xFFC86098, 0xFF984070},
			{0xFF906040, 0xFF704830, 0xFF503020},
			{0xFF203880, 0xFF182860, 0xFF101840},
			{0xFFE0D0A0, 0xFFC0B080, 0xFF988860},
			{0xFF608040, 0xFF486030, 0xFF304020},
			{0xFF802030, 0xFF601828, 0xFF401018},
			{0xFFD0A020, 0xFFA88018, 0xFF806010}
	};

	public GameCanvas() {
		// Full-screen mode is set before the size is read, so the stored sizes cover the whole
		// screen.
		this.setFullScreenMode(true);
		GameCanvas.screenWidth = GameCanvas.clipW = this.getWidth();
		GameCanvas.screenHeight = GameCanvas.clipH = this.getHeight();
	}

	static void startThread() {
		// The thread runs whatever canvas GloftNYN2.c_canvas holds when this is called.
		new Thread(GloftNYN2.c_canvas).start();
	}

	static void pauseGame() {
		GameCanvas.paused = true;
	}

	static void resumeGame() {
		GameCanvas.paused = false;
	}

	public final void run() {
		// The loop ends once GloftNYN2.c_canvas refers to another canvas or to null; until loading
		// finishes each pass calls loadGame, and while paused a pass only sleeps.
		while (GloftNYN2.c_canvas == this) {
			if (GameCanvas.loadState != 4) {
				GameCanvas.loadGame();
			}
			else if (!GameCanvas.paused) {
				GameCanvas.step();
				this.repaint();
				this.serviceRepaints();
			}
			try {
				// The 66 ms sleep is what gives the 15 frames a second that frameDelta is scaled
				// to.
				Thread.sleep(66);
			}
			catch (final InterruptedException e) {
			}
		}
	}

	// The save record: gameState, then the clock. A new game reads the same layout from newgame.bin.
	static void transferSaveData(final boolean save) {
		try {
			// Opens the store, creating it if needed; its first addRecord gets record id 1, the id
			// that setRecord and getRecord use.
			final RecordStore store = RecordStore.openRecordStore("GloftNYN2", true);
			if (save) {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final DataOutputStream out = new DataOutputStream(bytes);
				out.write(GameCanvas.gameState);
				out.writeLong(GameCanvas.clock);
				final byte[] record = bytes.toByteArray();
				if (store.getNumRecords() == 0) {
					store.addRecord(record, 0, record.length);
				}
				else {
					store.setRecord(1, record, 0, record.length);
				}
			}
			else {
				// Record 1 when a save exists, otherwise the bundled new-game data in the same
				// layout.
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getNumRecords() > 0 ? store.getRecord(1) : GameCanvas.readResource("/data/newgame.bin")));
				// A fresh array is allocated before the read, so a read that fails part way leaves
				// the bytes read so far and zeros after them, the clock keeps its old value and
				// the exception is dropped.
				GameCanvas.gameState = new byte[2160];
				in.readFully(GameCanvas.gameState);
				GameCanvas.clock = in.readLong();
			}
			store.closeRecordStore();
		}
		catch (final Exception e) {
		}
	}

	static byte[] readResource(final String name) {
		try {
			final InputStream in = GameCanvas.class.getResourceAsStream(name);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		catch (final Exception e) {
			// A missing resource makes getResourceAsStream return null and the read throw; the
			// caught exception turns that into a null result.
			return null;
		}
	}

	private static void loadGame() {
		// The save is read first, so gameState and clock are set before any actor is built.
		GameCanvas.transferSaveData(false);
		GameCanvas.actorData = GameCanvas.readResource("/data/chars.bin");
		final byte[] index = GameCanvas.readResource("/data/charindex.bin");
		GameCanvas.actorRecordIndex = new int[index.length];
		for (int i = 0; i < index.length; ++i) {
			GameCanvas.actorRecordIndex[i] = index[i];
		}
		GameCanvas.relationLevels = GameCanvas.readResource("/data/relations.bin");
		GameCanvas.malePartPairs = GameCanvas.readResource("/data/parts.bin");
		GameCanvas.femalePartPairs = GameCanvas.readResource("/data/femaleparts.bin");
		GameCanvas.textData = GameCanvas.readResource("/data/text.txt");
		GameCanvas.tableData = GameCanvas.readResource("/data/table.txt");
		GameCanvas.globalEvents = GameCanvas.readResource("/data/events.bin");
		GameCanvas.globalEventData = GameCanvas.readResource("/data/eventdata.bin");
		GameCanvas.actorEvents = GameCanvas.readResource("/data/routines.bin");
		GameCanvas.actorEventData = GameCanvas.readResource("/data/routinedata.bin");
		// Runs before the area's actors are built below.
		Actor.allocateArrays();
		// counters is allocated before the area is read because the actor count is stored in
		// counters[3].
		GameCanvas.counters = new int[40];
		GameCanvas.actionState = new int[8];
		try {
			// area.bin holds five unsigned shorts (area id, map width and height in cells, cell
			// width and height in px), then one tile byte per cell row by row, then the actor
			// count and, for each actor, a short count followed by that many shorts of parameters.
			final DataInputStream area = new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource("/data/area.bin")));
			GameCanvas.areaId = area.readUnsignedShort();
			GameCanvas.mapWidth = area.readUnsignedShort();
			GameCanvas.mapHeight = area.readUnsignedShort();
			GameCanvas.cellWidth = area.readUnsignedShort();
			GameCanvas.cellHeight = area.readUnsignedShort();
			GameCanvas.tiles = new byte[GameCanvas.mapWidth * GameCanvas.mapHeight];
			area.readFully(GameCanvas.tiles);
			final int count = area.readUnsignedShort();
			GameCanvas.actors = new Actor[count];
			GameCanvas.drawOrder = new int[count];
			GameCanvas.actorIndex = new int[count];
			for (int i = 0; i < count; ++i) {
				final int[] row = new int[area.readUnsignedShort()];
				for (int k = 0; k < row.length; ++k) {
					row[k] = area.readUnsignedShort();
				}
				// Each actor is given its parameter row and its slot number.
				GameCanvas.actors[i] = new Actor(row, i);
			}
			// Set only after every actor is read, so if the read fails counters[3] stays 0 and
			// step, paint and findSlotById see no actors.
			GameCanvas.counters[3] = count;
		}
		catch (final Exception e) {
		}
		// Sheet indices 0..205 are each offered to Actor.loadSheetIfFlagged.
		for (int i = 0; i < 206; ++i) {
			Actor.loadSheetIfFlagged(i);
		}
		// Sprite resources 0, 1 and 2 become the font, the icons and the map tiles; with mask 1
		// the first two call cacheFrames with 0.
		GameCanvas.font = GameCanvas.createSpriteSimple(0, 1, false);
		GameCanvas.iconSprites = GameCanvas.createSpriteSimple(1, 1, false);
		GameCanvas.mapSheet = GameCanvas.createFrameSprite(2, 0, 0, false);
		GameCanvas.targetEffect = new Actor(new int[] {7, 0, 0, 0, 0}, 0);
		GameCanvas.playerEffect = new Actor(new int[] {7, 0, 0, 0, 0}, 0);
		// Map-sized off-screen image that paint fills with tiles while mapSheetDirty is set and
		// then copies each frame at the scroll offset.
		GameCanvas.background = Image.createImage(GameCanvas.mapWidth * GameCanvas.cellWidth, GameCanvas.mapHeight * GameCanvas.cellHeight);
		GameCanvas.mapSheetDirty = true;
		// Set last: run and paint treat 4 as fully loaded, so nothing is stepped or drawn from
		// half-loaded data.
		GameCanvas.loadState = 4;
	}

	private static SpriteFont readSprite(final int res) {
		return new SpriteFont(GameCanvas.readResource("/sprites/" + res + ".bin"), 0);
	}

	static SpriteFont createSpriteSimple(final int res, final int mask, final boolean keep) {
		return GameCanvas.createSprite(res, mask, 0, keep);
	}

	static SpriteFont createSprite(final int res, final int mask, final int mode, final boolean keep) {
		// SpriteFont.dualPalette is a global read while the sprite loads; it is forced on only for
		// a mode 2 read and then restored, so other sprites keep the previous value.
		final boolean dual = SpriteFont.dualPalette;
		SpriteFont.dualPalette = dual || mode == 2;
		final SpriteFont sprite = GameCanvas.readSprite(res);
		SpriteFont.dualPalette = dual;
		sprite.mode = mode;
		// Each set bit n of mask calls cacheFrames with n; mask 5, for example, caches 0 and 2.
		for (int bit = 0; bit < 32; ++bit) {
			if ((mask & 1 << bit) != 0) {
				sprite.cacheFrames(bit, 0, -1, -1);
			}
		}
		return sprite;
	}

	static SpriteFont createFrameSprite(final int res, final int palette, final int blend, final boolean keep) {
		final SpriteFont sprite = GameCanvas.readSprite(res);
		sprite.selectPalette(palette, blend);
		return sprite;
	}

	// Bit n of the 96-bit mask is palette n: skin tone n / 16, colour n % 16.
	static SpriteFont composeSprite(final int res, final int low, final int mid, final int high, final int index, final boolean keep) {
		final SpriteFont sprite = GameCanvas.readSprite(res);
		for (int n = 0; n < 96; ++n) {
			// n below 32 tests low, below 64 mid, otherwise high, at bit n % 32; e.g. n 40 is bit
			// 8 of mid, giving skin tone 2 and colour 8.
			if (((n < 32 ? low : n < 64 ? mid : high) & 1 << n % 32) != 0) {
				sprite.applyPalette(index == 60, n, GameCanvas.skinTones[n / 16], GameCanvas.colours[n % 16]);
			}
		}
		return sprite;
	}

	static void initTable() {
		final byte[] presets = GameCanvas.readResource("/data/outfits.bin");
		// Row 0 stays all zero; rows 1..4 take consecutive 6-byte blocks, so outfits.bin must hold
		// at least 24 bytes.
		GameCanvas.outfitPresets = new byte[5][6];
		for (int k = 1; k < 5; ++k) {
			System.arraycopy(presets, (k - 1) * 6, GameCanvas.outfitPresets[k], 0, 6);
		}
	}

	static void step() {
		// 0x40020 is bit 5 (NUM5) or bit 18 (FIRE) as keyBit maps them; the press is cleared here,
		// before the actor updates run.
		if (GameCanvas.counters[0] == 1 && (GameCanvas.pressedKeys & 0x40020) != 0) {
			GameCanvas.pressedKeys = 0;
			// counters[8] is the part on show; stepping past the last label closes the dialog,
			// e.g. with labels name, A, B the second press makes it 3 and ends it.
			if (++GameCanvas.counters[8] >= GameCanvas.labels.length) {
				GameCanvas.setMode(0);
				// After a conversation (mode 7) the target's record gives the reply text at byte
				// 26, the next states and delays at 27..32 and both effect animations at 33..34;
				// the player is then reset to mode 0 and asks for mode 5.
				if (Actor.mode == 7) {
					final int r = Actor.target.params[12] * 194;
					GameCanvas.replyText = GameCanvas.readString(GameCanvas.textData, GameCanvas.actorData[r + 26] & 0xFF);
					Actor.stateAfterStart = GameCanvas.actorData[r + 27];
					Actor.nextStateA = GameCanvas.actorData[r + 28];
					Actor.nextStateB = GameCanvas.actorData[r + 29];
					Actor.nextStateC = GameCanvas.actorData[r + 30];
					Actor.startDelay = GameCanvas.actorData[r + 31];
					Actor.pauseDelay = GameCanvas.actorData[r + 32];
					GameCanvas.targetEffect.setAnimation(GameCanvas.actorData[r + 33]);
					GameCanvas.playerEffect.setAnimation(GameCanvas.actorData[r + 34]);
					Actor.player.setMode(0);
					Actor.player.requestMode(5);
				}
			}
		}
		// Only the first counters[3] slots are updated.
		for (int i = 0; i < GameCanvas.counters[3]; ++i) {
			GameCanvas.actors[i].update();
		}
		// A saved target id set during the updates sends the player back to that actor's params[0]
		// state; the id is cleared so this runs once, then the player enters mode 2.
		if (Actor.savedTargetId > 0) {
			Actor.returnState = GameCanvas.actors[GameCanvas.findSlotById(Actor.savedTargetId)].params[0];
			Actor.returnCount = 1;
			Actor.savedTargetId = 0;
			Actor.player.setMode(2);
		}
		// Centres the player: half the screen in 1/16 px (width << 3) minus the player's x,
		// clamped to at most 0 and at least (screen width - map width) << 4, since - binds before
		// <<. E.g. width 240, map 640 px, player at 200 px (3200): 1920 - 3200 = -1280, within
		// -6400..0, so the map is drawn at -80 px and the player at 120.
		GameCanvas.scrollX = Math.max(Math.min((GameCanvas.screenWidth << 3) - Actor.player.worldX, 0), GameCanvas.screenWidth - GameCanvas.mapWidth * GameCanvas.cellWidth << 4);
		GameCanvas.scrollY = Math.max(Math.min((GameCanvas.screenHeight << 3) - Actor.player.worldY, 0), GameCanvas.screenHeight - GameCanvas.mapHeight * GameCanvas.cellHeight << 4);
		// Zone bounds are inclusive; when zones overlap the highest index wins, and outside every
		// zone currentZone keeps its last value.
		for (int z = 0; z < Actor.zoneCount; ++z) {
			if (Actor.player.worldX >= Actor.zoneX1[z] && Actor.player.worldX <= Actor.zoneX2[z] && Actor.player.worldY >= Actor.zoneY1[z] && Actor.player.worldY <= Actor.zoneY2[z]) {
				GameCanvas.currentZone = z;
			}
		}
		Actor.updateSweep();
		// The clock moves only in stepped frames, so while step is not called game time stands
		// still.
		GameCanvas.clock += GameCanvas.frameDelta;
		GameCanvas.checkTimer();
		++GameCanvas.frameCounter;
		GameCanvas.pressedKeys = 0;
	}

	// The time of day sets the tint: 0 at noon, 252 at midnight.
	static void checkTimer() {
		// hour = clock / 3600000 % 24 and level = |hour - 12| * 21, so 18:00 gives 6 * 21 = 126.
		Actor.setActiveSet(Math.abs((int) (GameCanvas.clock / 3600000 % 24) - 12) * 21);
	}

	protected final void paint(final Graphics host) {
		GameCanvas.screen.host = host;
		final Graphics g = GameCanvas.screen;
		g.setColor(0);
		// The screen is cleared first, so before loading ends the frame is black.
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (GameCanvas.loadState != 4) {
			return;
		}
		// Tiles are drawn into background only when flagged, and the flag is cleared first; tile i
		// goes to column i % mapWidth and row i / mapWidth.
		if (GameCanvas.mapSheetDirty) {
			GameCanvas.mapSheetDirty = false;
			final Graphics map = GameCanvas.background.getGraphics();
			for (int i = 0; i < GameCanvas.tiles.length; ++i) {
				GameCanvas.mapSheet.drawFrame(map, GameCanvas.tiles[i], i % GameCanvas.mapWidth * GameCanvas.cellWidth, i / GameCanvas.mapWidth * GameCanvas.cellHeight, 0);
			}
		}
		g.drawImage(GameCanvas.background, GameCanvas.scrollX >> 4, GameCanvas.scrollY >> 4, Graphics.TOP | Graphics.LEFT);
		// Insertion sort of the drawn slots by worldY, stable for equal values; the order persists
		// between frames, so a nearly sorted list costs little, and actors lower on the map are
		// drawn later, over those above.
		for (int i = 1; i < GameCanvas.counters[2]; ++i) {
			final int k = GameCanvas.drawOrder[i];
			int j = i;
			for (; j > 0 && GameCanvas.actors[GameCanvas.drawOrder[j - 1]].worldY > GameCanvas.actors[k].worldY; --j) {
				GameCanvas.drawOrder[j] = GameCanvas.drawOrder[j - 1];
			}
			GameCanvas.drawOrder[j] = k;
		}
		for (int i = 0; i < GameCanvas.counters[2]; ++i) {
			final Actor a = GameCanvas.actors[GameCanvas.drawOrder[i]];
			if (a.isOnScreen()) {
				a.draw(g);
			}
		}
		// When the touched actor is of kind 4 and no dialog is open, a bar counters[30] px wide is
		// drawn inside a 101 by 5 outline at the top left; a missing actor gives -1 and no bar.
		final int touched = GameCanvas.findSlotById(Actor.touchedId);
		if (touched > -1 && GameCanvas.actors[touched].kind == 4 && GameCanvas.counters[0] == 0) {
			g.setColor(0xFFFFFF);
			g.drawRect(3, 3, 101, 5);
			g.setColor(0xF04060);
			g.fillRect(4, 4, GameCanvas.counters[30], 4);
		}
		if (GameCanvas.counters[0] == 1) {
			// counters[7] 1 puts the 60 px box 2 px from the top, any other value 2 px from the
			// bottom.
			final int top = GameCanvas.counters[7] == 1 ? 2 : GameCanvas.screenHeight - 62;
			GameCanvas.drawGradientBox(2, top, GameCanvas.screenWidth - 4, 60, 0x304878, 0x101828, 0, false, false);
			// A negative speaker slot draws no portrait.
			if (GameCanvas.counters[6] >= 0) {
				GameCanvas.actors[GameCanvas.counters[6]].drawAt(g, 1, 0, 18, top + 52);
			}
			// labels[0] is the name line and labels[counters[8]] the current part.
			GameCanvas.font.drawText(g, GameCanvas.labels[0], 36, top + 4, 0);
			GameCanvas.font.drawLines(g, GameCanvas.labels[GameCanvas.counters[8]], 36, top + 20, 0);
		}
	}

	static void drawGradientBox(final int x, final int y, final int w, final int h, final int top, final int bottom, final int extra1, final boolean extra2, final boolean extra3) {
		// Each row blends the three colour bytes of top toward bottom by row / h; e.g. red from
		// 0x30 to 0x10 over 60 rows is 48 - 32 * 30 / 60 = 32 at row 30. The last row is h - 1, so
		// bottom itself is not reached.
		for (int row = 0; row < h; ++row) {
			int colour = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				final int from = top >> shift & 0xFF;
				colour |= from + ((bottom >> shift & 0xFF) - from) * row / h << shift;
			}
			GameCanvas.screen.setColor(colour);
			GameCanvas.screen.fillRect(x, y + row, w, 1);
		}
	}

	protected final void keyPressed(final int keyCode) {
		final int bit = this.keyBit(keyCode);
		// A press sets the bit in both sets; only a release clears it from heldKeys.
		GameCanvas.heldKeys |= bit;
		GameCanvas.pressedKeys |= bit;
	}

	protected final void keyReleased(final int keyCode) {
		GameCanvas.heldKeys &= ~this.keyBit(keyCode);
	}

	// Bit n: key NUMn; UP 14, LEFT 15, RIGHT 16, DOWN 17, FIRE 18.
	private int keyBit(final int keyCode) {
		// Relies on KEY_NUM0..KEY_NUM9 being consecutive codes, as MIDP defines them (48..57).
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			return 1 << keyCode - Canvas.KEY_NUM0;
		}
		switch (this.getGameAction(keyCode)) {
			case Canvas.UP: {
				return 1 << 14;
			}
			case Canvas.LEFT: {
				return 1 << 15;
			}
			case Canvas.RIGHT: {
				return 1 << 16;
			}
			case Canvas.DOWN: {
				return 1 << 17;
			}
			case Canvas.FIRE: {
				return 1 << 18;
			}
		}
		// Other keys give 0 and change nothing.
		return 0;
	}

	static void setMode(final int m) {
		GameCanvas.counters[0] = m;
	}

	static void prepareDialog() {
		// The target's character record gives the dialog text (byte 25) and the name (byte 0);
		// splitParts runs first because it allocates labels.
		final int r = Actor.target.params[12] * 194;
		GameCanvas.splitParts(GameCanvas.readString(GameCanvas.textData, GameCanvas.actorData[r + 25] & 0xFF));
		GameCanvas.labels[0] = GameCanvas.readString(GameCanvas.textData, GameCanvas.actorData[r] & 0xFF);
		// params[22] is taken as the speaker's actor slot for the portrait.
		GameCanvas.counters[6] = Actor.target.params[22];
		// The box goes to the top (1) when the player is more than 2880 units (180 px) below the
		// current zone's top edge, otherwise to the bottom (2).
		GameCanvas.counters[7] = Actor.player.worldY > Actor.zoneY1[GameCanvas.currentZone] + 2880 ? 1 : 2;
	}

	// Parts are separated by '#': labels[1..] hold them wrapped to the dialog box, labels[0] is left for the name.
	static void splitParts(final String text) {
		// One slot for the name plus one per part: n '#' signs give n + 1 parts, so "Hi#Bye" gives
		// three labels.
		int count = 2;
		for (int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) == '#') {
				++count;
			}
		}
		GameCanvas.labels = new String[count];
		int start = 0;
		for (int k = 1; k < count; ++k) {
			// The last part has no '#' after it and runs to the end; an empty text still yields
			// one empty part.
			int end = text.indexOf('#', start);
			if (end < 0) {
				end = text.length();
			}
			GameCanvas.labels[k] = GameCanvas.font.wrapText(text.substring(start, end), GameCanvas.screenWidth - 48);
			start = end + 1;
		}
		// Shows the first part.
		GameCanvas.counters[8] = 1;
	}

	// String index of a table of lines.
	static String readRawString(final byte[] table, final int index) {
		// The table must hold at least index newline-ended lines before the wanted one.
		int start = 0;
		for (int k = 0; k < index; ++k) {
			while (table[start++] != '\n') {
			}
		}
		int end = start;
		// The last line may lack a final '\n'.
		while (end < table.length && table[end] != '\n') {
			++end;
		}
		final char[] chars = new char[end - start];
		for (int k = 0; k < chars.length; ++k) {
			// Each byte becomes one char 0..255, with no multibyte decoding.
			chars[k] = (char) (table[start + k] & 0xFF);
		}
		return new String(chars);
	}

	static String readString(final byte[] table, final int index) {
		final String s = SpriteFont.expandMarkup(GameCanvas.readRawString(table, index));
		// A null from expandMarkup becomes "", so callers never get null.
		return s == null ? "" : s;
	}

	static String formatTime(final long ms) {
		// Minutes of the day from game ms, with a leading 0 below 600 minutes (10:00) and ":0"
		// below 10 minutes; 450 gives "07:30" and 545 gives "09:05".
		final int minutes = (int) (ms / 60000 % 1440);
		return (minutes < 600 ? "0" : "") + minutes / 60 + (minutes % 60 < 10 ? ":0" : ":") + minutes % 60;
	}

	static int findSlotById(final int id) {
		// Linear search over the first counters[3] slots; -1 when no actor has the id.
		for (int i = 0; i < GameCanvas.counters[3]; ++i) {
			if (GameCanvas.actors[i].id == id) {
				return i;
			}
		}
		return -1;
	}

	static Actor findActor(final int character) {
		// Searches only the first counters[32] entries of actorIndex, matching params[14]; null
		// when none matches.
		for (int i = 0; i < GameCanvas.counters[32]; ++i) {
			if (GameCanvas.actors[GameCanvas.actorIndex[i]].params[14] == character) {
				return GameCanvas.actors[GameCanvas.actorIndex[i]];
			}
		}
		return null;
	}

	static int distanceSquared(final int x1, final int y1, final int x2, final int y2) {
		// Coordinates are in 1/16 px; each difference is shifted to whole pixels before squaring,
		// e.g. dx 480 gives 30 and 900. The shift floors, so -8 becomes -1.
		final int dx = x2 - x1 >> 4;
		final int dy = y2 - y1 >> 4;
		return dx * dx + dy * dy;
	}

	// The player walks to 20 px beside a, then takes the mode.
	static void travelTo(final Actor a, final int mode) {
		// The goal is on the player's side of a, at a's y, as a one-point path.
		Actor.player.path = new int[] {a.worldX + (Actor.player.worldX < a.worldX ? -320 : 320), a.worldY};
		Actor.player.pathIndex = 0;
		Actor.pendingMode = mode;
		Actor.player.setMode(3);
	}

	static void setGroupActiveById(final int group, final boolean on) {
		for (int i = 0; i < GameCanvas.counters[3]; ++i) {
			// Every actor of the group is changed, not only the first.
			if (GameCanvas.actors[i].group == group) {
				GameCanvas.actors[i].interactable = on;
			}
		}
	}

	static void startGroupById(final int group) {
		for (int i = 0; i < GameCanvas.counters[3]; ++i) {
			if (GameCanvas.actors[i].group == group) {
				GameCanvas.actors[i].hidden = false;
				GameCanvas.actors[i].paused = false;
			}
		}
	}

	private static int readShort(final byte[] data, final int offset) {
		// Big-endian unsigned 16 bits, 0..65535.
		return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
	}

	static void dispatchToUnit(final int id, final int cmd, final int arg1, final int arg2) {
		final int slot = GameCanvas.findSlotById(id);
		// Records naming an id with no actor are skipped.
		if (slot > -1) {
			GameCanvas.actors[slot].onCommand(cmd, arg1, arg2);
		}
	}

	// Records are 8 bytes: unit id, command, two arguments.
	static void runEvents(final int start, final int count, final byte[] table, final byte[] data) {
		// Reads records start to start + count - 1: start 2 with count 3 reads bytes 16..39.
		for (int r = start * 8; r < (start + count) * 8; r += 8) {
			GameCanvas.dispatchToUnit(GameCanvas.readShort(data, r), GameCanvas.readShort(data, r + 2), GameCanvas.readShort(data, r + 4), GameCanvas.readShort(data, r + 6));
		}
	}

	static void startEvent(final int id, final int arg1, final int arg2, final int arg3, final int arg4) {
		// globalEvents holds 6-byte entries whose first short is the first record and second the
		// record count; id 3 reads bytes 18..21.
		GameCanvas.runEvents(GameCanvas.readShort(GameCanvas.globalEvents, id * 6), GameCanvas.readShort(GameCanvas.globalEvents, id * 6 + 2), GameCanvas.globalEvents, GameCanvas.globalEventData);
	}

	// One step of a routine: record start + index, 8 bytes: character, command (30 walk to x y, 31 play an animation once, else onCommand), two arguments.
	static boolean runEvent(final int start, final byte[] table, final byte[] data, final int index) {
		final int r = (start + index) * 8;
		// A step for a character other than actionState[7] is not run and gives false.
		if (GameCanvas.readShort(data, r) != GameCanvas.actionState[7]) {
			return false;
		}
		final Actor a = GameCanvas.findActor(GameCanvas.actionState[7]);
		switch (GameCanvas.readShort(data, r + 2)) {
			case 30: {
				// Coordinates are stored in pixels and shifted to 1/16 px.
				a.path = new int[] {GameCanvas.readShort(data, r + 4) << 4, GameCanvas.readShort(data, r + 6) << 4};
				a.pathIndex = 0;
				// params[16] keeps the state before the step, and params[15] becomes 3 for a walk
				// or 6 for a one-shot animation.
				a.params[16] = a.params[15];
				a.params[15] = 3;
				break;
			}
			case 31: {
				a.looping = false;
				a.setAnimation(GameCanvas.readShort(data, r + 4));
				a.params[16] = a.params[15];
				a.params[15] = 6;
				break;
			}
			default: {
				a.onCommand(GameCanvas.readShort(data, r + 2), GameCanvas.readShort(data, r + 4), GameCanvas.readShort(data, r + 6));
				break;
			}
		}
		return true;
	}

	static boolean processPendingActions() {
		return Actor.ready;
	}

	static void advanceTurn() {
		Actor.inBattle = false;
		Actor.player.setMode(0);
	}

	static void unlockFlag(final int n) {
		// Stores n + 1, so unlockFlag(0) gives level 1.
		GameCanvas.unlockLevel = n + 1;
	}

	static void playSound(final int n) {
		try {
			if (GameCanvas.sound != null) {
				// The earlier player is closed first, so at most one sound plays; any media error
				// is dropped and the game goes on without sound.
				GameCanvas.sound.close();
			}
			GameCanvas.sound = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/sounds/" + n + ".wav"), "audio/x-wav");
			GameCanvas.sound.start();
		}
		catch (final Exception e) {
		}
	}

	// MicroEmulator's drawRGB writes raw pixels into the screen: no clip, no alpha. The game draws through this, which hands them to the host as an image.
	static final class HostGraphics extends Graphics {

		/**
		 * Set by paint before any drawing; each call forwards to it.
		 */
		Graphics host;

		public final void setColor(final int rgb) {
			this.host.setColor(rgb);
		}

		public final void fillRect(final int x, final int y, final int w, final int h) {
			this.host.fillRect(x, y, w, h);
		}

		public final void drawRect(final int x, final int y, final int w, final int h) {
			this.host.drawRect(x, y, w, h);
		}

		public final void drawImage(final Image image, final int x, final int y, final int anchor) {
			this.host.drawImage(image, x, y, anchor);
		}

		public final void drawRegion(final Image image, final int x, final int y, final int w, final int h, final int transform, final int dx, final int dy, final int anchor) {
			this.host.drawRegion(image, x, y, w, h, transform, dx, dy, anchor);
		}

		public final void drawRGB(final int[] rgb, final int offset, final int scan, final int x, final int y, final int w, final int h, final boolean alpha) {
			this.host.drawImage(Image.createRGBImage(rgb, w, h, alpha), x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
