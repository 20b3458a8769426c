import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

///////////////////////////////////////////////////////////////////////////////
/**
 * <p>
 * Use TFont to display different fonts
 * </p>
 * <p>
 * 1. set delault font
 * 2. set screen rotation state
 * 3. change font size
 * 4. inquire font height and (individual char) width
 * 5. draw char, and return drawn char width
 * </p>
 */

public class TFont {

    private Font font;

    private int fontIndex;

    /**
     * face, style and size of each predetermined font
     */
    private int[] fontParams = new int[] { 
	Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, // default 0
	Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL, // 1
	Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, // 2
	Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM, // 3
	Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE, // 4
	Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE, // 5
	Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, // 6
	Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL, // 7
	Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, // 8
	Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM, // 9
	Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE, // 10
	Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE, // 11
    };
    
    protected boolean screenRotateEn;

    /**
     ***************************************************************************
     *
     * @param index
     ***************************************************************************
     */
    public TFont(int index) {
	// See applyFont for the allowed index range.
	applyFont(index);
    }
    
    /**
     ***************************************************************************
     * use default font (index 0)
     ***************************************************************************
     */
    public TFont() {
	applyFont(0);
    }
    
    /**
     ***************************************************************************
     * by index (predetermined fonts)
     ***************************************************************************
     */
    private void applyFont(int index) {
	fontIndex=index;
	// Each font uses three entries (face, style, size) in the table. The index must be 0 to 11, or
	// the lookup throws.
	index*=3;
	font = Font.getFont(fontParams[index], fontParams[index + 1],
		fontParams[index + 2]);
    }

    /**
     ***************************************************************************
     *
     * @param g
     *            Graphics
     * @param x
     *            int
     * @param y
     *            int
     * @param ch
     *            char
     * @return int
     ***************************************************************************
     */
    public int drawChar(Graphics g, int x, int y, char ch) {
	// Control characters below space draw nothing and take no width.
	if (ch < ' ')
	    return 0;
	// The font is set on every call because the Graphics may be shared with other drawing.
	g.setFont(font);
	g.drawChar(ch, x, y,
		Graphics.TOP | Graphics.LEFT);
	// The returned width lets the caller move x forward to the next character.
	return font.charWidth(ch);
    }

    /**
     ***************************************************************************
     * 
     * @return int
     ***************************************************************************
     */
    public int getCharHeight() {
	// This is the line height used for text lines, including the image line counts in TImage.
	return font.getHeight();
    }

    /**
     ***************************************************************************
     * for char given TFont size
     * 
     * @param ch
     *            char
     * @return int
     ***************************************************************************
     */
    public int getCharWidth(char ch) {
	return font.charWidth(ch);
    }

    /**
     ***************************************************************************
     * 
     * @param screenRotateEn
     *            boolean
     ***************************************************************************
     */
    public void setScreenRotate(boolean screenRotateEn) {
	// Only stored here; nothing in this class reads it.
	this.screenRotateEn = screenRotateEn;
    }
}
