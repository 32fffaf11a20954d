import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Midi Player. This class handles playing the music.
 * 
 * @see PlayerListener
 */
public final class MidiPlayer implements PlayerListener
{

	/** Whether playback is enabled or not. */
	private boolean enabled = true;
	
	/** The current player. */
	private Player currentPlayer;
	
	/** The sound players. */
	private Player[] players = new Player[6];

	/** Stop the current player. */
	private void stopCurrent() 
	{
		try
		{
			if (currentPlayer!=null) 
			{
				currentPlayer.stop();
				currentPlayer.deallocate();
			}
		}
		catch (Exception e) 
		{
		}
	}

	/** Load the players. */
	public final void loadPlayers()
	{
		for(int i = 0;i < players.length; i++)
		{
			try 
			{
				// The locator is the decimal index, e.g. "3" for slot 3; a slot that fails stays
				// null.
				players[i] = Manager.createPlayer(Integer.toString(i));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
		Plays specified Sound Index
		@param nSoundIdx	Index of Sound
		@param loops		Loop count
	*/
	public final void playSound(int nSoundIdx,int loops)
	{
		try 
		{
			if (enabled && nSoundIdx!=-1) 
			{
				// Only one sound plays at a time: the previous player is stopped and deallocated
				// first.
				stopCurrent();			
				
				// Pick the preloaded player
				// Sound ids are offset by 94, so valid ids are 94 to 99; e.g. 96 plays players[2].
				currentPlayer = players[nSoundIdx-94];
				currentPlayer.setLoopCount(loops);
				currentPlayer.start();
			}
		}
		catch (Exception e) 
		{
		}
	}
	
	


	public final void setEnabled(boolean enabled)
	{
		if (this.enabled != enabled) 
		{
			this.enabled = enabled;
			
			try 
			{
				if (!this.enabled && currentPlayer!=null) 
				{
					// Disabling stops playback; enabling again does not restart it.
					currentPlayer.stop();
				}
			}
			catch (Exception e) 
			{
			}
		}
	}
	
	public final void stop()
	{
		stopCurrent();
	}
	
	@Override
	public final void playerUpdate(Player player, String event, Object eventData)
	{
	}
}
