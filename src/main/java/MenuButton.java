import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A button drawn from two images: the normal one, and the second one shown while highlight is 1
 * or while a touch is pressed on it. A press only changes the visuals; onRelease tells whether
 * the touch went down and up on this button.
 */
public final class MenuButton {
    public int x;
    public int y;
    public int width;
    public int highlight = 0;
    private int height;
    private boolean pressed = false;
    private Image[] images = new Image[2];

    public MenuButton(int x, int y, String normalImagePath, String secondImagePath) throws IOException {
        images[0] = Image.createImage(normalImagePath);
        images[1] = Image.createImage(secondImagePath);
        width = images[0].getWidth();
        height = images[0].getHeight();
        setPosition(x, y);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        // Anchor 20 is TOP | LEFT.
        g.drawImage(images[highlight == 1 || pressed ? 1 : 0], x, y, 20);
    }

    public boolean onPress(int pointerX, int pointerY) {
        pressed = contains(pointerX, pointerY);
        return pressed;
    }

    public boolean onRelease(int pointerX, int pointerY) {
        boolean chosen = pressed && contains(pointerX, pointerY);
        pressed = false;
        return chosen;
    }

    private boolean contains(int pointerX, int pointerY) {
        return pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height;
    }
}
