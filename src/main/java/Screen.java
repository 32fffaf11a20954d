import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Contract for a view that paints itself, handles commands and pointer input, and takes a tick each
 * frame.
 */
public interface Screen {
    void paint(Graphics g, boolean repainting);

    void onCommand(Command cmd);

    void onPointerPressed(int x, int y);

    void onPointerReleased(int x, int y);

    void tick(int frameTime, int totalTime);

    void show();

    void hide();
}
