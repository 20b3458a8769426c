import javax.microedition.lcdui.Canvas;

/*
 * What the MIDlet calls on its canvas.
 */

public interface TBookCanvasInit {

    /** Sets the MIDlet that paints the canvas and takes its input. */
    void setMidlet(TBookMIDlet midlet);

    /** Returns the canvas to show. */
    Canvas getCanvas();

    /** Returns true if the device has pointer events. */
    boolean isTouchScreen();

    /** Sets full screen mode. */
    void setScreenMode(boolean fullScreen);

    /** Sets the backlight level, 0 to 100. */
    void setLight(int level);
}
