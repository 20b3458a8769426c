import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: Settings (key 5), saved. */
public class SettingsTest {

    /** Loads saved record n. */
    static int saved(Phone phone, int n) throws Exception {
        return (Integer) phone.call("loadInt", new Class<?>[] {int.class, int.class}, n, -1);
    }

    @Test
    public void wordWrapSpacingAndColoursTakeEffectAndAreSaved() throws Exception {
        Phone phone = Phone.start();
        int wrapped = phone.num("pageChars");
        phone.key('5');
        phone.choose(1, 0, false);
        phone.command("OK");
        assertTrue(phone.num("pageChars") > wrapped);
        assertEquals(0, saved(phone, 15));

        phone.menu("Settings");
        phone.type(2, "6");
        phone.type(3, "2");
        phone.choose(5, 1, true);
        phone.command("OK");
        assertTrue(phone.num("pageChars") < wrapped);
        assertEquals(0x202020, phone.pixel(100, 150));
        assertEquals(6, saved(phone, 16));
        assertEquals(2, saved(phone, 17));
        assertEquals(1, saved(phone, 18));
    }
}
