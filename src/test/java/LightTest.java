import static org.junit.Assert.*;

import javax.microedition.lcdui.Gauge;

import org.junit.Test;

/** Light, with Nokia device control. */
public class LightTest {

    /** Sets mode and level in the Light form (key 6) and gives OK. */
    static void light(Phone phone, int mode, int level) throws Exception {
        phone.key('6');
        phone.choose(0, mode, true);
        ((Gauge) phone.item(1)).setValue(level);
        phone.command("OK");
    }

    /** True once the stand-in has printed the level last. */
    static boolean lastLevel(Phone phone, int level) {
        String out = phone.printed();
        return out.substring(out.lastIndexOf("DeviceControl: light 0 level ")).startsWith("DeviceControl: light 0 level " + level + "\n");
    }

    @Test
    public void modeAndLevelAreSavedAndReachDeviceControlOnTheTicks() throws Exception {
        Phone phone = Phone.start();
        assertEquals("TBookN2Canvas", phone.get("canvas").getClass().getName());
        light(phone, 1, 70);
        phone.waitUntil("level 70", () -> lastLevel(phone, 70));
        assertEquals(1, phone.saved(12));
        assertEquals(70, phone.saved(13));

        light(phone, 0, 60);
        phone.waitUntil("off", () -> lastLevel(phone, 0));

        // Mode 2: lit for 10 s after the last key.
        light(phone, 2, 40);
        phone.waitUntil("level 40", () -> lastLevel(phone, 40));
        phone.set("lastInputTime", System.currentTimeMillis() - 11000);
        phone.waitUntil("off after 10 s", () -> lastLevel(phone, 0));
    }
}
