/*
 * Acts out a conversation with Ann (actor 3) and checks the player's mode sequence 7, 5, 6, 4, 9,
 * the reply dialog's name, portrait slot and text, both effect animations, and that a reply string
 * index of 0 opens no dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

public class SocialTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	// Talks with Ann to the dialog's close, then plays on: the player's modes in order, and the reply shown.
	private static String actOut(final StringBuffer modes) {
		final Actor ann = Game.actor(3);
		Game.walkUpAndFire(ann);
		Game.press(Canvas.KEY_NUM5);
		Game.press(Canvas.KEY_NUM5);
		assertEquals(5, Actor.mode);
		assertEquals(9, Actor.player.animation);
		String reply = null;
		boolean effects = false;
		for (int i = 0; i < 200 && Actor.mode != 0; ++i) {
			// A mode is appended only when it differs from the last one recorded, so the buffer
			// starts with '7'.
			if (modes.charAt(modes.length() - 1) != (char) ('0' + Actor.mode)) {
				modes.append(Actor.mode);
			}
			effects |= Actor.inBattle;
			if (GameCanvas.counters[0] == 1) {
				assertEquals("Ann", GameCanvas.labels[0]);
				assertEquals(GameCanvas.findSlotById(3), GameCanvas.counters[6]);
				// '|' in the wrapped part is turned into spaces to compare with the plain
				// sentence.
				reply = GameCanvas.labels[1].replace('|', ' ');
				Game.press(Canvas.KEY_NUM5);
			}
			else {
				Game.frames(1);
			}
		}
		assertTrue(effects);
		assertFalse(Actor.inBattle);
		assertTrue(Actor.ready);
		// assertSame needs replyText to be the interned "" literal again.
		assertSame("", GameCanvas.replyText);
		return reply;
	}

	@Test
	public void afterAConversationThePlayerAndTheCharacterActItOut() {
		final StringBuffer modes = new StringBuffer("7");
		assertEquals("Likewise. See you at the beach!", actOut(modes));
		assertEquals("75649", modes.toString());
		assertEquals(25, GameCanvas.targetEffect.animation);
		assertEquals(27, GameCanvas.playerEffect.animation);
	}

	@Test
	public void anEmptyReplyOpensNoDialog() {
		// Byte 26 of Ann's record is the reply string index read in step; it is set back to 4 at
		// the end.
		final int record = Game.actor(3).params[12] * 194;
		GameCanvas.actorData[record + 26] = 0;
		final StringBuffer modes = new StringBuffer("7");
		assertEquals(null, actOut(modes));
		assertEquals("75649", modes.toString());
		GameCanvas.actorData[record + 26] = 4;
	}
}
