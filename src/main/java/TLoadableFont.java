import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

///////////////////////////////////////////////////////////////////////////////
/**
 * <p>
 * A font loaded from the jar: /fontN.png holds the glyphs side by side in its alpha channel, and
 * /fontN.dat their table (height, count, then each char and its width, in strip order).
 * </p>
 * <p>
 * Glyphs take the colour set on the Graphics and are drawn turned a quarter when the screen is
 * rotated.
 * </p>
 */

public class TLoadableFont extends TFont {

    /** Height of every glyph. */
    private int height;

    /** Characters of the glyphs, ascending. */
    private char[] chars;

    /** Left edge of each glyph in the strip. */
    private int[] offsets;

    /** Width of each glyph. */
    private int[] widths;

    /** Alpha mask of the strip, one ARGB value per pixel. */
    private int[] mask;

    /** Width of the strip. */
    private int stripWidth;

    /** Strip images by colour. */
    private Hashtable images = new Hashtable();

    /**
     ***************************************************************************
     * loads font number index from the jar
     *
     * @param index
     ***************************************************************************
     */
    public TLoadableFont(int index) {
	try {
	    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/font" + index + ".dat"));
	    height = dis.readInt();
	    int n = dis.readInt();
	    chars = new char[n];
	    offsets = new int[n];
	    widths = new int[n];
	    for (int i = 0; i < n; i++) {
		chars[i] = dis.readChar();
		widths[i] = dis.readInt();
		if (i > 0) {
		    offsets[i] = offsets[i - 1] + widths[i - 1];
		}
	    }
	    dis.close();
	    Image strip = Image.createImage("/font" + index + ".png");
	    stripWidth = strip.getWidth();
	    mask = new int[stripWidth * height];
	    strip.getRGB(mask, 0, stripWidth, 0, 0, stripWidth, height);
	} catch (IOException e) {
	    throw new IllegalArgumentException("font " + index + ": " + e);
	}
    }

    /**
     ***************************************************************************
     * index of the glyph for ch, or -1
     ***************************************************************************
     */
    private int glyphIndex(char ch) {
	int low = 0;
	int high = chars.length - 1;
	while (low <= high) {
	    int mid = (low + high) >> 1;
	    if (chars[mid] < ch) {
		low = mid + 1;
	    } else if (chars[mid] > ch) {
		high = mid - 1;
	    } else {
		return mid;
	    }
	}
	return -1;
    }

    /**
     ***************************************************************************
     * the strip in the colour, made once per colour
     ***************************************************************************
     */
    private Image stripImage(int color) {
	Integer key = new Integer(color);
	Image image = (Image) images.get(key);
	if (image == null) {
	    int[] rgb = new int[mask.length];
	    for (int i = 0; i < rgb.length; i++) {
		rgb[i] = (mask[i] & 0xff000000) | (color & 0xffffff);
	    }
	    image = Image.createRGBImage(rgb, stripWidth, height, true);
	    images.put(key, image);
	}
	return image;
    }

    /**
     ***************************************************************************
     * draws the glyph at x, y, or turned a quarter with its line's right edge at x
     *
     * @return int width of the glyph
     ***************************************************************************
     */
    public int drawChar(Graphics g, int x, int y, char ch) {
	int i = glyphIndex(ch);
	if (ch < ' ' || i < 0 || widths[i] <= 0) {
	    return 0;
	}
	if (screenRotateEn) {
	    g.drawRegion(stripImage(g.getColor()), offsets[i], 0, widths[i], height,
		    Sprite.TRANS_ROT90, x, y, Graphics.TOP | Graphics.RIGHT);
	} else {
	    g.drawRegion(stripImage(g.getColor()), offsets[i], 0, widths[i], height,
		    Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
	return widths[i];
    }

    /**
     ***************************************************************************
     * @return int
     ***************************************************************************
     */
    public int getCharHeight() {
	return height;
    }

    /**
     ***************************************************************************
     * @return int width of the glyph, 0 when the font has none
     ***************************************************************************
     */
    public int getCharWidth(char ch) {
	int i = glyphIndex(ch);
	if (i < 0) {
	    return 0;
	}
	return widths[i];
    }
}
