// Stand-in for the MIDP-on-Android layer (no registry serves it): the MIDlet life cycle, driven by
// the app's Activity.
package javax.microedition.midlet;

import org.pelbelix.android.MicroEmulator;

public abstract class MIDlet {
	protected abstract void startApp();

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional);

	/** The Activity starts the MIDlet through this. */
	public final void start() {
		startApp();
	}

	/** The Activity ends the MIDlet through this. */
	public final void destroy() {
		destroyApp(true);
	}

	public final void notifyDestroyed() {
		MicroEmulator activity = MicroEmulator.getInstance();
		activity.runOnUiThread(activity::finish);
	}
}
