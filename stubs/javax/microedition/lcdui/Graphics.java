// Stand-in for the MIDP-on-Android layer (no registry serves it): MIDP drawing over an Android
// canvas, with MIDP's anchor points.
package javax.microedition.lcdui;

import android.graphics.Paint;

public class Graphics {
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	private static final Font DEFAULT_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	private final android.graphics.Canvas canvas;
	private final Paint paint = new Paint();
	private Font font = DEFAULT_FONT;
	private int color = 0xFF000000;
	private int clipX, clipY, clipWidth, clipHeight;
	private int saveCount;

	Graphics(android.graphics.Canvas canvas) {
		this.canvas = canvas;
		saveCount = canvas.save();
		setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	public void setColor(int rgb) {
		color = 0xFF000000 | rgb;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setClip(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		canvas.restoreToCount(saveCount);
		saveCount = canvas.save();
		canvas.clipRect(x, y, x + width, y + height);
	}

	public int getClipX() {
		return clipX;
	}

	public int getClipY() {
		return clipY;
	}

	public int getClipWidth() {
		return clipWidth;
	}

	public int getClipHeight() {
		return clipHeight;
	}

	public void fillRect(int x, int y, int width, int height) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
	}

	/**
	 * Anchor combinations are not checked, whereas MIDP throws IllegalArgumentException for an
	 * invalid anchor.
	 */
	public void drawString(String text, int x, int y, int anchor) {
		x -= horizontalShift(font.stringWidth(text), anchor);
		if ((anchor & BOTTOM) != 0) {
			y -= font.getHeight();
		} else if ((anchor & VCENTER) != 0) {
			y -= font.getHeight() >> 1;
		} else if ((anchor & BASELINE) != 0) {
			y -= font.getBaselinePosition();
		}
		font.paint.setColor(color);
		canvas.drawText(text, x, y + font.getBaselinePosition(), font.paint);
	}

	/**
	 * BASELINE is not rejected and acts like TOP here, whereas MIDP throws
	 * IllegalArgumentException for it on images.
	 */
	public void drawImage(Image image, int x, int y, int anchor) {
		x -= horizontalShift(image.getWidth(), anchor);
		if ((anchor & BOTTOM) != 0) {
			y -= image.getHeight();
		} else if ((anchor & VCENTER) != 0) {
			y -= image.getHeight() >> 1;
		}
		canvas.drawBitmap(image.bitmap, x, y, null);
	}

	private static int horizontalShift(int width, int anchor) {
		return (anchor & RIGHT) != 0 ? width : (anchor & HCENTER) != 0 ? width >> 1 : 0;
	}
}
