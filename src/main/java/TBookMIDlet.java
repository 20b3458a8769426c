/*
 * Runs a paged book reader on a MIDP phone. The book text comes from XOR-encoded resource chunks,
 * and the layout, colours, links and UI strings come from /cfg.dat. User settings persist in a
 * record store. The constructor picks a canvas, starts a worker thread and posts EVENT_INIT. After
 * that, key, pointer and command callbacks only post one pending event, which run() takes and
 * turns into drawing or form changes. drawPage draws pages off-screen into bufferImage, and
 * showPage hands that buffer to paint through wait/notify before pre-drawing the following page.
 * The state field selects what paint draws and which input is accepted.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * MIDlet.
 */

public class TBookMIDlet extends MIDlet implements CommandListener, Runnable {

    /** Worker event: idle tick. */
    private static final int EVENT_TICK = 0;

    /** Worker event: draw page at position. */
    private static final int EVENT_DRAW = 1;

    /** Worker event: show the next page. */
    private static final int EVENT_NEXT = 2;

    /** Worker event: show the previous page. */
    private static final int EVENT_BACK = 3;

    /** Worker event: search text. */
    private static final int EVENT_FIND = 4;

    /** Worker event: show the current page again. */
    private static final int EVENT_SHOW = 5;

    /** Worker event: redraw the page buffer. */
    private static final int EVENT_REFRESH = 6;

    /** Worker event: initialization. */
    private static final int EVENT_INIT = 7;

    /** Worker event: activate the focused link. */
    private static final int EVENT_LINK = 8;

    /** Form with ok and back commands. */
    private static final int FORM_OPTION = 100;

    /** Form with close command. */
    private static final int FORM_CLOSE = 101;

    /**
     * Form type with no branch in showForm, which then adds no commands and only sets the command
     * listener.
     */
    private static final int FORM_OTHER = 102;

    /** Current buffered image. */
    private Image bufferImage;
    
    /** The worker thread. */
    private Thread worker;
    
    /** History of pages (for back key). */
    private int[] history;
    
    /** State of state machine. */
    private int state = 0;
    
    /** Last state painted. */
    private int lastState;
    
    /** Time of the last user input. */
    private long lastInputTime;
    
    /** Time when last autoturn occurred. */
    private long lastAutoTime;
    
    /** Time when last menu was opened. */
    private long listOpenTime;
    
    /** Start position of the next page. */
    private int targetPos;
    
    /** Count of characters on the next page. */
    private int visibleCount;
    
    /** Next command that should be processed. */
    private int nextEvent;
    
    /** Argument for the next command. */
    private int nextArg;
    
    /** Command that is processed now. */
    private int curEvent;
    
    /** Argument to the current command. */
    private int curArg;
    
    /** Index of first visible link. */
    private int firstLinkHit;
    
    /** Index of last visible link. */
    private int lastLinkHit;
    
    /** Index of first visible link on the shown page. */
    private int savedFirstLink;
    
    /** Index of last visible link on the shown page. */
    private int savedLastLink;
    
    /** Link focus/selection on the shown page. */
    private int linkIndex;
    
    /** Link with focus while drawing. */
    private int focusLink;
    
    /** Position of current text (start of the screen). */
    private int position;
    
    /** Start of page that must be returned to. */
    private int resumePos;
    
    /** Count of characters on the current page. */
    private int pageChars;
    
    /** i18n strings. */
    private Hashtable strings;
    
    /** Flag if bufferImage is drawn and ready. */
    private boolean bufferReady;
    
    /** Flag if the reading screen is shown and accepts keys. */
    private boolean screenReady;
    
    /** Splash screen image. */
    private Image splashImage;
    
    /** Logo image. */
    private Image pointImage;
    
    /** Link cursor image (horizontal text). */
    private Image linkPointImage;
    
    /** Link cursor image (rotated text). */
    private Image linkLineImage;
    
    /** The background image. */
    private Image backgroundImage;
    
    /** Panel height in touch mode. */
    private int barHeight;
    
    /** Time when reading started. */
    private long startTime;
    
    /** Total length of current text. */
    private int textLength;
    
    /** Flag if a key was pressed. */
    private boolean keyed;
    
    /** Reference to the current display. */
    private Display display;
    
    /** Array of colors of background. */
    private int[] backColors;
    
    /** Array of colors of text. */
    private int[] textColors;
    
    /** Array of colors of links. */
    private int[] linkColors;
    
    /** Current color. */
    private int colorIndex;
    
    /** Number of colors. */
    private int colorCount;
    
    /** Flag if auto next page on timer. */
    private boolean autoTurn;
    
    /** Auto turn delay. */
    private int idleSeconds;
    
    /** Light mode. */
    private int lightMode;
    
    /** Backlight level. */
    private int lightLevel;
    
    /** Bookmark positions. */
    private int[] bookmarkPositions;
    
    /** Bookmark titles. */
    private String[] bookmarkTitles;
    
    /** Count of launches. */
    private int launchCount;
    
    /** Last used search text. */
    private String searchText;
    
    /** Flag if search starts from the beginning. */
    private boolean fromStart;
    
    /** Flag if search is case sensitive. */
    private boolean caseSensitive;
    
    /** Flag if search was cancelled. */
    private boolean searchCancelled;
    
    /** Flag to use RTL. */
    private boolean rtl;
    
    /** Log of initialization stages and errors. */
    private static String errorLog = "";
    
    /** Base string for the access key check. */
    private String mPoint;
    
    /** Max seen number of chars read in draw. */
    private int maxReadChars;
    
    /** Access check. */
    private int keyCheck;
    
    /** Reading time of previous sessions, in seconds. */
    private int elapsedTime;
    
    /** Reference to canvas initializer. */
    private TBookCanvasInit canvasInit;
    
    /** Drawing area. */
    private Canvas canvas;
    
    /** Rotation flag. */
    private boolean rotated;
    
    /** Time of page drawing with most chars. */
    private int maxDrawTime;
    
    /** Text decoding key. */
    private int cipherKey;
    
    /** Flag if the key is saved. */
    private int saveKey;
    
    /** Width of display. */
    private int clipWidth;
    
    /** Height of display. */
    private int clipHeight;
    
    /** Image mode. */
    private int imageMode;
    
    /** Position of the last pointer press in the text area. */
    private int pointerX;
    
    /** Position of the last pointer press in the text area. */
    private int pointerY;
    
    /** Position of the link nearest to the pointer press. */
    private int touchLinkX;
    
    /** Position of the link nearest to the pointer press. */
    private int touchLinkY;
    
    /** Flag if supports MIDP2. */
    private boolean midp2;
    
    /** Flag if supports touchscreen. */
    private boolean touchScreen;
    
    /** Flag if supports lightcontrol. */
    private boolean deviceControl;
    
    /** Duration of splash screen. */
    private int splashDelay;
    
    /** Number of loadable fonts. */
    private int loadableFontCount;
    
    /** Number of pixels between each text line. */
    private int lineSpacing;
    
    /** Number of pixels between each letter. */
    private int charSpacing;
    
    /** Start of range of special characters. */
    private int linkCharMin;
    
    /** End of range of special characters. */
    private int linkCharMax;
    
    /** Ids of chunks in chunkCache. */
    private int[] chunkIds;
    
    /** Left margin. */
    private int textMargin;
    
    /** Flag to wrap lines at word breaks. */
    private boolean wordWrapFlag;
    
    /** Font number. */
    private int fontBase;
    
    /** Font. */
    private TFont font;
    
    /** Io configuration. */
    private DataInputStream configStream;
    
    /** Image viewer. */
    private TImage imageViewer;
    
    /** Exit command. */
    private Command exitCommand;
    
    /** Back command. */
    private Command backCommand;
    
    /** Web command. */
    private Command webCommand;
    
    /** Close command. */
    private Command closeCommand;
    
    /** Menu command. */
    private Command menuCommand;
    
    /** Select command. */
    private Command selectCommand;
    
    /** Goto go and bookmark go command. */
    private Command openCommand;
    
    /** Ok command. */
    private Command goCommand;
    
    /** Menu list. */
    private List menu;
    
    /** Search progress form. */
    private Form searchForm;
    
    /** Goto form. */
    private Form gotoForm;
    
    private Form spareForm;
    
    /** Information form. */
    private Form infoForm;
    
    /** Search settings form. */
    private Form findForm;
    
    /** Settings form. */
    private Form settingsForm;
    
    /** Bookmarks form. */
    private Form bookmarksForm;
    
    /** Options form. */
    private Form optionsForm;
    
    /** Light form. */
    private Form lightForm;
    
    /** Password form. */
    private Form passwordForm;
    
    private long timeStampA, timeStampB;
    
    /** Choice fields. */
    private ChoiceGroup[] choices;
    
    /** Gauges. */
    private Gauge[] gauges;
    
    /** Input fields. */
    private TextField[] fields;
    
    /** Links. */
    private TLinkItem[] links;
    
    /** Fixed chunk cache. */
    private char[][] chunkCache;
    
    /** Sms sender. */
    private TSms sms;
    
    /** Record store for saving settings. */
    private RecordStore recordStore;
    
    private final int fixedCount = 5;
    
    /** Main midlet initializer. */
    public TBookMIDlet() {
        System.out.println("eReader 5.0.6 by Jane Roe, (c) Acme 2003-2010, www.acme.example");
        
        // Reading configuration.
        loadConfig();
        
        // Loading splash image.
        try {
            // A missing or unreadable image leaves splashImage null. drawSplash then draws only
            // the title and footer on white, without the yellow shadow copies.
            splashImage = Image.createImage("/splash.png");
        } catch (Exception ignore) {
        }
        
        // Detecting MIDP 2 and Nokia device control.
        deviceControl = midp2 = false;
        try {
            // MIDP 2 is assumed when the profiles property contains "2" after its first character.
            // A null property throws, and the catch leaves both flags false.
            midp2 = System.getProperty("microedition.profiles").indexOf("2") > 0;
            // Class.forName throws when the class is absent, so reaching the assignment means the
            // device control API exists on this phone.
            if (Class.forName("com.nokia.mid.ui.DeviceControl") != null) {
                deviceControl = true;
            }
        } catch (Throwable ignore) {
        }
        // stage is passed to logState, so the error log shows how far canvas setup got before a
        // failure.
        int stage = 0;
        
        // Setting screen and canvas class.
        display = Display.getDisplay(this);
        // With device control, the canvas class is loaded by name only, so the generic path below
        // still works on phones that lack those classes.
        if (deviceControl) { // Nokia canvas.
            Class c;
            try {
                if (midp2) {
                    c = Class.forName("TBookN2Canvas");
                } else {
                    c = Class.forName("TBookN1Canvas");
                }
                stage = 1;
                // The instance is used only through the TBookCanvasInit interface. A failure here
                // clears deviceControl, so the generic canvas below is tried next.
                canvasInit = (TBookCanvasInit)c.newInstance();
            } catch (Throwable t) {
                logState(stage, t);
                deviceControl = false;
            }
        }
        if (! deviceControl) { // Generic canvas.
            try {
                stage = 2;
                canvasInit = new TBookCanvas();
            } catch (Throwable t) {
                logState(stage, t);
                // Without a canvas the reader cannot run. The fatal error form carries the log,
                // and the constructor returns before the worker thread is created.
                showFatalError(new String[] {
                    "init display",
                    errorLog,
                });
                return;
            }
        }
        
        // Setting up the canvas.
        stage = 3;
        // setMidlet is called before getCanvas, so the canvas can call back into this object from
        // its first paint.
        canvasInit.setMidlet(this);
        canvas = canvasInit.getCanvas();
        stage = 4;
        
        // Making the drawing canvas visible.
        display.setCurrent(canvas);
        stage = 5;
        // state is still 0 at this point, so this first paint fills the screen black and records
        // the clip size.
        canvas.repaint();
        stage = 6;
        
        // Going to "init" state.
        touchScreen = false;
        if (midp2) {
            // Touch support is queried only under MIDP 2. Otherwise drawPage never reserves the
            // bottom panel and pointer taps are not expected.
            touchScreen = canvasInit.isTouchScreen();
        }
        logState(stage, null);
        // Both timers start at construction, so auto turn and light timeouts count from launch
        // until the first input or page turn.
        lastAutoTime = System.currentTimeMillis();
        lastInputTime = lastAutoTime;
        worker = new Thread(this);
        // The worker starts before EVENT_INIT is posted. run() sleeps 200 ms and waits for the
        // white screen before its first takeEvent, which gives this post time to land in the
        // pending slot.
        worker.start();
        postEvent(EVENT_INIT, 0);
    }

