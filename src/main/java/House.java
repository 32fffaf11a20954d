/*
 * Runs a timed tap-counting round on top of GameMidlet's lifecycle. keepRunning times a short
 * intro that any key ends early. show arms a round from the stored Round option, tick spends the
 * elapsed total time from it, and each pointer press adds one to the score. Once the round has
 * ended, hide hands the score to the high-score table and plays a fanfare chosen by its place. The
 * sound field lets play skip restarting a sound already running, and initGame clears it so the
 * round's loop starts again after a resume. The paused flag keeps the time a pause takes out of
 * the countdown.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet that R.string.class_name names. After the sound prompt it shows a short intro; its
 * own screen (level 1) is a timed round in which each tap stacks one block.
 */
public final class House extends GameMidlet {
   /** Per level: the name text id and the score column text id. */
   private static final int[][] LEVELS = {{60, 62}, {61, 62}};
   /** Round length of each level, in ms. */
   private static final int[] ROUND_TIMES = {10000, 20000};
   /** Int slot of the Round option in the main menu. */
   private static final int LEVEL_SLOT = 5;
   /**
    * keepRunning stops the intro this many ms after its own first call.
    */
   private static final int INTRO_TIME = 2500;
   /**
    * Pixel height of one stacked block; paint also divides the free height by it to cap how many
    * blocks are drawn.
    */
   private static final int BLOCK_HEIGHT = 12;
   private static final Font TITLE_FONT = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
   private static final Font HUD_FONT = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

   /**
    * Consecutive ids in the order of MicroEmulator.lookupTable's raw sounds; the tests hear 95 as
    * menu, 96 as tower and 98, 99 as the mediocre and bad fanfares.
    */
   private static final int SOUND_INTRO = 94;
   private static final int SOUND_MENU = 95;
   private static final int SOUND_ROUND = 96;
   private static final int SOUND_FIRST = 97;
   private static final int SOUND_PLACED = 98;
   private static final int SOUND_NOT_PLACED = 99;

   /**
    * -1 until keepRunning first runs, which stores that call's total time here.
    */
   private int introStart;
   private boolean introTapped;
   /**
    * Id last started through play; initGame sets -1, which matches no id, so the next play always
    * starts.
    */
   private int sound;

   private int level;
   private int score;
   private int timeLeft;
   private boolean roundOver;
   /** Set by a pause, cleared by the resume: the round's time stands still in between. */
   private boolean paused;
   /**
    * Total time at the previous tick, so that each tick spends only the difference since then.
    */
   private int lastTotalTime;

   public House() {
      // Leaves introStart at -1, so the first keepRunning starts the intro and its sound.
      this.resetState();
   }

   public int[][] getLevelData() {
      return LEVELS;
   }

   public String getString(int score) {
      return String.valueOf(score);
   }

   protected void loadResources() {
      this.soundManager.loadPlayers();
   }

   /** Plays a sound unless it is the one already started; loops 1 plays once, -1 loops. */
   private void play(int id, int loops) {
      // tick calls play on every frame, so without this check a looping sound would restart each
      // frame.
      if (this.sound != id) {
         this.sound = id;
         this.soundManager.playSound(id, loops);
      }
   }

   protected void resetState() {
      this.introStart = -1;
      this.introTapped = false;
   }

   protected boolean keepRunning(int totalTime) {
      // Only the first call records the start time, so the intro sound plays once.
      if (this.introStart == -1) {
         this.introStart = totalTime;
         this.play(SOUND_INTRO, 1);
      }
      // Example: introStart 1000 and totalTime 3400 give 2400 < 2500, so the intro keeps running;
      // at 3500 it ends. Any key sets introTapped and ends it at once.
      return !this.introTapped && totalTime - this.introStart < INTRO_TIME;
   }

   public void onKeyAction(int keyCode, int gameAction) {
      this.introTapped = true;
   }

   protected void paintOverlay(Graphics g) {
      this.paintHud(g);
      g.setFont(TITLE_FONT);
      g.setColor(0xFFFFFF);
      g.drawString(ResourceLoader.getString(1), screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
   }

   protected void paintHud(Graphics g) {
      // The clip is reset first, so the background fill always covers the whole screen whatever
      // clip an earlier draw left.
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0x1E3A5F);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }

   protected void onGameOver() {
   }

   protected void onMenuScreenResumed() {
      this.play(SOUND_MENU, -1);
   }

   protected void onPause() {
      this.paused = true;
   }

