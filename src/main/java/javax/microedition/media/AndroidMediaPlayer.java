/*
 * Wraps an Android MediaPlayer as a MIDP Player: the locator is parsed as an index into
 * MicroEmulator's lookup table, the player is created from that resource, and start, stop, looping
 * and close are forwarded to it.
 */
package javax.microedition.media;

import android.media.MediaPlayer;

import org.pelbelix.android.MicroEmulator;

public class AndroidMediaPlayer implements Player {

	private MediaPlayer androidPlayer;
	private int resId;

	public AndroidMediaPlayer(String locator) {
		// The locator must be a decimal integer such as "3"; other text makes parseInt throw
		// NumberFormatException.
		resId = Integer.parseInt(locator);
		androidPlayer = getMediaPlayer(resId);
	}

	/** 
	 * @param resId index into MicroEmulator.lookupTable, which holds the
	 *        Android resource id of the sound to play
	 */
	public MediaPlayer getMediaPlayer(int resId) {
		System.out.println("AndroidMediaPlayer::getMediaPlayer -- Ready to create player for resId = " + resId);		
		return MediaPlayer.create(MicroEmulator.getInstance(), MicroEmulator.lookupTable[resId]);
	}

	public void addPlayerListener(PlayerListener playerListener) {
		
	}

	public void close() {
		// After release the Android player cannot be used again.
		androidPlayer.release();
	}

	public void deallocate() {
	
	}

	public String getContentType() {
		return null;
	}

	public long getDuration() {
		return 0;
	}

	public long getMediaTime() {
		return 0;
	}

	public int getState() {
		return 0;
	}

	public void prefetch() throws MediaException {

	}

	public void realize() throws MediaException {

	}

	public void removePlayerListener(PlayerListener playerListener) {
	
	}

	public void setLoopCount(int count) {
		// Counts 0 and 1 play once; any other count, such as -1 or 2, loops without end.
		if (count >= 0 && count <= 1) 
			androidPlayer.setLooping(false);
		else 
			androidPlayer.setLooping(true);
	}

	public long setMediaTime(long now) throws MediaException {
		return 0;
	}

	public void start() throws MediaException {
		// Every start plays from the beginning: a playing sound is paused, then rewound to 0.
		// Android errors are printed, not thrown as MediaException.
		if (androidPlayer.isPlaying()) {
			this.stop();
		} 

		try {
			if (androidPlayer.getCurrentPosition() != 0)
			androidPlayer.seekTo(0);
			androidPlayer.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() throws MediaException {
		// Pausing keeps the position, but the next start rewinds anyway.
		androidPlayer.pause();
	}

	public Control getControl(String controlType) {
		return null;
	}

	public Control[] getControls() {
		return null;
	}

}
