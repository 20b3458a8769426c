import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A protected book asks for its key, and a wrong key ends the MIDlet. */
public class ProtectedBookTest {

    @Test
    public void passwordFormInsteadOfThePageAndAWrongKeyEndsTheMidlet() throws Exception {
        byte[] cfg = Phone.entry("cfg.dat");
        // The check value follows the check string; with its sign bit set no key meets it.
        byte[] check = "Lantern Keeper Notes 2026".getBytes(StandardCharsets.UTF_16BE);
        int at = Phone.indexOf(cfg, check) + check.length;
        cfg[at] |= (byte) 0x80;
        Phone phone = Phone.launch("MIDP-2.0", true, Phone.jarWith("cfg.dat", cfg));
        phone.waitUntil("the password form", () -> "Password".equals(phone.title()));
        assertEquals(0, phone.num("screenReady"));
        phone.type(0, "1234");
        phone.command("Close");
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
