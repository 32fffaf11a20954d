import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** This class handles record storage of the game. */
public final class RecordStorage {

	/**
	 * The selection last made on each screen; ScriptScreen keeps it.
	 */
	public static int[] screenSelections = null;

  public static boolean dirty = false;
	
	private static int screen = 0;
	
	private static int level = 5;

	public static int selectedIndex = 0;

	private static String recordName = null;
	private static ByteArrayOutputStream recordBuffer = null;
	private static DataOutputStream       recordWriter = null;
	private static DataInputStream        recordReader = null;
	
	/**
	 * Indexes 0 to 12; HighScoreScreen treats index 12 set to 1 as a request to open its level
	 * list.
	 */
	private static int[] intSlots = new int[13];
	private static int[] secondIntSlots = new int[13];

	/**
	 * Holds a single entry, so only index 0 is valid.
	 */
	private static String[] stringSlots = new String[1];

	
	/** Opens a buffered writer for the given record store. */
	public static DataOutputStream openWriter(String fileName)
	{
		GameMidlet.getInstance().setFirstFrame(false);
		try 
		{
			// Nothing reaches the record store until flushRecords, which writes this buffer under
			// the remembered name.
			recordName = fileName;
			recordBuffer = new ByteArrayOutputStream();
			recordWriter = new DataOutputStream(recordBuffer);
		}
		catch (Exception e){}
		return recordWriter;
	}
	
	/** Returns the record reader. */
	public static DataInputStream openReader(String fileName)
	{
		GameMidlet.getInstance().setFirstFrame(false);
		RecordStore rs = null;
		try
		{
			// With false, a missing store throws, so the caller gets null rather than an empty
			// reader.
			rs = RecordStore.openRecordStore(fileName,false);
			
			ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(1));
			recordReader = new DataInputStream(bis);

			// The record bytes are already copied into memory, so the reader stays usable after
			// the store is closed.
			rs.closeRecordStore();
		}
		catch(Exception e) 
		{ 
			recordReader = null;
			if (rs != null) try { rs.closeRecordStore(); } catch (Exception e2) {}
		}
		return recordReader;
	}
	
	/** Flush the records. */
	public static void flushRecords() 
	{
		try 
		{
			GameMidlet.getInstance().setFirstFrame(false);
			if (recordBuffer!=null) 
			{
				try
				{
					byte[] recordData = recordBuffer.toByteArray();
					
					RecordStore rs = RecordStore.openRecordStore(recordName,true);
					// The store holds one record; the first addRecord gets id 1, which later
					// flushes overwrite.
					if (rs.getNumRecords()>0) 
					{
						rs.setRecord(1,recordData,0,recordData.length);
					}
					else
					{
						rs.addRecord(recordData,0,recordData.length);
					}					
					rs.closeRecordStore();
					// Dropped only once written, so a failed write is tried again at the next flush.
					recordBuffer.close();
					recordBuffer = null;
				}
				catch (Exception e){}
			}
	
			// Also ends any open reader, so callers flush after every read or write session; with
			// nothing open this does nothing.
			if (recordWriter!=null) 
			{
				recordWriter.close();
				recordWriter = null;
			}
			if (recordReader!=null) 
			{
				recordReader.close();
				recordReader = null;
			}
		}
		catch (Exception e){}
	}

	/** Returns the number of the menu screen shown. */
	public static int getScreen()
	{
		return screen;
	}
	
	/** Sets the number of the menu screen shown. */
	public static void setScreen(int screen)
	{
		RecordStorage.screen = screen;
	}
	
	/** Returns the level. */
	public static int getLevel()
	{
		return level;
	}
	
	/** Sets the level. */
	public static void setLevel(int level)
	{
		RecordStorage.level = level;
	}


	public static int getIntSlot(int index)
	{
			return intSlots[index];
	}

	/** Sets an int slot. */
	public static void setIntSlot(int index, int value)
	{
			intSlots[index] = value;
	}
	
	public static int getSecondIntSlot(int index)
	{
		return secondIntSlots[index];
	}

	/** Sets a second int slot. */
	public static void setSecondIntSlot(int index, int value)
	{
		secondIntSlots[index] = value;
	}


	public static  String getStringSlot(int index) 
	{ 
			return stringSlots[index];
	}
	
	/** Sets a string slot. */
	public static void setStringSlot(int index, String value)
	{
			stringSlots[index] =  value;
	}




}
