/*
 * Runs the app's Activity under Robolectric and gives the tests and the start command one set of
 * controls. Runner and MidpConfiguration make the sandbox load javax.microedition classes as well.
 * launch builds a fresh Activity and resets the list of media players. tap, back, step and turn
 * feed input, then let simulated time run through idle. sound and capture read what plays and what
 * shows, and run turns the "steps" property into a series of screenshots.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.pelbelix.android.MicroEmulator;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command: runs the app's Activity under Robolectric, which is the Android host here, and
 * plays the steps of the system property "steps" (README). After each step it writes the screen as
 * a PNG under target/start/ and prints the file's name and the raw sound playing. Its methods also
 * drive the app in the tests.
 */
@RunWith(StartApp.Runner.class)
public class StartApp {
   /**
    * Robolectric loads no javax.* class in its Android sandbox, so the MIDP layer would link to an
    * Android without Robolectric's shadows. This runner has the sandbox load javax.microedition too.
    */
   public static final class Runner extends RobolectricTestRunner {
      public Runner(Class<?> testClass) throws InitializationError {
         super(testClass);
      }

      @Override
      protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
         try {
            // Keeps Robolectric's own configuration for this test method and only adds the
            // javax.microedition rule.
            return new MidpConfiguration(super.createClassLoaderConfig(method));
         } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
         }
      }
   }

   private static final class MidpConfiguration extends InstrumentationConfiguration {
      MidpConfiguration(InstrumentationConfiguration base) throws ReflectiveOperationException {
         // Copies every private field of the base configuration, so the new one differs only in
         // shouldAcquire; the names must match InstrumentationConfiguration's fields, or the
         // NoSuchFieldException surfaces as the runner's IllegalStateException.
         super(field(base, "classNameTranslations"), field(base, "interceptedMethods"), field(base, "instrumentedPackages"),
               field(base, "instrumentedClasses"), field(base, "classesToNotAcquire"), field(base, "packagesToNotAcquire"),
               field(base, "classesToNotInstrument"), field(base, "packagesToNotInstrument"), field(base, "classesToNotInstrumentRegex"));
      }

      @SuppressWarnings("unchecked")
      private static <T> T field(InstrumentationConfiguration base, String name) throws ReflectiveOperationException {
         java.lang.reflect.Field field = InstrumentationConfiguration.class.getDeclaredField(name);
         field.setAccessible(true);
         return (T) field.get(base);
      }

      @Override
      public boolean shouldAcquire(String name) {
         // Acquiring a class means the sandbox's loader loads it, so MIDP classes link against the
         // shadowed Android.
         return name.startsWith("javax.microedition.") || super.shouldAcquire(name);
      }
   }

   /** How long each step lets the app run: ten frames. */
   static final int STEP_MS = 400;

   /**
    * Controller of the current Activity; every launch replaces it.
    */
   static ActivityController<MicroEmulator> app;
   /**
    * Every MediaPlayer created since the last launch, in creation order; sound scans it.
    */
   static final List<MediaPlayer> players = new ArrayList<>();

   @Test
   public void run() throws IOException {
      launch();
      shot("00-start");
      // An empty property splits into one empty string, which the loop skips. Example: "tap:40,460
      // wait:3000" writes 01-tap_40_460 and 02-wait_3000.
      String[] steps = System.getProperty("steps", "").trim().split("\\s+");
      for (int i = 0; i < steps.length; i++) {
         if (steps[i].isEmpty()) {
            continue;
         }
         step(steps[i]);
         shot(String.format("%02d-%s", i + 1, steps[i].replaceAll("[^a-z0-9]+", "_")));
      }
   }

   /** tap:X,Y, wait:MS, back, pause, resume, rotate (landscape), upright, restart. */
   static void step(String step) {
      // tap and wait need the part after the colon; without it parts[1] throws.
      String[] parts = step.split(":");
      switch (parts[0]) {
      case "tap":
         String[] xy = parts[1].split(",");
         tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
         break;
      case "wait":
         idle(Integer.parseInt(parts[1]));
         break;
      case "back":
         back();
         break;
      case "pause":
         app.pause();
         idle(STEP_MS);
         break;
      case "resume":
         app.resume();
         idle(STEP_MS);
         break;
      case "rotate":
         turn("land");
         break;
      case "upright":
         turn("port");
         break;
      case "restart":
         // The old Activity is torn down in full before a fresh launch; RoundTest shows the record
         // store surviving this.
         app.pause().stop().destroy();
         launch();
         break;
      default:
         throw new IllegalArgumentException("unknown step " + step);
      }
   }

   /** Starts the Activity, doing the host's part for media, and runs it for one step. */
   static void launch() {
      // Every media reports a 1000-ms length, so a sound played once ends after one second.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
      ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
      // Cleared after the listener is set and before setup creates the new Activity's players, so
      // only those are listed.
      players.clear();
      // setup takes the Activity through create, start and resume.
      app = Robolectric.buildActivity(MicroEmulator.class).setup();
      idle(STEP_MS);
   }

   /** Runs the main thread for a while. */
   static void idle(int ms) {
      // The main looper is paused under Robolectric, so this advances its clock and runs every
      // message due on the way; frame timings follow simulated time only.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
   }

   static View screen() {
      // Touches go to the first child of the content frame.
      return ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
   }

   /** A touch press and release at one point, a frame apart, then one step. */
   static void tap(int x, int y) {
      touch(MotionEvent.ACTION_DOWN, x, y);
      idle(40);
      touch(MotionEvent.ACTION_UP, x, y);
      idle(STEP_MS);
   }

   private static void touch(int action, int x, int y) {
      // Press time and event time are both now, with no meta keys.
      long now = SystemClock.uptimeMillis();
      screen().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
   }

   static void back() {
      // MicroEmulator turns Back into MIDP key -8 on press and release.
      app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      idle(STEP_MS);
   }

   /** Turns the screen: "land" is wider than tall, "port" upright. */
   static void turn(String orientation) {
      // The "+" adds the orientation to the current qualifiers instead of replacing them.
      RuntimeEnvironment.setQualifiers("+" + orientation);
      app.configurationChange(new Configuration(app.get().getResources().getConfiguration()));
      idle(STEP_MS);
   }

   /** The resource name of the raw sound playing, or null. */
   static String sound() {
      // Returns the first playing player in creation order, or null when none plays.
      for (MediaPlayer player : players) {
         if (player.isPlaying()) {
            return app.get().getResources().getResourceEntryName(shadowOf(player).getSourceResId());
         }
      }
      return null;
   }

   static Bitmap capture() {
      View root = app.get().getWindow().getDecorView();
      // Sized to the decor view, so the image covers the whole window.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      return bitmap;
   }

   static void shot(String name) throws IOException {
      File file = new File("target/start/" + name + ".png");
      // Creates target/start on first use.
      file.getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(file)) {
         capture().compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println(file + (app.get().isFinishing() ? " (finished)" : "") + " sound: " + sound());
   }
}