    /** Adds current position to the bookmark list. */
    private void addBookmark(boolean hidden) {
        // Insert the fresh position to the top.
        for (int i = 4; i > 0; i--) {
            // Bookmarks form a five-slot list with the newest first. Shifting every entry down one
            // slot drops the entry that was in slot 4.
            bookmarkPositions[i] = bookmarkPositions[i - 1];
            bookmarkTitles[i] = bookmarkTitles[i - 1];
        }

        // Reading title of this position.
        int startPos = position;
        // The title is read from at least 100 characters before the end. For example, textLength
        // 8000 and position 7950 give startPos 7900, and a text shorter than 100 gives 0.
        if (textLength - startPos < 100) {
            startPos = textLength - 100;
        }
        if (startPos < 0) {
            startPos = 0;
        }
        // The stored position is the adjusted startPos, not position, so near the end of the text
        // the bookmark points slightly before the shown page.
        bookmarkPositions[0] = startPos;
        // Whitespace runs collapse to one space, and leading whitespace is dropped because a space
        // is added only after a visible character. The title stops at 40 characters, and since
        // each step adds at most one, 50 slots always suffice.
        char[] ch = new char[50];
        int n = 0;
        ch[n] = ' ';
        for (int i = 0; i < 100; i++) {
            char c = charAt(startPos + i);
            if (c <= ' ') {
                if (n > 0 && ch[n - 1] != ' ') {
                    ch[n++] = ' ';
                }
            } else {
                ch[n++] = c;
            }
            if (n >= 40) {
                break;
            }
        }
        bookmarkTitles[0] = new String(ch, 0, n);

        // Showing "bookmark added".
        if (! hidden) {
            // A visible bookmark is saved at once and confirmed with a form. destroyApp passes
            // hidden and then calls saveAll itself.
            saveAll();
            infoForm = new Form(text(602));
            infoForm.append(pointImage);
            infoForm.append(new StringItem(text(603), null));
            showForm(infoForm, FORM_CLOSE);
        }
    }

    /** Resets state of links. */
    private void clearLinkState() {
        // savedFirstLink -1 marks the shown page as having no visible link. That disables the FIRE
        // key, the menu item and tap activation until showPage copies a page with links.
        linkIndex = 0;
        focusLink = 0;
        savedFirstLink = -1;
        savedLastLink = -1;
    }

    /** Processes command. */
    public void commandAction(Command c, Displayable d) {
        // Handles all form and menu commands. Handled cases return; the rest fall through to
        // EVENT_SHOW, which shows the current page again.
        lastInputTime = System.currentTimeMillis();
        // exitCommand is created only in showFatalError, so this branch quits from the fatal error
        // form.
        if (c == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
        }
        // menuCommand is added to the canvas only on devices with neither MIDP 2 nor device
        // control, during EVENT_INIT.
        if (c == menuCommand) {
            showMenu();
            return;
        }

        // Processing menu command.
        if (d == menu) {
            // Selections within 400 ms of showMenu are dropped, with listOpenTime set just after
            // the list is shown. This keeps a selection that arrives as the list opens from being
            // acted on.
            if (listOpenTime + 400 > System.currentTimeMillis()) {
                return; // Ignoring selection right after opening.
            }
            int index = menu.getSelectedIndex();
            // When the shown page has a link, showMenu put a link item first. Index 0 then becomes
            // -2, and the other items shift down by one to match the fixed case numbers below.
            if (savedFirstLink >= 0) {
                if (index == 0) {
                    index = -2; // Means 'link'.
                } else {
                    index--;
                }
            }
            // When string 306 is longer than one character, showMenu inserted it before item 8.
            // After the link shift, a selection of 8 means that item (case 12), and later items
            // move back by one. For example, selection 9 becomes 8, Stats.
            if (text(306).length() > 1) { // Web item is inserted at position 8.
				if (index == 8) {
                    index = 12;
                } else if (index > 7) {
                    index--;
                }
            }
            // Back on the menu skips every case and falls through to EVENT_SHOW, which returns to
            // the reading page.
            if (c != backCommand) {
                switch (index) {
                    case -2: { // Link.
                        // If the link does not change the page, control falls out of the switch,
                        // and the page is shown again at the end of this method.
                        if (activateLink())
                            return;
                    }
                    break;
                    case 0: { // Goto.
                        showGoto();
                        return;
                    }
                    case 1: { // Save bookmark.
                        addBookmark(false);
                        return;
                    }
                    case 2: { // Bookmarks.
                        showBookmarks();
                        return;
                    }
                    case 3: { // Search.
                        showFind();
                        return;
                    }
                    case 4: { // Settings.
                        showSettings();
                        return;
                    }
                    case 5: { // Light.
                        showLight();
                        return;
                    }
                    case 6: { // Options.
                        showOptions();
                        return;
                    }
                    case 7: { // Clock.
                        showClock();
                        return;
                    }
                    case 8: { // Stats.
                        showStats();
                        return;
                    }
                    case 9: { // Help.
                        showHelp();
                        return;
                    }
                    case 10: { // About.
                        showAbout();
                        return;
                    }
                    case 11: { // Exit.
                        destroyApp(true);
                        notifyDestroyed();
                        return;
                    }
                    case 12: { // Web.
                        try {
                            // A true result from platformRequest means the MIDlet must exit before
                            // the request is served, so the reader saves and quits. Otherwise it
                            // pauses half a second and returns without posting an event.
                            if (platformRequest(text(307))) {
                                destroyApp(true);
                                notifyDestroyed();
                            } else {
                                sleep(500);
                            }
                        } catch (Exception e) {
                        }
                        return;
                    }
                }
            }
        }

        // Processing settings command.
        if (d == settingsForm && c == goCommand) {
            // Each MULTIPLE group here holds one checkbox, so item 0 is the flag itself.
            rotated = choices[0].isSelected(0);
            wordWrapFlag = choices[1].isSelected(0);
            // Text that is no number keeps the previous spacing.
            try {
                // The spacing fields are TextField.ANY, so text that is not a number throws here
                // and the previous spacing stays.
                lineSpacing = Integer.parseInt(fields[0].getString());
            } catch (Exception ignore) {
            }
            try {
                charSpacing = Integer.parseInt(fields[1].getString());
            } catch (Exception ignore) {
            }

            int fontSel = fontBase;
            // '0' plus a string is concatenation, so an empty field parses as 0 and "7" as 7. A
            // minus sign keeps the previous font.
            try {
                fontBase = Integer.parseInt('0' + fields[2].getString());
            } catch (Exception ignore) {
            }
            colorIndex = choices[4].getSelectedIndex();
            saveAll();

            // The font is rebuilt when its number changed or rotation is on. applyFont then picks
            // a loadable font for rotated text, or turns rotation off when none exists.
            if (fontSel != fontBase || rotated) {
                applyFont();
            }

            // New settings move page breaks, so the first back step is computed by drawing
            // backward instead of using a recorded start that may no longer match.
            history[0] = -1;
            postEvent(EVENT_DRAW, position);

            return;
        }

        // Processing light command.
        else if (d == lightForm && c == goCommand) {
            // The choice index is the light mode itself. Mode 1 keeps the light on, and the timer
            // tick in run() handles the other modes.
            lightMode = choices[0].getSelectedIndex();
            lightLevel = gauges[0].getValue();
            saveAll();
        }

        // Processing goto command.
        if (d == gotoForm && c == openCommand) {
            // The goto choices, in the order showGoto appends them, are: 0 resume position from
            // the config, 1 start of text, 2 end of text, and 3 the percentage typed in the field.
            switch (choices[0].getSelectedIndex()) {
                case 0: {
                    if (resumePos >= 0) {
                        postEvent(EVENT_DRAW, resumePos);
                    } else {
                        postEvent(EVENT_DRAW, 0);
                    }
                    return;
                }
                case 1: {
                    postEvent(EVENT_DRAW, 0);
                    return;
                }
                case 2: {
                    // A target past the end makes run() clamp to textLength - 1 and draw backward,
                    // so the last page ends exactly at the text end.
                    postEvent(EVENT_DRAW, textLength + 1);
                    return;
                }
                case 3: {
                    int val;
                    try {
                        // The percentage maps linearly onto the text. 50 with textLength 8000
                        // gives 4000. 100 or more becomes 101, which lands past the end and shows
                        // the last page, and a bad entry gives 0.
                        val = Integer.parseInt(fields[0].getString());
                        if (val >= 100) {
                            val = 101;
                        }
                    } catch (Exception ignore) {
                        val = 0;
                    }
                    postEvent(EVENT_DRAW, val * textLength / 100);
                    return;
                }
            }
        }

        // Processing open bookmark.
        if (d == bookmarksForm && c == openCommand) {
            // Without a selection getSelectedIndex returns -1, and the command falls through to
            // showing the current page again.
            int index = choices[0].getSelectedIndex();
            if (index >= 0) {
                postEvent(EVENT_DRAW, bookmarkPositions[index]);
                return;
            }
        }

        // Processing options command.
        if (d == optionsForm && c == goCommand) {
            autoTurn = choices[0].isSelected(0);
            int delay;
            try {
                // A value below 1, or text that is not a number, keeps the previous delay, so the
                // auto turn interval stays at one second or more.
                delay = Integer.parseInt(fields[0].getString());
                if (delay < 1) {
                    delay = idleSeconds;
                }
            } catch (Exception ignore) {
                delay = idleSeconds;
            }
            idleSeconds = delay;

            saveAll();
        }

        // Processing search command.
        if (d == findForm && c == goCommand) {
            // Choice item 0 sets fromStart and item 1 sets caseSensitive, in the order showFind
            // appended them.
            searchText = fields[0].getString();
            fromStart = choices[0].isSelected(0);
            caseSensitive = choices[0].isSelected(1);
            searchCancelled = false;

            // Searching in the worker thread.
            if (fromStart) {
                // The scan runs in the worker on EVENT_FIND while the progress form is up.
                // showSearch shows searchForm, which makes showForm skip its EVENT_REFRESH post,
                // so this event stays pending.
                postEvent(EVENT_FIND, 0);
                showSearch(0);
            } else {
                postEvent(EVENT_FIND, position);
                showSearch(position);
            }

            return;
        }

        // Processing abort search.
        if (d == searchForm && c == backCommand) {
            // Setting the flag stops search() at its next character. The worker then retitles the
            // form and swaps Back for Close.
            searchCancelled = true;
            return;
        }

        // Asking password.
        if (d == passwordForm) {
            // A non-numeric entry keeps the key that was used before, which checkKey then tests
            // again.
            try {
                cipherKey = Integer.parseInt(fields[0].getString());
            } catch (Exception ignore) {
            }
            if (checkKey(cipherKey)) {
                // Dropping chunks decoded with the old key.
                chunkIds[0] = -1;
                chunkIds[1] = -1;
                postEvent(EVENT_DRAW, 0);
            } else {
                // A wrong key ends the MIDlet at once, and destroyApp saves nothing while no page
                // has been read.
                destroyApp(true);
                notifyDestroyed();
            }
            return;
        }

        // Processing web query in information form.
        if (d == infoForm  && c == webCommand) {
            try {
                // The target address is config string 907. If platformRequest needs the MIDlet to
                // exit first, the reader saves and quits.
                String nextUrl = text(907);
                boolean disposeMidlet = platformRequest(nextUrl);
                System.err.println(disposeMidlet + ", " + nextUrl);
                if (disposeMidlet) {
                    destroyApp(true);
                    notifyDestroyed();
                    return;
                }
            } catch (Exception ignore) {
            }
        }

        // Getting back to the page.
        postEvent(EVENT_SHOW, 0);
    }

    /** Logs desired state. */
    private void logState(int stage, Throwable t) {
        // Each entry records the stage, both device flags and the canvas, plus the exception when
        // present.
        String s = stage + ":" + midp2 + "," + deviceControl + "," + canvas;
        if (t != null) {
            s += "," + t.getClass().getName() + " " + t.getMessage();
        }
        // Entries are prepended, so the newest comes first in the log that the fatal error form
        // shows.
        errorLog = s + ";" + errorLog;
        System.err.println(errorLog);
    }

