/*
 * Drives the menu screens by touch and reads back their stored state. Each test starts at the main
 * menu with sound off. findY scans the vertical line x = 160 through MessagePanel.hitTest to learn
 * where an item or arrow sits, so the tests do not depend on layout numbers. Hit values -2 and -3
 * are the down and up arrows, and 0 to 5 are list items. Pixel rows captured before and after a
 * tap show whether a label changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The menus, text screens, high-score tables and Exit, driven by touch as the app runs. */
@RunWith(StartApp.Runner.class)
public class MenuTest {
   @Before
   public void startAtTheMainMenu() {
      RecordStorage.setIntSlot(5, 0);
      StartApp.launch();
      // Cancel on the sound prompt, then a tap that ends the intro, as StartTest shows.
      StartApp.tap(280, 460);
      StartApp.tap(160, 200);
   }

   /** The first y on the line x = 160 where the hit test gives the value, or -1. */
   static int findY(int hit) {
      // The scan runs top to bottom, so the y found is the top edge of the region.
      for (int y = 0; y < GameMidlet.screenHeight; y++) {
         if (MessagePanel.hitTest(160, y) == hit) {
            return y;
         }
      }
      return -1;
   }

   static void tapHit(int hit) {
      int y = findY(hit);
      // Fails naming the hit value when no point on the line gives it.
      assertNotEquals("no hit " + hit, -1, y);
      StartApp.tap(160, y);
   }

   @Test
   @Config(qualifiers = "w240dp-h320dp")
   public void arrowsScrollTheListAndEachScreenKeepsItsSelection() {
      // On this short screen there is no up arrow at first, and the last item is out of view.
      assertEquals(-1, findY(-3));
      assertEquals(-1, findY(5));
      int moves = 0;
      // Steps down until the down arrow disappears; every step must bring the newly focused item
      // into view.
      while (findY(-2) != -1) {
         tapHit(-2);
         assertEquals(++moves, RecordStorage.selectedIndex);
         assertNotEquals("focused item in view", -1, findY(moves));
      }
      assertNotEquals(-1, findY(5));
      // One step up after the last move leaves the selection at moves - 1, which Back must later
      // restore.
      tapHit(-3);
      assertEquals(moves - 1, RecordStorage.selectedIndex);
      tapHit(4);
      assertEquals(5, RecordStorage.getScreen());
      assertEquals("a screen loaded by an item opens at its first item", 0, RecordStorage.selectedIndex);
      StartApp.back();
      assertEquals(4, RecordStorage.getScreen());
      assertEquals(moves - 1, RecordStorage.selectedIndex);
   }

   private static int[] row(int y) {
      Bitmap screen = StartApp.capture();
      // Forty full-width rows starting at y, enough to cover the option's label.
      int[] pixels = new int[screen.getWidth() * 40];
      screen.getPixels(pixels, 0, screen.getWidth(), 0, y, screen.getWidth(), 40);
      return pixels;
   }

   @Test
   public void theRoundOptionStepsWrapsAndIsStored() {
      // Hit 1 is the Round option: one tap stores 1 and redraws the label, a second wraps to 0 and
      // the first pixels return.
      int y = findY(1);
      int[] shortLabel = row(y);
      StartApp.tap(160, y);
      assertEquals(1, RecordStorage.getIntSlot(5));
      assertFalse(Arrays.equals(shortLabel, row(y)));
      assertEquals(4, RecordStorage.getScreen());
      StartApp.tap(160, y);
      assertEquals(0, RecordStorage.getIntSlot(5));
      assertTrue(Arrays.equals(shortLabel, row(y)));
   }

   @Test
   public void helpPagesAndReturnsPastItsLastPageOrOnATapOutside() {
      tapHit(3);
      assertEquals(3, RecordStorage.getScreen());
      // The help text has a second page, and the first page shows no up arrow.
      assertFalse(MessagePanel.isAtEnd());
      assertEquals(-1, findY(-3));
      tapHit(-2);
      assertTrue(MessagePanel.isAtEnd());
      tapHit(-3);
      assertFalse(MessagePanel.isAtEnd());
      tapHit(-2);
      // The second down arrow past the last page leaves help for the menu.
      tapHit(-2);
      assertEquals(4, RecordStorage.getScreen());
      assertEquals(0, MessagePanel.hitTest(160, findY(0)));
      tapHit(3);
      // A tap in the corner, outside the text box, also returns to the menu.
      StartApp.tap(5, 5);
      assertEquals(4, RecordStorage.getScreen());
   }

   @Test
   public void aboutShowsItsTextAndBackReturnsToTheMenu() {
      tapHit(4);
      assertEquals(5, RecordStorage.getScreen());
      // 0xFF1E3A5F is House's background colour with full alpha, so other pixels in the box mean
      // text was drawn.
      assertTrue(StartTest.pixelsOtherThan(0xFF1E3A5F, 60, 40, 300, 120) > 100);
      StartApp.tap(280, 460);
      assertEquals(4, RecordStorage.getScreen());
      assertNotEquals(-1, findY(5));
   }

   @Test
   public void highScoresListALevelsTableAndBackTwice() {
      tapHit(2);
      assertEquals(2, RecordStorage.getLevel());
      assertEquals(-1, findY(2));
      tapHit(1);
      // The level's table shows no list item 0; Back at (280, 460) returns one screen at a time.
      assertEquals(-1, findY(0));
      StartApp.tap(280, 460);
      assertNotEquals(-1, findY(1));
      StartApp.tap(280, 460);
      assertEquals(0, RecordStorage.getLevel());
      assertEquals(4, RecordStorage.getScreen());
      assertNotEquals(-1, findY(5));
   }

   @Test
   public void exitEndsTheMidletAndFinishesTheActivity() {
      tapHit(5);
      // After Exit the level is 4, and the Activity is finishing.
      assertEquals(4, RecordStorage.getLevel());
      assertTrue(StartApp.app.get().isFinishing());
   }
}
