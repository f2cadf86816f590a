/*
 * Shows a remote machine's screen in a Swing panel and sends local keyboard and mouse input to
 * native methods, with a floating toolbar and menus for options, macros, recording and dialogs.
 * The constructor hands two direct buffers, one for frame pixels and one for the cursor, to native
 * init, and go() then starts the decode, worker, catch and quick-cursor threads plus a one-second
 * and a three-second timer. The decode thread calls runImage under protocolLock, copies changed
 * pixels into rawData, which backs the BufferedImage that paintComponent draws, and applies option
 * changes. The worker, catch and quick-cursor threads wait until thread_normal_start becomes 1
 * before they work.
 */
package tw.com.obterel.ikvm.ui;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.bean.PlatformInfo;
import tw.com.obterel.ikvm.KVMParam;
import tw.com.obterel.ikvm.bean.HotKey;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.bean.KeyboardMode;
import tw.com.obterel.ikvm.bean.MouseMode;
import tw.com.obterel.ikvm.bean.OptionInfo;
import tw.com.obterel.ikvm.bean.UserInterfaceStyle;
import tw.com.obterel.ikvm.bean.YUVMode;
import tw.com.obterel.ikvm.jni.RMConnection;
import tw.com.obterel.ikvm.util.FullScreenFileChooser;
import tw.com.obterel.ikvm.util.KeyMap;
import tw.com.obterel.ikvm.util.VideoRecorder;
import tw.com.obterel.ikvm.util.ZipFile;
import tw.com.obterel.vstorage.VirtualStorage;

