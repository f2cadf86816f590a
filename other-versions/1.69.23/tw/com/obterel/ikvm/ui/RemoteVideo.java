/*
 * Shows a remote machine's screen in a Swing panel and sends local mouse and keyboard input back
 * through native methods. The constructor allocates maximum-size pixel arrays wrapped as
 * BufferedImages, plus two direct ByteBuffers for frame and cursor data that it hands to the
 * native init. go() then starts the decode, worker and catch threads and three repeating timer
 * tasks; catch and timer work first waits in BlockThreadWithAbnormalConnect until
 * thread_normal_start becomes 1. errorHandler turns negative codes into dialogs and, for -1 and
 * -2, a reconnection attempt. closeRemoteVideo releases held keys, stops threads and native state,
 * and exits the JVM.
 */
package tw.com.obterel.ikvm.ui;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.Preferences;
import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.ikvm.KVMParam;
import tw.com.obterel.ikvm.bean.HotKey;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.jni.RMConnection;
import tw.com.obterel.ikvm.util.KeyMap;
import tw.com.obterel.ikvm.util.VideoRecorder;
import tw.com.obterel.vstorage.VirtualStorage;

/**
 * The panel registers itself as its own mouse, motion and wheel listener in the constructor, so
 * every pointer event on it reaches the methods of this class.
 */