    /** Sleeps for desired time. */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception ignore) {
        }
    }

    /** Saves the current position on exit. */
    public void destroyApp(boolean unconditional) {
        try {
            // Saving happens only while reading (state 3 or later) and past the start. The hidden
            // bookmark puts the current position into slot 0, which EVENT_INIT opens on the next
            // launch.
            if (position > 0 & state >= 3) {
                addBookmark(true);
                saveAll();
            }
        } catch (Exception ignore) {
        }
    }

    /** Draws the splash screen. */
    private void drawSplash(Graphics g) {
        // Filling the clipping area with white.
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        if (clipHeight == 144) {
            clipHeight = 208;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, clipWidth, clipHeight);

        // Drawing the image.
        if (splashImage != null) {
            // The image is centred by halving the free space with a shift. A larger image gets a
            // negative offset and is cropped on both sides.
            g.drawImage(splashImage, (clipWidth - splashImage.getWidth()) >> 1, (clipHeight - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        }

        // Setting the font for the title.
        String name = text(20);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        int titleWidth = font.stringWidth(name);
        // If the bold medium title is wider than the screen, a small plain font is used instead,
        // which may still overflow.
        if (titleWidth > clipWidth) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);
            titleWidth = font.stringWidth(name);
        }

        // Painting the title.
        int nameX = (clipWidth - titleWidth) >> 1;
        int nameY = 8;
        // The yellow copy one pixel down and right is a shadow, drawn only when a splash image
        // sits behind the text.
        if (splashImage != null) {
            g.setColor(0xFFFF00);
            g.drawString(name, nameX + 1, nameY + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x0);
        g.drawString(name, nameX, nameY, Graphics.TOP | Graphics.LEFT);

        // Setting the font for the footer.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        int footHeight = font.getHeight();
        name = text(21);
        int footWidth = font.stringWidth(name);
        int footX = (clipWidth - footWidth) >> 1;
        // The footer sits 2 pixels above the bottom edge and is centred horizontally.
        int footY = clipHeight - footHeight - 2;
        if (splashImage != null) {
            g.setColor(0xFFFF00);
            g.drawString(name, footX + 1, footY + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x0);
        g.drawString(name, footX, footY, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the text. */
    private void drawBuffer(Graphics g) {
        // Drawing the page.
        synchronized (bufferImage) {
            // This runs on the paint thread while showPage waits on the same monitor. bufferReady
            // is cleared after one draw, so a later repaint without a fresh page draws nothing,
            // and notify lets showPage reuse the buffer.
            if (bufferReady) {
                g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            bufferReady = false;
            bufferImage.notify();
        }
    }

    /** Draws current page and returns count of characters. */
    private int drawPage(Graphics g, int startPos, boolean increase) {
        // Draws lines forward from startPos when increase is set, or backward so that the page
        // ends at startPos. It returns the characters covered, which callers keep as pageChars. On
        // the way, visitChar refills firstLinkHit and lastLinkHit and may move focusLink.
        int x = 0;
        int y = 0;

        // Performance measurements.
        long timeNow = System.currentTimeMillis();

        // Filling background.
        g.setColor(backColors[colorIndex]);
        g.fillRect(0, 0, clipWidth, clipHeight);

        // Reserving a place for the panel on touch-screen.
        int fullHeight = clipHeight;
        // -1 means no link has been picked yet for a pointer press. visitChar moves these toward
        // the press position.
        touchLinkX = -1;
        touchLinkY = -1;
        if (touchScreen) {
            // clipHeight is reduced only while text is drawn and restored before the panel is
            // drawn, so text lines stop above the touch buttons.
            clipHeight = clipHeight - barHeight - 2;
        }

        // Drawing background image.
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, (clipWidth - backgroundImage.getWidth()) >> 1, (clipHeight - backgroundImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(textColors[colorIndex]);
        int pos = startPos;
        // lineSpacing 1 adds no pixels. For example, a 12-pixel font with spacing 3 gives 14-pixel
        // lines.
        int lineHeight = font.getCharHeight() + (lineSpacing - 1);
        int skipLines = 0;
        // linkChar holds the marker of the link run being drawn, so its characters get the link
        // colour and an underline.
        int linkChar = 0; // Link character being drawn, 0 if none.
        firstLinkHit = -1;
        lastLinkHit = -1;
        int underline;
        // Lines taller than 12 pixels get a 2-pixel underline under link text, and shorter lines
        // get 1 pixel.
        if (lineHeight > 12) {
            underline = 2;
        } else {
            underline = 1;
        }
        font.setScreenRotate(rotated);
        if (imageViewer != null) {
		     // The image viewer gets the same screen and direction, so inline images line up with
		     // the text lines around them.
		     imageViewer.setScreen(g, clipWidth, clipHeight, increase, rotated);
        }
        if (!rotated) {
            // Drawing current page horizontally.
            int lines = clipHeight / lineHeight;
            int y0;
            // Backward drawing starts at the bottom line and moves up, because each line is
            // measured back from the end of the page.
            if (increase) {
                y0 = 0;
            } else {
                y0 = (lines - 1) * lineHeight;
            }
            // Drawing all lines on the page (vertically).
            for (int reqIndex = 0; reqIndex < lines; reqIndex++) {
                // Lines already covered by an inline image only advance y0 and read no text.
                if (skipLines > 0) {
                    skipLines--; // Line covered by image.
                    if (increase) {
                        y0 += lineHeight;
                    } else {
                        y0 -= lineHeight;
                    }
                } else {
                    // Reading one line.
                    int len = measureLine(pos, increase, clipWidth);
                    if (len >= 0) {
                        if (len == 0) {
                            // An empty line means the text ran out, so the page ends early and the
                            // remaining lines stay blank.
                            break;
                        }
                        // Right-to-left lines start at the right margin. measureLine sets rtl for
                        // the line it has just measured.
                        if (rtl) {
                            x = clipWidth - textMargin;
                        } else {
                            x = textMargin;
                        }
                        int firstCh = 1;
                        if (!increase) {
                            // In backward mode measureLine counted back from pos, so pos moves to
                            // the start of the line before its characters are read forward.
                            pos -= len; // Setting insertion position to start.
                        }
                        // Reading "len" characters starting from "pos".
                        for (int k = 0; k < len; k++) {
                            char ch = charAt(pos + k);
                            // The following character is read too, to decide where a link run
                            // ends.
                            char nch = charAt(pos + k + 1);
                            if (ch == 0) {
                                break;
                            }
                            // Characters in linkCharMin..linkCharMax are link markers and are not
                            // drawn. The first one of a run registers the link at the current pen
                            // position.
                            if (ch >= linkCharMin && ch <= linkCharMax) {
                                if (linkChar == 0) {
                                    linkChar = visitChar(x, y0, pos + k);
                                }
                                // Two different markers in a row close the first link, so the
                                // second can start its own run.
                                if (nch >= linkCharMin && nch <= linkCharMax && ch != nch) {
                                    linkChar = 0;
                                }
                            } else {
                                // A normal character keeps the link colour only when the character
                                // after it is the marker of the current run. Otherwise linkChar
                                // becomes 0 before the character is drawn.
                                if (nch < linkCharMin || nch > linkCharMax) {
                                    if (linkChar > 0) {
                                        linkChar = 0;
                                    }
                                } else {
                                    if (linkChar != nch) {
                                        linkChar = 0;
                                    }
                                }
                                // Whitespace at the start of a line is not drawn, so a wrapped
                                // line does not begin with a gap. firstCh clears after the first
                                // drawn character.
                                if (!(firstCh != 0 & isSpace(ch))) { // Reject space at the beginning of string.
                                    // Setting current color.
                                    if (linkChar == 0) {
                                        g.setColor(textColors[colorIndex]);
                                    } else {
                                        g.setColor(linkColors[colorIndex]);
                                    }
                                    // Drawing character.
                                    if (rtl) {
                                        // For right-to-left text the pen moves left before
                                        // drawing, so each character sits just left of the
                                        // previous one.
                                        x -= font.getCharWidth(ch) + charSpacing;
                                        if (linkChar > 0) {
                                            g.fillRect(x, y0 + lineHeight - underline, font.getCharWidth(ch) + charSpacing, underline);
                                        }
                                        font.drawChar(g, x, y0, ch);
                                    } else {
                                        if (linkChar > 0) {
                                            g.fillRect(x, y0 + lineHeight - underline, font.getCharWidth(ch) + charSpacing, underline);
                                        }
                                        // drawChar returns the advance, so the pen moves by the
                                        // drawn width plus charSpacing.
                                        x += font.drawChar(g, x, y0, ch) + charSpacing;
                                    }
                                    firstCh = 0;
                                }
                            }
                        }
                    } else { 
                        // Line with image, skipLines = lines to skip.
                        skipLines = drawImageInText(x, y0, lineHeight, increase, pos);
                        len = -len; // Actual line len.
                        // An image taller than the lines left is moved to the next page unless it
                        // is on the first line. There it is drawn anyway, so the next page still
                        // moves past it.
                        if (reqIndex + skipLines > lines) {
                            if (reqIndex != 0) {
                                len = 0; // Image does not fit, leaving it for the next page.
                            }
                        }
                        // The line holding the image counts as one of its lines. Its marker is
                        // registered as a link, so the image can be focused and opened.
                        if (skipLines > 0) {
                            skipLines--;
                            linkChar = visitChar(x, y0, pos);
                        }
                        if (!increase) {
                            pos -= len;
                        }
                    }

                    // Moving to the next line.
                    if (increase) {
                        // Only forward mode advances pos here, because backward mode already moved
                        // pos to the line start.
                        pos += len;
                        y0 += lineHeight;
                    } else {
                        y0 -= lineHeight;
                    }
                }
            }
            // Drawing the progress bar.
            if (textLength == 0) {
                g.setColor(255, 0, 0);
                g.fillRect(clipWidth - 1, 0, 1, clipHeight);
            } else {
                // The bar on the right edge shows progress: green up to pos and red after it. With
                // clipHeight 200 and pos 4000 of 8000, the split is at 100 and is marked by a
                // black tick.
                int barLength = pos * clipHeight / textLength;
                g.setColor(0, 255, 0);
                g.fillRect(clipWidth - 1, 0, 1, barLength);
                g.setColor(255, 0, 0);
                g.fillRect(clipWidth - 1, barLength, 1, clipHeight - barLength);
                g.setColor(0, 0, 0);
                g.fillRect(clipWidth - 2, barLength - 2, 2, 4);
            }
            // Links were visited in reverse order.
            if (!increase) {
                // Backward drawing visits links bottom-up, so the first and last hits are swapped
                // to restore reading order.
                int swap = firstLinkHit;
                firstLinkHit = lastLinkHit;
                lastLinkHit = swap;
            }
            // Drawing last highlighted link cursor.
            if (firstLinkHit >= 0) {
                // A focus outside the visible range wraps around: past the last link lands on the
                // first, and before the first lands on the last. For example, visible links 3 to 5
                // and focus 6 give 3.
                if (focusLink < firstLinkHit) {
                    focusLink = lastLinkHit;
                } else if (focusLink > lastLinkHit) {
                    focusLink = firstLinkHit;
                }
                int cursorX = links[focusLink].x;
                int cursorY = links[focusLink].y;
                if (linkPointImage != null) {
                    // The cursor image is drawn at the position the focused link stored when
                    // visitChar met it, 3 pixels down and right.
                    g.drawImage(linkPointImage, cursorX + 3, cursorY + 3, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {

            // Drawing current page vertically.
            int lines = clipWidth / lineHeight;
            int x0;
            if (increase) {
                x0 = clipWidth;
            } else {
                // Backward mode starts at the leftmost column that fits and moves right, so the
                // page ends in the rightmost column.
                x0 = clipWidth - (lines - 1) * lineHeight;
            }
            // Drawing all lines on the page (horizontally).
            for (int reqIndex = 0; reqIndex < lines; reqIndex++) {
                if (skipLines > 0) {
                    skipLines--;
                    if (increase) {
                        x0 -= lineHeight;
                    } else {
                        x0 += lineHeight;
                    }
                } else {
                    // Reading one line.
                    int len = measureLine(pos, increase, clipHeight);
                    if (len >= 0) {
                        if (len == 0) {
                            break;
                        }
                        if (rtl) {
                            y = clipHeight - textMargin;
                        } else {
                            y = textMargin;
                        }
                        int firstCh = 1;
                        if (!increase) {
                            pos -= len; // Setting insertion position to start.
                        }
                        // Reading "len" characters starting from "pos".
                        for (int k = 0; k < len; k++) {
                            char ch = charAt(pos + k);
                            char nch = charAt(pos + k + 1);
                            if (ch == 0) {
                                break;
                            }
                            if (ch >= linkCharMin && ch <= linkCharMax) {
                                if (linkChar == 0) {
                                    linkChar = visitChar(x0, y, pos + k);
                                }
                                if (nch >= linkCharMin && nch <= linkCharMax && ch != nch) {
                                    linkChar = 0;
                                }
                            } else {
                                if ((nch < linkCharMin) || (nch > linkCharMax)) {
                                    if (linkChar > 0) {
                                        linkChar = 0;
                                    }
                                } else {
                                    if (linkChar != nch) {
                                        linkChar = 0;
                                    }
                                }
                                if (!(firstCh != 0 & isSpace(ch))) { // Reject space at the beginning of string.
                                    // Setting current color.
                                    if (linkChar == 0) {
                                        g.setColor(textColors[colorIndex]);
                                    } else {
                                        g.setColor(linkColors[colorIndex]);
                                    }
                                    // Drawing character.
                                    if (rtl) {
                                        y -= font.getCharWidth(ch) + charSpacing;
                                        if (linkChar > 0) {
                                            // In rotated mode the underline is a vertical strip
                                            // placed lineHeight pixels left of the column position
                                            // x0.
                                            g.fillRect(x0 - lineHeight - underline, y, underline, font.getCharWidth(ch) + charSpacing);
                                        }
                                        font.drawChar(g, x0, y, ch);
                                    } else {
                                        if (linkChar > 0) {
                                            g.fillRect(x0 - lineHeight - underline, y, underline, font.getCharWidth(ch) + charSpacing);
                                        }
                                        y += font.drawChar(g, x0, y, ch) + charSpacing;
                                    }
                                    firstCh = 0;
                                }
                            }
                        }
                    } else {
                        // Line with image, skipLines = lines to skip.
                        skipLines = drawImageInText(x0, y, lineHeight, increase, pos);
                        len = -len; // Actual line len.
                        if (reqIndex + skipLines > lines) {
                            if (reqIndex != 0) {
                                len = 0; // Image does not fit, leaving it for the next page.
                            }
                        }
                        if (skipLines > 0) {
                            skipLines--;
                            linkChar = visitChar(x0, y, pos);
                        }
                        if (!increase) {
                            pos -= len;
                        }
                    }
                    // Moving to the next line.
                    if (increase) {
                        pos += len;
                        x0 -= lineHeight;
                    } else {
                        x0 += lineHeight;
                    }
                }
            }

            // Drawing the progress bar.
            if (textLength == 0) {
                g.setColor(255, 0, 0);
                g.fillRect(0, clipHeight - 1, clipWidth, 1);
            } else {
                // Rotated, the bar runs along the bottom edge and fills from the right, in the
                // same direction as the columns.
                int barLength = pos * clipWidth / textLength;
                g.setColor(0, 255, 0);
                g.fillRect(clipWidth - barLength, clipHeight - 1, barLength, 1);
                g.setColor(255, 0, 0);
                g.fillRect(0, clipHeight - 1, clipWidth - barLength, 1);
                g.setColor(0, 0, 0);
                g.fillRect(clipWidth - barLength - 2, clipHeight - 2, 4, 2);
            }

            // Links were visited in reverse order.
            if (! increase) {
                int swap = firstLinkHit;
                firstLinkHit = lastLinkHit;
                lastLinkHit = swap;
            }

            // Drawing last highlighted link cursor.
            if (firstLinkHit >= 0) {
                if (focusLink < firstLinkHit) {
                    focusLink = lastLinkHit;
                } else if (focusLink > lastLinkHit) {
                    focusLink = firstLinkHit;
                }
                int cursorX = links[focusLink].x;
                int cursorY = links[focusLink].y;
                if (linkLineImage != null) {
                    g.drawImage(linkLineImage, cursorX - 3, cursorY + 3, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }

        // Saving max seen number of read chars.
        int maxCharLen;
        // The characters covered are the distance moved in either direction. The draw time is kept
        // only for the largest page seen so far, for the stats form.
        if (increase) {
            maxCharLen = pos - startPos;
        } else {
            maxCharLen = startPos - pos;
        }
        if (maxCharLen > maxReadChars) {
            maxDrawTime = (int)(System.currentTimeMillis() - timeNow);
            maxReadChars = maxCharLen;
        }

        // Drawing the touch panel.
        if (touchScreen) {
            // clipHeight is restored before the panel is drawn, and the panel occupies barHeight
            // pixels at the bottom.
            clipHeight = fullHeight;
            g.setColor(textColors[colorIndex]);
            // Four equal buttons are drawn in the text colour: menu, font, previous page and next
            // page. They match the tap zones in pointerPressed.
            int buttonWidth = clipWidth >> 2;
            for (int i = 0; i < 4; i++) {
                g.fillRoundRect(buttonWidth * i + 1, clipHeight - barHeight - 1, buttonWidth - 2, barHeight, 16, 16);
            }
            Font panelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            g.setColor(backColors[colorIndex]);
            g.setFont(panelFont);
            g.drawChar('M', 1 + (buttonWidth >> 1), clipHeight - (barHeight + panelFont.getHeight()) / 2 - 1, Graphics.TOP | Graphics.HCENTER);
            g.drawChar('F', 1 + buttonWidth + (buttonWidth >> 1), clipHeight - (barHeight + panelFont.getHeight()) / 2 - 1, Graphics.TOP | Graphics.HCENTER);
            // Each row widens by two pixels, drawing an upward triangle on the third button and a
            // downward one on the fourth.
            for (int row = 0; row < barHeight >> 1; row++) {
                g.fillRect(buttonWidth * 2 + 1 + (buttonWidth >> 1) - row, clipHeight - barHeight + row + (barHeight >> 2), (row << 1) + 2, 1);
                g.fillRect(buttonWidth * 3 + 1 + (buttonWidth >> 1) - row, clipHeight - row - (barHeight >> 2), (row << 1) + 2, 1);
            }

            // A pending tap in the text area asks the worker to activate the link that visitChar
            // focused during this draw. The press is then cleared, so it acts once.
            if (pointerX >= 0 && pointerY >= 0) {
                postEvent(EVENT_LINK, focusLink);
            }
            pointerX = -1;
            pointerY = -1;
        }
        return maxCharLen;
    }

    /** Formats number with at least two digits. */
    private String pad2(int value) {
        // Values below 10 get a leading zero: 7 gives "07", and 12 gives "12".
        String str = "";
        if (value < 10) {
            str = "0";
        }
        return str + Integer.toString(value);
    }

    /** Reads character from desired position. */
    private char charAt(int i) {
        // The text is stored in 4096-character resources /bookN.dat, with N = i >> 12, and the
        // cache has four slots picked by N & 3. For example, i 10000 is chunk 2, slot 2, offset
        // 1808, and chunk 6 would evict it.
        int chunk = i >> 12;
        int slot = chunk & 3;
        if (chunkIds[slot] != chunk) {
            // The slot id is updated before loading, so a load that fails is not tried again while
            // that chunk stays in the slot.
            chunkIds[slot] = chunk;
            try {
                InputStream is = getClass().getResourceAsStream("/book" + chunk + ".dat");
                DataInputStream dis = new DataInputStream(is);
                int m = 0;
                try {
                    for (int n = 0; n < 4096; n++) {
                        // readChar reads two big-endian bytes, and each character is XORed with
                        // cipherKey, so a different key gives different characters.
                        chunkCache[slot][m++] = (char)(dis.readChar() ^ cipherKey);
                    }
                } catch (EOFException ignore) {
                }
                // A short last chunk is padded with 0, and drawPage stops reading a line at a 0
                // character.
                for (int n = m; n < 4096; n++) {
                    chunkCache[slot][n] = 0;
                }
                dis.close();
            } catch (Exception ignore) {
            }
        }
        return chunkCache[slot][i & 4095];
    }

    /** Takes the next event. */
    private synchronized int takeEvent() {
        // Shares the monitor with postEvent. The pending event moves to curEvent and curArg, and
        // the slot resets to EVENT_TICK, so each posted event runs once and an idle loop sees
        // ticks.
        curEvent = nextEvent;
        curArg = nextArg;
        nextEvent = EVENT_TICK;
        return curEvent;
    }

    /** Returns link type by symbol. */
    private int linkTypeAt(char ch) {
        // Ordinary characters give type 0, and so does every character when no link table was
        // loaded.
        if ((ch < linkCharMin) || (ch > linkCharMax) || (links == null)) {
            return 0;
        }
        return links[ch - linkCharMin].type;
    }

    /** Returns elapsed reading time in 00:00:00 format. */
    private String elapsedText() {
        // Adds this session's seconds to the saved total. For example, 3725 seconds gives
        // 01:02:05, and hours are not wrapped at 24.
        int seconds = elapsedTime + (int)((System.currentTimeMillis() - startTime) / 1000);
        String str = pad2(seconds / 3600);
        seconds = seconds % 3600;
        str += ":" + pad2(seconds / 60);
        seconds = seconds % 60;
        str += ":" + pad2(seconds);
        return str;
    }

    /** Loads flag from RMS. */
    private boolean loadFlag(int val, boolean def) {
        // 3 is neither 0 nor 1, so a missing or unexpected record yields def.
        int i = loadInt(val, 3);
        switch (i) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                return def;
        }
    }

    /** Loads integer value from database with default value. */
    private int loadInt(int val, int def) {
        try {
            // The default goes through loadText as text, so missing, empty and non-numeric records
            // all come back as def.
            return Integer.parseInt(loadText(val, Integer.toString(def)));
        } catch (Exception e) {
            return def;
        }
    }

    /** Loads text from RMS or default value. */
    private String loadText(int index, String def) {
        try {
            // Records hold UTF-16 characters as big-endian byte pairs written by saveText. An odd
            // trailing byte is ignored.
            byte[] b = recordStore.getRecord(index);
            if ((b == null) || (b.length < 1)) {
                return def;
            }
            final int n = b.length >> 1;
            char[] chars = new char[n];
            for (int i = 0; i < n; i++) {
                chars[i] = (char)(((b[i << 1] & 255) << 8) | (b[(i << 1) + 1] & 255));
            }
            // saveText writes null as a single zero character, which reads back here as the
            // default.
            if ((n == 1) && (chars[0] == 0)) { // Empty record.
                return def;
            } else {
                return new String(chars);
            }
        } catch (RecordStoreException e) {
            // A store error, such as an id that does not exist, also gives the default.
            return def;
        }
    }

    /** Returns localized text. */
    private String text(int n) {
        // Keys are the Integer ids read from the config. An unknown id gives the empty string,
        // which showMenu and showHelp use to find where their lists end.
        String str = (String)strings.get(new Integer(n));
        if (str == null) {
            str = "";
        }
        return str;
    }

    /** Returns localized text with a space on each side. */
    private String padded(int n) {
        return ' ' + text(n) + ' ';
    }

    /** Measures the line starting at pos; returns its length, negative for an image line. */
    private int measureLine(int pos, boolean increase, int textLineLen) {
        // Width is counted from textMargin up to textLineLen - textMargin, so both margins stay
        // free. Forward, the result includes a terminating newline. Backward, the scan walks from
        // pos toward 0.
        int x = textMargin;
        int max = textLineLen - textMargin;
        int charWidth;
        char ch;
        int lastBreak = -1;

        // rtl is reset for each line and set if any ordinary character in it is right-to-left.
        // drawPage reads it straight after this call.
        rtl = false;
        if (increase) {
            // Going ahead.
            for (int k = pos; k < textLength; k++) {
                ch = charAt(k);
                int type = linkTypeAt(ch);
                if (type == TLinkItem.IMAGE_OBJECT) { // Image.
                    // An image marker at pos gives -1, so the caller draws the image. A marker
                    // later in the line ends the line just before it.
                    if (k == pos) {
                        return -1;
                    } else {
                        return k - pos;
                    }
                } else if (type == 0) {
                    rtl = rtl | isRtl(ch);
                    if (isNewline(ch)) {
                        return k - pos + 1;
                    }
                    if (isBreak(ch)) {
                        lastBreak = k;
                    }
                    // Only ordinary characters add width, so link markers take no space on the
                    // line.
                    charWidth = font.getCharWidth(ch) + charSpacing;
                    x += charWidth;
                }
                // With word wrap the line ends just after the last break character. For example,
                // pos 100, a space at 130 and overflow at 140 give 31. Without a break after pos,
                // the line cuts at the overflowing character, which starts the next line.
                if (x >= max) {
                    if (wordWrapFlag) {
                        if (lastBreak > pos) {
                            return lastBreak - pos + 1;
                        } else {
                            return k - pos;
                        }
                    } else {
                        return k - pos;
                    }
                }
            }
            // Reaching the end returns the rest of the text, which is 0 when pos is already at
            // textLength.
            return textLength - pos;
        } else {
            // Going back.
            for (int k = pos; k >= 0; k--) {
                ch = charAt(k);
                int type = linkTypeAt(ch);
                if (type == TLinkItem.IMAGE_OBJECT) { // Image.
                    if (k == pos) {
                        return -1;
                    } else {
                        return pos - k;
                    }
                } else if (type == 0) {
                    rtl = rtl | isRtl(ch);
                    if (isNewline(ch)) {
                        // Skipping newline.
                        if (k != pos) {
                            return pos - k;
                        }
                    } else if (isBreak(ch)) {
                        lastBreak = k;
                    }
                    charWidth = font.getCharWidth(ch) + charSpacing;
                    x += charWidth;
                }
                if (x >= max) {
                    if (wordWrapFlag) {
                        // With word wrap, the cut moves forward past the break characters that
                        // follow the last break, so the line starts at a visible character. If all
                        // of them are breaks, the cut stays at k.
                        if (lastBreak >= k) {
                            for (int k2 = lastBreak; k2 < pos; k2++) {
                                if (! isBreak(charAt(k2))) {
                                    return pos - k2;
                                }
                            }
                            return pos - k;
                        } else {
                            return pos - k;
                        }
                    } else {
                        return pos - k;
                    }
                }
            }
            // Reaching position 0 returns pos, so the line takes the whole remainder back to the
            // start.
            return pos;
        }
    }

    /** Initializes the reader state. */
    private void initState() {
        // Initializing arrays.
        choices = new ChoiceGroup[10];
        fields = new TextField[10];
        gauges = new Gauge[10];
        bookmarkPositions = new int[5];
        bookmarkTitles = new String[5];

        // Initializing fields.
        colorIndex = 0;
        fontBase = 0;
        // -1 marks an empty cache slot, because chunk numbers start at 0.
        chunkIds = new int[4];
        for (int i = 0; i < chunkIds.length; i++) {
            chunkIds[i] = -1;
        }

        // Initializing cache.
        chunkCache = new char[4][4096];

        // State 2 shows the splash. waitForState lets paint record clipWidth and clipHeight before
        // they size the buffer.
        state = 2;
        waitForState(2);
        // A missing or zero length from the config falls back to 8000, which keeps the percentage
        // math in showGoto, showStats and showBookmarks from dividing by zero.
        if (textLength <= 0) {
            textLength = 8000;
        }
        
        // Loading images.
        try {
            pointImage = Image.createImage("/point.png");
        } catch (Exception ignore) {
        }
        try {
            linkPointImage = Image.createImage("/linkp.png");
        } catch (Exception ignore) {
        }
        try {
            linkLineImage = Image.createImage("/linkl.png");
        } catch (Exception ignore) {
        }
        try {
            backgroundImage = Image.createImage("/background.png");
        } catch (Exception ignore) {
        }

        // Create commands.
        backCommand = new Command(text(1100), Command.CANCEL, 90);
        goCommand = new Command(text(1101), Command.OK, 20);
        openCommand = new Command(text(1102), Command.OK, 20);
        selectCommand = new Command(text(1103), Command.OK, 20);
        closeCommand = new Command(text(1104), Command.CANCEL, 20);
        menuCommand = new Command(text(1105), Command.HELP, 10);
        webCommand = new Command(text(1106), Command.OK, 80);
        
        // Opening the record store.
        openStore(40);

        // Loading settings.
        loadAll();
        
        // The viewer is built once with the config image mode, and drawPage, paint and keyPressed
        // use it afterwards.
        imageViewer = new TImage(midp2, imageMode);

        // Applying settings.
        applyFont();

        // The in-memory count is what the clock and stats forms show. saveAll writes it with the
        // session's reading time.
        launchCount++;
        fromStart = true;
    }

    /** Fills canvas with any color. */
    private void fillScreen(Graphics g, int color) {
        // Records the clip size as a side effect, so the black and white states also refresh
        // clipWidth and clipHeight.
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        g.setColor(color);
        g.fillRect(0, 0, clipWidth, clipHeight);
    }

    /** Return true if symbol is arabic or hebrew. */
    private boolean isRtl(char ch) {
        // Covers 0x0590 to 0x07FF, the Hebrew and Arabic blocks and their neighbours. Link markers
        // in that range are excluded.
        return (ch >= 0x0590) && (ch <= 0x07ff) && ! isLinkChar(ch);
    }

    /** Return true if symbol is newline. */
    private boolean isNewline(char ch) {
        return ch == '\n';
    }

    /** Return true if line may break at symbol. */
    private boolean isBreak(char ch) {
        // Period, comma and every character up to space count as break points for word wrap.
        return (ch == '.') || (ch == ',') || (ch <= ' ');
    }

    /** Return true if symbol is link character. */
    private boolean isLinkChar(char ch) {
        return (ch >= linkCharMin) && (ch <= linkCharMax);
    }

    /** Return true if symbol is whitespace. */
    private boolean isSpace(char ch) {
        return ch <= ' ';
    }

    /** Return true if symbol is visible. */
    private boolean isVisible(char ch) {
        return ch > ' ';
    }

    /** Checks the access key. */
    private boolean checkKey(int key) {
        // Folds the first 16 characters of mPoint with the key. Each step shifts m left and XORs
        // in char ^ key ^ i, masked to 16 bits. The result must equal keyCheck from the config,
        // and a shorter mPoint throws.
        int m = 0;
        String s = mPoint;
        for (int i = 0; i < 16; i++) {
            m = (m << 1) ^ ((s.charAt(i) ^ key ^ i) & 65535);
        }
        return (m == keyCheck);
    }

    /** Processes key press. */
    public synchronized void keyPressed(int iKey, int iGame) {
        // Runs on the UI thread and only posts events or opens forms. The page work itself happens
        // in the worker.
        lastInputTime = System.currentTimeMillis();
        keyed = true;
        switch (state) {

            // Main reading state.
            case 3: {
                // While a form is up or a page is being handed over, reading keys are ignored.
                if (! screenReady) {
                    return;
                }

                // Mapping keys to actions.
                switch (iKey) {
                    // These raw codes become UP when their game action is UP, and FIRE otherwise.
                    case -11:
                    case -10:
                    case -7:
                    case -6:
                    case -1: {
                        if (iGame == Canvas.UP) {
                            iKey = Canvas.UP;
                        } else {
                            iKey = Canvas.FIRE;
                        }
                        break;
                    }

                    // Codes 21 and 22 act as FIRE only under MIDP 2, and are ignored elsewhere.
                    case 21:
                    case 22: {
                        if (!midp2) {
                            return;
                        }
                        iKey = Canvas.FIRE;
                        break;
                    }

                    // Digits, star and pound keep their code, and the second switch acts on them
                    // directly.
                    case Canvas.KEY_POUND:
                    case Canvas.KEY_STAR:
                    case Canvas.KEY_NUM0:
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM5:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM7:
                    case Canvas.KEY_NUM8:
                    case Canvas.KEY_NUM9:
                        break;

                    default: {
                        // Game keys turn a quarter turn when rotated, so the physical direction
                        // matches the rotated page. Up then selects the previous link, down the
                        // next link, right the previous page and left the next page.
                        switch (iGame) {
                            case Canvas.UP:
                                if (rotated) {
                                    iKey = Canvas.LEFT;
                                } else {
                                    iKey = Canvas.UP;
                                }
                                break;
                            case Canvas.LEFT:
                                if (rotated) {
                                    iKey = Canvas.DOWN;
                                } else {
                                    iKey = Canvas.LEFT;
                                }
                                break;
                            case Canvas.RIGHT:
                                if (rotated) {
                                    iKey = Canvas.UP;
                                } else {
                                    iKey = Canvas.RIGHT;
                                }
                                break;
                            case Canvas.DOWN:
                                if (rotated) {
                                    iKey = Canvas.RIGHT;
                                } else {
                                    iKey = Canvas.DOWN;
                                }
                                break;
                            case Canvas.FIRE:
                                iKey = Canvas.FIRE;
                                break;
                        }
                    }
                }

                // Select command.
                switch (iKey) {

                    // Prev page.
                    case Canvas.UP: {
                        // Any manual page turn stops auto turning.
                        autoTurn = false;
                        postEvent(EVENT_BACK, 0);
                        return;
                    }

                    // Prev link.
                    case Canvas.LEFT: {
                        prevLink();
                        return;
                    }

                    // Next link.
                    case Canvas.RIGHT: {
                        nextLink();
                        return;
                    }

                    // Menu key.
                    case Canvas.FIRE:
                    case Canvas.KEY_STAR: {
                        // FIRE with a visible link activates it. Star, or FIRE without links,
                        // opens the menu.
                        if (iGame == Canvas.FIRE && savedFirstLink >= 0) {
                            activateLink();
                        } else {
                            showMenu();
                        }
                        return;
                    }

                    // Next font.
                    case Canvas.KEY_NUM0: {
                        // Key 0 steps to the next font, applyFont wraps the number, and the page
                        // is redrawn from the same start.
                        history[0] = -1;
                        fontBase++;
                        applyFont();
                        postEvent(EVENT_DRAW, position);
                        return;
                    }

                    // Goto.
                    case Canvas.KEY_NUM1: {
                        showGoto();
                        return;
                    }

                    // Save bookmark.
                    case Canvas.KEY_NUM2: {
                        addBookmark(false);
                        return;
                    }

                    // Bookmarks.
                    case Canvas.KEY_NUM3: {
                        showBookmarks();
                        return;
                    }

                    // Search.
                    case Canvas.KEY_NUM4: {
                        autoTurn = false;
                        showFind();
                        return;
                    }

                    // Settings.
                    case Canvas.KEY_NUM5: {
                        showSettings();
                        return;
                    }

                    // Light.
                    case Canvas.KEY_NUM6: {
                        showLight();
                        return;
                    }

                    // Options.
                    case Canvas.KEY_NUM7: {
                        showOptions();
                        return;
                    }

                    // Clock.
                    case Canvas.KEY_NUM8: {
                        autoTurn = false;
                        showClock();
                        return;
                    }

                    // Find next key.
                    case Canvas.KEY_NUM9: {
                        if (searchText != null && searchText.length() > 0) {
                            autoTurn = false;
                            // Searching from position + 1 skips a match at the very top of the
                            // current page, so repeated presses walk through the matches.
                            postEvent(EVENT_FIND, position + 1);
                            showSearch(position + 1);
                        }
                        return;
                    }

                    // Next page on any other key.
                    default: {
                        // Unmapped keys, DOWN among them, turn to the next page.
                        autoTurn = false;
                        postEvent(EVENT_NEXT, 0);
                        return;
                    }
                }
            }

            // Image viewer.
            case 10: {
                // Eating event if consumed by image viewer.
                if (imageViewer.keyPressed(iKey, iGame)) {
                    // A key the viewer consumes repaints it. Any other key closes the viewer and
                    // redraws the reading page.
                    canvas.repaint();
                    break;
                }
                state = 3;
                postEvent(EVENT_DRAW, position);
                break;
            }

            default:
                break;
        }
    }

    /** Activates link, returns true if the page changes. */
    private boolean activateLink() {
        if (links == null) {
            return false;
        }

        try {
            // Only links on the shown page count, and linkIndex is the focus that showPage copied
            // out.
            if (savedFirstLink < 0) {
                return false;
            }

            switch (links[linkIndex].type) {

                // Showing image.
                case TLinkItem.IMAGE:
                case TLinkItem.IMAGE_OBJECT: {
                    // State 10 makes paint draw the full image of links[linkIndex] and routes keys
                    // and taps to the viewer.
                    state = 10;
                    display.setCurrent(canvas);
                    canvas.repaint();
                    return true;
                }

                // Launching url from link.
                case TLinkItem.URL: {
                    // The link data holds the address without a scheme. A true result means the
                    // MIDlet must exit for the request to be served.
                    if (platformRequest("http://" + links[linkIndex].data)) {
                        destroyApp(true);
                        notifyDestroyed();
                        return false;
                    }
                    sleep(500);
                    return false;
                }

                // Calling phone number.
                case TLinkItem.PHONE: {
                    platformRequest("tel:" + links[linkIndex].data);
                    // The reader pauses half a second after the call request, and the page stays
                    // as it was.
                    sleep(500);
                    return false;
                }

                // Sending sms.
                case TLinkItem.SMS: {
                    if (sms == null) {
                        // The sender is created on first use and kept for later links.
                        sms = new TSms(this);
                    }
                    sms.sendSms(links[linkIndex].data);
                    return false;
                }

                // Going to new page.
                case TLinkItem.LABEL: {
                    // Label data is a text position. Data that is not a number throws, and the
                    // catch returns false.
                    postEvent(EVENT_DRAW, Integer.parseInt(links[linkIndex].data));
                    break;
                }

                default:
                    return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Loads all data from RMS. */
    private void loadAll() {
        // Record ids follow a fixed order starting at 1, and saveAll writes them in the same
        // order. A new setting must be added to both and stay within the 40 records openStore
        // creates.
        int i = 1;
        launchCount = loadInt(i++, 0);
        for (int j = 0; j < 5; j++) {
            // Each bookmark uses two consecutive records: its position, then its title.
            bookmarkPositions[j] = loadInt(i++, 0);
            bookmarkTitles[j] = loadText(i++, "");
        }
        lightMode = loadInt(i++, 1);
        lightLevel = loadInt(i++, 100);
        rotated = loadFlag(i++, false);
        wordWrapFlag = loadFlag(i++, true);
        lineSpacing = loadInt(i++, 1);
        charSpacing = loadInt(i++, 0);
        colorIndex = loadInt(i++, 0);
        autoTurn = loadFlag(i++, false);
        idleSeconds = loadInt(i++, 3);
        launchCount = loadInt(i++, 0);
        elapsedTime = loadInt(i++, 0);
        searchText = loadText(i++, null);
        fontBase = loadInt(i++, 0);
        // A missing key record keeps the current cipherKey. A stored 0, written when saveKey is
        // not 1, replaces it.
        cipherKey = loadInt(i++, cipherKey);
    }

    /** Draws the image in the text, returns count of lines it covers. */
    private int drawImageInText(int x, int y, int lineHeight, boolean increase, int pos) {
        char cmd = charAt(pos);
        // Only image-object markers draw. Other markers and a missing viewer give 0 lines.
        if ((linkTypeAt(cmd) != TLinkItem.IMAGE_OBJECT) || (imageViewer == null)) {
            return 0;
        }

        return imageViewer.showImageInText(x, y, lineHeight, links[cmd - linkCharMin]);
    }
    
    /** Loads configuration. */
    private void loadConfig() {
        // Initializing fields.
        pointerX = -1;
        pointerY = -1;
        barHeight = 32;

        // Initializing page history.
        history = new int[50];
        for (int i = 0; i < history.length; i++) {
            history[i] = -1;
        }

        try {
            splashImage = Image.createImage("/splash.png");
        } catch (Exception ignore) {
        }

        // Reading the configuration.
        try {
            // cfg.dat is a sequence of big-endian ints and length-prefixed UTF-16 strings, so the
            // reads below must follow that order exactly.
            configStream = new DataInputStream(getClass().getResourceAsStream("/cfg.dat"));

            textLength = configStream.readInt();
            lineSpacing = configStream.readInt();
            charSpacing = configStream.readInt();
            wordWrapFlag = configStream.readInt() != 0;
            rotated = configStream.readInt() != 0;

            // Each colour scheme is three ints (background, text, link), and colorIndex selects
            // one.
            colorCount = configStream.readInt();
            backColors = new int[colorCount];
            textColors = new int[colorCount];
            linkColors = new int[colorCount];
            for (int i = 0; i < colorCount; i++) {
                backColors[i] = configStream.readInt();
                textColors[i] = configStream.readInt();
                linkColors[i] = configStream.readInt();
            }

            textMargin = configStream.readInt();
            imageMode = configStream.readInt();

            splashDelay = configStream.readInt();
            loadableFontCount = configStream.readInt();
            resumePos = configStream.readInt();

            // Loading list of links.
            linkCharMin = configStream.readInt();
            linkCharMax = configStream.readInt();
            // There is one link per marker code, inclusive. For example, markers 100 to 104 give
            // five links, indexed by code minus linkCharMin.
            int size = linkCharMax - linkCharMin + 1;
            links = new TLinkItem[size];
            for (int i = 0; i < size; i++) {
                links[i] = new TLinkItem(readString(configStream));
            }

            // saveAll stores the entered key only when this flag is 1.
            saveKey = configStream.readInt();
            mPoint = readString(configStream);
            keyCheck = configStream.readInt();

            int stringsCount = configStream.readInt();
            strings = new Hashtable();
            for (int j = 0; j < stringsCount; j++) {
                strings.put(new Integer(configStream.readInt()), readString(configStream));
            }
        } catch (Exception ignore) {
        } finally {
            try {
                // If the stream never opened, this close throws and the error is ignored.
                configStream.close();
            } catch (Exception ignore) {
            }
        }
    }

    /** Moves focus to the next link. */
    private void nextLink() {
        // There is no bounds check here. drawPage wraps a focus past the last visible link back to
        // the first.
        linkIndex++;
        postEvent(EVENT_DRAW, position);
    }

    /** Open record store. */
    private void openStore(int records) {
        try {
            // Opens the store named "bk", creating it if it does not exist.
            recordStore = RecordStore.openRecordStore("bk", true);
            
            // Creating fixed amount of records.
            int n = recordStore.getNumRecords();
            // Pads a new or short store with placeholder records, so ids up to records exist for
            // setRecord.
            if (n < records) {
                for (int i = n; i < records; i++) {
                    saveText(-1, null);
                }
            }
        } catch (RecordStoreException ignore) {
        }
    }

    /** Draws current state. */
    public synchronized void paint(Graphics g) {
        try {
            // Runs on the UI thread, synchronized with the key and pointer handlers.
            switch (state) {
                // Filling canvas with black.
                case 0: {
                    fillScreen(g, 0);
                    break;
                }

                // Filling canvas with white.
                case 1: {
                    if (midp2) {
                        // Under MIDP 2 the white screen step also switches the canvas screen mode.
                        canvasInit.setScreenMode(true);
                    }
                    fillScreen(g, 0xFFFFFF);
                    break;
                }

                // Drawing splash.
                case 2: {
                    drawSplash(g);
                    break;
                }

                // Drawing image.
                case 10: {
                    // Draws the full image of the focused link after activateLink set state 10.
                    imageViewer.showFullImage(g, links[linkIndex]);
                    break;
                }

                // Drawing page.
                default: {
                    // State 3, and any value not listed, draws the page buffer that showPage
                    // prepared.
                    drawBuffer(g);
                    break;
                }
            }
            // waitForState polls this value to know that a state has reached the screen.
            lastState = state;
        } catch (Exception e) {
            // An exception while painting replaces the canvas with the fatal error form.
            showFatalError(new String[] {
                "paint ",
                e.getClass().toString(),
            });
        }
    }

    /** Pauses are ignored. */
    public void pauseApp() {
    }
    
    /** Processes pointer dragging - nothing. */
    public synchronized void pointerDragged(int x, int y) {
    }

    /** Processes pointer press. */
    public synchronized void pointerPressed(int x, int y) {
        // In the image viewer the screen acts as a direction pad. A tap in the bottom-left corner
        // region is FIRE, and any other tap sends one horizontal and one vertical key.
        if (state == 10) {
            if (x < (clipWidth >> 2) && y > clipHeight - (clipHeight >> 2)) {
                keyPressed(0, Canvas.FIRE);
            } else {
                if (x < (clipWidth >> 1)) {
                    keyPressed(0, Canvas.LEFT);
                } else {
                    keyPressed(0, Canvas.RIGHT);
                }
                if (y < (clipHeight >> 1)) {
                    keyPressed(0, Canvas.UP);
                } else {
                    keyPressed(0, Canvas.DOWN);
                }
            }
        } else {
            // Taps on the bottom panel map to its four buttons, as drawn in drawPage: star (menu),
            // 0 (font), UP and DOWN.
            if (y > clipHeight - barHeight) { // Tapped on the panel.
                int buttonWidth = clipWidth >> 2;
                if (x >= 0 && x < buttonWidth) {
                    keyPressed(Canvas.KEY_STAR, 0);
                } else if (x >= buttonWidth && x < buttonWidth * 2) {
                    keyPressed(Canvas.KEY_NUM0, 0);
                } else if (x >= buttonWidth * 2 && x < buttonWidth * 3) {
                    keyPressed(0, Canvas.UP);
                } else {
                    keyPressed(0, Canvas.DOWN);
                }
            } else {
                // A tap in the text area is stored and the page redrawn. visitChar focuses the
                // link nearest the tap, and drawPage then posts EVENT_LINK.
                pointerX = x;
                pointerY = y;
                postEvent(EVENT_DRAW, position);
            }
        }
    }

    /** Posts the event for the worker thread. */
    private synchronized void postEvent(int command, int arg) {
        // There is one pending slot, so a second post before the worker takes the first replaces
        // it.
        nextEvent = command;
        nextArg = arg;
    }
    
    /** Reads string from stream. */
    private String readString(DataInputStream dis) throws IOException {
        // A string is an int length followed by that many chars, and a negative length throws.
        int n = dis.readInt();
        char[] s = new char[n];
        for (int i = 0; i < n; i++) {
            s[i] = dis.readChar();
        }
        return new String(s);
    }
    
    /** The main worker logic. */
    public void run() {
        // c keeps the last event so the error message can show it.
        int c = -1;
        boolean lightAvailable = true;
        try {
            // Waiting for splash screen.
            sleep(200);
            state = 1;
            waitForState(1);
            // Loops for the thread's whole life. An exception ends the loop and shows the fatal
            // error form.
            while (worker.isAlive()) {
                c = takeEvent();
                switch (c) {
                    // Timer event.
                    case EVENT_TICK: {
                        // Idle ticks pace the loop at about ten per second, and any event posted
                        // meanwhile is taken on the next pass.
                        sleep(100);

                        // Auto turning the page.
                        long timeNow = System.currentTimeMillis();
                        if (autoTurn & screenReady) {
                            // Turns after idleSeconds since the last turn. showPage resets
                            // lastAutoTime, so a manual turn restarts the wait.
                            if ((lastAutoTime + idleSeconds * 1000) < timeNow) {
                                clearLinkState();
                                postEvent(EVENT_NEXT, 0);
                                lastAutoTime = timeNow;
                            }
                        }

                        // Light control.
                        if (deviceControl & lightAvailable) {
                            try {
                                int iLight = 0;
                                // Mode 1 keeps the level on. Other modes keep it on while auto
                                // turning, or for (lightMode - 1) * 10 seconds after input, so
                                // mode 3 gives 20 seconds. Mode 0 gives a negative window and the
                                // level 0 unless auto turning.
                                switch (lightMode) {
                                    case 1: {
                                        iLight = lightLevel;
                                        break;
                                    }

                                    default: {
                                        if (autoTurn) {
                                            iLight = lightLevel;
                                        } else {
                                            if (lastInputTime + (lightMode - 1) * 10000 >= timeNow) {
                                                iLight = lightLevel;
                                            }
                                        }
                                    }
                                }
                                canvasInit.setLight(iLight);
                            } catch (Throwable t) {
                                // The first failure disables light control for the rest of the
                                // session.
                                lightAvailable = false;
                            }
                        }
                        continue;
                    }

                    // Drawing page at position.
                    case EVENT_DRAW: {
                        // Breaks out to the shared drawing code after the switch, with the target
                        // position in curArg.
                        break;
                    }

                    // Drawing next page.
                    case EVENT_NEXT: {
                        // The next page is already in the buffer from showPage, so it is shown
                        // without drawing. At the end of the text nothing happens.
                        if (targetPos < textLength) {
                            for (int i = history.length - 1; i > 0; i--) {
                                history[i] = history[i - 1];
                            }
                            // The start of the page being left is pushed, so the back key can
                            // return to it exactly.
                            history[0] = position;
                            position = targetPos;
                            pageChars = visibleCount;
                            showPage();
                        }
                        continue;
                    }

                    // Drawing previous page.
                    case EVENT_BACK: {
                        // A recorded start is reused, giving the same page as before. Otherwise
                        // the previous page is found by drawing backward so that it ends at the
                        // current start.
                        if (history[0] != -1) {
                            position = history[0];
                            history[history.length - 1] = -1;
                            for (int i = 0; i < history.length - 1; i++) {
                                history[i] = history[i + 1];
                            }
                            pageChars = drawPage(bufferImage.getGraphics(), position, true);
                        } else {
                            // At the start there is nothing before, so the first page is drawn
                            // again.
                            if (position <= 0) {
                                position = 0;
                                pageChars = drawPage(bufferImage.getGraphics(), position, true);
                            } else {
                                pageChars = drawPage(bufferImage.getGraphics(), position, false);
                            }
                            // Backward drawing returns the characters covered, so subtracting them
                            // gives the previous page's start. The forward case at 0 also
                            // subtracts, and the clamp returns it to 0.
                            position -= pageChars;
                            if (position < 0) {
                                position = 0;
                            }
                        }
                        showPage();
                        continue;
                    }

                    // Searching text.
                    case EVENT_FIND: {
                        // curArg is the start position given when the search was posted.
                        int pos = search(curArg, searchText);
                        if (pos == -1) {
                            if (searchCancelled) {
                                searchForm.setTitle(text(506));
                            } else {
                                searchForm.setTitle(text(507));
                                gauges[0].setValue(textLength - 1);
                            }
                            // Swapping Back for Close lets the next command return to the page
                            // through EVENT_SHOW.
                            searchForm.removeCommand(backCommand);
                            searchForm.addCommand(closeCommand);
                            continue;
                        }
                        // The shown page starts exactly at the match, with link focus reset to the
                        // first link.
                        position = pos;
                        linkIndex = 0;
                        pageChars = drawPage(bufferImage.getGraphics(), position, true);
                        showPage();
                        continue;
                    }

                    // Showing the current page again.
                    case EVENT_SHOW: {
                        // Restores the shown page's link focus before showPage. The buffer holds
                        // that page again, redrawn by EVENT_REFRESH when the form opened.
                        focusLink = linkIndex;
                        firstLinkHit = savedFirstLink;
                        lastLinkHit = savedLastLink;
                        showPage();
                        continue;
                    }

                    // Redrawing the page buffer.
                    case EVENT_REFRESH: {
                        focusLink = linkIndex;
                        // Redraws the shown page into the buffer while a form covers the canvas,
                        // replacing the look-ahead page.
                        pageChars = drawPage(bufferImage.getGraphics(), position, true);
                        continue;
                    }

                    // Initializing.
                    case EVENT_INIT: {
                        // Runs once. It loads settings behind the splash, then waits for a key or
                        // splashDelay seconds, and a delay of 0 waits for a key only.
                        initState();
                        long timeEnds = System.currentTimeMillis()  + splashDelay * 1000;
                        while (! keyed) {
                            sleep(100);
                            if (splashDelay != 0) {
                                if (System.currentTimeMillis() > timeEnds) {
                                    break;
                                }
                            }
                        }
                        // The buffer matches the clip size measured by the last paint.
                        bufferImage = Image.createImage(clipWidth, clipHeight);
                        startTime = System.currentTimeMillis();
                        state = 3;
                        splashImage = null;
                        // Devices with neither MIDP 2 nor device control get a menu command on the
                        // canvas.
                        if (!midp2 && !deviceControl) {
                            canvas.addCommand(menuCommand);
                            canvas.setCommandListener(this);
                        }
                        
                        clearLinkState();
                        // With a valid key the reader opens at bookmark slot 0, which destroyApp
                        // fills on exit. Otherwise it asks for the key first.
                        if (checkKey(cipherKey)) {
                            curArg = bookmarkPositions[0];
                            break;
                        }
                        showPassword();
                        continue;
                    }

                    // Activating the link.
                    case EVENT_LINK: {
                        // Acts only when the shown page has a visible link.
                        if (savedFirstLink >= 0) {
                            activateLink();
                        }
                        continue;
                    }

                    default:
                        continue;
                }

                // Drawing page at curArg.
                if (position != curArg) {
                    focusLink = links.length + 1;
                    linkIndex = links.length + 1;
                    // After a jump, the first back step is computed by backward drawing.
                    history[0] = -1;
                } else {
                    focusLink = linkIndex;
                }
                position = curArg;
                // Positions at or past the end draw the last page backward from textLength - 1.
                // For example, with 8000 characters and a 300-character last page, position
                // becomes 7699.
                if (position >= textLength) {
                    position = textLength - 1;
                    pageChars = drawPage(bufferImage.getGraphics(), position, false);
                    position -= pageChars;
                } else {
                    pageChars = drawPage(bufferImage.getGraphics(), position, true);
                }
                showPage();
            }
        } catch (Exception e) {
            // The form shows the last event, the state and both device flags.
            e.printStackTrace();
            showFatalError(new String[] {
                "run " + c + "," + state,
                "" + deviceControl + "," + midp2,
                e.getClass().toString(),
            });
        }
    }

    /** Saves all data to RMS. */
    private void saveAll() {
        // Writes the same record order that loadAll reads, ids 1 to 25.
        int i = 1;
        saveInt(i++, launchCount + 1);
        for (int j = 0; j < 5; j++) {
            saveInt(i++, bookmarkPositions[j]);
            saveText(i++, bookmarkTitles[j]);
        }
        saveInt(i++, lightMode);
        saveInt(i++, lightLevel);
        saveFlag(i++, rotated);
        saveFlag(i++, wordWrapFlag);
        saveInt(i++, lineSpacing);
        saveInt(i++, charSpacing);
        saveInt(i++, colorIndex);
        saveFlag(i++, autoTurn);
        saveInt(i++, idleSeconds);
        saveInt(i++, launchCount);
        // Stores the total reading time: the saved seconds plus this session's.
        saveInt(i++, elapsedTime + (int)((System.currentTimeMillis() - startTime) / 1000));
        saveText(i++, searchText);
        saveInt(i++, fontBase);
        // The key is kept only when the config flag is 1; otherwise 0 is written in its place.
        if (saveKey == 1) {
            saveInt(i++, cipherKey);
        } else {
            saveInt(i++, 0);
        }
    }

    /** Searches the word in text, returns its position or -1. */
    private int search(int pos, String word) {
        // A linear scan from pos. It compares the first character, then the rest, and in
        // case-insensitive mode it lowercases both sides.
        int k = 0;
        if (word == null || word.length() <= 0) {
            return -1;
        }

        // Short pause before searching.
        try {
            Thread.sleep(200);
        } catch (Exception ignore) {
        }

        // Scanning all text.
        if (!caseSensitive) {
            word = word.toLowerCase();
        }
        char c1 = word.charAt(0);
        int len = word.length();
        char ch;
        for (int i = pos; i < textLength; i++) {
            ch = charAt(i);
            if (!caseSensitive) {
                ch = Character.toLowerCase(ch);
            }
            if (ch == c1) {
                // Checking the rest of the word.
                boolean eq = true;
                // Once fewer characters remain than the word needs, no later match can fit, so the
                // search ends.
                if (len > textLength - i) {
                    return -1;
                }
                for (int j = 1; j < len; j++) {
                    char next = charAt(i + j);
                    if (!caseSensitive) {
                        next = Character.toLowerCase(next);
                    }
                    if (next != word.charAt(j)) {
                        eq = false;
                        break;
                    }
                }
                // Word found!
                if (eq) {
                    return i;
                }
            }

            k++;
            // Every 1024 characters the progress gauge moves to the current position.
            if ((k & 1023) == 0) {
                gauges[0].setValue(i);
            }
            
            // Operation aborted by user.
            if (searchCancelled) {
                return -1;
            }
        }
        return -1;
    }

    /** Applies the font base setting. */
    private void applyFont() {
        // If font base is more then supported... roll over.
        if (fontBase >= loadableFontCount + 12) {
            // fontBase runs from 0 to loadableFontCount + 11: the first loadableFontCount values
            // are loadable fonts and the next 12 are system fonts. Example with loadableFontCount
            // 2: values 0–1 are loadable, 2–13 are system fonts 0–11, and 14 wraps to 0.
            fontBase = 0;
        }

        // Loadable fonts come first, then system fonts.
        if (fontBase >= 0 && fontBase < loadableFontCount) {
            font = new TLoadableFont(fontBase);
        } else {
            // Rotated text needs a loadable font. The first one is chosen, or rotation is turned
            // off when there are none.
            if (rotated) {
                if (loadableFontCount > 0) {
                    fontBase = 0;
                    font = new TLoadableFont(fontBase);
                } else {
                    rotated = false;
                    font = new TFont(fontBase);
                }
            } else {
                // System fonts are numbered after the loadable ones. With 2 loadable fonts,
                // fontBase 5 gives system font 3.
                font = new TFont(fontBase - loadableFontCount);
            }
        }
        // A font change resets link focus to the first link.
        linkIndex = 0;
        focusLink = 0;
    }

    /** Saves flag to RMS. */
    private void saveFlag(int val, boolean b) {
        if (b) {
            saveInt(val, 1);
        } else {
            saveInt(val, 0);
        }
    }

    /** Saves value to RMS. */
    private void saveInt(int val, int s) {
        saveText(val, Integer.toString(s));
    }

    /** Saves text to RMS, a negative index adds a record. */
    private void saveText(int index, String s) {
        try {
            // null is stored as one zero character, so the record is not empty, and loadText maps
            // it back to the default.
            if (s == null) {
                s = "\0";
            }
            int n = s.length();
            // Two bytes per character, high byte first, matching loadText.
            byte[] b = new byte[n << 1];
            for (int i = 0; i < n; i++) {
                char ch = s.charAt(i);
                b[i << 1] = (byte)((ch >> 8) & 255);
                b[(i << 1) + 1] = (byte)(ch & 255);
            }
            // A negative index appends a record, which openStore uses to pad the store.
            if (index < 0) {
                recordStore.addRecord(b, 0, b.length);
            } else {
                recordStore.setRecord(index, b, 0, b.length);
            }
        } catch (RecordStoreException ignore) {
        }
    }

    /** Shows about box. */
    private void showAbout() {
        infoForm = new Form(text(900));
        infoForm.append(new StringItem(padded(901), padded(906) + "  \n"));
        infoForm.append(pointImage);
        infoForm.append(new StringItem(padded(902), padded(903)));
        infoForm.append(new StringItem(padded(904), padded(905) + "  \n"));
        showForm(infoForm, FORM_CLOSE);
        // The web command is added after showForm set this object as listener. commandAction opens
        // string 907 when it is chosen.
        infoForm.addCommand(webCommand);
    }

    /** Shows bookmarks form. */
    private void showBookmarks() {
        bookmarksForm = new Form(text(600));
        choices[0] = new ChoiceGroup(text(601), ChoiceGroup.EXCLUSIVE);
        int listed = 0;

        for (int i = 0; i < 5; i++) {
            // Slots holding position 0 are not listed.
            if (bookmarkPositions[i] > 0) {
                // Calculating progress.
                int prc = bookmarkPositions[i] * 100 / textLength;
                choices[0].append(prc + "%, " + bookmarkTitles[i], null);
                listed++;
            }
        }
        // The first entry is preselected. With none listed, only Back is offered.
        if (listed > 0) {
            choices[0].setSelectedIndex(0, true);
        }
        bookmarksForm.append(choices[0]);

        // Adding command to open bookmark.
        if (listed > 0) {
            bookmarksForm.addCommand(openCommand);
        }
        bookmarksForm.addCommand(backCommand);
        showForm(bookmarksForm, 0);
    }

    /** Shows clock form. */
    private void showClock() {
        // Calculating time.
        Calendar cal = Calendar.getInstance();

        // Creating form.
        infoForm = new Form(text(1000));
        cal.setTime(new Date());
        // The date is shown as DD.MM.YYYY; Calendar months start at 0, hence the + 1.
        String str = pad2(cal.get(Calendar.DATE)) + "." + pad2(cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR);
        infoForm.append(new StringItem(text(1001), str + "\n"));
        str = pad2(cal.get(Calendar.HOUR_OF_DAY)) + ":" + pad2(cal.get(Calendar.MINUTE)) + ":" + pad2(cal.get(Calendar.SECOND));
        infoForm.append(new StringItem(padded(1002), str + "\n"));
        infoForm.append(pointImage);
        infoForm.append(new StringItem(padded(1003), elapsedText() + "\n"));
        infoForm.append(new StringItem(padded(1004), launchCount + padded(1005) + "\n"));
        showForm(infoForm, FORM_CLOSE);
    }

    /** Shows help form. */
    private void showHelp() {
        infoForm = new Form(text(700));
        // Help strings come in pairs from 701, a title and then its text, until a title is empty.
        int next = 701;
        while (true) {
            String title = text(next++);
            if (title.length() <= 0) {
                break;
            }
            infoForm.append(pointImage);
            infoForm.append(new StringItem(title, padded(next++) + "\n"));
        }

        showForm(infoForm, FORM_CLOSE);
    }

    /** Shows stats form. */
    private void showStats() {
        infoForm = new Form(text(800));

        infoForm.append(pointImage);
        infoForm.append(new StringItem(padded(801), text(813) + "  \n"));
        infoForm.append(pointImage);
        // The percentage uses integer division: position 2000 of 8000 gives 25.
        String reading = padded(803) + textLength + padded(804) + position * 100 / textLength + padded(805) + elapsedText() + padded(806) + launchCount + padded(807) + "\n";
        infoForm.append(new StringItem(padded(802), reading));
        infoForm.append(pointImage);
        infoForm.append(new StringItem(padded(808), text(814) + "  \n"));
        infoForm.append(pointImage);
        String speed = padded(809) + maxDrawTime + padded(810) + maxReadChars;
        // Speed is characters per second for the largest page, so 1200 characters in 40 ms gives
        // 30000. It is left out when the time is 0.
        if (maxDrawTime != 0) {
            speed += padded(811) + maxReadChars * 1000 / maxDrawTime + padded(812);
        }
        infoForm.append(new StringItem(padded(815), speed));
        showForm(infoForm, FORM_CLOSE);
    }

    /** Shows options form. */
    private void showOptions() {
        optionsForm = new Form(text(400));

        choices[0] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        choices[0].append(text(401), null);
        choices[0].setSelectedIndex(0, autoTurn);
        optionsForm.append(choices[0]);

        // A numeric field of up to 4 digits, so the delay can be at most 9999 seconds.
        fields[0] = new TextField(text(402), Integer.toString(idleSeconds), 4, TextField.NUMERIC);
        optionsForm.append(fields[0]);

        showForm(optionsForm, FORM_OPTION);
    }

    /** Shows light form. */
    private void showLight() {
        // Without device control only a notice is shown, with a close command.
        if (deviceControl) {
            lightForm = new Form(text(100));

            choices[0] = new ChoiceGroup(text(101), ChoiceGroup.EXCLUSIVE);
            choices[0].append(text(102), null);
            choices[0].append(text(103), null);
            choices[0].append(text(104), null);
            choices[0].append(text(105), null);
            choices[0].append(text(106), null);
            choices[0].append(text(107), null);
            // Choice positions 0 to 5 are the light modes that the timer in run() handles.
            choices[0].setSelectedIndex(lightMode, true);
            lightForm.append(choices[0]);

            // An interactive gauge from 0 to 100 for the level passed to setLight.
            gauges[0] = new Gauge(text(108), true, 100, lightLevel);
            lightForm.append(gauges[0]);

            showForm(lightForm, FORM_OPTION);
        } else {
            infoForm = new Form(text(100));
            infoForm.append(new StringItem(text(109), " "));
            showForm(infoForm, FORM_CLOSE);
        }
    }

    /** Shows settings form. */
    private void showSettings() {
        // Creating form.
        settingsForm = new Form(text(200));

        // Creating first choices.
        choices[0] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        choices[0].append(text(201), null);
        choices[0].setSelectedIndex(0, rotated);
        settingsForm.append(choices[0]);

        choices[1] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        choices[1].append(text(202), null);
        choices[1].setSelectedIndex(0, wordWrapFlag);
        settingsForm.append(choices[1]);

        // Appending field for line spacing.
        fields[0] = new TextField(text(203), Integer.toString(lineSpacing), 2, TextField.ANY);
        settingsForm.append(fields[0]);

        // Appending field for char spacing.
        fields[1] = new TextField(text(207), Integer.toString(charSpacing), 2, TextField.ANY);
        settingsForm.append(fields[1]);


        // Appending field for font base setting.
        fields[2] = new TextField(text(211) + (12 + loadableFontCount - 1), Integer.toString(fontBase), 2, TextField.NUMERIC);
        settingsForm.append(fields[2]);

        // Appending choice for color.
        choices[4] = new ChoiceGroup(text(212), ChoiceGroup.EXCLUSIVE);
        // Each colour scheme becomes a 24 by 12 swatch: background, text and link thirds with a
        // black border.
        int w = 8;
        int h = 12;
        for (int i = 0; i < colorCount; i++) {
            Image imgItem = Image.createImage(w * 3, h);
            Graphics g = imgItem.getGraphics();
            g.setColor(backColors[i]);
            g.fillRect(0, 0, w, h);
            g.setColor(textColors[i]);
            g.fillRect(w, 0, w, h);
            g.setColor(linkColors[i]);
            g.fillRect(w + w, 0, w, h);
            g.setColor(0);
            g.drawRect(0, 0, w * 3 - 1, h - 1);
            choices[4].append(" ", imgItem);
        }
        choices[4].setSelectedIndex(colorIndex, true);
        settingsForm.append(choices[4]);

        showForm(settingsForm, FORM_OPTION);
    }

    /** Shows fatal error form. */
    public void showFatalError(String[] err) {
        infoForm = new Form(text(1200));
        // Adding errors.
        if (err != null) {
            for (int i = 0; i < err.length; i++) {
                infoForm.append(err[i]);
            }
        }

        // Adding exit command.
        exitCommand = new Command(text(1107), Command.EXIT, 10);
        infoForm.addCommand(exitCommand);
        infoForm.setCommandListener(this);
        // Clearing screenReady blocks reading keys behind the error form.
        screenReady = false;
        display.setCurrent(infoForm);
    }

    /** Shows desired form. */
    private void showForm(Displayable displ, int type) {
        // Adding commands.
        switch (type) {
            // FORM_OPTION adds go and back, and FORM_CLOSE adds close. Other types add nothing,
            // the caller having added its own commands.
            case FORM_OPTION: {
                displ.addCommand(goCommand);
                displ.addCommand(backCommand);
                break;
            }

            case FORM_CLOSE: {
                displ.addCommand(closeCommand);
                break;
            }
        }
        displ.setCommandListener(this);
        // Clearing screenReady stops reading keys until showPage finishes again.
        screenReady = false;
        display.setCurrent(displ);
        if (displ != searchForm) {
            // The buffer holds the pre-drawn next page. Redrawing the current page here lets
            // EVENT_SHOW show it again when the form closes.
            postEvent(EVENT_REFRESH, 0);
        }
    }

    /** Shows the main menu. */
    private void showMenu() {
        menu = new List(text(50), List.IMPLICIT);
        // When the shown page has a link, its action comes first, labelled by the type of the
        // focused link. commandAction shifts indexes to match.
        if (savedFirstLink >= 0) {
            switch (links[linkIndex].type) {
                // Showing image.
                case TLinkItem.IMAGE:
                case TLinkItem.IMAGE_OBJECT: {
                    menu.append(text(51), null);
                    break;
                }

                // Launching url from link.
                case TLinkItem.URL: {
                    menu.append(text(52), null);
                    break;
                }

                // Calling phone number.
                case TLinkItem.PHONE: {
                    menu.append(text(53), null);
                    break;
                }

                // Sending sms.
                case TLinkItem.SMS: {
                    menu.append(text(54), null);
                    break;
                }

                // Going to new page.
                case TLinkItem.LABEL: {
                    menu.append(text(55), null);
                    break;
                }
            }
        }


        // Appending all.
        int ch = 0;
        String www = text(306);
        // Menu items are strings 0, 1, 2 and on, up to the first empty one. String 306, when
        // longer than one character, goes before item 8.
        while (true) {
            String title = text(ch);
            if (title.length() == 0) {
                break;
            }
            if (ch == 8 && www.length() > 1) { // If can open web pages...
                menu.append(www, null); // One more item.
                menu.append(title, null);
            } else {
                menu.append(title, null);
            }
            if (title.length() == 0) {
                break;
            }
            ch++;
        }

        // Adding commands and drawing the form.
        menu.addCommand(selectCommand);
        menu.addCommand(backCommand);
        if (midp2) {
            menu.setSelectCommand(selectCommand);
        }
        showForm(menu, 0);
        // Set after showing, so commandAction's 400 ms guard counts from this moment.
        listOpenTime = System.currentTimeMillis();
    }

    /** Shows goto form. */
    private void showGoto() {
        gotoForm = new Form(text(300));
        choices[0] = new ChoiceGroup(text(301), ChoiceGroup.EXCLUSIVE);
        choices[0].append(text(302), null);
        choices[0].append(text(303), null);
        choices[0].append(text(304), null);
        choices[0].append(text(305), null);
        choices[0].setSelectedIndex(0, true);
        gotoForm.append(choices[0]);

        // Adding input text field.
        fields[0] = new TextField(null, Integer.toString(position * 100 / textLength), 5, TextField.NUMERIC);
        gotoForm.append(fields[0]);

        gotoForm.addCommand(openCommand);
        gotoForm.addCommand(backCommand);
        showForm(gotoForm, 0);
    }

    /** Shows password form. */
    private void showPassword() {
        passwordForm = new Form(text(1300));
        // Prefilled with the current key. A right entry redraws from the start and a wrong one
        // exits, as commandAction handles it.
        fields[0] = new TextField(text(1301), Integer.toString(cipherKey), 20, TextField.NUMERIC);
        passwordForm.append(fields[0]);
        showForm(passwordForm, FORM_CLOSE);
    }

    /** Shows search progress form. */
    private void showSearch(int pos) {
        // Creating searchForm.
        searchForm = new Form(text(505));

        // Creating gauge.
        gauges[0] = new Gauge(searchText, false, textLength - 1, pos);
        searchForm.append(gauges[0]);

        searchForm.addCommand(backCommand);
        // Because this is searchForm, showForm posts no refresh, so the EVENT_FIND posted just
        // before stays pending.
        showForm(searchForm, 0);
    }

    /** Shows the drawn page and draws the next page into the buffer. */
    private int showPage() {
        // Runs on the worker. It brings the canvas back, hands it the buffer, and blocks until
        // drawBuffer has painted it.
        display.setCurrent(canvas);
        synchronized (bufferImage) {
            try {
                // The link state of the page being shown is copied out before the buffer is
                // reused. Menus, keys and EVENT_SHOW read these saved values, not the ones left by
                // the look-ahead drawing below.
                linkIndex = focusLink;
                savedFirstLink = firstLinkHit;
                savedLastLink = lastLinkHit;
                bufferReady = true;
                canvas.repaint();
                // wait releases the buffer monitor so drawBuffer can take it, and drawBuffer's
                // notify resumes this thread.
                bufferImage.wait();
            } catch (Exception ignore) {
            }
        }
        lastAutoTime = System.currentTimeMillis();
        // From here keys are accepted, and auto turn counts from this moment.
        screenReady = true;
        Graphics g = bufferImage.getGraphics();
        // The next page is drawn into the buffer straight away, so EVENT_NEXT can show it without
        // drawing. targetPos and visibleCount describe that pending page.
        targetPos = position + pageChars;
        // A focus beyond every link makes the look-ahead page focus its first visible link.
        focusLink = links.length + 1;
        visibleCount = drawPage(g, targetPos, true);
        return visibleCount;
    }

    /** Shows search settings form. */
    private void showFind() {
        findForm = new Form(text(500));

        fields[0] = new TextField(text(501), searchText, 40, 0);
        findForm.append(fields[0]);

        choices[0] = new ChoiceGroup(text(502), ChoiceGroup.MULTIPLE);
        choices[0].append(text(503), null);
        choices[0].append(text(504), null);
        choices[0].setSelectedIndex(0, fromStart);
        choices[0].setSelectedIndex(1, caseSensitive);
        findForm.append(choices[0]);

        showForm(findForm, FORM_OPTION);
    }

    /** Waits for the specified state to be painted. */
    private void waitForState(int st) {
        // Repaints and checks up to 10 times, 200 ms apart, and continues after about 2 seconds
        // even if the state never painted.
        for (int i = 0; i < 10; i++) {
            if (lastState == st) {
                return;
            }
            canvas.repaint();
            sleep(200);
        }
    }

    /** Nothing. */
    public void startApp() {
    }

    /** Vibrates depending on the result and redraws the page. */
    public void update(int arg) {
        // Under MIDP 2, a result of 0 or less vibrates for half a second and 1 for a full second;
        // the page is redrawn either way.
        if (arg <= 0) {
            if (midp2)
                display.vibrate(500);
        }
        if (arg == 1) {
            if (midp2)
                display.vibrate(1000);
        }
        postEvent(EVENT_DRAW, position);
    }

    /** Visits character, registers the link at it and returns the character. */
    private int visitChar(int x, int y, int pos) {
        // Returns the character, which drawPage keeps as the current link run. Characters that are
        // not markers, or any character when no links exist, return at once.
        char cmd = charAt(pos);
        if ((cmd < linkCharMin) || (cmd > linkCharMax) || (links == null)) {
            return cmd;
        }
        int index = cmd - linkCharMin;
        // Other links store where they were drawn, which the focus cursor and tap focus use.
        // Inline image markers are not updated.
        if (links[index].type != TLinkItem.IMAGE_OBJECT) {
            links[index].update(x, y, pos);
        }
        
        // Registering visible link.
        if (firstLinkHit < 0) {
            // First and last visible link indexes, in drawing order.
            firstLinkHit = index;
        }
        lastLinkHit = index;

        // Focusing the link nearest to the pointer press.
        if (touchScreen) {
            int lx = links[index].x;
            int ly = links[index].y;
            if (! rotated) {
                // Horizontal: a link at or above-left of the tap, and not above-left of the
                // current best, takes focus. The last such link before the tap in reading order
                // wins.
                if ((pointerX >= lx) && (pointerY >= ly) && (touchLinkX <= lx) && (touchLinkY <= ly)) {
                    touchLinkX = lx;
                    touchLinkY = ly;
                    focusLink = index;
                }
            } else {
                if (touchLinkX == -1) {
                    // Rotated columns run right to left, so the best candidate starts at twice the
                    // width and moves left toward the tap.
                    touchLinkX = clipWidth << 1;
                }
                if ((pointerX <= lx) && (pointerY >= ly) && (touchLinkX >= lx) && (touchLinkY <= ly)) {
                    touchLinkX = lx;
                    touchLinkY = ly;
                    focusLink = index;
                }
            }
        }
        return cmd;
    }

    /** Moves focus to the previous link. */
    private void prevLink() {
        // Going below the first visible link wraps to the last in drawPage.
        linkIndex--;
        postEvent(EVENT_DRAW, position);
    }
}
