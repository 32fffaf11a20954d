/*
 * Runs the game's frame loop by re-posting itself with Display.callSerially, timing each frame and
 * passing an eight-frame average to the active screen or to a built-in sequence. While gameActive
 * is set, that sequence runs: reset, a sound OK/Cancel prompt, then play until keepRunning returns
 * false. Otherwise selectScreen maps the stored level to the menu, the high-score screen, this
 * subclass or an exit. Pointer presses, commands and painting from the canvas follow the same
 * routing, current screen first. Lifecycle callbacks mute sound on pause, reset timing on resume
 * and release resources once exit is requested, while subclasses supply the game through the
 * abstract hooks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Screen, Runnable {
   public static int screenWidth = 0;
   public static int screenHeight = 0;

   public static boolean splashShown = false;
   /**
    * run treats a mode equal to 1 as active: landscapeMode then unloads the game when width
    * exceeds height, portraitMode when height exceeds width.
    */
   private static int landscapeMode = 1;
   private static int portraitMode = 2;
   /**
    * Ring of the last eight clamped frame times in ms; frameTimeSum is their total and frameIndex
    * the slot overwritten next.
    */
   private int[] frameTimes;

   private int elapsedMs;
   private int accumulatedTime;
   private int frameIndex;
   private int frameTimeSum;

   private long lastTickTime;

   /**
    * Step of the built-in sequence: -1 needs a reset, 2 shows the sound prompt and 3 is play;
    * handleInput leaves 0, 1 and 4 idle.
    */
   public int state;

   private static Command backCommand = new Command("Back", Command.BACK, 1);

   private Thread gameThread;
   private Screen currentScreen;
   
   private Command selectedCommand;
   private static GameMidlet instance;

   private Command okCommand;
   private Command cancelCommand;
   /**
    * Nothing here clears it, so the prompt is built at most once; a later pass through state 2
    * with a command still stored in selectedCommand goes straight to play.
    */
   private boolean menuBuilt;

   protected GameView canvas;
   protected HighScoreScreen highScoreScreen;
   protected ScriptScreen menuScreen;
   protected MidiPlayer soundManager;

   private boolean firstFrame;
   /**
    * Cleared by pauseApp during play; while false, state 3 holds sound off until the game ends.
    */
   private boolean canResume;
   private boolean exitRequested;
   private boolean started;
   private boolean gameActive;

   private boolean destroying;
   /**
    * False while run's orientation check holds the game back; commands are then ignored and
    * paintScreen shows a message.
    */
   private boolean loaded;
   private boolean suspended;
   private boolean resourcesReleased;
   private boolean repainting;
   private boolean repaintPending;

   public GameMidlet() {
      this.accumulatedTime = -1;
      this.lastTickTime = -1L;
      this.frameIndex = -1;
      this.frameTimeSum = -1;
      this.state = -1;
      this.canResume = true;
      this.loaded = true;
      // ResourceLoader's readers call setFirstFrame through getInstance, so the instance is set
      // before any resource is read.
      instance = this;

      try {
         this.frameTimes = new int[8];
         this.initTimers();
         this.canvas = new GameView2();
         screenWidth = this.canvas.getWidth();
         screenHeight = this.canvas.getHeight();
         this.soundManager = new MidiPlayer();
         this.soundManager.setEnabled(false);
         this.menuScreen = new ScriptScreen(this.canvas);
         // ResourceLoader.init precedes every string and image lookup and opens the string bundle
         // chosen by slot 2.
         ResourceLoader.init();
         MessagePanel.init(ScriptScreen.getOffsets());
         RecordStorage.setSecondIntSlot(4, 1);
         this.highScoreScreen = new HighScoreScreen();
         this.highScoreScreen.initScreen(this, this.menuScreen, this.canvas);
         RecordStorage.setSecondIntSlot(8, 1);
         RecordStorage.setSecondIntSlot(9, 1);
         RecordStorage.setSecondIntSlot(7, 1);
         RecordStorage.setSecondIntSlot(6, 1);
      } catch (Throwable e) {
         ;
      }

   }

   public static void triggerBack() {
      instance.dispatchCommand(backCommand);
   }
   
   public static GameMidlet getInstance() {
      return instance;
   }

   /**
    * In state 2 only key 5 or FIRE counts, choosing OK; in state 3 every key goes to onKeyAction;
    * other states drop it.
    */
   private void handleKeyAction(int keyCode, int gameAction) {
      switch(this.state) {
      case 2:
         if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            this.selectedCommand = this.okCommand;
         }
         break;
      case 3:
         this.onKeyAction(keyCode, gameAction);
      }

   }

   /**
    * Advances the built-in sequence by one frame; returns false only when play ends, which makes
    * run skip this frame's repaint.
    */
   private boolean handleInput(int frameTime, int totalTime) {
      MessagePanel.scroll(0);
      switch(this.state) {
      case -1:
         this.resetState();
         this.state = 2;
         return this.handleInput(frameTime, totalTime);
      case 0:
      case 1:
      case 4:
         break;
      case 2:
         // The first pass only builds the prompt: OK and Cancel from strings 10 and 11, and a
         // full-screen panel with image 0 and text 12.
         if (!this.menuBuilt) {
            this.okCommand = new Command(ResourceLoader.getString(10), Command.OK, 1);
            this.cancelCommand = new Command(ResourceLoader.getString(11), Command.CANCEL, 1);
            this.canvas.addCommandWithIcon(this.okCommand, null);
            this.canvas.addCommandWithIcon(this.cancelCommand, null);
            MessagePanel.showPanel(ResourceLoader.loadImage(0), "", 1, 0, 0, screenWidth, screenHeight, null);
            MessagePanel.showText(ResourceLoader.getString(12));
            this.menuBuilt = true;
            return true;
         } else {
            // Slot 3 stores 0 for OK and 1 for Cancel; any other command leaves sound and slot 3
            // as they are but still starts play.
            if (this.selectedCommand != null) {
               if (this.selectedCommand == this.okCommand) {
                  RecordStorage.setIntSlot(3, 0);
                  if (this.soundManager != null) {
                     this.soundManager.setEnabled(true);
                  }
               } else if (this.selectedCommand == this.cancelCommand) {
                  RecordStorage.setIntSlot(3, 1);
                  if (this.soundManager != null) {
                     this.soundManager.setEnabled(false);
                  }
               }

               MessagePanel.refresh();
               this.canvas.addCommand(this.okCommand);
               this.canvas.addCommand(this.cancelCommand);
               this.okCommand = null;
               this.cancelCommand = null;
               this.state = 3;
               return true;
            }
            break;
         }
      case 3:
         // After a pause during play, sound is forced off here each frame until the game ends.
         if (!this.canResume) {
            this.soundManager.setEnabled(false);
         }

         // On game over, sound returns if slot 3 holds 0, the sequence goes back to -1, and
         // clearing gameActive hands later frames to selectScreen at level 0.
         if (!this.keepRunning(totalTime)) {
            if (!this.canResume) {
               if (RecordStorage.getIntSlot(3) == 0) {
                  this.soundManager.setEnabled(true);
               }

               this.canResume = true;
            }

            this.onGameOver();
            this.state = -1;
            this.gameActive = false;
            RecordStorage.setLevel(0);
            return false;
         }
         break;
      default:
         break;
      }

      return true;
   }

   /**
    * serviceRepaints blocks until painting is done, so flags set around this call, as in refresh,
    * hold during paintScreen; the view must be a Canvas for the cast.
    */
   private void repaintCanvas() {
      Canvas view = (Canvas)this.canvas;
      view.repaint();
      view.serviceRepaints();
   }

   /**
    * Returns null while gameActive is set. Otherwise level 0 picks the menu, 1 this subclass, 2
    * high scores, 4 requests exit with null, and any other level keeps the current screen.
    */
   private Screen selectScreen() {
      Screen next = null;
      if (this.gameActive) {
         next = null;
      } else {
         switch(RecordStorage.getLevel()) {
         case 0:
            next = this.menuScreen;
            break;
         case 1:
            next = this;
            break;
         case 2:
            next = this.highScoreScreen;
            break;
         case 3:
            next = this.currentScreen;
            break;
         case 4:
            this.exitRequested = true;
            next = null;
            break;
         case 5:
         default:
            next = this.currentScreen;
            break;
         case 6:
            next = this.currentScreen;
         }
      }

      return next;
   }

   public final void onKeyPressed(int keyCode) {
      if (!this.loaded) {
      }

   }

   /**
    * With no screen, a touch is mapped onto the state machine as a key. In panel states, hit-test
    * results map as follows: -2 acts as '8', -3 as '2', -1 and -4 are ignored, and any other value
    * is stored as the selection and then acts as '5'. In other states, any touch acts as '5'.
    */
   public final void dispatchPointerPressed(int x, int y) {
      if (this.currentScreen != null) {
         this.currentScreen.onPointerPressed(x, y);
      } else if (this.gameActive) {
         if (this.state != 1 && this.state != 2 && this.state != 4) {
            this.handleKeyAction(Canvas.KEY_NUM5, this.canvas.getGameAction(Canvas.KEY_NUM5));
         } else {
            int hit = MessagePanel.hitTest(x, y);
            if (hit == -2) {
               this.handleKeyAction(Canvas.KEY_NUM8, this.canvas.getGameAction(Canvas.KEY_NUM8));
            } else if (hit == -3) {
               this.handleKeyAction(Canvas.KEY_NUM2, this.canvas.getGameAction(Canvas.KEY_NUM2));
            } else if (hit != -4 && hit != -1) {
               RecordStorage.selectedIndex = hit;
               this.handleKeyAction(Canvas.KEY_NUM5, this.canvas.getGameAction(Canvas.KEY_NUM5));
            }
         }
      }

   }

   /**
    * Ignored while unloaded. In the built-in sequence the command is stored for state 2; during
    * play it also reaches onCommand and then acts as key 5 with FIRE.
    */
   public final void dispatchCommand(Command cmd) {
      if (this.loaded) {
         if (this.currentScreen != null) {
            this.currentScreen.onCommand(cmd);
         } else if (this.gameActive) {
            this.selectedCommand = cmd;
            if (this.state == 3) {
               this.onCommand(cmd);
               this.handleKeyAction(Canvas.KEY_NUM5, Canvas.FIRE);
            }
         }
      }

   }

   public final void paintScreen(Graphics g) {
      if (!this.loaded) {
         splashShown = true;
         g.setColor(16777215);
         g.setClip(0, 0, screenWidth, screenHeight);
         g.fillRect(0, 0, screenWidth, screenHeight);
         Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
         g.setFont(font);
         g.setColor(0);
         // Message 31, with string 1 filled in, is wrapped to the width less 16 px each side and
         // drawn from 30 px down.
         int textWidth = screenWidth - 32;
         int lineHeight = font.getHeight();
         String[] split = MessagePanel.wrapText(ResourceLoader.loadString(31, new String[]{ResourceLoader.getString(1)}), textWidth, font);
         int lineY = 30;

         for(int i = 0; i < split.length; ++i) {
            g.drawString(split[i], 16, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += lineHeight;
         }
      } else {
         splashShown = false;
         MessagePanel.scroll(0);
         if (this.currentScreen != null) {
            // While RecordStorage.dirty is set, the HUD is painted first, beneath every screen but
            // this subclass.
            if (this.currentScreen != this && RecordStorage.dirty) {
               this.paintHud(g);
            }

            this.currentScreen.paint(g, this.repainting);
         } else if (this.gameActive) {
            switch(this.state) {
            case 2:
               MessagePanel.paint(g);
               break;
            case 3:
               this.paintOverlay(g);
            }
         }
      }

   }

   @Override
   public abstract void paint(Graphics g, boolean repainting);

   /**
    * ResourceLoader clears this on each read, so the next frame skips the stall check and loading
    * time does not force a pause and resume.
    */
   public final void setFirstFrame(boolean firstFrame) {
      this.firstFrame = firstFrame;
   }

   public final void onKeyRepeated(int keyCode) {
      if (!this.loaded) {
      }

   }

   public final void dispatchPointerReleased(int x, int y) {
      if (this.currentScreen != null) {
         this.currentScreen.onPointerReleased(x, y);
      }

   }

   @Override
   public abstract void onCommand(Command command);

   protected abstract void paintOverlay(Graphics g);

   /**
    * initGame runs only from state -1. lastTickTime is reset so time spent paused is not counted
    * as one long frame. A thread is started only before startApp has posted the loop and if none
    * exists; it performs one run pass, which re-posts itself.
    */
   protected final void resumeGame() {
      try {
         if (this.state == -1) {
            this.initGame();
         }

         RecordStorage.dirty = true;
         this.lastTickTime = System.currentTimeMillis();
         this.suspended = false;
         if (!this.started && this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
         }

         if (this.state != -1) {
            MessagePanel.scroll(0);
         }
      } catch (Throwable e) {
         ;
      }

   }

   public void onKeyReleased(int keyCode) {
      if (!this.loaded) {
      }

   }

   public abstract void onKeyAction(int keyCode, int gameAction);

   protected abstract void paintHud(Graphics g);

   /**
    * repainting is true only during this synchronous paint, so the current screen receives true
    * just for a refresh.
    */
   public final void refresh() {
      this.repainting = true;
      this.repaintCanvas();
      this.repainting = false;
   }

   @Override
   public abstract void onPointerReleased(int x, int y);

   protected abstract boolean keepRunning(int totalTime);

   @Override
   protected void destroyApp(boolean unconditional) {
      try {
         // destroying stops run from calling notifyDestroyed, exitRequested stops it re-posting,
         // and join waits for any thread started by resumeGame.
         this.destroying = true;
         this.exitRequested = true;
         this.onDestroy();
         if (this.gameThread != null) {
            this.gameThread.join();
            this.gameThread = null;
         }
      } catch (Throwable e) {
         ;
      }

   }

   protected abstract void loadResources();

   protected abstract void onTick(int frameTime);

   @Override
   public abstract void onPointerPressed(int x, int y);

   public abstract String getString(int id);

   protected abstract void initGame();

   @Override
   public abstract void tick(int frameTime, int totalTime);

   protected abstract void onPause();

   protected abstract void onDestroy();

   protected abstract void loadLevel();

   protected abstract void releaseResources();

   protected abstract void resetState();

   protected abstract void onGameOver();

   protected abstract void onMenuScreenResumed();

   public abstract int[][] getLevelData();

   /**
    * Starts the average at 40 ms: eight slots of 40 sum to 320, and 320 >> 3 is 40.
    */
   protected final void initTimers() {
      this.accumulatedTime = 0;
      this.lastTickTime = System.currentTimeMillis();
      this.frameIndex = 0;

      for(int i = 0; i < 8; ++i) {
         this.frameTimes[i] = 40;
      }

      this.frameTimeSum = 320;
   }

   @Override
   public abstract void show();

   /**
    * During play (not states 1, 2 or 4), sound is muted and canResume is cleared so handleInput
    * can restore the stored preference later. The run loop itself goes on.
    */
   @Override
   protected void pauseApp() {
      try {
         this.soundManager.stop();
         if (this.gameActive && this.state != 2 && this.state != 4 && this.state != 1) {
            this.canResume = false;
            this.soundManager.setEnabled(false);
         }

         // Dropping the reference lets resumeGame create a thread again, which it does only while
         // started is false.
         this.gameThread = null;
         this.onPause();
      } catch (Throwable e) {
         ;
      }

   }

   @Override
   public abstract void hide();

   @Override
   public void run() {
      // Each call runs one frame and re-posts itself with callSerially, so frames run one at a
      // time on the event thread.
      try {
         if (!this.exitRequested) {
            // Landscape unloads the game; the first frame back in another orientation resumes and
            // reloads it.
            if (1 == landscapeMode && screenWidth > screenHeight) {
               this.loaded = false;
            } else if (1 == portraitMode && screenWidth < screenHeight) {
               this.loaded = false;
            } else if (!this.loaded) {
               this.resumeGame();
               this.loaded = true;
            }

            // Unloaded, a frame only keeps the game paused and shows the message; play waits.
            if (!this.loaded) {
               this.pauseApp();
               this.repaintCanvas();
               Display.getDisplay(this).callSerially(this);
               return;
            }

            // The raw gap feeds elapsedMs and accumulatedTime; only the average uses the value
            // clamped to 500.
            long now = System.currentTimeMillis();
            int dt = (int)(now - this.lastTickTime);
            this.elapsedMs = dt;
            this.accumulatedTime += dt;
            this.lastTickTime = now;
            if (dt > 500) {
               dt = 500;
            }

            // rolling average over the last 8 frame durations
            this.frameTimeSum -= this.frameTimes[this.frameIndex];
            this.frameTimeSum += dt;
            this.frameTimes[this.frameIndex] = dt;
            this.frameIndex = this.frameIndex + 1 & 7;
            // For example, eight 40 ms frames sum to 320; a 500 ms frame replacing one gives 780
            // and an average of 780 >> 3 = 97.
            int averageFrameTime = this.frameTimeSum >> 3;
            // A gap over one second runs pauseApp then resumeGame, which resets lastTickTime.
            if (!this.firstFrame) {
               this.firstFrame = true;
            } else if (this.elapsedMs > 1000) {
               this.pauseApp();
               this.resumeGame();
            }

            // hide runs on the selected screen before selecting again, so a level change it makes
            // applies this frame; a different screen is shown and timing reset, while the menu
            // staying selected gets onMenuScreenResumed.
            this.currentScreen = this.selectScreen();
            if (this.currentScreen != null) {
               this.currentScreen.hide();
               Screen s = this.selectScreen();
               if (this.currentScreen != s) {
                  if (s != null) {
                     s.show();
                     this.initTimers();
                  }

                  this.currentScreen = s;
               } else if (this.currentScreen == this.menuScreen) {
                  this.onMenuScreenResumed();
               }

               if (!this.exitRequested) {
                  if (this.currentScreen != this) {
                     this.onTick(averageFrameTime);
                  }

                  this.currentScreen.tick(averageFrameTime, this.accumulatedTime);
                  if (this.repaintPending) {
                     this.repaintPending = false;
                  }

                  this.repaintCanvas();
               }
            } else if (this.gameActive) {
               boolean keepGoing = this.handleInput(averageFrameTime, this.accumulatedTime);
               if (this.repaintPending) {
                  this.repaintPending = false;
               }

               if (!this.exitRequested && keepGoing) {
                  this.repaintCanvas();
               }
            }

            // Re-posted even if exit was requested this frame; the next call then goes straight to
            // the exit steps.
            Display.getDisplay(this).callSerially(this);
         }

         if (this.exitRequested) {
            // resourcesReleased keeps ResourceLoader.close to one call, and notifyDestroyed is
            // skipped when destroyApp began the exit.
            this.soundManager.stop();
            this.releaseResources();
            if (!this.resourcesReleased) {
               ResourceLoader.close();
               this.resourcesReleased = true;
            }

            if (!this.destroying) {
               this.notifyDestroyed();
            }
         }
      } catch (Throwable e) {
         ;
      }

   }

   @Override
   protected void startApp() {
      try {
         // Later calls resume after a pause; the first call loads resources and the level, turns
         // on the built-in sequence and posts the first frame.
         if (this.started) {
            this.resumeGame();
         } else {
            this.gameActive = true;
            this.loadResources();
            this.loadLevel();
            this.canvas.setGameMidlet(this);
            this.canvas.setVisible(true);
            Display.getDisplay(this).callSerially(this);
            this.started = true;
         }
      } catch (Throwable e) {
         ;
      }

   }
   
}
