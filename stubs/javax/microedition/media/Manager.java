// Stand-in for the MIDP-on-Android layer (no registry serves it): players come from the project's
// AndroidMediaPlayer, the locator being a slot of MicroEmulator.lookupTable.
package javax.microedition.media;

public final class Manager {
	private Manager() {
	}

	public static Player createPlayer(String locator) {
		return new AndroidMediaPlayer(locator);
	}
}
