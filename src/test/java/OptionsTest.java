/*
 * Turns on the automatic page turn with a one second delay and waits for the position to move,
 * then clears that option with a delay of 0 and checks that the delay keeps 1 and the page stays
 * put for 1.5 s.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Options (key 7), automatic page turn. */
public class OptionsTest {

    @Test
    public void pagesTurnByThemselvesAfterTheDelayAndADelayBelowOneKeepsTheOld() throws Exception {
        Phone phone = Phone.start();
        phone.key('7');
        phone.choose(0, 0, true);
        phone.type(1, "1");
        phone.command("OK");
        phone.waitUntil("a page turn", () -> phone.num("position") > 0);
        // Record 20 holds the saved delay.
        assertEquals(1, phone.saved(20));

        phone.menu("Options");
        phone.choose(0, 0, false);
        phone.type(1, "0");
        phone.command("OK");
        assertEquals(1, phone.num("idleSeconds"));
        int place = phone.num("position");
        Thread.sleep(1500);
        assertEquals(place, phone.num("position"));
    }
}
