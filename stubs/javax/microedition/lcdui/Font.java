// Stand-in for the MIDP-on-Android layer (no registry serves it): MIDP fonts as Android paints.
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {
	public static final int FACE_SYSTEM = 0;
	public static final int FACE_MONOSPACE = 32;
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 1;
	public static final int SIZE_SMALL = 8;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_LARGE = 16;

	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Font(int face, int style, int size) {
		Typeface family = face == FACE_MONOSPACE ? Typeface.MONOSPACE : Typeface.DEFAULT;
		paint.setTypeface(Typeface.create(family, (style & STYLE_BOLD) != 0 ? Typeface.BOLD : Typeface.NORMAL));
		paint.setTextSize(size == SIZE_SMALL ? 13 : size == SIZE_LARGE ? 17 : 15);
	}

	/**
	 * Face, style and size values that MIDP does not define fall back to defaults here, whereas
	 * MIDP throws IllegalArgumentException.
	 */
	public static Font getFont(int face, int style, int size) {
		return new Font(face, style, size);
	}

	public int getHeight() {
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		return metrics.descent - metrics.ascent;
	}

	/** Distance from the top of a line to its baseline. */
	int getBaselinePosition() {
		return -paint.getFontMetricsInt().ascent;
	}

	public int stringWidth(String text) {
		return (int) Math.ceil(paint.measureText(text));
	}

	public int substringWidth(String text, int offset, int length) {
		return (int) Math.ceil(paint.measureText(text, offset, offset + length));
	}
}
