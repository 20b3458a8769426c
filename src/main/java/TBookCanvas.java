import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * Generic canvas: hands painting and input to the MIDlet.
 */

public class TBookCanvas extends Canvas implements TBookCanvasInit {

    /** The MIDlet that paints and takes the input. */
    protected TBookMIDlet midlet;

    /** Sets the MIDlet. */
    public void setMidlet(TBookMIDlet midlet) {
        this.midlet = midlet;
    }

    /** Returns this canvas. */
    public Canvas getCanvas() {
        return this;
    }

    /** Returns true if the device has pointer events. */
    public boolean isTouchScreen() {
        return hasPointerEvents();
    }

    /** Sets full screen mode. */
    public void setScreenMode(boolean fullScreen) {
        setFullScreenMode(fullScreen);
    }

    /** A generic phone has no light to set. */
    public void setLight(int level) {
    }

    /** Paints the MIDlet's state. */
    protected void paint(Graphics g) {
        midlet.paint(g);
    }

    /** Hands the key and its game action to the MIDlet. */
    protected void keyPressed(int keyCode) {
        midlet.keyPressed(keyCode, gameAction(this, keyCode));
    }

    /** Hands the pointer press to the MIDlet. */
    protected void pointerPressed(int x, int y) {
        midlet.pointerPressed(x, y);
    }

    /** Hands the pointer drag to the MIDlet. */
    protected void pointerDragged(int x, int y) {
        midlet.pointerDragged(x, y);
    }

    /** Returns the game action of the key on the canvas, 0 if it has none. */
    static int gameAction(Canvas canvas, int keyCode) {
        try {
            return canvas.getGameAction(keyCode);
        } catch (Exception ignore) {
            return 0;
        }
    }
}
