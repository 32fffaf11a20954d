// Stand-in for the MIDP-on-Android layer (no registry serves it): the MIDP player, with the
// members that the game calls.
package javax.microedition.media;

public interface Player {
	void setLoopCount(int count);

	void start() throws MediaException;

	void stop() throws MediaException;

	void deallocate();
}
