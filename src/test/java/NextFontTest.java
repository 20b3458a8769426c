/*
 * Presses key 0 thirteen times: twelve presses move from the loadable font through system fonts 1
 * to 12, each repainting the screen differently, and the thirteenth wraps to font 0 and the first
 * screen again.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Next font, key 0. */
public class NextFontTest {

    @Test
    public void stepsThroughTheLoadableFontThenTwelveSystemFontsAndWraps() throws Exception {
        Phone phone = Phone.start();
        assertEquals("TLoadableFont", phone.get("font").getClass().getName());
        int[] first = phone.screen();
        int[] last = first;
        for (int i = 1; i <= 12; i++) {
            phone.key('0');
            assertEquals(i, phone.num("fontBase"));
            assertEquals("TFont", phone.get("font").getClass().getName());
            int[] shown = phone.screen();
            // Each press must change the pixels from the previous one.
            assertFalse("font " + i + " is drawn", Arrays.equals(last, shown));
            last = shown;
        }
        phone.key('0');
        assertEquals(0, phone.num("fontBase"));
        assertEquals("TLoadableFont", phone.get("font").getClass().getName());
        assertArrayEquals(first, phone.screen());
    }
}