public class RemoteVideo extends JPanel
        implements MouseInputListener, MouseWheelListener {

    /**
     * Counts the cursor-only repaints that getQuickCursorUpdate queued since the last ResetTask
     * tick. ResetTask adds the count to the window title when it is above zero and sets it back to
     * 0 every second, so the value is always a per-second rate.
     */
    private int quickCursorRate = 0;
    private int QCRef = 0;
    private boolean isDrawScreen = false;
    /**
     * Set true by getQuickCursorUpdate once it has queued a cursor repaint, and cleared by
     * paintComponent after the cursor is drawn. While it is true, further cursor updates return at
     * once, so at most one cursor repaint is pending at any time.
     */
    private boolean isDrawCursor = false;
    /**
     * While true, the decode loop makes a single runImage call per pass, the quick-cursor thread
     * only sleeps in 50 ms steps, and neither paintComponent nor getQuickCursorUpdate draws the
     * cursor overlay. errorHandler sets it back to false after playback stops (-4) or unloads
     * (-5).
     */
    private boolean replayRecord = false;
    private boolean ready = false;
    /**
     * Sizes rawData and frameBuffer once, at construction, as the largest frame they can hold:
     * 1920 * 1200 = 2,304,000 ints, or 9,216,000 bytes in frameBuffer. A resolution whose pixel
     * count is larger has no room in these arrays.
     */
    private static final int MAX_RES_WIDTH = 1920;
    private static final int MAX_RES_HEIGHT = 1200;
    /**
     * Used at startup, and by changeResolution whenever it receives a width or height below 1,
     * which is how the no-signal state is shown.
     */
    private static final int DEFAULT_RES_WIDTH = 640;
    private static final int DEFAULT_RES_HEIGHT = 480;
    private static final int BITS_PER_PIXEL = 32;
    /**
     * Red sits in the lowest byte, green in the second and blue in the third, so a pixel int of
     * 0x00112233 shows red 0x33, green 0x22 and blue 0x11. The frame and cursor images both use
     * these masks, and with no alpha mask every pixel is opaque.
     */
    private static final int RED_MASK = 0x000000FF;
    private static final int GREEN_MASK = 0x0000FF00;
    private static final int BLUE_MASK = 0x00FF0000;
    private static final int[] BAND_MASK = {RED_MASK, GREEN_MASK, BLUE_MASK};
    /**
     * The choices offered when a recording starts. The chosen "WxH" string is split on 'x' into
     * width and height for VideoRecorder, and index 2, "1024x768", is the preselected entry.
     */
    private static final String[] SUPPORTED_VIDEO_RESOLUTION = {"640x480",
        "800x600", "1024x768", "1280x1024"};
    private Viewer parent;
    /**
     * Lets anonymous Runnables and the inner classes reach this panel directly, for repaint,
     * cursor changes and the resolution fields.
     */
    private RemoteVideo self;
    /**
     * The remote resolution as a mutable Dimension. changeResolution updates it together with
     * resWidth and resHeight; getPreferredSize clones it before scaling, and the single-mouse
     * handlers use its halves as the panel centre.
     */
    private Dimension resolution;
    private InfoRepository infoRepository;
    private KVMInfoRepository kvmInfoRepository;
    private int resWidth;
    private int resHeight;
    /**
     * Allocated once at the maximum size and shared through DataBufferInt with bi, so pixels the
     * decode thread copies in show up in the image with no new image built. Only the first
     * resWidth * resHeight ints, or 1280 * 1024 on the capped platform, belong to the current
     * frame.
     */
    private int[] rawData;
    private DataBuffer dbInt;
    private WritableRaster writeableRaster;
    private ColorModel directCM;
    /**
     * Rebuilt over the same rawData on every resolution change. paintComponent draws it,
     * VideoRecorder reads it as its data source and the screenshot action writes it to a JPEG
     * file.
     */
    private BufferedImage bi;
    private VideoRecorder vr;
    /**
     * Frame rate handed to VideoRecorder when a recording starts.
     */
    private int videoFps = 4;
    /**
     * Start at -1 so the first cursor header that getQuickCursorUpdate reads never matches them,
     * which forces the cursor raster to be rebuilt at the real cursor size.
     */
    private int cursorWidth;
    private int cursorHeight;
    /**
     * Holds the five header ints read from the start of cursorBuffer: [0] equal to 1 selects
     * quick-cursor mode, [1] and [2] are the cursor x and y, and [3] and [4] its width and height.
     * cursorPositionClone is a snapshot that paintComponent reads, so the decode thread's later
     * reads into cursorPosition do not move a cursor that is being drawn.
     */
    private int[] cursorPosition;
    private int[] cursorPositionClone;
    /**
     * 4096 ints, room for a 64 by 64 cursor image, which is the most the cursor buffer carries
     * after its header.
     */
    private int[] cursorData;
    private DataBuffer cursorDBInt;
    private WritableRaster cursorWriteableRaster;
    private ColorModel cursorDirectCM;
    private BufferedImage cursorBI;
    /**
     * Direct buffers handed to native init and read from Java through asIntBuffer. No order() call
     * is made, so the int views use the buffer's default big-endian order.
     */
    private ByteBuffer frameBuffer;
    private ByteBuffer cursorBuffer;
    /**
     * Created anew in scheduleTasks and cancelled by cancelTasks and closeRemoteVideo; a cancelled
     * Timer cannot take new tasks, which is why each restart builds a fresh one.
     */
    private Timer scheduler;
    /**
     * One-shot timer for the automatic end of a recording; null whenever no such stop is pending,
     * and every path that ends a recording cancels it and sets it back to null.
     */
    private Timer recScheduler;
    /**
     * Runs the delayed key presses of STABLE keyboard mode; this one Timer lives for the whole
     * panel, while each delayed press gets its own repeatKeyTask.
     */
    private Timer keyScheduler;
    /**
     * Bit mask of the mouse buttons held: 1 for button 1, 2 for button 2 and 4 for button 3, set
     * on press and cleared on release, and passed as the button argument of every mouseAction
     * call.
     */
    private int mouseState;
    /**
     * Counts paints plus decode passes that produced nothing to paint; ResetTask shows the smaller
     * of this and the native getFPS() value as the frame rate and then clears it.
     */
    private int refreshRate;
    private double refreshTime;
    /**
     * True in windowed mode and false while enableFullScreen holds a full-screen window.
     * doMouseAction divides pointer coordinates by the image scale only while it is true.
     */
    public boolean adjustSize;
    /**
     * Flipped each time the local cursor is hidden or restored. showCurcor restores the default
     * cursor when it is true and hides the cursor when it is false, then flips it.
     */
    private boolean shown;
    /**
     * Set by changeResolution when it receives a size below 1; while set, the decode loop drops
     * queued regions and ResetTask and the toolbar show "No Signal".
     */
    private boolean noSignal;
    /**
     * Loop condition of the decode thread and of LazyWorker's platform poll. closeRemoteVideo
     * clears it first so both loops end before the native side is torn down.
     */
    private boolean doDecode;
    /**
     * Last pointer position relative to the image origin, unscaled, kept so that wheel events and
     * hot key 0 can send a mouse report at the same place.
     */
    private int lastX;
    private int lastY;
    /**
     * recordPath is the AVI path chosen in the save dialog; when quick-cursor mode stops a
     * recording, a new thread compresses tmpPath into recordPath.
     */
    private String recordPath;
    private String tmpPath;
    private String alterPath;
    /**
     * Counts ResetTask ticks, one per second, and is set to 0 when a recording starts; its value
     * mod 3 picks how many dots follow " - Recording" in the title.
     */
    private int recordTime;
    /**
     * saveImagePath is the user's target for a screenshot and tmpImagePath the temporary JPEG it
     * is copied from.
     */
    private String saveImagePath;
    private String tmpImagePath;
    private String thePath;
    private Thread quickCursorThread;
    /**
     * The rectangle the cursor covered at its last update, in unscaled image coordinates and
     * unscaled size; getQuickCursorUpdate repaints it next time so the old cursor image is erased.
     */
    private int dirtyCursorW = 0;
    private int dirtyCursorH = 0;
    private int dirtyCursorPosX = 0;
    private int dirtyCursorPosY = 0;
    private Thread decodeThread;
    private Thread workerThread;
    private Thread catchThread;
    /**
     * Set by setViewerConfig and sent back by privilegeCtrl when it answers a logout record.
     */
    public int sessionID;
    public ToolBarWindow toolbar;
    public VirtualStorage vs;
    public HotKeyFrame hotKeyDialog;
    public OptionFrame optionDialog;
    public onScreenKeyboard kb;
    /**
     * Static, so all panels share one user list; each constructor replaces it with a new frame.
     */
    public static UserListFrame userListDialog;
    private JInternalFrame hotKeyInFrame;
    private JInternalFrame vsInFrame;
    private JPanel vsInFramePane;
    private JInternalFrame kbInFrame;
    private JInternalFrame optionInFrame;
    private JInternalFrame privilegeInFrame;
    /**
     * BlockThreadWithAbnormalConnect returns only once this equals 1; setNormalStart is how it is
     * set, and until then every waiting thread polls it every 500 ms.
     */
    public int thread_normal_start = 0;
    /**
     * Picks the message errorHandler shows after a failed reconnect: a fixed English text while
     * ONLINE, and uiString[54] after privilegeCtrl has switched it to LOGOUT.
     */
    private WebStatus wStatus;
    /**
     * Seven hot keys loaded from Preferences; the index of the matching entry chooses the action
     * in doHotKey, from 0 for mouse sync through 6 for the toolbar toggle.
     */
    private HotKey[] hotkeys;
    /**
     * Set by the Hold menu items while the matching key is held down on the remote side.
     * processKeyEvent swallows the local release of that key so the remote key stays down, and
     * closeRemoteVideo sends a release for any flag still set.
     */
    private boolean macroHoldRightAlt;
    private boolean macroHoldLeftAlt;
    private boolean holdRightWin;
    private boolean holdLeftWin;
    /**
     * STABLE keyboard mode state of the single key held locally: virtualKey -1 means no key, and
     * isFired becomes true once a press for it has been sent. taskKey is the copy that
     * repeatKeyTask sends, so it does not read pressedKey as the key thread changes it.
     */
    private keyInfo pressedKey;
    private keyInfo taskKey;
    private repeatKeyTask rKeyTask;
    /**
     * NORMAL keyboard mode: the scan code of the last key whose press was sent, or -1. Repeated
     * press events of that same key are not sent again; its release clears the filter. Example:
     * holding A sends one press, drops the local auto-repeat presses, then sends one release.
     */
    private int keySendingFilter;
    /**
     * stepFrame asks the decode loop to pause after one more pass; stopRender keeps the loop
     * sleeping in 500 ms steps at the end of a pass until it is cleared.
     */
    private boolean stepFrame = false;
    private boolean stopRender = false;
    /**
     * Queue of changed regions filled by addClipBounds and emptied by the decode thread; each
     * entry holds tile indexes in x and y and the tile size in width and height, and the decode
     * loop turns them into pixel rectangles.
     */
    public List<Rectangle> arrayList;
    /**
     * When true, the decode loop copies the whole frame instead of the queued regions and then
     * clears it; it starts true and addClipBounds(-1, -1) sets it again.
     */
    public boolean fullFrameUpdate;
    private TimerTask resetTask;
    private TimerTask keepAliveTask;
    /**
     * Scan codes pressed through keyboardActionWithHold and not yet released. A key pressed twice
     * appears twice and each release removes one entry; releasePressedKeys sends a release for
     * every entry left.
     */
    private List<Integer> pressedKeys;
    /**
     * Static and created once by the first constructor that succeeds; it moves the real pointer in
     * single-mouse mode. A creation failure is ignored and leaves it null.
     */
    private static Robot smmRobot = null;
    /**
     * 1 while single-mouse capture is on: the local cursor is hidden and the pointer is pulled
     * back to the panel centre after every move, press, release or exit.
     */
    private int smm_cursor_hide = 0;
    /**
     * Screen position where capture began, restored by SetOrgMousePosition when capture ends.
     */
    public int x_rel_org = 0;
    public int y_rel_org = 0;
    /**
     * In single-mouse capture, the pointer's offset from the panel centre, which doMouseAction
     * sends as the mouseAction coordinates instead of an absolute position.
     */
    public int delta_x;
    public int delta_y;
    /**
     * Serialises runImage between the decode thread and the quick-cursor thread, so two threads
     * never run it at the same time.
     */
    private Object protocolLock;
    /**
     * Guards redraw. enableFullScreen clears redraw while it disposes and shows the frame again,
     * and both paintComponent methods skip drawing while it is false.
     */
    private final Object lock;
    private boolean redraw;
    private boolean keyboardMouseEnabled;
    private boolean vstorageEnabled;
    /**
     * Time of the last full-screen toggle through hot key 2; a second toggle within 1000 ms is
     * ignored.
     */
    private long prevFullScreen;
    /**
     * Static; true while dialogs are shown as internal frames of this panel, which
     * changeDialogSytle sets on entering full screen and clears on leaving.
     */
    public static boolean screnMode;
    native private boolean setReplayRecord();

    /**
     * Called by the constructor, and again by connectionRetry after destory, always with the same
     * two direct buffers, which is why those buffers are allocated once and kept.
     */
    native private void init(Class clazz, ByteBuffer frameBuffer, ByteBuffer cursorBuffer);

    native private void destory();
    
    native private int getCapsLED();
    
    native private void changeLEDstate(int cl, int s, int n, int c, int nl,int sl, int cpl);
    
    native private void getLEDstate();
    
    native private void setLEDstate();

    /**
     * keyMode 1 is used for presses and 0 for releases, as sendCtrlAltDel marks; STABLE mode and
     * the Type items also pass 2, a mode that keyboardActionWithHold does not track in
     * pressedKeys.
     */
    public native void keyboardAction(int virtualKey, int scanKey, int extendKey,
            int keyMode, int cl, int s, int n);

   
    /**
     * catchLoop runs on CatchThread after the start gate opens; closeRemoteVideo calls stopCatch
     * and then joins that thread for up to 2 s.
     */
    public native void doCatch(int catch_count);

    public native void catchLoop();

    public native void stopCatch();

    /**
     * Callers read its result: 0 marks a new image, 4 makes the decode loop call it again, -1 is
     * passed on to getDecodeImage in quick-cursor mode, and the quick-cursor thread ignores the
     * value.
     */
    native private int runImage();

    native private void updateImage();

    native private int getDecodeImage(int reset_counter);

    native private void changeScreenInfo(int quality, int yuvMode);

    native private int getScreenLevel();

    native private int getScreenMode();

    native private int getFPS();

    native private void resetFPS();

    public native void refresh();

    /**
     * x and y are image coordinates or, in single-mouse capture, offsets from the panel centre;
     * button is the mouseState mask; wheel is the wheel rotation, or 0.
     */
    public native void mouseAction(int x, int y, int button, int wheel);

    native private int getMouseMode();

    native private void setMouseMode(int value);

    public native void syncMouse();

    native private void updateInfo();

    native private void hotPlug();

    native private int getPlatVer();

    native private void getScreenUILang();

    native private void setScreenUILang(int uiLang);

    native private void setQosParameter(int outgoVideo, int incomeVideo, int sensitiveness);

    public static native void sendPrivilegeCtrl(int SessionID, int selection, byte[] tmp);

    native private void sendKeepAliveAck();

    public native boolean screenRecordingStartCapture(String output_filepath);

    public native boolean screenRecordingStopCapture();

    public native boolean screenRecordingLoad(String filePath);

    public native boolean screenRecordingStop();

    public native boolean screenRecordingUnload();

    /**
     * Waits for the start gate, then runs catchLoop on its own thread for as long as that call
     * lasts; scheduleTasks starts a new one only when this thread has ended.
     */
    private class CatchThread implements Runnable {

        public void run() {
            
            BlockThreadWithAbnormalConnect();

            catchLoop();
        }
    }

    /**
     * Copies a file in 1024-byte chunks. A missing source or a target that cannot be opened shows
     * an error dialog; other I/O errors are only printed.
     */
    public static class CopyFile {

        private static void copyfile(File srFile, File dtFile) {
            try {
                InputStream in = new FileInputStream(srFile);
                OutputStream out = new FileOutputStream(dtFile);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop; each positive count is
                // written out unchanged.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            } catch (FileNotFoundException ex) {
                System.out.println(ex.getMessage() + " in the specified directory.");
                JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    /**
     * Sets up everything before any thread runs: hot keys load before HotKeyFrame because the
     * frame gets the array, the buffers are allocated before native init receives them, and the
     * threads are built here but started only by go().
     */
    public RemoteVideo(Viewer parent, InfoRepository infoRepository,
            KVMInfoRepository kvmInfoRepository) {
        super();
        this.parent = parent;
        this.infoRepository = infoRepository;
        this.kvmInfoRepository = kvmInfoRepository;
        this.self = this;
        this.arrayList = new ArrayList<Rectangle>();
        this.fullFrameUpdate = true;
        this.pressedKeys = new ArrayList<Integer>();
        this.lock = new Object();
        this.protocolLock = new Object();
        this.redraw = true;
        keyboardMouseEnabled = false;
        vstorageEnabled = false;

        resWidth = DEFAULT_RES_WIDTH;
        resHeight = DEFAULT_RES_HEIGHT;
        resolution = new Dimension(resWidth, resHeight);
        adjustSize = true;
        noSignal = false;
        doDecode = true;
        mouseState = 0;
        refreshRate = 0;
        refreshTime = 0;
        shown = false;
        lastX = 0;
        lastY = 0;
        // Seven slots, matched by index to KVMParam.HOT_KEY_STRING and the default key tables,
        // which loadHotKey walks with hotkeys.length as its bound.
        hotkeys = new HotKey[7];
        loadHotKey();
        hotKeyDialog = new HotKeyFrame(parent, infoRepository,
                kvmInfoRepository.getOptinoInfo(), hotkeys);

        userListDialog = new UserListFrame(parent, infoRepository);

        kbInFrame = new JInternalFrame("English Keyboard ", false, true, false, false);
        kbInFrame.setLocation(20, 20);
        kbInFrame.setVisible(false);
        kb = new onScreenKeyboard(this, infoRepository);
        kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
        kb.keyboard.setFocusable(true);
        kb.setState(0);
        resWidth = DEFAULT_RES_WIDTH;
        resHeight = DEFAULT_RES_HEIGHT;
        // Allocated once at the maximum size; DataBufferInt uses only its first resWidth *
        // resHeight ints, 307,200 at 640x480, and changeResolution reuses the same array.
        rawData = new int[MAX_RES_WIDTH * MAX_RES_HEIGHT];
        dbInt = new DataBufferInt(rawData, resWidth * resHeight);
        // The scanline stride equals the width, so pixel (x, y) lives at index y * resWidth + x;
        // at 640x480 pixel (10, 2) is index 1290.
        writeableRaster = Raster.createPackedRaster(dbInt, resWidth, resHeight,
                resWidth, BAND_MASK, null);
        directCM = new DirectColorModel(BITS_PER_PIXEL, RED_MASK, GREEN_MASK, BLUE_MASK);
        bi = new BufferedImage(directCM, writeableRaster, false, null);

        cursorWidth = -1;
        cursorHeight = -1;
        cursorPosition = new int[5];
        cursorPositionClone = new int[5];
        cursorData = new int[4096];
        cursorDBInt = new DataBufferInt(cursorData, 4096);
        // The first cursor image is 64 by 64 with a stride of 64; getQuickCursorUpdate replaces it
        // once a header gives the real size.
        cursorWriteableRaster = Raster.createPackedRaster(cursorDBInt, 64, 64, 64, BAND_MASK, null);
        cursorDirectCM = new DirectColorModel(BITS_PER_PIXEL, RED_MASK, GREEN_MASK, BLUE_MASK);
        cursorBI = new BufferedImage(cursorDirectCM, cursorWriteableRaster, false, null);

        // Four bytes per pixel at the maximum resolution, 9,216,000 bytes; the cursor buffer below
        // holds (4096 + 5) * 4 = 16,404 bytes, which is 4101 ints.
        frameBuffer = ByteBuffer.allocateDirect(MAX_RES_WIDTH * MAX_RES_HEIGHT * 4);
        // 5 header ints followed by a 64x64 cursor image
        cursorBuffer = ByteBuffer.allocateDirect(((64 * 64) + 5) * 4);

        // Must run after both buffers exist, since native init receives them here; connectionRetry
        // calls it again with the same buffers after destory.
        init(RemoteVideo.class, frameBuffer, cursorBuffer);

        setFocusable(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        // Keeps Tab and Shift+Tab from moving focus, so they reach processKeyEvent and can be sent
        // to the remote side.
        setFocusTraversalKeysEnabled(false);

        // With no layout manager, the internal frames and the toolbar keep the positions set
        // through setLocation and setBounds.
        setLayout(null);
        setBackground(Color.WHITE);

        // Thread objects start only once, so go() starts them a single time; scheduleTasks builds
        // a new catch thread when the old one has ended.
        quickCursorThread = new Thread(new quickCursorThread());
        decodeThread = new Thread(new DecodeThread());
        workerThread = new Thread(new LazyWorker());
        catchThread = new Thread(new CatchThread());
        keyScheduler = new Timer();

        hotKeyInFrame = new JInternalFrame("Hotkey Settings ", false, true, false, false);
        hotKeyInFrame.setLocation(20, 20);
        hotKeyInFrame.setSize(200, 200);
        hotKeyInFrame.setVisible(false);

        vsInFrame = new JInternalFrame("Virtual Storage", false, true, false, false);
        vsInFrame.setLocation(20, 20);
        vsInFrame.setSize(200, 200);
        vsInFrame.setVisible(false);
        vsInFramePane = new JPanel();
        vsInFramePane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        vsInFramePane.setLayout(null);
        vsInFrame.setContentPane(vsInFramePane);

        optionInFrame = new JInternalFrame("Options ", false, true, false, false);
        optionInFrame.setLocation(20, 20);
        optionInFrame.setSize(200, 200);
        optionInFrame.setVisible(false);

        privilegeInFrame = new JInternalFrame("User List ", false, true, false, false);
        privilegeInFrame.setLocation(20, 20);
        privilegeInFrame.setSize(200, 200);
        privilegeInFrame.setVisible(false);

        // The internal frames are children of this panel so they can appear inside the full-screen
        // window, where frameSwitch moves dialog contents into them.
        this.add(hotKeyInFrame);
        this.add(vsInFrame);
        this.add(kbInFrame);
        this.add(optionInFrame);
        this.add(privilegeInFrame);

        wStatus = WebStatus.ONLINE;
        pressedKey = new keyInfo();
        taskKey = new keyInfo();
        rKeyTask = new repeatKeyTask();
        keySendingFilter = -1;
        toolbar = new ToolBarWindow();
        macroHoldRightAlt = false;
        macroHoldLeftAlt = false;
        holdRightWin = false;
        holdLeftWin = false;
        prevFullScreen = 0;

        // smmRobot is static, so only the first successful creation counts; an AWTException is
        // swallowed and leaves it null.
        try {
            if (smmRobot == null) {
                smmRobot = new Robot();
            }
        } catch (AWTException ex) {
        }
    }

    /**
     * Reads each hot key from the per-user Preferences node of this class's package, under
     * "<name>_KeyCode" and "<name>_Modifier", falling back to the KVMParam defaults.
     * updateSettings calls it again so saved changes take effect.
     */
    private void loadHotKey() {
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());

        for (int i = 0; i < hotkeys.length; i++) {
            String key = KVMParam.HOT_KEY_STRING[i];

            int keyCode = prefs.getInt(key + "_KeyCode", KVMParam.DEFAULT_HOST_KEY_KEY_CODE[i]);
            int modifier = prefs.getInt(key + "_Modifier", KVMParam.DEFAULT_HOST_KEY_MODIFIER[i]);
            hotkeys[i] = new HotKey(keyCode, modifier);
        }
    }

    /**
     * Starts the four threads and then the timers; calling it a second time would try to restart
     * threads that have already started, which Thread forbids.
     */
    public void go() {
        decodeThread.start();
        workerThread.start();
        catchThread.start();
        quickCursorThread.start();

        scheduleTasks();
    }

    private void scheduleTasks() {
        // go() has started the catch thread already; a new one only takes the place of one that
        // has ended.
        if (!catchThread.isAlive()) {
            catchThread = new Thread(new CatchThread());
            catchThread.start();
        }

        // New TimerTask objects each time, since a TimerTask can be scheduled only once.
        resetTask = new ResetTask();
        keepAliveTask = new keepAliveTask();

        scheduler = new Timer();
        // Both tasks first run after 10 ms; ResetTask then repeats every 1000 ms and the
        // keep-alive every 3000 ms.
        scheduler.schedule(resetTask, 10, 1000);
        scheduler.schedule(keepAliveTask, 10, 3000);
    }

    private void cancelTasks() {
        scheduler.cancel();
    }

    /**
     * Stops the timers, tears down the native side and blanks the frame, then tries keepActive up
     * to three times, one second apart. On success it checks the user again, re-runs native init
     * with the same buffers, requests a refresh and restarts the timers. errorHandler uses the
     * result to decide whether to close.
     */
    private boolean connectionRetry() {
        int reconnect = 0;
        boolean isSuccess = false;
        parent.setAlwaysOnTop(true);

        cancelTasks();

        destory();
        // Zeros draw as black with this colour model, so the panel shows a blank frame during the
        // retry.
        Arrays.fill(rawData, 0);

        // Each failed attempt sleeps one second, including the last, so three failures take about
        // three seconds.
        final int RETRY_LIMIT = 3;
        while (reconnect < RETRY_LIMIT) {
            isSuccess = RMConnection.keepActive(infoRepository.getConnInfo());
            if (isSuccess) {
                break;
            }
            System.out.println(reconnect);
            reconnect++;
            try {
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
            }
        }

        // The user check and native init run before refresh, updateInfo and updateImage, and the
        // timers restart last.
        if (isSuccess) {
            RMConnection.checkValidUser(infoRepository.getUserInfo());
            init(RemoteVideo.class, frameBuffer, cursorBuffer);

            refresh();
            updateInfo();
            updateImage();
            scheduleTasks();
        }

        return isSuccess;
    }

    /**
     * Keeps the OSD toolbar near the bottom-right corner of the scaled image, 20 px in from each
     * edge.
     */
    public void resetToolbarLocation() {
        if (toolbar != null) {
            // Dividing by 100/scale is the same as multiplying by scale/100; at 50% a 1024x768
            // remote screen gives 512x384.
            float newValue = (100f / kvmInfoRepository.getOptinoInfo().getImageScale());

            int actualWidth = (int) (resWidth / newValue);
            int actualHeight = (int) (resHeight / newValue);
            int offset = 20;

            // With the toolbar's 281x77 size, 512x384 gives x = 512 - 281 - 20 = 211 and y = 384 -
            // 77 - 20 = 287.
            int x = actualWidth - toolbar.getWidth() - offset;
            int y = actualHeight - toolbar.getHeight() - offset;
            toolbar.setLocation(x, y);
        }
    }

    // Waits until the connection has signalled a normal start
    public void BlockThreadWithAbnormalConnect() 
    {
        // Polls every 500 ms; an interrupt is printed and the loop goes on, so interrupting a
        // waiting thread does not end the wait.
        while (thread_normal_start != 1){
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        return;
    }
    public void setNormalStart(int condition) {
        thread_normal_start = condition;
    }

    /**
     * Handles the error codes: -1 and -2 try to reconnect, -3 shows a message, -4 ends playback,
     * -5 unloads a playback file that failed, and -6 shows the logout message and closes. Unless a
     * case clears quit, the method ends by sending WINDOW_CLOSING to the viewer frame.
     */
    public void errorHandler(int errorCode) {
        boolean quit = true;
        int option = 0;
        JOptionPane optionPane = new JOptionPane();

        String[] uiString;
        // Once the option dialog exists, its strings follow the language chosen at runtime; before
        // that the repository's strings are used.
        if (optionDialog == null) {
            uiString = infoRepository.getUIString();
        } else {
            uiString = optionDialog.getCurrentUIString();
        }

        switch (errorCode) {
            case -1:

                if (connectionRetry()) {
                    quit = false;
                } else {
                    // ONLINE uses a fixed English text; after a logout record uiString[54] is
                    // shown instead.
                    if (wStatus == WebStatus.ONLINE) {
                        JOptionPane.showMessageDialog(parent,
                                "Connection disconnected",
                                uiString[94], JOptionPane.ERROR_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(parent,
                                uiString[54], uiString[94],
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
                break;
            case -2:

                if (connectionRetry()) {
                    quit = false;
                } else {
                    if (wStatus == WebStatus.ONLINE) {
                        JOptionPane.showMessageDialog(parent,
                                "Connection disconnected",
                                uiString[94], JOptionPane.ERROR_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(parent,
                                uiString[54], uiString[94],
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
                break;
            case -3:

                JOptionPane.showMessageDialog(parent,
                        uiString[97],
                        uiString[96],
                        JOptionPane.ERROR_MESSAGE);
                break;
            case -4:
                optionPane.showMessageDialog(null,
                        uiString[98],
                        uiString[6],
                        JOptionPane.INFORMATION_MESSAGE);
                // stopRender pauses the decode loop before playback is stopped; if the stop fails
                // the loop stays paused.
                stopRender = true;
                quit = false;
                boolean isStopped = screenRecordingStop();
                System.out.println("screenRecordingStop: " + isStopped);
                if (isStopped) {
                    replayRecord = false;
                    stopRender = false;
                    // After a successful stop, stepFrame makes the decode loop run one more pass
                    // and then pause again: it sets stopRender at the top of the next pass and
                    // sleeps at its end.
                    stepFrame = true;
                }
                break;
            case -5:
                JOptionPane.showMessageDialog(null,
                        "The file may be corrupted",
                        "Playback", JOptionPane.ERROR_MESSAGE);
                quit = false;

                // On a successful unload the viewer returns to live video: a new refresh and image
                // update, no frame-rate cap, and the Start item enabled again.
                boolean isSuccess = screenRecordingUnload();
                System.out.println("screenRecordingUnload: " + isSuccess);
                if (isSuccess) {
                    replayRecord = false;

                    refresh();
                    updateImage();
                    kvmInfoRepository.getOptinoInfo().setFpsControl(false);
                    stopRender = false;

                    toolbar.recStartItem.setEnabled(true);
                    toolbar.recStopItem.setEnabled(false);
                    kvmInfoRepository.getOptinoInfo().setPlayback(false);
                }
                break;
            case -6:
                JOptionPane.showMessageDialog(parent,
                        uiString[54], uiString[94],
                        JOptionPane.ERROR_MESSAGE);
                // closeRemoteVideo ends the process itself, so the WINDOW_CLOSING event below is
                // not reached in this case.
                closeRemoteVideo();
                break;
            default:
                JOptionPane.showMessageDialog(null, "This dialog should NOT be seen",
                        "Unknown issue", JOptionPane.ERROR_MESSAGE);
                break;
        }

        // Frame listeners decide what closing means; only -4, -5 and a successful reconnect skip
        // this.
        if (quit) {
            parent.dispatchEvent(new WindowEvent(parent, WindowEvent.WINDOW_CLOSING));
        }
    }

    /**
     * Releases any Alt or Windows key still held by a macro, stops the decode loop and the catch
     * loop, joins each thread for up to 2 s, tears down the native side and virtual storage, and
     * then ends the process.
     */
    public void closeRemoteVideo() {
        parent.setTitle("Java iKVM Viewer v1.67 r2 [" + infoRepository.getConnInfo().getIp()
                + "]" + " - Closing...");
        
        // Sends keyMode 0 so the remote side does not keep a held key down after this viewer is
        // gone.
        if(macroHoldRightAlt){
            int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
            int scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT);
            int extended = KeyMap.isExtendedKey(KeyEvent.VK_ALT)?1:0;
            keyboardAction(virtualKey, scanKey, extended, 0, 0, 0, 0);
            macroHoldRightAlt = false;
        }
        if(macroHoldLeftAlt){
            int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
            int scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT);
            int extended = KeyMap.isExtendedKey(KeyEvent.VK_ALT)?1:0;
            keyboardAction(virtualKey, scanKey, extended, 0, 0, 0, 0);
            macroHoldLeftAlt = false;
        }
        if(holdRightWin){
            int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
            int scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_STANDARD);
            int extended = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS)?1:0;
            keyboardAction(virtualKey, scanKey, extended, 0, 0, 0, 0);
            holdRightWin = false;
        }
        if(holdLeftWin){
            int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
            int scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_UNKNOWN);
            int extended = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS)?1:0;
            keyboardAction(virtualKey, scanKey, extended, 0, 0, 0, 0);
            holdLeftWin = false;
        }

        try {
            // Cleared first so the decode loop and LazyWorker's poll end at their next check.
            doDecode = false;

            stopCatch();
            // Each join is skipped when called from that same thread, because a thread joining
            // itself only waits out the full timeout.
            if(Thread.currentThread().getId() != workerThread.getId()){
                workerThread.join(2000);
            }

            scheduler.cancel();
            
            if(Thread.currentThread().getId() != decodeThread.getId()){
                decodeThread.join(2000);
            }

            if(Thread.currentThread().getId() != quickCursorThread.getId()){
                quickCursorThread.join(2000);
            }

            catchThread.join(2000);

            destory();

            if (vs != null) {
                vs.VS_Terminate();
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, ex.getMessage(),
                    "Post-process exception: "
                    + ex.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        } catch (Error ex) {
            JOptionPane.showMessageDialog(null, ex.getMessage(),
                    "Post-process error: "
                    + ex.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
        // Runs whether or not the steps above threw, so the process always ends here.
        System.exit(0);
    }

    /**
     * Toggles the OSD panel or the menu bar, depending on the current interface style; any other
     * style leaves both as they are.
     */
    public void showToolbar() {
        switch (kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle()) {
            case OSD:
                toolbar.setVisible(!toolbar.isVisible());
                break;
            case MENUBAR:
                parent.menuBar.setVisible(!parent.menuBar.isVisible());
                break;
            default:
                break;
        }
    }

    public void updateSettings() {
        toolbar.switchUIStyle();
        loadHotKey();
        hotKeyDialog.updateApplyAllHotKeyStrings();
    }

    /**
     * When shown is true, ends any single-mouse capture by moving the pointer back to where it
     * started and restores the default cursor; otherwise it sets an invisible cursor. Either way
     * shown flips.
     */
    public void showCurcor() {
        if (shown) {
            if (smm_cursor_hide == 1) {
                SetOrgMousePosition();
                smm_cursor_hide = 0;
            }
            self.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } else {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            // A custom cursor made from an image of a single byte gives no visible pixels, which
            // hides the pointer over the panel.
            Cursor c = toolkit.createCustomCursor(toolkit.createImage(
                    new byte[1]), new Point(0, 0), "MyCursor");
            self.setCursor(c);
        }
        shown = !shown;
    }

    /**
     * Finds a local display mode with exactly this width and height, keeping the one with the
     * highest bit depth; modes of 1024x768 at 16 and 32 bits give the 32-bit one. Returns null
     * when no mode matches.
     */
    private DisplayMode getDisplayMode(int width, int height) {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice defaultDevice = env.getDefaultScreenDevice();
        DisplayMode[] supportedDisplayMode = defaultDevice.getDisplayModes();
        DisplayMode dm = null;

        for (int i = 0; i < supportedDisplayMode.length; i++) {
            int bitDepth = supportedDisplayMode[i].getBitDepth();
            int resolutionWidth = supportedDisplayMode[i].getWidth();
            int resolutionHeight = supportedDisplayMode[i].getHeight();

            // The refresh rate is ignored, so the first mode found at the highest depth wins.
            if ((resolutionWidth == width) && (resolutionHeight == height)) {
                if (dm == null) {
                    dm = supportedDisplayMode[i];
                } else if (dm.getBitDepth() < bitDepth) {
                    dm = supportedDisplayMode[i];
                }
            }
        }
        return dm;
    }

    /**
     * Toggles full screen. With no local mode for the remote resolution it only leaves full
     * screen, if in it, and returns false. Otherwise it enters full screen at that mode, or leaves
     * it and resizes the window, returning true in both cases.
     */
    public boolean enableFullScreen() {
        DisplayMode dm = getDisplayMode(resWidth, resHeight);
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice defaultDevice = env.getDefaultScreenDevice();
        boolean res = false;

        if (dm == null) {
            JOptionPane.showMessageDialog(null, "Local machine could not supports resolution "
                    + resWidth + "x" + resHeight, "Information", JOptionPane.INFORMATION_MESSAGE);
            if (null != defaultDevice.getFullScreenWindow()) {
                // redraw is false while the frame is disposed and shown again, so paints in
                // between are skipped.
                synchronized (lock) {
                    redraw = false;
                }
                defaultDevice.setFullScreenWindow(null);
                adjustSize = true;
                parent.dispose();
                parent.setUndecorated(false);
                parent.setVisible(true);

                if (kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle()
                        == UserInterfaceStyle.MENUBAR) {
                    parent.menuBar.setVisible(true);
                }

                toolbar.changeDialogSytle(false);
                toolbar.scaleItem.setText(optionDialog.getCurrentUIString()[90]);
                toolbar.scaleItem.setToolTipText(optionDialog.getCurrentUIString()[90]);
                toolbar.scaleButton.setToolTipText(optionDialog.getCurrentUIString()[90]);
                synchronized (lock) {
                    redraw = true;
                }
            }
        } else {
            if (null == defaultDevice.getFullScreenWindow()) {
                // Scroll bars are turned off in full screen because the display mode matches the
                // remote resolution.
                parent.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                parent.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
                synchronized (lock) {
                    redraw = false;
                }
                adjustSize = false;
                parent.dispose();
                // setUndecorated is only allowed on a frame that is not displayable, so the frame
                // is disposed first and shown again after.
                parent.setUndecorated(true);
                parent.setVisible(true);
                defaultDevice.setFullScreenWindow(parent);
                defaultDevice.setDisplayMode(dm);

                toolbar.changeDialogSytle(true);
                // Index 90 is the label SetUILanguage also uses while a full-screen window exists,
                // and 76 the one it uses in windowed mode.
                toolbar.scaleItem.setText(optionDialog.getCurrentUIString()[90]);
                toolbar.scaleItem.setToolTipText(optionDialog.getCurrentUIString()[90]);
                toolbar.scaleButton.setToolTipText(optionDialog.getCurrentUIString()[90]);
                synchronized (lock) {
                    redraw = true;
                    res = true;
                }
            } else {
                parent.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                parent.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
                adjustSize = true;
                synchronized (lock) {
                    redraw = false;
                }
                defaultDevice.setFullScreenWindow(null);
                parent.dispose();
                parent.setUndecorated(false);
                parent.setVisible(true);
                if (kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle()
                        == UserInterfaceStyle.MENUBAR) {
                    parent.menuBar.setVisible(true);
                }
                toolbar.changeDialogSytle(false);
                toolbar.scaleItem.setText(optionDialog.getCurrentUIString()[76]);
                toolbar.scaleItem.setToolTipText(optionDialog.getCurrentUIString()[76]);
                toolbar.scaleButton.setToolTipText(optionDialog.getCurrentUIString()[76]);
                synchronized (lock) {
                    redraw = true;
                }

                // The frame is first shrunk to 320x240 and then, in a later event, packed to the
                // image size or maximised, so the pack starts from a small frame.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        parent.setSize(320, 240);
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                                int screenWidth = screenSize.width;
                                int screenHeight = screenSize.height;
                                // Packs only when the local screen is larger than the remote one
                                // on both axes; a 1920x1080 screen packs for 1280x1024 but
                                // maximises for 1920x1200.
                                if (screenWidth > resWidth && screenHeight > resHeight) {
                                    parent.setResizable(true);
                                    parent.pack();
                                    parent.setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
                                } else {
                                    GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
                                    parent.setBounds(env.getMaximumWindowBounds());
                                }
                            }
                        });
                    }
                });
                res = true;
            }
        }
        return res;
    }

    /**
     * Presses Ctrl, Alt and Delete in that order, then releases Delete, Ctrl and Alt. Going
     * through keyboardActionWithHold keeps pressedKeys accurate between the calls.
     */
    public void sendCtrlAltDel() {
        int virtualKey = 0;
        int scanKey = 0;
        int extended = 0;
        int keyMode = 1; //press
        int modifier1 = 0;
        int modifier2 = 0;
        int modifier3 = 0;

        virtualKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
        scanKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
        extended = KeyMap.isExtendedKey(KeyEvent.VK_CONTROL) ? 1 : 0;
        keyboardActionWithHold(virtualKey, scanKey, extended, keyMode,
                modifier1, modifier2, modifier3);

        virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
        scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
        extended = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;
        keyboardActionWithHold(virtualKey, scanKey, extended, keyMode,
                modifier1, modifier2, modifier3);

        virtualKey = KeyMap.VKtoHID(KeyEvent.VK_DELETE);
        scanKey = KeyMap.VKtoHID(KeyEvent.VK_DELETE);
        extended = KeyMap.isExtendedKey(KeyEvent.VK_DELETE) ? 1 : 0;
        keyboardActionWithHold(virtualKey, scanKey, extended, keyMode,
                modifier1, modifier2, modifier3);

        // virtualKey, scanKey and extended still hold the Delete values, so the first release is
        // for Delete.
        int keyMode2 = 0; //release

        keyboardActionWithHold(virtualKey, scanKey, extended, keyMode2,
                modifier1, modifier2, modifier3);

        virtualKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
        scanKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
        extended = KeyMap.isExtendedKey(KeyEvent.VK_CONTROL) ? 1 : 0;
        keyboardActionWithHold(virtualKey, scanKey, extended, keyMode2,
                modifier1, modifier2, modifier3);

        virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
        scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
        extended = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;
        keyboardActionWithHold(virtualKey, scanKey, extended, keyMode2,
                modifier1, modifier2, modifier3);
    }

    /**
     * Sizes the window to the remote image plus the frame's border. In full screen it leaves full
     * screen when the remote resolution is smaller than the local screen on either axis.
     */
    public void adjustSize() {
        JFrame p = parent;

        int frameWidth = p.getWidth();
        int frameHeight = p.getHeight();
        Container scrollPane = p.getContentPane();
        int scrollPaneWidth = scrollPane.getWidth();
        int scrollPaneHeight = scrollPane.getHeight();

        getPreferredSize();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = screenSize.width;
        int height = screenSize.height;

        int newWidth = Integer.MAX_VALUE;
        int newHeight = Integer.MAX_VALUE;

        // The border is the frame size minus the content pane size; a 1040x830 frame around a
        // 1024x790 pane gives 16x40.
        newWidth = resWidth + (frameWidth - scrollPaneWidth);
        newHeight = resHeight + (frameHeight - scrollPaneHeight);

        // With a 1024x768 remote screen and that border, the frame becomes 1024 + 16 + 4 = 1044 by
        // 768 + 40 + 4 = 812.
        if (isAdjustSize()) {
            parent.setSize(resWidth + (frameWidth - scrollPaneWidth) + 4,
                    resHeight + (frameHeight - scrollPaneHeight) + 4);
        } else if (resWidth < width || resHeight < height) {
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice defaultDevice = env.getDefaultScreenDevice();
            if (null != defaultDevice.getFullScreenWindow()) {
                defaultDevice.setFullScreenWindow(null);
                parent.dispose();
                adjustSize = true;
                parent.setUndecorated(false);
                parent.setVisible(true);
                parent.repaint();
            }
        }
    }

    public void changeResolution(int width, int height) {

        // While LazyWorker is alive this waits on its thread object, and LazyWorker calls
        // notifyAll there once it has stored the platform, so the capped-platform check below sees
        // the right value.
        if (workerThread.isAlive()) {
            try {
                synchronized (workerThread) {
                    workerThread.wait();
                }
            } catch (InterruptedException ex) {
            }
        }

        // A width or height below 1 means no signal: the frame is blanked and the image falls back
        // to 640x480.
        if ((width < 1) || (height < 1)) {
            Arrays.fill(rawData, 0);
            noSignal = true;

            width = DEFAULT_RES_WIDTH;
            height = DEFAULT_RES_HEIGHT;
        } else {
            noSignal = false;
        }
        final int targetWidth = width;
        final int targetHeight = height;

        resolution.setSize(width, height);
        resWidth = width;
        resHeight = height;

        // On PlatformInfo.WPCM450 the image never exceeds 1280x1024; larger remote sizes also make
        // ResetTask add "Out of Resolution", and the decode loop uses a 1280 line width for them.
        if (infoRepository.getPlatformInfo().getPlatformVer() == PlatformInfo.WPCM450) {
            if (resWidth > 1280 || resHeight > 1024) {
                dbInt = new DataBufferInt(rawData, 1280 * 1024);
                writeableRaster = Raster.createPackedRaster(dbInt, 1280,
                        1024, 1280, BAND_MASK, null);
                bi = new BufferedImage(directCM, writeableRaster, false, null);
            } else {
                dbInt = new DataBufferInt(rawData, resWidth * resHeight);
                writeableRaster = Raster.createPackedRaster(dbInt, resWidth, resHeight, resWidth,
                        BAND_MASK, null);
                bi = new BufferedImage(directCM, writeableRaster, false, null);
            }
        } else {
            dbInt = new DataBufferInt(rawData, resWidth * resHeight);
            writeableRaster = Raster.createPackedRaster(dbInt, resWidth, resHeight, resWidth,
                    BAND_MASK, null);
            bi = new BufferedImage(directCM, writeableRaster, false, null);
        }
        // bi was replaced above, so a running recorder is pointed at the new image.
        if (kvmInfoRepository.getOptinoInfo().isRecording()) {
            vr.setDataSource(bi);
        }

        // Windowed with auto-resize: shrink the frame, then pack or maximise in a later event.
        // Windowed without it: clear and repaint. In full screen enableFullScreen runs twice: the
        // first call leaves full screen and returns true when a mode exists for the new size, and
        // the second enters full screen at that mode.
        if (isAdjustSize()) {
            if (kvmInfoRepository.getOptinoInfo().isAutoResizeWindow()) {
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                        int screenWidth = screenSize.width;
                        int screenHeight = screenSize.height;

                        resolution.setSize(targetWidth, targetHeight);

                        self.resWidth = targetWidth;
                        self.resHeight = targetHeight;

                        resolution.setSize(targetWidth, targetHeight);

                        if (screenWidth > targetWidth && screenHeight > targetHeight) {
                            parent.setResizable(true);
                            parent.pack();
                            parent.setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
                        } else {
                            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
                            parent.setBounds(env.getMaximumWindowBounds());
                        }
                    }
                };
                parent.setSize(320, 240);
                SwingUtilities.invokeLater(run);
            } else {
                clearPanel();
                repaint();
            }
        } else {
            // If no mode matches the new size, the first call leaves full screen and returns
            // false, so the window stays windowed.
            boolean isFull = enableFullScreen();
            if (isFull) {
                enableFullScreen();
            }
        }
        // Asks the native side for a refresh, moves the toolbar, shows the new size in its label
        // and resyncs the mouse.
        refresh();
        resetToolbarLocation();
        if(toolbar != null){
            toolbar.tipLabel.setText(this.resWidth + " X " + this.resHeight);
        }
        syncMouse();
    }

    /**
     * Handles a user-list record from the server: selection 1 adds a user, 2 removes one, 3 is a
     * logout and 4 raises error -3. Fields are split at spaces, byte 32, and end at a zero byte;
     * at most 256 bytes are read.
     */
    public void privilegeCtrl(int SessionID, int selection, byte[] tmp) {
        

        if (selection == 4) {
            errorHandler(-3);
            return;
        }

        // Each byte is widened to a char, so the names keep the bytes' values rather than going
        // through a charset.
        char tmp_up[] = new char[256];
        int limit = Math.min(tmp.length, tmp_up.length);
        for (int i = 0; i < limit; i++) {
            tmp_up[i] = (char) tmp[i];
        }

        int i = 0;
        // Example "12 usr host" ending in a zero byte: the first scan stops at index 2, so ID_len
        // is 2.
        while (i < limit && tmp[i] != 32) {
            i++;
        }

        int ID_len = i;
        i++;

        while (i < limit && tmp[i] != 32) {
            i++;
        }

        // The second scan starts at index 3 and stops at 6, giving uID_len = 6 - 2 - 1 = 3.
        int uID_len = i - ID_len - 1;
        i++;

        while (i < limit && tmp[i] != 0) {
            i++;
        }

        // record layout: "<id> <user name> <ip>", zero-terminated
        int userID;
        String userName, userIP;
        // The third scan starts at 7 and stops at the zero byte at 11, so IP_len = 11 - 2 - 3 - 2
        // = 4 and the IP field is "host".
        int IP_len = i - ID_len - uID_len - 2;

        if (selection == 3) {
            userID = -1;
            userName = "none";
            userIP = "none";
        } else {
            // i can pass limit when a field separator is missing; such a record is dropped.
            if (i > limit) {
                return;
            }
            try {
                // A non-numeric ID drops the record instead of adding a row with a bad ID.
                userID = Integer.parseInt(String.valueOf(tmp_up, 0, ID_len));
            } catch (NumberFormatException ex) {
                return;
            }
            userName = String.valueOf(tmp_up, ID_len + 1, uID_len);
            userIP = String.valueOf(tmp_up, ID_len + uID_len + 2, IP_len);
        }

        // Row 1 is added with ID, name and IP; row 2 is removed by ID alone.
        if (selection == 1) {
            Vector<Object> row = new Vector<Object>(Arrays.asList(userID, userName, userIP));
            userListDialog.addNewRow(row);
        } else if (selection == 2) {
            userListDialog.removeRow(userID);
        } else if (selection == 3) {
            // The packet is echoed back with selection 0 before error -6 shows the logout message
            // and closes.
            wStatus = WebStatus.LOGOUT;

            sendPrivilegeCtrl(sessionID, 0, tmp);

            errorHandler(-6);
        }
    }

    /**
     * Applies per-session flags from the server: byte 1 turns keyboard and mouse on or off, byte 2
     * equal to 0 turns off kicking in the user list, and byte 3 turns virtual storage on or off.
     * The array must hold at least four bytes.
     */
    public void setViewerConfig(int SessionID, byte[] bytes) {
        sessionID = SessionID;

        if (bytes[0] == 0) {
        }
        // While false, ResetTask adds " - Video Only" to the title.
        if (bytes[1] == 0) {
            keyboardMouseEnabled = false;
        } else {
            keyboardMouseEnabled = true;
        }
        // Only the off case is handled; a nonzero byte leaves the user list as it is.
        if (bytes[2] == 0) {
            userListDialog.kickUserDisable();
        }
        // LazyWorker reads this once to enable or disable the virtual storage controls, so a later
        // change here is not shown on them.
        if (bytes[3] == 0) {
            vstorageEnabled = false;
        } else {
            vstorageEnabled = true;
        }
    }

    /**
     * Returns the remote resolution scaled by the image scale percent, forced to 100% in full
     * screen; 1280x1024 at 75% gives 960x768. A clone is scaled so the shared resolution is not
     * changed.
     */
    @Override
    public Dimension getPreferredSize() {
        double scale = kvmInfoRepository.getOptinoInfo().getImageScale();
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice defaultDevice = env.getDefaultScreenDevice();
        if (defaultDevice.getFullScreenWindow() != null) {
            scale = 100.0;
        }
        double ratio = scale / 100;
        Dimension d = (Dimension) resolution.clone();
        d.setSize(d.getWidth() * ratio, d.getHeight() * ratio);
        return d;
    }

    /**
     * Centres the image in the panel and draws it at the current scale, then draws the cursor
     * image on top in quick-cursor mode. Each paint counts toward refreshRate, and a whole paint
     * is skipped while redraw is false.
     */
    @Override
    protected void paintComponent(Graphics g) {
        int x = 0, y = 0;
        boolean redraw;
        // redraw is copied under lock so the rest of the paint does not hold the lock.
        synchronized (lock) {
            redraw = this.redraw;
        }

        if (redraw) {
            Dimension containerDim = getSize();
            Dimension peferredDim = getPreferredSize();
            double scale = kvmInfoRepository.getOptinoInfo().getImageScale();
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice defaultDevice = env.getDefaultScreenDevice();

            if (defaultDevice.getFullScreenWindow() != null) {
                scale = 100.0;
            }
            double ratio = scale / 100;

            // Half the spare space becomes the left and top margin: a 1100-wide panel around a
            // 1024-wide image gives x = 38; no spare space gives 0.
            int emptyWidth = (int) (containerDim.getWidth() - peferredDim.getWidth());
            int emptyHeight = (int) (containerDim.getHeight() - peferredDim.getHeight());
            emptyWidth = emptyWidth < 0 ? 0 : emptyWidth / 2;
            emptyHeight = emptyHeight < 0 ? 0 : emptyHeight / 2;

            x = emptyWidth;
            y = emptyHeight;

            final long start = System.currentTimeMillis();

            Rectangle clipRect = g.getClipBounds();
            // Only the part of the image inside the clip is redrawn.
            Rectangle dirty = new Rectangle(x, y, (int) (bi.getWidth() * ratio), (int) (bi.getHeight() * ratio));
            dirty = dirty.intersection(clipRect);

            super.paintComponent(g);

            // At 100% the clip maps straight to source pixels: clip (100, 50, 200, 100) with x =
            // 38 and y = 0 copies source (62, 50) to (262, 150).
            if (scale == 100.0) {
                g.drawImage(bi, dirty.x, dirty.y, dirty.x + dirty.width, dirty.y + dirty.height,
                        dirty.x - x, dirty.y - y, dirty.x - x + dirty.width, dirty.y - y + dirty.height, null);
                
                if (cursorPosition[0] == 1 && !replayRecord) {
                    g.drawImage(cursorBI, (x + cursorPositionClone[1]), (y + cursorPositionClone[2]), null);
                    isDrawCursor = false;
                }
                
            } else {
                // At other scales the whole image is drawn resized to the scaled size, so the clip
                // only limits what reaches the screen.
                int realRenderingWidth = (int) (resWidth * ratio);
                int realRenderingHeight = (int) (resHeight * ratio);

                g.drawImage(bi, x, y, realRenderingWidth, realRenderingHeight, null);

                // The cursor keeps its size, at its position scaled as the image is.
                if (cursorPosition[0] == 1 && !replayRecord) {
                    g.drawImage(cursorBI, (x + (int) (cursorPositionClone[1] * ratio)), (y + (int) (cursorPositionClone[2] * ratio)), null);
                    isDrawCursor = false;
                }
            }

            // refreshTime adds the milliseconds spent in this paint; ResetTask clears both
            // counters each second.
            refreshRate++;
            refreshTime += System.currentTimeMillis() - start;
        }
    }

    /**
     * True when any stored hot key matches the event. While a macro holds Alt, a match is rejected
     * unless the event itself carries the Alt modifier.
     */
    public boolean isHotKey(KeyEvent e) {
        //test hotkey
        boolean matches = false;
        for (int i = 0; i < hotkeys.length; i++) {
            if (hotkeys[i].equals(e)) {
                matches = true;
                break;
            }
        }
        // Example: with left Alt held by the macro, a hot key that matches without Alt in the
        // event's modifiers is not treated as a hot key.
        if (matches) {
            if ((macroHoldRightAlt || macroHoldLeftAlt)
                    && (e.getModifiers() & KeyEvent.ALT_MASK) == 0) {
                matches = false;
            }
        }
        return matches;
    }

    /**
     * Finds the first matching hot key and runs the action for its index: 0 mouse sync, 1 exit
     * after confirmation, 2 full screen, 3 refresh, 4 Ctrl+Alt+Del, 5 cursor show or hide, 6
     * toolbar toggle and repack.
     */
    public boolean doHotKey(KeyEvent e) {
        int i = 0;
        boolean matches = false;
        for (i = 0; i < hotkeys.length; i++) {
            if (hotkeys[i].equals(e)) {
                matches = true;
                break;
            }
        }
        // No match leaves i at hotkeys.length, 7, which reaches the default branch and does
        // nothing.
        switch (i) {
            case 0:
                syncMouse();
                mouseAction(lastX, lastY, mouseState, 0);
                break;
            case 1:
                int reply = JOptionPane.showConfirmDialog(parent,
                        optionDialog.getCurrentUIString()[0] + "?",
                        optionDialog.getCurrentUIString()[3] + "?",
                        JOptionPane.YES_NO_OPTION);

                switch (reply) {
                    case JOptionPane.YES_OPTION:
                        closeRemoteVideo();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Toggles at most once per 1000 ms, so a repeated key event cannot switch full
                // screen back at once.
                if ((System.currentTimeMillis() - prevFullScreen) >= 1000) {
                    enableFullScreen();
                    prevFullScreen = System.currentTimeMillis();
                }
                break;
            case 3:
                refresh();
                break;
            case 4:
                sendCtrlAltDel();
                break;
            case 5:
                showCurcor();
                break;
            // The frame is made resizable for the pack and then reset, so it is resizable only
            // when auto-resize is off.
            case 6:
                showToolbar();
                parent.setResizable(true);
                parent.pack();
                parent.setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
                break;
            default:
                break;
        }
        return matches;
    }

    public boolean isAdjustSize() {
        return adjustSize;
    }

    /**
     * Tracks presses and releases in pressedKeys, then sends the key to the native side; keyMode
     * values other than 0 and 1 are sent but not tracked.
     */
    public void keyboardActionWithHold(int virtualKey, int scanKey, int extended,
            int keyMode, int modifier1, int modifier2, int modifier3) {
        switch (keyMode) {
            case 0:
                // The Integer cast picks remove(Object), so the scan code value is removed;
                // without it the int would be taken as a list index.
                pressedKeys.remove((Integer) scanKey);
                break;
            case 1:
                pressedKeys.add(scanKey);
                break;
            default:
                break;
        }
        keyboardAction(virtualKey, scanKey, extended, keyMode, modifier1, modifier2, modifier3);
    }

    /**
     * Turns a local key event into a remote key report: drops releases of macro-held keys, maps
     * the key to a HID code with layout overrides, runs hot keys, then sends through STABLE or
     * NORMAL handling when the keyboard is on and no playback runs.
     */
    @Override
    protected void processKeyEvent(KeyEvent e) {

        // && binds tighter than ||, so each pair of lines is one case: a held flag, the matching
        // key and side, and a release event.
        if ((macroHoldRightAlt && (e.getKeyCode() == KeyEvent.VK_ALT
                && e.getKeyLocation() != KeyEvent.KEY_LOCATION_LEFT))
                && e.getID() == KeyEvent.KEY_RELEASED
                || (macroHoldLeftAlt && (e.getKeyCode() == KeyEvent.VK_ALT
                && e.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT))
                && e.getID() == KeyEvent.KEY_RELEASED
                || (holdRightWin && (e.getKeyCode() == KeyEvent.VK_WINDOWS
                && e.getKeyLocation() != KeyEvent.KEY_LOCATION_LEFT))
                && e.getID() == KeyEvent.KEY_RELEASED
                || (holdLeftWin && (e.getKeyCode() == KeyEvent.VK_WINDOWS
                && e.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT))
                && e.getID() == KeyEvent.KEY_RELEASED) {
            return;
        }
        // With the German layout a Ctrl event may be followed by a twin with the same timestamp;
        // this waits up to 1 s for the next event of the same kind and, when its time matches,
        // handles that one instead.
        if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.GERMANY)) {
            if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
                EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
                AWTEvent ev = null;
                long start = System.currentTimeMillis();
                while (ev == null) {
                    // peekEvent leaves the event in the queue; the loop spins without sleeping
                    // until an event appears or 1000 ms pass.
                    ev = queue.peekEvent(e.getID());
                    if (System.currentTimeMillis() - start > 1000) {
                        break;
                    }
                }
                if (ev instanceof KeyEvent) {
                    KeyEvent nextEvent = (KeyEvent) ev;
                    // Only an equal timestamp marks a duplicate; any other next event leaves e
                    // unchanged.
                    if (e.getWhen() == nextEvent.getWhen()) {
                        //consume java double events
                        System.out.println("Drop: " + e);
                        e = nextEvent;
                    }
                }
            }
        }
        int key = 0;
        int scan_code = 0;
        int extended_key = 0;
        int extended_status = 0;
        boolean isHotKey = isHotKey(e);

        // Both codes come from the same VKtoHID call with the key location, so left and right keys
        // can map apart.
        key = KeyMap.VKtoHID(e.getKeyCode(), e.getKeyLocation());
        scan_code = KeyMap.VKtoHID(e.getKeyCode(), e.getKeyLocation());
        extended_key = KeyMap.isExtendedKey(e.getKeyCode()) ? 1 : 0;

        // For the listed keys of each layout, both key and scan code are replaced with one fixed
        // code; keys not listed keep the mapped value.
        if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.JAPAN)) {
            switch (e.getKeyCode()) {
                case KeyEvent.VK_OPEN_BRACKET:
                    key = 48;
                    scan_code = 48;
                    break;
                case KeyEvent.VK_BACK_SLASH:
                    // Two keys that share VK_BACK_SLASH in this layout are told apart by their key
                    // char.
                    if (e.getKeyChar() == 65435) {
                        key = 135;
                        scan_code = 135;
                    } else {
                        key = 137;
                        scan_code = 137;
                    }
                    break;
                case KeyEvent.VK_CLOSE_BRACKET:
                    key = 50;
                    scan_code = 50;
                    break;
                default:
                    break;
            }
        } else if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.GERMANY)) {
            switch (e.getKeyCode()) {
                case KeyEvent.VK_MINUS:
                    key = 56;
                    scan_code = 56;
                    break;
                case KeyEvent.VK_DECIMAL:
                    key = 55;
                    scan_code = 55;
                    break;
                default:
                    break;
            }
        } else if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.UK)) {
            switch (e.getKeyCode()) {
                case KeyEvent.VK_BACK_SLASH:
                    key = 100;
                    scan_code = 100;
                    if (e.getKeyChar() == 92) {
                        key = 100;
                        scan_code = 100;
                    }
                    break;
                default:
                    break;
            }
        } else if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.FRENCH)) {
            System.out.print("\nequals(Locale.FRENCH)");
            switch (e.getKeyCode()) {
                case KeyEvent.VK_UNDEFINED:
                    if (e.getKeyChar() == '\u00f9') {
                        System.out.print("\n\u00f9");
                        key = 52;
                        scan_code = 52;
                    } else if (e.getKeyChar() == '%') {
                        key = 52;
                        scan_code = 52;
                    } else if (e.getKeyChar() == '\u00b2') {
                        key = 53;
                        scan_code = 53;
                    }
                    break;
                case KeyEvent.VK_SEMICOLON:
                    System.out.print("\nLocale.FRENCH KeyEvent.VK_SEMICOLON");
                    key = 54;
                    scan_code = 54;
                    break;
                case KeyEvent.VK_COMMA:
                    System.out.print("\nLocale.FRENCH KeyEvent.VK_COMMA");
                    key = 16;
                    scan_code = 16;
                    break;
                case KeyEvent.VK_COLON:
                    key = 55;
                    scan_code = 55;
                    break;
                case KeyEvent.VK_DOLLAR:
                    key = 48;
                    scan_code = 48;
                    break;
                case KeyEvent.VK_EXCLAMATION_MARK:
                    key = 56;
                    scan_code = 56;
                    break;
                case KeyEvent.VK_RIGHT_PARENTHESIS:
                    key = 45;
                    scan_code = 45;
                    break;
                case KeyEvent.VK_DEAD_CIRCUMFLEX:
                    key = 47;
                    scan_code = 47;
                    break;
                case KeyEvent.VK_ASTERISK:
                    key = 50;
                    scan_code = 50;
                    break;
                case KeyEvent.VK_Q:
                    key = 4;
                    scan_code = 4;
                    break;
                case KeyEvent.VK_A:
                    key = 20;
                    scan_code = 20;
                    break;
                case KeyEvent.VK_Z:
                    key = 26;
                    scan_code = 26;
                    break;
                case KeyEvent.VK_W:
                    key = 29;
                    scan_code = 29;
                    break;
                case KeyEvent.VK_M:
                    key = 51;
                    scan_code = 51;
                    break;
                default:
                    break;
            }
        }
        // -1 from VKtoHID means no mapping, so the typed character is mapped instead.
        if (key == -1) {
            key = KeyMap.ChartoHID(e.getKeyChar());
        }
        if (scan_code == -1) {
            scan_code = KeyMap.ChartoHID(e.getKeyChar());
        }

        // KEY_TYPED and any other event kind return here without being consumed.
        switch (e.getID()) {
            case KeyEvent.KEY_PRESSED:
                extended_status = 1;
                break;
            case KeyEvent.KEY_RELEASED:
                extended_status = 0;
                break;
            default:
                extended_status = -1;
                return;
        }

        // Hot keys act on press only, and neither their press nor their release is sent to the
        // remote side.
        if (isHotKey) {
            if (extended_status == 1) {
                doHotKey(e);
            }
        } else if (kvmInfoRepository.getOptinoInfo().isToogleKeyboard()) {
            if (kvmInfoRepository.getOptinoInfo().isPlayback()) {
                return;
            }
            // Every Print Screen event, press or release, first sends a press, so a release seen
            // without its press still reaches the remote side as a press followed by a release.
            if (e.getKeyCode() == KeyEvent.VK_PRINTSCREEN) {
                keyboardActionWithHold(key, scan_code, extended_key, 1, 0, 0, 0);
            }
            // STABLE mode delays a press: repeatKeyTask sends it after the repeat timeout and
            // marks it fired; a release before that sends mode 2 instead. Example: Shift down
            // leaves Shift pending; A down sends Shift's press and leaves A pending; A up sends A
            // in mode 2; Shift up sends Shift's release.
            if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE) {
                if (extended_status == 1) {
                    // A press of the pending key again, such as local auto-repeat, changes
                    // nothing.
                    if (key != pressedKey.virtualKey) {
                        rKeyTask.cancel();
                        rKeyTask = new repeatKeyTask();
                        if (pressedKey.virtualKey != -1) {
                            if (!pressedKey.isFired) {
                                keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey,
                                        pressedKey.extendedKey, extended_status, 0, 0, 0);
                            }
                        }
                        pressedKey.virtualKey = key;
                        pressedKey.scanKey = scan_code;
                        pressedKey.extendedKey = extended_key;
                        pressedKey.isFired = false;

                        taskKey.virtualKey = pressedKey.virtualKey;
                        taskKey.scanKey = pressedKey.scanKey;
                        taskKey.extendedKey = pressedKey.extendedKey;
                        // Alt+Space is sent at once in mode 2, then both Alt keys are released so
                        // no Alt stays down on the remote side.
                        if (e.getKeyCode() == KeyEvent.VK_SPACE && e.getModifiers() == KeyEvent.ALT_MASK) {
                            keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey,
                                    pressedKey.extendedKey, 2, 0, 0, 0);
                            pressedKey.virtualKey = -1;
                            pressedKey.scanKey = -1;
                            pressedKey.extendedKey = -1;
                            pressedKey.isFired = false;
                            int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                            int scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT);
                            int extended = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;
                            keyboardActionWithHold(virtualKey, scanKey, extended, 0, 0, 0, 0);
                            keyboardActionWithHold(virtualKey, KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT), extended, 0, 0, 0, 0);
                        } else if (key == 57) {
                            // Key 57 is never delayed: it is sent at once in mode 2 and the
                            // pending state is cleared.
                            int mode = 0;
                            pressedKey.virtualKey = 57;
                            pressedKey.scanKey = 57;
                            keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey,
                                    pressedKey.extendedKey, 2, 0, 0, 0);
                            pressedKey.virtualKey = -1;
                            pressedKey.scanKey = -1;
                            pressedKey.extendedKey = -1;
                            pressedKey.isFired = false;
                        } else {
                            // rKeyTask was just replaced above, since a TimerTask can be scheduled
                            // only once.
                            keyScheduler.schedule(rKeyTask, kvmInfoRepository.getOptinoInfo().getRepeatKeyTimeout());
                        }
                    }
                } else if (extended_status == 0) {
                    // Release of the pending key: if its press already went out, send the release;
                    // if not, cancel the delayed press and send mode 2.
                    if (key == pressedKey.virtualKey) {
                        if (pressedKey.isFired) {
                            keyboardActionWithHold(key, scan_code, extended_key, extended_status, 0, 0, 0);
                        } else {
                            rKeyTask.cancel();
                            keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey,
                                    pressedKey.extendedKey, 2, 0, 0, 0);
                        }
                        pressedKey.virtualKey = -1;
                        pressedKey.scanKey = -1;
                        pressedKey.extendedKey = -1;
                        pressedKey.isFired = false;
                    } else {
                        // Release of any other key: a pending key that has not fired is pressed
                        // now and marked fired, then this release is sent.
                        rKeyTask.cancel();
                        rKeyTask = new repeatKeyTask();
                        if (pressedKey.virtualKey != -1) {
                            if (!pressedKey.isFired) {
                                keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey, 1, 0, 0, 0);
                                pressedKey.isFired = true;
                            }
                        }

                        if (key == 57) {
                            int mode = 0;
                            pressedKey.virtualKey = 57;
                            pressedKey.scanKey = 57;
                            keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey,
                                    pressedKey.extendedKey, 2, 0, 0, 0);
                            pressedKey.virtualKey = -1;
                            pressedKey.isFired = false;
                        } else {
                            keyboardActionWithHold(key, scan_code, extended_key, extended_status, 0, 0, 0);
                        }
                    }
                }
            } else if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL) {
                // Sends every event except a repeated press of the key held in keySendingFilter; a
                // press sets the filter and the release of that key clears it.
                if (scan_code != keySendingFilter || extended_status != 1) {
                    keyboardActionWithHold(key, scan_code, extended_key,
                            extended_status, 0, 0, 0);
                    if (extended_status == 0) {
                        if (scan_code == keySendingFilter) {
                            keySendingFilter = -1;
                        }
                    } else {
                        keySendingFilter = scan_code;
                    }
                }
                // After the normal send, Alt+Space also releases Space and both Alt keys.
                if (e.getKeyCode() == KeyEvent.VK_SPACE && e.getModifiers() == KeyEvent.ALT_MASK) {
                    keyboardActionWithHold(key, scan_code, extended_key, 0, 0, 0, 0);
                    int virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    int scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT);
                    int extended = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;
                    keyboardActionWithHold(virtualKey, scanKey, extended, 0, 0, 0, 0);
                    keyboardActionWithHold(virtualKey, KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT), extended, 0, 0, 0, 0);
                }
            }
        }
        // Consumed only on the paths that reach here; the early returns above leave the event
        // unconsumed.
        e.consume();
    }

    /**
     * In single-mouse mode a click starts capture: it records the pointer's screen position, hides
     * the cursor and every dialog and internal frame, and flips shown. A click while capture is on
     * runs the same branch again.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        MouseMode mouseMode = kvmInfoRepository.getOptinoInfo().getMouseMode();

        kb.keyboard.releaseKeyboardPopMenu();
        // Outside single mode with no capture on, the flag is reset to 0.
        if ((smm_cursor_hide == 0 && mouseMode.compareTo(MouseMode.SINGLE) == 0) || smm_cursor_hide == 1) {
            Toolkit toolkit = null;
            Cursor c = null;
            Point p = self.getLocationOnScreen();
            x_rel_org = e.getX() + p.x;
            y_rel_org = e.getY() + p.y;

            toolkit = Toolkit.getDefaultToolkit();
            c = toolkit.createCustomCursor(toolkit.createImage(
                    new byte[1]), new Point(0, 0), "MyCursor");
            self.setCursor(c);
            smm_cursor_hide = 1;

            // Every dialog and its internal-frame twin are hidden so they do not sit over the
            // captured panel.
            hotKeyDialog.setVisible(false);
            hotKeyInFrame.setVisible(false);
            userListDialog.setVisible(false);
            privilegeInFrame.setVisible(false);
            kb.setVisible(false);
            kbInFrame.setVisible(false);
            optionDialog.setVisible(false);
            optionInFrame.setVisible(false);
            vs.setVisible(false);
            vsInFrame.setVisible(false);

            shown = !shown;
        } else {
            smm_cursor_hide = 0;
        }
    }

    /**
     * Builds a Windows-key press (mode 1) or release (mode 0) and dispatches it to this panel, so
     * it goes through processKeyEvent like a real key.
     */
    public void genKeyEvent(int type, int mode) {
        KeyEvent ke;
        switch (mode) {
            case 0:
                ke = new KeyEvent(self, KeyEvent.KEY_RELEASED,
                        System.currentTimeMillis(), 0, KeyEvent.VK_WINDOWS, KeyEvent.CHAR_UNDEFINED);
                self.dispatchEvent(ke);
                break;
            case 1:
                ke = new KeyEvent(self, KeyEvent.KEY_PRESSED,
                        System.currentTimeMillis(), 0, KeyEvent.VK_WINDOWS, KeyEvent.CHAR_UNDEFINED);
                self.dispatchEvent(ke);
                break;
        }
    }

    /**
     * Moves the real pointer back to where capture began.
     */
    public void SetOrgMousePosition() {
        smmRobot.mouseMove(x_rel_org, y_rel_org);
    }

    /**
     * In full screen, entering the panel hides the menu bar and any open menu and takes focus for
     * key events.
     */
    @Override
    public void mouseEntered(MouseEvent e) {

        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice defaultDevice = env.getDefaultScreenDevice();

        if (null != defaultDevice.getFullScreenWindow()) {
            parent.menuBar.setVisible(false);
            parent.menuExit.setPopupMenuVisible(false);
            parent.menuOption.setPopupMenuVisible(false);
            parent.menuPrivilege.setPopupMenuVisible(false);
            parent.menuScale.setPopupMenuVisible(false);
            parent.menuSetHotKey.setPopupMenuVisible(false);
            parent.menuVDevice.setPopupMenuVisible(false);
            grabFocus();
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {

        MouseMode mouseMode = kvmInfoRepository.getOptinoInfo().getMouseMode();

        Point p = self.getLocationOnScreen();

        // While captured, a pointer leaving the panel is pulled back to its centre.
        if (smm_cursor_hide == 1 && mouseMode.compareTo(MouseMode.SINGLE) == 0) {
            smmRobot.mouseMove((resolution.width / 2 + p.x), (resolution.height / 2 + (p.y)));
        }

        // In full screen with the menu-bar style, leaving through the top 20 px shows the menu
        // bar.
        if (e.getYOnScreen() <= 20 && kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.MENUBAR) {
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice defaultDevice = env.getDefaultScreenDevice();

            if (null != defaultDevice.getFullScreenWindow()) {
                parent.menuBar.setVisible(true);
            }
        }

        // In NORMAL mouse mode the native side is resynced each time the pointer leaves.
        if (mouseMode.compareTo(MouseMode.NORMAL) == 0) {
            syncMouse();
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {

        MouseMode mouseMode = kvmInfoRepository.getOptinoInfo().getMouseMode();

        Point p = self.getLocationOnScreen();
        if (1 == smm_cursor_hide && 0 == mouseMode.compareTo(MouseMode.SINGLE)) {
            // Offset from the panel centre at the remote resolution: 1024x768 and a press at (600,
            // 400) give (88, 16), and the pointer is then moved back to the centre.
            delta_x = e.getX() - resolution.width / 2;
            delta_y = e.getY() - resolution.height / 2;
            smmRobot.mouseMove((resolution.width / 2 + p.x), (resolution.height / 2 + (p.y)));
        }

        grabFocus();

        // Sets the button's bit in mouseState before the report, so the press is sent with the new
        // mask.
        switch (e.getButton()) {
            case MouseEvent.BUTTON1:
                mouseState |= 1;
                break;
            case MouseEvent.BUTTON2:
                mouseState |= 2;
                break;
            case MouseEvent.BUTTON3:
                mouseState |= 4;
                break;
            default:
                break;
        }
        doMouseAction(e);
    }

    /**
     * Clears the button's bit before the report, so the release is sent with the mask it leaves.
     */
    @Override
    public void mouseReleased(MouseEvent e) {

        MouseMode mouseMode = kvmInfoRepository.getOptinoInfo().getMouseMode();
        Point p = self.getLocationOnScreen();
        if (1 == smm_cursor_hide && 0 == mouseMode.compareTo(MouseMode.SINGLE)) {
            delta_x = e.getX() - resolution.width / 2;
            delta_y = e.getY() - resolution.height / 2;
            smmRobot.mouseMove((resolution.width / 2 + p.x), (resolution.height / 2 + (p.y)));
        }
        switch (e.getButton()) {
            case MouseEvent.BUTTON1:
                mouseState &= ~1;
                break;
            case MouseEvent.BUTTON2:
                mouseState &= ~2;
                break;
            case MouseEvent.BUTTON3:
                mouseState &= ~4;
                break;
            default:
                break;
        }

        doMouseAction(e);
    }

    /**
     * Drags follow the same capture handling as moves and send the current button mask.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        MouseMode mouseMode = kvmInfoRepository.getOptinoInfo().getMouseMode();
        Point p = self.getLocationOnScreen();

        if (1 == smm_cursor_hide && 0 == mouseMode.compareTo(MouseMode.SINGLE)) {
            delta_x = e.getX() - resolution.width / 2;
            delta_y = e.getY() - resolution.height / 2;
            smmRobot.mouseMove((resolution.width / 2 + p.x), (resolution.height / 2 + (p.y)));
        }

        doMouseAction(e);
    }

    /**
     * With the menu-bar style, a pointer within 4 px of the screen's top shows the menu bar, in
     * full screen or not.
     */
    @Override
    public void mouseMoved(MouseEvent e) {

        MouseMode mouseMode = kvmInfoRepository.getOptinoInfo().getMouseMode();
        if (1 == smm_cursor_hide && 0 == mouseMode.compareTo(MouseMode.SINGLE)) {
            Point p = self.getLocationOnScreen();
            delta_x = e.getX() - resolution.width / 2;
            delta_y = e.getY() - resolution.height / 2;
            smmRobot.mouseMove((resolution.width / 2 + p.x), (resolution.height / 2 + (p.y)));
        }

        if (e.getYOnScreen() <= 4 && kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.MENUBAR) {
            parent.menuBar.setVisible(true);
        }

        doMouseAction(e);
    }

    /**
     * Uses the last pointer position and current buttons; the rotation is AWT's sign, negative
     * when the wheel turns away from the user.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        mouseAction(lastX, lastY, mouseState, e.getWheelRotation());
        e.consume();
    }

    /**
     * Sends a pointer report when the mouse is on and no playback runs. The centring margin is
     * removed, coordinates are divided by the scale in windowed mode, and only events inside the
     * image area are sent.
     */
    private void doMouseAction(MouseEvent e) {
        MouseMode mouseMode = kvmInfoRepository.getOptinoInfo().getMouseMode();

        if (kvmInfoRepository.getOptinoInfo().isToogleMouse()) {
            if (kvmInfoRepository.getOptinoInfo().isPlayback()) {
                return;
            }
            Dimension containerDim = getSize();
            Dimension peferredDim = getPreferredSize();
            double scale = kvmInfoRepository.getOptinoInfo().getImageScale();
            scale = scale / 100;

            // The margin matches paintComponent's centring, so (0, 0) here is the image's top-left
            // corner.
            int emptyWidth = (int) (containerDim.getWidth() - peferredDim.getWidth());
            int emptyHeight = (int) (containerDim.getHeight() - peferredDim.getHeight());
            emptyWidth = emptyWidth < 0 ? 0 : emptyWidth / 2;
            emptyHeight = emptyHeight < 0 ? 0 : emptyHeight / 2;
            lastX = e.getX() - emptyWidth;
            lastY = e.getY() - emptyHeight;

            Rectangle region = new Rectangle();
            region.x = emptyWidth;
            region.y = emptyHeight;
            region.width = peferredDim.width;
            region.height = peferredDim.height;

            // Example at 50% in a window: a 700-wide panel around a 512-wide image gives a 94 px
            // margin, so event x 294 is lastX 200 and remote x 400. In full screen adjustSize is
            // false and no division is made.
            int tmpX = isAdjustSize() ? (int) (lastX / scale) : lastX;
            int tmpY = isAdjustSize() ? (int) (lastY / scale) : lastY;

            // The test uses the event's panel coordinates against the scaled image rectangle.
            if (region.contains(e.getX(), e.getY())) {
                if (smm_cursor_hide == 1 && mouseMode.compareTo(MouseMode.SINGLE) == 0) {
                    mouseAction(delta_x, delta_y, mouseState, 0);
                } else if (mouseMode.compareTo(MouseMode.ABSOLUTE) == 0 || mouseMode.compareTo(MouseMode.NORMAL) == 0) {
                    mouseAction(tmpX, tmpY, mouseState, 0);
                }
            }
            e.consume();
        }
    }

    /**
     * Ends single-mouse capture if it is on: the pointer returns to its start, the default cursor
     * is restored and shown flips.
     */
    public void CheckAndReleaseSingleMouse() {

        MouseMode mouseMode = kvmInfoRepository.getOptinoInfo().getMouseMode();
        Toolkit toolkit = null;
        Cursor c = null;

        if (1 == smm_cursor_hide && 0 == mouseMode.compareTo(MouseMode.SINGLE)) {
            smm_cursor_hide = 0;
            SetOrgMousePosition();
            self.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            shown = !shown;
        }

    }

    

    /**
     * Copies the native image quality, colour mode and mouse mode into OptionInfo. Mode values not
     * listed leave the stored setting unchanged.
     */
    private void syncInfo() {
        int platVer = 0;
        int re = 0;
        int level = getScreenLevel();

        kvmInfoRepository.getOptinoInfo().setImageQuality(level);

        // 422 maps to YUVMode.YUV420 and 444 to YUV444; the decode loop and changeMouseMode use
        // the same pairs in reverse.
        switch (getScreenMode()) {
            case 422:
                kvmInfoRepository.getOptinoInfo().setYuvMode(YUVMode.YUV420);
                break;
            case 444:
                kvmInfoRepository.getOptinoInfo().setYuvMode(YUVMode.YUV444);
                break;
            default:
                break;
        }

        // 1 is ABSOLUTE, 2 NORMAL and 3 SINGLE, the same numbers changeMouseMode sends.
        switch (getMouseMode()) {
            case 1:
                kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.ABSOLUTE);
                break;
            case 2:
                kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.NORMAL);
                break;
            case 3:
                kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.SINGLE);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the panel at once, outside the paint cycle; getGraphics is null when the panel is not
     * displayable, and nothing is done then.
     */
    public void clearPanel() {
        Graphics g = self.getGraphics();
        if (g != null) {
            g.clearRect(0, 0, self.getWidth(), self.getHeight());
            g.dispose();
        }
    }

    /**
     * (-1, -1) asks for a full-frame copy; any other values queue one region for the decode
     * thread.
     */
    private void addClipBounds(int x, int y, int width, int height) {
        if (x == -1 && y == -1) {
            fullFrameUpdate = true;
        } else {
            Rectangle r = new Rectangle(x, y, width, height);
            arrayList.add(r);
        }
    }

    private enum WebStatus {

        ONLINE,
        LOGOUT
    };

    /**
     * Sets the labels of toolbar items and menus from uiString by fixed index, passes the strings
     * to every dialog, and sets the default locale of file choosers and option panes.
     * optionDialog, vs and kb must already exist.
     */
    public void SetUILanguage(String[] uiString, int idx) {
        infoRepository.setLangIdx(idx);
        toolbar.exitButton.setToolTipText(uiString[0]);
        toolbar.exitItem.setToolTipText(uiString[0]);
        toolbar.exitItem.setText(uiString[0]);
        parent.menuExit.setText(" " + uiString[0] + " ");//Exit

        toolbar.recButton.setToolTipText(uiString[5]);
        parent.menuRecording.setText(" " + uiString[5] + " ");//Recording

        toolbar.macrosItem.setText(uiString[7]);
        toolbar.macrosItem.setToolTipText(uiString[7]);
        toolbar.macroButton.setToolTipText(uiString[7]);
        parent.menuActionMacro.setText(" " + uiString[7] + " ");//Action Macro

        toolbar.optionButton.setToolTipText(uiString[8]);
        parent.menuOption.setText(" " + uiString[8] + " ");//Option

        parent.menuScale.setText(" " + uiString[9] + " ");//Scale

        toolbar.userListButton.setToolTipText(uiString[10]);
        parent.menuPrivilege.setText(" " + uiString[10] + " ");//User List

        toolbar.setHotKeyButton.setToolTipText(uiString[11]);
        toolbar.setHotKeyItem.setToolTipText(uiString[11]);
        toolbar.setHotKeyItem.setText(uiString[11]);

        
        toolbar.recStartItem.setText(uiString[100]);
        toolbar.recStartItem.setToolTipText(uiString[100]);
        toolbar.recStopItem.setText(uiString[101]);
        toolbar.recStopItem.setToolTipText(uiString[101]);
        
        toolbar.moveOSDButton.setToolTipText(uiString[30]);

        toolbar.optionItem.setText(uiString[45]);
        toolbar.optionItem.setToolTipText(uiString[45]);
        toolbar.optionButton.setToolTipText(uiString[45]);

        toolbar.hotPlugItem.setText(uiString[46]);
        toolbar.hotPlugItem.setToolTipText(uiString[46]);
        toolbar.hotPlugButton.setToolTipText(uiString[46]);

        toolbar.userListItem.setText(uiString[47]);
        toolbar.userListItem.setToolTipText(uiString[47]);
        toolbar.userListButton.setToolTipText(uiString[47]);

        //right windows key submenu
        toolbar.rightWinHoldItem.setText(uiString[52]);
        toolbar.rightWinHoldItem.setToolTipText(uiString[52]);
        toolbar.rightWinTypeItem.setText(uiString[53]);
        toolbar.rightWinTypeItem.setToolTipText(uiString[53]);

        //left windows key submenu
        toolbar.leftWinHoldItem.setText(uiString[52]);
        toolbar.leftWinHoldItem.setToolTipText(uiString[52]);
        toolbar.leftWinTypeItem.setText(uiString[53]);
        toolbar.leftWinTypeItem.setToolTipText(uiString[53]);

        toolbar.vStorageItem.setText(uiString[68]);
        toolbar.vStorageItem.setToolTipText(uiString[68]);
        toolbar.vStorageButton.setToolTipText(uiString[68]);
        //devices menu
        parent.menuVDevice.setText(" " + uiString[69] + " ");//devices

        toolbar.holdRightAltItem.setText(uiString[81]);
        toolbar.holdRightAltItem.setToolTipText(uiString[81]);
        toolbar.holdLeftAltItem.setText(uiString[82]);
        toolbar.holdLeftAltItem.setToolTipText(uiString[82]);
        toolbar.rightWinKeyItem.setText(uiString[83]);
        toolbar.rightWinKeyItem.setToolTipText(uiString[83]);
        toolbar.leftWinKeyItem.setText(uiString[84]);
        toolbar.leftWinKeyItem.setToolTipText(uiString[84]);
        toolbar.Alt_SpaceItem.setText("Alt+" + uiString[85]);
        toolbar.Alt_SpaceItem.setToolTipText("Alt+" + uiString[85]);
        toolbar.Alt_EnterItem.setText("Alt+" + uiString[86]);
        toolbar.Alt_EnterItem.setToolTipText("Alt+" + uiString[86]);
        toolbar.Alt_HyphenItem.setText("Alt+" + uiString[87]);
        toolbar.Alt_HyphenItem.setToolTipText("Alt+" + uiString[87]);
        toolbar.uiSwitchItem.setText(uiString[88]);
        toolbar.uiSwitchItem.setToolTipText(uiString[88]);
        toolbar.uiSwitchButton.setToolTipText(uiString[89]);

        parent.menuCapture.setText(uiString[110]);
        parent.menuCapture.setToolTipText(uiString[110]);
        toolbar.fullScreenItem.setText(uiString[111]);
        toolbar.fullScreenItem.setToolTipText(uiString[111]);

        if (null != GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow()) {
            toolbar.scaleItem.setText(optionDialog.getCurrentUIString()[90]);
            toolbar.scaleItem.setToolTipText(optionDialog.getCurrentUIString()[90]);
            toolbar.scaleButton.setToolTipText(optionDialog.getCurrentUIString()[90]);
        } else {
            toolbar.scaleItem.setText(optionDialog.getCurrentUIString()[76]);
            toolbar.scaleItem.setToolTipText(optionDialog.getCurrentUIString()[76]);
            toolbar.scaleButton.setToolTipText(optionDialog.getCurrentUIString()[76]);
        }

        toolbar.vKeyboardItem.setText(uiString[91]);
        toolbar.vKeyboardItem.setToolTipText(uiString[91]);
        toolbar.vKeyboardButton.setToolTipText(uiString[91]);

        hotKeyDialog.changeUILanguage(uiString);
        userListDialog.changeUILanguage(uiString);
        optionDialog.changeUILanguage(uiString);
        vs.changeUILanguage(uiString);
        kb.changeUILanguage(uiString);

        // Index 0 and 4 both use the US locale; indexes above 7 leave the defaults unchanged.
        switch (idx) {
            case 0:
                JFileChooser.setDefaultLocale(Locale.US);
                JOptionPane.setDefaultLocale(Locale.US);
                break;
            case 1:
                JFileChooser.setDefaultLocale(Locale.JAPAN);
                JOptionPane.setDefaultLocale(Locale.JAPAN);
                break;
            case 2:
                JFileChooser.setDefaultLocale(Locale.GERMANY);
                JOptionPane.setDefaultLocale(Locale.GERMANY);
                break;
            case 3:
                JFileChooser.setDefaultLocale(Locale.FRANCE);
                JOptionPane.setDefaultLocale(Locale.FRANCE);
                break;
            case 4:
                JFileChooser.setDefaultLocale(Locale.US);
                JOptionPane.setDefaultLocale(Locale.US);
                break;
            case 5:
                JFileChooser.setDefaultLocale(Locale.KOREA);
                JOptionPane.setDefaultLocale(Locale.KOREA);
                break;
            case 6:
                JFileChooser.setDefaultLocale(Locale.ITALY);
                JOptionPane.setDefaultLocale(Locale.ITALY);
                break;
            case 7:
                JFileChooser.setDefaultLocale(Locale.SIMPLIFIED_CHINESE);
                JOptionPane.setDefaultLocale(Locale.SIMPLIFIED_CHINESE);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the mode in OptionInfo and sends its number, 1, 2 or 3; any other mode sends 0 and
     * stores nothing.
     */
    public void changeMouseMode(MouseMode mouseMode) {
        int mode = 0;
        switch (mouseMode) {
            case ABSOLUTE:
                mode = 1;
                kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.ABSOLUTE);
                break;
            case NORMAL:
                mode = 2;
                kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.NORMAL);
                break;
            case SINGLE:
                mode = 3;
                kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.SINGLE);
                break;
            default:
                mode = 0;
                break;
        }
        setMouseMode(mode);
    }

    /**
     * Applies a language index from the server: the option dialog's selection first, then every
     * label through SetUILanguage.
     */
    public void getScreenUILangConf(int uiLang) {
        optionDialog.SetLangTypeIdxFromServer(uiLang);
        String[] uiString = infoRepository.getUIString(uiLang);
        optionDialog.updateLangSelect(uiLang);
        SetUILanguage(uiString, uiLang);
    }

    public void sendScreenUILang(int uiLang) {
        setScreenUILang(uiLang);
    }

    /**
     * Prints the three values and passes them on unchanged.
     */
    public void setQosEvent(int videoOut, int videoIn, int senValue) {
        System.out.println("outgo : " + videoOut + ", income : " + videoIn + ", sensitiveness : " + senValue);
        setQosParameter(videoOut, videoIn, senValue);
    }

    /**
     * Reads the cursor header and image from cursorBuffer and queues two repaints: the area the
     * cursor covered last time, which erases it, and its new area. Positions are scaled like the
     * image, while the cursor keeps its size.
     */
    public void getQuickCursorUpdate() {
        if(isDrawCursor){
            return;
        }
        Dimension containerDim = getSize();
        Dimension peferredDim = getPreferredSize();
        double scale = kvmInfoRepository.getOptinoInfo().getImageScale();
        // as in paintComponent, full-screen mode always uses 100%
        if (GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow() != null) {
            scale = 100.0;
        }
        scale = scale / 100;

        int emptyWidth = (int) (containerDim.getWidth() - peferredDim.getWidth());
        int emptyHeight = (int) (containerDim.getHeight() - peferredDim.getHeight());
        emptyWidth = emptyWidth < 0 ? 0 : emptyWidth / 2;
        emptyHeight = emptyHeight < 0 ? 0 : emptyHeight / 2;

        // One int view reads 5 header ints and then 4096 image ints, exactly the buffer's 4101
        // ints.
        IntBuffer tmpCursor = cursorBuffer.asIntBuffer();

        tmpCursor.get(cursorPosition);
        cursorPositionClone = cursorPosition.clone();

        if (cursorPosition[0] == 1) {
            if (replayRecord) {
                return;
            } else {
                tmpCursor.get(cursorData);
                // The raster is rebuilt only when the size changes; for the same size, the new
                // pixels already sit in cursorData.
                if (cursorWidth != cursorPosition[3] || cursorHeight != cursorPosition[4]) {

                    cursorWidth = cursorPosition[3];
                    cursorHeight = cursorPosition[4];
                    // Width times height ints with a stride of the width: a 32 by 32 cursor uses
                    // the first 1024 ints of cursorData.
                    cursorDBInt = new DataBufferInt(cursorData, cursorWidth * cursorHeight);
                    cursorWriteableRaster = Raster.createPackedRaster(cursorDBInt, cursorWidth, cursorHeight,
                            cursorWidth, BAND_MASK, null);
                    cursorDirectCM = new DirectColorModel(BITS_PER_PIXEL, RED_MASK, GREEN_MASK, BLUE_MASK);
                    cursorBI = new BufferedImage(cursorDirectCM, cursorWriteableRaster, false, null);
                }

                quickCursorRate += 1;
                isDrawCursor = true;
                // Example at 50% with a 94 px margin: a cursor last at (200, 100) repaints from
                // (194, 50), using the unscaled width and height.
                self.repaint((int) (dirtyCursorPosX * scale) + emptyWidth, (int) (dirtyCursorPosY * scale) + emptyHeight, dirtyCursorW, dirtyCursorH);
                self.repaint((int) (cursorPositionClone[1] * scale) + emptyWidth, (int) (cursorPositionClone[2] * scale) + emptyHeight, cursorPositionClone[3], cursorPositionClone[4]); 
            }
        }
        // The dirty area is updated on every call, so the next repaint clears where the cursor was
        // last seen.
        dirtyCursorPosX = cursorPositionClone[1];
        dirtyCursorPosY = cursorPositionClone[2];
        dirtyCursorW = cursorPositionClone[3];
        dirtyCursorH = cursorPositionClone[4];
    }
    
    public int getCapsLEDstate(){
        return getCapsLED();
    }
    
    public void setLEDstatus(){
        setLEDstate();
    }
    
    public void getLEDstatus(){
        getLEDstate();
     
    }
    
    public void changeLEDstatus(int cl, int s, int n, int c, int nl,int sl, int cpl){
        changeLEDstate( cl, s, n, c, nl, sl, cpl);
    }

    /**
     * Cancels any delayed STABLE press and, if a key is pending, sends its press so it gets
     * tracked; then every tracked key is released. keyboardAction is used in the loop, so
     * pressedKeys is not changed while it is being walked.
     */
    public void releasePressedKeys() {
        rKeyTask.cancel();
        if (pressedKey.virtualKey != -1) {
            keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey, 1, 0, 0, 0);
        }
        pressedKey.virtualKey = -1;
        pressedKey.isFired = true;
        // The pending key's press above went through keyboardActionWithHold, so it is in
        // pressedKeys and is released here too.
        for (Integer key : pressedKeys) {
            keyboardAction(key, key, 0, 0, 0, 0, 0);
        }
        pressedKeys.clear();
    }

    public void setInteranlFrameTitle(String title) {
        kbInFrame.setTitle(title);
    }
    
    /**
     * Runs every second: builds the window title from the remote size, frame rate, quick-cursor
     * rate, state and recording dots, then resets the per-second counters.
     */
    private class ResetTask extends TimerTask {

        @Override
        public void run() {
            String title = "Java iKVM Viewer v1.67 r2 [" + infoRepository.getConnInfo().getIp() + "]";
            String addition_title = null;
            String record_title = null;
            String fps = null;
            String out_of_resolution = " - Out of Resolution";
            String no_signal = " - No Signal";
            String mouse_control = " - Video Only";
            String recording = " - Recording";
            String recording_tail = ".";

            recordTime++;

            if (!keyboardMouseEnabled) {
                title += mouse_control;
            }

            // The title gains " - Out of Resolution" only on PlatformInfo.WPCM450 with a width
            // above 1280 or a height above 1024, for example 1600x1200.
            if (!(infoRepository.getPlatformInfo().getPlatformVer() != PlatformInfo.WPCM450
                    || (self.resWidth <= 1280 && self.resHeight <= 1024))) {
                title += out_of_resolution;
            }

            // recordTime 1 gives "..", 2 gives "..." and 3 gives "." again.
            switch (recordTime % 3) {
                case 0:
                    recording_tail = ".";
                    break;
                case 1:
                    recording_tail = "..";
                    break;
                case 2:
                    recording_tail = "...";
                    break;
                default:
                    recording_tail = "";
                    break;
            }

            if (noSignal) {
                if (toolbar != null) {
                    toolbar.tipLabel.setText("No Signal");
                }
                addition_title = no_signal;
            } else {
                // The shown frame rate is the smaller of the native count and refreshRate.
                if (quickCursorRate > 0) {
                    addition_title = " - Resolution " + self.resWidth + " X " + self.resHeight + " - FPS "+Math.min(self.getFPS(), refreshRate)+" QuickCursor "+quickCursorRate+" - FPS ";
                } else {
                    addition_title = " - Resolution " + self.resWidth + " X " + self.resHeight + " - FPS "+Math.min(self.getFPS(), refreshRate);
                }
            }

            if (kvmInfoRepository.getOptinoInfo().isRecording()) {
                addition_title += recording + recording_tail;
            }
            
            parent.setTitle(title + addition_title);

            // The native count and the local counters reset together, so each title covers one
            // second.
            resetFPS();
            refreshRate = 0;
            refreshTime = 0;
            quickCursorRate = 0;
        }
    }

    /**
     * Sends a keep-alive every 3 s once the start gate has opened.
     */
    private class keepAliveTask extends TimerTask {

        @Override
        public void run() {
            BlockThreadWithAbnormalConnect();

            sendKeepAliveAck();
        }
    }

    /**
     * The main video loop. Each pass calls runImage under protocolLock, copies the whole frame or
     * the queued regions into rawData and repaints, applies pending option changes, keeps to a
     * frame-rate cap, and pauses while stopRender is set.
     */
    private class DecodeThread implements Runnable {

        @Override
        public void run() {

            boolean updateImage = true;
            long startTime = 0;
            int preResX = -1;
            int preResY = -1;

            // Asks for a refresh and an image update once before the loop starts.
            refresh();
            updateInfo();
            updateImage();

            // Ends when closeRemoteVideo clears doDecode; a pass already running completes first.
            while (doDecode) {
                if (stepFrame) {
                    stopRender = true;
                    stepFrame = false;
                }

                startTime = System.currentTimeMillis();

                int result = -1;
                updateImage = false;
                // The header is read before runImage, so the checks in the do-loop use the flag
                // from before the call.
                cursorBuffer.asIntBuffer().get(cursorPosition);

                // In replay each pass makes one call, and only a result of 0 marks a new image.
                if (replayRecord) {
                    synchronized (protocolLock) {
                        updateImage = runImage() == 0;
                    }
                } else {
                    // Repeats runImage while it returns 4, at most 4000 times per pass; counter
                    // counts the calls in this pass.
                    int counter = 0;
                    synchronized (protocolLock) {
                        do {
                            result = runImage();

                            if (cursorPosition[0] == 1) {
                                if (kvmInfoRepository.getOptinoInfo().isRecording()) {
                                    // the Java recorder is stopped as by the Stop item
                                    toolbar.recStopItem.doClick();
                                    // When the native capture stops, compression runs on a new
                                    // thread so this loop is not held up by file I/O.
                                    if (screenRecordingStopCapture()) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    ZipFile.compressFileTo(tmpPath, recordPath);
                                                } catch (IOException ex) {
                                                    JOptionPane.showMessageDialog(parent, "Save recorded buffer fail",
                                                            "Error", JOptionPane.ERROR_MESSAGE);
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }).start();
                                        toolbar.recStartItem.setEnabled(true);
                                        toolbar.recStopItem.setEnabled(false);
                                        kvmInfoRepository.getOptinoInfo().setRecording(false);
                                        if (recScheduler != null) {
                                            recScheduler.cancel();
                                            recScheduler = null;
                                        }
                                    }
                                    JOptionPane.showMessageDialog(parent,
                                            "Can't run recording in this mode and auto stop recording",
                                            "Information", JOptionPane.INFORMATION_MESSAGE);
                                }
                                parent.menuRecording.setEnabled(false);
                                // Runs once per pass, on the eleventh call, when the result is
                                // still 4.
                                if(result == 4 && counter==10){
                                    getDecodeImage(-2);
                                }
                            } else {
                                if (parent.menuRecording != null) {
                                    parent.menuRecording.setEnabled(true);
                                }
                            }
                            counter++;
                        } while (result == 4 && counter < 4000);
                    }

                    // In quick-cursor mode, results 0 and -1 are both handed to getDecodeImage and
                    // mark a new image.
                    if (cursorPosition[0] == 1) {
                        if (result == 0 || result == -1) {
                            getDecodeImage(result);
                            updateImage = true;
                        }
                    } else {
                        if (result == 0) {
                            updateImage = true;
                        }

                        if (result == -1) {
                            updateImage = false;
                        }
                    }
                }

                if (noSignal) {
                    arrayList.clear();
                }

                // A pass with no new image still counts toward refreshRate.
                if (noSignal || (updateImage == false)) {
                    refreshRate++;
                } else {

                    // The whole current frame is copied from the start of the buffer into rawData,
                    // followed by one full repaint.
                    if (fullFrameUpdate) {
                        fullFrameUpdate = false;

                        IntBuffer tmpBuffer = frameBuffer.asIntBuffer();
                        tmpBuffer.get(rawData, 0, resWidth * resHeight);
                        self.repaint();
                    } else {
                        IntBuffer tmpBuffer = frameBuffer.asIntBuffer();
                        Rectangle dirty = null;

                        // Regions are removed as they are copied, so the queue is empty after the
                        // pass.
                        while (!arrayList.isEmpty()) {
                            Rectangle region = arrayList.remove(0);

                            // A region past these limits clears the queue and ends the copy for
                            // this pass.
                            if ((region.y * region.width) > resolution.height
                                    || (region.x * region.height) > resolution.width) {
                                arrayList.clear();
                                break;
                            }
                            int width = resolution.width;

                            // The line width used for offsets is the image width, capped at 1280
                            // on PlatformInfo.WPCM450.
                            if (infoRepository.getPlatformInfo().getPlatformVer() == PlatformInfo.WPCM450
                                    && width > 1280) {
                                width = 1280;
                            }
                            // Start offset for tile indexes: tile (2, 3) of size 16 at line width
                            // 1024 gives 3 * 16 * 1024 + 2 * 16 = 49,184; each of its 16 rows then
                            // moves 1024 ints on.
                            int pos = (region.y * region.width * width) + (region.x * region.width);

                            for (int i = 0; i < region.height; i++) {
                                tmpBuffer.position(pos);
                                tmpBuffer.get(rawData, pos, region.width);
                                pos += width;
                            }
                            // The tile indexes become pixel positions before the union: tiles (2,
                            // 3) and (4, 3) of size 16 give (32, 48, 48, 16).
                            region.x = region.x * region.width;
                            region.y = region.y * region.height;

                            if (dirty == null) {
                                dirty = (Rectangle) region.clone();
                            } else {
                                dirty = dirty.union(region);
                            }
                        }

                        // A pass with regions repaints only their union, scaled and offset like
                        // paintComponent; a pass with none counts toward refreshRate.
                        if (dirty != null) {
                            double scale = kvmInfoRepository.getOptinoInfo().getImageScale();
                            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
                            GraphicsDevice defaultDevice = env.getDefaultScreenDevice();

                            if (defaultDevice.getFullScreenWindow() != null) {
                                scale = 100.0;
                            }

                            double ratio = scale / 100;
                            Dimension containerDim = getSize();
                            Dimension peferredDim = getPreferredSize();
                            int emptyWidth = (int) (containerDim.getWidth() - peferredDim.getWidth());
                            int emptyHeight = (int) (containerDim.getHeight() - peferredDim.getHeight());
                            emptyWidth = emptyWidth < 0 ? 0 : emptyWidth / 2;
                            emptyHeight = emptyHeight < 0 ? 0 : emptyHeight / 2;

                            // At 50% with a 94 px margin, the union (32, 48, 48, 16) repaints
                            // (110, 24, 24, 8).
                            dirty.setLocation((int) (dirty.x * ratio) + emptyWidth, (int) (dirty.y * ratio) + emptyHeight);
                            dirty.setSize((int) (dirty.width * ratio), (int) (dirty.height * ratio));
                            self.repaint(dirty);
                        } else {
                            refreshRate++;
                        }
                    }
                }

                OptionInfo option = kvmInfoRepository.getOptinoInfo();
                
                // Applies settings saved in OptionInfo once, then clears the changed flag.
                if (option.isOptionChanged()) {
                    int qualityValue = option.getImageQuality();
                    int modeValue = 0;
                    int mouseValue = 0;

                    switch (option.getYuvMode()) {
                        case YUV420:
                            modeValue = 422;
                            break;
                        case YUV444:
                            modeValue = 444;
                            break;
                        default:
                            break;
                    }
                    
                    switch (option.getMouseMode()) {
                        case ABSOLUTE:
                            mouseValue = 1;
                            break;
                        case NORMAL:
                            mouseValue = 2;
                            break;
                        case SINGLE:
                            mouseValue = 3;
                            break;
                        default:
                            break;
                    }

                    // The frame is resizable only when auto-resize is off.
                    parent.setResizable(!option.isAutoResizeWindow());

                    if (option.isAutoResizeWindow() && GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow() == null) {
                        try {
                            adjustSize();
                            resetToolbarLocation();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    clearPanel();
                    repaint();
                    // The image settings go to the native side only when they changed; the mouse
                    // mode is sent every time options change.
                    if (kvmInfoRepository.getOptinoInfo().isImageOptionChanged()) {
                        self.changeScreenInfo(qualityValue, modeValue);
                        kvmInfoRepository.getOptinoInfo().setImageOptionChanged(false);
                    }
                    setMouseMode(mouseValue);
                    option.setOptionChanged(false);
                }

                long delta = System.currentTimeMillis() - startTime;

                // Playback runs at most 10 passes per second: a pass of 40 ms sleeps 60 ms more.
                if (kvmInfoRepository.getOptinoInfo().isPlayback()) {
                    final long minTime = 1000L / 10L;
                    if (minTime > delta) {
                        try {
                            Thread.sleep(minTime - delta);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if(kvmInfoRepository.getOptinoInfo().isFpsControl()){
                        // With the cap on, each pass lasts at least 1000 / fps ms; at 4 fps a pass
                        // of 40 ms sleeps 210 ms.
                        final long minTime = 1000L / kvmInfoRepository.getOptinoInfo().getFps();
                        if (minTime > delta) {
                            try {
                                Thread.sleep(minTime - delta);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Paused passes sleep here in 500 ms steps until errorHandler or step handling
                // clears stopRender.
                while (stopRender) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Waits for the start gate, polls the native platform version until it is nonzero, builds the
     * option dialog for that platform and stores the version, wakes changeResolution, then builds
     * virtual storage, moves toolbar items into menus and packs the frame.
     */
    private class LazyWorker implements Runnable {

        @Override
        public void run() {

            BlockThreadWithAbnormalConnect();

            updateInfo();
            int platVer;
            // Polls without sleeping while doDecode is true.
            do {
                platVer = getPlatVer();
                switch (platVer) {
                    case PlatformInfo.AST2050:
                    case PlatformInfo.AST2100:
                        optionDialog = new AST2050OptionFrame(parent, infoRepository, kvmInfoRepository.getOptinoInfo(), true, self);
                        break;
                    case PlatformInfo.WPCM450:
                    case 96:
                    case 97:
                        optionDialog = new HermonOptionFrame(parent, infoRepository, kvmInfoRepository.getOptinoInfo(), true, self);
                        break;
                    default:
                        break;
                }

                // Any nonzero version ends the loop; a version not listed above stores the value
                // but leaves optionDialog unset.
                if (platVer != 0) {
                    infoRepository.getPlatformInfo().setPlatformVer(platVer);
                    break;
                }
            } while (doDecode);

            // Wakes a changeResolution that is waiting on this thread object.
            synchronized (workerThread) {
                workerThread.notifyAll();
            }

            vs = new VirtualStorage(parent, infoRepository);
            // A Swing component has one parent, so adding these items to menus removes them from
            // any earlier container.
            parent.menuOption.add(toolbar.setHotKeyItem);
            parent.menuRecording.add(toolbar.recStartItem);
            parent.menuRecording.add(toolbar.recStopItem);
            parent.menuVDevice.add(toolbar.vStorageItem);
            parent.menuVDevice.add(toolbar.vKeyboardItem);
            parent.menuOption.add(toolbar.optionItem);
            parent.menuOption.add(toolbar.scaleItem);
            parent.menuExit.add(toolbar.exitItem, 0);
            parent.menuPrivilege.add(toolbar.userListItem);
            parent.menuOption.add(toolbar.uiSwitchItem);
            parent.menuOption.add(toolbar.hotPlugItem);
            parent.menuActionMacro.add(toolbar.holdRightAltItem);
            parent.menuActionMacro.add(toolbar.holdLeftAltItem);
            parent.menuActionMacro.add(toolbar.rightWinKeyItem);
            parent.menuActionMacro.add(toolbar.leftWinKeyItem);
            parent.menuActionMacro.add(toolbar.macrosItem);
            parent.menuCapture.add(toolbar.fullScreenItem);
            
            // Uses the flag from setViewerConfig as it stands at this point.
            if(vstorageEnabled == false){
                toolbar.vStorageButton.setEnabled(false);
                toolbar.vStorageItem.setEnabled(false);
            }else{
                toolbar.vStorageButton.setEnabled(true);
                toolbar.vStorageItem.setEnabled(true);
            }
            
            self.add(toolbar);
            self.resetToolbarLocation();
            
            // Reads the native settings into OptionInfo before the menu bar and language are set
            // up.
            syncInfo();
            parent.setJMenuBar(parent.menuBar);
            parent.getJMenuBar().setVisible(true);
            getScreenUILang();

            parent.setResizable(true);
            parent.pack();
            parent.setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
        }
    }

    /**
     * After the start gate, calls runImage under protocolLock about every 50 ms while quick-cursor
     * mode is on, and checks the mode once a second otherwise; during replay it only sleeps. Only
     * an interrupt ends the loop.
     */
    private class quickCursorThread implements Runnable {

        @Override
        public void run() {
            int result = -1;
            BlockThreadWithAbnormalConnect();
            try {
                while (true) {
                    // During replay the header is not read and runImage is not called.
                    if (replayRecord) {
                        Thread.sleep(50);
                    } else {
                        IntBuffer tmpCursor = cursorBuffer.asIntBuffer();
                        tmpCursor.get(cursorPosition);
                        // The result of this call is not used.
                        if (cursorPosition[0] == 1) {
                            synchronized (protocolLock) {
                                result = runImage();
                            }
                        }

                        if (cursorPosition[0] == 1) {
                            Thread.sleep(50);
                        } else {
                            Thread.sleep(1000);
                        }
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The OSD panel of twelve icon buttons, a status label and the IP label. Its buttons and the
     * menu items it builds route actions by component name, not by label text, so translated
     * labels do not change what a click does.
     */
    public class ToolBarWindow extends JPanel
            implements ActionListener,
            MouseInputListener {

        private JButton moveOSDButton;
        private JButton setHotKeyButton;
        private JButton vStorageButton;
        private JButton vKeyboardButton;
        private JButton optionButton;
        private JButton scaleButton;
        private JButton exitButton;
        private JButton userListButton;
        private JButton uiSwitchButton;
        private JButton hotPlugButton;
        private JButton macroButton;
        private JButton recButton;
        private JMenuItem setHotKeyItem;
        private JMenuItem vStorageItem;
        private JMenuItem vKeyboardItem;
        private JMenuItem optionItem;
        private JMenuItem scaleItem;
        private JMenuItem exitItem;
        private JMenuItem userListItem;
        private JMenuItem uiSwitchItem;
        private JMenuItem hotPlugItem;
        private JMenuItem recStartItem;
        private JMenuItem recStopItem;
        private JCheckBoxMenuItem holdRightAltItem;
        private JCheckBoxMenuItem holdLeftAltItem;
        private JMenu rightWinKeyItem;
        private JCheckBoxMenuItem rightWinHoldItem;
        private JMenuItem rightWinTypeItem;
        private JMenu leftWinKeyItem;
        private JCheckBoxMenuItem leftWinHoldItem;
        private JMenuItem leftWinTypeItem;
        
        private JMenu macrosItem;
        private macroMenuItem CtrlAltDelItem;
        private macroMenuItem Alt_TabItem;
        private macroMenuItem Alt_EscItem;
        private macroMenuItem Ctrl_EscItem;
        private macroMenuItem Alt_SpaceItem;
        private macroMenuItem Alt_EnterItem;
        private macroMenuItem Alt_HyphenItem;
        private macroMenuItem Alt_F4Item;
        private macroMenuItem Alt_PrntScrnItem;
        private macroMenuItem PrntScrnItem;
        private macroMenuItem F1Item;
        private macroMenuItem Alt_F1Item;
        private macroMenuItem PauseItem;
        
        private JCheckBoxMenuItem keyboardPassThroughItem;
        private JMenuItem softKeyboardItem;
        private JMenuItem fullScreenItem;
        private Icon moveOSDIcon;
        private Icon setHotKeyIcon;
        private Icon vStorageIcon;
        private Icon vKeyboardIcon;
        private Icon optionIcon;
        private Icon exitIcon;
        private Icon scaleIcon;
        private Icon userListIcon;
        private Icon uiSwitchIcon;
        private Icon hotPlugIcon;
        private Icon macroIcon;
        private Icon recIcon;
        public JLabel tipLabel;
        private JLabel ipLabel;
        private int pressedX;
        private int pressedY;
        public macroActionListener macroAL;

        /**
         * Builds the buttons, menu items and macro items, names each for routing in
         * actionPerformed, registers this panel or macroAL as listener, and lays the buttons out
         * in one row.
         */
        ToolBarWindow() {
            super();
            setVisible(false);

            moveOSDIcon = infoRepository.getImageIcon("/res/MoveOSD.jpg");
            setHotKeyIcon = infoRepository.getImageIcon("/res/SetHotkey.jpg");
            vStorageIcon = infoRepository.getImageIcon("/res/VirtualStorage.jpg");
            vKeyboardIcon = infoRepository.getImageIcon("/res/VirtualKeyboard.jpg");
            optionIcon = infoRepository.getImageIcon("/res/Option.jpg");
            exitIcon = infoRepository.getImageIcon("/res/Exit.jpg");
            scaleIcon = infoRepository.getImageIcon("/res/scale.png");
            userListIcon = infoRepository.getImageIcon("/res/alluser.png");
            uiSwitchIcon = infoRepository.getImageIcon("/res/ToggleUI.jpg");
            hotPlugIcon = infoRepository.getImageIcon("/res/hotPlug.jpg");
            macroIcon = infoRepository.getImageIcon("/res/macro.jpg");
            recIcon = infoRepository.getImageIcon("/res/record.png");

            moveOSDButton = new JButton(moveOSDIcon);
            setHotKeyButton = new JButton(setHotKeyIcon);
            vStorageButton = new JButton(vStorageIcon);
            vKeyboardButton = new JButton(vKeyboardIcon);
            optionButton = new JButton(optionIcon);
            scaleButton = new JButton(scaleIcon);
            exitButton = new JButton(exitIcon);
            userListButton = new JButton(userListIcon);
            uiSwitchButton = new JButton(uiSwitchIcon);
            hotPlugButton = new JButton(hotPlugIcon);
            macroButton = new JButton(macroIcon);
            recButton = new JButton(recIcon);

            setHotKeyItem = new JMenuItem("Set Hotkey");
            vStorageItem = new JMenuItem("Virtual Storage");
            vKeyboardItem = new JMenuItem("Virtual Keyboard");
            optionItem = new JMenuItem("Preference");
            scaleItem = new JMenuItem("Full-Screen Mode");
            exitItem = new JMenuItem("Exit");
            userListItem = new JMenuItem("Show User List");
            uiSwitchItem = new JMenuItem("OSD UI Style");
            hotPlugItem = new JMenuItem("Keyboard Mouse HotPlug");
            recStartItem = new JMenuItem("Start");
            recStopItem = new JMenuItem("Stop");
            holdRightAltItem = new JCheckBoxMenuItem("Hold Right Alt Key");
            holdRightAltItem.setMnemonic('R');
            holdLeftAltItem = new JCheckBoxMenuItem("Hold Left Alt Key");
            holdLeftAltItem.setMnemonic('L');
            rightWinKeyItem = new JMenu("Right Windows Key");
            rightWinHoldItem = new JCheckBoxMenuItem("Hold Down");
            rightWinTypeItem = new JMenuItem("Press and Release");
            rightWinKeyItem.add(rightWinHoldItem);
            rightWinKeyItem.add(rightWinTypeItem);
            leftWinKeyItem = new JMenu("Left Windows Key");
            leftWinHoldItem = new JCheckBoxMenuItem("Hold Down");
            leftWinTypeItem = new JMenuItem("Press and Release");
            leftWinKeyItem.add(leftWinHoldItem);
            leftWinKeyItem.add(leftWinTypeItem);
            macrosItem = new JMenu("Macro");
            macrosItem.setMnemonic('M');
            // Each macroMenuItem adds itself to the Macro menu and keeps its own key and
            // modifiers.
            CtrlAltDelItem = new macroMenuItem(macrosItem, "Ctrl+Alt+Del", 'D', KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
            Alt_TabItem = new macroMenuItem(macrosItem, "Alt+Tab", 'T', KeyEvent.VK_TAB, InputEvent.ALT_DOWN_MASK);
            Alt_EscItem = new macroMenuItem(macrosItem, "Alt+Esc", 'E', KeyEvent.VK_ESCAPE, InputEvent.ALT_DOWN_MASK);
            Ctrl_EscItem = new macroMenuItem(macrosItem, "Ctrl+Esc", 'C', KeyEvent.VK_ESCAPE, InputEvent.CTRL_DOWN_MASK);
            Alt_SpaceItem = new macroMenuItem(macrosItem, "Alt+Space", 'S', KeyEvent.VK_SPACE, InputEvent.ALT_DOWN_MASK);
            Alt_EnterItem = new macroMenuItem(macrosItem, "Alt+Enter", 'N', KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK);
            Alt_HyphenItem = new macroMenuItem(macrosItem, "Alt+Hyphen", 'H', KeyEvent.VK_MINUS, InputEvent.ALT_DOWN_MASK);
            Alt_F4Item = new macroMenuItem(macrosItem, "Alt+F4", '4', KeyEvent.VK_F4, InputEvent.ALT_DOWN_MASK);
            Alt_PrntScrnItem = new macroMenuItem(macrosItem, "Alt+PrntScrn", 'P', KeyEvent.VK_PRINTSCREEN, InputEvent.ALT_DOWN_MASK);
            PrntScrnItem = new macroMenuItem(macrosItem, "PrntScrn", ' ', KeyEvent.VK_PRINTSCREEN, 0);
            F1Item = new macroMenuItem(macrosItem, "F1", '1', KeyEvent.VK_F1, 0);
            Alt_F1Item = new macroMenuItem(macrosItem, "Alt+F1", 'F', KeyEvent.VK_F1, InputEvent.ALT_DOWN_MASK);
            PauseItem = new macroMenuItem(macrosItem, "Pause", 'U', KeyEvent.VK_PAUSE, 0);
            fullScreenItem = new JMenuItem("Full Screen");
            keyboardPassThroughItem = new JCheckBoxMenuItem("Keyboard pass-through");
            keyboardPassThroughItem.setMnemonic('K');
            softKeyboardItem = new JMenuItem("Soft Keyboard");
            softKeyboardItem.setMnemonic('S');

            moveOSDButton.setFocusable(false);
            setHotKeyButton.setFocusable(false);
            vStorageButton.setFocusable(false);
            vKeyboardButton.setFocusable(false);
            optionButton.setFocusable(false);
            scaleButton.setFocusable(false);
            exitButton.setFocusable(false);
            userListButton.setFocusable(false);
            uiSwitchButton.setFocusable(false);
            hotPlugButton.setFocusable(false);
            macroButton.setFocusable(false);
            recButton.setFocusable(false);

            moveOSDButton.setToolTipText("Move OSD");
            setHotKeyButton.setToolTipText("Set Hotkey");
            vStorageButton.setToolTipText("Virtual Storage");
            vKeyboardButton.setToolTipText("Virtual Keyboard");
            optionButton.setToolTipText("Options");
            scaleButton.setToolTipText("Full-Screen Mode");
            exitButton.setToolTipText("Exit");
            userListButton.setToolTipText("Show user list");
            uiSwitchButton.setToolTipText("Menubar UI Style");
            hotPlugButton.setToolTipText("Keyboard Mouse HotPlug");
            macroButton.setToolTipText("Action Macro");
            recButton.setToolTipText("Record");

            moveOSDButton.setName("Move OSD");
            setHotKeyButton.setName("Set Hotkey");
            vStorageButton.setName("Virtual Storage");
            vKeyboardButton.setName("Virtual Keyboard");
            optionButton.setName("Options");
            scaleButton.setName("Fit window size");
            exitButton.setName("Exit");
            userListButton.setName("Show user list");
            uiSwitchButton.setName("Toggle UI Style");
            hotPlugButton.setName("Keyboard Mouse HotPlug");
            macroButton.setName("Action Macro");
            recButton.setName("Record");

            setHotKeyItem.setToolTipText("Set Hotkey");
            vStorageItem.setToolTipText("Virtual Storage");
            vKeyboardItem.setToolTipText("Virtual Keyboard");
            optionItem.setToolTipText("Options");
            scaleItem.setToolTipText("Full-Screen Mode");
            exitItem.setToolTipText("Exit");
            userListItem.setToolTipText("Show user list");
            uiSwitchItem.setToolTipText("OSD UI Style");
            hotPlugItem.setToolTipText("Keyboard Mouse HotPlug");

            setHotKeyItem.setName("Set Hotkey");
            vStorageItem.setName("Virtual Storage");
            vKeyboardItem.setName("Virtual Keyboard");
            optionItem.setName("Options");
            scaleItem.setName("Fit window size");
            exitItem.setName("Exit");
            userListItem.setName("Show user list");
            uiSwitchItem.setName("Toggle UI Style");
            hotPlugItem.setName("Keyboard Mouse HotPlug");

            recStartItem.setToolTipText("Start");
            recStopItem.setToolTipText("Stop");
            recStartItem.setName("Start Record Remote Framebuffer");
            recStopItem.setName("Stop Record Remote Framebuffer");
            holdRightAltItem.setToolTipText("Hold Right Alt Key");
            holdLeftAltItem.setToolTipText("Hold Left Alt Key");
            rightWinKeyItem.setToolTipText("Right Windows Key");
            rightWinHoldItem.setToolTipText("Hold Right Windows Key");
            rightWinTypeItem.setToolTipText("Type Right Windows Key");
            leftWinKeyItem.setToolTipText("Left Windows Key");
            leftWinHoldItem.setToolTipText("Hold Left Windows Key");
            leftWinTypeItem.setToolTipText("Type Left Windows Key");
            macrosItem.setToolTipText("Macros");
            keyboardPassThroughItem.setToolTipText("Keyboard pass-through");
            softKeyboardItem.setToolTipText("Soft Keyboard");
            fullScreenItem.setToolTipText("Capture Full Screen");

            holdRightAltItem.setName("Hold Right Alt Key");
            holdLeftAltItem.setName("Hold Left Alt Key");
            rightWinKeyItem.setName("Right Windows Key");
            rightWinHoldItem.setName("Hold Right Windows Key");
            rightWinTypeItem.setName("Type Right Windows Key");
            leftWinKeyItem.setName("Left Windows Key");
            leftWinHoldItem.setName("Hold Left Windows Key");
            leftWinTypeItem.setName("Type Left Windows Key");
            macrosItem.setName("Macros");
            keyboardPassThroughItem.setName("Keyboard pass-through");
            softKeyboardItem.setName("Soft Keyboard");
            fullScreenItem.setName("Full Screen");

            // Only the Move OSD button gets motion events, which its drag handler needs.
            moveOSDButton.addActionListener(this);
            moveOSDButton.addMouseListener(this);
            moveOSDButton.addMouseMotionListener(this);

            setHotKeyButton.addActionListener(this);
            setHotKeyButton.addMouseListener(this);
            vStorageButton.addActionListener(this);
            vStorageButton.addMouseListener(this);
            vKeyboardButton.addActionListener(this);
            vKeyboardButton.addMouseListener(this);
            optionButton.addActionListener(this);
            optionButton.addMouseListener(this);
            scaleButton.addActionListener(this);
            scaleButton.addMouseListener(this);
            exitButton.addActionListener(this);
            exitButton.addMouseListener(this);
            userListButton.addActionListener(this);
            userListButton.addMouseListener(this);
            uiSwitchButton.addActionListener(this);
            uiSwitchButton.addMouseListener(this);
            hotPlugButton.addActionListener(this);
            hotPlugButton.addMouseListener(this);
            macroButton.addActionListener(this);
            macroButton.addMouseListener(this);
            recButton.addActionListener(this);
            recButton.addMouseListener(this);
            setHotKeyItem.addActionListener(this);
            setHotKeyItem.addMouseListener(this);
            vStorageItem.addActionListener(this);
            vStorageItem.addMouseListener(this);
            vKeyboardItem.addActionListener(this);
            vKeyboardItem.addMouseListener(this);
            optionItem.addActionListener(this);
            optionItem.addMouseListener(this);
            scaleItem.addActionListener(this);
            scaleItem.addMouseListener(this);
            exitItem.addActionListener(this);
            exitItem.addMouseListener(this);
            userListItem.addActionListener(this);
            userListItem.addMouseListener(this);

            uiSwitchItem.addActionListener(this);
            uiSwitchItem.addMouseListener(this);

            hotPlugItem.addActionListener(this);
            hotPlugItem.addMouseListener(this);

            recStartItem.addActionListener(this);
            recStartItem.addMouseListener(this);

            recStopItem.addActionListener(this);
            recStopItem.addMouseListener(this);
            // Stop starts disabled; starting a recording enables it.
            recStopItem.setEnabled(false);

            macroAL = new macroActionListener();

            holdRightAltItem.addActionListener(macroAL);
            holdRightAltItem.addMouseListener(this);
            holdLeftAltItem.addActionListener(macroAL);
            holdLeftAltItem.addMouseListener(this);
            rightWinKeyItem.addActionListener(macroAL);
            rightWinKeyItem.addMouseListener(this);
            rightWinHoldItem.addActionListener(macroAL);
            rightWinHoldItem.addMouseListener(this);
            rightWinTypeItem.addActionListener(macroAL);
            rightWinTypeItem.addMouseListener(this);
            leftWinKeyItem.addActionListener(macroAL);
            leftWinKeyItem.addMouseListener(this);
            leftWinHoldItem.addActionListener(macroAL);
            leftWinHoldItem.addMouseListener(this);
            leftWinTypeItem.addActionListener(macroAL);
            leftWinTypeItem.addMouseListener(this);
            macrosItem.addActionListener(macroAL);
            macrosItem.addMouseListener(this);
            CtrlAltDelItem.addActionListener(macroAL);
            CtrlAltDelItem.addMouseListener(this);
            Alt_TabItem.addActionListener(macroAL);
            Alt_TabItem.addMouseListener(this);
            Alt_EscItem.addActionListener(macroAL);
            Alt_EscItem.addMouseListener(this);
            Ctrl_EscItem.addActionListener(macroAL);
            Ctrl_EscItem.addMouseListener(this);
            Alt_SpaceItem.addActionListener(macroAL);
            Alt_SpaceItem.addMouseListener(this);
            Alt_EnterItem.addActionListener(macroAL);
            Alt_EnterItem.addMouseListener(this);
            Alt_HyphenItem.addActionListener(macroAL);
            Alt_HyphenItem.addMouseListener(this);
            Alt_F4Item.addActionListener(macroAL);
            Alt_F4Item.addMouseListener(this);
            Alt_PrntScrnItem.addActionListener(macroAL);
            Alt_PrntScrnItem.addMouseListener(this);
            PrntScrnItem.addActionListener(macroAL);
            PrntScrnItem.addMouseListener(this);
            F1Item.addActionListener(macroAL);
            F1Item.addMouseListener(this);
            Alt_F1Item.addActionListener(macroAL);
            Alt_F1Item.addMouseListener(this);
            PauseItem.addActionListener(macroAL);
            PauseItem.addMouseListener(this);
            keyboardPassThroughItem.addActionListener(macroAL);
            keyboardPassThroughItem.addMouseListener(this);
            softKeyboardItem.addActionListener(macroAL);
            softKeyboardItem.addMouseListener(this);
            fullScreenItem.addActionListener(this);
            fullScreenItem.addMouseListener(this);

            tipLabel = new JLabel();
            ipLabel = new JLabel(infoRepository.getConnInfo().getIp());

            this.add(moveOSDButton);
            this.add(setHotKeyButton);
            this.add(vStorageButton);
            this.add(vKeyboardButton);
            this.add(optionButton);
            this.add(scaleButton);
            this.add(exitButton);
            this.add(userListButton);
            this.add(uiSwitchButton);
            this.add(hotPlugButton);
            this.add(macroButton);
            this.add(recButton);
            this.add(tipLabel);
            this.add(ipLabel);
            this.addMouseListener(this);
            this.addMouseMotionListener(this);
            // Twelve buttons 23 px apart plus a 5 px margin give 281 px; three rows of 24 px plus
            // 5 give 77 px. Button i sits at x = 23 * i + 5.
            int offset = 23;
            this.setSize((offset * 12) + 5, 24 * 3 + 5);
            this.setLayout(null);

            moveOSDButton.setBounds(5, 5,
                    moveOSDIcon.getIconWidth(), moveOSDIcon.getIconHeight());
            setHotKeyButton.setBounds(offset * 1 + 5, 5,
                    setHotKeyIcon.getIconWidth(), setHotKeyIcon.getIconHeight());
            vStorageButton.setBounds(offset * 2 + 5, 5,
                    vStorageIcon.getIconWidth(), vStorageIcon.getIconHeight());
            vKeyboardButton.setBounds(offset * 3 + 5, 5,
                    vKeyboardIcon.getIconWidth(), vKeyboardIcon.getIconHeight());
            optionButton.setBounds(offset * 4 + 5, 5,
                    optionIcon.getIconWidth(), optionIcon.getIconHeight());
            scaleButton.setBounds(offset * 5 + 5, 5,
                    scaleIcon.getIconWidth(), scaleIcon.getIconHeight());
            exitButton.setBounds(offset * 6 + 5, 5,
                    exitIcon.getIconWidth(), exitIcon.getIconHeight());
            userListButton.setBounds(offset * 7 + 5, 5,
                    userListIcon.getIconWidth(), userListIcon.getIconHeight());
            uiSwitchButton.setBounds(offset * 8 + 5, 5,
                    uiSwitchIcon.getIconWidth(), uiSwitchIcon.getIconHeight());
            hotPlugButton.setBounds(offset * 9 + 5, 5,
                    hotPlugIcon.getIconWidth(), hotPlugIcon.getIconHeight());
            macroButton.setBounds(offset * 10 + 5, 5,
                    macroIcon.getIconWidth(), macroIcon.getIconHeight());
            recButton.setBounds(offset * 11 + 5, 5,
                    recIcon.getIconWidth(), recIcon.getIconHeight());
            tipLabel.setBounds(5, 24 + 5, 18 + offset * 5, 19);
            ipLabel.setBounds(5, 24 * 2 + 5, 18 + offset * 5, 19);
        }

        /**
         * Reports 5 + 23 * 10 = 235 by 77.
         */
        @Override
        public Dimension getPreferredSize() {
            int offset = 23;
            int toolbarWidth = 5 + offset * 10;
            int toolbarHeight = 24 * 3 + 5;
            return new Dimension(toolbarWidth, toolbarHeight);
        }

        /**
         * The Move OSD, scale and record buttons keep their state.
         */
        public void enableButtons(boolean enabled) {
            setHotKeyButton.setEnabled(enabled);
            vStorageButton.setEnabled(enabled);
            vKeyboardButton.setEnabled(enabled);
            optionButton.setEnabled(enabled);
            exitButton.setEnabled(enabled);
            userListButton.setEnabled(enabled);
            uiSwitchButton.setEnabled(enabled);
            hotPlugButton.setEnabled(enabled);
            macroButton.setEnabled(enabled);
        }

        /**
         * On entering full screen, moves every visible dialog into its internal frame; on leaving,
         * moves every visible internal frame back to its dialog. The settings pane is then
         * refreshed if shown.
         */
        public void changeDialogSytle(boolean screnMode) {
            RemoteVideo.screnMode = screnMode;
            if (screnMode) {
                if (hotKeyDialog.isVisible()) {
                    frameSwitch(frameType.HOTKEY, true);
                }
                if (vs.isVisible()) {
                    frameSwitch(frameType.VIRTUALSTORAGE, true);
                }
                if (kb.isVisible()) {
                    frameSwitch(frameType.VIRTUALKEYBOARD, true);
                }
                if (optionDialog.isVisible()) {
                    frameSwitch(frameType.OPTION, true);
                }
                if (userListDialog.isVisible()) {
                    frameSwitch(frameType.PRIVILEGE, true);
                }
                if(optionDialog.getSettingPane().isFrameVisible()){
                    optionDialog.getSettingPane().showProperUI();
                }
            } else {
                if (hotKeyInFrame.isVisible()) {
                    frameSwitch(frameType.HOTKEY, false);
                }
                if (vsInFrame.isVisible()) {
                    frameSwitch(frameType.VIRTUALSTORAGE, false);
                }
                if (kbInFrame.isVisible()) {
                    frameSwitch(frameType.VIRTUALKEYBOARD, false);
                }
                if (optionInFrame.isVisible()) {
                    frameSwitch(frameType.OPTION, false);
                }
                if (privilegeInFrame.isVisible()) {
                    frameSwitch(frameType.PRIVILEGE, false);
                }
                if(optionDialog.getSettingPane().isFrameVisible()){
                    optionDialog.getSettingPane().showProperUI();
                }
            }
        }

        /**
         * Moves a dialog's panels into its internal frame or back. A component can have only one
         * parent, so adding a panel to one container takes it out of the other.
         */
        public void frameSwitch(frameType toolType, boolean screnMode) {
            if (toolType == frameType.HOTKEY) {
                JPanel settingPanel = hotKeyDialog.settingPanel;
                JPanel monitorPanel = hotKeyDialog.monitorPanel;
                JPanel buttonPanel = hotKeyDialog.buttonPanel;

                if (screnMode) {
                    hotKeyInFrame.setSize(hotKeyDialog.getWidth(), hotKeyDialog.getHeight());
                    // The internal frame takes the dialog's size first, then pack sizes it to the
                    // panels.
                    hotKeyInFrame.add(BorderLayout.NORTH, settingPanel);
                    hotKeyInFrame.add(BorderLayout.CENTER, monitorPanel);
                    hotKeyInFrame.add(BorderLayout.SOUTH, buttonPanel);
                    hotKeyInFrame.pack();
                    hotKeyDialog.setVisible(false);
                    hotKeyInFrame.setVisible(true);
                } else {
                    hotKeyDialog.add(BorderLayout.NORTH, settingPanel);
                    hotKeyDialog.add(BorderLayout.CENTER, monitorPanel);
                    hotKeyDialog.add(BorderLayout.SOUTH, buttonPanel);
                    hotKeyInFrame.setVisible(false);
                    hotKeyDialog.setVisible(true);
                }
            } else if (toolType == frameType.VIRTUALSTORAGE) {

                JTabbedPane jAllDevTPane = vs.getJAllDevTPane();
                JScrollPane msgScreenPanel = vs.getJMsgScreenPanel();
                if (screnMode) {
                    vsInFrame.setSize(vs.getWidth(), vs.getHeight());
                    vsInFramePane.add(jAllDevTPane);
                    vsInFramePane.add(msgScreenPanel);
                    vs.setVisible(false);
                    vsInFrame.setVisible(true);
                } else {
                    vs.add(jAllDevTPane);
                    vs.add(msgScreenPanel);
                    vsInFrame.setVisible(false);
                    vs.setVisible(true);
                }
            } else if (toolType == frameType.VIRTUALKEYBOARD) {
                MyKeyboardPanel keyboardPanel = kb.keyboard;
                if (screnMode) {
                    int kbInFrameWidth;
                    int kbInFrameHeight;
                    // The keyboard frame size depends on the os.name property; every other system
                    // uses 414 by 148.
                    if(System.getProperty("os.name").equals("Mac OS X")) {
                        kbInFrameWidth = 428;
                        kbInFrameHeight = 165;
                    }else{
                        kbInFrameWidth = 414;
                        kbInFrameHeight = 148;
                    }
                    kbInFrame.setSize(kbInFrameWidth, kbInFrameHeight);
                    // The title follows the keyboard language number; a number not listed keeps
                    // the current title.
                    if (kb.keyboard.m_nLanguage == 1) {
                        kbInFrame.setTitle("English keyboard");
                    } else if (kb.keyboard.m_nLanguage == 3) {
                        kbInFrame.setTitle("Chinese(traditional) keyboard");
                    } else if (kb.keyboard.m_nLanguage == 4) {
                        kbInFrame.setTitle("Japanese keyboard");
                    } else if (kb.keyboard.m_nLanguage == 5) {
                        kbInFrame.setTitle("German keyboard");
                    } else if (kb.keyboard.m_nLanguage == 6) {
                        kbInFrame.setTitle("French keyboard");
                    } else if (kb.keyboard.m_nLanguage == 7) {
                        kbInFrame.setTitle("Spanish keyboard");
                    } else if (kb.keyboard.m_nLanguage == 8) {
                        kbInFrame.setTitle("Korean keyboard");
                    } else if (kb.keyboard.m_nLanguage == 9) {
                        kbInFrame.setTitle("Italian keyboard");
                    } else if (kb.keyboard.m_nLanguage == 10) {
                        kbInFrame.setTitle("United Kingdom keyboard");
                    }
                    kbInFrame.add(keyboardPanel);
                    kb.setVisible(false);
                    kbInFrame.setVisible(true);
                } else {
                    kb.add(keyboardPanel);
                    kbInFrame.setVisible(false);
                    kb.setVisible(true);
                }
            } else if (toolType == frameType.OPTION) {

                JTabbedPane jTabbedPane = optionDialog.getTabbedPane();
                JPanel buttonPane = optionDialog.getButtonPane();

                if (screnMode) {
                    optionInFrame.setSize(optionDialog.getWidth(), optionDialog.getHeight());
                    optionInFrame.add(BorderLayout.NORTH, jTabbedPane);
                    optionInFrame.add(BorderLayout.SOUTH, buttonPane);
                    optionInFrame.pack();
                    optionDialog.setVisible(false);
                    optionInFrame.setVisible(true);
                } else {
                    optionDialog.add(BorderLayout.NORTH, jTabbedPane);
                    optionDialog.add(BorderLayout.SOUTH, buttonPane);
                    optionDialog.pack();
                    optionInFrame.setVisible(false);
                    optionDialog.setVisible(true);
                }
            } else if (toolType == frameType.PRIVILEGE) {

                JPanel tablePanel = userListDialog.getTablePanel();
                JPanel buttonPanel = userListDialog.getButtonPanel();

                if (screnMode) {
                    privilegeInFrame.setSize(userListDialog.getWidth(), userListDialog.getHeight());
                    privilegeInFrame.add(BorderLayout.NORTH, tablePanel);
                    privilegeInFrame.add(BorderLayout.SOUTH, buttonPanel);
                    privilegeInFrame.pack();
                    userListDialog.setVisible(false);
                    privilegeInFrame.setVisible(true);
                } else {
                    userListDialog.add(BorderLayout.NORTH, tablePanel);
                    userListDialog.add(BorderLayout.SOUTH, buttonPanel);
                    privilegeInFrame.setVisible(false);
                    userListDialog.setVisible(true);
                }
            }
        }

        /**
         * setSelected(false) can be vetoed, which throws PropertyVetoException; the first veto
         * ends the loop.
         */
        public void deFocusAllInFrame() {

            try {
                if (hotKeyInFrame.isVisible()) {
                    hotKeyInFrame.setSelected(false);
                }
                if (vsInFrame.isVisible()) {
                    vsInFrame.setSelected(false);
                }
                if (kbInFrame.isVisible()) {
                    kbInFrame.setSelected(false);
                }
                if (optionInFrame.isVisible()) {
                    optionInFrame.setSelected(false);
                }
                if (privilegeInFrame.isVisible()) {
                    privilegeInFrame.setSelected(false);
                }
            } catch (PropertyVetoException e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows the menu bar or the OSD panel to match the stored style; any other style changes
         * nothing.
         */
        public void switchUIStyle() {
            UserInterfaceStyle style = kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle();

            if (style == UserInterfaceStyle.MENUBAR) {
                parent.menuBar.setVisible(true);
                this.setVisible(false);
                kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(UserInterfaceStyle.MENUBAR);
            } else if (style == UserInterfaceStyle.OSD) {
                parent.menuBar.setVisible(false);
                this.setVisible(true);
                kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(UserInterfaceStyle.OSD);
            }
        }

        /**
         * Routes a button or menu item by its component name, so a button and a menu item with the
         * same name do the same thing.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            String buttonName = "";
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice defaultDevice = env.getDefaultScreenDevice();

            // Both branches read the name the same way.
            if (kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.OSD) {
                buttonName = ((AbstractButton) e.getSource()).getName();
            } else {
                buttonName = ((AbstractButton) e.getSource()).getName();
            }

            if (buttonName.equals("Move OSD")) {
            } else if (buttonName.equals("Set Hotkey")) {
                if (defaultDevice.getFullScreenWindow() != null) {
                    frameSwitch(frameType.HOTKEY, true);
                } else {
                    frameSwitch(frameType.HOTKEY, false);
                }
            } else if (buttonName.equals("Virtual Storage")) {
                if (defaultDevice.getFullScreenWindow() != null) {
                    frameSwitch(frameType.VIRTUALSTORAGE, true);
                } else {
                    frameSwitch(frameType.VIRTUALSTORAGE, false);
                }
            } else if (buttonName.equals("Virtual Keyboard")) {
                if (defaultDevice.getFullScreenWindow() != null) {
                    frameSwitch(frameType.VIRTUALKEYBOARD, true);
                } else {
                    frameSwitch(frameType.VIRTUALKEYBOARD, false);
                }
            } else if (buttonName.equals("Options")) {
                // Refreshes the native settings, waits 500 ms on the event thread, then copies
                // them into OptionInfo before the dialog reads them.
                updateInfo();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                syncInfo();
                optionDialog.processOptionInfo();
                if (defaultDevice.getFullScreenWindow() != null) {
                    frameSwitch(frameType.OPTION, true);
                } else {
                    frameSwitch(frameType.OPTION, false);
                }
                
            } else if (buttonName.equals("Fit window size")) {
                // The scale button and item carry this name and toggle full screen.
                enableFullScreen();
            } else if (buttonName.equals("Fit remote size")) {
                if (parent.getExtendedState() == Frame.MAXIMIZED_BOTH) {
                    parent.setExtendedState(Frame.NORMAL);
                }
                parent.setSize(320, 240);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        parent.setResizable(true);
                        parent.pack();
                        parent.setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
                    }
                });
            } else if (buttonName.equals("Exit")) {
                int reply = 0;
                // In full screen the confirm dialog is internal so it appears inside the
                // full-screen window.
                boolean inFullscreen = defaultDevice.getFullScreenWindow() != null ? true : false;
                if (inFullscreen) {
                    reply = JOptionPane.showInternalConfirmDialog(parent.getContentPane(),
                            optionDialog.getCurrentUIString()[0] + "?",
                            optionDialog.getCurrentUIString()[3] + "?",
                            JOptionPane.YES_NO_OPTION);
                } else {
                    reply = JOptionPane.showConfirmDialog(parent,
                            optionDialog.getCurrentUIString()[0] + "?",
                            optionDialog.getCurrentUIString()[3] + "?",
                            JOptionPane.YES_NO_OPTION);
                }

                switch (reply) {
                    case JOptionPane.YES_OPTION:
                        closeRemoteVideo();
                        break;
                    default:
                        break;
                }
            } else if (buttonName.equals("Show user list")) {
                if (defaultDevice.getFullScreenWindow() != null) {
                    frameSwitch(frameType.PRIVILEGE, true);
                } else {
                    frameSwitch(frameType.PRIVILEGE, false);
                }
            } else if (buttonName.equals("Toggle UI Style")) {
                if (kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.OSD) {
                    kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(UserInterfaceStyle.MENUBAR);
                } else {
                    kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(UserInterfaceStyle.OSD);
                }

                switchUIStyle();
            } else if (buttonName.equals("Start Record Remote Framebuffer")) {

                // Recording is refused in quick-cursor mode, and the recording controls return to
                // their stopped state.
                if (cursorPosition[0] == 1) {
                     if (null == defaultDevice.getFullScreenWindow()) {
                        JOptionPane.showMessageDialog(parent,
                                "Can't run recording in this mode and auto stop recording",
                                "Information", JOptionPane.INFORMATION_MESSAGE);
                    }else{
                        JOptionPane.showInternalMessageDialog(parent.getContentPane(), 
                                "Can't run recording in this mode and auto stop recording",
                                "Information", JOptionPane.INFORMATION_MESSAGE);
                    }
                    toolbar.recStartItem.setEnabled(true);
                    toolbar.recStopItem.setEnabled(false);
                    kvmInfoRepository.getOptinoInfo().setRecording(false);
                    if (recScheduler != null) {
                        recScheduler.cancel();
                        recScheduler = null;
                    }
                } else {
                    // A cancelled save dialog returns null and ends here with nothing changed.
                    recordPath = FullScreenFileChooser.showSaveDialog(parent, parent, new VideoFilter());

                    int result = JOptionPane.CANCEL_OPTION;
                    int recordLength = -1;
                    Object info = null;
                    if (recordPath == null) {
                        return;
                    } else {
                        // ".avi" is appended when the path lacks it.
                        if (!recordPath.endsWith(".avi")) {
                            recordPath = recordPath.concat(".avi");
                        }

                        info = null;
                        
                        if (null != defaultDevice.getFullScreenWindow()) {
                            info = JOptionPane.showInternalInputDialog(parent.getContentPane(), "video width?", "title", JOptionPane.QUESTION_MESSAGE, null, SUPPORTED_VIDEO_RESOLUTION, SUPPORTED_VIDEO_RESOLUTION[2]);
                        }else{
                            info = JOptionPane.showInputDialog(parent.getContentPane(), "video width?", "title", JOptionPane.QUESTION_MESSAGE, null, SUPPORTED_VIDEO_RESOLUTION, SUPPORTED_VIDEO_RESOLUTION[2]);
                        }
                        
                        if (info == null) {
                            return;
                        }
                    }

                    // "1024x768" splits on 'x' into width 1024 and height 768.
                    String[] res = ((String) info).split("x");
                    int width = Integer.parseInt(res[0]);
                    int height = Integer.parseInt(res[1]);

                    // A recorder that cannot be made leaves the menu, timer and recording state as
                    // they were.
                    try {
                        // The recorder reads bi at videoFps and writes frames at the chosen width
                        // and height.
                        vr = new VideoRecorder(new File(recordPath), bi, videoFps, width, height);
                        vr.start();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        return;
                    }

                    recordTime = 0;
                    recStartItem.setEnabled(false);
                    recStopItem.setEnabled(true);

                    // The auto-stop delay is the stored length in minutes: 5 gives 300,000 ms.
                    if (kvmInfoRepository.getOptinoInfo().isRecAutoStop()) {
                        recScheduler = new Timer();
                        long  recordLimit = kvmInfoRepository.getOptinoInfo().getRecLength();
                        recScheduler.schedule(new StopRecordTask(), (recordLimit * 60 * 1000));
                    }

                    kvmInfoRepository.getOptinoInfo().setRecording(true);

                }

            } else if (buttonName.equals("Stop Record Remote Framebuffer")) {
                // Stops the recorder, restores the Start and Stop items and cancels any auto-stop
                // timer.
                vr.stop();
                recStartItem.setEnabled(true);
                recStopItem.setEnabled(false);
                kvmInfoRepository.getOptinoInfo().setRecording(false);
                if (recScheduler != null) {
                    recScheduler.cancel();
                    recScheduler = null;
                }
            } else if (buttonName.equals("Keyboard Mouse HotPlug")) {
                hotPlug();
            } else if (buttonName.equals("Action Macro")) {
                parent.menuActionMacro.getPopupMenu().show(macroButton, 0, 0);
            } else if (buttonName.equals("Record")) {
                parent.menuRecording.getPopupMenu().show(recButton, 0, 0);
            } else if (buttonName.equals("Full Screen")) {
                // A temporary file named by the current time in milliseconds holds a JPEG copy of
                // the current frame.
                tmpImagePath = System.getProperty("java.io.tmpdir")
                        + System.getProperty("file.separator")
                        + System.currentTimeMillis() + ".data";
                
                File sourceFile = null;

                if (tmpImagePath != null) {
                    try {
                        sourceFile = new File(tmpImagePath);
                        // A failed write is printed and sourceFile stays set.
                        ImageIO.write(bi, "jpg", sourceFile);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                
                // The frame is written before the save dialog opens, so the saved image is the
                // screen at the moment of the click.
                saveImagePath = FullScreenFileChooser.showSaveDialog(parent, parent, new ImageFilter());
                
                if (saveImagePath != null) {
                    if (sourceFile != null) {

                        if (!saveImagePath.endsWith(".jpg")) {
                            saveImagePath = saveImagePath.concat(".jpg");
                        }
                        CopyFile.copyfile(sourceFile, new File(saveImagePath));
                    }
                    saveImagePath = null;
                }

            }

        }

        public void setTitle(String title) {
            tipLabel.setText(title);
        }

        /**
         * Hovering over a button shows its tooltip text in the status label.
         */
        @Override
        public void mouseEntered(MouseEvent e) {
            Object sourceObject = e.getSource();

            if (sourceObject instanceof JPanel) {
                e.consume();
            } else if (sourceObject instanceof JButton) {
                JButton sourceButton = (JButton) e.getSource();
                tipLabel.setText(sourceButton.getToolTipText());
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            Object sourceObject = e.getSource();

            if (sourceObject instanceof JPanel) {
                e.consume();
            } else if (sourceObject instanceof JButton) {
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            Object sourceObject = e.getSource();

            // Leaving the toolbar panel returns keyboard focus to the video panel.
            if (sourceObject instanceof JPanel) {
                self.requestFocusInWindow();
                e.consume();
            } else if (sourceObject instanceof JButton) {
                if (noSignal) {
                    setTitle("No Signal");
                } else {
                    setTitle(resWidth + " X " + resHeight);
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            Object sourceObject = e.getSource();

            if (sourceObject instanceof JPanel) {
                e.consume();
            } else if (sourceObject instanceof JButton) {
                JButton sourceButton = (JButton) e.getSource();

                if (sourceButton.getName().equals("Move OSD")) {
                    pressedX = e.getX();
                    pressedY = e.getY();
                }
            }
        }

        /**
         * Dragging the Move OSD button moves the whole toolbar by the drag distance, kept inside
         * the remote resolution.
         */
        @Override
        public void mouseDragged(MouseEvent e) {
            Object sourceObject = e.getSource();
            if (sourceObject instanceof JPanel) {
                e.consume();
            } else if (sourceObject instanceof JButton) {
                JButton sourceButton = (JButton) e.getSource();

                if (sourceButton.getName().equals("Move OSD")) {
                    sourceButton.setCursor(new Cursor(Cursor.MOVE_CURSOR));
                    Point dis = sourceButton.getParent().getLocation();
                    // The offset is taken from where the press landed on the button, so the
                    // toolbar moves with the pointer.
                    int x = dis.x + (e.getX() - pressedX);
                    int y = dis.y + (e.getY() - pressedY);

                    // Clamps at the right and bottom edges first, then at 0; a 281-wide toolbar on
                    // a 1024-wide screen stops at x = 743.
                    if (x + sourceButton.getParent().getWidth() > resWidth) {
                        x = resWidth - sourceButton.getParent().getWidth();
                    }
                    if (y + sourceButton.getParent().getHeight() > resHeight) {
                        y = resHeight - sourceButton.getParent().getHeight();
                    }
                    if (x < 0) {
                        x = 0;
                    }
                    if (y < 0) {
                        y = 0;
                    }

                    sourceButton.getParent().setLocation(x, y);
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            Object sourceObject = e.getSource();

            if (sourceObject instanceof JPanel) {
                e.consume();
            } else if (sourceObject instanceof JButton) {
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            Object sourceObject = e.getSource();

            if (sourceObject instanceof JPanel) {
                e.consume();
            } else if (sourceObject instanceof JButton) {
            }
        }

        /**
         * Draws a light grey rounded panel, skipped while the video panel's redraw is false.
         */
        @Override
        protected void paintComponent(Graphics g) {
            int x = 0, y = 0;
            boolean redraw;
            synchronized (lock) {
                redraw = self.redraw;
            }

            if (redraw) {
                g.setColor(Color.LIGHT_GRAY);
                g.fillRoundRect(x, y, getWidth(), getHeight(), 25, 25);
            } else {
                System.out.println("toolbar skip redraw...");
            }
        }
        
        /**
         * A macroMenuItem sends its stored key combination; other items are routed by name. Hold
         * items press their key when checked and release it when cleared; Type items send press
         * and release in NORMAL mode and mode 2 in STABLE mode.
         */
        public class macroActionListener implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent e) {

                int virtualKey, scanKey, extended, keyMode, modifier1, modifier2, modifier3;
                
                // An exact class match; any other menu item goes to the name branches.
                if (e.getSource().getClass().equals(macroMenuItem.class)) { 
                    ((macroMenuItem) e.getSource()).dispatchHotKey();
                } else {

                    JMenuItem menuItem = (JMenuItem) e.getSource();
                    String name = menuItem.getName();

                    // keyboardAction is called directly here, so held keys are not in pressedKeys;
                    // closeRemoteVideo releases them through the hold flags.
                    if (name.equals("Hold Right Alt Key")) {
                        macroHoldRightAlt = menuItem.isSelected();
                        virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                        scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT);
                        extended = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;
                        keyMode = menuItem.isSelected() ? 1 : 0;
                        keyboardAction(virtualKey, scanKey, extended, keyMode, 0, 0, 0);
                    } else if (name.equals("Hold Left Alt Key")) {
                        macroHoldLeftAlt = menuItem.isSelected();
                        virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                        scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT);
                        extended = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;
                        keyMode = menuItem.isSelected() ? 1 : 0;
                        keyboardAction(virtualKey, scanKey, extended, keyMode, 0, 0, 0);
                    } else if (name.equals("Right Windows Key")) {
                        
                    } else if (name.equals("Hold Right Windows Key")) {
                        // The right Windows key is sent with the standard key location and the
                        // left one with the unknown location.
                        holdRightWin = menuItem.isSelected();
                        modifier1 = modifier2 = modifier3 = 0;
                        virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
                        scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_STANDARD);
                        extended = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
                        keyMode = menuItem.isSelected() ? 1 : 0;
                        keyboardAction(virtualKey, scanKey, extended, keyMode, modifier1, modifier2, modifier3);
                    } else if (name.equals("Type Right Windows Key")) {
                        // In NORMAL mode press and release are sent; in STABLE mode one mode-2
                        // report is sent; any other mode sends nothing.
                        modifier1 = modifier2 = modifier3 = 0;
                        if(kvmInfoRepository.getOptinoInfo().getKeyboardMode()
                                        == KeyboardMode.NORMAL){
                            virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
                            scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_STANDARD);
                            extended = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
                            keyboardActionWithHold(virtualKey, scanKey, extended, 1, modifier1, modifier2, modifier3);
                            virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
                            scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_STANDARD);
                            extended = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
                            keyboardActionWithHold(virtualKey, scanKey, extended, 0, modifier1, modifier2, modifier3);
                        }else if(kvmInfoRepository.getOptinoInfo().getKeyboardMode()
                                        == KeyboardMode.STABLE){
                            virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
                            scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_STANDARD);
                            extended = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
                            keyboardActionWithHold(virtualKey, scanKey, extended, 2, modifier1, modifier2, modifier3);
                        }
                    } else if (name.equals("Left Windows Key")) {
                        
                    } else if (name.equals("Hold Left Windows Key")) {
                        // Same steps as the right key, with the unknown key location for the scan
                        // code.
                        holdLeftWin = menuItem.isSelected();
                        modifier1 = modifier2 = modifier3 = 0;
                        virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
                        scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_UNKNOWN);
                        extended = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
                        keyMode = menuItem.isSelected() ? 1 : 0;
                        keyboardAction(virtualKey, scanKey, extended, keyMode, modifier1, modifier2, modifier3);
                    } else if (name.equals("Type Left Windows Key")) {
                        modifier1 = modifier2 = modifier3 = 0;
                        if(kvmInfoRepository.getOptinoInfo().getKeyboardMode()
                                        == KeyboardMode.NORMAL){
                            virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
                            scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_UNKNOWN);
                            extended = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
                            keyboardActionWithHold(virtualKey, scanKey, extended, 1, modifier1, modifier2, modifier3);
                            virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
                            scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_UNKNOWN);
                            extended = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
                            keyboardActionWithHold(virtualKey, scanKey, extended, 0, modifier1, modifier2, modifier3);
                        }else if(kvmInfoRepository.getOptinoInfo().getKeyboardMode()
                                        == KeyboardMode.STABLE){
                            virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
                            scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_UNKNOWN);
                            extended = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0;
                            keyboardActionWithHold(virtualKey, scanKey, extended, 2, modifier1, modifier2, modifier3);
                        }                        
                        
                    } else if (name.equals("Hold Left/Right Windows Key")) {
                        holdRightWin = menuItem.isSelected();
                        holdLeftWin = menuItem.isSelected();
                    } else if (name.equals("Macros")) {
                       System.out.println("Macros");
                    } else if (name.equals("Keyboard pass-through")) {
                       System.out.println("Keyboard pass-through");
                    } else if (name.equals("Soft Keyboard")) {
                       System.out.println("Soft Keyboard");
                    }
                }
            }
        }
        
        /**
         * A macro menu item holding its own HotKey copy; it adds itself to the given menu when
         * built.
         */
        public class macroMenuItem extends JMenuItem {
            
            private HotKey hotKey;
            
            macroMenuItem(JMenu parentMenu, String label, char shortcut, int keyCode, int modifier) {
                super(label, shortcut);
                parentMenu.add(this);
                hotKey = new HotKey(keyCode, modifier);
            }
            
            /**
             * Copies the key and modifiers, so later changes to the passed HotKey do not affect
             * this item.
             */
            macroMenuItem(JMenu parentMenu, String label, char shortcut, HotKey hotKey) {
                super(label, shortcut);
                parentMenu.add(this);
                this.hotKey = new HotKey(hotKey.getKeyCode(), hotKey.getModifier());
            }
            
            public void setHotKey(int keyCode, int modifier){
                hotKey.setKeyCode(keyCode);
                hotKey.setModifier(modifier);
            }
            
            public void setHotKey(HotKey hotKey){
                this.hotKey.setKeyCode(hotKey.getKeyCode());
                this.hotKey.setModifier(hotKey.getModifier());
            }
            
            public HotKey getHotKey(){
                return hotKey;
            }
            
            /**
             * Presses Ctrl, Shift and Alt as the modifiers require, sends the key, then releases
             * the modifiers in the same order.
             */
            public void dispatchHotKey() {
                
                int virtualKey;
                int scanKey;
                int extended;
                int mode;
                
                int modifier1 = 0, modifier2 = 0, modifier3 = 0;
                System.out.println(hotKey.getKeyCode());
                System.out.println(hotKey.getModifier());
                
                // Modifiers are tested with the extended DOWN_MASK bits that the menu items were
                // built with.
                if ((hotKey.getModifier() & InputEvent.CTRL_DOWN_MASK) != 0) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    extended = KeyMap.isExtendedKey(KeyEvent.VK_CONTROL)?1:0;
                    keyboardActionWithHold(virtualKey, scanKey, extended, 1, modifier1, modifier2, modifier3);
                }
                if ((hotKey.getModifier() & InputEvent.SHIFT_DOWN_MASK) != 0) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    extended = KeyMap.isExtendedKey(KeyEvent.VK_SHIFT)?1:0;
                    keyboardActionWithHold(virtualKey, scanKey, extended, 1, modifier1, modifier2, modifier3);
                }
                if ((hotKey.getModifier() & InputEvent.ALT_DOWN_MASK) != 0) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    extended = KeyMap.isExtendedKey(KeyEvent.VK_ALT)?1:0;
                    keyboardActionWithHold(virtualKey, scanKey, extended, 1, modifier1, modifier2, modifier3);
                }
                
                // In NORMAL mode the key is pressed and released; in STABLE mode one mode-2 report
                // is sent.
                if(kvmInfoRepository.getOptinoInfo().getKeyboardMode()
                                == KeyboardMode.NORMAL){
                    virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    scanKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    extended = KeyMap.isExtendedKey(hotKey.getKeyCode())?1:0;
                    keyboardActionWithHold(virtualKey, scanKey, extended, 1, modifier1, modifier2, modifier3);
                    virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    scanKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    extended = KeyMap.isExtendedKey(hotKey.getKeyCode())?1:0;
                    keyboardActionWithHold(virtualKey, scanKey, extended, 0, modifier1, modifier2, modifier3);
                }else if(kvmInfoRepository.getOptinoInfo().getKeyboardMode()
                                == KeyboardMode.STABLE){
                    virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    scanKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    extended = KeyMap.isExtendedKey(hotKey.getKeyCode())?1:0;
                    keyboardActionWithHold(virtualKey, scanKey, extended, 2, modifier1, modifier2, modifier3);
                }
                
                if ((hotKey.getModifier() & InputEvent.CTRL_DOWN_MASK) != 0) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    extended = KeyMap.isExtendedKey(KeyEvent.VK_CONTROL)?1:0;
                    keyboardActionWithHold(virtualKey, scanKey, extended, 0, modifier1, modifier2, modifier3);
                }
                if ((hotKey.getModifier() & InputEvent.SHIFT_DOWN_MASK) != 0) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    extended = KeyMap.isExtendedKey(KeyEvent.VK_SHIFT)?1:0;
                    keyboardActionWithHold(virtualKey, scanKey, extended, 0, modifier1, modifier2, modifier3);
                }
                // Alt is not released while the left Alt macro holds it, so the held Alt stays
                // down.
                if (((hotKey.getModifier() & InputEvent.ALT_DOWN_MASK) != 0)
                        && !macroHoldLeftAlt) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    extended = KeyMap.isExtendedKey(KeyEvent.VK_ALT)?1:0;
                    keyboardActionWithHold(virtualKey, scanKey, extended, 0, modifier1, modifier2, modifier3);
                }
            }
        }
    }

    /**
     * The dialogs that frameSwitch can move between their own windows and internal frames.
     */
    private enum frameType {

        HOTKEY,
        VIRTUALSTORAGE,
        VIRTUALKEYBOARD,
        OPTION,
        PRIVILEGE
    };

    /**
     * One key's HID codes plus whether its press was sent; -1 in virtualKey means no key.
     */
    private class keyInfo {

        public int virtualKey = -1;
        public int scanKey = -1;
        public int extendedKey = -1;
        public boolean isFired = false;

        public keyInfo() {
        }
    }

    /**
     * Sends the delayed STABLE press from taskKey and marks the pending key fired; a task
     * cancelled before it runs sends nothing.
     */
    private class repeatKeyTask extends TimerTask {

        @Override
        public void run() {
            BlockThreadWithAbnormalConnect();

            keyboardActionWithHold(taskKey.virtualKey, taskKey.scanKey, taskKey.extendedKey, 1, 0, 0, 0);
            pressedKey.isFired = true;
        }
    }

    /**
     * Shows a modal message on the timer thread, so the stop runs only after the user dismisses
     * it; then clicks Stop, which runs the normal stop path.
     */
    private class StopRecordTask extends TimerTask {

        @Override
        public void run() {
            JOptionPane.showMessageDialog(null, "Stop automcatically");
            toolbar.recStopItem.doClick();
        }
    }
}
