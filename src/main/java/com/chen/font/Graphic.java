/*
 * Draws text from a bitmap font file read once at class load, plotting each set pixel with
 * Graphics.drawLine, and measures text with the same widths. When the file is loaded, codes up to
 * 256 use narrow glyphs indexed by the code itself, and other codes go through one of five range
 * tables to a wide glyph index. When loading failed, every draw and measure call passes straight
 * to the platform Graphics or Font. drawString and drawSubstring reduce to drawChars, and the
 * width methods reduce to charsWidth.
 */
package com.chen.font;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Graphic {
	private static int wideCharWidth;
	private static int narrowCharWidth;
	private static int glyphHeight;
	private static int fontHeight;
	/**
	 * Set only after the whole file is read; while it is false, every method falls back to the
	 * platform font.
	 */
	private static boolean loaded;
	private static byte[] narrowGlyphs;
	private static byte[] wideGlyphs;
	/**
	 * First code point of each of the five tables; a table slot is the code point minus this
	 * start.
	 */
	private static final int[] rangeStart = { 257, 8213, 12288, 19968, 65282 };
	/**
	 * One table per range, mapping code point minus rangeStart to a wide glyph index, with 0xFFFF
	 * marking a code point that has no glyph.
	 */
	private static char[][] indexList;

	static {
		// Font file: header sizes, glyph index map, then narrow and wide bitmaps
		FileConnection fc = null;
		DataInputStream dis = null;
		try {
			fc = (FileConnection) Connector.open("file:///E:/gb2312.font", Connector.READ);
			dis = fc.openDataInputStream();
			// The header is four unsigned bytes and then a 16-bit count of wide-glyph code points,
			// read in file order.
			fontHeight = dis.readUnsignedByte();
			narrowCharWidth = dis.readUnsignedByte();
			wideCharWidth = dis.readUnsignedByte();
			glyphHeight = dis.readUnsignedByte();
			int glyphCount = dis.readUnsignedShort();

			// Each size covers one range in rangeOf; for example, 1105 - 257 + 1 = 849 slots for
			// the first.
			indexList = new char[5][];
			indexList[0] = newIndexTable(849);
			indexList[1] = newIndexTable(1582);
			indexList[2] = newIndexTable(554);
			indexList[3] = newIndexTable(20897);
			indexList[4] = newIndexTable(229);

			// The n-th code point read gets wide glyph index n; a code point outside every range
			// still uses up an index but is not recorded.
			for (char i = 0; i < glyphCount; i++) {
				int chr = dis.readUnsignedShort();
				int range = rangeOf(chr);
				if (range >= 0) {
					indexList[range][chr - rangeStart[range]] = i;
				}
			}

			// Each bitmap block is prefixed by its byte length as a 32-bit int.
			narrowGlyphs = new byte[dis.readInt()];
			dis.readFully(narrowGlyphs);

			wideGlyphs = new byte[dis.readInt()];
			dis.readFully(wideGlyphs);

			loaded = true;
		} catch (Throwable e) {
		} finally {
			// If opening failed, dis or fc is null and close throws, which the empty catch
			// absorbs.
			try {
				dis.close();
			} catch (Throwable e) {
			}
			try {
				fc.close();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Returns l slots, all set to 0xFFFF, the no-glyph marker that drawChar and drawChars test
	 * for.
	 */
	private static char[] newIndexTable(int l) {
		char[] table = new char[l];
		while (--l >= 0) {
			table[l] = 0xFFFF;
		}
		return table;
	}

	// Index of the table that covers the character, or -1 when none does
	private static int rangeOf(int character) {
		// Bounds are exclusive, so table 3 covers 19968 to 40864, which is exactly its 20897
		// slots.
		if (character > 19967 && character < 40865)
			return 3;
		if (character > 65281 && character < 65510)
			return 4;
		if (character < 12842 && character > 12287)
			return 2;
		if (character > 8212 && character < 9794)
			return 1;
		if (character > 256 && character < 1106)
			return 0;
		return -1;
	}

	public static void drawChar(Graphics g, char character, int x, int y, int anchor) {
		if (loaded) {
			char idx;
			byte[] glyphsUsed;
			int widthUsed;
			// Codes up to 256 need no table, because the code itself is the narrow glyph index.
			if (character < 257) {
				glyphsUsed = narrowGlyphs;
				widthUsed = narrowCharWidth;
			} else {
				int range = rangeOf(character);
				if (range < 0) {
					return;
				}
				glyphsUsed = wideGlyphs;
				idx = indexList[range][character - rangeStart[range]];
				if (idx == 0xFFFF) {
					return;
				}
				// From here on, character holds the glyph index rather than the code point.
				character = idx;
				widthUsed = wideCharWidth;
			}

			// These shifts turn the anchor point into the glyph's top-left corner; with none of
			// these bits set, x and y are already that corner.
			if ((anchor & Graphics.RIGHT) > 0) {
				x -= widthUsed;
			} else if ((anchor & Graphics.HCENTER) > 0) {
				x -= (widthUsed >> 1);
			}

			int xx = x;

			// BASELINE is handled like BOTTOM, which agrees with getBaselinePosition returning the
			// full height.
			if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) > 0) {
				y -= glyphHeight;
			} else if ((anchor & Graphics.VCENTER) > 0) {
				y -= (glyphHeight >> 1);
			}

			// Glyphs are packed back to back, glyphHeight*width bits each, least significant bit
			// first; for example, width 6 and height 13 give 78 bits, so glyph 1 starts at bit 78,
			// which is byte 9, bit 6.
			int bitsLeft = glyphHeight * widthUsed;
			int byte_idx = bitsLeft * character >> 3;
			int bit_idx = (bitsLeft * character) % 8;

			byte bits = glyphsUsed[byte_idx++];

			while (--bitsLeft >= 0) {
				if (bit_idx == 8) {
					bits = glyphsUsed[byte_idx++];
					bit_idx = 0;
				}

				if ((bits & (1 << bit_idx)) > 0) {
					g.drawLine(x, y, x, y);
				}

				// At a row end, x is width-1 past the row start, so subtracting width and then the
				// x++ below return it to the start of the next row; after the last row, x is back
				// at the start and y is one row below the glyph.
				if ((bitsLeft % widthUsed) == 0) {
					x -= widthUsed;
					y++;
				}
				x++;
				bit_idx++;
			}

			boolean underline = g.getFont().isUnderlined();

			if (underline) {
				// y is already just below the glyph, so this leaves one blank row above an
				// underline that spans the glyph's width.
				y++;
				g.drawLine(xx, y, x + widthUsed, y);
			}
		} else {
			g.drawChar(character, x, y, anchor);
		}
	}

	public static void drawChars(Graphics g, char data[], int offset, int length, int x, int y, int anchor) {
		if (loaded) {
			int widthUsed;

			// The total width is needed first to honour RIGHT and HCENTER; the font argument is
			// read only when nothing is loaded, so null is accepted here.
			widthUsed = charsWidth(null, data, offset, length);

			if ((anchor & Graphics.RIGHT) > 0) {
				x -= widthUsed;
			} else if ((anchor & Graphics.HCENTER) > 0) {
				x -= (widthUsed >> 1);
			}

			int xx = x;

			if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) > 0) {
				y -= glyphHeight;
			} else if ((anchor & Graphics.VCENTER) > 0) {
				y -= (glyphHeight >> 1);
			}

			length += offset;

			for (; offset < length; offset++) {
				int character = data[offset];
				char idx;
				byte[] glyphsUsed;
				if (character < 257) {
					glyphsUsed = narrowGlyphs;
					widthUsed = narrowCharWidth;
				} else {
					int range = rangeOf(character);
					if (range < 0) {
						// A character with no glyph is skipped and does not advance x.
						continue;
					}
					if ((idx = indexList[range][character - rangeStart[range]]) == 0xFFFF) {
						continue;
					}
					glyphsUsed = wideGlyphs;
					character = idx;
					widthUsed = wideCharWidth;
				}

				int bitsLeft = glyphHeight * widthUsed;
				int byte_idx = bitsLeft * character >> 3;
				int bit_idx = (bitsLeft * character) % 8;

				byte bits = glyphsUsed[byte_idx++];

				while (--bitsLeft >= 0) {
					if (bit_idx == 8) {
						bits = glyphsUsed[byte_idx++];
						bit_idx = 0;
					}

					if ((bits & (1 << bit_idx)) > 0) {
						g.drawLine(x, y, x, y);
					}

					if ((bitsLeft % widthUsed) == 0) {
						x -= widthUsed;
						y++;
					}

					x++;
					bit_idx++;
				}
				// Each glyph's loop leaves x at its left edge and y below it, so these steps move
				// to the next glyph's top-left corner.
				x += widthUsed;
				y -= glyphHeight;
			}

			boolean underline = g.getFont().isUnderlined();

			if (underline) {
				// y is back on the top row, so adding glyphHeight+1 places the underline one blank
				// row below the text.
				y += (glyphHeight + 1);
				g.drawLine(xx, y, x, y);
			}
		} else {
			g.drawChars(data, offset, length, x, y, anchor);
		}
	}

	public static void drawString(Graphics g, String str, int x, int y, int anchor) {
		char[] data = str.toCharArray();
		drawChars(g, data, 0, data.length, x, y, anchor);
	}

	public static void drawSubstring(Graphics g, String str, int offset, int len, int x, int y, int anchor) {
		drawString(g, str.substring(offset, offset + len), x, y, anchor);
	}

	public static int charWidth(Font font, char ch) {
		if (loaded) {
			// This must agree with the split in drawChar, where codes up to 256 are narrow.
			return ch > 256 ? wideCharWidth : narrowCharWidth;
		} else {
			return font.charWidth(ch);
		}
	}

	public static int charsWidth(Font font, char[] data, int offset, int len) {
		if (loaded) {
			len += offset;
			int width = 0;
			while (offset < len) {
				width += (data[offset++] > 256 ? wideCharWidth : narrowCharWidth);
			}
			return width;
		} else {
			return font.charsWidth(data, offset, len);
		}
	}

	public static int stringWidth(Font font, String str) {
		return charsWidth(font, str.toCharArray(), 0, str.length());
	}

	public static int substringWidth(Font font, String str, int offset, int len) {
		return stringWidth(font, str.substring(offset, offset + len));
	}

	public static int getHeight(Font font) {
		if (loaded) {
			return fontHeight;
		} else {
			return font.getHeight();
		}
	}

	/**
	 * The baseline is the full font height, so glyphs sit entirely above it.
	 */
	public static int getBaselinePosition(Font font) {
		if (loaded) {
			return fontHeight;
		} else {
			return font.getBaselinePosition();
		}
	}
}
