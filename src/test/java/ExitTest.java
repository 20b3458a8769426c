/*
 * Checks that Exit writes the reading place and the chosen colour to a file record store, so that
 * a second launch in the same JVM resumes at that place with colour 2 painted.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit, and the next start resumes. */
public class ExitTest {

    @Test
    public void exitSavesTheHiddenBookmarkAndSettingsAndTheNextStartResumes() throws Exception {
        // Both must be set before the launch: a new temporary home keeps records of earlier runs
        // out, and the file store lets records outlive the first MIDlet.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
        Phone.rms = "file";
        Phone phone = Phone.start();
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        int place = phone.num("position");
        phone.key('5');
        phone.choose(5, 2, true);
        phone.command("OK");
        phone.menu("Exit");
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());

        Phone again = Phone.start();
        assertNotSame(phone.midlet, again.midlet);
        assertEquals(place, again.num("position"));
        assertEquals(2, again.num("colorIndex"));
        assertEquals(0xF4ECD8, again.pixel(100, 150));
    }
}