   /** Starts a round of the level that the Round option chose. */
   public void show() {
      // The stored value indexes ROUND_TIMES, so it must be 0 or 1; MenuTest shows the Round
      // option stepping 0 to 1 and wrapping back to 0.
      this.level = RecordStorage.getIntSlot(LEVEL_SLOT);
      this.score = 0;
      this.timeLeft = ROUND_TIMES[this.level];
      this.roundOver = false;
      this.paused = false;
      // Zero because the total time counts from show, so the first tick spends all the time passed
      // since the round began.
      this.lastTotalTime = 0;
   }

   /** The round's tick: the total time counts from show, and its growth while paused is not spent. */
   public void tick(int frameTime, int totalTime) {
      if (!this.paused) {
         // Example: timeLeft 10000, lastTotalTime 2000 and totalTime 2400 leave 9600. The clamp
         // holds it at 0, and roundOver is set exactly when it reaches 0.
         this.timeLeft = Math.max(0, this.timeLeft - (totalTime - this.lastTotalTime));
         this.roundOver = this.timeLeft == 0;
         // Calling play on every tick costs nothing, since play skips the id already playing;
         // after a resume sound is -1, so the tower loop starts again.
         this.play(SOUND_ROUND, -1);
      }
      // Updated even while paused, so the first tick after a resume spends only the time since the
      // previous tick, not the whole pause.
      this.lastTotalTime = totalTime;
   }

   /** A touch press on the play area stacks one block. */
   public void onPointerPressed(int x, int y) {
      // Presses after the time is up no longer count.
      if (!this.roundOver) {
         this.score++;
      }
   }

   public void onPointerReleased(int x, int y) {
   }

   /** An ended round goes to the high-score table of its level. */
   public void hide() {
      if (this.roundOver) {
         // Cleared before the score is recorded, so a second hide cannot record the same round
         // twice.
         this.roundOver = false;
         int place = this.highScoreScreen.endRound(this.level, new int[]{this.score});
         // Place 1 plays the first-place fanfare and places 2 and 3 the placed one; RoundTest
         // shows endRound giving 4 for a score outside the top three, which plays the not-placed
         // sound.
         this.play(place == 1 ? SOUND_FIRST : place <= 3 ? SOUND_PLACED : SOUND_NOT_PLACED, 1);
         // Level 2 is the value the tests see while the round's table is showing.
         RecordStorage.setLevel(2);
      }
   }

   public void paint(Graphics g, boolean repainting) {
      this.paintHud(g);
      // The ground strip is the bottom 60 pixels of the screen.
      int ground = screenHeight - 60;
      g.setColor(0x6B8E23);
      g.fillRect(0, ground, screenWidth, screenHeight - ground);
      // Only the blocks that fit between 60 pixels below the top and the ground are drawn.
      // Example: a 480-pixel screen gives ground 420 and (420 - 60) / 12 = 30 blocks; taps past
      // that still count in the score.
      int visible = Math.min(this.score, (ground - 60) / BLOCK_HEIGHT);
      for (int i = 0; i < visible; i++) {
         // Colours alternate by block parity, so neighbouring blocks always differ.
         g.setColor((i & 1) == 0 ? 0xE07830 : 0xF0C040);
         g.fillRect((screenWidth >> 1) - 30, ground - (i + 1) * BLOCK_HEIGHT, 60, BLOCK_HEIGHT);
      }
      g.setFont(HUD_FONT);
      g.setColor(0xFFFFFF);
      g.drawString(ResourceLoader.getString(62) + ": " + this.score, 8, 8, Graphics.TOP | Graphics.LEFT);
      // Rounds ms up to whole seconds: 9600 shows 10, 1 shows 1, and 0 appears only once the round
      // is over.
      g.drawString(ResourceLoader.getString(63) + ": " + (this.timeLeft + 999) / 1000, screenWidth - 8, 8, Graphics.TOP | Graphics.RIGHT);
      g.drawString(ResourceLoader.getString(64), screenWidth >> 1, ground + 30, Graphics.TOP | Graphics.HCENTER);
   }

   public void onCommand(Command command) {
   }

   protected void onTick(int frameTime) {
   }

   /**
    * Runs on each resume outside the start: the round goes on, and the pause stopped the sound, so
    * the next play starts it again.
    */
   protected void initGame() {
      // Clears the flag set by onPause, so tick spends time again.
      this.paused = false;
      this.sound = -1;
   }

   protected void onDestroy() {
   }

   protected void loadLevel() {
   }

   protected void releaseResources() {
   }
}
