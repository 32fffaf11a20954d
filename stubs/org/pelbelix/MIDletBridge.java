// Stand-in for the MIDP-on-Android layer (no registry serves it): the MIDlet's data files, read
// from the app's Java resources.
package org.pelbelix;

import java.io.InputStream;

public final class MIDletBridge {
	private MIDletBridge() {
	}

	/** Returns null when there is no such file. */
	public static InputStream getResourceAsStream(Class<?> owner, String name) {
		return owner.getResourceAsStream("/" + name);
	}
}
