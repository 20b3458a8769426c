import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The packed MIDlet started in MicroEmulator in this JVM, as a user works it: keys, taps, menu
 * rows and form commands, with what it shows and what it prints.
 */
public class Phone {

    /** Device key codes of the game actions. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** Record store kind of the next launch: memory, or file (kept under user.home). */
    static String rms = "memory";

    /** Everything printed since the start. */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** The running MIDlet. */
    MIDlet midlet;

    /** Launches the MIDlet from jar (the packed one if null) on a MIDP profile, with the Nokia API. */
    static Phone launch(String profile, boolean nokia, File jar) throws Exception {
        Phone phone = new Phone();
        PrintStream out = System.out;
        System.setOut(new PrintStream(new Tee(out, phone.printed), true));
        String path = (jar != null ? jar : new File("target/tbook.jar")).getPath();
        if (nokia) {
            path += File.pathSeparator + "target/tbook-nokia.jar";
        }
        MIDletSystemProperties.setProperty("microedition.profiles", profile);
        Headless.main(new String[] {"--rms", rms, "--appclasspath", path, "TBookMIDlet"});
        phone.midlet = MIDletBridge.getCurrentMIDlet();
        return phone;
    }

    /** A copy of the packed jar with the entry replaced by data, or left out if data is null. */
    static File jarWith(String entry, byte[] data) throws Exception {
        File copy = File.createTempFile("tbook", ".jar");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream("target/tbook.jar"));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                byte[] bytes = in.readAllBytes();
                if (e.getName().equals(entry)) {
                    if (data == null) {
                        continue;
                    }
                    bytes = data;
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(bytes);
            }
        }
        return copy;
    }

    /** The bytes of the entry in the packed jar. */
    static byte[] entry(String name) throws Exception {
        try (ZipFile jar = new ZipFile("target/tbook.jar")) {
            return jar.getInputStream(jar.getEntry(name)).readAllBytes();
        }
    }

    /** Index of the bytes in data, -1 if they are not there. */
    static int indexOf(byte[] data, byte[] bytes) {
        for (int i = 0; i + bytes.length <= data.length; i++) {
            if (java.util.Arrays.equals(data, i, i + bytes.length, bytes, 0, bytes.length)) {
                return i;
            }
        }
        return -1;
    }

    /** Launches the MIDlet and waits for its first page. */
    static Phone start(String profile, boolean nokia, File jar) throws Exception {
        Phone phone = launch(profile, nokia, jar);
        phone.waitUntil("reading", () -> phone.num("state") == 3 && phone.num("screenReady") == 1 && phone.idle());
        return phone;
    }

    /** Starts the packed MIDlet on MIDP 2 with the Nokia API and waits for its first page. */
    static Phone start() throws Exception {
        return start("MIDP-2.0", true, null);
    }

    /** True when the worker has no event waiting or in hand. */
    boolean idle() {
        return num("nextEvent") == 0 && num("curEvent") == 0;
    }

    /** Waits up to 10 s for the condition to hold twice in a row. */
    void waitUntil(String what, java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        int calm = 0;
        while (calm < 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(150);
            calm = condition.getAsBoolean() ? calm + 1 : 0;
        }
    }

    /** Waits for the worker to finish what it was given. */
    void settle() throws Exception {
        Thread.sleep(250);
        waitUntil("the worker", this::idle);
    }

    /** The emulator's display access. */
    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses a key on the canvas and waits for the result. */
    void key(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        settle();
    }

    /** Taps the screen and waits for the result. */
    void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        settle();
    }

    /** What the display shows now. */
    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The title of what the display shows. */
    String title() {
        return current().getTitle();
    }

    /** The text of every item of the shown form, labels and values. */
    String formText() {
        StringBuilder s = new StringBuilder();
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            s.append(item.getLabel()).append(' ');
            if (item instanceof StringItem) {
                s.append(((StringItem) item).getText()).append('\n');
            }
        }
        return s.toString();
    }

    /** Item n of the shown form. */
    Item item(int n) {
        return ((Form) current()).get(n);
    }

    /** Selects or clears row index of choice item n of the shown form. */
    void choose(int n, int index, boolean selected) {
        ((ChoiceGroup) item(n)).setSelectedIndex(index, selected);
    }

    /** Types the text into text field item n of the shown form. */
    void type(int n, String text) {
        ((TextField) item(n)).setString(text);
    }

    /** Opens the menu with the * key and picks the row with the label. */
    void menu(String row) throws Exception {
        key('*');
        List list = (List) current();
        Thread.sleep(450);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
                command("Select");
                return;
            }
        }
        throw new AssertionError("no menu row " + row);
    }

    /** Gives the shown screen's command with the label, as its soft key does. */
    void command(String label) throws Exception {
        Displayable d = current();
        for (String name : new String[] {"goCommand", "backCommand", "openCommand", "selectCommand",
                "closeCommand", "webCommand", "exitCommand", "menuCommand"}) {
            Command c = (Command) get(name);
            if (c != null && c.getLabel().equals(label)) {
                display().commandAction(c, d);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** The text that the emulator printed since the start. */
    String printed() {
        return printed.toString();
    }

    /** The whole screen, as 0xRRGGBB values a row after another. */
    int[] screen() {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice()
                .getDeviceDisplay().getDisplayImage()).getImage();
        int[] rgb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** One pixel of the screen, as 0xRRGGBB. */
    int pixel(int x, int y) {
        return screen()[y * 176 + x];
    }

    /** Count of pixels of the colour in the rectangle of the screen. */
    int count(int color, int x0, int y0, int w, int h) {
        int[] screen = screen();
        int n = 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                n += screen[y * 176 + x] == color ? 1 : 0;
            }
        }
        return n;
    }

    /** A field of the MIDlet. */
    Object get(String name) {
        try {
            Field f = midlet.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(midlet);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A number field of the MIDlet. */
    int num(String name) {
        Object v = get(name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** Sets a field of the MIDlet. */
    void set(String name, Object value) throws Exception {
        Field f = midlet.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(midlet, value);
    }

    /** The setting saved in record n of the record store, -1 if none. */
    int saved(int n) throws Exception {
        return (Integer) call("loadInt", new Class<?>[] {int.class, int.class}, n, -1);
    }

    /** Calls a method of the MIDlet. */
    Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = midlet.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(midlet, args);
    }

    /** The book's character at pos, as the MIDlet reads it. */
    char charAt(int pos) throws Exception {
        return (Character) call("charAt", new Class<?>[] {int.class}, pos);
    }

    /** Writes to two streams. */
    static class Tee extends java.io.OutputStream {
        final java.io.OutputStream a, b;

        Tee(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }
    }
}
