// Stand-in for the MIDP-on-Android layer (no registry serves it).
package javax.microedition.lcdui;

public interface CommandListener {
	void commandAction(Command command, Displayable displayable);
}
