import com.nokia.mid.ui.DeviceControl;

/*
 * Canvas for MIDP 2 Nokia phones: the generic canvas with backlight control.
 */

public class TBookN2Canvas extends TBookCanvas {

    /** Sets the backlight through Nokia device control. */
    public void setLight(int level) {
        DeviceControl.setLights(0, level);
    }
}
