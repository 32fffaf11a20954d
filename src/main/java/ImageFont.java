/*
 * Draws text either with a bitmap glyph atlas or, for languages outside a fixed list, with a
 * platform font. The constructor picks the mode from the language name at the stored language
 * index. In bitmap mode it also reads a character map, eight metrics and per-glyph boxes from the
 * data stream. charIndex and charMap together turn a character into a glyph number. stringWidth
 * uses that number for advances, and drawString uses it to clip each glyph out of the atlas.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFont {
	private Font systemFont;
	private Image glyphImage;
	/**
	 * Indexed by the result of charIndex; each value is a glyph number into the per-glyph arrays.
	 */
	private int[] charMap;
	/**
	 * As used here: entries 0 to 5 are two character ranges with their offsets, 6 is the extra
	 * spacing after each character, and 7 is the line height.
	 */
	private int[] metrics;
	private int[] glyphTop;
	private int[] glyphOffsetX;
	private int[] glyphOffsetY;
	private int[] glyphAdvance;
	private int[] glyphHeight;



	public ImageFont(Image image, DataInputStream data, Font fallback) {
		String[] languages = ResourceLoader.loadStringTable();
		Image selectedImage;
		// The name at the language index stored in int slot 2 decides the mode; a name that starts
		// with none of these leaves the image unused and text drawn with the fallback font.
		if (!languages[RecordStorage.getIntSlot(2)].startsWith("English")
				&& !languages[RecordStorage.getIntSlot(2)].startsWith("Deutsch")
				&& !languages[RecordStorage.getIntSlot(2)].startsWith("Français")
				&& !languages[RecordStorage.getIntSlot(2)].startsWith("Italiano")
				&& !languages[RecordStorage.getIntSlot(2)].startsWith("Español")
				&& !languages[RecordStorage.getIntSlot(2)].startsWith("Português")
				&& !languages[RecordStorage.getIntSlot(2)].startsWith("United States")) {
			selectedImage = null;
		} else {
			selectedImage = image;
		}
		if (selectedImage == null) {
			systemFont = fallback;
		} else {
			int mapCount;

			this.glyphImage = selectedImage;

			// Stream layout: a count byte and that many map bytes, eight metric bytes, a glyph
			// count byte, then for each glyph a signed top byte, an x byte, a signed 16-bit y
			// offset, an advance byte and a height byte. A read error is swallowed, leaving later
			// entries zero or their arrays unallocated.
			try {
				mapCount = data.readUnsignedByte();
				this.charMap = new int[mapCount];

				for (int i = 0; i < mapCount; i++) {
					this.charMap[i] = data.readUnsignedByte();
				}

				this.metrics = new int[8];

				for (int i = 0; i < 8; i++) {
					this.metrics[i] = data.readUnsignedByte();
				}

				int glyphCount = data.readUnsignedByte();
				this.glyphTop = new int[glyphCount];
				this.glyphOffsetX = new int[glyphCount];
				this.glyphOffsetY = new int[glyphCount];
				this.glyphAdvance = new int[glyphCount];
				this.glyphHeight = new int[glyphCount];

				for (int i = 0; i < glyphCount; i++) {
					this.glyphTop[i] = data.readByte();
					this.glyphOffsetX[i] = data.readUnsignedByte();
					this.glyphOffsetY[i] = data.readShort();
					this.glyphAdvance[i] = data.readUnsignedByte();
					this.glyphHeight[i] = data.readUnsignedByte();
				}
			} catch (Exception ex2) {
			}

		}
	}



	// Maps a character to its position in the character map.
	private final int charIndex(int c) {
		// Characters in the first range are shifted down by metrics[2], and those in the second
		// range by metrics[5]; 8482 maps to the last map entry and any other character to entry 0.
		// With metrics 32, 126 and 32, character 65 gives map position 33.
		return c >= this.metrics[0] && c <= this.metrics[1] ? c - this.metrics[2] : (c >= this.metrics[3] && c <= this.metrics[4] ? c - this.metrics[5] : (c == 8482 ? this.charMap.length - 1
				: 0));
	}



	public final int getHeight() {
		// In bitmap mode the line height is metrics[7].
		return glyphImage == null ? systemFont.getHeight() : metrics[7];
	}



	public final int stringWidth(String text) {
		if (glyphImage != null) {
			int width = 0;
			int index = text.length();

			// Advances are summed from the last character to the first, then metrics[6] is added
			// once per character; two glyphs with advances 5 and 6 and spacing 1 give 13.
			while (true) {
				int i = index - 1;
				if (index == 0) {
					width += text.length() * metrics[6];
					break;
				}

				width += glyphAdvance[charMap[charIndex(text.charAt(i))]];
				index = i;
			}

			return width;
		} else {
			return systemFont.stringWidth(text);
		}
	}



	public final void drawString(Graphics g, String text, int x, int y, int anchor) {
		if (this.glyphImage == null) {
			g.setFont(this.systemFont);
			g.drawString(text, x, y, anchor);
		} else {
			// Left and top need no shift.
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= this.stringWidth(text) >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= this.stringWidth(text);
			}

			if ((anchor & Graphics.VCENTER) != 0) {
				y -= this.metrics[7] >> 1;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= this.metrics[7];
			}

			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				if (ch == ' ') {
					// A space draws nothing and moves the pen by the advance of map entry 0's
					// glyph plus the spacing.
					x += this.metrics[6] + this.glyphAdvance[this.charMap[0]];
				} else {
					int index = this.charMap[this.charIndex(ch)];
					int advance = this.glyphAdvance[index];
					int top = this.glyphTop[index];
					// The clip is narrowed to this glyph's cell, within the caller's clip, so
					// neighbouring glyphs in the atlas don't show.
					int clipLeft = Math.max(clipX, x);
					int clipTop = Math.max(clipY, y + top);
					// Math.max(0, …) gives an empty clip instead of a negative size when the glyph
					// lies outside the caller's clip.
					int clipWidthFinal = Math.max(0, Math.min(clipX + clipWidth, x + advance) - clipLeft);
					int clipHeightFinal = Math.max(0, Math.min(clipY + clipHeight, y + top + this.glyphHeight[index]) - clipTop);

					g.setClip(clipLeft, clipTop, clipWidthFinal, clipHeightFinal);
					// Shifting the atlas by the glyph's offsets puts its cell at the pen position,
					// moved down by its top value, inside the clip set above.
					g.drawImage(this.glyphImage, x - this.glyphOffsetX[index], y - this.glyphOffsetY[index] + top, Graphics.TOP | Graphics.LEFT);
					x += this.metrics[6] + advance;
				}
			}

			// Puts back the caller's clip, which the loop narrowed for each glyph.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}


}
