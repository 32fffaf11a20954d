import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the per-level high score tables, takes a new entry after a round and keeps them in the
 * "HoF" record store.
 */
public final class HighScoreScreen implements Screen
{
  private static GameView gameView;

  /// Player name
  private String szName = null;

  /// Player scores
  private int[] arrScore = null;

  private static boolean bShowPlace = false;

  /// Highscore Data
  private static int[][] arrLevelTexts;
  private static Command cmdOK = null;
  private static Command cmdExitList = null;

  
  private int  m_nCurrentLevel;
  
  private int nPlace;
  
  /// Highscore entries
  private String[][] arrName = null;
  /// Highscore entries
  private int[][][] arrEntry = null;
  
  /// Game MIDlet
  private GameMidlet     m_pGameMidlet;
  
  /// Game Screen Manager
  private ScriptScreen m_pGameScreenManager;
  
  /// Screen index for highscore
  private int m_nNextState;
  private int m_nCurrentState;
  private int m_nPrevState;

  private Command[] m_arrCmd = null;  
  
  private int    m_nBackScreen        = 4;
  
  private boolean bClicked = false;
  private int nAction = 0;

  
  //////////////////////////////////////////////////////////////////////////
  // Initializer
  //////////////////////////////////////////////////////////////////////////

  public final void initScreen( GameMidlet pGameMidlet, ScriptScreen pGameScreenManager, GameView pGameView )
  {
    gameView = pGameView;

    // Save Screen Manager
    m_pGameMidlet        = pGameMidlet;
    m_pGameScreenManager = pGameScreenManager;
    Display.getDisplay( pGameMidlet );
    
		arrLevelTexts = m_pGameMidlet.getLevelData();

  	// Set highscore table size
  	arrName  = new String[arrLevelTexts.length][4];
    // Column 0 of a level row is the level name text id; the rest are score columns, e.g. a row of
    // length 3 gives 2 scores per entry. At least one column is kept.
    int nMaxScoreCount = arrLevelTexts[0].length - 1;
    if (nMaxScoreCount == 0) nMaxScoreCount = 1;
  	arrScore = new int[nMaxScoreCount];
  	// Four rows per level: three places that are shown and saved, plus a spare that insertScore
  	// pushes third place into.
  	arrEntry = new int[arrLevelTexts.length][4][nMaxScoreCount];
  	
  	// Reset high score
		try
		{
      // This first open only checks that the store exists; flushRecords then resets it before the
      // real read.
      DataInputStream isHighscore =  RecordStorage.openReader("HoF");
  		if(null != isHighscore)
  		{
        isHighscore.close();
        RecordStorage.flushRecords();

        isHighscore =  RecordStorage.openReader("HoF");
     		// Open highscore record
    		// Read player name
    		szName = isHighscore.readUTF();
  			// Must match saveScores exactly: the name, then for each level three rows of a UTF
  			// name and one int per score column. A different level or column count leaves the
  			// table partly filled when the exception is caught.
  			for (int i = 0; i < arrLevelTexts.length; i++)
        {
    			for (int j = 0; j < 3; j++)
          {
    				// Read player names
    				arrName[i][j] = isHighscore.readUTF();
    
    				// Read player scores
    				for (int k = 0; k < arrEntry[i][j].length; k++)
              arrEntry[i][j][k] = isHighscore.readInt();
          
    			}
    		}

        isHighscore.close();
      	RecordStorage.flushRecords();

  		}
  		else
  		{
    		// Reset highscore table to default
      	RecordStorage.flushRecords();
    		
    		// Set default player name
    		szName = "PLAYER";
    		
  			// Fills the spare fourth row too, though only three rows are saved.
  			for (int i = 0; i < arrEntry.length; i++)
          for (int j = 0; j < arrEntry[i].length; j++)
          {
    				// Reset player names
    				arrName[i][j] = "PLAYER";
    
    				// Reset player scores
    				for (int k = 0; k < arrEntry[i][j].length; k++)
    					arrEntry[i][j][k] = 0;
          }

  			// Save highscore data
  			saveScores();
  		}
		}
		catch(Exception e)
		{
		}    
  }

