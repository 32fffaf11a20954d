/*
 * Checks the start: the sound prompt with its two soft-key labels, the effect of OK and Cancel on
 * sound, and the intro ending in the main menu. pixelsOtherThan counts differing pixels in a box
 * of a screen capture, which stands in for checking that text was drawn; MenuTest and
 * LifecycleTest use it too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The start: the sound prompt, the intro, and the main menu. */
@RunWith(StartApp.Runner.class)
public class StartTest {
   /** Pixels in the box whose colour differs from the given one. */
   static int pixelsOtherThan(int color, int left, int top, int right, int bottom) {
      Bitmap screen = StartApp.capture();
      int count = 0;
      // Left and top are inclusive, right and bottom exclusive; the box 0, 440, 80, 470 covers 80
      // × 30 = 2400 pixels.
      for (int y = top; y < bottom; y++) {
         for (int x = left; x < right; x++) {
            count += screen.getPixel(x, y) == color ? 0 : 1;
         }
      }
      return count;
   }

   @Test
   public void okTurnsSoundOnAndTheIntroEndsInTheMainMenu() {
      StartApp.launch();
      // State 2 is the sound prompt that launch leaves showing.
      assertEquals(2, GameMidlet.getInstance().state);
      assertTrue("OK label", pixelsOtherThan(Color.WHITE, 0, 440, 80, 470) > 20);
      assertTrue("Cancel label", pixelsOtherThan(Color.WHITE, 240, 440, 320, 470) > 20);
      StartApp.tap(40, 460);
      // Slot 3 holds 0 after OK and 1 after Cancel.
      assertEquals(0, RecordStorage.getIntSlot(3));
      assertEquals("city", StartApp.sound());
      StartApp.idle(3000);
      // Hit 0 near the top and 5 further down show the main menu's list.
      assertEquals(0, MessagePanel.hitTest(100, 170));
      assertEquals(5, MessagePanel.hitTest(100, 370));
      assertEquals("menu", StartApp.sound());
   }

   @Test
   public void cancelLeavesSoundOffAndATapEndsTheIntro() {
      StartApp.launch();
      StartApp.tap(280, 460);
      assertEquals(1, RecordStorage.getIntSlot(3));
      // With sound off the intro still ends on this tap.
      StartApp.tap(160, 200);
      assertEquals(0, MessagePanel.hitTest(100, 170));
      assertNull(StartApp.sound());
   }
}
