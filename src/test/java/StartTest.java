/*
 * Starts the game and checks what the first area loads: the actor count and kinds, which actor is
 * the player, which sheets are flagged as loaded, and one sheet's palette id. Both tests then
 * place the player, run one frame and sample screen pixels to confirm that characters are drawn
 * from the expected parts in the expected colours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

	@Test
	public void theStartedGameLoadsTheAreaAndDrawsThePlayerFromItsParts() throws Exception {
		Game.start();
		// Eleven actors, matching the eleven kinds checked below.
		assertEquals(11, GameCanvas.counters[3]);
		final int[] kinds = {9, 3, 4, 4, 1, 2, 1, 1, 8, 8, 5};
		for (int i = 0; i < kinds.length; ++i) {
			assertEquals(kinds[i], GameCanvas.actors[i].kind);
		}
		assertSame(GameCanvas.actors[1], Actor.player);
		assertEquals(58, Actor.player.sheetIndex);
		assertEquals(2, GameCanvas.counters[32]);
		assertEquals(10, GameCanvas.counters[2]);
		// Written the same way the loop below builds its string, with each index followed by a
		// space.
		final String flagged = "0 11 16 18 58 59 60 61 62 76 77 78 92 93 107 118 122 133 134 149 164 179 194 ";
		String loaded = "";
		for (int i = 0; i < 206; ++i) {
			if (Actor.sheetLoaded[i]) {
				assertNotNull(Actor.sheets[i]);
				loaded += i + " ";
			}
		}
		assertEquals(flagged, loaded);
		assertEquals(128, Actor.sheets[11].paletteId);
		Game.placePlayer(240, 200);
		Game.frames(1);
		// World coordinates are in sixteenths of a pixel, so adding the scroll and then shifting
		// right by 4 gives the screen pixel.
		final int x = Actor.player.worldX + GameCanvas.scrollX >> 4;
		final int y = Actor.player.worldY + GameCanvas.scrollY >> 4;
		// the top (colour 5), the hair (colour 3) and the head (skin tone 1) of the player
		assertEquals(0xF0E040, Game.pixel(x, y - 17));
		assertEquals(0x4060F0, Game.pixel(x, y - 30));
		assertEquals(0xF6D2AE, Game.pixel(x, y - 25));
	}

	@Test
	public void aFemaleCharacterIsDrawnFromHerOwnParts() throws Exception {
		Game.start();
		final Actor ann = Game.actor(3);
		assertEquals(59, ann.sheetIndex);
		Game.placePlayer(ann.worldX >> 4, (ann.worldY >> 4) + 60);
		Game.frames(1);
		final int x = ann.worldX + GameCanvas.scrollX >> 4;
		final int y = ann.worldY + GameCanvas.scrollY >> 4;
		// her long hair (colour 9) beside her head, and her top (outfit 1, colour 12)
		assertEquals(0xF080C0, Game.pixel(x - 5, y - 26));
		assertEquals(0xC0B080, Game.pixel(x, y - 17));
	}
}
