/*
 * Checks how the app behaves across pauses, resumes and turns of the screen, and how Back maps to
 * the soft keys. Each test starts a fresh launch with the short round chosen. Time passes only
 * through StartApp.idle and the fixed step lengths, so the waits below are exact simulated ms.
 * waitingFrames walks the main looper's pending messages to count the frame runnables queued by
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Pause and resume, the upright-only screen, and the Back key. */
@RunWith(StartApp.Runner.class)
public class LifecycleTest {
   @Before
   public void start() {
      // Slot 5 is the Round option; 0 picks the 10-second round that the waits below assume.
      RecordStorage.setIntSlot(5, 0);
      StartApp.launch();
   }

   private static void toTheMenuWithSound() {
      // OK on the sound prompt turns sound on, and 3000 ms is enough to pass the 2500-ms intro.
      StartApp.tap(40, 460);
      StartApp.idle(3000);
      assertEquals("menu", StartApp.sound());
   }

   /** Frame runs of the MIDlet waiting in the main thread's queue. */
   private static int waitingFrames() throws ReflectiveOperationException {
      // Both fields are private to the Android classes, so they are opened by reflection. The walk
      // counts queued messages whose callback is the GameMidlet instance; more than one would mean
      // two frame loops running side by side.
      Field head = MessageQueue.class.getDeclaredField("mMessages");
      Field next = Message.class.getDeclaredField("next");
      head.setAccessible(true);
      next.setAccessible(true);
      int frames = 0;
      for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
         frames += m.getCallback() == GameMidlet.getInstance() ? 1 : 0;
      }
      return frames;
   }

   @Test
   public void pauseStopsSoundAndResumeGoesOnWithOneFrameLoop() throws Exception {
      toTheMenuWithSound();
      // The first tap starts a round from the menu, and the second stacks one block for a score of
      // 1.
      StartApp.tap(100, 170);
      StartApp.tap(160, 200);
      StartApp.step("pause");
      assertNull(StartApp.sound());
      assertEquals(0, waitingFrames());
      // Twenty seconds would end a 10-second round if the pause let time run.
      StartApp.idle(20000);
      StartApp.step("resume");
      assertEquals("the round goes on", 1, RecordStorage.getLevel());
      assertEquals("tower", StartApp.sound());
      assertEquals("one frame waits", 1, waitingFrames());
      // Ten seconds after the resume are enough to end the round, and the saved 1 shows that the
      // tap before the pause counted.
      StartApp.idle(10000);
      assertEquals(2, RecordStorage.getLevel());
      assertEquals(1, RoundTest.saved(0)[0]);
   }

   @Test
   public void aPauseDuringTheIntroMutesSoundUntilTheMenu() {
      StartApp.tap(40, 460);
      assertEquals("city", StartApp.sound());
      StartApp.step("pause");
      StartApp.step("resume");
      assertNull(StartApp.sound());
      StartApp.idle(3000);
      assertEquals("menu", StartApp.sound());
   }

   @Test
   public void aWideScreenShowsTheUprightMessageAndPausesUntilUpright() throws Exception {
      toTheMenuWithSound();
      StartApp.step("rotate");
      // A white corner and more than 100 non-white pixels in the text box stand for the upright
      // message over a white screen.
      assertEquals(Color.WHITE, StartApp.capture().getPixel(5, 5));
      assertTrue(StartTest.pixelsOtherThan(Color.WHITE, 16, 30, 450, 80) > 100);
      assertNull(StartApp.sound());
      StartApp.step("upright");
      assertEquals(0, MessagePanel.hitTest(100, 170));
      assertEquals("menu", StartApp.sound());
      assertEquals("one frame waits", 1, waitingFrames());
   }

   @Test
   public void theIntroStandsStillWhileTheScreenIsWide() {
      StartApp.tap(40, 460);
      StartApp.step("rotate");
      StartApp.idle(5000);
      StartApp.step("upright");
      // State 3 holds the intro (per the assertion's text), where it was before the turn.
      assertEquals("the intro goes on", 3, GameMidlet.getInstance().state);
      StartApp.idle(3000);
      assertEquals("menu", StartApp.sound());
   }

   @Test
   public void aRoundStandsStillWhileTheScreenIsWide() throws Exception {
      toTheMenuWithSound();
      StartApp.tap(100, 170);
      StartApp.tap(160, 300);
      StartApp.step("rotate");
      // Fifteen seconds wide would end a 10-second round if it ran. After the turn back, 7 s more
      // leaves it on and 2 s more ends it, because the taps and turns used only a few 400-ms
      // steps.
      StartApp.idle(15000);
      StartApp.step("upright");
      assertEquals("the round is still on", 1, RecordStorage.getLevel());
      assertEquals("tower", StartApp.sound());
      StartApp.idle(7000);
      assertEquals("with about the time it had", 1, RecordStorage.getLevel());
      StartApp.idle(2000);
      assertEquals(2, RecordStorage.getLevel());
      assertEquals(1, RoundTest.saved(0)[0]);
   }

   @Test
   public void backFiresTheRightSoftKey() {
      StartApp.back();
      // Slot 3 is 1 after Cancel and 0 after OK, as StartTest shows.
      assertEquals("Cancel on the sound prompt", 1, RecordStorage.getIntSlot(3));
      StartApp.tap(160, 200);
      StartApp.tap(100, 330);
      assertEquals(5, RecordStorage.getScreen());
      StartApp.back();
      assertEquals(4, RecordStorage.getScreen());
   }

   @Test
   public void backFiresTheLeftSoftKeyWhenThereIsNoRight() {
      // Adding this CANCEL command makes Back fire OK instead, which leaves slot 3 at 0.
      GameMidlet.getInstance().canvas.addCommand(new Command("", Command.CANCEL, 1));
      StartApp.back();
      assertEquals("OK on the sound prompt", 0, RecordStorage.getIntSlot(3));
   }
}