  /** Add a new highscore entry. */
  private final void insertScore(int arrScore[], String szName)
  {
    int scorelength = arrScore.length;

    // A copy, so later writes to arrScore in endRound do not change a stored entry.
    int[] newScore = new int[scorelength];

    // Make copy of passed-by-reference score ids
    for (int i = 0; i < scorelength; i++)
      newScore[i] = arrScore[i];

    boolean add = false; 

    // Only the first score column decides rank, and only a strictly higher score passes a row, so
    // a tie ranks below. Walking up from third place, each passed row moves down one (by
    // reference) and nPlace drops by one. After endRound, nPlace is the 1-based place:
    // passing rows 2 and 1 but not 0 leaves 2, with the entry in row 1.
    for (int i = 2; i >= 0; i--) 
    {
      if (arrScore[0] > arrEntry[m_nCurrentLevel][i][0] && add == false) 
      {
        arrEntry[m_nCurrentLevel][i + 1] = arrEntry[m_nCurrentLevel][i];
        arrName[m_nCurrentLevel][i + 1] = arrName[m_nCurrentLevel][i];
        nPlace--;
        if (i == 0) 
        {
          arrEntry[m_nCurrentLevel][i] = newScore;
          arrName[m_nCurrentLevel][i] = szName;
          add = true;
        }
      }
      if (arrScore[0] <= arrEntry[m_nCurrentLevel][i][0] && add == false) 
      {
        arrEntry[m_nCurrentLevel][i + 1] = newScore;
        arrName[m_nCurrentLevel][i + 1] = szName;
        add = true;
      }
    }
    saveScores();
  }

  /** Saves the scores. */
  private final void saveScores()
  {
    try 
    {
      DataOutputStream os =  RecordStorage.openWriter("HoF");

      os.writeUTF(szName);

      for (int i = 0; i < arrLevelTexts.length; i++)
      {
        for (int j = 0; j < 3; j++) 
        {
          // Write player names
          os.writeUTF(arrName[i][j]);
          for (int k = 0; k < arrEntry[i][j].length; k++)
            os.writeInt(arrEntry[i][j][k]);
        }
      }
      // Closing a ByteArrayOutputStream has no effect, so its bytes remain for flushRecords.
      os.close();

      // Flush records
      RecordStorage.flushRecords();
    }
    catch (Exception e)
    {
    }
  }


  
  /// Processes Input and updates Screen
  private final void updateState()
  {
    // Commands the previous state handed to the screen manager are added to the view once here,
    // then dropped.
    if( null != m_arrCmd )
    {
      for( int i = 0; i < m_arrCmd.length; i++ )
      {
        gameView.addCommand( m_arrCmd[i] );
      }

      m_arrCmd = null;
    }
    

    // Level list
    if (m_nNextState == 5)
    {
      // Show message panel
			if (arrLevelTexts.length != 1)
			{
        int nItemCount = arrLevelTexts.length;
        MessagePanel.showList( nItemCount, null, ResourceLoader.getString(172), 0, 0, ( GameMidlet.screenHeight >> 1)-Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight()*nItemCount,-1,-1,null);

  			for (int i = 0; i < nItemCount; i++) 
  				MessagePanel.addItem(i,null,ResourceLoader.getString(arrLevelTexts[i][0]),0);		  			

  		m_nPrevState = -2;

		  // Add menu commands
  		cmdExitList = new Command(ResourceLoader.getString(8),Command.BACK,1);

  		m_arrCmd = new Command[] {cmdExitList};
  		
  		m_pGameScreenManager.start(0, nItemCount, m_arrCmd);
			}
      else
  		{
        // With a single level the list is skipped and its scores are shown directly.
        m_nCurrentLevel = 0;
        m_nNextState = 2;
        
        updateState();
  		}
      
    }
    // Name query for a new highscore
    else if (m_nNextState == 6)
    {
      MessagePanel.showPanel(null, ResourceLoader.getString(174), 0, 0, 0,-1,-1,null);
      
      // Preloads the name entry with the current name; tick reads slot 0 back.
      RecordStorage.setStringSlot(0,szName);

      // Add menu commands
      cmdOK = new Command(ResourceLoader.getString(6),Command.OK,1);

      m_arrCmd = new Command[] { cmdOK };
      
      // Start message panel
      m_pGameScreenManager.start(3, 0, m_arrCmd);
    }
    // Highscores of one level
    else if (m_nNextState == 2)
    {
			m_nPrevState = -2;
			
      MessagePanel.showPanel(null, ResourceLoader.getString(arrLevelTexts[m_nCurrentLevel][0]), 0, 0x3C, (GameMidlet.screenHeight >> 1)-Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight()*3,-1,-1,"");
      MessagePanel.showText(getScores());
  	  
  	  new Command(ResourceLoader.getString(171),Command.OK,1);
  		
  		cmdExitList = new Command(ResourceLoader.getString(8),Command.BACK,1);
  		
  		m_arrCmd = new Command[] {cmdExitList};
  		
  		m_pGameScreenManager.start(1, 1, m_arrCmd);
    }
    // Highscores of one level after a new entry
    else if (m_nNextState == 4)
    {
			m_nPrevState = -2;
			
      MessagePanel.showPanel(null, ResourceLoader.getString(arrLevelTexts[m_nCurrentLevel][0]), 0, 0x3C, (GameMidlet.screenHeight >> 1)-Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight()*5,-1,-1,"");
      MessagePanel.showText(getScores());
  	  
  	  new Command(ResourceLoader.getString(171),Command.BACK,1);
      cmdOK = new Command(ResourceLoader.getString(8),Command.BACK,1);
  	  
  		m_arrCmd = new Command[] {cmdOK};
  		
  		m_pGameScreenManager.start(1, 1, m_arrCmd);
    }

    // Back from a level table returns to the level list, or leaves the screen when there is only
    // one level.
    if (m_nNextState == 2)
    {
	    // Return to correct screen
      if (arrLevelTexts.length != 1)
        m_nPrevState = 5;
      else
        m_nPrevState = -2;
    }

    // nAction is sent as a soft key in hide.
    if (m_nNextState == -2)
      nAction = 2;

    if (m_nNextState == -1)
      nAction = 1;

    m_nCurrentState = m_nNextState;
  }

