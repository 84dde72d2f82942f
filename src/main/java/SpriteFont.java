/*
 * Parses a binary sprite resource (frame sizes, sub-frame placement tables, palettes and packed
 * pixel data) and draws its frames, either as bitmap-font text or as composed sprite groups.
 * parseData fills the arrays once at construction. decodeFrame then expands a frame's palette
 * indices into ARGB ints using a palette chosen by flags, the current palette, the applied palette
 * or the blend. With mode 0, decoded frames are kept as Images per palette in imageCache.
 * Otherwise they are kept as raw int arrays in pixelCache, re-flipped and re-alpha'd by
 * recolorFrame. The text methods share the static maxWidth/totalHeight results and the static
 * rangeStart/rangeEnd span, which drawText resets after each call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 位图字库
final class SpriteFont {

	// 精灵绘制系统（渐变色帧缓存）
	private int[][] pixelCache; // 每帧解码后的像素缓存
	/**
	 * Per frame, the paletteId last written into the cached pixels' alpha byte; cacheFrameRange
	 * and drawFrame store 255 after a fresh decode, so the next draw recolours unless paletteId is
	 * 255.
	 */
	public int[] frameState;
	/**
	 * Flip bits (0..3) currently baked into pixelCache[frame]; recolorFrame only applies the
	 * difference between these and the requested flip.
	 */
	public byte[] frameMode = null;
	public byte[] frameTag = null; // 每帧缓存的调色板索引

	/**
	 * Shifted into the top byte of every non-colour-key pixel by recolorFrame, so it acts as a
	 * uniform alpha for mode 1/2 drawing.
	 */
	public int paletteId;
	public int blendFrom = -1; // 静态帧缓存的起始调色板，-1为关闭渐变色
	public int blendLevel = -1; // 缓存帧颜色混合程度(0=起始帧，256=结束帧)
	public byte[] frameBlend = null; // 各帧颜色混合程度（默认0）

	public int lastBlendLevel = -1; // 混合调色板中上一次的颜色混合程度
	public int[] blendedPalette = null; // 渐变帧混合调色板
	public boolean translucent; // 渐变帧是否包含透明信息
	/**
	 * Set true at the start of blendPalettes and cleared when any blended entry ends with a
	 * nonzero top byte.
	 */
	public boolean opaque;

	/**
	 * Shared by every instance. In mode 0, decodeFrame returns this array itself, so a result is
	 * only valid until the next decode, and w*h must fit in its 8192 ints.
	 */
	private static int[] decodeBuffer = new int[8192];

	// 素材缓存
	private int flags;
	/**
	 * Read inside parseData, which the constructor runs, so it has to be set before a sheet is
	 * constructed to take effect.
	 */
	public static boolean dualPalette = false; // 将后半调色板的红色通道作为前半调色板的Alpha通道
	int frameCount;
	byte[] originX;
	byte[] originY;
	/**
	 * Stored as signed bytes and always read with & 0xFF, giving sizes 0..255; a zero width or
	 * height makes drawFrame and cacheFrameRange skip the frame.
	 */
	byte[] frameWidths;
	byte[] frameHeights;
	/**
	 * Only one of subCounts8/subCounts16 is filled, chosen by flag bit 0x800; getSubCount reads
	 * the matching one.
	 */
	byte[] subCounts8;
	short[] subCounts16;
	/**
	 * Index of each group's first entry in subTable; drawFrameGroup adds the entry number to it.
	 */
	short[] subStarts;
	byte[] subXs;
	byte[] subYs;
	int subTableSize;
	/**
	 * Entries of 4 bytes (6 with flag 0x400): frame index low byte, x offset, y offset, flags. The
	 * text code also treats entry c of group 0 as glyph c, and reads byte 1 and byte 2 of entry 0
	 * as the global letter spacing and baseline shift.
	 */
	byte[] subTable;
	/**
	 * Only one of slotBytes/slotShorts is filled, chosen by flag bit 0x80000, which getFrameSlot
	 * checks the same way.
	 */
	public byte[] slotBytes;
	public short[] slotShorts;
	public short[] slotAux;
	private int glyphTableSize;
	/**
	 * Five bytes per entry, copied from the resource without being unpacked.
	 */
	public byte[] glyphTable;

	public int paletteCount;
	public int[][] palettes; // 调色板数据
	/**
	 * Up to 16 palettes built by applyPalette; once allocated, decodeFrame reads from here instead
	 * of palettes.
	 */
	int[][] paletteCache; // 动态修改后的调色板缓存

	/**
	 * Index into palettes, paletteCache and imageCache. drawText changes it for '^' colour codes
	 * and restores it, and cacheFrameRange switches it temporarily.
	 */
	private int currentPalette;
	/**
	 * Set when any parsed palette entry has a top byte other than 0xFF, or when dualPalette is
	 * applied; passed as the alpha flag to createRGBImage and drawRGB.
	 */
	private boolean hasAlpha; // 帧缓存是否包含透明像素
	/**
	 * Selects the pixel decoder in decodeFrame; a value matching none of the known formats leaves
	 * the buffer contents as they were.
	 */
	private short format;
	private byte[] pixelData; // 像素数据
	/**
	 * Start of each frame's data in pixelData, read with & 0xFFFF, so the data can span up to
	 * 65535 bytes.
	 */
	private short[] frameOffsets;

	/**
	 * Indexed [palette][frame]; a null slot means the frame is decoded again on every draw.
	 */
	private Image[][] imageCache;


    // 测量字符串的宽度
	final int measureWidth(String text) {
		// j is the width of the current line. Each glyph adds charSpacing plus its frame width
		// minus its entry's byte 1 plus the global spacing. Example: a space with charSpacing 1,
		// frame 0 width 4 and spacing 1 adds 6.
		int j = 0;
		SpriteFont.maxWidth = 0;
		// Height starts at one line; each '|' adds lineSpacing plus the frame 0 height, matching
		// the line step in drawText.
		SpriteFont.totalHeight = frameHeights[0] & 255;
		// Honours the static span set by drawLines, so the measurement covers the same characters
		// that drawText will draw.
		for (int i = rangeStart >= 0 ? rangeStart : 0;
			i < ((rangeEnd >= 0) ? rangeEnd : text.length());i++) {
			int c = text.charAt(i);
			if (c == 32)
				j += charSpacing + (frameWidths[0] & 255) + subTable[1];
			else if (c == 124) {
				if (j > SpriteFont.maxWidth)
					SpriteFont.maxWidth = j;
				j = 0;
				SpriteFont.totalHeight += lineSpacing + (frameHeights[0] & 255);
			} else if (c == 94) {
				i++;
			} else if (c != 95) {
				// Maps characters to glyph numbers 0..255. '\277' goes to 159, '°' to 147,
				// '©'..'»' to 130 and up, 192..223 to 96..127, 224..255 to 160..191, and other
				// codes above 32 drop by 32 (e.g. 'A' 65 becomes 33). Codes 32 and below keep
				// their value.
				if (c == '\277')
					c = '\237';
				else if (c == '°')
					c = '\223';
				else if (c >= '©' && c <= '»')
					c = c - '©' + 130;
				else if (c >= 192 && c <= 223)
					c = c - 192 + 96;
				else if (c >= 224 && c <= 255)
					c = c - 224 + 160;
				else if (c > 32)
					c -= 32;
				// Clamping keeps c << 2 inside the 256 glyph entries; any code above 255 that is
				// not remapped uses glyph 255.
				if (c > 255)
					c = 255;
				// Byte 0 of the glyph entry is the frame index whose width is measured.
				int i1 = subTable[c << 2] & 255;
				j += charSpacing + (frameWidths[i1] & 255) - subTable[(c << 2) + 1]
						+ subTable[1];
			}
		}
		if (j > SpriteFont.maxWidth)
			SpriteFont.maxWidth = j;
		// The global spacing was added after every glyph, so one copy is removed for the space
		// that follows the last glyph.
		if (SpriteFont.maxWidth > 0)
			SpriteFont.maxWidth -= subTable[1];
		return SpriteFont.maxWidth;
	}

    // 绘制一行字符串，由"|"分隔多行
	final void drawText(Graphics g, String text, int x,
			int y, int anchor) {
		// Moves the drawing origin up by the baseline shift stored in byte 2 of entry 0.
		y -= subTable[2];
		// 0x2B combines the Graphics anchors HCENTER (1), VCENTER (2), RIGHT (8) and BOTTOM (32);
		// only these need the measured size, while left/top drawing skips measuring.
		if ((anchor & 0x2B) != 0) {
			measureWidth(text);
			if ((anchor & 8) != 0)
				x -= SpriteFont.maxWidth;
			else if ((anchor & 1) != 0)
				x -= SpriteFont.maxWidth >> 1;
			if ((anchor & 32) != 0)
				y -= SpriteFont.totalHeight;
			else if ((anchor & 2) != 0)
				y -= SpriteFont.totalHeight >> 1;
		}
		int i = x;
		int j = y;
		// Saved so that '^' colour changes inside the string do not outlast this call.
		int k = currentPalette;
		for (int m = rangeStart >= 0 ? rangeStart : 0; m < ((rangeEnd >= 0) ? rangeEnd
				: text.length());m++) {
			int n = text.charAt(m);
			if (n == 32)
				i += charSpacing + (frameWidths[0] & 255) + subTable[1];
			else if (n == 124) {
				i = x;
				j += lineSpacing + (frameHeights[0] & 255);
			} else if (n == 94) {
				m++;
				currentPalette = text.charAt(m) - 48;
			} else if (n == 95) {
				if (underlined)
					underlined = false;
				else
					underlined = true;
			} else {
				if (n == '\277')
					n = '\237';
				else if (n == '°')
					n = '\223';
				else if (n >= '©' && n <= '»')
					n = n - '©' + 130;
				else if (n >= 192 && n <= 223)
					n = n - 192 + 96;
				else if (n >= 224 && n <= 255)
					n = n - 224 + 160;
				else if (n > 32)
					n -= 32;
				if (n > 255)
					n = 255;
				// The width lookup reads subTable at n << 2 directly, so it matches the entry that
				// drawFrameGroup draws only when group 0 starts at entry 0 and entries are four
				// bytes.
				int i1 = subTable[n << 2] & 255;
				// Draws glyph n as entry n of group 0, unflipped, so the entry's own x/y offsets
				// position the glyph.
				drawFrameGroup(g, 0, n, i, j, 0);
				i += charSpacing + (frameWidths[i1] & 255)
						- subTable[(n << 2) + 1] + subTable[1];
			}
		}
		currentPalette = k;
		// Resets the span so the next measure or draw covers the whole string unless drawLines
		// sets it again.
		rangeStart = rangeEnd = -1;
	}

    // 绘制字体图包，分割内容为多行显示
	final boolean drawLines(Graphics g, String text,
			int x, int y, int anchor) {
		// Stays true only if every line's y is at or above -10, which tells the caller the whole
		// block is above the top edge.
		boolean bool = true;
		int i = 0;
		int j = text.length();
		// Holds up to 99 '|' positions plus the end sentinel.
		int[] arrayOfInt = new int[100];
		for (int k = 0; k < j; k++) {
			if (text.charAt(k) == '|')
				arrayOfInt[i++] = k;
		}
		// The text length closes the last line, so a string without '|' gives one line.
		arrayOfInt[i++] = j;
		// Line pitch, the same step drawText uses for '|'.
		int k = lineSpacing + (frameHeights[0] & 255);
		// Shifts for the extra lines only; each drawText call still anchors its own line. Example:
		// 3 lines with pitch 15 and BOTTOM anchor move y up by 30.
		if ((anchor & 32) != 0)
			y -= k * (i - 1);
		else if ((anchor & 2) != 0)
			y -= k * (i - 1) >> 1;
		for (int m = 0; m < i; m++) {
			// Each line starts just after the previous '|', so the separator itself is never
			// drawn.
			rangeStart = (m > 0) ? (arrayOfInt[m - 1] + 1) : 0;
			rangeEnd = arrayOfInt[m];
			drawText(g, text, x, y + m * k, anchor);
			if (y + m * k > -10)
				bool = false;
		}
		rangeStart = rangeEnd = -1;
		return bool;
	}

    // 转换字符串中的特殊字符标记
	static String expandMarkup(String text) {
		// str1 and str2 are names looked up from actor records selected by gameState[86] and by
		// [87] or else [88]; 127 and 0 mean no actor. Record n starts at actorData[n * 194], and
		// its first byte is the text index.
		String str1 = "";
		String str2 = "";
		if (GameCanvas.gameState[86] != 127 && GameCanvas.gameState[86] > 0) {
			int i;
			// The byte is read as unsigned, e.g. -3 becomes 253.
			if ((i = GameCanvas.actorData[GameCanvas.gameState[86] * 194]) < 0) {
				i = 256 + i;
			}
			str1 = GameCanvas.readRawString(GameCanvas.textData, i);
		}
		if (GameCanvas.gameState[87] != 127 && GameCanvas.gameState[87] != 0 && (GameCanvas.gameState[87] != 5)
				&& (GameCanvas.gameState[87] != 6)) {
			int i;
			if ((i = GameCanvas.actorData[GameCanvas.gameState[87] * 194]) < 0) {
				i = 256 + i;
			}
			str2 = GameCanvas.readRawString(GameCanvas.textData, i);
		} else if (GameCanvas.gameState[88] != 127 && GameCanvas.gameState[88] != 0) {
			int i;
			if ((i = GameCanvas.actorData[GameCanvas.gameState[88] * 194]) < 0) {
				i = 256 + i;
			}
			str2 = GameCanvas.readRawString(GameCanvas.textData, i);
		}
		try {
			int i;
			// An empty input returns null rather than an empty string.
			if ((i = text.length()) == 0) {
				return null;
			}
			// Room for 256 extra characters from expansions. If they add more, arraycopy throws
			// and the outer catch returns null.
			char[] arrayOfChar1 = new char[i + 256];
			int j = 0;
			char[] arrayOfChar2 = null;
			// i1, i2 and i3 track three nested conditional sections: -1 means outside a section,
			// and 0 or 1 means inside one whose text is kept only when that value matches
			// gameState[0], i5 or i4 respectively.
			int i1 = -1;
			int i2 = -1;
			int i3 = -1;
			int i4 = -1;
			int i5 = -1;
			int i6 = 0;
			// If an actor lookup throws, i5 and i4 stay -1, so sections that test them keep no
			// text.
			try {
				if ((GameCanvas.gameState[86] == 127 || GameCanvas.gameState[86] == 0)) {
				} else {
					i5 = GameCanvas.actorData[(GameCanvas.gameState[86] * 194) + 1];
				}
				if (GameCanvas.gameState[87] != 127 && GameCanvas.gameState[87] != 0) {
					i4 = GameCanvas.actorData[GameCanvas.gameState[87] * 194 + 1];
				} else if (GameCanvas.gameState[88] != 127 && GameCanvas.gameState[88] != 0) {
					i4 = GameCanvas.actorData[GameCanvas.gameState[88] * 194 + 1];
				}
			} catch (Exception localException1) {
			}
			int i7 = GameCanvas.gameState[0];
			for (i6 = 0; i6 < i; i6++) {
				arrayOfChar2 = null;
				if (text.charAt(i6) == '+') {
					// '+' opens a section for value 0 and '_' one for value 1, while either
					// character closes an open section. Example: "+A+_B_" keeps A when
					// gameState[0] is 0 and B when it is 1.
					i1 = i1 >= 0 ? -1 : 0;
				} else if (text.charAt(i6) == '_') {
					i1 = i1 >= 0 ? -1 : 1;
				} else if (i1 < 0 || i1 == i7) {
					if (text.charAt(i6) == '=') {
						i2 = i2 >= 0 ? -1 : 0;
					} else if (text.charAt(i6) == '`') {
						i2 = i2 >= 0 ? -1 : 1;
					} else if (i2 < 0 || i2 == i5) {
						if (text.charAt(i6) == '\\') {
							i3 = i3 >= 0 ? -1 : 0;
						} else if (text.charAt(i6) == '/') {
							i3 = i3 >= 0 ? -1 : 1;
						} else if (i3 < 0 || i3 == i4) {
							// '}' inserts the characters held in gameState[10..18], stopping at
							// the first zero, with negative bytes read as unsigned.
							if (text.charAt(i6) == '}') {
								int len = 0;
								int done = 0;
								for (int i30 = 0; i30 < 9 && done == 0; i30++) {
									if ((GameCanvas.gameState[10 + i30] < 0 ? GameCanvas.gameState[10 + i30] & 255 : GameCanvas.gameState[10 + i30]) != 0) {
										len++;
									} else {
										done = 1;
									}
								}
								arrayOfChar2 = new char[len];
								for (int i30 = 0; i30 < len; i30++) {
									arrayOfChar2[i30] = (char) (GameCanvas.gameState[10 + i30] < 0 ? GameCanvas.gameState[10 + i30] & 255 : GameCanvas.gameState[10 + i30]);
									if (arrayOfChar2[i30] < 0) {
										arrayOfChar2[i30] = ' ';
									}
								}
							} else if (text.charAt(i6) == '^') {
								// When no name was looked up, a single '\000' character is
								// inserted in place of the name.
								if (str1 != "") {
									arrayOfChar2 = str1.toCharArray();
								} else {
									arrayOfChar2 = new char[1];
									arrayOfChar2[0] = '\000';
								}
							} else if (text.charAt(i6) == '{') {
								if (str2 != "") {
									arrayOfChar2 = str2.toCharArray();
								} else {
									arrayOfChar2 = new char[1];
									arrayOfChar2[0] = '\000';
								}
							} else if (text.charAt(i6) == '~') {
								// '~' inserts the current clock formatted by
								// GameCanvas.formatTime.
								String str9 = GameCanvas.formatTime(GameCanvas.clock);
								arrayOfChar2 = new char[str9.length()];
								for (int i9 = 0; i9 < str9.length(); i9++) {
									arrayOfChar2[i9] = str9.charAt(i9);
								}
							} else if (text.charAt(i6) == '<') {
								int i9;

								// '<' inserts the name of the actor whose number is in
								// Actor.target.params[12], read with readString rather than
								// readRawString.
								if ((i9 = GameCanvas.actorData[Actor.target.params[12] * 194]) < 0) {
									i9 = 256 + i9;
								}

								String s = GameCanvas.readString(GameCanvas.textData, i9);

								arrayOfChar2 = new char[s.length()];

								for (int k = 0; k < s.length(); k++) {
									arrayOfChar2[k] = s.charAt(k);
								}
							} else if (text.charAt(i6) == '>') {
								int i9;

								// '>' inserts the name of the actor numbered by gameState[66].
								if ((i9 = GameCanvas.actorData[GameCanvas.gameState[66] * 194]) < 0) {
									i9 = 256 + i9;
								}

								String s = GameCanvas.readString(GameCanvas.textData, i9);

								arrayOfChar2 = new char[s.length()];

								for (int k = 0; k < s.length(); k++) {
									arrayOfChar2[k] = s.charAt(k);
								}
							} else if (text.charAt(i6) == '¼') {
								// 2小时之后
								String s = GameCanvas.formatTime(GameCanvas.clock + 7200000);

								arrayOfChar2 = new char[s.length()];

								for (int k = 0; k < s.length(); k++) {
									arrayOfChar2[k] = s.charAt(k);
								}
							} else if (text.charAt(i6) == '¾') {
								// 6小时之后
								String s = GameCanvas.formatTime(GameCanvas.clock + 21600000);

								arrayOfChar2 = new char[s.length()];

								for (int k = 0; k < s.length(); k++) {
									arrayOfChar2[k] = s.charAt(k);
								}
							} else if (text.charAt(i6) == '½') {
								// '½' inserts tableData string 7 plus an offset chosen by
								// gameState[67]: 0 gives 12, 1 gives 9, 3 gives 10, 4 gives 8, 8
								// gives 7, 10 gives 11, and any other value stays at 7.
								int k = 7;

								switch (GameCanvas.gameState[67]) {
									case 0:
										k += 5;
									break;

									case 1:
										k += 2;
									break;

									case 3:
										k += 3;
									break;

									case 4:
										k += 1;
									break;

									case 8:
										k += 0;
									break;

									case 10:
										k += 4;
									break;
								}

								String s = GameCanvas.readString(GameCanvas.tableData, k);

								arrayOfChar2 = new char[s.length()];

								for (int k1 = 0; k1 < s.length(); k1++) {
									arrayOfChar2[k1] = s.charAt(k1);
								}
							} else {
								// Any other character inside all active sections is copied
								// unchanged.
								arrayOfChar1[j++] = text.charAt(i6);
							}
							// The expansion for the marker handled above is appended after the
							// text built so far.
							if (arrayOfChar2 != null) {
								System.arraycopy(arrayOfChar2, 0, arrayOfChar1, j, arrayOfChar2.length);
								j += arrayOfChar2.length;
							}
						}
					}
				}
			}
			return new String(arrayOfChar1, 0, j);
		} catch (Exception localException2) {
		}
		return null;
	}

    // 自动换行，在必要的位置加入"|"字符
	final String wrapText(String text, int width) {
		// j is the current line start and k the exclusive end of the measured prefix; k grows
		// until the prefix reaches the width. The text must be non-empty, since the first measure
		// takes substring(0, 1).
		int j = 0;
		int k = 1;
		String str = "";
		do {
			measureWidth(text.substring(j, k));
			if (SpriteFont.maxWidth >= width) {
				// Fallback break position, used when the line has no space, newline or ';'.
				int m = Math.max(k - 1, j + 1);
				if (text.charAt(k) == ' ')
					k--;
				// Walks back to the last space, newline or ';' in the line; that character is
				// replaced by the '|' break.
				while (k >= j && text.charAt(k) != ' '
						&& text.charAt(k) != '\n'
						&& text.charAt(k) != ';')
					k--;
				// No break character was found, so a space is inserted at m and the line is split
				// there mid-word.
				if (k < j)
					text = text.substring(0, k = m) + ' ' + text.substring(m);
				str = new StringBuffer(String.valueOf(str))
						.append(text.substring(j, k))
						.append("|").toString();
				// Skips the break character and restarts measuring with one character on the new
				// line.
				j = k + 1;
				k = j + 1;
			} else
				k++;
		} while (k < text.length());
		// The text after the last break is appended without a trailing '|'.
		text = new StringBuffer(String.valueOf(str))
				.append(text
						.substring(j, text.length()))
				.toString();
		return text;
	}

    // 按翻转标志重排帧缓存像素，并按需应用统一透明度
	private void recolorFrame(byte flip, int frame, int w, int h) {
		// 相对当前缓存状态还需要的翻转
		byte delta = (byte) (flip ^ frameMode[frame]);
		// Writes the flipped copy into decodeBuffer. Case 1 reverses each row, case 2 reverses row
		// order, and case 3 reverses the whole array. Example: row [a,b,c] under case 1 becomes
		// [c,b,a].
		int i = 0;
		int[] arrayOfInt = pixelCache[frame];
		int j = w * h;
		int k;
		int i2;
		switch (delta & 0x3) {
		case 1:
			for (int m = 0; m < h; m++) {
				k = (m + 1) * w;
				for (int n = 0; n < w; n++) {
					decodeBuffer[(i++)] = arrayOfInt[(--k)];
				}
			}
			break;
		case 2:
			for (int m = 0; m < h; m++) {
				System.arraycopy(arrayOfInt, (h - m - 1) * w, decodeBuffer, i, w);
				i += w;
			}
			break;
		case 3:
			k = j;
			for (int m = 0; m < j; m++) {
				decodeBuffer[(i++)] = arrayOfInt[(--k)];
			}
		}
		// When the alpha is out of date, sets the top byte of each pixel to paletteId, reading
		// from the flipped copy or the cache itself when no flip was needed. The 0xFF00FF colour
		// key keeps a zero alpha, so it stays invisible.
		if (frameState[frame] != paletteId) {
			frameState[frame] = paletteId;
			int[] source = decodeBuffer;
			if ((delta & 0x3) == 0)
				source = arrayOfInt;
			i2 = paletteId << 24;
			for (int i3 = 0; i3 < j; i3++) {
				if ((source[i3] & 0xFFFFFF) == 0xFF00FF)
					arrayOfInt[i3] = 0xFF00FF;
				else
					arrayOfInt[i3] = (i2 | source[i3] & 0xFFFFFF);
			}
		} else {
			// Here the alpha is current, so only the flip changed. drawFrame calls this only when
			// the flip or paletteId differs, so delta is nonzero and decodeBuffer holds the
			// flipped pixels.
			for (int i3 = 0; i3 < j; i3++) {
				arrayOfInt[i3] = decodeBuffer[i3];
			}
		}
		frameMode[frame] = flip;
	}

	/**
	 * Recomputes the blended palette only when the level actually changes.
	 */
	public final void setBlendLevel(int level) {
		if (blendLevel != level) {
			blendLevel = level;
			blendPalettes();
		}
	}


	// 选择渐变起始调色板并设置混合程度
	public final void selectPalette(int palette, int blend) {
		if (imageCache == null) {
			imageCache = new Image[paletteCount][];
		}
		if (imageCache[palette] == null) {
			imageCache[palette] = new Image[frameCount];
		}
		if (frameBlend == null) {
			frameBlend = new byte[frameCount];
		}
		if (blendedPalette == null) {
			blendedPalette = new int[palettes[0].length];
		}
		if (decodeBuffer == null) {
			decodeBuffer = new int[8192];
		}
		currentPalette = blendFrom = palette;
		blendLevel = blend;
		translucent = blendPalettes();
		for (int i = 0; i < frameCount; i++) {
			int j = frameWidths[i] & 0xFF;
			int k = frameHeights[i] & 0xFF;
			if ((j > 0) && (k > 0)) {
				frameBlend[i] = ((byte) blendLevel);
			}
		}
	}

	/**
	 * Interpolates each channel as from + (to - from) * blendLevel >> 8. Example: red 0x10 toward
	 * 0x90 at level 128 gives 16 + 64 = 0x50. The result is translucent if the start palette has a
	 * colour key or the sheet has alpha.
	 */
	private boolean blendPalettes() {
		boolean flag = false;
		opaque = true;
		if (blendFrom != -1) {
			int[] arrayOfInt1 = palettes[blendFrom];
			int[] arrayOfInt2 = palettes[(blendFrom + 1)];
			int k = blendedPalette.length;
			for (int m = 0; m < k; m++) {
				// Colour-key entries in the start palette are not blended, so transparent pixels
				// stay transparent at every level.
				if ((arrayOfInt1[m] & 0xFFFFFF) == 0xFF00FF) {
					flag = true;
					blendedPalette[m] = 0xFF00FF;
				} else {
					int n = arrayOfInt1[m] & 0xFF;
					blendedPalette[m] = n + (((arrayOfInt2[m] & 0xFF) - n) * blendLevel >> 8);
					n = (arrayOfInt1[m] & 0xFF00) >> 8;
					blendedPalette[m] |= n + ((((arrayOfInt2[m] & 0xFF00) >> 8) - n) * blendLevel >> 8) << 8;
					n = (arrayOfInt1[m] & 0xFF0000) >> 16;
					blendedPalette[m] |= n + ((((arrayOfInt2[m] & 0xFF0000) >> 16) - n) * blendLevel >> 8) << 16;
					// The alpha byte is masked after the shift, because >> 24 sign-extends
					// negative ARGB values.
					n = ((arrayOfInt1[m] & 0xFF000000) >> 24 & 0xFF);
					int i1 = n + ((((arrayOfInt2[m] & 0xFF000000) >> 24 & 0xFF) - n) * blendLevel >> 8);
					blendedPalette[m] |= i1 << 24;
					if (i1 != 0)
						opaque = false;
				}
			}
		}
		// Recorded so decodeFrame can tell whether blendedPalette matches the current blendLevel.
		lastBlendLevel = blendLevel;
		return flag || hasAlpha;
	}

	/**
	 * Parses immediately; on a bad header or truncated data the instance keeps whatever was filled
	 * before parsing stopped.
	 */
	public SpriteFont(byte[] paramArrayOfByte, int paramInt) {
		parseData(paramArrayOfByte, paramInt);
	}

	// 解析字库数据
	private void parseData(byte[] paramArrayOfByte, int paramInt) {
		try {
			short i;
			// All multi-byte fields are little-endian. If the first 16 bits are not 991, parsing
			// stops with nothing loaded.
			if ((i = (short) ((paramArrayOfByte[(paramInt++)] & 0xFF) + (
					(paramArrayOfByte[(paramInt++)] & 0xFF) << 8))) != 991)
				return;
			flags = ((paramArrayOfByte[(paramInt++)] & 0xFF)
					+ ((paramArrayOfByte[(paramInt++)] & 0xFF) << 8)
					+ ((paramArrayOfByte[(paramInt++)] & 0xFF) << 16) + ((paramArrayOfByte[(paramInt++)] & 0xFF) << 24));
			// Bit 0x1 enables the frame table, 0x2 adds per-frame origins, 0x100 the sub-frame
			// tables, and 0x10000 the glyph and slot tables.
			if ((flags & 0x1) != 0) {
				frameCount = ((paramArrayOfByte[(paramInt++)] & 0xFF) + ((paramArrayOfByte[(paramInt++)] & 0xFF) << 8));
				if (frameCount > 0) {
					if ((flags & 0x2) != 0) {
						originX = new byte[frameCount];
						originY = new byte[frameCount];
					}
					frameWidths = new byte[frameCount];
					frameHeights = new byte[frameCount];
					for (int j = 0; j < frameCount; j++) {
						// A first byte of 255 marks an empty frame. Its 7 bytes are skipped and
						// its width and height stay 0, so the frame draws nothing.
						if ((paramArrayOfByte[paramInt] & 0xFF) == 255) {
							paramInt += 7;
						} else {
							if ((flags & 0x2) != 0) {
								originX[j] = paramArrayOfByte[(paramInt++)];
								originY[j] = paramArrayOfByte[(paramInt++)];
							}
							frameWidths[j] = paramArrayOfByte[(paramInt++)];
							frameHeights[j] = paramArrayOfByte[(paramInt++)];
						}
					}
				}
			}
			if ((flags & 0x100) != 0) {
				subTableSize = ((paramArrayOfByte[(paramInt++)] & 0xFF) + ((paramArrayOfByte[(paramInt++)] & 0xFF) << 8));
				if (subTableSize > 0) {
					// Flag 0x400 selects 6-byte entries with 16-bit offsets; otherwise entries are
					// 4 bytes with byte offsets.
					if ((flags & 0x400) != 0) {
						subTable = new byte[subTableSize * 6];
					} else {
						subTable = new byte[subTableSize << 2];
					}
					System.arraycopy(paramArrayOfByte, paramInt, subTable, 0, subTable.length);
					paramInt += subTable.length;
				}
				int j;
				if ((j = (paramArrayOfByte[(paramInt++)] & 0xFF) + ((paramArrayOfByte[(paramInt++)] & 0xFF) << 8)) > 0) {
					if ((flags & 0x800) != 0) {
						subCounts8 = new byte[j];
						subStarts = new short[j];
						for (int k = 0; k < j; k++) {
							subCounts8[k] = paramArrayOfByte[(paramInt++)];
							subStarts[k] = (short) ((paramArrayOfByte[(paramInt++)] & 0xFF) + ((paramArrayOfByte[(paramInt++)] & 0xFF) << 8));
						}
					} else {
						subCounts16 = new short[j];
						subStarts = new short[j];
						for (int k = 0; k < j; k++) {
							subCounts16[k] = (short) ((paramArrayOfByte[(paramInt++)] & 0xFF) + ((paramArrayOfByte[(paramInt++)] & 0xFF) << 8));
							subStarts[k] = (short) ((paramArrayOfByte[(paramInt++)] & 0xFF) + ((paramArrayOfByte[(paramInt++)] & 0xFF) << 8));
						}
					}
					// subXs is present when bit 0x1000 is clear and subYs when 0x2000 is set, each
					// 4 bytes per group.
					if ((flags & 0x1000) == 0) {
						subXs = new byte[j << 2];
						System.arraycopy(paramArrayOfByte, paramInt, subXs, 0, subXs.length);
						paramInt += subXs.length;
					}
					if ((flags & 0x2000) != 0) {
						subYs = new byte[j << 2];
						System.arraycopy(paramArrayOfByte, paramInt, subYs, 0, subYs.length);
						paramInt += subYs.length;
					}
				}
			}
			if ((flags & 0x10000) != 0) {
				glyphTableSize = ((paramArrayOfByte[(paramInt++)] & 0xFF) + ((paramArrayOfByte[(paramInt++)] & 0xFF) << 8));
				if (glyphTableSize > 0) {
					glyphTable = new byte[glyphTableSize * 5];
					System.arraycopy(paramArrayOfByte, paramInt, glyphTable, 0, glyphTable.length);
					paramInt += glyphTable.length;
				}
				int j;
				if ((j = (paramArrayOfByte[(paramInt++)] & 0xFF) + ((paramArrayOfByte[(paramInt++)] & 0xFF) << 8)) > 0) {
					if ((flags & 0x80000) != 0) {
						slotBytes = new byte[j];
						slotAux = new short[j];
						for (int k = 0; k < j; k++) {
							slotBytes[k] = paramArrayOfByte[(paramInt++)];
							slotAux[k] = (short) ((paramArrayOfByte[(paramInt++)] & 0xFF) + ((paramArrayOfByte[(paramInt++)] & 0xFF) << 8));
						}
					} else {
						slotShorts = new short[j];
						slotAux = new short[j];
						for (int k = 0; k < j; k++) {
							slotShorts[k] = (short) ((paramArrayOfByte[(paramInt++)] & 0xFF) + ((paramArrayOfByte[(paramInt++)] & 0xFF) << 8));
							slotAux[k] = (short) ((paramArrayOfByte[(paramInt++)] & 0xFF) + ((paramArrayOfByte[(paramInt++)] & 0xFF) << 8));
						}
					}
				}
			}
			// Without frames there are no palettes or pixels to read.
			if (frameCount <= 0)
				return;
			short j = (short) ((paramArrayOfByte[(paramInt++)] & 0xFF) + ((paramArrayOfByte[(paramInt++)] & 0xFF) << 8));
			paletteCount = (paramArrayOfByte[(paramInt++)] & 0xFF);
			int k;
			// A stored entry count of 0 means 256 entries.
			if ((k = paramArrayOfByte[(paramInt++)] & 0xFF) == 0)
				k = 256;
			palettes = new int[paletteCount][];
			for (int i2 = 0; i2 < paletteCount; i2++) {
				palettes[i2] = new int[k];
				// Only this palette encoding fills entries, as 32-bit little-endian ARGB; for any
				// other value the palette arrays stay zeroed.
				if (j == -30584) {
					for (int i1 = 0; i1 < k; i1++) {
						int n = (paramArrayOfByte[(paramInt++)] & 0xFF) +
								((paramArrayOfByte[(paramInt++)] & 0xFF) << 8);
						n += ((paramArrayOfByte[(paramInt++)] & 0xFF) << 16);
						n += ((paramArrayOfByte[(paramInt++)] & 0xFF) << 24);
						if ((n & 0xFF000000) != 0xFF000000)
							hasAlpha = true;
						palettes[i2][i1] = n;
					}
				}
			}
			// The red channel of palette i + half becomes the alpha of palette i. Example: with 4
			// palettes, palette 0 takes its alpha from palette 2's red.
			if ((dualPalette) || (mode == 2)) {
				hasAlpha = true;
				int i2 = paletteCount / 2;
				for (int i1 = 0; i1 < i2; i1++) {
					for (int n = 0; n < palettes[i1].length; n++)
						palettes[i1][n] = (palettes[(i1 + i2)][n] & 0xFF0000) << 8 | palettes[i1][n] & 0xFFFFFF;
				}
			}
			format = ((short) ((paramArrayOfByte[(paramInt++)] & 0xFF) + ((paramArrayOfByte[(paramInt++)] & 0xFF) << 8)));
			if (frameCount > 0) {
				// The first pass walks the length-prefixed frame blobs without advancing paramInt,
				// only to compute offsets and the total size; the second pass copies each blob
				// into pixelData.
				frameOffsets = new short[frameCount];
				int x = 0;
				int i2 = paramInt;
				for (int y = 0; y < frameCount; y++) {
					int n = (paramArrayOfByte[(i2++)] & 0xFF)
							+ ((paramArrayOfByte[(i2++)] & 0xFF) << 8);
					frameOffsets[y] = ((short) x);
					i2 += n;
					x += n;
				}
				pixelData = new byte[x];
				for (int y = 0; y < frameCount; y++) {
					int n = (paramArrayOfByte[(paramInt++)] & 0xFF) +
							((paramArrayOfByte[(paramInt++)] & 0xFF) << 8);
					System.arraycopy(paramArrayOfByte, paramInt,
							pixelData, frameOffsets[y] & 0xFFFF, n);
					paramInt += n;
				}
			}
		} catch (Exception localException) {
		}
	}

	/**
	 * After this decodeFrame returns null, so only frames already cached as Images or in
	 * pixelCache can still be drawn.
	 */
	public final void clearCache() {
		pixelData = null;
		frameOffsets = null;
	}

	// 动态应用调色板
	public final void applyPalette(boolean bySkin, int index,
			int[] skinTone, int[] colour) {
		// Builds a copy of palette 0 in paletteCache slot index/16 (skin) or index%16, so index/16
		// must stay below 16. It also publishes the copy as GameCanvas.appliedPalette, which
		// decodeFrame uses under flag 0x200.
		if (palettes != null) {
			if (paletteCache == null)
				paletteCache = new int[16][];
			int i = 0;
			if (bySkin)
				i = index / 16;
			else {
				i = index % 16;
			}
			paletteCache[i] = new int[palettes[0].length];

			System.arraycopy(palettes[0], 0,
					paletteCache[i], 0, palettes[0].length);
			if (Actor.enabled) {
				for (int j = 0; j < paletteCache[i].length; j++) {
					if ((paletteCache[i][j] & 0xFF000000) == 0xFF000000)
						// 不透明像素全部映射为黑色
						paletteCache[i][j] = 0xFF000000;
				}
			} else {
				// Entries 6..9 take the four skin tones, and entries 13 onward take as many
				// colours as the palette length (14, 15 or 16) allows.
				if (paletteCache[i].length >= 10) {
					paletteCache[i][6] = skinTone[0];
					paletteCache[i][7] = skinTone[1];
					paletteCache[i][8] = skinTone[2];
					paletteCache[i][9] = skinTone[3];
				}
				if (paletteCache[i].length == 14) {
					paletteCache[i][13] = colour[0];
				} else {
					if (paletteCache[i].length == 15) {
						paletteCache[i][13] = colour[0];
						paletteCache[i][14] = colour[1];
					} else {
						if (paletteCache[i].length == 16) {
							paletteCache[i][13] = colour[0];
							paletteCache[i][14] = colour[1];
							paletteCache[i][15] = colour[2];
						}
					}
				}
				GameCanvas.appliedPalette = paletteCache[i];
			}
		}
	}

	// 解码图片帧为像素数据
	private int[] decodeFrame(int frame, int decodeFlags) {
		if ((pixelData == null) || (frameOffsets == null))
			return null;
		int w = frameWidths[frame] & 0xFF;
		int h = frameHeights[frame] & 0xFF;
		// In mode 0 the shared buffer is reused. Otherwise each frame gets its own array for
		// pixelCache, with 7 spare ints because the 1BPP loop writes eight pixels at a time past
		// w*h.
		int[] arrayOfInt = decodeBuffer;
		if (mode != 0)
			arrayOfInt = new int[w * h + 7];
		int[] palette;
		// Palette priority: the blended palette (0x100) wins over the applied palette (0x200),
		// which wins over paletteCache or palettes at currentPalette.
		if ((decodeFlags & 0x200) != 0)
			palette = GameCanvas.appliedPalette;
		else {
			if (paletteCache != null)
				palette = paletteCache[currentPalette];
			else
				palette = palettes[currentPalette];
		}
		if ((decodeFlags & 0x100) != 0) {
			if (lastBlendLevel != blendLevel)
				blendPalettes();
			palette = blendedPalette;
		}
		if (palette == null)
			return null;

		int i1;
		int i2;
		int m;
		int n;
		int i3;

		byte[] arrayOfByte = pixelData;
		int i = frameOffsets[frame] & 0xFFFF;
		int j = 0;
		int l2 = w * h;
		// Run-length data: a byte above 127 repeats the next byte's palette colour (byte - 128)
		// times; a lower byte is one palette index. Example: 0x83 0x05 gives three pixels of
		// palette[5].
		if (format == 10225) {
			while (j < l2)
				 if ((i1 = arrayOfByte[(i++)] & 0xFF) > 127) {
					 i3 = palette[(arrayOfByte[(i++)] & 0xFF)];
					 for (i1 -= 128; i1-- > 0; ) {
						// 游程编码解码

						arrayOfInt[(j++)] = i3;
					}
				} else {
					// 单个像素
					arrayOfInt[(j++)] = palette[i1];
				}
		} else if (format == 5632) {
			// Four bits per pixel, high nibble first. Bit 0x1 mirrors horizontally and 0x2
			// vertically by writing each source pixel j to its flipped position. Example: w=4,
			// h=2, both flips, j=1 lands at (1)*4 + 2 = 6.
			if ((decodeFlags & 0x1) != 0) {
				if ((decodeFlags & 0x2) != 0) {
					while (j < l2) {
						m = j / w;
						n = j % w;
						i2 = (h - 1 - m) * w + (w - 1 - n);
						arrayOfInt[i2] = palette[(arrayOfByte[i] >> 4 & 0xF)];
						if (++j >= l2)
							break;
						m = j / w;
						n = j % w;
						i2 = (h - 1 - m) * w + (w - 1 - n);
						arrayOfInt[i2] = palette[(arrayOfByte[(i++)] & 0xF)];
						j++;
					}
				} else {
					while (j < l2) {
						m = j / w;
						n = j % w;
						i2 = m * w + (w - 1 - n);
						arrayOfInt[i2] = palette[(arrayOfByte[i] >> 4 & 0xF)];
						m = ++j / w;
						n = j % w;
						i2 = m * w + (w - 1 - n);
						arrayOfInt[i2] = palette[(arrayOfByte[(i++)] & 0xF)];
						j++;
					}
				}
			} else if ((decodeFlags & 0x2) != 0) {
				while (j < l2) {
					m = j / w;
					n = j % w;
					i2 = (h - 1 - m) * w + n;
					arrayOfInt[i2] = palette[(arrayOfByte[i] >> 4 & 0xF)];
					if (++j >= l2)
						break;
					m = j / w;
					n = j % w;
					i2 = (h - 1 - m) * w + n;
					arrayOfInt[i2] = palette[(arrayOfByte[(i++)] & 0xF)];
					j++;
				}
			} else {
				while (j < l2) {

					arrayOfInt[(j++)] = palette[(arrayOfByte[i] >> 4 & 0xF)];
					arrayOfInt[(j++)] = palette[(arrayOfByte[(i++)] & 0xF)];
				}
			}
		} else if (format == 1024) {
			// 2BPP编码解码
			while (j < l2) {
				// Four pixels per byte, most significant pair first.
				arrayOfInt[(j++)] = palette[(arrayOfByte[i] >> 6 & 0x3)];
				arrayOfInt[(j++)] = palette[(arrayOfByte[i] >> 4 & 0x3)];
				arrayOfInt[(j++)] = palette[(arrayOfByte[i] >> 2 & 0x3)];
				arrayOfInt[(j++)] = palette[(arrayOfByte[(i++)] & 0x3)];
			}
		} else if (format == 512) {
			// 1BPP编码解码
			while (j < l2) {
				// Eight pixels per byte, most significant bit first.
				arrayOfInt[(j++)] = palette[(arrayOfByte[i] >> 7 & 0x1)];
				arrayOfInt[(j++)] = palette[(arrayOfByte[i] >> 6 & 0x1)];
				arrayOfInt[(j++)] = palette[(arrayOfByte[i] >> 5 & 0x1)];
				arrayOfInt[(j++)] = palette[(arrayOfByte[i] >> 4 & 0x1)];
				arrayOfInt[(j++)] = palette[(arrayOfByte[i] >> 3 & 0x1)];
				arrayOfInt[(j++)] = palette[(arrayOfByte[i] >> 2 & 0x1)];
				arrayOfInt[(j++)] = palette[(arrayOfByte[i] >> 1 & 0x1)];
				arrayOfInt[(j++)] = palette[(arrayOfByte[(i++)] & 0x1)];
			}
		} else if (format == 22018) {
			// 8BPP编码解码
			if ((decodeFlags & 0x1) != 0) {
				if ((decodeFlags & 0x2) != 0) {
					while (j < l2) {
						m = j / w;
						n = j % w;
						i2 = (h - 1 - m) * w + (w - 1 - n);
						arrayOfInt[i2] = palette[(arrayOfByte[(i++)] & 0xFF)];
						j++;
					}
				} else {
					while (j < l2) {
						m = j / w;
						n = j % w;
						i2 = m * w + (w - 1 - n);
						arrayOfInt[i2] = palette[(arrayOfByte[(i++)] & 0xFF)];
						j++;
					}
				}
			} else {
				if ((decodeFlags & 0x2) != 0) {
					while (j < l2) {
						m = j / w;
						n = j % w;
						i2 = (h - 1 - m) * w + n;
						arrayOfInt[i2] = palette[(arrayOfByte[(i++)] & 0xFF)];
						j++;
					}
				} else {
					while (j < l2) {
						arrayOfInt[(j++)] = palette[(arrayOfByte[(i++)] & 0xFF)];
					}
				}
			}
		}
		return arrayOfInt;
	}

	/**
	 * Caches frames i..j for palette slot l; pass j = -1 for the last frame and k >= 0 to share
	 * the Images already built for slot k instead of decoding.
	 */
	public final void cacheFrames(int l, int i, int j, int k) {
		cacheFrameRange(l, i, j, k, 0);
	}

	private void cacheFrameRange(int m, int i, int j, int k, int flags) {
		if (frameCount == 0)
			return;
		// j is inclusive, so -1 becomes frameCount - 1.
		if (j == -1)
			j = frameCount - 1;
		if (imageCache == null) {
			if ((flags & 0x200) != 0)
				imageCache = new Image[80][];
			else
				imageCache = new Image[paletteCount][];
		}
		if (imageCache[m] == null)
			imageCache[m] = new Image[frameCount];
		if (decodeBuffer == null)
			decodeBuffer = new int[8192];
		if (k >= 0) {
			// Copies Image references only, so slot k must already hold the frames in this range.
			for (int n = i; n <= j; n++)
				imageCache[m][n] = imageCache[k][n];
		} else {
			k = currentPalette;
			// decodeFrame reads currentPalette, so it is pointed at slot m during decoding and
			// restored afterwards.
			currentPalette = m;
			for (int n = i; n <= j; n++) {
				int i1 = frameWidths[n] & 0xFF;
				int i2 = frameHeights[n] & 0xFF;
				if ((i1 > 0) && (i2 > 0)) {
					int[] arrayOfInt;
					if ((arrayOfInt = decodeFrame(n, flags)) == null)
						continue;
					// Modes other than 0 keep raw pixels for recolorFrame instead of Images;
					// tagging them with currentPalette lets drawFrame detect a palette change and
					// decode again.
					if (mode != 0) {
						if (pixelCache == null) {
							pixelCache = new int[frameCount][];
							frameState = new int[frameCount];
							frameMode = new byte[frameCount];
							frameTag = new byte[frameCount];
						}
						pixelCache[n] = arrayOfInt;
						frameState[n] = 255;
						frameMode[n] = 0;
						frameTag[n] = ((byte) currentPalette);
					} else {
						imageCache[m][n] = Image.createRGBImage(arrayOfInt, i1, i2, hasAlpha);
					}
				}
			}
			currentPalette = k;
		}
	}

	/**
	 * Returns the animation's slot value from whichever slot table parseData filled.
	 */
	public final int getFrameSlot(int animation) {
		if ((flags & 0x80000) != 0)
			return slotBytes[animation] & 0xFF;
		return slotShorts[animation] & 0xFFFF;
	}

	private int getSubCount(int frame) {
		if ((flags & 0x800) != 0)
			return subCounts8[frame] & 0xFF;
		return subCounts16[frame] & 0xFFFF;
	}

	/**
	 * Draws every entry of group index; variant 0 and 1 both draw all entries, and any other
	 * variant draws nothing.
	 */
	public final void drawSubFrame(Graphics g, int variant, int index, int x, int y, int flip, int extra1, int extra2) {
		int m = getSubCount(index);
		for (int i = 0; i < m; i++) {
			if (variant == 0) {
				drawFrameGroup(g, index, i, x, y, flip);
			} else {
				if (variant == 1)
					drawFrameGroup(g, index, i, x, y, flip);
			}
		}
	}

	/**
	 * Draws every entry of group frame at x, y with the given flip bits.
	 */
	public final void drawFrameSet(Graphics g, int frame, int x, int y, int flip, int m,
			int n) {
		int i1 = getSubCount(frame);
		for (int i2 = 0; i2 < i1; i2++)
			drawFrameGroup(g, frame, i2, x, y, flip);
	}

	private void drawFrameGroup(Graphics paramGraphics, int paramInt1, int i, int j, int k, int m) {
		int i1;
		int i2;
		int i3;
		if ((flags & 0x400) != 0) {
			// Entry address is (subStarts[group] + i) times the entry size.
			i1 = (subStarts[paramInt1] + i) * 6;
			i3 = subTable[(i1 + 5)] & 0xFF;
		} else {
			i1 = subStarts[paramInt1] + i << 2;
			i3 = subTable[(i1 + 3)] & 0xFF;
		}
		i2 = subTable[i1] & 0xFF;
		// Bits 6-7 of the entry's flags byte supply frame index bits 8-9. Example: byte 0x10 with
		// flags 0x40 gives frame 0x110 = 272.
		i2 |= (i3 & 0xC0) << 2;
		int n;
		int i4;
		// The offsets are signed: 16-bit little-endian in 6-byte entries and single bytes
		// otherwise. A set flip bit mirrors the offset about x or y.
		if ((flags & 0x400) != 0) {
			if ((m & 0x1) != 0)
				n = j - (short) ((
						subTable[(i1 + 1)] & 0xFF) + ((subTable[(i1 + 2)] & 0xFF) << 8));
			else
				n = j + (
						short) ((subTable[(i1 + 1)] & 0xFF) + ((subTable[(i1 + 2)] & 0xFF) << 8));
			if ((m & 0x2) != 0)
				i4 = k - (short) ((
						subTable[(i1 + 3)] & 0xFF) + ((subTable[(i1 + 4)] & 0xFF) << 8));
			else
				i4 = k + (
						short) ((subTable[(i1 + 3)] & 0xFF) + ((subTable[(i1 + 4)] & 0xFF) << 8));
		} else {
			if ((m & 0x1) != 0)
				n = j - subTable[(i1 + 1)];
			else
				n = j + subTable[(i1 + 1)];
			if ((m & 0x2) != 0)
				i4 = k - subTable[(i1 + 2)];
			else
				i4 = k + subTable[(i1 + 2)];
		}
		// Under a flip the frame is also shifted back by its own size, so its far edge lands on
		// the mirrored point.
		if ((m & 0x1) != 0)
			n -= (frameWidths[i2] & 0xFF);
		if ((m & 0x2) != 0)
			i4 -= (frameHeights[i2] & 0xFF);

		// In composite mode the frame index selects a range, and each range maps to a sheet in
		// Actor.sheets chosen from compositeParams and the part-pair tables. The index is rebased
		// to the start of its range before drawing. compositeParams[0] selects which of the two
		// range layouts applies.
		if (GameCanvas.compositeDrawing) {
			if (GameCanvas.compositeParams[0] == 0) {
				if ((i2 >= 0) && (i2 < 5)) {
					Actor.sheets[(62 + GameCanvas.compositeParams[2])].setCurrentPalette(GameCanvas.compositeParams[3]);
					Actor.sheets[(62 + GameCanvas.compositeParams[2])].drawFrame(paramGraphics, i2 - 0, n, i4, m ^ i3 & 0xF);
				} else {
					if ((i2 >= 5) && (i2 < 9)) {
						Actor.sheets[(77 + GameCanvas.malePartPairs[(GameCanvas.compositeParams[4] << 1)])]
								.setCurrentPalette(GameCanvas.compositeParams[5]);
						Actor.sheets[(77 + GameCanvas.malePartPairs[(GameCanvas.compositeParams[4] << 1)])]
								.drawFrame(paramGraphics, i2 - 5, n, i4, m ^ i3 & 0xF);
					} else {
						if ((i2 >= 9) && (i2 < 80)) {
							Actor.sheets[(92 + GameCanvas.malePartPairs[((GameCanvas.compositeParams[4] << 1) + 1)])]
									.setCurrentPalette(GameCanvas.compositeParams[5]);
							Actor.sheets[(92 + GameCanvas.malePartPairs[((GameCanvas.compositeParams[4] << 1) + 1)])]
									.drawFrame(paramGraphics, i2 - 9, n, i4, m ^ i3 & 0xF);
						} else {
							if ((i2 >= 80) && (i2 < 114)) {
								Actor.sheets[(107 + GameCanvas.compositeParams[6])]
										.setCurrentPalette(GameCanvas.compositeParams[7]);
								Actor.sheets[(107 + GameCanvas.compositeParams[6])].drawFrame(paramGraphics, i2 - 80, n, i4, m ^ i3 & 0xF);
							} else {
								if ((i2 >= 114) && (i2 < 123)) {
									Actor.sheets[(122 + GameCanvas.compositeParams[8])]
											.setCurrentPalette(GameCanvas.compositeParams[9]);
									Actor.sheets[(122 + GameCanvas.compositeParams[8])].drawFrame(paramGraphics, i2 - 114, n, i4, m ^ i3 & 0xF);
								} else {
									if ((i2 >= 123) && (i2 < 166)) {
										Actor.sheets[60]
												.setCurrentPalette(GameCanvas.compositeParams[1]);
										Actor.sheets[60].drawFrame(paramGraphics, i2 - 123, n, i4, m ^ i3 & 0xF);
									} else {
										if (i2 >= 166)
											Actor.sheets[61].drawFrame(paramGraphics, i2 - 166, n, i4, m ^ i3 & 0xF);
									}
								}
							}
						}
					}
				}
			} else {
				if ((i2 >= 0) && (i2 < 5)) {
					Actor.sheets[(134 + GameCanvas.compositeParams[2])].setCurrentPalette(GameCanvas.compositeParams[3]);
					Actor.sheets[(134 + GameCanvas.compositeParams[2])].drawFrame(paramGraphics, i2 - 0, n, i4, m ^ i3 & 0xF);
				} else {
					if ((i2 >= 5) && (i2 < 9)) {
						Actor.sheets[(149 + GameCanvas.femalePartPairs[(GameCanvas.compositeParams[4] << 1)])]
								.setCurrentPalette(GameCanvas.compositeParams[5]);
						Actor.sheets[(149 + GameCanvas.femalePartPairs[(GameCanvas.compositeParams[4] << 1)])]
								.drawFrame(paramGraphics, i2 - 5, n, i4, m ^ i3 & 0xF);
					} else {
						if ((i2 >= 9) && (i2 < 48)) {
							Actor.sheets[(164 + GameCanvas.femalePartPairs[((GameCanvas.compositeParams[4] << 1) + 1)])]
									.setCurrentPalette(GameCanvas.compositeParams[5]);
							Actor.sheets[(164 + GameCanvas.femalePartPairs[((GameCanvas.compositeParams[4] << 1) + 1)])]
									.drawFrame(paramGraphics, i2 - 9, n, i4, m ^ i3 & 0xF);
						} else {
							if ((i2 >= 48) && (i2 < 81)) {
								Actor.sheets[(179 + GameCanvas.compositeParams[6])]
										.setCurrentPalette(GameCanvas.compositeParams[7]);
								Actor.sheets[(179 + GameCanvas.compositeParams[6])].drawFrame(paramGraphics, i2 - 48, n, i4, m ^ i3 & 0xF);
							} else {
								if ((i2 >= 81) && (i2 < 89)) {
									Actor.sheets[(194 + GameCanvas.compositeParams[8])]
											.setCurrentPalette(GameCanvas.compositeParams[9]);
									Actor.sheets[(194 + GameCanvas.compositeParams[8])].drawFrame(paramGraphics, i2 - 81, n, i4, m ^ i3 & 0xF);
								} else {
									if ((i2 >= 89) && (i2 < 132)) {
										Actor.sheets[60]
												.setCurrentPalette(GameCanvas.compositeParams[1]);
										Actor.sheets[60].drawFrame(paramGraphics, i2 - 89, n, i4, m ^ i3 & 0xF);
									} else {
										if (i2 >= 132)
											Actor.sheets[61].drawFrame(paramGraphics, i2 - 132, n, i4, m ^ i3 & 0xF);
									}
								}
							}
						}
					}
				}
			}
		} else {
			// & binds before ^, so the requested flip is XORed with the entry's low four flag
			// bits.
			drawFrame(paramGraphics, i2, n, i4, m ^ i3 & 0xF);
		}
	}

	public final void drawFrame(Graphics g, int frame, int i, int j, int flags) {
		Image image;
		int[] arrayOfInt;
		int w = frameWidths[frame] & 0xFF;
		int h = frameHeights[frame] & 0xFF;
		if ((w == 0) || (h == 0))
			return;
		// Modes 1 and 2 draw from pixelCache. A frame is decoded again with the applied palette
		// (0x200) when its tag differs from currentPalette, and only the two flip bits are kept.
		if ((mode == 1) || (mode == 2)) {
			if (frameTag[frame] != currentPalette
					&& (arrayOfInt = decodeFrame(frame, 512)) != null) {
				pixelCache[frame] = arrayOfInt;
				frameState[frame] = 255;
				frameMode[frame] = 0;
				frameTag[frame] = ((byte) currentPalette);
			}
			flags &= 0x3;
			if ((flags != frameMode[frame]) || (frameState[frame] != paletteId)) {
				recolorFrame((byte) flags, frame, w, h);
			}
			g.drawRGB(pixelCache[frame], 0, w, i, j, w, h, true);
			return;
		}
		// A frame stamped with a different blend level loses its cached Image and is drawn from a
		// fresh decode of the blended palette.
		if ((blendFrom >= 0) && (blendLevel >= 0) && ((
				frameBlend[frame] & 0xFF) != blendLevel)) {
			imageCache[currentPalette][frame] = null;
			frameBlend[frame] = ((byte) blendLevel);
		}
		image = null;
		if ((imageCache != null) && (imageCache[currentPalette] != null))
			image = imageCache[currentPalette][frame];
		// Without a cached Image the frame is decoded and drawn on every call, with the blend path
		// used when blending is active.
		if (image == null) {
			if ((blendFrom >= 0) && (blendLevel >= 0)) {
				arrayOfInt = decodeFrame(frame, flags | 0x100);
				if (arrayOfInt == null)
					return;
				g.drawRGB(arrayOfInt, 0, w, i, j, w, h, translucent);
				return;
			}
			if ((arrayOfInt = decodeFrame(frame, flags)) == null)
				return;
			g.drawRGB(arrayOfInt, 0, w, i, j, w, h, hasAlpha);
			return;
		}
		int k = image.getWidth();
		int m = image.getHeight();
		// Bit 0x1 mirrors, 0x2 flips vertically and 0x4 rotates. They map to Sprite transforms: 1
		// gives TRANS_MIRROR (2), 2 gives TRANS_MIRROR_ROT180 (1), 1|2 gives TRANS_ROT180 (3), and
		// 0x4 alone gives TRANS_ROT90 (5). Anchor 0 is treated as top-left.
		if ((flags & 0x1) != 0) {
			if ((flags & 0x2) != 0) {
				if ((flags & 0x4) != 0)
					g.drawRegion(image, 0, 0, k, m, 6, i, j, 0);
				else
					g.drawRegion(image, 0, 0, k, m, 3, i, j, 0);
			} else {
				if ((flags & 0x4) != 0)
					g.drawRegion(image, 0, 0, k, m, 7, i, j, 0);
				else
					g.drawRegion(image, 0, 0, k, m, 2, i, j, 0);
			}
		} else if ((flags & 0x2) != 0) {
			if ((flags & 0x4) != 0)
				g.drawRegion(image, 0, 0, k, m, 4, i, j, 0);
			else
				g.drawRegion(image, 0, 0, k, m, 1, i, j, 0);
		} else {
			if ((flags & 0x4) != 0)
				g.drawRegion(image, 0, 0, k, m, 5, i, j, 0);
			else
				g.drawRegion(image, 0, 0, k, m, 0, i, j, 0);
		}
	}

	/**
	 * Affects later decodes and Image lookups; cached Images built for other palettes stay
	 * untouched.
	 */
	public final void setCurrentPalette(int palette) {
		currentPalette = palette;
	}

	// 最近一次测量的字符串宽高
	static int maxWidth, totalHeight;
	/**
	 * Flipped by each '_' during drawText and kept between calls because it is static.
	 */
	static boolean underlined = false;
	/**
	 * Added to the frame 0 height for each '|' line step, in both measuring and drawing.
	 */
	public int lineSpacing = 5;
	/**
	 * Added after every glyph and space, together with the global spacing from subTable.
	 */
	public int charSpacing = 1;
	// 绘制/测量时字符串的起止位置，-1为整串
	static int rangeStart = -1;
	static int rangeEnd = -1;
	/**
	 * 0 caches decoded frames as Images; 1 and 2 keep raw pixel arrays per frame, recoloured by
	 * paletteId and flipped in place before drawRGB.
	 */
	public int mode = 0;
}