public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener {

    /**
     * The constructor sets wStatus to ONLINE; errorHandler checks it after a failed reconnect to
     * pick between a plain "Connection disconnected" message and UIString[54].
     */
    private enum WebStatus {
        ONLINE, LOGOUT;
    }

    /**
     * The -1 codes mark a key that has not been filled in yet, and isFired records whether the
     * repeat timer has already sent this key.
     */
    private class keyInfo {
        public int virtualKey;
        public int scanKey;
        public int extendedKey;
        public boolean isFired;

        public keyInfo() {
            this.virtualKey = -1;
            this.scanKey = -1;
            this.extendedKey = -1;
            this.isFired = false;
        }
    }

    /**
     * Each run waits for the normal-start gate, sends the codes held in taskKey as a press (fourth
     * argument 1), then marks pressedKey rather than taskKey as fired.
     */
    private class repeatKeyTask extends TimerTask {
        public repeatKeyTask() {
        }

        @Override
        public void run() {
            BlockThreadWithAbnormalConnect();
            keyboardActionWithHold(taskKey.virtualKey, taskKey.scanKey, taskKey.extendedKey, 1, 0, 0, 0);
            pressedKey.isFired = true;
        }
    }

    /**
     * scheduleTasks runs this every 3000 ms after a 10 ms delay, and it only sends its
     * acknowledgement once the start gate is open.
     */
    private class keepAliveTask extends TimerTask {
        @Override
        public void run() {
            BlockThreadWithAbnormalConnect();
            sendKeepAliveAck();
        }
    }

    /**
     * catchLoop runs on this thread once the gate opens; closeRemoteVideo calls stopCatch before
     * joining this thread for up to 2000 ms.
     */
    private class CatchThread implements Runnable {
        @Override
        public void run() {
            BlockThreadWithAbnormalConnect();
            catchLoop();
        }
    }

    private int quickCursorRate = 0;
    private int QCRef = 0;
    private boolean isDrawScreen = false;
    private boolean isDrawCursor = false;
    private boolean isSynPowerStatus = false;

    /**
     * The pixel arrays are sized for this maximum, 1920*1200 = 2,304,000 ints each, while at start
     * the data buffer over rawData exposes only the first 640*480 = 307,200 of them.
     */
    private static final int MAX_RES_WIDTH = 1920;
    private static final int MAX_RES_HEIGHT = 1200;
    private static final int DEFAULT_RES_WIDTH = 640;
    private static final int DEFAULT_RES_HEIGHT = 480;
    private static final int BITS_PER_PIXEL = 32;
    /**
     * With red in the low byte and blue in bits 16 to 23, each pixel int is laid out as
     * 0x00BBGGRR; BAND_MASK lists the same three masks in the same order for the packed rasters.
     */
    private static final int RED_MASK = 0xFF;
    private static final int GREEN_MASK = 0xFF00;
    private static final int BLUE_MASK = 0xFF0000;

    private final static int[] BAND_MASK = { 0xFF, 0xFF00, 0xFF0000 };

    private final static String[] SUPPORTED_VIDEO_RESOLUTION = { "640x480", "800x600", "1024x768", "1280x1024" };
    private Viewer parent;
    private RemoteVideo self;
    private Dimension resolution;

    private KVMInfoRepository kvmInfoRepository;
    private InfoRepository infoRepository;
    private int resWidth;
    private int resHeight;
    /**
     * Backing store of the main image: bi reads straight from this array, so writing into it
     * changes what is drawn without copying.
     */
    private int rawData[];
    private DataBuffer dbInt;
    private WritableRaster writeableRaster;
    private ColorModel directCM;
    private BufferedImage bi;
    private VideoRecorder vr;
    private int videoFps = 4;
    private BufferedImage mergeBI;
    private DataBuffer mergeDbInt;
    private WritableRaster mergeWriteableRaster;
    /**
     * Same maximum size as rawData; the constructor wraps it in mergeDbInt but builds no raster or
     * image over it, so mergeBI is still null when the constructor ends.
     */
    private int mergeRawData[];
    private ColorModel mergeDirectCM;
    private Graphics gm;
    // cursor
    private int cursorWidth;
    private int cursorHeight;
    private int cursorPosition[];
    private int cursorPositionClone[];
    private int cursorData[];
    private DataBuffer cursorDBInt;
    private WritableRaster cursorWriteableRaster;
    private ColorModel cursorDirectCM;
    private BufferedImage cursorBI;
    private ByteBuffer frameBuffer;
    private ByteBuffer cursorBuffer;
    private Timer scheduler;
    private Timer recScheduler;
    private Timer keyScheduler;
    private int mouseState;
    private int refreshRate;
    private double refreshTime;
    public boolean adjustSize;
    private boolean shown;
    private boolean noSignal;
    private boolean doDecode;
    private boolean ready = false;
    private int lastX;
    private int lastY;
    private String recordPath;
    private String tmpPath;
    private String alterPath;
    private int recordTime;
    private String saveImagePath;
    private String tmpImagePath;
    private String thePath;
    private boolean replayRecord = false;

    private int dirtyCursorW = 0;
    private int dirtyCursorH = 0;
    private int dirtyCursorPosX = 0;
    private int dirtyCursorPosY = 0;

    private Thread quickCursorThread;
    private Thread decodeThread;
    private Thread workerThread;
    private Thread catchThread;

    public int sessionID;
    public ToolBarWindow toolbar;
    public ToolBarWindow toolbar1;
    public VirtualStorage vs;
    public HotKeyFrame hotKeyDialog;
    public OptionFrame optionDialog;
    public onScreenKeyboard kb;
    public static UserListFrame userListDialog;

    // For internal frames
    private JInternalFrame hotKeyInFrame;
    private JInternalFrame vsInFrame;
    private JPanel vsInFramePane;
    private JInternalFrame kbInFrame;
    private JInternalFrame optionInFrame;
    private JInternalFrame privilegeInFrame;

    /**
     * Gate for the worker threads and timer tasks: BlockThreadWithAbnormalConnect polls it every
     * 500 ms and only the value 1, set through setNormalStart, lets them go on.
     */
    public int thread_normal_start = 0;
    public int keyboardled = 0;

    private WebStatus wStatus;
    private HotKey[] hotkeys;

    private boolean macroHoldRightAlt;
    private boolean macroHoldLeftAlt;
    private boolean holdRightWin;
    private boolean holdLeftWin;

    /**
     * pressedKey and taskKey are separate objects, so the repeat task sends taskKey's codes while
     * the fired flag it sets lives on pressedKey.
     */
    private keyInfo pressedKey;
    private keyInfo taskKey;
    private repeatKeyTask rKeyTask;
    private int keySendingFilter;
    private boolean stepFrame = false;
    private boolean stopRender = false;
    public List<Rectangle> arrayList;
    public boolean fullFrameUpdate;

    private TimerTask resetTask;
    private TimerTask keepAliveTask;
    private TimerTask optionTask;

    private List<Integer> pressedKeys;

    /**
     * Static, so one Robot is shared by every instance; if its creation throws AWTException it
     * stays null and the next constructor tries again.
     */
    private static Robot smmRobot = null;
    private int smm_cursor_hide = 0;
    public int x_rel_org = 0;
    public int y_rel_org = 0;
    public int delta_x;
    public int delta_y;

    public boolean stopProgressBar = false;
    private KeyboardOperation.OperationAction operationList;
    private Object protocolLock;

    private final Object lock;
    private boolean redraw;
    private boolean videoEnabled;
    private boolean keyboardMouseEnabled;
    private boolean vstorageEnabled;
    public boolean resolChange = false;
    private long prevFullScreen;

    public static boolean screnMode;
    private boolean resStable = false;

    /**
     * The order of steps matters: hotkeys must exist before loadHotKey fills it, and both must be
     * done before HotKeyFrame receives the array; the buffers must be allocated before the native
     * init gets them. The threads are created here but only started by go().
     */
    public RemoteVideo(Viewer parent, InfoRepository infoRepository, KVMInfoRepository kvmInfoRepository) {
        this.parent = parent;
        this.infoRepository = infoRepository;
        this.kvmInfoRepository = kvmInfoRepository;
        self = this;

        fullFrameUpdate = true;
        redraw = true;
        doDecode = true;
        adjustSize = true;
        noSignal = false;
        keyboardMouseEnabled = false;
        vstorageEnabled = false;
        shown = false;
        mouseState = 0;
        refreshRate = 0;
        refreshTime = 0;
        lastX = 0;
        lastY = 0;

        arrayList = new java.util.ArrayList<Rectangle>();
        pressedKeys = new java.util.ArrayList<Integer>();
        lock = new Object();
        protocolLock = new Object();
        // loadHotKey loops over hotkeys.length, so the KVMParam hot-key name and default arrays
        // must each hold at least seven entries.
        hotkeys = new HotKey[7];
        loadHotKey();
        hotKeyDialog = new HotKeyFrame(parent, infoRepository, kvmInfoRepository.getOptinoInfo(), hotkeys);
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

        resolution = new Dimension(resWidth, resHeight);
        rawData = new int[MAX_RES_WIDTH * MAX_RES_HEIGHT];
        // Only resWidth*resHeight elements are exposed, for example 640*480 = 307,200 of the
        // 2,304,000 in rawData.
        dbInt = new DataBufferInt(rawData, resWidth * resHeight);

        // Scanline stride equals the width, so pixel (x, y) sits at rawData[y * 640 + x] at the
        // default size.
        writeableRaster = Raster.createPackedRaster(dbInt, resWidth, resHeight, resWidth, BAND_MASK, null);
        directCM = new DirectColorModel(BITS_PER_PIXEL, RED_MASK, GREEN_MASK, BLUE_MASK);
        bi = new BufferedImage(directCM, writeableRaster, false, null);

        mergeRawData = new int[MAX_RES_WIDTH * MAX_RES_HEIGHT];
        mergeDbInt = new DataBufferInt(mergeRawData, resWidth * resHeight);
        mergeDirectCM = new DirectColorModel(BITS_PER_PIXEL, RED_MASK, GREEN_MASK, BLUE_MASK);

        // cursor
        cursorWidth = -1;
        cursorHeight = -1;
        cursorPosition = new int[5];
        cursorPositionClone = new int[5];
        cursorData = new int[64 * 64];
        cursorDBInt = new DataBufferInt(cursorData, 64 * 64);
        cursorWriteableRaster = Raster.createPackedRaster(cursorDBInt, 64, 64, 64, BAND_MASK, null);
        cursorDirectCM = new DirectColorModel(BITS_PER_PIXEL, RED_MASK, GREEN_MASK, BLUE_MASK);
        cursorBI = new BufferedImage(cursorDirectCM, cursorWriteableRaster, false, null);

        // Direct buffers give the native side memory it can address without copying: 1920*1200*4 =
        // 9,216,000 bytes for a full frame, and 20 + 64*64*4 = 16,404 bytes for the cursor.
        frameBuffer = ByteBuffer.allocateDirect(MAX_RES_WIDTH * MAX_RES_HEIGHT * 4);
        cursorBuffer = ByteBuffer.allocateDirect(20 + 64 * 64 * 4);
        init(RemoteVideo.class, frameBuffer, cursorBuffer);
        setFocusable(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        // Turning off focus traversal keys lets Tab and Shift+Tab reach key handling instead of
        // moving focus away from the panel.
        setFocusTraversalKeysEnabled(false);
        // A null layout means the internal frames added below are placed only by their own
        // setLocation and setSize calls.
        setLayout(null);
        setBackground(Color.WHITE);

        decodeThread = new Thread(new DecodeThread());
        workerThread = new Thread(new LazyWorker());
        catchThread = new Thread(new CatchThread());
        keyScheduler = new Timer();

        hotKeyInFrame = new JInternalFrame("Hotkey Settings ", false, true, false, false); // resizable，closable，maximizable，iconifiable
        hotKeyInFrame.setLocation(20, 20);
        hotKeyInFrame.setSize(200, 200);
        hotKeyInFrame.setVisible(false);

        vsInFrame = new JInternalFrame("Virtual Storage", false, true, false, false); // resizable，closable，maximizable，iconifiable
        vsInFrame.setLocation(20, 20);
        vsInFrame.setSize(200, 200);
        vsInFrame.setVisible(false);

        vsInFramePane = new JPanel();
        vsInFramePane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        vsInFramePane.setLayout(null);
        vsInFrame.setContentPane(vsInFramePane);

        optionInFrame = new JInternalFrame("Options ", false, true, false, false); // resizable，closable，maximizable，iconifiable
        optionInFrame.setLocation(20, 20);
        optionInFrame.setSize(200, 200);
        optionInFrame.setVisible(false);

        privilegeInFrame = new JInternalFrame("User List ", false, true, false, false); // resizable，closable，maximizable，iconifiable
        privilegeInFrame.setLocation(20, 20);
        privilegeInFrame.setSize(200, 200);
        privilegeInFrame.setVisible(false);

        // All five internal frames are children of this panel and start hidden.
        add(hotKeyInFrame);
        add(vsInFrame);
        add(kbInFrame);
        add(optionInFrame);
        add(privilegeInFrame);

        wStatus = WebStatus.ONLINE;
        pressedKey = new keyInfo();
        taskKey = new keyInfo();
        rKeyTask = new repeatKeyTask();
        keySendingFilter = -1;
        toolbar = new ToolBarWindow();
        toolbar1 = new ToolBarWindow();

        macroHoldRightAlt = false;
        macroHoldLeftAlt = false;
        holdRightWin = false;
        holdLeftWin = false;
        prevFullScreen = 0;
        try {
            if (smmRobot == null)
                smmRobot = new Robot();
        } catch (AWTException e) {
        }
    }

    private native boolean setReplayRecord();

    /**
     * Each hot key is read from the per-package user Preferences under its name plus "_KeyCode"
     * and "_Modifier", for example HOT_KEY_STRING[0] + "_KeyCode" for slot 0; stored values win,
     * and the KVMParam defaults fill any slot never saved.
     */
    private void loadHotKey() {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        for (int i = 0; i < hotkeys.length; i++) {
            String str = KVMParam.HOT_KEY_STRING[i];
            int keyCode = prefs.getInt(str + "_KeyCode", KVMParam.DEFAULT_HOST_KEY_KEY_CODE[i]);
            int modifier = prefs.getInt(str + "_Modifier", KVMParam.DEFAULT_HOST_KEY_MODIFIER[i]);
            hotkeys[i] = new HotKey(keyCode, modifier);
        }
    }

    /**
     * Must be called once, after construction: Thread.start throws IllegalThreadStateException on
     * a thread that was already started.
     */
    public void go() {
        decodeThread.start();
        workerThread.start();
        catchThread.start();
        scheduleTasks();
    }

    /**
     * A new Timer is made on each call because a cancelled Timer cannot take new tasks, and
     * connectionRetry cancels the old one before calling this again. Reset and option tasks repeat
     * every 1000 ms, the keep-alive every 3000 ms, each after a 10 ms delay.
     */
    private void scheduleTasks() {
        resetTask = new ResetTask();
        keepAliveTask = new keepAliveTask();
        optionTask = new OptionTask();
        scheduler = new Timer();
        scheduler.schedule(resetTask, 10, 1000);
        scheduler.schedule(keepAliveTask, 10, 3000);
        scheduler.schedule(optionTask, 10, 1000);
    }

    /**
     * Cancelling the Timer drops all three repeating tasks at once; a task already running is
     * allowed to finish.
     */
    private void cancelTasks() {
        scheduler.cancel();
    }

    /*
     * Tries up to three times to re-establish the connection, then re-initializes the session.
     */
    private boolean connectionRetry() {
        int retryCount = 0;
        boolean connected = false;
        // Timers and native state are torn down before the retry, and both pixel arrays are zeroed
        // so no stale frame is drawn while the link is down.
        parent.setAlwaysOnTop(true);
        cancelTasks();
        destory();
        Arrays.fill(rawData, 0);
        Arrays.fill(mergeRawData, 0);
        // At most three keepActive attempts, with a one-second sleep after each failure, so a lost
        // link costs about three seconds plus the calls themselves; an interrupt only cuts a sleep
        // short.
        while (retryCount < 3) {
            connected = RMConnection.keepActive(infoRepository.getConnInfo());
            if (connected) {
                break;
            }
            System.out.println(retryCount);
            retryCount++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        if (connected) {
            // A restored link still counts as failed unless the user passes checkValidUser; on
            // success the native side is set up again with the same two buffers and the timers are
            // rescheduled.
            if (!RMConnection.checkValidUser(infoRepository.getUserInfo())) {
                connected = false;
            } else {
                init(RemoteVideo.class, frameBuffer, cursorBuffer);
                refresh();
                updateInfo();
                updateImage();
                scheduleTasks();
            }
        }
        return connected;
    }

    private native void init(java.lang.Class<RemoteVideo> class1, ByteBuffer bb, ByteBuffer bb_cursor);

    private native void destory();

    /* Changed the LED state. */
    private native void changeLEDstate(int scroll, int caps, int num, int videoIndex, int hidModifier, int virtualKey, int scanKey);

    private native int getLEDstate();

    private native void setLEDstate();

    /* Keyboard Action */
    public native void keyboardAction(int virtual, int scan, int extended, int pressed, int keymod, int ledmod, int keycode);

    /* Capture */
    public native void doCatch(int mode);

    public native void catchLoop();

    public native void stopCatch();

    private native int runImage();

    private native void updateImage();

    private native int getDecodeImage(int level);

    /*
     * Update Resolution Information
     *
     * Info1: Width Info2: Height
     */
    private native void changeScreenInfo(int width, int height);

    private native int getScreenLevel();

    /* Get Screen Mode */
    private native int getScreenMode();

    private native int getFPS();

    private native void resetFPS();

    public native void refresh();

    /* Mouse Action */
    public native void mouseAction(int x, int y, int buttons, int wheel);

    private native int getMouseMode();

    private native void setMouseMode(int mode);

    public native void syncMouse();

    /* Get Information */
    private native void updateInfo();

    /* HotPlug */
    private native void hotPlug();

    /* Power Control */
    private native void setPowerOn();

    private native void setPowerOff();

    private native void setSoftPowerOff();

    private native void setPowerReset();

    private native void setACCycle();

    private native int getPowerStatus();

    /* Version Control */
    private native int getPlatVer();

    private native void getScreenUILang();

    private native void setScreenUILang(int UILang, int UIEnable);

    private native void setQosParameter(int paramId, int paramAVR, int paramValue);

    public static native void sendPrivilegeCtrl(int type, int target_user_id, byte[] OSD_string_128);

    private native void sendKeepAliveAck();

    public native boolean screenRecordingStartCapture(String path);

    public native boolean screenRecordingStopCapture();

    public native boolean screenRecordingLoad(String path);

    public native boolean screenRecordingStop();

    public native boolean screenRecordingUnload();

    public boolean getKMEnabled() {
        return keyboardMouseEnabled;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public void resetToolbarLocation() {
        if (toolbar != null) {
            // The scale option is a percentage, so scaling 50 gives a factor of 2 and a 1024-wide
            // screen is drawn 512 wide; the toolbar is placed 20 pixels in from the bottom-right
            // corner of that scaled area.
            float scaleFactor = 100.0f / kvmInfoRepository.getOptinoInfo().getImageScale();
            int x = (int) (resWidth / scaleFactor) - toolbar.getWidth() - 20;
            int y = (int) (resHeight / scaleFactor) - toolbar.getHeight() - 20;
            toolbar.setLocation(x, y);
        }
    }

    /*
     * Method BlockThreadWithAbnormalConnect is defined to Block Threads with abnormal connect
     */
    public void BlockThreadWithAbnormalConnect() {
        // An interrupt is printed and the loop keeps polling, so interrupting a waiting thread
        // does not release it; only setNormalStart(1) does.
        while (thread_normal_start != 1) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

        }
    }

    public void setNormalStart(int status) {
        thread_normal_start = status;
    }
    /*
     * Method errorHandler is defined to show corresponding exception to user
     */
    public void errorHandler(int error) {
        // Messages come from the option dialog's current strings once it exists, and otherwise
        // from the repository.
        String[] UIString;
        // Starts true, so -3 and unknown codes close the window after their dialog. Cases that
        // call closeRemoteVideo never reach the close step, because that method ends in
        // System.exit.
        boolean closeWindow = true;
        JOptionPane popupError = new JOptionPane();
        if (optionDialog == null) {
            UIString = infoRepository.getUIString();
        } else {
            UIString = optionDialog.getCurrentUIString();
        }
        switch (error) {
        case -10:
            JOptionPane.showMessageDialog(parent, UIString[123], UIString[94], JOptionPane.ERROR_MESSAGE);
            closeRemoteVideo();
            break;

        case -9:
            JOptionPane.showMessageDialog(parent, "Connection disconnected due to RAID upgrade!", UIString[94],
                    JOptionPane.ERROR_MESSAGE);
            closeRemoteVideo();
            break;

        case -8:
            JOptionPane.showMessageDialog(parent, "Firmware Update initiated, please reconnect once process is completed.", UIString[94],
                    JOptionPane.ERROR_MESSAGE);
            closeRemoteVideo();
            break;

        case -7:
            JOptionPane.showMessageDialog(parent, "Connection disconnected due to BIOS upgrade!", UIString[94], JOptionPane.ERROR_MESSAGE);
            closeRemoteVideo();
            break;

        case -6:
            JOptionPane.showMessageDialog(parent, UIString[54], UIString[94], JOptionPane.ERROR_MESSAGE);
            closeRemoteVideo();
            break;

        case -5:
            JOptionPane.showMessageDialog(null, "The file may be corrupted", "Playback",
                    JOptionPane.ERROR_MESSAGE);
            closeWindow = false;
            // Only a successful unload switches back to the live view: the screen is refreshed and
            // redrawn, FPS control and playback are turned off, and recording can be started
            // again.
            boolean screenRecordingUnload = screenRecordingUnload();
            System.out.println("screenRecordingUnload: " + screenRecordingUnload);
            if (screenRecordingUnload) {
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

        case -4:
            JOptionPane.showMessageDialog(null, UIString[98], UIString[6], JOptionPane.INFORMATION_MESSAGE);
            // Rendering is paused before the playback stops and only resumed if
            // screenRecordingStop returns true; otherwise stopRender stays true.
            stopRender = true;
            closeWindow = false;
            boolean screenRecordingStop = screenRecordingStop();
            System.out.println("screenRecordingStop: " + screenRecordingStop);
            if (screenRecordingStop) {
                replayRecord = false;
                stopRender = false;
                stepFrame = true;
            }
            break;

        case -3:
            JOptionPane.showMessageDialog(parent, UIString[97], UIString[96], JOptionPane.ERROR_MESSAGE);
            break;

        case -2:
            closeWindow = false;
            // connectionRetry blocks the calling thread for its whole retry loop; on success no
            // window is closed and the session carries on.
            if (connectionRetry()) {
                break;
            } else if (wStatus == WebStatus.ONLINE) {
                closeWindow = true;
                JOptionPane.showMessageDialog(parent, "Connection disconnected", UIString[94], JOptionPane.ERROR_MESSAGE);
            } else {
                closeWindow = true;
                JOptionPane.showMessageDialog(parent, UIString[54], UIString[94], JOptionPane.ERROR_MESSAGE);
            }
            break;

        case -1:
            closeWindow = false;
            if (connectionRetry()) {
                break;
            } else if (wStatus == WebStatus.ONLINE) {
                closeWindow = true;
                JOptionPane.showMessageDialog(parent, "Connection disconnected", UIString[94], JOptionPane.ERROR_MESSAGE);
            } else {
                closeWindow = true;
                JOptionPane.showMessageDialog(parent, UIString[54], UIString[94], JOptionPane.ERROR_MESSAGE);
            }
            break;

        default:
            JOptionPane.showMessageDialog(null, "This dialog should NOT be seen", "Unknown issue", JOptionPane.ERROR_MESSAGE);
            break;
        }
        if (closeWindow) {
            parent.dispatchEvent(new WindowEvent(parent, WindowEvent.WINDOW_CLOSING));
        }
    }

    /**
     * The order is fixed: stop recording through the toolbar, release held modifier keys, stop
     * capture and decoding, join threads, tear down native and virtual-storage state, stop the
     * tunnel client, then exit.
     */
    public void closeRemoteVideo() {
        parent.setTitle(new StringBuilder().append("Java iKVM Viewer v1.69.23").append(" [").append(infoRepository.getConnInfo().getServerIp()).append("] ")
                .append(infoRepository.getConnInfo().getHostName()).append(" - Closing...").toString());

        /* Stop screen recording before exit */
        if (kvmInfoRepository.getOptinoInfo().isRecording()) {
            toolbar.recStopItem.doClick();
        }

        /* Release all macro hold keys */
        if (macroHoldRightAlt) {
            // Each held modifier gets a release (fourth argument 0) so the remote machine is not
            // left with Alt or the Windows key down after disconnecting.
            keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT),
                    KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0, 0, 0, 0, 0);
            macroHoldRightAlt = false;
        }
        if (macroHoldLeftAlt) {
            keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT),
                    KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0, 0, 0, 0, 0);
            macroHoldLeftAlt = false;
        }
        if (holdRightWin) {
            keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_WINDOWS), KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, 1),
                    KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0, 0, 0, 0, 0);
            holdRightWin = false;
        }
        if (holdLeftWin) {
            keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_WINDOWS), KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, 0),
                    KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS) ? 1 : 0, 0, 0, 0, 0);
            holdLeftWin = false;
        }

        try {
            doDecode = false;
            stopCatch();
            // A thread that joins itself would just wait out the whole timeout, so the join is
            // skipped when the caller is the worker or decode thread; each join gives up after
            // 2000 ms.
            if (Thread.currentThread().getId() != workerThread.getId()) {
                workerThread.join(2000);
            }
            scheduler.cancel();
            if (Thread.currentThread().getId() != decodeThread.getId()) {
                decodeThread.join(2000);
            }
            // Unlike the other two joins, this one has no current-thread check; stopCatch was
            // called first so that catchLoop can return.
            catchThread.join(2000);
            destory();
            if (vs != null) {
                /* Virtual Media Cleanup */
                vs.VS_Terminate();
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "Post-process exception: " + e.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        } catch (Error e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "Post-process error: " + e.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
        parent.stopStunnelClient();
        // Ends the whole JVM no matter which threads or windows are still active.
        System.exit(0);
    }
}
