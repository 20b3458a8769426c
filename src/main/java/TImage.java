import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

///////////////////////////////////////////////////////////////////////////////
/**
 * <p>Use this class to display images</p>
 * <p>
 * 1. preset screen/image rotation states<br>
 * 2. load image if needed<br>
 * 3. show it within a text frame, a full screen or screen on screen<br>
 * 4. use arrows to scroll the image inside the screen<br>
 * </p>
 */


public class TImage {
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    private static final int OFFSET_NONE = 0;
    private static final int OFFSET_STEP = 8;
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    /**
     * rotated image/text/etc state
     */
    private boolean rotated;
    private int margin;
    /**
     * loaded shown image reference
     */
    private Image image;
    /**
     * last loaded image reference data
     */
    private TLinkItem currentItem;
    /**
     * image may be drawn rotated
     */
    private boolean rotatable;
    private boolean needsCentering;
    private boolean reverse;
    private int imageX;
    private int imageY;
    private int screenHeight;
    private int screenWidth;
    private Graphics graphics;
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    /**
     * default position, no default file to load
     */
    public TImage(boolean rotatable, int margin) {
	this.rotatable = rotatable;
	this.margin = margin;
    }
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    /**
     * image frame with a plus-mark box
     */
    private void drawCloseBox(int x, int y, int w, int h,
	    int charHeight) {
	// image frame
	graphics.setColor(0);
	if (!rotated) {
	    // text rendered image
	    graphics.drawRect(x, y, w, h);
	    // The plus box is 10 pixels wide, so it is only drawn on frames wider than that.
	    if (w > 10) {
		x = x + w - 9;
		graphics.fillRect(x, y, 10, 10);
		graphics.setColor(0xffffff);
		graphics.fillRect(x + 4, y + 2, 2, 6);
		graphics.fillRect(x + 2, y + 4, 6, 2);
	    }
	} else {
	    // When rotated, x is the right edge of the picture, so the frame extends to the left of
	    // it.
	    graphics.drawRect(x - w, y, w, h);
	    if (w > 10) {
		x = x - 9;
		y = y + h - 9;
		graphics.fillRect(x, y, 10, 10);
		graphics.setColor(0xffffff);
		graphics.fillRect(x + 4, y + 2, 2, 6);
		graphics.fillRect(x + 2, y + 4, 6, 2);
	    }
	}
    }
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    /**
     * moves frame of rendered image to scroll it
     * @param keyCode
     * @param action
     * @return
     */
    public boolean keyPressed(int keyCode, int action) {
	if (image != null) {
	    // picture range limits
	    int pW, pH;
	    // A rotated image is drawn with ROT90, so its width and height swap on screen.
	    if (rotated && rotatable) {
		pW = image.getHeight();
		pH = image.getWidth();
	    } else {
		pW = image.getWidth();
		pH = image.getHeight();
	    }
	    boolean imageEvent = false;
	    switch (action) {
	    case Canvas.UP:
		imageEvent = true;
		// The image moves only while part of it lies past that edge. A step of 8 can carry it past
		// zero, for example from -3 to 5.
		if (imageY < 0) {
		    imageY+=OFFSET_STEP;
		}
		break;
	    case Canvas.LEFT:
		imageEvent = true;
		if (imageX < 0) {
		    imageX+=OFFSET_STEP;
		}
		break;
	    case Canvas.RIGHT:
		imageEvent = true;
		if (imageX + pW > screenWidth) {
		    imageX-=OFFSET_STEP;
		}
		break;
	    case Canvas.DOWN:
		imageEvent = true;
		if (imageY + pH > screenHeight) {
		    imageY-=OFFSET_STEP;
		}
		break;
	    default:
		break;
	    }
	    // This returns true for any arrow key, even when the image is already at its limit, so the
	    // caller can treat the key as used.
	    return imageEvent;
	} else {
	    return false;
	}
    }
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    /**
     * always trie to load refened image reusing it if already loaded
     * @param item
     * @return true on success or false otherwise
     */
    private boolean loadImage(TLinkItem item) {
	// exit immediatly if loaded one is ok
	if (currentItem == item) {
	    return true;
	}
	try {
	    // The path is made absolute, so the name is looked up from the root of the jar.
	    image = Image.createImage("/" + item.data);
	    if (image == null) {
		needsCentering=true;
		return false;
	    } else {
		currentItem = item;
		// Each new load resets the position, so the next full-screen draw centres the image.
		needsCentering=true;
		return true;
	    }
	} catch (Exception ex) {
	    // On an exception the earlier image and item are kept.
	    return false;
	}
    }
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    /**
     * used to pass different options in
     * @param g
     * @param w
     * @param h
     * @param reverse
     * @param rotated
     */
    public void setScreen(Graphics g, int w, int h, boolean reverse,
	    boolean rotated) {
	// The graphics and sizes set here are used by showImageInText and keyPressed, so this must be
	// called first.
	this.graphics = g;
	this.screenWidth = w;
	this.screenHeight = h;
	this.reverse = reverse;
	this.rotated = rotated;
    }
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    /**
     * render the image full screen with a small map of the visible part
     */
    public void showFullImage(Graphics g, TLinkItem item) {
	// The clip size replaces any size given to setScreen.
	screenWidth = g.getClipWidth();
	screenHeight = g.getClipHeight();
	// If loading fails nothing is drawn, and the screen is left as it was.
	if (loadImage(item)) {
	    g.setColor(0xffffff);
	    g.fillRect(0, 0, screenWidth, screenHeight);
	    if (needsCentering) {
		if (rotated && rotatable) {
		    // rotated screen
		    imageX = (screenWidth - image.getHeight()) >> 1;
		    imageY = (screenHeight - image.getWidth()) >> 1;
		} else {
		    // native screen
		    imageX = (screenWidth - image.getWidth()) >> 1;
		    imageY = (screenHeight - image
			    .getHeight()) >> 1;
		}
		needsCentering = false;
	    }
	    if (rotated && rotatable) {
		g.drawRegion(image, 0, 0, image.getWidth(),
			image.getHeight(), Sprite.TRANS_ROT90,
			imageX, imageY, Graphics.TOP
				| Graphics.LEFT);
	    } else {
		g.drawImage(image, imageX, imageY,
			Graphics.TOP | Graphics.LEFT);
	    }
	    // mapping
	    if (rotated && rotatable) {
		// rotated
		int scrW = screenWidth >> 4;
		int scrH = screenHeight >> 4;
		int imgW = image.getHeight() >> 4;
		int imgH = image.getWidth() >> 4;
		// A right shift rounds negatives down: -80 >> 4 is -5, which moves the frame 5 pixels
		// right.
		int offX = imageX >> 4;
		int offY = imageY >> 4;
		// mapped image
		g.setColor(0x00ff00);
		g.fillRect(2, screenHeight - imgH - 4, imgW, imgH);
		// frame within mapped image
		g.setColor(0);
		g.drawRect(2 - offX, screenHeight - imgH - 4 - offY,
			scrW, scrH);
	    } else {
		int scrW = screenWidth >> 4;
		int scrH = screenHeight >> 4;
		int imgW = image.getWidth() >> 4;
		int imgH = image.getHeight() >> 4;
		int offX = imageX >> 4;
		int offY = imageY >> 4;
		g.setColor(0x00ff00);
		g.fillRect(2, screenHeight - imgH - 4, imgW, imgH);
		// frame within mapped image
		g.setColor(0);
		g.drawRect(2 - offX, screenHeight - imgH - 4 - offY,
			scrW, scrH);
	    }
	}
    }
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    /**
     * render screen according to text direction
     * @return number of lines that corresponds to height again
     */
    public int showImageInText(int offsetX, int offsetY, int charHeight,
	    TLinkItem item) {
	if (loadImage(item)) {
	    // place the image inside the screen
	    // either reverse or normally
	    // and it will fictitiously advance upper text
	    int lines = 1;
	    if (!rotated) {
		// native size
		int oW = image.getWidth();
		int oH = image.getHeight();
		// cropped copy
		Image sImage = image;
		if (oW + margin >  screenWidth ||
			oH + margin > screenHeight) {
		    int sW = screenWidth - margin;
		    // For example, screen 240, margin 10 and image 460x200 give 230x100, which is then
		    // capped at three lines (45 for charHeight 15).
		    int sH = (sW * oH) / oW;
		    if (sH > charHeight * 3) {
			// max 3 lines
			sH = charHeight * 3;
		    }
		    sImage = Image.createImage(sW, sH);
		    // This draws at native size into the smaller image, so only the top-left part is kept
		    // and nothing is scaled.
		    sImage.getGraphics()
		    .drawImage(image,// source image
			    0,// target x
			    0,// target y
			    Graphics.TOP | Graphics.LEFT);
		    // new image dimensions
		    oW = sW;
		    oH = sH;
		}
		// center unless the image is wider than the screen
		int startX = (oW <= screenWidth ? (screenWidth - oW) >> 1 : 0);
		// This rounds up, so a partly filled line counts. For example, oH 40 with charHeight 15
		// gives 3 lines.
		lines = oH / charHeight;
		if ((oH % charHeight) > 0) {
		    // sorry another line to fully show
		    lines++;
		}
		// half of the spare space in the occupied lines
		int graceOff = (lines * charHeight - oH) >> 1;
		if (reverse) {
		    offsetY += (offsetY + oH < screenHeight ? graceOff : 0);
		} else {
		    // This moves the top up so the image bottom meets the bottom of the current line,
		    // letting the image take the lines above.
		    offsetY = (offsetY - oH > charHeight ? offsetY - oH
			    + charHeight - graceOff : offsetY - oH
			    + charHeight);
		}
		// copy
		graphics.drawImage(sImage, startX, offsetY,
			Graphics.TOP | Graphics.LEFT);
		// make a preliminary hit space relative to screen
		item.x = startX + 3;
		item.y = offsetY + 3;
		// has been cropped
		if (image != sImage) {
		    drawCloseBox(startX, offsetY, oW, oH,
			    charHeight);
		}
	    } else if (rotatable) {
		// native size
		int oW = image.getWidth();
		int oH = image.getHeight();
		// cropped copy
		Image sImage = image;
		// With ROT90 the image width runs along the screen height, so the limits are swapped.
		if (oW + margin > screenHeight ||
			oH + margin > screenWidth) {
		    int sH = screenHeight - margin;
		    int sW = (sH * oH) / oW;
		    if (sW > charHeight * 3) {
			// max 3 lines
			sW = charHeight * 3;
		    }
		    sImage = Image.createImage(sH, sW);
		    sImage.getGraphics()
		    .drawImage(image,// source image
			    0,// target x
			    0,// target y
			    Graphics.TOP | Graphics.LEFT);
		    // new image dimensions
		    oW = sH;
		    oH = sW;
		}
		// center unless the image is longer than the screen height
		int startY = (oW <= screenHeight ? (screenHeight - oW) >> 1 : 0);
		lines = oH / charHeight;
		if ((oH % charHeight) > 0) {
		    // sorry another line to fully show
		    lines++;
		}
		// half of the spare space in the occupied lines
		int graceOff = (lines * charHeight - oH) >> 1;
		if (reverse) {
		    offsetX = offsetX - oH > charHeight ? offsetX
			    - graceOff : offsetX;
		} else {
		    offsetX = offsetX + oH < screenWidth ? offsetX
			    + oH - charHeight + graceOff : offsetX
			    + oH - charHeight;
		}
		// copy
		graphics.drawRegion(sImage, 0, 0,
			sImage.getWidth(),
			sImage.getHeight(),
			Sprite.TRANS_ROT90, offsetX,
			startY, Graphics.TOP
				| Graphics.RIGHT);
		// make a preliminary hit space relative to screen
		item.x = offsetX - 3;
		item.y = startY + 3;
		// has been cropped
		if (image != sImage) {
		    // Width and height are passed swapped because the box frames the rotated picture.
		    drawCloseBox(offsetX, startY, oH, oW,
			    charHeight);
		}
	    } else {
		// native size
		int oW = image.getWidth();
		int oH = image.getHeight();
		// cropped copy
		Image sImage = image;
		if (oH + margin > screenHeight ||
			oW + margin > screenWidth) {
		    int sH = screenHeight - margin;
		    // This branch keeps the image upright and scales width against height. The line count
		    // then comes from the width.
		    int sW = (sH * oW) / oH;
		    if (sW > charHeight * 3) {
			// max 3 lines
			sW = charHeight * 3;
		    }
		    sImage = Image.createImage(sW, sH);
		    sImage.getGraphics()
		    .drawImage(image,// source image
			    0, // target x
			    0,// target y
			    Graphics.TOP | Graphics.LEFT);
		    // new image dimensions
		    oW = sW;
		    oH = sH;
		}
		// center unless the image is taller than the screen
		int startY = (oH <= screenHeight ? (screenHeight - oH) >> 1 : 0);
		lines = oW / charHeight;
		if ((oW % charHeight) > 0) {
		    // sorry another line to fully show
		    lines++;
		}
		// half of the spare space in the occupied lines
		int graceOff = (lines * charHeight - oW) >> 1;
		if (reverse) {
		    offsetX = offsetX - oW > charHeight ? offsetX
			    - graceOff : offsetX;
		} else {
		    offsetX = offsetX + oW < screenWidth ? offsetX
			    + oW - charHeight + graceOff : offsetX
			    + oW - charHeight;
		}
		// copy
		graphics.drawImage(sImage, offsetX, startY,
			Graphics.TOP | Graphics.RIGHT);
		// make a preliminary hit space relative to screen
		item.x = offsetX - 3;
		item.y = startY + 3;
		// has been cropped
		if (image != sImage) {
		    drawCloseBox(offsetX, startY, oW, oH,
			    charHeight);
		}
	    }
	    return lines;
	} else {
	    return 0;
	}
    }
}
