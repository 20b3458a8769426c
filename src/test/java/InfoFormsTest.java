/*
 * Opens the Clock, Stats and Help forms and checks their text against today's date, the launch
 * count, the text length and reading percent, and fixed help lines; after each Close the canvas
 * comes back at the page it left.
 */
import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

/** Clock (key 8), Stats, and Help. */
public class InfoFormsTest {

    /** Closes the form and checks that the same page is back. */
    static void close(Phone phone, int place) throws Exception {
        phone.command("Close");
        // Checks that the canvas itself is shown again, not just that some screen is.
        assertSame(phone.get("canvas"), phone.current());
        assertEquals(place, phone.num("position"));
    }

    @Test
    public void clockStatsAndHelpShowTheirValuesAndCloseToTheSamePage() throws Exception {
        Phone phone = Phone.start();
        phone.key(Phone.DOWN);
        int place = phone.num("position");
        Calendar now = Calendar.getInstance();

        phone.key('8');
        assertEquals("Clock", phone.title());
        // Calendar months start at 0, hence the + 1; day and month are padded to two digits.
        assertTrue(phone.formText().contains(String.format("%02d.%02d.%d", now.get(Calendar.DATE),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR))));
        // A new start in a memory record store counts one launch.
        assertTrue(phone.formText().contains("Launches  1 so far"));
        close(phone, place);

        phone.menu("Stats");
        assertTrue(phone.formText().contains("Length " + phone.num("textLength") + " chars, at "
                + place * 100 / phone.num("textLength") + " %"));
        close(phone, place);

        phone.menu("Help");
        assertTrue(phone.formText().contains("Turning pages  Down or any other key shows the next page"));
        assertTrue(phone.formText().contains("Links  Left and right"));
        close(phone, place);
    }
}
