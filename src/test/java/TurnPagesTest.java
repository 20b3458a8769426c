import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 2: Turn pages. */
public class TurnPagesTest {

    @Test
    public void nextAndPreviousPagesFromHistoryAndLaidOutBackwards() throws Exception {
        Phone phone = Phone.start();
        int first = phone.num("pageChars");
        phone.key(Phone.DOWN);
        assertEquals(first, phone.num("position"));
        int second = phone.num("pageChars");
        phone.key('#');
        assertEquals(first + second, phone.num("position"));
        // Progress bar on the right edge: green up to the place, red after it.
        assertEquals(0x00FF00, phone.pixel(175, 0));
        assertEquals(0xFF0000, phone.pixel(175, 150));
        phone.key(Phone.UP);
        assertEquals(first, phone.num("position"));
        phone.key(Phone.UP);
        assertEquals(0, phone.num("position"));
        phone.key(Phone.UP);
        assertEquals(0, phone.num("position"));

        // After a jump there is no history: the previous page is laid out to end here.
        phone.menu("Go to");
        ((ChoiceGroup) ((Form) phone.current()).get(0)).setSelectedIndex(3, true);
        ((TextField) ((Form) phone.current()).get(1)).setString("50");
        phone.command("Open");
        int middle = phone.num("position");
        phone.key(Phone.UP);
        assertTrue(phone.num("position") < middle);
        assertEquals(middle, phone.num("position") + phone.num("pageChars"));
    }
}
