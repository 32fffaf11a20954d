/*
 * Hosts the MIDlet inside an Android Activity. onCreate builds the MIDlet by reflection from a
 * class name in the string resources and starts it. The Activity's pause and resume go to the
 * MIDlet's Display, destroy reaches the MIDlet before the Activity's own teardown, and key events
 * are turned into MIDP key codes. The static instance lets other code reach the running Activity.
 */
package org.pelbelix.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.pelbelix.android.House.R;

/**
 * The app's Activity: it creates the MIDlet that R.string.class_name names, starts it, and passes
 * the Activity's pause, resume, destroy and keys on to it.
 */
public class MicroEmulator extends Activity {
	/** The raw sound of each player slot; the slot is the player's locator. */
	public static int[] lookupTable = { R.raw.city, R.raw.menu, R.raw.tower, R.raw.fanfare_good, R.raw.fanfare_mediocre, R.raw.fanfare_bad };

	private static MicroEmulator instance;

	private MIDlet midlet;

	public static MicroEmulator getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the MIDlet is built and started, so getInstance already returns this Activity
		// during those calls.
		instance = this;
		try {
			// The MIDlet is in the default package, which no named package can import.
			midlet = (MIDlet) Class.forName(getString(R.string.class_name)).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			// A missing class or a failing constructor ends onCreate with this exception, which
			// carries the cause.
			throw new IllegalStateException(e);
		}
		midlet.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Display.getDisplay(midlet).pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Display.getDisplay(midlet).resume();
	}

	@Override
	protected void onDestroy() {
		midlet.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count above zero marks the press as auto-repeat.
		Display.getDisplay(midlet).key(toMidpKey(event), true, event.getRepeatCount() > 0);
		// Returning true consumes the key, so Back does not finish the Activity on its own;
		// LifecycleTest shows the MIDlet turning it into a soft key instead.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Display.getDisplay(midlet).key(toMidpKey(event), false, false);
		return true;
	}

	/** Back is MIDP's key -8; other keys give the character they type. */
	private static int toMidpKey(KeyEvent event) {
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK ? -8 : event.getUnicodeChar();
	}
}
