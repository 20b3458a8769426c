import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Stand-in for the book maker, the tool that packs a book into the reader's jar and can't be had:
 * makes cfg.dat, the book chunks, the loadable fonts and blank placeholder images from a book's
 * readable sources, book.txt and book.properties.
 *
 * <p>Usage: {@code java BookMaker BOOK_DIR OUT_DIR}. In book.txt, {@code [[tag data|shown text]]}
 * is a link (tags h web, i image, s SMS "number text", p phone, l jump to {@code #anchor}),
 * {@code [[Iname.png]]} a picture in the text and {@code [[#anchor]]} a place to jump to.
 */
public class BookMaker {

    /** Characters in one book chunk. */
    private static final int CHUNK = 4096;

    /** Makes the book data. */
    public static void main(String[] args) throws IOException {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new java.io.FileInputStream(new File(in, "book.properties")),
                StandardCharsets.UTF_8)) {
            p.load(r);
        }
        String source = new String(Files.readAllBytes(new File(in, "book.txt").toPath()),
                StandardCharsets.UTF_8).replace("\r", "");
        int linkCharMin = Integer.decode(p.getProperty("linkCharMin"));
        List<String> links = new ArrayList<>();
        Map<String, Integer> anchors = new HashMap<>();
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (int open; (open = source.indexOf("[[", from)) >= 0; from = source.indexOf("]]", open) + 2) {
            text.append(source, from, open);
            String body = source.substring(open + 2, source.indexOf("]]", open));
            if (body.startsWith("#")) {
                anchors.put(body.substring(1), text.length());
                continue;
            }
            int bar = body.indexOf('|');
            char marker = (char) (linkCharMin + links.size());
            links.add(bar < 0 ? body : body.substring(0, bar));
            text.append(marker);
            for (char c : (bar < 0 ? "" : body.substring(bar + 1)).toCharArray()) {
                text.append(c).append(marker);
            }
        }
        text.append(source.substring(from));
        for (int i = 0; i < links.size(); i++) {
            if (links.get(i).startsWith("l#")) {
                links.set(i, "l" + anchors.get(links.get(i).substring(2)));
            }
        }

        // Book chunks, stored with key 0.
        for (int n = 0; n * CHUNK < text.length(); n++) {
            try (DataOutputStream d = open(out, "book" + n + ".dat")) {
                d.writeChars(text.substring(n * CHUNK, Math.min(text.length(), (n + 1) * CHUNK)));
            }
        }

        // Loadable fonts, with a glyph for every character of the text.
        TreeSet<Character> glyphs = new TreeSet<>();
        for (char c : text.toString().toCharArray()) {
            if (c >= ' ' && (c < linkCharMin || c >= linkCharMin + links.size())) {
                glyphs.add(c);
            }
        }
        int fonts = 0;
        for (String spec; (spec = p.getProperty("font." + fonts)) != null; fonts++) {
            makeFont(out, fonts, spec, glyphs);
        }

        // Blank placeholder images.
        for (String name : p.stringPropertyNames()) {
            if (name.startsWith("image.")) {
                String[] size = p.getProperty(name).split("x");
                BufferedImage image = new BufferedImage(Integer.parseInt(size[0]),
                        Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(0xC0C0C0));
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                ImageIO.write(image, "png", new File(out, name.substring(6)));
            }
        }

        // Configuration, in the order that TBookMIDlet.loadConfig reads it.
        try (DataOutputStream d = open(out, "cfg.dat")) {
            d.writeInt(text.length());
            d.writeInt(number(p, "lineSpacing"));
            d.writeInt(number(p, "charSpacing"));
            d.writeInt(number(p, "wordWrap"));
            d.writeInt(number(p, "rotated"));
            String[] colors = p.getProperty("colors").split(";");
            d.writeInt(colors.length);
            for (String scheme : colors) {
                for (String color : scheme.split(",")) {
                    d.writeInt(Integer.decode(color.trim()));
                }
            }
            d.writeInt(number(p, "textMargin"));
            d.writeInt(number(p, "imageMode"));
            d.writeInt(number(p, "splashDelay"));
            d.writeInt(fonts);
            d.writeInt(number(p, "resumePos"));
            d.writeInt(linkCharMin);
            d.writeInt(linkCharMin + links.size() - 1);
            for (String link : links) {
                writeString(d, link);
            }
            d.writeInt(number(p, "saveKey"));
            String check = p.getProperty("check");
            writeString(d, check);
            d.writeInt(checkValue(check, 0));
            TreeMap<Integer, String> strings = new TreeMap<>();
            for (String name : p.stringPropertyNames()) {
                if (Character.isDigit(name.charAt(0))) {
                    strings.put(Integer.valueOf(name), p.getProperty(name));
                }
            }
            d.writeInt(strings.size());
            for (Map.Entry<Integer, String> e : strings.entrySet()) {
                d.writeInt(e.getKey());
                writeString(d, e.getValue());
            }
        }
    }

    /** Returns the check value of the check string for the key, as TBookMIDlet.checkKey folds it. */
    static int checkValue(String check, int key) {
        int m = 0;
        for (int i = 0; i < 16; i++) {
            m = (m << 1) ^ ((check.charAt(i) ^ key ^ i) & 65535);
        }
        return m;
    }

    /** Writes font N: fontN.png, a strip of glyphs in its alpha, and fontN.dat, its table. */
    private static void makeFont(File out, int n, String spec, TreeSet<Character> glyphs)
            throws IOException {
        String[] parts = spec.split(",");
        Font font = new Font(parts[0].trim(), Font.PLAIN, Integer.parseInt(parts[1].trim()));
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = probe.getFontMetrics(font);
        int width = 0;
        for (char c : glyphs) {
            width += metrics.charWidth(c);
        }
        int height = metrics.getHeight();
        BufferedImage strip = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(Color.BLACK);
        try (DataOutputStream d = open(out, "font" + n + ".dat")) {
            d.writeInt(height);
            d.writeInt(glyphs.size());
            int x = 0;
            for (char c : glyphs) {
                g.drawString(String.valueOf(c), x, metrics.getAscent());
                d.writeChar(c);
                d.writeInt(metrics.charWidth(c));
                x += metrics.charWidth(c);
            }
        }
        ImageIO.write(strip, "png", new File(out, "font" + n + ".png"));
    }

    /** Reads a number setting. */
    private static int number(Properties p, String name) {
        return Integer.decode(p.getProperty(name).trim());
    }

    /** Opens a data file in the output folder. */
    private static DataOutputStream open(File out, String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(out, name)));
    }

    /** Writes a string as the MIDlet reads it: an int length, then 16-bit chars. */
    private static void writeString(DataOutputStream d, String s) throws IOException {
        d.writeInt(s.length());
        d.writeChars(s);
    }
}
