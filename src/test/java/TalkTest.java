/*
 * Drives dialogs through the started game. The player walks up to a character, fires, steps
 * through the dialog and closes it, and firing at another character opens a linked group instead.
 * The tests also check the font's measuring, its wrapping at '|' and at width limits, multi-line
 * drawing, and markup expansion from game state. The game is started once for the whole class, so
 * the tests share static state, and the markup test puts back the values it changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class TalkTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@Test
	public void fireNextToACharacterWalksUpToItAndOpensItsDialog() {
		final Actor ann = Game.actor(3);
		assertTrue(Game.walkUpAndFire(ann) > 1);
		assertEquals(7, Actor.mode);
		assertEquals(1, GameCanvas.counters[0]);
		assertEquals(GameCanvas.findSlotById(3), GameCanvas.counters[6]);
		// The player stops one sixteenth of a pixel short of the character on the y axis.
		assertEquals(ann.worldY - 1, Actor.player.worldY);
		assertEquals("Ann", GameCanvas.labels[0]);
		assertEquals("Hi, I am Ann. It is " + GameCanvas.formatTime(GameCanvas.clock - GameCanvas.frameDelta) + " already!", GameCanvas.labels[1].replace('|', ' '));
		assertEquals("Nice to meet you.", GameCanvas.labels[2]);
		// The dialog box sits at the top or at the bottom of the screen, depending on counters[7].
		final int top = GameCanvas.counters[7] == 1 ? 2 : GameCanvas.screenHeight - 62;
		assertEquals(0x304878, Game.pixel(3, top));
		// the speaker's top (outfit 1, colour 12) and the first glyph of its name
		assertEquals(0xC0B080, Game.pixel(18, top + 35));
		assertEquals(0xFFFFFF, Game.pixel(38, top + 6));
		// The first press moves counters[8] to 2 while the dialog stays open; the second press
		// closes it.
		Game.press(Canvas.KEY_NUM5);
		assertEquals(2, GameCanvas.counters[8]);
		assertEquals(1, GameCanvas.counters[0]);
		Game.press(Canvas.KEY_NUM5);
		assertEquals(0, GameCanvas.counters[0]);
	}

	@Test
	public void aCharacterWithALinkedGroupStartsThatGroupInstead() {
		final Actor gift = Game.actor(8);
		assertTrue(gift.hidden);
		Game.walkUpAndFire(Game.actor(4));
		assertEquals(8, Actor.mode);
		assertEquals(0, GameCanvas.counters[0]);
		assertFalse(gift.hidden);
		Game.frames(1);
		assertEquals(0, Actor.mode);
	}

	@Test
	public void textIsMeasuredAndWrappedToItsWidth() {
		assertEquals(22, GameCanvas.font.measureWidth("ab c"));
		assertEquals(30, GameCanvas.font.measureWidth("ab|cdefg"));
		assertEquals(8 + 13, SpriteFont.totalHeight);
		// At width 40 each four-letter word needs its own line, while at width 60 two words fit on
		// one line. A word too long for the width is split across lines, so "aaaaaaaaaaa" becomes
		// "aaaaaa|aaaaa".
		assertEquals("aaaa|bbbb|cccc", GameCanvas.font.wrapText("aaaa bbbb cccc", 40));
		assertEquals("aaaa bbbb", GameCanvas.font.wrapText("aaaa bbbb", 60));
		assertEquals("ab|aaaaaa|aaaaa", GameCanvas.font.wrapText("ab aaaaaaaaaaa", 40));
	}

	@Test
	public void drawLinesDrawsALineForEachPart() {
		final Image image = Image.createImage(8, 40);
		image.getGraphics().setColor(0);
		image.getGraphics().fillRect(0, 0, 8, 40);
		final int[] column = new int[40];
		assertFalse(GameCanvas.font.drawLines(image.getGraphics(), "a|b|c", 0, 0, 0));
		image.getRGB(column, 0, 1, 1, 0, 1, 40);
		for (int y = 0; y < 40; ++y) {
			// Lines are drawn 13 px apart, with glyph rows 0 to 6 white. With three lines, the
			// white rows are therefore 0 to 6, 13 to 19 and 26 to 32.
			assertEquals("row " + y, y % 13 < 7 && y < 33, (column[y] & 0xFFFFFF) == 0xFFFFFF);
		}
		// anchored at the bottom, the three lines end at y
		assertTrue(GameCanvas.font.drawLines(image.getGraphics(), "a|b|c", 0, -10, 32));
		assertFalse(GameCanvas.font.drawLines(image.getGraphics(), "a|b", 0, -10, 0));
		image.getGraphics().fillRect(0, 0, 8, 40);
		// With the last argument set to 32, the glyph does not land at y 30: row 22 turns white
		// and row 30 stays black.
		GameCanvas.font.drawText(image.getGraphics(), "a", 0, 30, 32);
		image.getRGB(column, 0, 1, 1, 0, 1, 40);
		assertEquals(0xFFFFFF, column[22] & 0xFFFFFF);
		assertEquals(0, column[30] & 0xFFFFFF);
	}

	@Test
	public void markupIsExpanded() {
		final byte[] name = {'M', 'a', 'x'};
		// gameState bytes from index 10 hold the player's name, which '}' expands to.
		System.arraycopy(name, 0, GameCanvas.gameState, 10, 3);
		GameCanvas.gameState[86] = 2;
		GameCanvas.gameState[87] = 3;
		GameCanvas.gameState[66] = 3;
		Actor.target = Game.actor(3);
		GameCanvas.clock = 13 * 3600000 + 5 * 60000;
		assertEquals("Max Ann Bob 13:05 15:05 Ann Bob", SpriteFont.expandMarkup("} ^ { ~ \u00bc < >"));
		assertEquals("he b c", SpriteFont.expandMarkup("+he+_she_ =a=`b` \\c\\/d/"));
		assertEquals("at the beach", SpriteFont.expandMarkup("at \u00bd"));
		// gameState[0] chooses between the alternatives in the paired markup: 0 gives "he" and 1
		// gives "she".
		GameCanvas.gameState[0] = 1;
		assertEquals("she", SpriteFont.expandMarkup("+he+_she_"));
		GameCanvas.gameState[0] = 0;
		assertNull(SpriteFont.expandMarkup(""));
		// Clears the name and sets bytes 86 and 87 to 127, so later tests in the class start from
		// that state.
		GameCanvas.gameState[10] = 0;
		GameCanvas.gameState[86] = GameCanvas.gameState[87] = 127;
	}
}
