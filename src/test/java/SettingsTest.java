/*
 * Changes settings from the form that key 5 or the Settings menu item opens, then checks the page
 * layout, a drawn pixel and saved values 15 to 18.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Settings (key 5), saved. */
public class SettingsTest {

    @Test
    public void wordWrapSpacingAndColoursTakeEffectAndAreSaved() throws Exception {
        Phone phone = Phone.start();
        int wrapped = phone.num("pageChars");
        phone.key('5');
        // Without word wrap the page holds more characters than the wrapped one.
        phone.choose(1, 0, false);
        phone.command("OK");
        assertTrue(phone.num("pageChars") > wrapped);
        assertEquals(0, phone.saved(15));

        phone.menu("Settings");
        phone.type(2, "6");
        phone.type(3, "2");
        // Option 1 of group 5 picks the second colour scheme, whose background is 0x202020 and
        // which is saved as 1.
        phone.choose(5, 1, true);
        phone.command("OK");
        assertTrue(phone.num("pageChars") < wrapped);
        assertEquals(0x202020, phone.pixel(100, 150));
        assertEquals(6, phone.saved(16));
        assertEquals(2, phone.saved(17));
        assertEquals(1, phone.saved(18));

        // Text that is no number, or a bare minus sign, keeps the old value; the rest is saved.
        phone.menu("Settings");
        phone.type(2, "x");
        phone.type(4, "-");
        phone.choose(5, 0, true);
        phone.command("OK");
        assertEquals(6, phone.saved(16));
        assertEquals(0, phone.saved(18));
    }
}
