/*
 * Checks props, triggers and routines by placing the player at pixel positions in the area,
 * stepping frames by hand and pressing NUM5; each test begins in free mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class EventTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@Before
	public void free() {
		Game.toFreeMode();
	}

	@Test
	public void usingAPropPlaysItsActionAndEndsInFreeMode() {
		GameCanvas.setGroupActiveById(1, true);
		Game.placePlayer(90, 268);
		Game.frames(1);
		assertEquals(6, Actor.touchedId);
		Game.press(Canvas.KEY_NUM5);
		assertEquals(2, Actor.mode);
		assertEquals(7, Actor.player.animation);
		// Using the prop clears interactable on both actors 5 and 6.
		assertFalse(Game.actor(5).interactable);
		assertFalse(Game.actor(6).interactable);
		int n = 0;
		while (Actor.mode == 2 && n < 30) {
			Game.frames(1);
			++n;
		}
		assertEquals(0, Actor.mode);
		// The action lasts exactly 8 frames before mode 0.
		assertEquals(8, n);
	}

	@Test
	public void aStepOnTriggerCommandsItsActorAndAFireTriggerRunsItsEventList() {
		final Actor rug = Game.actor(7);
		rug.hidden = false;
		// Standing at (240, 268) hides the rug; firing at trigger 11 shows it again.
		Game.placePlayer(240, 268);
		Game.frames(1);
		assertTrue(rug.hidden);
		Game.placePlayer(152, 280);
		Game.frames(1);
		assertEquals(11, Actor.touchedId);
		assertTrue(rug.hidden);
		Game.press(Canvas.KEY_NUM5);
		assertFalse(rug.hidden);
	}

	@Test
	public void aBlockingTriggerPushesThePlayerBack() {
		final Actor block = Game.actor(9);
		Game.placePlayer(385, 264);
		// NUM2 stays held: over 6 frames the player never enters the block's bounds and ends above
		// y 264.
		Game.canvas.keyPressed(Canvas.KEY_NUM2);
		for (int i = 0; i < 6; ++i) {
			Game.frames(1);
			assertFalse(Actor.inRect(Actor.player.worldX, Actor.player.worldY, block.bounds));
		}
		Game.canvas.keyReleased(Canvas.KEY_NUM2);
		assertTrue(Actor.player.worldY < 264 << 4);
	}

	@Test
	public void aRoutineWalksACharacterAndItComesBackToItsRoutine() {
		final Actor ann = Game.actor(3);
		Game.placePlayer(40, 20);
		// State 7 at routine index 0: the first step walks (state 3) to about (330, 200) px, the
		// routine returns to 7 with index 1, and next plays animation 4 once in state 6.
		ann.params[15] = 7;
		ann.params[27] = 0;
		Game.frames(1);
		assertEquals(3, ann.params[15]);
		int n = 0;
		while (ann.params[15] == 3 && n < 100) {
			Game.frames(1);
			++n;
		}
		assertEquals(330, ann.worldX >> 4, 4);
		assertEquals(200, ann.worldY >> 4, 4);
		assertEquals(7, ann.params[15]);
		assertEquals(1, ann.params[27]);
		Game.frames(2);
		assertEquals(6, ann.params[15]);
		assertEquals(4, ann.animation);
		assertFalse(ann.looping);
	}

	@Test
	public void aReactionListWithNothingToRunEndsTheReaction() {
		final Actor bob = Game.actor(4);
		// 30 px left of Bob touches him; one frame later params[28] is 4 and params[16] is 7.
		Game.placePlayer((bob.worldX >> 4) - 30, bob.worldY >> 4);
		Game.frames(1);
		assertEquals(4, Actor.touchedId);
		assertEquals(1, bob.params[24]);
		Game.frames(1);
		assertEquals(4, bob.params[28]);
		assertEquals(7, bob.params[16]);
	}
}
