// Stand-in for the MIDP-on-Android layer (no registry serves it): one Display per MIDlet. It puts
// the current Displayable's view into the app's Activity, runs callSerially on the main thread a
// frame later (held while the Activity is paused), and takes the Activity's pause, resume and keys.
package javax.microedition.lcdui;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.pelbelix.android.MicroEmulator;

public class Display {
	/** The delay before a callSerially Runnable runs: one frame. */
	private static final int FRAME_MS = 40;

	private static final Map<MIDlet, Display> displays = new HashMap<>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Runnable> held = new ArrayList<>();
	private Displayable current;
	private boolean hidden;

	private Display() {
	}

	public static synchronized Display getDisplay(MIDlet midlet) {
		Display display = displays.get(midlet);
		if (display == null) {
			display = new Display();
			displays.put(midlet, display);
		}
		return display;
	}

	/**
	 * A null argument throws NullPointerException here, whereas MIDP takes null as a request to go
	 * to the background.
	 */
	public void setCurrent(Displayable next) {
		if (current != null && current != next) {
			current.hideNotify();
		}
		current = next;
		hidden = false;
		MicroEmulator.getInstance().setContentView(next.getView());
		next.showNotify();
	}

	/** Each call runs the Runnable once; while paused, it waits for the resume. */
	public synchronized void callSerially(Runnable runnable) {
		if (hidden) {
			held.add(runnable);
		} else {
			handler.postDelayed(runnable, FRAME_MS);
		}
	}

	/** The Activity went to the background. */
	public synchronized void pause() {
		if (current != null && !hidden) {
			hidden = true;
			current.hideNotify();
		}
	}

	/** The Activity came back after a pause. */
	public synchronized void resume() {
		if (current != null && hidden) {
			hidden = false;
			for (Runnable runnable : held) {
				callSerially(runnable);
			}
			held.clear();
			current.showNotify();
		}
	}

	/** A key from the Activity, as a MIDP key code. */
	public void key(int keyCode, boolean down, boolean repeat) {
		if (current != null) {
			current.keyEvent(keyCode, down, repeat);
		}
	}
}
