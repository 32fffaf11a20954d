// Stand-in for the MIDP-on-Android layer (no registry serves it): a MIDP canvas shown by an
// Android view. Paints go into an offscreen bitmap that the view shows; touches, keys, size
// changes and visibility come back as MIDP callbacks.
package javax.microedition.lcdui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import org.pelbelix.android.MicroEmulator;

public abstract class Canvas extends Displayable {
	public static final int UP = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 5;
	public static final int DOWN = 6;
	public static final int FIRE = 8;

	public static final int KEY_NUM0 = 48;
	public static final int KEY_NUM1 = 49;
	public static final int KEY_NUM2 = 50;
	public static final int KEY_NUM3 = 51;
	public static final int KEY_NUM4 = 52;
	public static final int KEY_NUM5 = 53;
	public static final int KEY_NUM6 = 54;
	public static final int KEY_NUM7 = 55;
	public static final int KEY_NUM8 = 56;
	public static final int KEY_NUM9 = 57;
	public static final int KEY_STAR = 42;
	public static final int KEY_POUND = 35;

	private final Surface view;
	private Bitmap buffer;

	protected Canvas() {
		view = new Surface(MicroEmulator.getInstance());
	}

	@Override
	final View getView() {
		return view;
	}

	public int getWidth() {
		return view.getWidth() > 0 ? view.getWidth() : windowBounds().width();
	}

	public int getHeight() {
		return view.getHeight() > 0 ? view.getHeight() : windowBounds().height();
	}

	private Rect windowBounds() {
		return MicroEmulator.getInstance().getWindowManager().getCurrentWindowMetrics().getBounds();
	}

	/**
	 * The mode argument is ignored and sizeChanged is not called, whereas MIDP switches between
	 * normal and full-screen mode here.
	 */
	public void setFullScreenMode(boolean mode) {
		// The Activity's theme is already full screen.
	}

	public int getGameAction(int keyCode) {
		// Only the number keys 2, 4, 5, 6 and 8 map to game actions, and any other code gives 0,
		// whereas MIDP throws IllegalArgumentException for a key code that is not valid.
		switch (keyCode) {
		case KEY_NUM2:
			return UP;
		case KEY_NUM4:
			return LEFT;
		case KEY_NUM6:
			return RIGHT;
		case KEY_NUM8:
			return DOWN;
		case KEY_NUM5:
			return FIRE;
		default:
			return 0;
		}
	}

	/** Painting happens in serviceRepaints, which every caller pairs with repaint. */
	public final void repaint() {
	}

	/** Paints at once, on the calling thread, into the bitmap that the view shows. */
	public final synchronized void serviceRepaints() {
		// MIDP paints here only when a repaint is pending, but this stub always paints, since its
		// repaint does nothing.
		int width = getWidth();
		int height = getHeight();
		if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
			buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		paint(new Graphics(new android.graphics.Canvas(buffer)));
		view.postInvalidate();
	}

	protected abstract void paint(Graphics g);

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void keyRepeated(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	@Override
	protected void showNotify() {
	}

	@Override
	protected void hideNotify() {
	}

	protected void sizeChanged(int width, int height) {
	}

	@Override
	final void keyEvent(int keyCode, boolean down, boolean repeat) {
		if (!down) {
			keyReleased(keyCode);
		} else if (repeat) {
			keyRepeated(keyCode);
		} else {
			keyPressed(keyCode);
		}
	}

	private final class Surface extends View {
		Surface(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(android.graphics.Canvas canvas) {
			synchronized (Canvas.this) {
				if (buffer != null) {
					canvas.drawBitmap(buffer, 0, 0, null);
				}
			}
		}

		@Override
		protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			sizeChanged(width, height);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pointerPressed(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				pointerDragged(x, y);
				break;
			case MotionEvent.ACTION_UP:
				pointerReleased(x, y);
				break;
			default:
				break;
			}
			return true;
		}
	}
}
