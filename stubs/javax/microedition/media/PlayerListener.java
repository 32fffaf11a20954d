// Stand-in for the MIDP-on-Android layer (no registry serves it).
package javax.microedition.media;

public interface PlayerListener {
	void playerUpdate(Player player, String event, Object eventData);
}