  private String getScores()
  {
  	StringBuffer sb = new StringBuffer();
  	
  	//Levels completed
		if (nPlace <= 3 && bShowPlace)
		{
      // Only on the first table after endRound, since bShowPlace is cleared below. "\\n" appends
      // the two characters backslash and n, not a newline.
      sb.append(ResourceLoader.loadString(167,new String[] {nPlace+""})+"\\n");
		}
		else{
      if (bShowPlace)
  			sb.append(ResourceLoader.loadString(168,new String[] {3+""})+"\\n");
  	}
  	//Level short-names
  	if (arrLevelTexts[m_nCurrentLevel].length > 2)
  	{
  		sb.append("  ");
  		
			int j = 1;
    	while (j < arrLevelTexts[m_nCurrentLevel].length)
    	{
    		sb.append(ResourceLoader.getString(arrLevelTexts[m_nCurrentLevel][j])+"  ");
    		
    		j++;
    	}
    	
    	sb.append("\\n");
  	}
  	
    // High scores
    for (int i = 0; i < 3; i++)
    {
      // Place counter
      sb.append((i + 1) + ".");

      // Score line
    	int j = 0;
    	while (j < arrEntry[m_nCurrentLevel][i].length)
    	{
    		sb.append("  "+m_pGameMidlet.getString(arrEntry[m_nCurrentLevel][i][j]));
    		
    		j++;
    	}

      // Line break
      if (i < 2)
      	sb.append("\\n");
    }
    
    // The place line shows once
    bShowPlace = false;
    
    return sb.toString();
  }
  
  
  //////////////////////////////////////////////////////////////////////////
  // HighScoreScreen Entrance Function Goes Here
  //////////////////////////////////////////////////////////////////////////

  /// Constructor
  public HighScoreScreen()
  {
  }

