import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Contract for a view that paints itself and handles commands and pointer input.
 */
public interface Screen {
    void paint(Graphics g, boolean lowResource);

    void onCommand(Command cmd);

    void onPointerPressed(int x, int y);

    void onPointerReleased(int x, int y);

    void onPointerDragged(int x, int y);

    void show();

    void hide();
}
