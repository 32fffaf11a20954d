// Stand-in for the MIDP-on-Android layer (no registry serves it): what Display shows, by its
// Android view.
package javax.microedition.lcdui;

import android.view.View;

public abstract class Displayable {
	abstract View getView();

	void showNotify() {
	}

	void hideNotify() {
	}

	void keyEvent(int keyCode, boolean down, boolean repeat) {
	}
}
