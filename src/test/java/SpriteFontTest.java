/*
 * Builds tiny one-frame sprites as byte arrays, decodes them through SpriteFont, draws them into
 * an off-screen Image and compares the read-back ARGB pixels with colours picked from a known
 * palette. The sprite helper writes the header, palettes, format and pixel bytes in order. The
 * draw helper renders the sprite and reads the pixels back row by row. The colours helper turns
 * palette indexes into the ARGB values a test expects. The tests cover each pixel format, the flip
 * flags, palette choice and blending, and frame caching in several modes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteFontTest {

	/**
	 * Eight opaque greys, one per index, so every decoded index shows up as a distinct pixel
	 * colour.
	 */
	private static final int[] PALETTE = {0xFF101010, 0xFF202020, 0xFF303030, 0xFF404040, 0xFF505050, 0xFF606060, 0xFF707070, 0xFF808080};

	/**
	 * Game.start runs once for the whole class, so every test here shares the static state it
	 * leaves behind.
	 */
	@BeforeClass
	public static void host() throws Exception {
		Game.start();
	}

	// A one-frame sprite, w x h, in SpriteFont's format: magic 991, frames, ARGB palettes, pixel format, pixels.
	private static SpriteFont sprite(final int w, final int h, final int[][] palettes, final int format, final int... bytes) {
		// ByteArrayOutputStream.write keeps only the low eight bits of its argument. Width,
		// height, the palette count, the palette size and the pixel byte count must therefore each
		// stay below 256.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The palette size in the header comes from the first palette only, so every palette
		// passed in must have that same length.
		final int[] head = {0xDF, 0x03, 1, 0, 0, 0, 1, 0, w, h, 0x88, 0x88, palettes.length, palettes[0].length};
		for (int i = 0; i < head.length; ++i) {
			out.write(head[i]);
		}
		for (int p = 0; p < palettes.length; ++p) {
			for (int i = 0; i < palettes[p].length; ++i) {
				// Each colour goes out as four bytes, low byte first: 0xFF101010 is written as
				// 0x10, 0x10, 0x10, 0xFF.
				for (int shift = 0; shift < 32; shift += 8) {
					out.write(palettes[p][i] >> shift);
				}
			}
		}
		// The format is written as a 16-bit little-endian value, and the pixel byte count as a
		// 16-bit value whose high byte is zero.
		out.write(format);
		out.write(format >> 8);
		out.write(bytes.length);
		out.write(0);
		for (int i = 0; i < bytes.length; ++i) {
			out.write(bytes[i]);
		}
		return new SpriteFont(out.toByteArray(), 0);
	}

	/**
	 * With g null, the frame is drawn straight into a fresh w x h image, which is then read back
	 * into a row-major array of w * h ARGB values.
	 */
	private static int[] draw(final SpriteFont sprite, final Graphics g, final int flip, final int w, final int h) {
		final Image image = Image.createImage(w, h);
		sprite.drawFrame(g == null ? image.getGraphics() : g, 0, 0, 0, flip);
		final int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}

	private static int[] colours(final int... indexes) {
		final int[] rgb = new int[indexes.length];
		for (int i = 0; i < indexes.length; ++i) {
			rgb[i] = PALETTE[indexes[i]];
		}
		return rgb;
	}

	@Test
	public void eachPixelFormatDecodesToItsPaletteColours() {
		final int[][] palette = {PALETTE};
		// As expected here, in format 10225 the pair 131, 1 gives three pixels of colour 1, the
		// byte 2 gives a single pixel, and the pair 132, 3 gives four pixels of colour 3. That
		// makes eight pixels in all for the 4 x 2 sprite.
		assertArrayEquals(colours(1, 1, 1, 2, 3, 3, 3, 3), draw(sprite(4, 2, palette, 10225, 131, 1, 2, 132, 3), null, 0, 4, 2));
		// Format 5632 gives two pixels per byte, high nibble first, so 0x01 becomes 0 then 1.
		assertArrayEquals(colours(0, 1, 2, 3, 4, 5, 6, 7), draw(sprite(4, 2, palette, 5632, 0x01, 0x23, 0x45, 0x67), null, 0, 4, 2));
		// Format 1024 gives four pixels per byte, two bits each, high bits first: 0x1B is 00 01 10
		// 11, so 0, 1, 2, 3.
		assertArrayEquals(colours(0, 1, 2, 3, 3, 2, 1, 0), draw(sprite(4, 2, palette, 1024, 0x1B, 0xE4), null, 0, 4, 2));
		// Format 512 gives one pixel per bit, most significant first: 0x69 is 01101001.
		assertArrayEquals(colours(0, 1, 1, 0, 1, 0, 0, 1), draw(sprite(4, 2, palette, 512, 0x69), null, 0, 4, 2));
		// Format 22018 takes one byte per pixel, so the indexes come back unchanged.
		assertArrayEquals(colours(7, 6, 5, 4, 3, 2, 1, 0), draw(sprite(4, 2, palette, 22018, 7, 6, 5, 4, 3, 2, 1, 0), null, 0, 4, 2));
	}

	@Test
	public void flipFlagsMirrorWhenDecodedAndWhenCached() {
		final int[][] palette = {PALETTE};
		// Flip 1 reverses each row, flip 2 swaps the two rows, and flip 3 does both.
		assertArrayEquals(colours(3, 2, 1, 0, 7, 6, 5, 4), draw(sprite(4, 2, palette, 22018, 0, 1, 2, 3, 4, 5, 6, 7), null, 1, 4, 2));
		assertArrayEquals(colours(4, 5, 6, 7, 0, 1, 2, 3), draw(sprite(4, 2, palette, 5632, 0x01, 0x23, 0x45, 0x67), null, 2, 4, 2));
		assertArrayEquals(colours(7, 6, 5, 4, 3, 2, 1, 0), draw(sprite(4, 2, palette, 5632, 0x01, 0x23, 0x45, 0x67), null, 3, 4, 2));
		// Bytes 0 to 7 are all below 128, so in format 10225 each stands for one pixel. After
		// cacheFrames, the flip must still apply to the cached pixels.
		final SpriteFont cached = sprite(4, 2, palette, 10225, 0, 1, 2, 3, 4, 5, 6, 7);
		cached.cacheFrames(0, 0, -1, -1);
		assertArrayEquals(colours(3, 2, 1, 0, 7, 6, 5, 4), draw(cached, null, 1, 4, 2));
	}

	@Test
	public void palettesAreChosenAndTheDualPaletteGivesAlpha() {
		final SpriteFont sprite = sprite(2, 1, new int[][] {{0xFF111111, 0xFF222222}, {0xFF333333, 0xFF444444}}, 22018, 0, 1);
		sprite.setCurrentPalette(1);
		assertArrayEquals(new int[] {0xFF333333, 0xFF444444}, draw(sprite, null, 0, 2, 1));
		// dualPalette is static and read while the sprite is parsed, so it is set only around the
		// constructor and cleared before the assertions. The second palette's red channel becomes
		// the first palette's alpha: 0x80 from 0xFF800000 and 0x00 from 0xFF000000.
		SpriteFont.dualPalette = true;
		final SpriteFont dual = sprite(2, 1, new int[][] {{0xFF111111, 0xFF222222}, {0xFF800000, 0xFF000000}}, 22018, 0, 1);
		SpriteFont.dualPalette = false;
		assertEquals(0x80111111, dual.palettes[0][0]);
		assertEquals(0x00222222, dual.palettes[0][1]);
	}

	@Test
	public void aSelectedPaletteBlendsIntoTheNextBeforeAndAfterCaching() {
		final int[][] palettes = {{0xFF000000}, {0xFF000000}, {0xFF0000FF}};
		final SpriteFont fresh = sprite(1, 1, palettes, 22018, 0);
		// Palette 1 at level 128 blends halfway toward palette 2: blue going from 0x00 to 0xFF at
		// 128/256 gives 0x7F.
		fresh.selectPalette(1, 128);
		assertArrayEquals(new int[] {0xFF00007F}, draw(fresh, null, 0, 1, 1));
		fresh.setBlendLevel(256);
		assertArrayEquals(new int[] {0xFF0000FF}, draw(fresh, null, 0, 1, 1));
		final SpriteFont cached = sprite(1, 1, palettes, 22018, 0);
		// Caching before the palette change must not freeze the old colours; the drawn pixel still
		// follows the later selection and blend level.
		cached.cacheFrames(1, 0, -1, -1);
		cached.selectPalette(1, 128);
		cached.setBlendLevel(256);
		assertArrayEquals(new int[] {0xFF0000FF}, draw(cached, null, 0, 1, 1));
	}

	@Test
	public void framesCachedInMode2KeepTheirOwnPixels() {
		final SpriteFont first = sprite(2, 1, new int[][] {{0xFF111111}}, 22018, 0, 0);
		final SpriteFont second = sprite(2, 1, new int[][] {{0xFF222222}}, 22018, 0, 0);
		// Both sprites are cached in mode 2. Drawing the first afterwards, with paletteId changed
		// and a flip applied, must still give its own colour rather than the second sprite's.
		first.mode = second.mode = 2;
		first.cacheFrames(0, 0, -1, -1);
		second.cacheFrames(0, 0, -1, -1);
		first.paletteId = 255;
		assertArrayEquals(new int[] {0xFF111111, 0xFF111111}, draw(first, null, 1, 2, 1));
	}

	@Test
	public void thePixelCacheTakesItsAlphaFromThePaletteIdAndKeepsMagentaClear() {
		// Index 0 is magenta, which must stay clear; index 1 is drawn with its alpha taken from
		// paletteId.
		final SpriteFont sprite = sprite(2, 1, new int[][] {{0xFFFF00FF, 0xFFC04040}}, 22018, 0, 1);
		sprite.mode = 1;
		sprite.cacheFrames(0, 0, -1, -1);
		sprite.paletteId = 128;
		final Image image = Image.createImage(2, 1);
		final GameCanvas.HostGraphics g = new GameCanvas.HostGraphics();
		g.host = image.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 2, 1);
		sprite.drawFrame(g, 0, 0, 0, 0);
		// Drawing records the paletteId it used in frameState[0].
		assertEquals(128, sprite.frameState[0]);
		final int[] pixels = new int[2];
		image.getRGB(pixels, 0, 2, 0, 0, 2, 1);
		assertEquals(0xFFFFFF, pixels[0] & 0xFFFFFF);
		// 0xC04040 at half alpha over white
		assertEquals(0xDF, pixels[1] >> 16 & 0xFF, 1);
		// Red gives (0xC0 + 0xFF) / 2 = 223.5 and green gives (0x40 + 0xFF) / 2 = 159.5, so a
		// tolerance of 1 covers the rounding.
		assertEquals(0x9F, pixels[1] >> 8 & 0xFF, 1);
	}
}
