/*
 * Full-screen game canvas that forwards key, pointer, command and visibility events to the midlet
 * and draws up to two soft key labels over the midlet's own painting. Commands reach it through
 * addCommandWithIcon. Types SCREEN, OK, HELP and ITEM fill a left slot, and BACK, CANCEL, STOP and
 * EXIT fill a right slot. addCommand empties the slot for that type. Taps in the bottom corners
 * and key code -8 fire the commands in those slots. setVisible and the show and hide notifications
 * share the paused and skipNextShow flags, so only hides and shows that setVisible did not cause
 * pause or resume the game.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView2 extends GameCanvas implements GameView, CommandListener {
	/**
	 * Set through setGameMidlet; every event handler calls into it, so it must be set before the
	 * canvas gets events.
	 */
	private GameMidlet midlet = null;

	/**
	 * Set by setVisible(true) so that the showNotify following its own setCurrent call does not
	 * resume the game.
	 */
	private boolean skipNextShow = false;
	/**
	 * True after setVisible(false); hideNotify then leaves the midlet running instead of pausing
	 * it.
	 */
	private boolean paused = false;
	private Command leftCommand = null;
	private Command rightCommand = null;
	private Image leftImage = null;
	private Image rightImage = null;
	/**
	 * Last drag direction: 1 for up, 2 for down, 3 for left, 4 for right, or 0 after a release.
	 */
	private int lastDirection = 0;
	private int lastX = 0;
	private int lastY = 0;
	/**
	 * Counts consecutive drag events in the same direction and wraps back to 0 at five.
	 */
	private int directionRepeats = 0;
	private Font font;



	public GameView2() {
		// Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated.
		super(false);
		// Full-screen mode leaves no platform command bar, which is why paint draws the soft key
		// labels itself.
		setFullScreenMode(true);
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}



	@Override
	public final void setGameMidlet(GameMidlet midlet) {
		this.midlet = midlet;
	}



	// Clears the soft key slot that this command type occupies.
	@Override
	public final void addCommand(Command command) {
		switch (command.getCommandType()) {
		case Command.SCREEN:
		case Command.OK:
		case Command.HELP:
		case Command.ITEM:
			leftCommand = null;
			leftImage = null;
			break;
		case Command.BACK:
		case Command.CANCEL:
		case Command.STOP:
		case Command.EXIT:
			rightCommand = null;
			rightImage = null;
			break;
		default:
			break;
		}
	}



	@Override
	public final void addCommandWithIcon(Command command, Image icon) {
		// Commands of any other type are ignored, so they never show as a label or fire from a
		// soft key.
		switch (command.getCommandType()) {
		case Command.SCREEN:
		case Command.OK:
		case Command.HELP:
		case Command.ITEM:
			leftCommand = command;
			leftImage = icon;
			break;
		case Command.BACK:
		case Command.CANCEL:
		case Command.STOP:
		case Command.EXIT:
			rightCommand = command;
			rightImage = icon;
			break;
		default:
			break;
		}
	}



	@Override
	public final void setVisible(boolean visible) {
		if (visible) {
			paused = false;
			// Set before setCurrent so that the showNotify it triggers is skipped instead of
			// resuming the game.
			skipNextShow = true;
			Display.getDisplay(midlet).setCurrent(this);
		} else {
			paused = true;
		}
	}



	@Override
	public final void commandAction(Command command, Displayable displayable) {
		midlet.dispatchCommand(command);
	}



	@Override
	public final int getHeight() {
		return super.getHeight();
	}



	@Override
	protected final void hideNotify() {
		try {
			// Only a hide that setVisible(false) did not ask for pauses the midlet.
			if (!paused) {
				midlet.pauseApp();
			}
		} catch (Throwable throwable) {
		}
	}



	@Override
	protected final void keyPressed(int keyCode) {
		System.out.println("keyCOde: "+keyCode);
		try {
			// Key code -8 fires the right slot's command, or the left one when no right command is
			// set; every other code goes to the midlet.
			if (keyCode == -8) {
				if (rightCommand != null) {
					midlet.dispatchCommand(rightCommand);
				} else if (leftCommand != null) {
					midlet.dispatchCommand(leftCommand);
				}
			} else {
				midlet.onKeyPressed(keyCode);
			}
		} catch (Throwable throwable) {
		}

	}



	@Override
	protected final void keyReleased(int keyCode) {
		try {
			midlet.onKeyReleased(keyCode);
		} catch (Throwable throwable) {
		}
	}



	@Override
	protected final void keyRepeated(int keyCode) {
		try {
			midlet.onKeyRepeated(keyCode);
		} catch (Throwable throwable) {
		}
	}



	@Override
	public final void paint(Graphics g) {
		try {
			midlet.paintScreen(g);
			// Soft key labels are drawn only while GameMidlet.splashShown is false.
			if (!GameMidlet.splashShown) {
				int textY = GameMidlet.screenHeight - 10;
				// The clip covers a bottom strip of font height plus 22 pixels; with a 12-pixel
				// font it starts 34 pixels above the bottom edge.
				g.setClip(0, GameMidlet.screenHeight - (font.getHeight() + 2 + 20), GameMidlet.screenWidth, font.getHeight() + 2 + 20);
				g.setFont(font);

				if (leftCommand != null) {
					if (leftImage != null) {
						g.drawImage(leftImage, 8, textY, Graphics.BOTTOM | Graphics.LEFT);
					} else {
						// Without an icon, the label is drawn in black at four one-pixel offsets
						// around x 9, then in white on top, which gives it a black outline.
						int y = textY - 1;
						g.setColor(0);
						g.drawString(leftCommand.getLabel(), 8, y, Graphics.BOTTOM | Graphics.LEFT);
						g.drawString(leftCommand.getLabel(), 9, y - 1, Graphics.BOTTOM | Graphics.LEFT);
						g.drawString(leftCommand.getLabel(), 10, y, Graphics.BOTTOM | Graphics.LEFT);
						g.drawString(leftCommand.getLabel(), 9, y + 1, Graphics.BOTTOM | Graphics.LEFT);
						g.setColor(0xFFFFFF);
						g.drawString(leftCommand.getLabel(), 9, y, Graphics.BOTTOM | Graphics.LEFT);
					}
				}

				if (rightCommand != null) {
					if (rightImage != null) {
						g.drawImage(rightImage, GameMidlet.screenWidth - 8, textY, Graphics.BOTTOM | Graphics.RIGHT);
					} else {
						int x = GameMidlet.screenWidth - 8;
						int y = textY - 1;
						g.setColor(0);
						g.drawString(rightCommand.getLabel(), x - 1, y, Graphics.BOTTOM | Graphics.RIGHT);
						g.drawString(rightCommand.getLabel(), x, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
						g.drawString(rightCommand.getLabel(), x + 1, y, Graphics.BOTTOM | Graphics.RIGHT);
						g.drawString(rightCommand.getLabel(), x, y + 1, Graphics.BOTTOM | Graphics.RIGHT);
						g.setColor(0xFFFFFF);
						g.drawString(rightCommand.getLabel(), x, y, Graphics.BOTTOM | Graphics.RIGHT);
					}
				}
			}

		} catch (Throwable throwable) {
		}

	}



	@Override
	public final void pointerDragged(int x, int y) {
		// Deltas are measured from the point of the previous drag event.
		int dx = x - lastX;
		int dy = y - lastY;
		lastX = x;
		lastY = y;

		if (y > GameMidlet.screenHeight) {
			int s = GameMidlet.screenHeight;
			// Drags below the visible area are mapped to keypad keys.
			if (x >= 0 || y >= s) {
				if (x < 0 && y > s && y < s) {
					keyRepeated(-1111);
				} else if (x < 0 && y > s) {
					keyRepeated(KEY_STAR);
				} else if (x > 0 && x < 0 && y < s) {
					keyRepeated(KEY_NUM1);
				} else if (x > 0 && x < 0 && y > s && y < s) {
					keyRepeated(KEY_NUM4);
				} else if (x > 0 && x < 0 && y > s) {
					keyRepeated(KEY_NUM7);
				} else if (x > 0 && x < 0 && y < s) {
					keyRepeated(KEY_NUM2);
				} else if (x > 0 && x < 0 && y > s && y < s) {
					keyRepeated(KEY_NUM5);
				} else if (x > 0 && x < 0 && y > s) {
					keyRepeated(KEY_NUM8);
				} else if (x > 0 && x < 0 && y < s) {
					keyRepeated(KEY_NUM3);
				} else if (x > 0 && x < 0 && y > s && y < s) {
					keyRepeated(KEY_NUM6);
				} else if (x > 0 && x < 0 && y > s) {
					keyRepeated(KEY_NUM9);
				}
			}

			if (x > 0 && y < s) {
			} else if (x > 0 && y > s && y < s) {
				keyRepeated(KEY_NUM0);
			} else if (x > 0 && y > s) {
				keyRepeated(KEY_POUND);
			}
		} else {
			int threshold = 5;
			int dir;

			// The larger axis of movement picks the direction, and ties count as horizontal; for
			// dx 6 and dy -2 the direction is 4.
			if (Math.abs(dx) >= Math.abs(dy)) {
				dir = (dx > 0) ? 4 : 3;
			} else {
				dir = (dy > 0) ? 2 : 1;
			}

			if (dir == lastDirection) {
				directionRepeats++;
				if (directionRepeats >= threshold) {
					directionRepeats = 0;
				}
			} else {
				lastDirection = dir;
			}
		}
	}



	@Override
	public final void pointerPressed(int x, int y) {
		boolean handled = false;

		// The soft key zone is the bottom 50 pixels; on a 240-pixel-wide screen, x below 60 fires
		// the left command and x above 180 the right one. Other taps, and taps on an empty slot,
		// go to the midlet.
		if (y >= GameMidlet.screenHeight - 40 - 10) {
			if (x < GameMidlet.screenWidth >> 2 && leftCommand != null) {
				midlet.dispatchCommand(leftCommand);
				handled = true;
			} else if (x > GameMidlet.screenWidth - (GameMidlet.screenWidth >> 2) && rightCommand != null) {
				midlet.dispatchCommand(rightCommand);
				handled = true;
			}
		}

		if (!handled) {
			midlet.dispatchPointerPressed(x, y);
		}

	}



	@Override
	public final void pointerReleased(int x, int y) {
		midlet.dispatchPointerReleased(x, y);
		// Ending a gesture clears the drag direction tracking.
		directionRepeats = 0;
		lastDirection = 0;
	}



	@Override
	protected final void showNotify() {
		try {
			if (skipNextShow) {
				skipNextShow = false;
			} else {
				midlet.resumeGame();
			}
		} catch (Throwable throwable) {
		}


	}



	@Override
	protected final void sizeChanged(int width, int height) {
		// The screen size is kept in GameMidlet's shared fields, which paint and pointerPressed
		// read.
		GameMidlet.screenWidth = width;
		GameMidlet.screenHeight = height;
	}


}
