// Stand-in for the MIDP-on-Android layer (no registry serves it).
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Canvas;

public abstract class GameCanvas extends Canvas {
	/**
	 * suppressKeyEvents is ignored, unlike MIDP.
	 */
	protected GameCanvas(boolean suppressKeyEvents) {
	}
}
