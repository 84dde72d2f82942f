/*
 * Moves the player with held keys over the started game and checks positions in sixteenths of a
 * pixel, frame and clock counts, and a camera that keeps the player centred until the map edge. It
 * also checks that walking stops at a character's body and at the map's right edge, and which
 * nearby prop or character gets touched. A helper then measures how a character's reaction value
 * changes with distance and with game state. Tests that move actors or change state put them back
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

public class WalkTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@Test
	public void heldKeysWalkThePlayerAndTheCameraFollows() {
		Game.placePlayer(240, 60);
		Game.frames(1);
		final long clock = GameCanvas.clock;
		final int frame = GameCanvas.frameCounter;
		// the move read in one frame is made in the next: 6 px a frame, 4/5 of it straight
		Game.hold(Game.canvas.getKeyCode(Canvas.RIGHT), 5);
		assertEquals((240 << 4) + 4 * 76, Actor.player.worldX);
		Game.frames(1);
		assertEquals((240 << 4) + 5 * 76, Actor.player.worldX);
		assertEquals(0, Actor.mode);
		// Key 3 moves the player 64 right and 32 up per frame, checked after three frames held
		// plus one more frame.
		Game.hold(Canvas.KEY_NUM3, 3);
		Game.frames(1);
		assertEquals((240 << 4) + 5 * 76 + 3 * 64, Actor.player.worldX);
		assertEquals((60 << 4) - 3 * 32, Actor.player.worldY);
		// Ten frames in all (5 + 1 + 3 + 1), with the clock advancing by frameDelta for each.
		assertEquals(frame + 10, GameCanvas.frameCounter);
		assertEquals(clock + 10 * GameCanvas.frameDelta, GameCanvas.clock);
		assertEquals(GameCanvas.screenWidth / 2, Actor.player.worldX + GameCanvas.scrollX >> 4);
		assertEquals(0, GameCanvas.currentZone);
	}

	@Test
	public void thePlayerStopsAtACharactersBodyAndAtTheMapsEdge() {
		final Actor bob = Game.actor(4);
		Game.placePlayer((bob.worldX >> 4) - 20, bob.worldY >> 4);
		Game.canvas.keyPressed(Canvas.KEY_NUM6);
		for (int i = 0; i < 12; ++i) {
			Game.frames(1);
			// The player never gets within 96 sixteenths (6 px) of Bob on both axes at once.
			assertFalse(Math.abs(Actor.player.worldX - bob.worldX) <= 96 && Math.abs(Actor.player.worldY - bob.worldY) <= 96);
		}
		Game.canvas.keyReleased(Canvas.KEY_NUM6);
		Game.placePlayer(470, 60);
		Game.hold(Canvas.KEY_NUM6, 10);
		assertTrue(Actor.player.worldX < GameCanvas.mapWidth * GameCanvas.cellWidth << 4);
		assertTrue(Actor.player.worldX > 470 << 4);
		// The minus binds before the shift, so scrollX is clamped to (screenWidth - map width in
		// pixels) << 4, which puts the map's right edge at the screen's right edge.
		assertEquals(GameCanvas.screenWidth - GameCanvas.mapWidth * GameCanvas.cellWidth << 4, GameCanvas.scrollX);
		Game.frames(1);
	}

	@Test
	public void theNearestPropOrCharacterInRangeIsTouchedAndMarked() {
		// unlockLevel rises by one with each new touch here: 0 at the start, 1 after the gift, 2
		// after Bob.
		GameCanvas.unlockLevel = 0;
		// the hidden gift is 13 px away, Bob 23 px
		Game.placePlayer(122, 125);
		Game.frames(1);
		assertEquals(8, Actor.touchedId);
		assertEquals(1, GameCanvas.unlockLevel);
		Game.placePlayer(150, 118);
		Game.frames(1);
		assertEquals(4, Actor.touchedId);
		assertEquals(10, GameCanvas.counters[30]);
		assertEquals(2, GameCanvas.unlockLevel);
		final Actor bob = Game.actor(4);
		// A pixel of colour 0xF8E040 appears 57 px above Bob's position once he is touched, and 28
		// px above the prop touched next.
		assertEquals(0xF8E040, Game.pixel(bob.worldX + GameCanvas.scrollX >> 4, (bob.worldY + GameCanvas.scrollY >> 4) - 57));
		Game.placePlayer(90, 268);
		Game.frames(1);
		assertEquals(6, Actor.touchedId);
		assertEquals(0xF8E040, Game.pixel(90 + (GameCanvas.scrollX >> 4), 250 + (GameCanvas.scrollY >> 4) - 28));
		// Ann 2 px away, the gift 8 px: Bob, listed between them and farther, leaves the touch with Ann
		final Actor ann = Game.actor(3);
		final int annX = ann.worldX;
		final int annY = ann.worldY;
		// Ann is moved next to the player only for this check and put back before the assertion.
		// Calling canMoveTo at the player's own position updates touchedId without running a
		// frame.
		ann.worldX = 100 << 4;
		ann.worldY = 130 << 4;
		Game.placePlayer(102, 130);
		Actor.canMoveTo(Actor.player.worldX, Actor.player.worldY, false);
		ann.worldX = annX;
		ann.worldY = annY;
		assertEquals(3, Actor.touchedId);
		Game.placePlayer(240, 60);
		Game.frames(1);
		// Far from everything, nothing is touched and touchedId is -1.
		assertEquals(-1, Actor.touchedId);
	}

	/**
	 * Places the player dx px to the left of the character on the same row, runs the move check in
	 * place, and returns the character's reaction from params[24].
	 */
	private static int reactionAt(final Actor npc, final int dx) {
		Game.placePlayer((npc.worldX >> 4) - dx, npc.worldY >> 4);
		Actor.canMoveTo(Actor.player.worldX, Actor.player.worldY, false);
		return npc.params[24];
	}

	@Test
	public void aCharactersReactionFollowsDistanceAndState() {
		final Actor ann = Game.actor(3);
		// The record index picks this character's entries in actorData, 194 per record, and in
		// gameState, 8 per record starting at 150.
		final int record = ann.params[12];
		GameCanvas.relationLevels[ann.params[14]] = 0;
		assertEquals(1, reactionAt(ann, 10));
		GameCanvas.actorData[record * 194 + 19] = 1;
		GameCanvas.gameState[150 + record * 8 + 4] = 10;
		assertEquals(2, reactionAt(ann, 250));
		assertEquals(17, reactionAt(ann, 150));
		GameCanvas.relationLevels[ann.params[14]] = 80;
		assertEquals(61, reactionAt(ann, 60));
		GameCanvas.gameState[45] = 70;
		GameCanvas.actorData[record * 194 + 19] = 3;
		assertEquals(52, reactionAt(ann, 40));
		// Puts the changed values back and sets the relation level to 40 for the other tests.
		GameCanvas.gameState[45] = 0;
		GameCanvas.actorData[record * 194 + 19] = 0;
		GameCanvas.gameState[150 + record * 8 + 4] = 0;
		GameCanvas.relationLevels[ann.params[14]] = 40;
	}
}
