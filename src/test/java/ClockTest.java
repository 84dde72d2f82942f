/*
 * Checks game time by stepping frames by hand: the tint level that the hour sets and its arrival
 * in the map sheet and a sprite sheet, that pausing the running thread freezes the clock, the
 * frame count and the actors, and that a save written on destroyApp is read back at the next
 * startApp.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClockTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@Test
	public void theTintFollowsTheHourAndReachesTheSheets() {
		Game.toFreeMode();
		Game.placePlayer(240, 60);
		// 20 frames of 4000 ms add 80 s to 11:59, so the hour is 12 and the level is 0.
		GameCanvas.clock = 11 * 3600000 + 59 * 60000;
		Game.frames(20);
		assertEquals("12:", GameCanvas.formatTime(GameCanvas.clock).substring(0, 3));
		assertEquals(0, Actor.activeSet);
		assertEquals(0, GameCanvas.mapSheet.blendLevel);
		assertEquals(0, Actor.sheets[16].blendLevel);
		final int noon = Game.pixel(1, 110);
		assertTrue(noon == 0x78B850 || noon == 0x68A848);
		GameCanvas.clock = 0;
		// the level is set at the end of a frame, the map takes it in the next
		Game.frames(2);
		// Hour 0 gives |0 - 12| * 21 = 252.
		assertEquals(252, Actor.activeSet);
		assertEquals(252, GameCanvas.mapSheet.blendLevel);
		assertFalse(GameCanvas.mapSheetDirty);
		assertTrue((Game.pixel(1, 110) >> 16) < 0x30);
		Game.frames(60);
		// Sheet 16 is checked only after 60 more frames, once the sweep is done.
		assertEquals(252, Actor.sheets[16].blendLevel);
		assertTrue(Actor.sweepDone);
		GameCanvas.clock = 18 * 3600000;
		Game.frames(60);
		// 18:00 gives (18 - 12) * 21 = 126.
		assertEquals(126, Actor.sheets[16].blendLevel);
	}

	@Test
	public void aPausedGameChangesNothing() throws Exception {
		// waitForArea left c_canvas null, which would end the loop at once, so it is pointed back
		// at the canvas first.
		GloftNYN2.c_canvas = Game.canvas;
		GameCanvas.startThread();
		Thread.sleep(300);
		GloftNYN2.gl_inst.pauseApp();
		Thread.sleep(200);
		final long clock = GameCanvas.clock;
		final int frame = GameCanvas.frameCounter;
		final int x = Game.actor(3).worldX;
		Thread.sleep(500);
		assertEquals(clock, GameCanvas.clock);
		assertEquals(frame, GameCanvas.frameCounter);
		assertEquals(x, Game.actor(3).worldX);
		GloftNYN2.gl_inst.startApp();
		Thread.sleep(300);
		assertNotEquals(clock, GameCanvas.clock);
		// Stops the thread's loop again so later tests step frames by hand.
		Game.waitForArea();
	}

	@Test
	public void aNewGameStartsAndASaveWrittenOnExitIsReadAtTheNextStart() throws Exception {
		final byte[] newGame = GameCanvas.readResource("/data/newgame.bin");
		// this JVM's first start found no save
		assertArrayEquals(Arrays.copyOf(newGame, 2160), GameCanvas.gameState);
		Game.toFreeMode();
		GameCanvas.gameState[95] = 9;
		GameCanvas.clock = 7 * 3600000 + 30 * 60000;
		GloftNYN2.c_canvas = Game.canvas;
		GloftNYN2.gl_inst.destroyApp(true);
		assertEquals(null, GloftNYN2.c_canvas);
		// Cleared so that startApp must load again and the checked values can only come from the
		// save.
		GameCanvas.loadState = 0;
		GameCanvas.gameState = null;
		GameCanvas.clock = 0;
		GloftNYN2.gl_inst.startApp();
		Game.canvas = Game.waitForArea();
		assertEquals(9, GameCanvas.gameState[95]);
		assertEquals(7 * 3600000 + 30 * 60000, GameCanvas.clock, 60000);
		GameCanvas.gameState[95] = newGame[95];
	}
}
