import javax.microedition.lcdui.Canvas;

/*
 * What the MIDlet calls on its canvas.
 */

public interface TBookCanvasInit {

    /** Sets the MIDlet that paints the canvas and takes its input. */
    void setMidletA(TBookMIDlet midlet);

    /** Returns the canvas to show. */
    Canvas getCanvasA();

    /** Returns true if the device has pointer events. */
    boolean isTouchScreen();

    /** Sets full screen mode. */
    void setScreenModeA(boolean fullScreen);

    /** Sets the backlight level, 0 to 100. */
    void setLightA(int level);
}
