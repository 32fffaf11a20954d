/*
 * Plays rounds through touch and checks their scores, the stored high-score record and the sounds.
 * Each test launches with sound on and waits past the intro to the main menu. saved parses record
 * store HoF directly, and shownScores calls the private getScores to read the table text. The
 * later tests call HighScoreScreen.endRound and MidiPlayer.playSound directly, to check ranking
 * and looping without timing a round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.microedition.media.AndroidMediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A round, the high-score record, and the sounds. */
@RunWith(StartApp.Runner.class)
public class RoundTest {
   @Before
   public void startWithSoundAtTheMainMenu() {
      RecordStorage.setIntSlot(5, 0);
      StartApp.launch();
      StartApp.tap(40, 460);
      StartApp.idle(3000);
   }

   /** The first score column of the three saved rows of a level in the record store HoF. */
   static int[] saved(int level) throws IOException {
      // The record opens with one UTF string, then holds three rows of a UTF name and an int score
      // for each level in order. The loop reads levels 0 to level and keeps the last level's rows;
      // for level 1 it reads six rows and returns rows 4 to 6.
      DataInputStream in = RecordStorage.openReader("HoF");
      in.readUTF();
      int[] scores = new int[3];
      for (int i = 0; i <= level; i++) {
         for (int j = 0; j < 3; j++) {
            in.readUTF();
            scores[j] = in.readInt();
         }
      }
      RecordStorage.flushRecords();
      return scores;
   }

   static String shownScores() throws ReflectiveOperationException {
      // getScores is private, so it is opened by reflection; it returns the table's text.
      Method getScores = HighScoreScreen.class.getDeclaredMethod("getScores");
      getScores.setAccessible(true);
      return (String) getScores.invoke(GameMidlet.getInstance().highScoreScreen);
   }

   static void playRound(int taps) {
      // A tap at (100, 170) on the main menu starts a round, which the tests see as level 1.
      StartApp.tap(100, 170);
      assertEquals(1, RecordStorage.getLevel());
      for (int i = 0; i < taps; i++) {
         StartApp.tap(160, 200);
      }
   }

   @Test
   public void aRoundCountsTapsUntilItsTimeIsUpThenShowsItsTable() throws IOException {
      playRound(3);
      assertEquals("tower", StartApp.sound());
      // Seven seconds after the taps the round is still on; two more pass its 10 s.
      StartApp.idle(7000);
      assertEquals(1, RecordStorage.getLevel());
      StartApp.idle(2000);
      assertEquals(2, RecordStorage.getLevel());
      // A first place plays the good fanfare through SOUND_FIRST.
      assertEquals("fanfare_good", StartApp.sound());
      assertEquals(3, saved(0)[0]);
      StartApp.tap(280, 460);
      assertEquals(0, RecordStorage.getLevel());
      assertEquals(4, RecordStorage.getScreen());
      assertEquals("menu", StartApp.sound());
   }

   @Test
   public void theLongRoundLastsLongerAndKeepsItsOwnTable() throws IOException {
      // This tap steps the Round option to the 20-second round before the round starts.
      StartApp.tap(100, 210);
      playRound(2);
      StartApp.idle(12000);
      assertEquals(1, RecordStorage.getLevel());
      StartApp.idle(8000);
      assertEquals(2, RecordStorage.getLevel());
      // A score goes only to its own level's table; level 0's stays 0.
      assertEquals(0, saved(0)[0]);
      assertEquals(2, saved(1)[0]);
   }

   @Test
   public void theRecordIsShownAgainAfterARestart() throws Exception {
      playRound(2);
      StartApp.idle(10000);
      StartApp.step("restart");
      StartApp.tap(40, 460);
      StartApp.idle(3000);
      StartApp.tap(100, 250);
      StartApp.tap(100, 250);
      // The 2 scored before the restart tops the table after a fresh launch.
      assertTrue(shownScores(), shownScores().startsWith("1.  2\\n"));
   }

   @Test
   public void scoresRankAboveThirdPlaceWithTiesBelow() throws Exception {
      HighScoreScreen table = GameMidlet.getInstance().highScoreScreen;
      // A tie ranks below the equal score already there: 3 after [5, 3] is place 3, and another 3
      // after [5, 3, 3] is place 4, outside the table. Then 4 takes place 2, leaving [5, 4, 3].
      assertEquals(1, table.endRound(0, new int[]{3}));
      assertEquals(1, table.endRound(0, new int[]{5}));
      assertEquals(3, table.endRound(0, new int[]{3}));
      assertEquals(4, table.endRound(0, new int[]{3}));
      assertEquals(2, table.endRound(0, new int[]{4}));
      assertEquals("[5, 4, 3]", java.util.Arrays.toString(saved(0)));
      assertEquals(0, saved(1)[0]);
   }

   @Test
   public void theTableShowsTheLevelsScoresAndThePlaceOnce() throws Exception {
      HighScoreScreen table = GameMidlet.getInstance().highScoreScreen;
      table.endRound(1, new int[]{7});
      // The place message appears on the first read only; the second read shows the bare table.
      assertEquals("New high score: place 1!\\n1.  7\\n2.  0\\n3.  0", shownScores());
      assertEquals("1.  7\\n2.  0\\n3.  0", shownScores());
      table.endRound(1, new int[]{0});
      assertEquals("Not in the top 3 this time.\\n1.  7\\n2.  0\\n3.  0", shownScores());
   }

   @Test
   public void soundIdsPickTheirPlayersAndLoopCountsDecideLooping() {
      MidiPlayer sounds = GameMidlet.getInstance().soundManager;
      // Loop counts 1 and 0 both play once. StartApp gives every media a 1000-ms length, so after
      // 1200 ms nothing plays, while a count of 2 is still playing tower.
      sounds.playSound(98, 1);
      assertEquals("fanfare_mediocre", StartApp.sound());
      sounds.playSound(99, 0);
      assertEquals("fanfare_bad", StartApp.sound());
      StartApp.idle(1200);
      assertNull("played once", StartApp.sound());
      sounds.playSound(96, 2);
      StartApp.idle(1200);
      assertEquals("tower", StartApp.sound());
      // Disabling stops the playing sound and blocks later plays, even looping ones.
      sounds.setEnabled(false);
      assertNull(StartApp.sound());
      sounds.playSound(95, -1);
      assertNull(StartApp.sound());
   }

   @Test
   public void startReplaysFromTheBeginning() throws Exception {
      // Locator "2" names lookupTable slot 2; its MediaPlayer is the one created last.
      AndroidMediaPlayer player = new AndroidMediaPlayer("2");
      MediaPlayer media = StartApp.players.get(StartApp.players.size() - 1);
      player.start();
      StartApp.idle(500);
      assertTrue(media.getCurrentPosition() > 0);
      player.start();
      StartApp.idle(100);
      // A second start rewinds: after 100 ms the position is at most 100.
      assertTrue(media.getCurrentPosition() <= 100);
      assertTrue(media.isPlaying());
      player.stop();
      assertFalse(media.isPlaying());
   }
}
