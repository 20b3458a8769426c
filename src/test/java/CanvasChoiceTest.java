import static org.junit.Assert.*;

import org.junit.Test;

/** Light without Nokia device control: the generic canvas, and no light. */
public class CanvasChoiceTest {

    @Test
    public void withoutTheNokiaApiTheGenericCanvasShowsLightNotSupported() throws Exception {
        Phone phone = Phone.start("MIDP-2.0", false, null);
        assertEquals("TBookCanvas", phone.get("canvas").getClass().getName());
        phone.key('6');
        assertEquals("Light", phone.title());
        assertTrue(phone.formText().contains("not supported"));
    }
}
