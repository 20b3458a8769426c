/*
 * Wraps the emulator's device in a proxy that records each vibrate length, then fires the SMS link
 * twice: with a valid number it prints the message and vibrates 1000, and with data lacking a
 * number it prints nothing and vibrates 500.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The SMS link: sent by TSms, then update vibrates and redraws. */
public class SmsLinkTest {

    @Test
    public void sendsTheTextToTheNumberAndFailsWithoutANumber() throws Exception {
        Phone phone = Phone.start();
        List<Object> vibrations = new CopyOnWriteArrayList<>();
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (p, m, args) -> {
                    if (m.getName().equals("vibrate")) {
                        vibrations.add(args[0]);
                    }
                    // Every call, vibrate included, still reaches the real device.
                    return m.invoke(device, args);
                }));
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        Object link = ((Object[]) phone.get("links"))[phone.num("linkIndex")];
        assertEquals(4, link.getClass().getField("type").getInt(link));
        phone.key(Phone.FIRE);
        phone.waitUntil("the result", () -> vibrations.size() == 1);
        assertTrue(phone.printed().contains("SMS to +15550100: Please keep the lamp lit tonight."));
        assertEquals(1000, vibrations.get(0));
        assertEquals(1, phone.num("screenReady"));

        // Data with no number in front makes the send fail, so the shorter 500 vibration reports
        // it.
        link.getClass().getField("data").set(link, "harbour office, please call");
        phone.key(Phone.FIRE);
        phone.waitUntil("the result", () -> vibrations.size() == 2);
        assertEquals(500, vibrations.get(1));
        assertFalse(phone.printed().contains("SMS to harbour"));
        assertEquals(1, phone.num("screenReady"));
    }
}