  public final int endRound( int nLevel, int arrScores[] )
  {
    // Show the place line
    bShowPlace = true;
    
    // 4 means no place; insertScore lowers it to the place, which is returned.
    nPlace = 4;
    
    for( int i = 0; i < arrScores.length; i++ )
      arrScore[i] = arrScores[i];

    m_nCurrentLevel = nLevel;
    
    // Only scores above third place on the first column are inserted, under the name "PLAYER".
    if (arrScore[0] > arrEntry[nLevel][2][0])
    	insertScore(arrScore, "PLAYER");
      
    m_nNextState = 4;

    return nPlace;
  }
  
  /**
  	Paints the HighScore screen
  	@param g				Graphics context
  	@param bForceFlush		Unused
  */
  @Override
  public final void paint( Graphics g, boolean bForceFlush )
  {
    // Draw the message panel
    MessagePanel.paint(g);
  }  
  
  /**
		Handles commands
		@param c				Command
	*/
  @Override
  public final void onCommand(Command c)
  {
    switch (c.getCommandType())
    {
      case Command.BACK:
      case Command.CANCEL:
        
        // During name entry, back goes to the screen manager; elsewhere it returns to
        // m_nPrevState.
        if (m_nCurrentState == 6)
          m_pGameScreenManager.onCommand(c);
        else  
  	      m_nNextState = m_nPrevState;
      break;
      
      case Command.OK:
      	// Acted on at the next tick.
      	bClicked = true;
      break;
    }
  }
  
  /**
		Handles pointer released event
		@param nX			Pointer x-coord
		@param nY			Pointer y-coord
	*/
	@Override
	public final void onPointerReleased(int nX,int nY) 
	{
	}

	/**
		Handles pointer pressed event
		@param nX			Pointer x-coord
		@param nY			Pointer y-coord
	*/
	@Override
	public final void onPointerPressed(int nX,int nY) 
	{
		// Check hit point if the level list is shown
    int nIdx = MessagePanel.hitTest(nX,nY);
		// List hits count only while the level list is the current state.
		if (nIdx >= 0 && m_nCurrentState == 5)
    {
			RecordStorage.selectedIndex = nIdx;
			bClicked = true;
    }
		else
		{
			// Forward the event to the screen manager
			m_pGameScreenManager.onPointerPressed(nX,nY);
		}
	}

	/**
		Handles the frame tick
		@param nFrameTime		Frame time
		@param nTotalTime		Total time
	*/
	@Override
	public final void tick(int nFrameTime,int nTotalTime)
	{
		// A pending state is applied first, so the click below is read against the new state; 0
		// means nothing pending.
		if (m_nNextState != 0)
		{
			updateState();				
			m_nNextState = 0;
		}

		if (bClicked)
		{
			int nIdx = RecordStorage.selectedIndex;
			switch (m_nCurrentState)
			{
				case 5:
          m_nCurrentLevel = nIdx;
          m_nNextState = 2;
				break;

				case 6:
					m_nNextState = 4;

          // Retireve the player name.
          szName = RecordStorage.getStringSlot(0);

          // Insert player highscore into highscore table
          insertScore(arrScore, szName);

        break;
			}
			bClicked = false;
		}
		else
		{
			// Forward the event to the screen manager
			m_pGameScreenManager.tick(nFrameTime,nTotalTime);
		}
	}
	
	/**
		Handles screen show event
	*/
	@Override
	public final void show() 
	{
		//Check new highscore flag
		if (RecordStorage.getIntSlot(12) == 1)
		{
      // Opens the level list without the place line; the flag is reset so this happens once.
      bShowPlace = false;
			m_nNextState = 5;
			
			// Reset the highscore flag
			RecordStorage.setIntSlot(12,0);
  	}
	}

	/**
		Handles screen hide event
	*/
	@Override
	public final void hide() 
	{
		if (nAction != 0)
		{
      ScriptScreen.setBackScreen(2, m_nBackScreen);
			m_pGameScreenManager.onSoftKey(nAction);
		// Cleared so the soft key is sent only once.
		nAction = 0;			
		}
	}
	
  ///////////////////////////////////////////////////////////////////////////
}
