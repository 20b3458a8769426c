import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

/*
 * Canvas for MIDP 1 Nokia phones: a full canvas with backlight control.
 */

public class TBookN1Canvas extends FullCanvas implements TBookCanvasInit {

    /** The MIDlet that paints and takes the input. */
    private TBookMIDlet midlet;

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

    /** A full canvas is always full screen. */
    public void setScreenMode(boolean fullScreen) {
    }

    /** Sets the backlight through Nokia device control. */
    public void setLight(int level) {
        DeviceControl.setLights(0, level);
    }

    /** Paints the MIDlet's state. */
    protected void paint(Graphics g) {
        midlet.paint(g);
    }

    /** Hands the key and its game action to the MIDlet. */
    protected void keyPressed(int keyCode) {
        midlet.keyPressed(keyCode, TBookCanvas.gameAction(this, keyCode));
    }

    /** Hands the pointer press to the MIDlet. */
    protected void pointerPressed(int x, int y) {
        midlet.pointerPressed(x, y);
    }

    /** Hands the pointer drag to the MIDlet. */
    protected void pointerDragged(int x, int y) {
        midlet.pointerDragged(x, y);
    }
}
