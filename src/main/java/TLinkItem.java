///////////////////////////////////////////////////////////////////////////////
/**
 * <p>Active items state is stored in this class</p>
 * <p>
 * 1. make individual field selectable, otherwise it will be a highlightable text.<br>
 * 2. keep its current screen position and state<br>
 * </p>
 */

public class TLinkItem {
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Link type identifier
	 */
	public static final int PHONE = 3;
	public static final int SMS = 4;
	public static final int URL = 2;
	public static final int TABLEOFCONTENT = 6;
	public static final int IMAGE = 1;
	public static final int UNKNOWN = 0;
	public static final int IMAGE_OBJECT = 10;
	public static final int LABEL = 5;// label
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Item type identifier
	 */
	public int type;
	public String data;
	/**
	 * position on the screen
	 */
	public int x;
	public int y;
	private int state;

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	/**
	 * create an active item in area
	 */
	public TLinkItem(String data) {
		// The first character is a type tag and the rest is stored as data. For example,
		// "ipic.png" gives type IMAGE and data "pic.png". A null or empty string throws here.
		this.data = data.substring(1, data.length());
		// A tag not listed below leaves the type at UNKNOWN (0).
		type = UNKNOWN;
		// This reads the constructor parameter, which hides the field, so the tag character is
		// still present here.
		switch (data.charAt(0)) {
		case 'h':// html link
			type = URL;
			break;
		case 'i':// image link (image is stored in the jar package)
			type = IMAGE;
			break;
		case 's':// sms link
			type = SMS;
			break;
		case 'p':// phone link
			type = PHONE;
			break;
		case 'T':// table of content link
			type = TABLEOFCONTENT;
			break;
		case 'I':// image object link
			type = IMAGE_OBJECT;
			break;
		case 'l':// label
			type = LABEL;
			break;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	public String toString() {
		// Debug text such as "link 1: x=5,y=20; pic.png".
		return "link "+type+": x="+x+",y="+y+"; "+data;
	}
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	public void update(int x, int y, int state) {
		// Position and state are only changed here or by direct field writes. TImage sets x and y
		// itself when it draws an image.
		this.x = x;
		this.y = y;
		this.state = state;
	}
}
