/*
 * Declares what GameMidlet needs from its canvas: size, commands, visibility, key-to-game-action
 * mapping and a link back to the midlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public interface GameView {
   public void setGameMidlet(GameMidlet midlet);

   public int getWidth();

   public int getHeight();

   public void addCommand(Command command);

   public void setVisible(boolean visible);

   public int getGameAction(int keyCode);

   public void addCommandWithIcon(Command command, Image icon);
}
