import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The fatal error form, and its Exit. */
public class FatalErrorTest {

    @Test
    public void workerFailureShowsTheErrorFormWhoseExitEndsTheMidlet() throws Exception {
        // The book names a loadable font that the jar does not hold.
        Phone phone = Phone.launch("MIDP-2.0", true, Phone.jarWith("font0.dat", null));
        phone.waitUntil("the error form", () -> "Error".equals(phone.title()));
        assertTrue(phone.formText().contains("run 7,2"));
        // The worker has stopped, so the command is given without waiting for it.
        phone.display().commandAction((Command) phone.get("exitCommand"), phone.current());
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
