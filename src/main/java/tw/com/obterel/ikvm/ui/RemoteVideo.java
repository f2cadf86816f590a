/*
 * Displays frames that native methods place in a shared direct buffer, and sends local keyboard
 * and mouse input back through native calls, as the main panel of the viewer window. A decode
 * thread copies changed rectangles from frameBuffer into rawData and mirrors them into
 * mergeRawData. The cursor buffer supplies a five-int header plus cursor pixels. paintComponent
 * draws the frame and cursor, scaled and centred, both on screen and into the merge image that
 * recording and capture use. The constructor allocates the buffers and native state, go() starts
 * the decode, worker and catch threads and the timers, and changeResolution rewraps the image
 * arrays whenever the remote size changes. Key events become HID codes, adjusted per keyboard
 * layout, and are sent directly or through a delayed repeat scheme; the inner ToolBarWindow
 * supplies the toolbar and menu items whose component names drive command dispatch, while
 * errorHandler and closeRemoteVideo handle failures and shutdown.
 */
package tw.com.obterel.ikvm.ui;
import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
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
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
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
import tw.com.obterel.vstorage.VirtualStorage;

/**
 * Remote video panel
 * 
 */
public class RemoteVideo extends JPanel 
		implements MouseInputListener,MouseWheelListener{	
	/**
	 * Private Fields
	 */
	//fps variables
	private int quickCursorRate=0,QCRef=0;
	// Indicator of drawing screen
	private boolean isDrawScreen = false;
	//Indicator of  drawing cursor
	private boolean isDrawCursor = false;
	//record/playback variable
	private boolean replayRecord=false;
	//synchronous kvm power status
	private boolean isSynPowerStatus=false;
	private boolean ready=false;	
	
	// The maximum resolution limit
	private static final int MAX_RES_WIDTH = 1920;
	/**
	 * Together with MAX_RES_WIDTH this fixes the size of rawData, mergeRawData and frameBuffer at
	 * construction: 1920 * 1200 = 2,304,000 pixels. Later resolution changes only rewrap these
	 * arrays and never reallocate them.
	 */
	private static final int MAX_RES_HEIGHT = 1200;
	// The default screen resolution
	private static final int DEFAULT_RES_WIDTH = 640;
	/**
	 * Used only for the start-up image; when changeResolution receives a width or height below 1
	 * it falls back to a literal 640x480 instead.
	 */
	private static final int DEFAULT_RES_HEIGHT = 480;

	// The bits-per-pixel of the graphics context
	private static final int BITS_PER_PIXEL = 32;

	// The bit masks for producing color
	private static final int RED_MASK = 255;
	/**
	 * With these masks each int pixel keeps red in bits 0-7, green in bits 8-15 and blue in bits
	 * 16-23. The top byte carries no meaning because the colour models are built without an alpha
	 * mask.
	 */
	private static final int GREEN_MASK = 255 << 8;
	private static final int BLUE_MASK = 255 << 16;

	/**
	 * The band order must match the mask arguments of the DirectColorModel objects, because each
	 * packed raster here is paired with such a model to form a BufferedImage.
	 */
	private static final int BAND_MASK[] = { RED_MASK, GREEN_MASK, BLUE_MASK };

	/**
	 * Offered as choices when a recording starts; the chosen entry is split on "x" into width and
	 * height, and index 2 is preselected.
	 */
	private static final String[] SUPPORTED_VIDEO_RESOLUTION = { "640x480", "800x600", "1024x768", "1280x1024" };

	/**
	 * Common Fields
	 */
	private Viewer parent;

	/**
	 * Lets the inner and anonymous classes reach this panel where a bare this would name the inner
	 * object.
	 */
	private RemoteVideo self;

	// The resolution
	private Dimension resolution;

	private InfoRepository infoRepository;

	/**
	 * Holds the OptionInfo that painting, input handling and the timer tasks read on each call, so
	 * option changes take effect without rebuilding anything.
	 */
	private KVMInfoRepository kvmInfoRepository;

	/**
	 * Current remote width in pixels. changeResolution writes it, and its anonymous resize task
	 * writes it again; painting, mouse scaling and the decode loop read it.
	 */
	private int resWidth;

	private int resHeight;

	/**
	 * Pixel store for the decoded frame, allocated once at maximum size. Only the first resWidth *
	 * resHeight entries (1280 * 1024 on the capped platform version) belong to the current image.
	 */
	private int[] rawData;

	/**
	 * Wraps rawData with a size limited to the current frame, so the raster and bi see only that
	 * prefix; changeResolution replaces it together with writeableRaster and bi.
	 */
	private DataBuffer dbInt;

	private WritableRaster writeableRaster;

	private ColorModel directCM;

	// The graphics object

	private BufferedImage bi;

	// Recorder
	private VideoRecorder vr;
	//default fps value at recording
	private int videoFps = 4;

	/**
	 * Merge image  
	 */
	private BufferedImage mergeBI;

	/**
	 * Wrapper over mergeRawData. The merged raster and image are not built in the constructor, so
	 * mergeBI stays null until the first changeResolution.
	 */
	private DataBuffer mergeDbInt;

	private WritableRaster mergeWriteableRaster;

	/**
	 * Second copy of the frame that the decode thread mirrors from rawData. paintComponent also
	 * draws the cursor into it through gm, which makes it the source for recordings and captured
	 * images.
	 */
	private int[] mergeRawData;

	private ColorModel mergeDirectCM;

	/**
	 * Graphics of mergeBI, set by changeResolution. This panel's paintComponent draws into it only
	 * when resStable is true, and changeResolution sets that flag after gm exists.
	 */
	private Graphics gm;

	/**
	 * Cursor screen 
	 */
	private int cursorWidth;

	/**
	 * Starts at -1 with cursorWidth, so the first cursor shape from native code never matches and
	 * forces the cursor image to be rebuilt.
	 */
	private int cursorHeight;

	/**
	 * Five-int header read from cursorBuffer: index 0 equal to 1 turns cursor drawing on, indexes
	 * 1 and 2 give its position, and indexes 3 and 4 give its width and height. The decode thread
	 * also rereads cursorPosition, while painting takes coordinates from the clone made in
	 * getQuickCursorUpdate.
	 */
	private int[] cursorPosition, cursorPositionClone;

	/**
	 * Cursor pixels, at most 64 * 64 = 4,096. getQuickCursorUpdate rejects shapes whose width
	 * times height exceeds this length.
	 */
	private int[] cursorData;

	private DataBuffer cursorDBInt;

	private WritableRaster cursorWriteableRaster;

	private ColorModel cursorDirectCM;

	/**
	 * Cursor image over cursorData. It starts at 64x64 and is rebuilt at the exact cursor size
	 * whenever the header reports a new width or height.
	 */
	private BufferedImage cursorBI;

	/**
	 * Buffer between ikvm and java
	 */
	private ByteBuffer frameBuffer;
	/**
	 * Direct buffer handed to native code in init; it holds the cursor header followed by the
	 * cursor pixels.
	 */
	private ByteBuffer cursorBuffer;

	/**
	 * scheduler runs the reset, keep-alive and option tasks and is recreated by scheduleTasks;
	 * recScheduler exists only while a recording with automatic stop is pending.
	 */
	private Timer scheduler, recScheduler;
	
	/**
	 * Single timer that runs the repeatKeyTask instances of the STABLE keyboard mode.
	 */
	private Timer keyScheduler;
	/**
	 * Indicator of mouse state
	 */
	private int mouseState;

	// The FPS
	private int refreshRate;
	/**
	 * Milliseconds spent in paintComponent since the last ResetTask run, which clears it each
	 * second.
	 */
	private double refreshTime;

	// Default image  scale
	public boolean adjustSize;

	/**
	 * Toggled by showCurcor, mouseClicked and CheckAndReleaseSingleMouse. showCurcor installs the
	 * default cursor when it is true and a blank cursor when it is false, then flips it.
	 */
	private boolean shown;

	// No Signal
	private boolean noSignal;
	
	/**
	 * Keeps the decode loop and the worker's platform-version poll running; closeRemoteVideo
	 * clears it to end both.
	 */
	private boolean doDecode;

	/**
	 * Last pointer position relative to the image origin, with the centring offset removed but not
	 * divided by the scale. The wheel handler and hot key 0 resend it.
	 */
	private int lastX;
	private int lastY;

	// The record file path
	private String recordPath, tmpPath, alterPath;
	
	// The duration of record
	private int recordTime;

	// The image file path
	private String saveImagePath;

	private String tmpImagePath;

	private String thePath;

	// Dirty cursor area
	private int dirtyCursorW = 0;
	/**
	 * Rectangle of the cursor drawn last time, in remote coordinates. getQuickCursorUpdate
	 * repaints it before the new cursor area so the old cursor image is erased.
	 */
	private int dirtyCursorH = 0;
	private int dirtyCursorPosX = 0;
	private int dirtyCursorPosY = 0;

	/**
	 * Thread 
	 */
	private Thread quickCursorThread;
	/**
	 * The decode, worker and catch threads are created in the constructor and started by go();
	 * closeRemoteVideo joins them with a timeout.
	 */
	private Thread decodeThread;
	private Thread workerThread;
	private Thread catchThread;

	/**
	 * JNI  native sessionID
	 */
	/*
	 * This value will be accessed by JNI, do not modify it.
	 */
	public int sessionID;

	/**
	 * Tool bar
	 */
	public ToolBarWindow toolbar;

	/**
	 * Second toolbar instance whose power, recording and macro items LazyWorker places in the
	 * window's menus; the first instance is the on-screen toolbar added to this panel.
	 */
	public ToolBarWindow toolbar1;
	/**
	 * Virtual Storage window
	 */
	public VirtualStorage vs;
	/**
	 * Hot key frame
	 */
	public HotKeyFrame hotKeyDialog;
	/**
	 * option frame
	 */
	public OptionFrame optionDialog;
	/**
	 * onScreenKeyboard frame
	 */
	public onScreenKeyboard kb;

	/**
	 * Static, so the user list of the most recently constructed panel is the one that
	 * privilegeCtrl, setViewerConfig and mouseClicked reach.
	 */
	public static UserListFrame userListDialog;

	/**
	 * Internal frames that hold the dialogs' panels while in full-screen mode; frameSwitch moves
	 * the panels between each dialog and its frame.
	 */
	private JInternalFrame hotKeyInFrame;
	private JInternalFrame vsInFrame;
	private JPanel vsInFramePane;
	private JInternalFrame kbInFrame;
	private JInternalFrame optionInFrame;
	private JInternalFrame privilegeInFrame;
	/**
	 * Set to 1 when the worker threads may run
	 */
	public int thread_normal_start=0;
	/**
	 * Keypad
	 */
	public int keyboardled = 0;
	/**
	 * Connection's status
	 */
	private static enum WebStatus{
		ONLINE,
		LOGOUT;
	}
	
	/**
	 * Set to LOGOUT when the web interface closes the session (privilege control 3). errorHandler
	 * then shows the localised message instead of the fixed English one.
	 */
	private WebStatus wStatus;
	/**
	 *Hot Key
	 */
	private boolean macroHoldRightAlt;
	/**
	 * True while a macro menu item keeps that key pressed on the remote side. processKeyEvent
	 * drops the matching local release, and closeRemoteVideo sends the release before exit.
	 */
	private boolean macroHoldLeftAlt;
	private boolean holdRightWin;
	private boolean holdLeftWin;
	/**
	 * Seven entries loaded from preferences; the index of the matching entry selects the action in
	 * doHotKey.
	 */
	private HotKey[] hotkeys;

	/**
	 * Key awaiting auto-repeat in STABLE mode, where -1 codes mean none. isFired records whether
	 * its press has already been sent.
	 */
	private keyInfo pressedKey;
	/**
	 * Snapshot of the key that the scheduled repeatKeyTask will send.
	 */
	private keyInfo taskKey;
	/**
	 * Replaced after each cancel, because a TimerTask that was cancelled cannot be scheduled
	 * again.
	 */
	private repeatKeyTask rKeyTask;
	/**
	 * In NORMAL mode, the code of the last key whose press was sent. Further presses with that
	 * code are dropped until its release resets the filter to -1, which filters local auto-repeat.
	 */
	private int keySendingFilter;
	
	/**
	 * native method
	 * 
	 */
	private native boolean setReplayRecord();
	// Initial
	private native void init(Class clazz, ByteBuffer fBuffer,
			ByteBuffer mBuffer);

	// Destory
	private native void destory();
	
	private native void changeLEDstate(int keyboard, int ScreenOrientation, int KeyboardChannel,int portID, int scroll_lock, int caps_lock, int num_lock);

	private native int getLEDstate();

	private native void setLEDstate();

	// The keyboard action
	public native void keyboardAction(int virtualKey, int scankey, int value,int up_down, int keyboardled, int up, int down);
	
	// do Catch
	public native void doCatch(int captureMode);
	
	public native void catchLoop();
	
	public native void stopCatch();

	// when a new image was received,call auto run
	private native int runImage();
	// to drawing image
	private native void updateImage();

	// Get decode status
	private native int getDecodeImage(int decodeTime);
	// The screen size/resolution will changed after received the image
	private native void changeScreenInfo(int width, int height);
	// Get the screen image level
	private native int getScreenLevel();
	// Get the screen image mode
	private native int getScreenMode();
	// Get the FPS
	private native int getFPS();
	// Reset the fps
	private native void resetFPS();
	// refresh image
	public native void refresh();
	// Get mouse and video information
	public native void mouseAction(int posX, int posY, int buttonState, int wheelDir);
	// Get mouse mode
	private native int getMouseMode();
	// Set Mouse model
	private native void setMouseMode(int mouseMode);
	// Synchronize local and remote mouse pointer
	public native void syncMouse();
	// Update informaiton
	private native void updateInfo();
	// VM plug in/out
	private native void hotPlug();
	// Power on
	private native void setPowerOn();
	// Power off
	private native void setPowerOff();
	// Soft power off
	private native void setSoftPowerOff();
	// Power reset(power cycle)
	private native void setPowerReset();
	// Get Power status
	private native int getPowerStatus();
	// Get platform version flag
	private native int getPlatVer();
	//low-level paratemeters
	private native void getScreenUILang();
	
	private native void setScreenUILang(int lanType,int value);

	private native void setQosParameter(int lastQosType,int lastQosValue, int value);

	/**
	 * Reports the flag that setViewerConfig takes from byte 1 of the viewer configuration.
	 */
	public boolean getKMEnabled(){
		return keyboardMouseEnabled;		
	}
	/**
	 * Set by setViewerConfig from byte 0; when it becomes false, setViewerConfig exits the process
	 * right after showing the error.
	 */
	private boolean videoEnabled;
	public boolean getVideoEnabled(){
		return videoEnabled;		
	}
	
	/**
	 * smm
	 */
	public static native void sendPrivilegeCtrl(int port,int mode, byte[] data);
	/**
	 * Called by keepAliveTask every three seconds once the connection is marked ready.
	 */
	private native void sendKeepAliveAck();
	/**
	 * start capture 
	 */
	public native boolean screenRecordingStartCapture(String capfile);
	
	/**
	 * stop capture
	 */
	public native boolean screenRecordingStopCapture();
	
	/**
	 * load replay
	 */
	public native boolean screenRecordingLoad(String playfile);
	
	/**
	 * stop the replay
	 */
	public native boolean screenRecordingStop();
	
	/**
	 * unload the replay
	 */
	public native boolean screenRecordingUnload();
	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param infoRepository
	 * @param kvmInfoRepository
	 */
	public RemoteVideo(Viewer parent, InfoRepository infoRepository,KVMInfoRepository kvmInfoRepository) {
		super();
		this.parent = parent;
		this.infoRepository = infoRepository;
		this.kvmInfoRepository = kvmInfoRepository;
		this.self = this;
		// fullFrameUpdate starts true so the decode thread copies the whole frame buffer on its
		// first pass instead of waiting for dirty rectangles.
		fullFrameUpdate = true;
		redraw = true;
		doDecode = true;
		adjustSize = true;
		noSignal=false;
		keyboardMouseEnabled = false;
		vstorageEnabled =false;
		shown = false;
		mouseState = 0;
		refreshRate = 0;
		refreshTime = 0;
		lastX = 0;
		lastY = 0;
		// Value of the virtual USB service that counts as enabled; LazyWorker and SetUILanguage
		// compare the repository value against it.
		vmEnalbed = 1;
		arrayList = new ArrayList<Rectangle>();
		pressedKeys = new ArrayList<Integer>();
		// lock guards redraw between the event thread and the full-screen code; protocolLock is
		// held by the decode loop around its runImage calls.
		lock = new Object();
		protocolLock = new Object();
//---------Hot Key Information----------		
		hotkeys = new HotKey[7];
		loadHotKey();		
		hotKeyDialog = new HotKeyFrame(parent,infoRepository,kvmInfoRepository.getOptinoInfo(),hotkeys);
//----------End Hot Key Information--------			
// ---------Process About Window -----------
		// Add UserList option codes -----------
		userListDialog = new UserListFrame(parent,infoRepository);
		/*Set the English Keyboard Frame*/
		kbInFrame = new JInternalFrame("English Keyboard ", false, true, false, false);
		kbInFrame.setLocation(20, 20);		
		kbInFrame.setVisible(false);
		/*The onscreen keyboard*/
		kb = new onScreenKeyboard(this, infoRepository);					
		kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
		kb.keyboard.setFocusable(true);
		kb.setState(0);		
// -----End Process About Window -------------
		resWidth = DEFAULT_RES_WIDTH;
		resHeight = DEFAULT_RES_HEIGHT;
		resolution = new Dimension(resWidth, resHeight);
		// Initial the picture data
		rawData = new int[MAX_RES_WIDTH * MAX_RES_HEIGHT];
		dbInt = new DataBufferInt(rawData, resWidth * resHeight);
		writeableRaster = Raster.createPackedRaster(dbInt, resWidth, resHeight,
				resWidth, BAND_MASK, null);
		directCM = new DirectColorModel(BITS_PER_PIXEL, RED_MASK, GREEN_MASK,
				BLUE_MASK);
		bi = new BufferedImage(directCM, writeableRaster, false, null);
		
		//Initial merge image data
		mergeRawData = new int[MAX_RES_WIDTH * MAX_RES_HEIGHT];
		// Only the merge data buffer and colour model are made here; the merge raster, mergeBI and
		// gm wait for changeResolution.
		mergeDbInt = new DataBufferInt(mergeRawData, resWidth * resHeight);
		mergeDirectCM = new DirectColorModel(BITS_PER_PIXEL, RED_MASK, GREEN_MASK,
				BLUE_MASK);

		// Initial cursor picture data
		cursorWidth = -1;
		cursorHeight = -1;
		cursorPosition = new int[5];
		cursorPositionClone = new int[5];
		cursorData = new int[64 * 64];
		cursorDBInt = new DataBufferInt(cursorData, 64 * 64);
		cursorWriteableRaster = Raster.createPackedRaster(cursorDBInt, 64, 64,
				64, BAND_MASK, null);
		cursorDirectCM = new DirectColorModel(BITS_PER_PIXEL, RED_MASK,
				GREEN_MASK, BLUE_MASK);
		cursorBI = new BufferedImage(cursorDirectCM, cursorWriteableRaster,
				false, null);
		// Initial buffer between java and c++
		frameBuffer = ByteBuffer
				.allocateDirect(MAX_RES_WIDTH * MAX_RES_HEIGHT * 4);
		// frameBuffer holds 1920 * 1200 * 4 = 9,216,000 bytes, one four-byte int per pixel read
		// through asIntBuffer. The 16404 cursor bytes equal 5 + 64 * 64 ints: the header and pixel
		// block that getQuickCursorUpdate reads back to back.
		cursorBuffer = ByteBuffer.allocateDirect(16404);

		// Must follow the buffer allocation, because the native side receives both direct buffers
		// here. connectionRetry calls init again with the same buffers.
		init(RemoteVideo.class, frameBuffer, cursorBuffer);

		this.setFocusable(true);
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		// add MouseWheelEvent
		this.addMouseWheelListener(this);
		// Lets Tab and Shift+Tab reach processKeyEvent instead of moving focus to another
		// component.
		setFocusTraversalKeysEnabled(false);
		// With no layout manager, the toolbar and internal frames keep the positions set by
		// setLocation and resetToolbarLocation.
		setLayout(null);
		setBackground(Color.WHITE);
		// The threads are only created here; go() starts them, so decoding stays idle until then.
		decodeThread = new Thread(new DecodeThread());
		workerThread = new Thread(new LazyWorker());
		catchThread = new Thread(new CatchThread());
		keyScheduler = new Timer();
		// Float Manual(Internal frame)
		hotKeyInFrame = new JInternalFrame("Hotkey Settings ", false, true, false, false);
		hotKeyInFrame.setLocation(20, 20);			
		hotKeyInFrame.setSize(200, 200);
		hotKeyInFrame.setVisible(false);
		vsInFrame = new JInternalFrame("Virtual Storage", false, true, false, false);
		vsInFrame.setLocation(20, 20);
		vsInFrame.setSize(200, 200);
		vsInFrame.setVisible(false);
		vsInFramePane = new JPanel();
		vsInFramePane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		vsInFramePane.setLayout(null);
		vsInFrame.setContentPane(vsInFramePane);
		
		//optionDialog
		optionInFrame = new JInternalFrame("Options ", false, true, false, false);
		optionInFrame.setLocation(20, 20);			
		optionInFrame.setSize(200, 200);
		optionInFrame.setVisible(false);
		
		// Add UserList option codes -----------
		privilegeInFrame = new JInternalFrame("User List ", false, true, false, false);
		privilegeInFrame.setLocation(20, 20);
		privilegeInFrame.setSize(200, 200);
		privilegeInFrame.setVisible(false);
		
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
		// toolbar becomes the on-screen panel that LazyWorker adds to this panel; toolbar1
		// supplies items for the menubar.
		toolbar = new ToolBarWindow();
		toolbar1 = new ToolBarWindow();		
		//hot key variables
		macroHoldRightAlt=false;
		macroHoldLeftAlt=false;
		holdRightWin=false;
		holdLeftWin=false;	
		prevFullScreen = 0;
		// smm
		try{
			// The Robot is static and created once per process. If AWTException is thrown it stays
			// null, yet the single mouse mode code that moves the pointer relies on it.
			if (smmRobot==null){
				smmRobot = new Robot();
			}
		}catch(AWTException awtexc){
			
		}
	}
	// Load hot key when starting
	private void loadHotKey(){
		// Reads from the user preferences node of this class's package and falls back to the
		// KVMParam defaults, so HOT_KEY_STRING and both default arrays need at least seven
		// entries.
		Preferences prefer = Preferences.userNodeForPackage(this.getClass());

		for ( int i=0 ; i<hotkeys.length ; i++ )
		{
			int keyCode;
			int modifier;
			String keyName = KVMParam.HOT_KEY_STRING[i];
			// For a name N the stored keys are N + "_KeyCode" and N + "_Modifier".
			keyCode = prefer.getInt(keyName+"_KeyCode", KVMParam.DEFAULT_HOST_KEY_KEY_CODE[i]);
			modifier = prefer.getInt(keyName+"_Modifier", KVMParam.DEFAULT_HOST_KEY_MODIFIER[i]);
			hotkeys[i] = new HotKey(keyCode, modifier);

		}
	}

	// Start the decode, worker and catch threads and the periodic tasks
	public void go(){
		// Starts the decode, worker and catch threads, then the timers. A Thread can be started
		// only once, so a second call throws IllegalThreadStateException.
		decodeThread.start();		
		workerThread.start();
		catchThread.start();
		scheduleTasks();
	}
	// Start the threads that will perform periodic tasks
	private void scheduleTasks() {
		// Set periodic task for keep alive
		resetTask = new ResetTask();
		// Creates new task objects on each call, because a TimerTask cannot be scheduled twice and
		// a cancelled Timer accepts no new tasks; connectionRetry relies on this after
		// cancelTasks.
		keepAliveTask = new keepAliveTask();
		optionTask = new OptionTask();
		scheduler = new Timer();
		// Each task first runs after 10 ms; the reset and option tasks then repeat every second
		// and the keep-alive every three seconds.
		scheduler.schedule(resetTask, 10, 1000);
		scheduler.schedule(keepAliveTask, 10, 3000);
		scheduler.schedule(optionTask, 10, 1000);
	}
	// Cancel timer thread
	private void cancelTasks() {
		// Cancelling the Timer drops all three periodic tasks at once.
		scheduler.cancel();	
	}
	// Retry reconnecting
	private boolean connectionRetry(){
		// Returns true when the connection comes back and the user is still valid. A false result
		// leaves native state destroyed and the timers cancelled.
		int cnt = 0;
		boolean isKeepActive = false;
		parent.setAlwaysOnTop(true);
		cancelTasks();
		// Native session state is torn down and both frames are cleared before reconnecting, so
		// the panel does not keep showing a stale image.
		destory();
		Arrays.fill(rawData, 0);
		Arrays.fill(mergeRawData, 0);

		// At most three attempts, one second apart. Three failures cost about three seconds of
		// sleep plus the time of the keepActive calls.
		while (cnt < 3) {
			isKeepActive = RMConnection.keepActive(infoRepository.getConnInfo());

			if (isKeepActive) {
				break;
			} else {
				System.out.println(cnt);
				cnt++;
				try{
					Thread.sleep(1000);
				}catch( InterruptedException e){}
			}
		}
		if (isKeepActive) {
			// A reachable server still counts as a failure when the user check fails.
			if(!RMConnection.checkValidUser(infoRepository.getUserInfo())){
				isKeepActive=false;
			}else{
				// Rebuilds the native side with the same direct buffers and repeats the decode
				// thread's start-up order (refresh, updateInfo, updateImage) before restarting the
				// timers.
				init(RemoteVideo.class, frameBuffer, cursorBuffer);
				refresh();
				updateInfo();
				updateImage();
				scheduleTasks();
			}
		}
		return isKeepActive;
	}

	// Reset location of tool bar
	public void resetToolbarLocation() {
		// Places the toolbar 20 pixels in from the bottom-right corner of the scaled image. At 50%
		// scale, scale becomes 100 / 50 = 2, so a 1024x768 screen with a 304x77 toolbar gives x =
		// 512 - 304 - 20 = 188 and y = 384 - 77 - 20 = 287.
		if(toolbar != null) {
			// Get scaling factor
			float scale = 100.0f / (float)kvmInfoRepository.getOptinoInfo().getImageScale();
			
			// Calculate the location
			int x = (int)((float)resWidth / scale) - toolbar.getWidth() - 20;
			int y = (int)((float)resHeight / scale) - toolbar.getHeight() - 20;
			
			toolbar.setLocation(x, y);
		}
	}
	/**
	 * Blocks the calling thread, polling every 500 ms, until setNormalStart(1) is called. The
	 * timer tasks, the repeat task, the catch thread and the worker all call this first, so they
	 * send nothing until then.
	 */
	public void BlockThreadWithAbnormalConnect(){
		while(true){
			if(thread_normal_start == 1){
				break;
			}
			else{
				try{
					Thread.sleep(500);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}
	}
	public void setNormalStart(int value){
		thread_normal_start = value;
	}
	
	/**
	 * Maps a negative reason code to a message and an outcome. -1 and -2 try to reconnect, -6 to
	 * -9 show a message and close through closeRemoteVideo, and -4 and -5 end a replay without
	 * closing. -3 and unknown codes show a message and then close the window.
	 */
	public void errorHandler(final int errReason){
		String errParams[] = null;
		boolean isCloseRemoteVideo = true;
		new JOptionPane();

		// Until LazyWorker builds optionDialog the strings come from the repository; afterwards
		// they come from the dialog's current language.
		if (optionDialog==null)
			errParams=infoRepository.getUIString();
		else
			errParams=optionDialog.getCurrentUIString();
		
		switch (errReason)
		{
		// Connection failure: retry before closing
		case -1:
			// A successful reconnect keeps the window. A failed one leaves isCloseRemoteVideo
			// true, so the window closing event at the end is sent.
			if (connectionRetry())
				isCloseRemoteVideo=false;
			else {
				if (wStatus == WebStatus.ONLINE) {
					// The text shown depends on whether the status is still ONLINE.
					JOptionPane.showMessageDialog(parent, "Connection disconnected", errParams[94], JOptionPane.ERROR_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(parent, errParams[54], errParams[94], JOptionPane.ERROR_MESSAGE);
				}
			}
			break;
		case -9:
			JOptionPane.showMessageDialog(parent, "Connection disconnected due to RAID upgrade!", errParams[94], JOptionPane.ERROR_MESSAGE);
			// closeRemoteVideo ends in System.exit, so for codes -6 to -9 the closing event at the
			// end is not reached.
			closeRemoteVideo();
			break;
		case -8:
			JOptionPane.showMessageDialog(parent, "Connection disconnected due to the firmware upgrade!", errParams[94], JOptionPane.ERROR_MESSAGE);
			closeRemoteVideo();
			break;			
		case -7:
			JOptionPane.showMessageDialog(parent, "Connection disconnected due to BIOS upgrade!", errParams[94], JOptionPane.ERROR_MESSAGE);			
			closeRemoteVideo();
			break;
		case -6:
			JOptionPane.showMessageDialog(parent, errParams[54], errParams[94], JOptionPane.ERROR_MESSAGE);
			closeRemoteVideo();
			break;
			
		// Replay reached its end: stop it
		case -4:
		{
			// stopRender parks the decode loop while the replay is stopped. On success, stepFrame
			// makes the loop decode one more frame and then park again on stopRender.
			JOptionPane.showMessageDialog(null, errParams[98], errParams[6], JOptionPane.INFORMATION_MESSAGE );
			stopRender=true;	
			isCloseRemoteVideo=false;

			boolean isStopped=screenRecordingStop();
			System.out.println("screenRecordingStop: "+ isStopped);
			if (isStopped) {
				replayRecord=false;
				stopRender=false;
				stepFrame=true;
			}
			break;	
		}
			
		case -5:
		{
			JOptionPane.showMessageDialog(null, "The file may be corrupted", "Playback", JOptionPane.ERROR_MESSAGE );
			isCloseRemoteVideo=false;

			// Unloading the corrupted file returns to live video: native refresh and image update,
			// frame rate control off, recording items reset and playback cleared.
			boolean isUnloaded=screenRecordingUnload();		    	
			System.out.println("screenRecordingUnload: "+ isUnloaded);
			if (isUnloaded)	{
				replayRecord=false;
				refresh();
				updateImage();
				kvmInfoRepository.getOptinoInfo().setFpsControl(false);
				stopRender=false;
				toolbar.recStartItem.setEnabled(true);
				toolbar.recStopItem.setEnabled(false);
				kvmInfoRepository.getOptinoInfo().setPlayback(false);
			} 
			break;		
		}
			
		// Shows the message only; isCloseRemoteVideo stays true, so the window still receives the
		// closing event.
		case -3:
			JOptionPane.showMessageDialog(parent, errParams[97], errParams[96], JOptionPane.ERROR_MESSAGE );
		    break;
		// Connection failure: retry before closing
		case -2:
			if (connectionRetry())
				isCloseRemoteVideo=false;
			else {
				if (wStatus == WebStatus.ONLINE) {
					JOptionPane.showMessageDialog(parent, "Connection disconnected", errParams[94], JOptionPane.ERROR_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(parent, errParams[54], errParams[94], JOptionPane.ERROR_MESSAGE);
				}
			}
			break; 
		default:
			JOptionPane.showMessageDialog(null, "This dialog should NOT be seen", "Unknown issue", JOptionPane.ERROR_MESSAGE );
			break;			
		}
		
		// Sends WINDOW_CLOSING so the viewer window runs its own close handling instead of this
		// panel exiting directly.
		if(isCloseRemoteVideo){
			// The viewer window goes through its normal close handling.
			parent.dispatchEvent(new WindowEvent(parent, WindowEvent.WINDOW_CLOSING));
		}
	}	
	
	///////////////////////////////////////////////////////////////////////////////
	// Inner class
	///////////////////////////////////////////////////////////////////////////////
	// A class for the task of sending keep alive frames to the ikvm server	
	private class keepAliveTask extends TimerTask	{		
		/**
		 * Runs every three seconds once the connection is marked ready and sends the native
		 * keep-alive acknowledgement.
		 */
		public void run() 
		{			
			BlockThreadWithAbnormalConnect();
			sendKeepAliveAck();
		}
	}
	
	private TimerTask resetTask;
	private TimerTask keepAliveTask;
	private TimerTask optionTask;
	
	// A class that only for performing repeat key action
	private class repeatKeyTask extends TimerTask{
		/**
		 * Runs once after the repeat timeout. It sends the held key's press and marks it fired, so
		 * the later release sends a plain release instead of a press-and-release.
		 */
		public void run() {
			BlockThreadWithAbnormalConnect();
			keyboardActionWithHold(taskKey.virtualKey, taskKey.scanKey, taskKey.extendedKey, 1, 0, 0, 0);
			pressedKey.isFired = true;
		}
	}
	
	// A class that only for performing catch action
	private class CatchThread implements Runnable{
		/**
		 * Waits for the ready mark, then runs the native catch loop on this thread;
		 * closeRemoteVideo calls stopCatch before joining it for up to two seconds.
		 */
		public void run(){
			BlockThreadWithAbnormalConnect();
			catchLoop();
		}
	}

	// Hot Key Information
	private class keyInfo {
		/**
		 * -1 codes mark an empty slot.
		 */
		public int virtualKey;
		public int scanKey;
		public int extendedKey;
		public boolean isFired;
		public keyInfo(){
			virtualKey = -1;
			scanKey = -1;
			extendedKey = -1;
			isFired = false;
		}
	}

	/**
	 * Queue of changed rectangles in block units. addClipBounds fills it, and the decode thread
	 * drains it and turns each entry into pixel coordinates.
	 */
	public List<Rectangle> arrayList;
	/**
	 * Raised at start and by addClipBounds(-1, -1); the decode thread clears it after copying the
	 * whole frame.
	 */
	public boolean fullFrameUpdate;
	/**
	 * Read under lock by both paintComponent methods. The full-screen code clears it around its
	 * dispose and rebuild steps, which suppresses painting for that time.
	 */
	private boolean redraw;	
	/**
	 * PSHID values of keys whose press went out through keyboardActionWithHold and whose release
	 * has not; releasePressedKeys releases them.
	 */
	private List<Integer> pressedKeys;

	// end Hot Key Information
	
	private boolean stepFrame=false;
	/**
	 * stopRender parks the decode loop in 500 ms sleeps. stepFrame lets the loop run one pass and
	 * then sets stopRender again.
	 */
	private boolean stopRender=false;
	
	private static Robot smmRobot=null; 
	/**
	 * 1 while the pointer is captured and hidden for single mouse mode; the input handlers then
	 * send offsets from the centre and pull the pointer back.
	 */
	private int smm_cursor_hide = 0;

	/**
	 * Screen position where the capture began, restored by SetOrgMousePosition.
	 */
	public int x_rel_org = 0;
	public int y_rel_org = 0;
	/**
	 * Offset of the last event from the panel centre in single mouse mode; doMouseAction sends it
	 * instead of an absolute position.
	 */
	public int delta_x;
	public int delta_y;

	/**
	 * Held by the decode loop around runImage.
	 */
	private Object protocolLock;
	private final Object lock;

	private boolean keyboardMouseEnabled;
	private boolean vstorageEnabled;
	
	/**
	 * Compared with the repository's virtual USB service value to decide whether virtual storage
	 * is offered.
	 */
	private int vmEnalbed = 1;
	/**
	 * Set when a resize on resolution change was skipped because the window was not active.
	 */
	public boolean resolChange=false;
	
	/**
	 * Time of the last full-screen hot key, used to ignore repeats within one second.
	 */
	private long prevFullScreen;
			
	// Resume the parent Window to normal state after close the full screen JFrame.
	public static boolean screnMode;
	
	/**
	 * False until changeResolution has rebuilt the images; it gates copying from frameBuffer and
	 * drawing into gm.
	 */
	private boolean resStable=false;


    /**
     * Shuts the viewer down. It releases keys held by macro items, stops decoding and catching,
     * waits up to two seconds for each thread, destroys native state and exits the process with
     * status 0.
     */
    public void closeRemoteVideo(){
        parent.setTitle("Java iKVM Viewer v1.69.39 [" + infoRepository.getConnInfo().getServerIp() + "] " + infoRepository.getConnInfo().getHostName() + " - Closing...");

        if (kvmInfoRepository.getOptinoInfo().isRecording()) {
            toolbar.recStopItem.doClick();
        }

        // Each held macro key gets a release (up_down 0) with the codes its hold item pressed, so
        // the remote side is not left with Alt or Windows down.
        if (macroHoldRightAlt) {
            keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT), KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT), KeyMap.isExtendedKey(KeyEvent.VK_ALT)?1:0, 0, 0, 0, 0);
            macroHoldRightAlt = false;
        }
        if (macroHoldLeftAlt) {
            keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT), KeyMap.isExtendedKey(KeyEvent.VK_ALT)?1:0, 0, 0, 0, 0);
            macroHoldLeftAlt = false;
        }
        if (holdRightWin) {
            keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_STANDARD), KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_STANDARD), KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS)?1:0, 0, 0, 0, 0);
            holdRightWin = false;
        }
        if (holdLeftWin) {
            keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_WINDOWS), KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_UNKNOWN), KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS)?1:0, 0, 0, 0, 0);
            holdLeftWin = false;
        }

        try {
            // Clearing doDecode ends the decode loop after its current pass, and stopCatch is
            // called before catchThread is joined.
            doDecode = false;
            stopCatch();
            // Joining the current thread would only sit out the whole timeout, so the join is
            // skipped when this runs on the worker thread; the decode thread gets the same check
            // below.
            if(Thread.currentThread().getId() != workerThread.getId()) {
                workerThread.join(2 * 1000);
            }
            scheduler.cancel();
            if(Thread.currentThread().getId() != decodeThread.getId()) {
                decodeThread.join(2 * 1000);
            }
            catchThread.join(2 * 1000);
            // Native state is destroyed only after the decode thread has had its chance to finish.
            destory();
            if (vs != null) {
                vs.VS_Terminate();
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "Post-process exception: " + e.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        } catch (Error e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "Post-process error: " + e.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }

        // The parent's shutdown call runs before System.exit ends the JVM, so nothing after this
        // method continues.
        parent.stopStunnelClient();
        System.exit(0);
    }

    /**
     * Toggles the on-screen toolbar in OSD style or the menubar in MENUBAR style; any other style
     * is ignored.
     */
    public void showToolbar() {
        switch (kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle()) {
        case OSD:
            toolbar.setVisible(! toolbar.isVisible());
            break;
        case MENUBAR:
            parent.menuBar.setVisible(! parent.menuBar.isVisible());
            break;
        default:
            break;
        }
    }

    /**
     * Reapplies the UI style and reloads hot keys from preferences, so changes saved through the
     * hot key dialog take effect.
     */
    public void updateSettings() {
        toolbar.switchUIStyle();
        loadHotKey();
        hotKeyDialog.updateApplyAllHotKeyStrings();
    }

    /**
     * Flips between the default cursor and a blank one. When switching back to the default during
     * a single mouse capture, it first puts the local pointer back where the capture began and
     * ends the capture.
     */
    public void showCurcor() {
        if (shown) {
            if (smm_cursor_hide == 1) {
                SetOrgMousePosition();
                smm_cursor_hide = 0;
            }
            self.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } else {
            // Create a new blank cursor.
            Toolkit t = Toolkit.getDefaultToolkit();
            Cursor cursor = t.createCustomCursor(t.createImage(new byte[1]), new Point(0, 0), "MyCursor");
            self.setCursor(cursor);
        }

        shown = !shown;
    }

    /**
     * Returns the local display mode with exactly this width and height and the highest bit depth,
     * or null when none matches. Of two 1024x768 modes at 16 and 32 bits, the 32-bit one wins.
     */
    private DisplayMode getDisplayMode(int width, int height) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gs = ge.getDefaultScreenDevice();
        DisplayMode[] modes = gs.getDisplayModes();
        DisplayMode result = null;

        for (int i = 0; i < modes.length; i++) {
            int bitDepth = modes[i].getBitDepth();
            int w = modes[i].getWidth();
            int h = modes[i].getHeight();
            if (w == width && h == height) {
                if (result == null) {
                    result = modes[i];
                } else {
                    if (result.getBitDepth() < bitDepth) {
                        result = modes[i];
                    }
                }
            }
        }
        return result;
    }

    /**
     * Toggles full-screen mode at the remote resolution and returns whether it switched. Without a
     * matching local display mode it shows a message and leaves full screen if active, yet returns
     * false on that path.
     */
    public boolean enableFullScreen() {
        DisplayMode dm_target = getDisplayMode(resWidth, resHeight);
        boolean ok = false;
        GraphicsDevice gs = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

        if (dm_target == null) {
            JOptionPane.showMessageDialog(null, "Local machine could not supports resolution " + resWidth + "x" + resHeight, "Information", JOptionPane.INFORMATION_MESSAGE);
            if (null != gs.getFullScreenWindow()) {
                // redraw is cleared while the window is disposed and its decoration changed, then
                // set again, so painting pauses during the switch.
                synchronized (lock) {
                    redraw = false;
                }
                gs.setFullScreenWindow(null);

                adjustSize = true;
                parent.dispose();
                parent.setUndecorated(false);
                parent.setVisible(true);
                if (kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.MENUBAR) {
                    parent.menuBar.setVisible(true);
                }
                toolbar.changeDialogSytle(false);
                toolbar.scaleItem.setText(optionDialog.getCurrentUIString()[76]);
                toolbar.scaleItem.setToolTipText(optionDialog.getCurrentUIString()[76]);
                toolbar.scaleButton.setToolTipText(optionDialog.getCurrentUIString()[76]);
                synchronized (lock) {
                    redraw = true;
                }
            }
            return ok;
        }

        // Entering full screen turns the scroll bars off and clears adjustSize, so mouse input is
        // no longer divided by the scale and painting uses 100%.
        if (null == gs.getFullScreenWindow()) {
            parent.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            parent.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            synchronized (lock) {
                redraw = false;
            }

            adjustSize = false;
            parent.dispose();
            parent.setUndecorated(true);
            parent.setVisible(true);
            gs.setFullScreenWindow(parent);
            gs.setDisplayMode(dm_target);
            toolbar.changeDialogSytle(true);

            // String 90 labels the scale item while in full screen and string 76 otherwise;
            // SetUILanguage chooses between them the same way.
            toolbar.scaleItem.setText(optionDialog.getCurrentUIString()[90]);
            toolbar.scaleItem.setToolTipText(optionDialog.getCurrentUIString()[90]);
            toolbar.scaleButton.setToolTipText(optionDialog.getCurrentUIString()[90]);

            synchronized (lock) {
                redraw = true;
                ok = true;
            }

        } else {
            // Leaving full screen restores the scroll bars, sets adjustSize again and rebuilds the
            // window with decorations.
            parent.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            parent.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

            adjustSize = true;
            synchronized (lock) {
                redraw = false;
            }
            gs.setFullScreenWindow(null);
            parent.dispose();
            parent.setUndecorated(false);
            parent.setVisible(true);
            if (kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.MENUBAR) {
                parent.menuBar.setVisible(true);
            }
            toolbar.changeDialogSytle(false);

            toolbar.scaleItem.setText(optionDialog.getCurrentUIString()[76]);
            toolbar.scaleItem.setToolTipText(optionDialog.getCurrentUIString()[76]);
            toolbar.scaleButton.setToolTipText(optionDialog.getCurrentUIString()[76]);

            synchronized (lock) {
                redraw = true;
            }

            // Shrink the main frame first, then fit it to the remote screen.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    parent.setSize(320, 240);
                    // The inner post runs after the 320x240 size has been applied. It packs to the
                    // remote size if the local screen is larger in both directions, and otherwise
                    // fills the maximum window bounds; a 1920x1080 screen packs for 1280x1024, a
                    // 1280x1024 screen does not.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            Dimension windowSize = Toolkit.getDefaultToolkit().getScreenSize();
                            int screenWidth = windowSize.width;
                            int screenHeight = windowSize.height;
                            if (screenWidth > resWidth && screenHeight > resHeight) {
                                parent.setResizable(true);
                                parent.pack();
                                parent.setResizable(! kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
                            } else {
                                GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
                                parent.setBounds(environment.getMaximumWindowBounds());
                            }
                        }
                    });
                }
            });
            ok = true;
        }
        return ok;
    }

    /**
     * Presses Control, Alt and Delete, then releases Delete, Control and Alt, all through
     * keyboardActionWithHold so pressedKeys tracks them in between; the reserved values are zero.
     */
    public void sendCtrlAltDel() {
        int delay = 0;
        int press = 0;
        int reserved[] = new int[3];
        int down = 1;
        keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.isExtendedKey(KeyEvent.VK_CONTROL) ? 1 : 0, down, reserved[0], reserved[1], reserved[2]);

        keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0, down, reserved[0], reserved[1], reserved[2]);

        keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.isExtendedKey(KeyEvent.VK_DELETE) ? 1 : 0, down, reserved[0], reserved[1], reserved[2]);

        {
            press = 0;
            keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.isExtendedKey(KeyEvent.VK_DELETE) ? 1 : 0, press, reserved[0], reserved[1], reserved[2]);

            keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.isExtendedKey(KeyEvent.VK_CONTROL) ? 1 : 0, press, reserved[0], reserved[1], reserved[2]);

            keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0, press, reserved[0], reserved[1], reserved[2]);
        }
    }

    /**
     * In windowed mode packs the window to the image. In full screen it leaves full screen when
     * the remote image is narrower or shorter than the local screen.
     */
    public void adjustSize() {
        Dimension windowSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        int screenWidth = windowSize.width;
        int screenHeight = windowSize.height;
        if (isAdjustSize()) {
            parent.setResizable(true);
            parent.pack();
            parent.setResizable(! kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
        } else {
            if (resWidth < screenWidth || resHeight < screenHeight) {

                GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
                GraphicsDevice gs = environment.getDefaultScreenDevice();

                if (null != gs.getFullScreenWindow()) {

                    gs.setFullScreenWindow(null);
                    parent.dispose();

                    adjustSize = true;
                    parent.setUndecorated(false);
                    parent.setVisible(true);
                    parent.repaint();

                }
            }
        }
    }

    /**
     * Applies a new remote size. It rewraps the frame arrays at that size, points an active
     * recorder at the new merge image, resizes or re-enters full screen, refreshes, and marks the
     * images ready.
     */
    public void changeResolution(int width, int height) {
        // While the worker thread is alive, this waits on its monitor for the notifyAll the worker
        // sends once the platform version is known; the branch below depends on that version.
        if (workerThread.isAlive()) {
            try {
                synchronized (workerThread) {
                    workerThread.wait();
                }
            } catch (InterruptedException e) {
            }
        }

        // Any size below 1 means no signal: both frames are blanked and a 640x480 layout is kept,
        // and the decode loop discards dirty rectangles while noSignal holds.
        if (width < 1 || height < 1) {
            Arrays.fill(rawData, 0);
            Arrays.fill(mergeRawData, 0);
            noSignal = true;
            width = 640;
            height = 480;
        } else {
            noSignal = false;
        }

        // Final copies for the anonymous resize task, which runs later on the event thread.
        final int W = width;
        final int H = height;

        resolution.setSize(width, height);
        resWidth = width;
        resHeight = height;

        // Create the DataBuffer of Raw-Data.
        if (this.infoRepository.getPlatformInfo().getPlatformVer() == PlatformInfo.WPCM450) {
            // On this platform version frames larger than 1280x1024 are held in a fixed 1280-wide
            // buffer. For 1600x1200 the image keeps 1280 * 1024 pixels with a row stride of 1280,
            // and the decode loop caps its stride the same way.
            if (this.resWidth > 1280 || this.resHeight > 1024)
            {
                // Resolutions above 1280x1024 use a fixed 1280x1024 buffer.
                dbInt = new DataBufferInt(rawData, 1280 * 1024);
                writeableRaster = Raster.createPackedRaster(dbInt, 1280, 1024, 1280, BAND_MASK, null);
                bi = new BufferedImage(directCM, writeableRaster, false, null);

                mergeDbInt = new DataBufferInt(mergeRawData, 1280 * 1024);
                mergeWriteableRaster = Raster.createPackedRaster(mergeDbInt, 1280, 1024, 1280, BAND_MASK, null);
                mergeBI = new BufferedImage(mergeDirectCM, mergeWriteableRaster, false, null);
            }
            else
            {
                dbInt = new DataBufferInt(rawData, resWidth * resHeight);
                writeableRaster = Raster.createPackedRaster(dbInt, resWidth, resHeight, resWidth, BAND_MASK, null);
                bi = new BufferedImage(directCM, writeableRaster, false, null);

                mergeDbInt = new DataBufferInt(mergeRawData, resWidth * resHeight);
                mergeWriteableRaster = Raster.createPackedRaster(mergeDbInt, resWidth, resHeight, resWidth, BAND_MASK, null);
                mergeBI = new BufferedImage(mergeDirectCM, mergeWriteableRaster, false, null);
            }
        }
        else
        {
            // Other platforms wrap exactly resWidth * resHeight entries, for example 1024 * 768 =
            // 786,432.
            dbInt = new DataBufferInt(rawData, resWidth * resHeight);
            writeableRaster = Raster.createPackedRaster(dbInt, resWidth, resHeight, resWidth, BAND_MASK, null);
            bi = new BufferedImage(directCM, writeableRaster, false, null);

            mergeDbInt = new DataBufferInt(mergeRawData, resWidth * resHeight);
            mergeWriteableRaster = null;
            mergeWriteableRaster = Raster.createPackedRaster(mergeDbInt, resWidth, resHeight, resWidth, BAND_MASK, null);
            mergeBI = new BufferedImage(mergeDirectCM, mergeWriteableRaster, false, null);
        }

        // Graphics for the new merge image; drawing through an older gm would reach the replaced
        // image.
        gm = mergeBI.getGraphics();
        // An active recording switches to the new merge image so it keeps following the frame.
        if (kvmInfoRepository.getOptinoInfo().isRecording()) {
            vr.setDataSource(mergeBI);
        }

        // Adjust the size of the main frame.
        if (isAdjustSize()) {
            // adjustSize true means windowed mode; with auto-resize the window is refitted to the
            // new size, otherwise the panel is cleared and repainted.
            if (kvmInfoRepository.getOptinoInfo().isAutoResizeWindow()) {
                Runnable adjustSizeTask = new Runnable() {
                    public void run() {
                        Dimension windowSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
                        int screenWidth = windowSize.width;
                        int screenHeight = windowSize.height;

                        // Update the preferred size of the main panel.
                        resolution.setSize(W, H);
                        self.resWidth = W;
                        self.resHeight = H;
                        resolution.setSize(W, H);

                        // Packs only when the local screen exceeds the new size in both directions
                        // and the window is active. An inactive window sets resolChange instead,
                        // and a screen that is too small gets the maximum window bounds.
                        if (screenWidth > W && screenHeight > H) {
                            if (parent.isActive()) {
                                parent.setResizable(true);
                                parent.pack();
                                parent.setResizable(! kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
                                resolChange = false;
                            } else {
                                resolChange = true;
                            }
                        } else {
                            GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
                            parent.setBounds(environment.getMaximumWindowBounds());
                        }
                    }
                };

                // Shrink the main frame first, then fit it to the new resolution.
                parent.setSize(320, 240);
                SwingUtilities.invokeLater(adjustSizeTask);
            } else {
                // Without auto-resize the panel is cleared and repainted at its current window
                // size.
                this.clearPanel();
                repaint();
            }
        } else {
            // In full screen with a matching mode, the first call leaves full screen and returns
            // true, and the second enters again at the new size. If no mode matches, the first
            // call leaves and returns false, so the window stays windowed.
            if (enableFullScreen()) {
                enableFullScreen();
            }
        }
        // After the rebuild come the native refresh, toolbar placement, size label and syncMouse.
        // resStable goes true last, so painting and decoding use the new images only once they
        // exist.
        refresh();
        resetToolbarLocation();
        if (toolbar != null) {
            toolbar.tipLabel.setText(resWidth + " X " + resHeight);
        }
        syncMouse();
        resStable = true;
    }

    /**
     * Handles a privilege control message. Controls 4 and 7 return early; the others expect param
     * to hold "id user ip" text as described below.
     */
    public void privilegeCtrl(int connectionIndex, int control, byte[] param) {
        int j = 0;
        String userName = "none";
        String ipAddress = "none";

        if (control == 4) {
            errorHandler(-3);
            return;
        } else if (control == 7) {// get keyboard led status
            // Compares three LED bits of the local state with bits in param[3] and toggles each
            // pair that differs with a fixed HID code. Local bit 2 pairs with param bit 1, bit 1
            // with bit 0, and bit 0 with bit 2; for kstate 0x4 and param[3] 0x0 the first pair
            // differs (1 against 0), so the first toggle is sent.
            int kstate = getLEDstatus();
            if ((kstate & 0x4) >> 2 != (param[3] & 0x2) >> 1) {
                changeLEDstatus(0, 57, 0, 0, 0, 0, 0); // hid key not
                                                       // virtual
                                                       // key
            }
            // The last two toggles are skipped on Mac OS, where QueryOS returns 2.
            if (QueryOS() != 2) {
                if (((kstate & 0x2) >> 1) != (param[3] & 0x1)) {
                    changeLEDstatus(0, 83, 0, 0, 0, 0, 0);
                }
                if ((kstate & 0x01) != (param[3] & 0x4) >> 2) {
                    changeLEDstatus(0, 71, 0, 0, 0, 0, 0);
                }
            }
            // Reads the state again after the toggles.
            keyboardled = getLEDstatus();
            return;
        }

        int idLength, userNameLength;
        char recv[] = new char[256];

        // For every other control, param must hold at least 256 bytes laid out as "id user ip"
        // ending in a NUL byte; the scans below run even for controls that ignore the result.
        for (int i = 0; i < 256; i++) {
            recv[i] = (char) param[i];
        }

        // The scans stop at the first space, the next space and the first NUL. A param without
        // them runs past its end and throws ArrayIndexOutOfBoundsException.
        for (j = 0; param[j] != ' '; j++) {
        }// ID
        idLength = j++;

        for (; param[j] != ' '; j++) {
        }// User
        // For "5 bob 1.2.3.4\0": idLength = 1, second space at 5, userNameLength = 3; NUL at 13
        // gives ipLength = 7, i.e. "1.2.3.4".
        userNameLength = j - 1 - idLength;

        for (j++; param[j] != '\0'; j++) {
        }// IP
        int ipLength = j - 2 - idLength - userNameLength;

        int id = -1;

        // Controls 3, 8, 9 and 10 close the session and do not use the parsed fields, so the ID is
        // not parsed for them.
        if (control == 3 || control == 8 || control == 9 || control == 10) {
            // do nothing
        } else {
            // The ID field must be a decimal integer, or parseInt throws.
            id = Integer.parseInt(String.valueOf(recv, 0, idLength));
            userName = String.valueOf(recv, idLength + 1, userNameLength);
            ipAddress = String.valueOf(recv, idLength + userNameLength + 2, ipLength);
        }

        // A login adds a row of id, name and address to the user list; control 2 removes the row
        // for that id.
        if (control == 1) {// remote user login
            Vector<Object> newRow = new Vector<Object>(Arrays.asList(id, userName, ipAddress));
            userListDialog.addNewRow(newRow);
        } else if (control == 2) {// user exit
            userListDialog.removeRow(id);
        } else if (control == 3) {// close video from Web UI
            // Controls 3 and 8 to 10 send param back with mode 0 and then end the session through
            // errorHandler with -6, -7, -8 and -9 respectively.
            wStatus = WebStatus.LOGOUT;
            sendPrivilegeCtrl(sessionID, 0, param);
            errorHandler(-6);
        } else if (control == 8) {
            sendPrivilegeCtrl(sessionID, 0, param);
            errorHandler(-7);
        } else if (control == 9) {
            sendPrivilegeCtrl(sessionID, 0, param);
            errorHandler(-8);
        } else if (control == 10) {
            sendPrivilegeCtrl(sessionID, 0, param);
            errorHandler(-9);
        }
    }

    /**
     * Stores the session id and reads four flags: byte 0 video, byte 1 keyboard and mouse, byte 2
     * user kicking and byte 3 virtual storage, where zero means off. data needs at least four
     * bytes.
     */
    public void setViewerConfig(int connectionIndex, byte[] data) {
        sessionID = connectionIndex;
        if (data[0] == 0) { // videoEnabled
            videoEnabled = false;
            String title = "Error";
            String errormsg = "This user account is not allowed to view IKVM video. Please check your user privilege.";
            int type = JOptionPane.ERROR_MESSAGE;
            JOptionPane.showMessageDialog(null, errormsg, title, type);
            // Without video permission the process exits with status 1 after the message.
            System.exit(1);
        } else {
            videoEnabled = true;
        }
        if (data[1] == 0) { // KeyMouse Enable
            keyboardMouseEnabled = false;
        } else {
            keyboardMouseEnabled = true;
        }

        if (data[2] == 0) {
            userListDialog.kickUserDisable();
        }

        if (data[3] == 0) {
            vstorageEnabled = false;
        } else {
            vstorageEnabled = true;
        }

    }

	@Override
	public Dimension getPreferredSize() {
		// The remote resolution times the image scale, with full screen forcing 100%; 1024x768 at
		// 75% gives 768x576.
		double scale = kvmInfoRepository.getOptinoInfo().getImageScale();
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		if (gd.getFullScreenWindow() != null)
			scale = 100;
		double scaleFactor = scale / 100;
		Dimension d = (Dimension) resolution.clone();
		d.setSize(d.getWidth() * scaleFactor, d.getHeight() * scaleFactor);

		return d;
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Paints only when redraw is set: the frame at the current scale, centred, then the
		// cursor. When resStable is set it also copies both into the merge image, and each call
		// counts towards the FPS in the title.
		boolean shouldRedraw;
		synchronized (lock) {
			shouldRedraw = redraw;
		}

		if (shouldRedraw) {
			// A 1000x800 panel showing an 800x600 image gives offsets of 100 and 100; a panel
			// smaller than the image gives 0.
			Dimension vSize = getSize();
			Dimension d = getPreferredSize();
			double scale = kvmInfoRepository.getOptinoInfo().getImageScale();
			GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			if (gd.getFullScreenWindow() != null)
				scale = 100;

			double scaleFactor = scale / 100;
			/*
			 * If video size is smaller than RemoteVideo size, put it at the center of
			 * RemoteVideo.
			 */
			int offsetX = (int) (vSize.getWidth() - d.getWidth());
			int offsetY = (int) (vSize.getHeight() - d.getHeight());
			offsetX = (offsetX < 0) ? 0 : offsetX / 2;
			offsetY = (offsetY < 0) ? 0 : offsetY / 2;

			long start = System.currentTimeMillis();

			// The intersection of the scaled image rectangle with the clip lets the 100% path copy
			// only the damaged part on a partial repaint.
			Rectangle ClipRect = g.getClipBounds();
			Rectangle intersection = new Rectangle(offsetX, offsetY, (int) (bi.getWidth() * scaleFactor),
					(int) (bi.getHeight() * scaleFactor)).intersection(ClipRect);

			// Clears the background before the image is drawn.
			super.paintComponent(g);
			if (scale == 100) {
				// The source rectangle is the destination shifted back by the offsets: with offset
				// 100, a clip starting at x = 150 copies image columns from 50 on.
				g.drawImage(bi, intersection.x, intersection.y, intersection.x + intersection.width,
						intersection.y + intersection.height, intersection.x - offsetX,
						intersection.y - offsetY, intersection.x - offsetX + intersection.width,
						intersection.y - offsetY + intersection.height, null);

				// Copies the full frame into the merge image at its origin.
				if (resStable)
					gm.drawImage(bi, 0, 0, this);

				// The cursor image is drawn only when cursorPosition[0] is 1, and never during
				// replay. Its coordinates come from cursorPositionClone, not cursorPosition. The
				// off-screen copy holds the image at its origin, so the cursor goes there unshifted.
				if (cursorPosition[0] == 1 && !replayRecord) {
					g.drawImage(cursorBI, cursorPositionClone[1] + offsetX,
							cursorPositionClone[2] + offsetY, null);

					if (resStable)
						gm.drawImage(cursorBI, cursorPositionClone[1], cursorPositionClone[2], null);

					isDrawCursor = false;
				}
			} else {
				// Draws the whole image stretched to resWidth * scale by resHeight * scale, so
				// 1280x1024 at 50% becomes 640x512; the merge image gets the same stretched copy.
				int w = (int) (resWidth * scaleFactor);
				int h = (int) (resHeight * scaleFactor);
				g.drawImage(bi, offsetX, offsetY, w, h, null);

				if (resStable)
					gm.drawImage(bi, 0, 0, w, h, null);

				// The cursor keeps its size, at its position scaled as the image is.
				if (cursorPosition[0] == 1 && !replayRecord) {
					g.drawImage(cursorBI, (int) (cursorPositionClone[1] * scaleFactor) + offsetX,
							(int) (cursorPositionClone[2] * scaleFactor) + offsetY, null);

					if (resStable)
						gm.drawImage(cursorBI, (int) (cursorPositionClone[1] * scaleFactor),
								(int) (cursorPositionClone[2] * scaleFactor), null);

					isDrawCursor = false;
				}
			}

			// refreshRate counts paints since the last ResetTask run and refreshTime sums their
			// cost; the title shows the smaller of this count and the native FPS.
			refreshRate++;
			refreshTime += (System.currentTimeMillis() - start);
		}
	}

	/**
	 * True when the event matches a configured hot key, unless an Alt hold from a macro item is
	 * active and the event itself lacks the Alt modifier.
	 */
	public boolean isHotKey(KeyEvent e) {
		boolean isHotKey = false;
		int pos;
		for (pos = 0; pos < hotkeys.length; pos++) {
			if (hotkeys[pos].equals(e)) {
				isHotKey = true;
				break;
			}
		}

		if (isHotKey) {
			if ((macroHoldRightAlt || macroHoldLeftAlt) && (e.getModifiers() & KeyEvent.ALT_MASK) == 0) {
				isHotKey = false;
			}
		}

		return isHotKey;
	}

	/**
	 * Runs the action of the first matching hot key and returns whether one matched. When none
	 * matches, pos ends at 7 and the default case does nothing.
	 */
	public boolean doHotKey(KeyEvent e) {
		boolean isHotKey = false;
		int pos;
		for (pos = 0; pos < hotkeys.length; pos++) {
			if (hotkeys[pos].equals(e)) {
				isHotKey = true;
				break;
			}
		}

		int option;
		switch (pos) {
		case 0: {
			// Hot key 0 resynchronises the pointer and resends the last position and buttons.
			syncMouse();
			mouseAction(lastX, lastY, mouseState, 0);
		}
			break;
		case 1: {
			option = JOptionPane.showConfirmDialog(parent, optionDialog.getCurrentUIString()[0] + "?",
					optionDialog.getCurrentUIString()[3] + "?", JOptionPane.YES_NO_OPTION);
			switch (option) {
			case JOptionPane.YES_OPTION:
				closeRemoteVideo();
				break;
			case JOptionPane.NO_OPTION:
				break;
			}

		}
			break;
		case 2: {
			// Toggles full screen at most once per 1000 ms, ignoring a second press within that
			// time.
			if ((System.currentTimeMillis() - prevFullScreen) >= 1000) {
				enableFullScreen();
				prevFullScreen = System.currentTimeMillis();
			}
		}
			break;
		case 3: {
			refresh();
		}
			break;
		case 4: {
			sendCtrlAltDel();
		}
			break;
		case 5: {
			showCurcor();
		}
			break;
		case 6: {
			showToolbar();
			// After showing or hiding the toolbar or menubar, the window is packed while resizing
			// is briefly allowed, then its resizability goes back to the auto-resize setting.
			parent.setResizable(true);
			parent.pack();
			parent.setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
		}
			break;
		default:
			break;
		}

		return isHotKey;
	}

	public boolean isAdjustSize() {
		return adjustSize;
	}

	/**
	 * Sends a key action and keeps pressedKeys in step: state 1 adds the PSHID, state 0 removes
	 * one occurrence, and other states such as 2 leave the list unchanged.
	 */
	public void keyboardActionWithHold(int USBHID, int PSHID, int extendKeyflag, int state, int part0, int part1,
			int part2) {
		switch (state) {
		case 1:
			pressedKeys.add(PSHID);
			break;
		case 0:
			// The cast selects remove(Object), which removes the value; without it remove(int)
			// would treat the code as an index.
			pressedKeys.remove((Integer) PSHID);
			break;
		}

		keyboardAction(USBHID, PSHID, extendKeyflag, state, part0, part1, part2);
	}

	// 0: Windows, 1: other, 2: Mac OS X
	public static char QueryOS() {
		// The lower-cased os.name is tested for "win" before "mac", and anything else counts as 1.
		String OS = (System.getProperty("os.name")).toLowerCase();
		if (OS.indexOf("win") >= 0)
			return 0;
		else if (OS.indexOf("mac") >= 0)
			return 2;
		else
			return 1;
	}

	@Override
	protected void processKeyEvent(KeyEvent e) {
		// Releases of Alt or Windows keys held by a macro item are swallowed here so the remote
		// key stays down; the key location decides between left and right.
		if ((macroHoldRightAlt && (e.getKeyCode() == KeyEvent.VK_ALT) && (e.getKeyLocation() != KeyEvent.KEY_LOCATION_LEFT)
				&& (e.getID() == KeyEvent.KEY_RELEASED))
				|| (macroHoldLeftAlt && (e.getKeyCode() == KeyEvent.VK_ALT) && (e.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT)
						&& (e.getID() == KeyEvent.KEY_RELEASED))
				|| (holdRightWin && (e.getKeyCode() == KeyEvent.VK_WINDOWS) && (e.getKeyLocation() != KeyEvent.KEY_LOCATION_LEFT)
						&& (e.getID() == KeyEvent.KEY_RELEASED))
				|| (holdLeftWin && (e.getKeyCode() == KeyEvent.VK_WINDOWS) && (e.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT)
						&& (e.getID() == KeyEvent.KEY_RELEASED))) {
			return;
		}

		if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.GERMANY)) {
			/*
			 * For Ctrl, wait up to a second for a queued event of the same type and use it
			 * instead if it has the same timestamp.
			 */
			if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
				EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
				AWTEvent lookEvent = null;
				long current = System.currentTimeMillis();
				// The peek loop spins without sleeping for up to one second. If it finds a queued
				// event with the same timestamp, that event replaces the current one, which is
				// dropped.
				while (lookEvent == null) {
					lookEvent = queue.peekEvent(e.getID());
					if ((System.currentTimeMillis() - current) > 1000) {
						break;
					}
				}

				if (lookEvent instanceof KeyEvent) {
					KeyEvent keyEvent = (KeyEvent) lookEvent;
					if (e.getWhen() == keyEvent.getWhen()) {
						System.out.println("Drop: " + e);
						e = keyEvent;
					}
				}
			}
		}

		// Both codes come from the same KeyMap lookup. The layout tables below may replace them,
		// and a -1 left afterwards means the typed character decides.
		int USBHID = KeyMap.VKtoHID(e.getKeyCode(), e.getKeyLocation());
		int PSHID = KeyMap.VKtoHID(e.getKeyCode(), e.getKeyLocation());
		int extendKeyflag = KeyMap.isExtendedKey(e.getKeyCode()) ? 1 : 0;
		int oneOrZero = 0;

		// Hot key detection uses the original event, before any layout override.
		boolean isHotKey = isHotKey(e);

		// Per-layout overrides replace the codes of specific keys, chosen by key code or, for
		// VK_UNDEFINED, by the typed character. Both codes always receive the same value.
		if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.JAPAN)) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_OPEN_BRACKET:
				USBHID = 0x30;
				PSHID = 0x30;
				break;
			case KeyEvent.VK_CLOSE_BRACKET:
				USBHID = 0x32;
				PSHID = 0x32;
				break;
			case KeyEvent.VK_BACK_SLASH:
				// On the Japanese layout the backslash key is told apart by its character: the two
				// listed characters take one code, any other character the other.
				if ((e.getKeyChar() == '\uff9b') || (e.getKeyChar() == '_')) {
					USBHID = 0x87;
					PSHID = 0x87;
				} else {
					USBHID = 0x89;
					PSHID = 0x89;
				}
				break;
			}
		} else if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.GERMANY)) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_MINUS:
				USBHID = 0x38;
				PSHID = 0x38;
				break;
			case KeyEvent.VK_DECIMAL:
				USBHID = 0x37;
				PSHID = 0x37;
				break;
			case KeyEvent.VK_Z:
				USBHID = 0x1C;
				PSHID = 0x1C;
				break;
			case KeyEvent.VK_Y:
				USBHID = 0x1D;
				PSHID = 0x1D;
				break;
			}
		} else if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.UK)) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_BACK_SLASH:
				if (e.getKeyChar() == '\\') {
					USBHID = 0x64;
					PSHID = 0x64;
				} else {
					USBHID = 0x64;
					PSHID = 0x64;
				}
				break;
			}
		} else if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.FRENCH)) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_UNDEFINED:
				switch (e.getKeyChar()) {
				case '"':
					USBHID = 0x21;
					PSHID = 0x21;
					break;
				case '$':
					USBHID = 0x30;
					PSHID = 0x30;
					break;
				case '%':
				case '\u00f9':
					USBHID = 0x34;
					PSHID = 0x34;
					break;
				case '&':
					USBHID = 0x1E;
					PSHID = 0x1E;
					break;
				case '\'':
					USBHID = 0x20;
					PSHID = 0x20;
					break;
				case '(':
					USBHID = 0x22;
					PSHID = 0x22;
					break;
				case ')':
					USBHID = 0x2D;
					PSHID = 0x2D;
					break;
				case '-':
					USBHID = 0x23;
					PSHID = 0x23;
					break;
				case '0':
				case '\u00e0':
					USBHID = 0x27;
					PSHID = 0x27;
					break;
				case '2':
				case '\u00e9':
					USBHID = 0x1F;
					PSHID = 0x1F;
					break;
				case '7':
				case '\u00e8':
					USBHID = 0x24;
					PSHID = 0x24;
					break;
				case '9':
				case '\u00e7':
					USBHID = 0x26;
					PSHID = 0x26;
					break;
				case '=':
					USBHID = 0x2E;
					PSHID = 0x2E;
					break;
				case '^':
				case '\u00a8':
					USBHID = 0x2F;
					PSHID = 0x2F;
					break;
				case '_':
					USBHID = 0x25;
					PSHID = 0x25;
					break;
				case '~':
				case '\u00b2':
					USBHID = 0x35;
					PSHID = 0x35;
					break;
				}
				break;
			case KeyEvent.VK_COMMA:
				USBHID = 0x10;
				PSHID = 0x10;
				break;
			case KeyEvent.VK_MINUS:
				USBHID = 0x23;
				PSHID = 0x23;
				break;
			case KeyEvent.VK_SEMICOLON:
				USBHID = 0x36;
				PSHID = 0x36;
				break;
			case KeyEvent.VK_EQUALS:
				USBHID = 0x2E;
				PSHID = 0x2E;
				break;
			case KeyEvent.VK_W:
				USBHID = 0x1D;
				PSHID = 0x1D;
				break;
			case KeyEvent.VK_Z:
				USBHID = 0x1A;
				PSHID = 0x1A;
				break;
			case KeyEvent.VK_Q:
				USBHID = 0x04;
				PSHID = 0x04;
				break;
			case KeyEvent.VK_M:
				USBHID = 0x33;
				PSHID = 0x33;
				break;
			case KeyEvent.VK_A:
				USBHID = 0x14;
				PSHID = 0x14;
				break;
			case KeyEvent.VK_DEAD_CIRCUMFLEX:
			case KeyEvent.VK_DEAD_DIAERESIS:
				USBHID = 0x2F;
				PSHID = 0x2F;
				break;
			case KeyEvent.VK_AMPERSAND:
				USBHID = 0x1E;
				PSHID = 0x1E;
				break;
			case KeyEvent.VK_ASTERISK:
				USBHID = 0x31;
				PSHID = 0x31;
				break;
			case KeyEvent.VK_QUOTEDBL:
				USBHID = 0x20;
				PSHID = 0x20;
				break;
			case KeyEvent.VK_QUOTE:
				USBHID = 0x21;
				PSHID = 0x21;
				break;
			case KeyEvent.VK_COLON:
				USBHID = 0x37;
				PSHID = 0x37;
				break;
			case KeyEvent.VK_DOLLAR:
				USBHID = 0x30;
				PSHID = 0x30;
				break;
			case KeyEvent.VK_EXCLAMATION_MARK:
				USBHID = 0x38;
				PSHID = 0x38;
				break;
			case KeyEvent.VK_LEFT_PARENTHESIS:
				USBHID = 0x22;
				PSHID = 0x22;
				break;
			case KeyEvent.VK_RIGHT_PARENTHESIS:
				USBHID = 0x2D;
				PSHID = 0x2D;
				break;
			case KeyEvent.VK_UNDERSCORE:
				USBHID = 0x25;
				PSHID = 0x25;
				break;
			}
		} else if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.SIMPLIFIED_CHINESE)) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_UNDEFINED:
				switch (e.getKeyChar()) {
				case '\\':
				case '\u00aa':
				case '\u00ba':
					USBHID = 0x35;
					PSHID = 0x35;
					break;
				case '}':
				case '\u00c7':
				case '\u00e7':
					USBHID = 0x32;
					PSHID = 0x32;
					break;
				case '\u00a8':
					USBHID = 0x34;
					PSHID = 0x34;
					break;
				case '\u00d1':
				case '\u00f1':
					USBHID = 0x33;
					PSHID = 0x33;
					break;
				}
				break;
			case KeyEvent.VK_MINUS:
				USBHID = 0x38;
				PSHID = 0x38;
				break;
			case KeyEvent.VK_DEAD_GRAVE:
				USBHID = 0x2F;
				PSHID = 0x2F;
				break;
			case KeyEvent.VK_DEAD_ACUTE:
				USBHID = 0x34;
				PSHID = 0x34;
				break;
			case KeyEvent.VK_DEAD_CIRCUMFLEX:
				USBHID = 0x2F;
				PSHID = 0x2F;
				break;
			case KeyEvent.VK_DEAD_TILDE:
				USBHID = 0x21;
				PSHID = 0x21;
				break;
			case KeyEvent.VK_DEAD_DIAERESIS:
				USBHID = 0x34;
				PSHID = 0x34;
				break;
			case KeyEvent.VK_QUOTE:
				USBHID = 0x2D;
				PSHID = 0x2D;
				break;
			case KeyEvent.VK_INVERTED_EXCLAMATION_MARK:
				USBHID = 0x2E;
				PSHID = 0x2E;
				break;
			}
		}

		// When neither the map nor an override gave a code, KeyMap.ChartoHID derives it from the
		// typed character.
		if (USBHID == -1) {
			USBHID = KeyMap.ChartoHID(e.getKeyChar());
		}

		if (PSHID == -1) {
			PSHID = KeyMap.ChartoHID(e.getKeyChar());
		}

		// Only presses (state 1) and releases (state 0) are handled; KEY_TYPED and any other ID
		// return without consuming the event.
		int state = 0;
		switch (e.getID()) {
		case KeyEvent.KEY_PRESSED:
			state = 1;
			break;
		case KeyEvent.KEY_RELEASED:
			state = 0;
			break;
		default:
			oneOrZero = -1;
			return;
		}

		// A hot key runs its action on release and is not sent to the remote side on either press
		// or release.
		if (isHotKey) {
			if (state == 0) {
				doHotKey(e);
			}
		} else {
			// Keys are forwarded only while OptionInfo's keyboard toggle is on, and not at all
			// during playback.
			if (kvmInfoRepository.getOptinoInfo().isToogleKeyboard()) {
				if (kvmInfoRepository.getOptinoInfo().isPlayback())
					return;
				// Print Screen gets an extra press sent ahead of the normal handling, for its
				// press and for its release event alike.
				if (e.getKeyCode() == KeyEvent.VK_PRINTSCREEN) {
					keyboardActionWithHold(USBHID, PSHID, extendKeyflag, 1, 0, 0, 0);
				}

				// STABLE mode holds back a new key's press until its repeat timer fires or another
				// key event forces it out, and a quick tap becomes one press-and-release (state
				// 2). Tapping A within the timeout cancels the timer on release and sends one
				// state-2 action; holding it longer lets the timer send the press, and the release
				// then sends state 0.
				if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE) {
					if (state == 1) {
						// Repeated press events of the key already pending are ignored here.
						if (USBHID != pressedKey.virtualKey) {
							rKeyTask.cancel();
							rKeyTask = new repeatKeyTask();

							if (pressedKey.virtualKey != -1) {
								if (!pressedKey.isFired) {
									// A previous key whose press is still pending gets its press
									// sent now, unless the new code is 230.
									if (USBHID != 230) {
										keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey,
												pressedKey.extendedKey, state, 0, 0, 0);
									}
								}
							}
							pressedKey.virtualKey = USBHID;
							pressedKey.scanKey = PSHID;
							pressedKey.extendedKey = extendKeyflag;
							pressedKey.isFired = false;

							taskKey.virtualKey = USBHID;
							taskKey.scanKey = PSHID;
							taskKey.extendedKey = extendKeyflag;

							// When the modifiers are exactly Alt, Space is sent at once as
							// press-and-release, both Alt keys are released, and nothing stays
							// pending.
							if (e.getKeyCode() == KeyEvent.VK_SPACE && e.getModifiers() == KeyEvent.ALT_MASK) {
								keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey,
										2, 0, 0, 0);
								pressedKey.virtualKey = -1;
								pressedKey.scanKey = -1;
								pressedKey.extendedKey = -1;
								pressedKey.isFired = false;
								/* Release Alt key */
								int vrAltKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
								int pcAltKey = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT);
								int extIndex = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;
								keyboardActionWithHold(vrAltKey, pcAltKey, extIndex, 0, 0, 0, 0);
								keyboardActionWithHold(vrAltKey, KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT),
										extIndex, 0, 0, 0, 0);
							} else {
								if ((USBHID == 57 || USBHID == 71 || USBHID == 83) && QueryOS() > 1) {
									/* On Mac OS, send lock keys as one press-and-release. */
									oneOrZero = 0;
									pressedKey.virtualKey = USBHID;
									pressedKey.scanKey = USBHID;
									keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey,
											pressedKey.extendedKey, 2, 0, 0, 0);
									pressedKey.virtualKey = -1;
									pressedKey.scanKey = -1;
									pressedKey.extendedKey = -1;
									pressedKey.isFired = false;
								} else {
									// Otherwise the press waits for the repeat timeout from the
									// options before repeatKeyTask sends it.
									keyScheduler.schedule(rKeyTask, kvmInfoRepository.getOptinoInfo().getRepeatKeyTimeout());
								}
							}
						}
					} else if (state == 0) {
						// Releasing the pending key sends a plain release if its press already
						// went out; otherwise it cancels the timer and sends one
						// press-and-release.
						if (USBHID == pressedKey.virtualKey) {
							if (pressedKey.isFired) {
								keyboardActionWithHold(USBHID, PSHID, extendKeyflag, state, 0, 0, 0);
							} else {
								rKeyTask.cancel();
								keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey, 2,
										0, 0, 0);
							}
							pressedKey.virtualKey = -1;
							pressedKey.scanKey = -1;
							pressedKey.extendedKey = -1;
							pressedKey.isFired = false;
						} else {
							/* Send previous key pressed command */
							rKeyTask.cancel();
							rKeyTask = new repeatKeyTask();
							// A release of another key first flushes the pending press, then sends
							// this release, or a press-and-release for lock keys on Mac OS.
							if (pressedKey.virtualKey != -1 && !pressedKey.isFired) {
								keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey,
										1, 0, 0, 0);
								pressedKey.isFired = true;
							}

							if ((USBHID == 57 || USBHID == 71 || USBHID == 83) && QueryOS() > 1) {
								/* On Mac OS, send lock keys as one press-and-release. */
								oneOrZero = 0;
								pressedKey.virtualKey = USBHID;
								pressedKey.scanKey = USBHID;
								keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey,
										pressedKey.extendedKey, 2, 0, 0, 0);
								pressedKey.virtualKey = -1;
								pressedKey.isFired = false;
							} else {
								keyboardActionWithHold(USBHID, PSHID, extendKeyflag, state, 0, 0, 0);
							}
						}
					}
				} else if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL) {
					// NORMAL mode sends events as they come, except a press with the same code as
					// the last sent press. Holding A produces press, press, press locally, but
					// only the first press is sent until the release of A clears the filter.
					if (!(PSHID == keySendingFilter && state == 1)) {
						keyboardActionWithHold(USBHID, PSHID, extendKeyflag, state, 0, 0, 0);
						if (state == 0) {
							if (PSHID == keySendingFilter)
								keySendingFilter = -1;
						} else {
							keySendingFilter = PSHID;
						}
					}

					// Alt + Space: release Space and both Alt keys
					if (e.getKeyCode() == KeyEvent.VK_SPACE && e.getModifiers() == KeyEvent.ALT_MASK) {
						keyboardActionWithHold(USBHID, PSHID, extendKeyflag, 0, 0, 0, 0);
						// Release Alt key
						int vrAltKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
						int pcAltKey = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT);
						int extIndex = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;
						keyboardActionWithHold(vrAltKey, pcAltKey, extIndex, 0, 0, 0, 0);
						keyboardActionWithHold(vrAltKey, KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT),
								extIndex, 0, 0, 0, 0);
					}
				}
			}
		}
		// Consumed so Swing does no further processing of the key.
		e.consume();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// In single mouse mode a click captures the pointer: the screen position is saved, a blank
		// cursor is set, the tool dialogs and internal frames are hidden and smm_cursor_hide
		// becomes 1. A click while already captured repeats these steps.
		MouseMode mouse_mode = this.kvmInfoRepository.getOptinoInfo().getMouseMode();

		this.kb.keyboard.releaseKeyboardPopMenu();
		if ((0 == smm_cursor_hide && mouse_mode.compareTo(MouseMode.SINGLE) == 0) || (1 == smm_cursor_hide)) {
			// save original mouse position
			Point ps = this.getLocationOnScreen();
			// Stored in screen coordinates so SetOrgMousePosition can move the pointer back with
			// the Robot.
			x_rel_org = e.getX() + ps.x;
			y_rel_org = e.getY() + ps.y;
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Image transparentImage = toolkit.createImage(new byte[1]);
			Point point = new Point(0, 0);
			String name = "MyCursor";
			Cursor cursor = toolkit.createCustomCursor(transparentImage, point, name);
			self.setCursor(cursor);
			smm_cursor_hide = 1;

			this.hotKeyDialog.setVisible(false);
			this.hotKeyInFrame.setVisible(false);
			this.userListDialog.setVisible(false);
			this.privilegeInFrame.setVisible(false);
			this.kb.setVisible(false);
			this.kbInFrame.setVisible(false);
			this.optionDialog.setVisible(false);
			this.optionInFrame.setVisible(false);

			this.vs.setVisible(false);
			this.vsInFrame.setVisible(false);
			shown = !shown;
		} else {
			// Outside single mode the capture flag is cleared.
			smm_cursor_hide = 0;
		}
	}

	public void SetOrgMousePosition(){
		// Needs smmRobot, which exists only if the constructor could create a Robot.
		smmRobot.mouseMove(x_rel_org, y_rel_org);
	}


	@Override
	public void mouseEntered(MouseEvent e) {
		// In full screen, entering the panel hides the menubar, closes its open menus and takes
		// keyboard focus.
		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gDev = gEnv.getDefaultScreenDevice();
		if(null!=gDev.getFullScreenWindow()) {
			this.parent.menuBar.setVisible(false);
			this.parent.menuExit.setPopupMenuVisible(false);
			this.parent.menuOption.setPopupMenuVisible(false);
			this.parent.menuPrivilege.setPopupMenuVisible(false);
			this.parent.menuScale.setPopupMenuVisible(false);
			this.parent.menuSetHotKey.setPopupMenuVisible(false);
			this.parent.menuVDevice.setPopupMenuVisible(false);

			this.grabFocus();
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// A captured pointer leaving the panel is moved back to half the remote resolution in from
		// the panel's top-left corner. In full screen with MENUBAR style, leaving within 20 pixels
		// of the screen top shows the menubar, and NORMAL mode resynchronises the pointer.
		MouseMode mouse_mode = this.kvmInfoRepository.getOptinoInfo().getMouseMode();
		Point ps = this.getLocationOnScreen();

		// in single mouse mode, pull the hidden cursor back to the panel centre
		if (1 == smm_cursor_hide && mouse_mode.compareTo(MouseMode.SINGLE) == 0) {
			smmRobot.mouseMove(this.resolution.width / 2 + ps.x, this.resolution.height / 2 + ps.y);
		}

		if(e.getYOnScreen() <=20 && this.kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle()==UserInterfaceStyle.MENUBAR) {
			GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gDev = gEnv.getDefaultScreenDevice();
			if(null!=gDev.getFullScreenWindow()) {
				this.parent.menuBar.setVisible(true);
			}
		}

		// sync cursor
		if (mouse_mode.compareTo(MouseMode.NORMAL) == 0) {
			this.syncMouse();
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// In captured single mode the offset from the centre is recorded and the pointer recentred
		// first; then the button mask is updated and forwarded.
		MouseMode mouse_mode = this.kvmInfoRepository.getOptinoInfo().getMouseMode();
		Point ps = this.getLocationOnScreen();

		if (1 == smm_cursor_hide && mouse_mode.compareTo(MouseMode.SINGLE) == 0) {
			delta_x = e.getX() - this.resolution.width / 2;
			delta_y = e.getY() - this.resolution.height / 2;
			smmRobot.mouseMove(this.resolution.width / 2 + ps.x, this.resolution.height / 2 + ps.y);
		}

		this.grabFocus();
		// Buttons map to bits 1, 2 and 4, so holding left and right gives mouseState 5; a release
		// clears the same bit.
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
		}
		doMouseAction(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		MouseMode mouse_mode = this.kvmInfoRepository.getOptinoInfo().getMouseMode();
		Point ps = this.getLocationOnScreen();

		if (1 == smm_cursor_hide && mouse_mode.compareTo(MouseMode.SINGLE) == 0) {
			delta_x = e.getX() - this.resolution.width / 2;
			delta_y = e.getY() - this.resolution.height / 2;
			smmRobot.mouseMove(this.resolution.width / 2 + ps.x, this.resolution.height / 2 + ps.y);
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
		}
		doMouseAction(e);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// In captured single mode each event is measured from the centre and the pointer is put
		// back there; an event at the centre has zero offset and is not sent.
		boolean send_event_flag = false;
		MouseMode mouse_mode = this.kvmInfoRepository.getOptinoInfo().getMouseMode();
		Point ps = this.getLocationOnScreen();
		if (1 == smm_cursor_hide && mouse_mode.compareTo(MouseMode.SINGLE) == 0) {
			send_event_flag = true;
			delta_x = e.getX() - this.resolution.width / 2;
			delta_y = e.getY() - this.resolution.height / 2;
			smmRobot.mouseMove(this.resolution.width / 2 + ps.x, this.resolution.height / 2 + ps.y);
		}
		// Outside a capture the event is always forwarded; during one it is forwarded only when it
		// moved away from the centre.
		if(send_event_flag == false || delta_x!= 0 ||delta_y!=0) {
			doMouseAction(e);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Uses the same recentring scheme as mouseDragged. For a 1024x768 remote size the centre
		// is 512,384 from the panel origin, so a move to x = 520 sends delta_x 8.
		boolean send_event_flag = false;
		MouseMode mouse_mode = this.kvmInfoRepository.getOptinoInfo().getMouseMode();
		if (1 == smm_cursor_hide && mouse_mode.compareTo(MouseMode.SINGLE) == 0) {
			send_event_flag = true;
			Point ps = this.getLocationOnScreen();
			delta_x = e.getX() - this.resolution.width / 2;
			delta_y = e.getY() - this.resolution.height / 2;
			smmRobot.mouseMove(this.resolution.width / 2 + ps.x, this.resolution.height / 2 + ps.y);
		}

		// With MENUBAR style, pointing within 4 pixels of the screen top shows the menubar.
		if(e.getYOnScreen() <=4 && this.kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle()==UserInterfaceStyle.MENUBAR) {
			this.parent.menuBar.setVisible(true);
		}

		if(send_event_flag == false || delta_x!= 0 ||delta_y!=0) {
			doMouseAction(e);
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Sends the wheel rotation with the last known position and button state.
		mouseAction(lastX, lastY, mouseState, e.getWheelRotation());
		e.consume();
	}

	/**
	 * Converts a panel event to remote coordinates and sends it, but only while OptionInfo's mouse
	 * toggle is on, no playback runs, and the point lies inside the image.
	 */
	private void doMouseAction(MouseEvent e) {
		MouseMode mouse_mode = this.kvmInfoRepository.getOptinoInfo().getMouseMode();
		if (this.kvmInfoRepository.getOptinoInfo().isToogleMouse() == true) {
			if (this.kvmInfoRepository.getOptinoInfo().isPlayback() == true) {
				return;
			}

			Dimension size = this.getSize();
			Dimension preferredSize = this.getPreferredSize();
			double scale = this.kvmInfoRepository.getOptinoInfo().getImageScale()/100.0;
			// Centring offset as in paintComponent: a panel 200 pixels wider than the image puts
			// the image 100 pixels in.
			int ww = (int) (size.getWidth() - preferredSize.getWidth());
			int wh = (int) (size.getHeight() - preferredSize.getHeight());
			int deltaw = (ww < 0) ? 0 : ww / 2;
			int deltah = (wh < 0) ? 0 : wh / 2;
			lastX = e.getX() - deltaw;
			lastY = e.getY() - deltah;

			Rectangle aj_rect = new Rectangle();
			aj_rect.x = deltaw;
			aj_rect.y = deltah;
			aj_rect.width = preferredSize.width;
			aj_rect.height = preferredSize.height;

			// In windowed mode the position is divided by the scale, so at 50% a point 200 pixels
			// into the image becomes 400. In full screen no division is done.
			int x_pos = (isAdjustSize() ? (int)((float)lastX / scale) : lastX);
			int y_pos = (isAdjustSize() ? (int)((float)lastY / scale) : lastY);
			// Clicks in the border around a centred image are ignored.
			if (aj_rect.contains(e.getX(), e.getY())) {
				if (1 == smm_cursor_hide && mouse_mode.compareTo(MouseMode.SINGLE) == 0) {
					// single mouse mode sends the offset from the panel centre
					mouseAction(delta_x, delta_y, mouseState, 0);
				} else if (mouse_mode.compareTo(MouseMode.ABSOLUTE) == 0 || mouse_mode.compareTo(MouseMode.NORMAL) == 0) {
					// ABSOLUTE and NORMAL modes send positions; single mode without a capture
					// sends nothing.
					mouseAction(x_pos, y_pos, mouseState, 0);
				}
			}

			e.consume();
		}
	}

	/**
	 * Ends a single mouse capture: clears the flag, puts the pointer back, restores the default
	 * cursor and flips shown.
	 */
	public void CheckAndReleaseSingleMouse() {
		MouseMode mouse_mode = this.kvmInfoRepository.getOptinoInfo().getMouseMode();
		if (1 == smm_cursor_hide && mouse_mode.compareTo(MouseMode.SINGLE) == 0) {
			smm_cursor_hide = 0;
			SetOrgMousePosition();	//resume mouse position
			Cursor cr = new Cursor(Cursor.DEFAULT_CURSOR);
			self.setCursor(cr);
			shown = !shown;
		}
	}

	/**
	 * Dispatches a synthetic Windows key press (dir 1) or release (dir 0) to this panel through
	 * the normal AWT event path; other dir values do nothing.
	 */
	public void genKeyEvent(int fd, int dir) {
		switch (dir) {
		case 0: {
			KeyEvent release = new KeyEvent(self, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_WINDOWS, KeyEvent.CHAR_UNDEFINED);
			self.dispatchEvent(release);
			break;
		}
		case 1: {
			KeyEvent press = new KeyEvent(self, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_WINDOWS, KeyEvent.CHAR_UNDEFINED);
			self.dispatchEvent(press);
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Copies image quality, YUV mode and mouse mode from native state into OptionInfo. The codes
	 * must agree with OptionTask and changeMouseMode, which convert back: 422 and 444 for the two
	 * YUV modes, 1 to 3 for ABSOLUTE, NORMAL and SINGLE; other values leave the option unchanged.
	 */
	private void syncInfo() {

		int level = 0;
		int mouseMode = 0;
		int screenMode = 0;
		level = getScreenLevel();
		this.kvmInfoRepository.getOptinoInfo().setImageQuality(level);

		screenMode = getScreenMode();
		switch (screenMode) {
		case 422: this.kvmInfoRepository.getOptinoInfo().setYuvMode(YUVMode.YUV420);
			break;
		case 444: this.kvmInfoRepository.getOptinoInfo().setYuvMode(YUVMode.YUV444);
			break;
		default:
			break;
		}

		mouseMode = getMouseMode();
		switch (mouseMode) {
		case 1: this.kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.ABSOLUTE);
			break;
		case 2: this.kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.NORMAL);
			break;
			case 3: this.kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.SINGLE);
			break;
		default:
			break;
		}

	}

	/**
	 * Clears the visible area directly through getGraphics; nothing happens while the panel has no
	 * graphics.
	 */
	public void clearPanel() {
		Graphics g = self.getGraphics();
		if(g!=null) {
			g.clearRect(0, 0, self.getWidth(), self.getHeight());
			g.dispose();
		}
	}
	/**
	 * Records a changed area for the decode loop: the pair -1, -1 requests a full-frame copy, and
	 * anything else is queued as a rectangle in block units.
	 */
	private void addClipBounds(int x, int y, int w, int h) {
		if((x == -1)&&(y == -1)) {
			fullFrameUpdate = true;
		}else {
			Rectangle rect = new Rectangle(x, y, w, h);
			arrayList.add(rect);
		}
	}

	/**
	 * Applies a translated string table to the toolbar, menus and dialogs by fixed positions, so
	 * uistr needs at least 123 entries; index 122 is the highest used.
	 */
	public void SetUILanguage(String[] uistr, int nLang) {
		this.infoRepository.setLangIdx(nLang);
		this.toolbar.exitButton.setToolTipText(uistr[0]);
		this.toolbar.exitItem.setToolTipText(uistr[0]);
		this.toolbar.exitItem.setText(uistr[0]);
		this.parent.menuExit.setText(" " + uistr[0] + " ");

		this.toolbar.setPowerOnItem.setToolTipText(uistr[119]);
		this.toolbar.setPowerOnItem.setText(uistr[119]);
		this.toolbar.setPowerOffItem.setToolTipText(uistr[120]);
		this.toolbar.setPowerOffItem.setText(uistr[120]);
		this.toolbar.setPowerResetItem.setToolTipText(uistr[121]);
		this.toolbar.setPowerResetItem.setText(uistr[121]);
		this.toolbar.setPowerSoftOffItem.setToolTipText(uistr[122]);
		this.toolbar.setPowerSoftOffItem.setText(uistr[122]);
		this.parent.menuPowerCtr.setText(" " + uistr[118] + " ");

		this.toolbar.recButton.setToolTipText(uistr[5]);
		this.parent.menuRecording.setText(" " + uistr[5] + " ");
		this.toolbar.macrosItem.setText(uistr[7]);
		this.toolbar.macrosItem.setToolTipText(uistr[7]);
		this.toolbar.macroButton.setToolTipText(uistr[7]);
		this.parent.menuActionMacro.setText(" " + uistr[7] + " ");

		this.toolbar.optionButton.setToolTipText(uistr[8]);
		this.parent.menuOption.setText(" " + uistr[8] + " ");
		this.parent.menuScale.setText(" " + uistr[9] + " ");
		this.toolbar.userListButton.setToolTipText(uistr[10]);
		this.parent.menuPrivilege.setText(" " + uistr[10] + " ");

		this.toolbar.setHotKeyButton.setToolTipText(uistr[11]);
		this.toolbar.setHotKeyItem.setToolTipText(uistr[11]);
		this.toolbar.setHotKeyItem.setText(uistr[11]);

		this.toolbar.recStartItem.setText(uistr[100]);
		this.toolbar.recStartItem.setToolTipText(uistr[100]);
		this.toolbar.recStopItem.setText(uistr[101]);
		this.toolbar.recStopItem.setToolTipText(uistr[101]);

		this.toolbar.moveOSDButton.setToolTipText(uistr[30]);

		this.toolbar.optionItem.setText(uistr[45]);
		this.toolbar.optionItem.setToolTipText(uistr[45]);
		this.toolbar.optionButton.setToolTipText(uistr[45]);

		this.toolbar.hotPlugItem.setText(uistr[46]);
		this.toolbar.hotPlugItem.setToolTipText(uistr[46]);
		this.toolbar.hotPlugButton.setToolTipText(uistr[46]);

		this.toolbar.userListItem.setText(uistr[47]);
		this.toolbar.userListItem.setToolTipText(uistr[47]);
		this.toolbar.userListButton.setToolTipText(uistr[47]);

		this.toolbar.rightWinHoldItem.setText(uistr[52]);
		this.toolbar.rightWinHoldItem.setToolTipText(uistr[52]);
		this.toolbar.rightWinTypeItem.setText(uistr[53]);
		this.toolbar.rightWinTypeItem.setToolTipText(uistr[53]);

		this.toolbar.leftWinHoldItem.setText(uistr[52]);
		this.toolbar.leftWinHoldItem.setToolTipText(uistr[52]);
		this.toolbar.leftWinTypeItem.setText(uistr[53]);
		this.toolbar.leftWinTypeItem.setToolTipText(uistr[53]);

		this.toolbar.vStorageItem.setText(uistr[68]);
		this.parent.menuVDevice.setText(" " + uistr[69] + " ");
		// The virtual storage tooltip reports the disabled state when the service value differs
		// from the enabled value.
		if (this.infoRepository.getVirtualUsbInfo().getVMService() == this.vmEnalbed) {
			this.toolbar.vStorageItem.setToolTipText(uistr[68]);
			this.toolbar.vStorageButton.setToolTipText(uistr[68]);
		} else {
			this.toolbar.vStorageItem.setToolTipText("Virtual Medial is disabled, please enable Virtual Media Port and try again");
			this.toolbar.vStorageButton.setToolTipText("Virtual Medial is disabled, please enable Virtual Media Port and try again");
		}

		this.toolbar.holdRightAltItem.setText(uistr[81]);
		this.toolbar.holdRightAltItem.setToolTipText(uistr[81]);
		this.toolbar.holdLeftAltItem.setText(uistr[82]);
		this.toolbar.holdLeftAltItem.setToolTipText(uistr[82]);
		this.toolbar.rightWinKeyItem.setText(uistr[83]);
		this.toolbar.rightWinKeyItem.setToolTipText(uistr[83]);
		this.toolbar.leftWinKeyItem.setText(uistr[84]);
		this.toolbar.leftWinKeyItem.setToolTipText(uistr[84]);
		this.toolbar.Alt_SpaceItem.setText("Alt+" + uistr[85]);
		this.toolbar.Alt_SpaceItem.setToolTipText("Alt+" + uistr[85]);
		this.toolbar.Alt_EnterItem.setText("Alt+" + uistr[86]);
		this.toolbar.Alt_EnterItem.setToolTipText("Alt+" + uistr[86]);
		this.toolbar.Alt_HyphenItem.setText("Alt+" + uistr[87]);
		this.toolbar.Alt_HyphenItem.setToolTipText("Alt+" + uistr[87]);

		this.toolbar.uiSwitchItem.setText(uistr[88]);
		this.toolbar.uiSwitchItem.setToolTipText(uistr[88]);
		this.toolbar.uiSwitchButton.setToolTipText(uistr[89]);
		this.parent.menuCapture.setText(uistr[110]);
		this.parent.menuCapture.setToolTipText(uistr[110]);
		this.toolbar.fullScreenItem.setText(uistr[111]);
		this.toolbar.fullScreenItem.setToolTipText(uistr[111]);
		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gDev = gEnv.getDefaultScreenDevice();
		// The scale item text depends on whether full screen is active.
		if(null!=gDev.getFullScreenWindow()) {
			this.toolbar.scaleItem.setText(this.optionDialog.getCurrentUIString()[90]);
			this.toolbar.scaleItem.setToolTipText(this.optionDialog.getCurrentUIString()[90]);
			this.toolbar.scaleButton.setToolTipText(this.optionDialog.getCurrentUIString()[90]);
		}else
		{
			this.toolbar.scaleItem.setText(this.optionDialog.getCurrentUIString()[76]);
			this.toolbar.scaleItem.setToolTipText(this.optionDialog.getCurrentUIString()[76]);
			this.toolbar.scaleButton.setToolTipText(this.optionDialog.getCurrentUIString()[76]);
		}

		this.toolbar.vKeyboardItem.setText(uistr[91]);
		this.toolbar.vKeyboardItem.setToolTipText(uistr[91]);
		this.toolbar.vKeyboardButton.setToolTipText(uistr[91]);

		// update the dialogs
		this.hotKeyDialog.changeUILanguage(uistr);
		// The dialogs are dereferenced here, so this needs optionDialog and the other dialogs to
		// exist, which for optionDialog means after LazyWorker has built it.
		this.userListDialog.changeUILanguage(uistr);
		this.optionDialog.changeUILanguage(uistr);
		this.vs.changeUILanguage(uistr);
		this.kb.changeUILanguage(uistr);

		// for file open/save dialog
		switch (nLang) {
		// The language index also sets the default locale of file choosers and option panes.
		// Indexes 4 and 7 both use simplified Chinese, and an unknown index keeps the previous
		// locale.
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
			JFileChooser.setDefaultLocale(Locale.SIMPLIFIED_CHINESE);
			JOptionPane.setDefaultLocale(Locale.SIMPLIFIED_CHINESE);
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
		}
	}

	/**
	 * Stores the mode in OptionInfo and sends its native code, 1, 2 or 3; any other mode sends 0
	 * without touching OptionInfo.
	 */
	public void changeMouseMode(MouseMode mode) {
		int mmode = 0;
		switch(mode) {
		case ABSOLUTE: mmode = 1; this.kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.ABSOLUTE); break;
		case NORMAL: mmode = 2; this.kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.NORMAL); break;
		case SINGLE: mmode = 3; this.kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.SINGLE); break;
		default : break;
		}

		setMouseMode(mmode);
	}

	/**
	 * Applies language and keyboard layout values received from the native side to the option
	 * dialog, the UI strings and the on-screen keyboard panel.
	 */
	public void getScreenUILangConf(int lang, int keyboardLayout) {
		optionDialog.SetLangTypeIdxFromServer(lang, keyboardLayout);

		String[] s = infoRepository.getUIString(lang);
		optionDialog.updateLangSelect(lang);
		SetUILanguage(s, lang);

		OptionInfo optinoInfo = kvmInfoRepository.getOptinoInfo();
		// Each layout index sets the OptionInfo locale used by processKeyEvent's overrides and the
		// keyboard language code that frameSwitch turns into a title. Index 3, for example,
		// selects Locale.GERMANY and code 5, titled "German keyboard"; an unknown index changes
		// nothing.
		switch(keyboardLayout) {
			case 0:
				optinoInfo.setKbLayout(Locale.ENGLISH); // english
				kb.keyboard.m_nLanguage = 0x01;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb10.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 1:
				optinoInfo.setKbLayout(Locale.ENGLISH);
				kb.keyboard.m_nLanguage = 0x03;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb12.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 2:
				optinoInfo.setKbLayout(Locale.JAPAN); // japan
				kb.keyboard.m_nLanguage = 0x04;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb13.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 3:
				optinoInfo.setKbLayout(Locale.GERMANY); // german
				kb.keyboard.m_nLanguage = 0x05;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb14.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 4:
				optinoInfo.setKbLayout(Locale.FRENCH); // french
				kb.keyboard.m_nLanguage = 0x06;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb15.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 5:
				optinoInfo.setKbLayout(Locale.SIMPLIFIED_CHINESE); // zh-CN
				kb.keyboard.m_nLanguage = 0x07;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb16.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 6:
				optinoInfo.setKbLayout(Locale.ENGLISH); // english
				kb.keyboard.m_nLanguage = 0x08;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb17.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 7:
				optinoInfo.setKbLayout(Locale.ENGLISH);
				kb.keyboard.m_nLanguage = 0x09;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb18.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 8:
				optinoInfo.setKbLayout(Locale.UK); // uk
				kb.keyboard.m_nLanguage = 0x0A;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb19.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			case 9:
				optinoInfo.setKbLayout(Locale.ENGLISH); // english
				kb.keyboard.m_nLanguage = 0x0B;
				kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage);
				kb.keyboard.rb20.setSelected(true);
				optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
				break;
			default:
				break;
		}

	}

	/**
	 * Forwards both values unchanged to the native call.
	 */
	public void sendScreenUILang(int lang, int layout) {
		setScreenUILang(lang, layout);
	}
	/**
	 * Logs and forwards the three values to native code unchanged.
	 */
	public void setQosEvent(int upload, int download, int state) {
		System.out.println("outgo : " + upload + ", income : " + download
				+ ", sensitiveness : " + state);
		
		setQosParameter(upload, download, state);
	}

	/**
	 * Reads the cursor header and pixels from cursorBuffer and queues repaints of the old and new
	 * cursor areas. It returns at once while isDrawCursor is set; this method sets the flag when
	 * it queues cursor repaints, and paintComponent clears it after drawing the cursor.
	 */
	public void getQuickCursorUpdate() {		
		if(isDrawCursor){
			return;
		}
		
		Dimension appS = this.getSize();
		Dimension s = this.getPreferredSize();
		
		OptionInfo optinoInfo = kvmInfoRepository.getOptinoInfo();
		double scale = optinoInfo.getImageScale() / 100.0D;
		// as in paintComponent, full-screen mode always uses 100%
		if (GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow() != null)
			scale = 1;
		int diffSizeW = (int) (appS.getWidth() - s.getWidth());
		int diffSizeH = (int) (appS.getHeight() - s.getHeight());
		// offset that centres the image inside the panel
		int diffW = (diffSizeW < 0) ? 0 : diffSizeW / 2;
		int diffH = (diffSizeH < 0) ? 0 : diffSizeH / 2;
		
		IntBuffer cursorB = cursorBuffer.asIntBuffer();
		// The header comes first and the pixels follow in the same IntBuffer, so the two gets must
		// stay in this order.
		cursorB.get(cursorPosition);
		
		// Painting reads the clone, so later reads into cursorPosition by the decode thread do not
		// move the cursor being drawn.
		cursorPositionClone = cursorPosition.clone();
		if (cursorPosition[0] == 1) {
			// During replay the cursor pixels are not read and no repaint is queued.
			if(replayRecord){
				return;
			}
			cursorB.get(cursorData);
			// Rejects empty or oversized shapes, multiplying as long so a huge size cannot
			// overflow into a small value. A 32x32 cursor (1,024 pixels) passes; a 100x100 one
			// (10,000) does not fit the 4,096-entry array.
			if (cursorPosition[3] <= 0 || cursorPosition[4] <= 0
					|| (long) cursorPosition[3] * cursorPosition[4] > cursorData.length) {
				return;
			}
			// The image is rebuilt only when the size changes, and the same cursorData array backs
			// every rebuild.
			if (cursorWidth != cursorPosition[3] || cursorHeight != cursorPosition[4]) {
				cursorWidth = cursorPosition[3];
				cursorHeight = cursorPosition[4];
				cursorDBInt = new DataBufferInt(cursorData, cursorWidth * cursorHeight);
				cursorWriteableRaster = Raster.createPackedRaster(cursorDBInt, cursorWidth, cursorHeight, cursorWidth, BAND_MASK, null);
				cursorDirectCM = new DirectColorModel(BITS_PER_PIXEL, RED_MASK, GREEN_MASK, BLUE_MASK);
				cursorBI = new BufferedImage(cursorDirectCM, cursorWriteableRaster, false, null);
			}
			quickCursorRate++;
			isDrawCursor=true;
			// The old cursor area is repainted first so the previous image is erased, then the new
			// area is painted, each at its position scaled as the image is.
			self.repaint((int) (dirtyCursorPosX * scale) + diffW, (int) (dirtyCursorPosY * scale) + diffH, dirtyCursorW, dirtyCursorH);
			self.repaint((int) (cursorPositionClone[1] * scale) + diffW, (int) (cursorPositionClone[2] * scale) + diffH, cursorPositionClone[3], cursorPositionClone[4]);
		}
		// Remembered even when the cursor is hidden, so the next update erases this area.
		dirtyCursorPosX = cursorPositionClone[1];
		dirtyCursorPosY = cursorPositionClone[2];
		dirtyCursorW = cursorPositionClone[3];
		dirtyCursorH = cursorPositionClone[4];
	}
	/**
	 * Thin wrappers around the native LED calls; privilegeCtrl uses them for control 7.
	 */
	public void setLEDstatus() {
		setLEDstate();
	}
	public int getLEDstatus() {
		return getLEDstate();
	}
	// updates the local LED state
	public void changeLEDstatus(int capStatus, int capAuto, int numStatus, int numAuto, int scrollStatus, int scrollAuto, int isLocate) {
		changeLEDstate(capStatus, capAuto, numStatus, numAuto, scrollStatus, scrollAuto, isLocate);
	}

	// release the held repeat key and all other pressed keys
	public void releasePressedKeys() {
		// Cancels the repeat timer and sends the press of a pending STABLE-mode key, which also
		// adds it to pressedKeys. It then releases each tracked key and empties the list.
		rKeyTask.cancel();
		if( pressedKey.virtualKey != -1)
			keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey, 1, 0, 0, 0);
		pressedKey.virtualKey = -1;
		pressedKey.isFired = true;
		// Calls keyboardAction directly, so the list is not modified while it is being iterated.
		for( Integer key : pressedKeys) {
			   keyboardAction(key, key, 0, 0, 0, 0, 0);
			}
		pressedKeys.clear();
	}
	
    public void setInteranlFrameTitle (String s) {  
    	kbInFrame.setTitle(s);
    }
	
	/**
	 * Copies a file in 1024-byte chunks; a missing file is reported in a dialog, other I/O errors
	 * only on standard output.
	 */
	public static class CopyFile{
		private static void copyfile(File srFile, File dtFile){
		        try{
			      InputStream is = new FileInputStream(srFile);
			      OutputStream out = new FileOutputStream(dtFile);
			      byte[] buf = new byte[1024];
			      int len;
		          while ((len = is.read(buf)) > 0) {
	                 out.write(buf, 0, len);
		          }
		          is.close();
		          out.close();
		        } catch (FileNotFoundException e){	 
		        	System.out.println(e.getMessage() +" in the specified directory.");
		        	JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		        } catch (IOException e){
		        	System.out.println(e.getMessage());
		        }
		    }		
	}
	
	private class DecodeThread implements Runnable{
		/**
		 * Checks that the last row of a block-unit rectangle ends within capacity ints for the
		 * given stride. For x = 2, y = 1, 16x16 blocks and stride 1024: start = 1*16*1024 + 2*16 =
		 * 16,416 and end = 16,416 + 15*1024 + 16 = 31,792, which must not exceed capacity.
		 */
		private boolean fitsFrame(Rectangle rect, int stride, int capacity) {
			if (rect.x < 0 || rect.y < 0 || rect.width < 0 || rect.height < 0 || stride < 0)
				return false;
			// A rectangle with no rows copies nothing and always fits.
			if (rect.height == 0)
				return true;
			// Products are taken as long so large coordinates cannot overflow before the
			// comparison.
			long start = (long) rect.y * rect.width * stride + (long) rect.x * rect.width;
			long end = start + (long) (rect.height - 1) * stride + rect.width;
			return end <= capacity;
		}

		/**
		 * Decode loop. refresh, updateInfo and updateImage prime the native side before the first
		 * pass.
		 */
		public void run() {
			int frameTime = 1;
			long count = 0;
			int prev = -1;
			int lock = 0;
			refresh();
			updateInfo();
			updateImage();
			while (doDecode) {
				if (stepFrame)
				{
					// A requested step lets this pass run and then parks the loop on stopRender at
					// its end.
					stopRender=true;
					stepFrame=false;
				}
				long startTime = System.currentTimeMillis();
				int ret=0;
				int debug_count =0;
				boolean DirtyBit = false;
				// During replay a single runImage call decides the pass, and result 0 marks a new
				// frame.
				if (replayRecord) {
					synchronized(protocolLock) {
						ret = runImage();
						if(ret == 0){
							DirtyBit = true;
						}else{
							DirtyBit = false;
						}
					}
					
				} else {
					synchronized(protocolLock) {
						// Live mode repeats runImage while it returns 4, up to 4,000 calls under
						// protocolLock. With the cursor enabled, getDecodeImage(-2) is called if
						// the eleventh call also returns 4.
						do {
							ret = runImage();
							if (cursorPosition[0] == 1) {
								if (ret == 4) {
									if (debug_count == 10) {
										getDecodeImage(-2);
									}					
								}
							} else {
								// With the cursor disabled, each call re-enables the recording
								// menu.
								if(parent.menuRecording != null)
									parent.menuRecording.setEnabled(true);
							}
							debug_count++;
						} while (4 == ret && debug_count < 4000);
					}

					// The header is reread after decoding to decide how the result is treated.
					cursorBuffer.asIntBuffer().get(cursorPosition);
					if (cursorPosition[0] == 1) {
						// With the cursor enabled, a result of 0 or -1 goes to getDecodeImage and
						// the pass counts as a new frame; other results count as no frame.
						if (0 == ret || -1 == ret) {
							ret = getDecodeImage(ret);
							DirtyBit = true;
						}else{
							DirtyBit = false;
						}
					} else {
						if (0 == ret)
							DirtyBit = true;
						if (-1 == ret)
							DirtyBit = false;
					}
				}

				// No signal discards queued rectangles; otherwise a pending full-frame request is
				// served before the dirty-rectangle step.
				if(noSignal){
					arrayList.clear();
				} else if(fullFrameUpdate) {
						fullFrameUpdate=false;
						// The copy from frameBuffer is skipped until resStable is set, but rawData
						// is still mirrored into mergeRawData and repainted.
						if( resStable == true )
							frameBuffer.asIntBuffer().get(rawData, 0, resWidth * resHeight);
						// Mirrors the whole array of 2,304,000 ints, not only the current frame.
						System.arraycopy(rawData, 0, mergeRawData, 0, rawData.length);
						self.repaint();
				}
					
				
				if (!noSignal && DirtyBit) {
					if(fullFrameUpdate) {
						fullFrameUpdate=false;
						if( resStable == true ) 
							frameBuffer.asIntBuffer().get(rawData, 0, resWidth * resHeight);
						System.arraycopy(rawData, 0, mergeRawData, 0, rawData.length);
						self.repaint();
					} else {
						IntBuffer frameB = frameBuffer.asIntBuffer();
						Rectangle dirtyRect = null;
						// Each queued rectangle is copied row by row from frameBuffer into rawData
						// and mergeRawData, and the union of their pixel areas is repainted once.
						while(!arrayList.isEmpty()){
							Rectangle rect = arrayList.remove(0);
							int w = resolution.width;
							// The row stride is the remote width, capped at 1280 on the capped
							// platform version to match the buffer built in changeResolution.
							if ( infoRepository.getPlatformInfo().getPlatformVer() == PlatformInfo.WPCM450 )
								if ( w > 1280 ) w = 1280;
							// The smallest of the two arrays and the int view of frameBuffer; with
							// these allocations it is 2,304,000.
							int capacity = Math.min(Math.min(rawData.length, mergeRawData.length), frameB.limit());
							// One invalid rectangle clears the whole remaining queue instead of
							// being skipped alone.
							if( rect.y * rect.width > resolution.height || rect.x * rect.height > resolution.width
									|| !fitsFrame(rect, w, capacity) ) {
								arrayList.clear();
								continue;
							}
								
							// rectangle coordinates are in block units
							int startOffset = rect.y * rect.width * w + rect.x * rect.width;								
							// Each row advances the offset by one stride, and rect.width pixels
							// are copied into both arrays at the same offset.
							for (int h = 0; h < rect.height; h++) {
								frameB.position(startOffset);
								frameB.get(rawData, startOffset, rect.width);								
								System.arraycopy(rawData, startOffset, mergeRawData, startOffset, rect.width);		
								startOffset += w;
							}
							// Converts block units to pixels: block (2, 1) of 16x16 becomes x =
							// 32, y = 16.
							rect.x *= rect.width;
							rect.y *= rect.height;
							if (dirtyRect == null) {
								dirtyRect = ((Rectangle) rect.clone());
							} else {
								dirtyRect = dirtyRect.union(rect);
							}
						}
						if (dirtyRect != null) {
							// The union is scaled and shifted like the image in paintComponent, so
							// only the changed screen area is repainted.
							double scale=kvmInfoRepository.getOptinoInfo().getImageScale();
                            if(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow()!=null)
                            	scale=100;
							scale = scale / 100.0;
							Dimension appS = getSize();
							Dimension s = getPreferredSize();
							int diffSizeW = (int) (appS.getWidth() - s.getWidth());
							int diffSizeH = (int) (appS.getHeight() - s.getHeight());
							int diffW = (diffSizeW < 0) ? 0 : diffSizeW / 2;
							int diffH = (diffSizeH < 0) ? 0 : diffSizeH / 2;
							dirtyRect.setLocation((int) (dirtyRect.x * scale) + diffW,(int) (dirtyRect.y * scale) + diffH);
							dirtyRect.setSize((int) (dirtyRect.width * scale),(int) (dirtyRect.height * scale));
							self.repaint(dirtyRect);
						}else{ 
							// A pass without a new frame still counts towards refreshRate.
							refreshRate++;
						}
					}
				} else {
					refreshRate++;
				}
				
				long endTime = System.currentTimeMillis();
				long dur = endTime - startTime;//one frame cost time
				long sleepTime = 0;
					// Playback is paced at 10 passes per second, so a pass that took 30 ms sleeps
					// 70 ms. With FPS control at 20 the target is 50 ms per pass, and slower
					// passes do not sleep.
					if (kvmInfoRepository.getOptinoInfo().isPlayback()) {
						 sleepTime = (1000 / 10) - dur;//ms		
						 if(sleepTime > 0){
							 try {
								 Thread.sleep(sleepTime);
							} catch (InterruptedException e) {
								 e.printStackTrace();
							}
						 }
					 }else if (kvmInfoRepository.getOptinoInfo().isFpsControl()) {
							 sleepTime = (1000 / kvmInfoRepository.getOptinoInfo().getFps()) - dur;//ms		
							 if(sleepTime > 0){
								 try {
									 Thread.sleep(sleepTime);
								} catch (InterruptedException e) {
									 e.printStackTrace();
								}
							 }
					}
				// Parked here in 500 ms steps while stopRender is set, after a replay end or a
				// frame step.
				while(stopRender) {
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
	 * One-time setup after the connection is ready: power item states, the platform-specific
	 * option dialog, menus and the toolbar, then a final pack of the window.
	 */
	private class LazyWorker implements Runnable {

		public void run() {

			
			BlockThreadWithAbnormalConnect();
			
			updateInfo();
			
			if(isSynPowerStatus) {
				if(getPowerStatus()==0) {
					toolbar.setPowerOnItem.setEnabled(true);
					toolbar.setPowerOffItem.setEnabled(false);
					toolbar.setPowerSoftOffItem.setEnabled(false);
					toolbar.setPowerResetItem.setEnabled(false);
				}
				else {
					toolbar.setPowerOnItem.setEnabled(false);
					toolbar.setPowerOffItem.setEnabled(true);
					toolbar.setPowerSoftOffItem.setEnabled(true);
					toolbar.setPowerResetItem.setEnabled(true);
				}
			}
			
			// Poll the platform version while decoding runs, then build the matching option dialog
			do {
				// Polls getPlatVer until it returns non-zero or decoding stops. The first non-zero
				// value is stored and selects the option dialog class; a value without a case
				// leaves optionDialog unset.
				int platVer = getPlatVer();
				if(platVer != 0) {
					infoRepository.getPlatformInfo().setPlatformVer(platVer);
						switch(platVer) {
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
					break;
				}
			} while(doDecode);
			
			// Wakes changeResolution, which may be waiting on this thread's monitor for the
			// platform version.
			synchronized(workerThread) {
				workerThread.notifyAll();
			}
			
			vs = new VirtualStorage(parent, infoRepository);

			// Toolbar items are moved into the menubar, with toolbar1 supplying the recording,
			// power and macro items. A Swing component has one parent, so an item added here
			// leaves any earlier container such as toolbar1's popup menus.
			parent.menuOption.add(toolbar.setHotKeyItem);
			
			parent.menuRecording.add(toolbar1.recStartItem);
			parent.menuRecording.add(toolbar1.recStopItem);

			parent.menuVDevice.add(toolbar.vStorageItem);
			parent.menuVDevice.add(toolbar.vKeyboardItem);
			
			parent.menuOption.add(toolbar.optionItem);
			parent.menuOption.add(toolbar.scaleItem);
			parent.menuExit.add(toolbar.exitItem, 0);
			
			parent.menuPowerCtr.add(toolbar1.setPowerOnItem);
			parent.menuPowerCtr.add(toolbar1.setPowerOffItem);
			parent.menuPowerCtr.add(toolbar1.setPowerSoftOffItem);
			parent.menuPowerCtr.add(toolbar1.setPowerResetItem);
			
			parent.menuPrivilege.add(toolbar.userListItem);
			parent.menuOption.add(toolbar.uiSwitchItem);
			parent.menuOption.add(toolbar.hotPlugItem);

			parent.menuActionMacro.add(toolbar1.holdRightAltItem);
				
			parent.menuActionMacro.add(toolbar1.holdLeftAltItem);
				
			parent.menuActionMacro.add(toolbar1.rightWinKeyItem);
			
			parent.menuActionMacro.add(toolbar1.leftWinKeyItem);
			
			parent.menuActionMacro.add(toolbar1.macrosItem);	
			
			parent.menuCapture.add(toolbar.fullScreenItem);
			
			// Virtual storage is offered only when the service value equals the enabled value.
			if(infoRepository.getVirtualUsbInfo().getVMService() == vmEnalbed) {
				vstorageEnabled = true;
			}
			else {
				vstorageEnabled = false;
			}
			
			toolbar.vStorageButton.setEnabled(vstorageEnabled);
			toolbar.vStorageItem.setEnabled(vstorageEnabled);
			
			// Only toolbar becomes part of this panel, placed by resetToolbarLocation.
			self.add(toolbar);
			
			
			self.resetToolbarLocation();
			
			// Pulls quality and mouse mode from native state, then installs and shows the menubar.
			syncInfo();	
			parent.setJMenuBar(parent.menuBar);
			
    		parent.getJMenuBar().setVisible(true);
    		

			// Native request for the language settings; getScreenUILangConf is the method that
			// applies such settings.
			getScreenUILang();
			parent.setResizable(true);
			
			parent.pack();
			parent.setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());

		}
	}

	/**
	 * Runs every second but acts only when OptionInfo reports a change. It converts YUV and mouse
	 * modes to native codes, applies auto-resize outside full screen, sends image settings when
	 * they changed, sets the mouse mode and clears the change flag.
	 */
	private class OptionTask extends TimerTask {

		private int level;
		private int qualityMode;
		private int mouseMode;
		private GraphicsEnvironment ge;
		private GraphicsDevice gs;
		
		public void run() {

			OptionInfo optinoInfo = kvmInfoRepository.getOptinoInfo();
			
			if(optinoInfo.isOptionChanged() == true) {						
								
				level = optinoInfo.getImageQuality();
					
				qualityMode = 0;
					
				mouseMode = 0;
					
				// YUV420 maps to 422 and YUV444 to 444, the reverse of syncInfo; any other mode
				// sends 0.
				switch(optinoInfo.getYuvMode()) {
					case YUV420: qualityMode = 422; break;
					case YUV444: qualityMode = 444; break;
					default:
				}
					
				switch(optinoInfo.getMouseMode()) {
						case ABSOLUTE:
							mouseMode = 1;
							break;
						case NORMAL:
							mouseMode = 2;
							break;
						case SINGLE:
							mouseMode = 3;
							break;
						default:
							break;
				}
					
					/* ---------------------------------------------------------
					 *  	 AutoResize Feature 
					 * --------------------------------------------------------- */
					
					parent.setResizable(!optinoInfo.isAutoResizeWindow());
					// Auto-resize applies only in windowed mode, and an exception while resizing
					// is printed while the task continues.
					if(optinoInfo.isAutoResizeWindow() == true) {
						
						ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
						gs = ge.getDefaultScreenDevice();            		
										
						if(gs.getFullScreenWindow() == null) {
							try {
								adjustSize();
								resetToolbarLocation();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
							
					}		
					/* ---------------------------------------------------------
					 *  	 End of AutoResize Feature
					 * --------------------------------------------------------- */

				repaint();
				
				// The native call receives the quality level and YUV code as its two arguments,
				// only when the image options changed.
				if(kvmInfoRepository.getOptinoInfo().isImageOptionChanged() == true) {
					self.changeScreenInfo(level, qualityMode);
					kvmInfoRepository.getOptinoInfo().setImageOptionChanged(false);
				}
				setMouseMode(mouseMode);
				optinoInfo.setOptionChanged(false);
			}
		}
	}

	/**
	 * Rebuilds the window title each second from the connection, mode, resolution, FPS and
	 * recording state, then resets the per-second counters.
	 */
	private class ResetTask extends TimerTask {

		public void run() {

			String server =
					"Java iKVM Viewer v1.69.39" +
					" [" +
					infoRepository.getConnInfo().getServerIp() +
					"] " +
					infoRepository.getConnInfo().getHostName();	
			
			String secondSignal = null;
			String recording = null;
			String dot = null;
			
			// Incremented once per run and zeroed when a recording starts, so while recording it
			// counts seconds.
			recordTime++;
			
			if(!keyboardMouseEnabled) {
				
				secondSignal = " - Video Only";
				server += secondSignal;
			}
			// Flags sizes above 1280x1024 on the capped platform version.
			if((infoRepository.getPlatformInfo().getPlatformVer() == PlatformInfo.WPCM450) && ((resWidth>1280)||(resHeight>1024))){
				secondSignal = " - Out of Resolution";
				server += secondSignal;
			}
			
			// The dot count cycles with the seconds: recordTime 4 gives 4 % 3 = 1 and "..".
			switch(recordTime%3) {
				case 0: dot = "."; break;
				case 1: dot = ".."; break;
				case 2: dot = "..."; break;
				
				default: 	dot = ""; break;
			}
			
			
			if(noSignal) {
				
				secondSignal = " - No Signal";
				if(toolbar != null)
					toolbar.tipLabel.setText("No Signal");
			}
			else {
				if(quickCursorRate > 0) {
					// FPS is the smaller of the native count and the paints since the last run; 25
					// native frames and 18 paints show 18.
					secondSignal = " - Resolution " + resWidth + " X " + resHeight + " - FPS " + Math.min(self.getFPS(), refreshRate) +" QuickCursor " + (quickCursorRate) + " - FPS ";
					
				} else {
					secondSignal = " - Resolution " + resWidth + " X " + resHeight + " - FPS " + Math.min(self.getFPS(), refreshRate);
				}
				
			}
			
			if(kvmInfoRepository.getOptinoInfo().isRecording()){
				recording = " - Recording" + dot;
			} else {
				recording = "";
			}
			
			String videoString = server+secondSignal+recording;
			parent.setTitle(videoString);
			
			// The counters restart after the title is built, so each title covers one second.
			resetFPS();
			refreshRate = 0;
			refreshTime = 0;
			quickCursorRate = 0;
		}
	}
	
	/**
	 * Runs once after the configured length: stops the recorder, resets toolbar1's items and the
	 * recording flag, clicks toolbar's stop item and shows a message.
	 */
	private class StopRecordTask extends TimerTask{
		
		public void run(){
			
			vr.stop();
			toolbar1.recStartItem.setEnabled(true);
			toolbar1.recStopItem.setEnabled(false);
			
			kvmInfoRepository.getOptinoInfo().setRecording(false);			
			toolbar.recStopItem.doClick();
			
			JOptionPane.showMessageDialog(null, "Stop recording automatically");
		}
	}

	/**
	 * On-screen toolbar panel and source of menu items. Buttons and plain items share one
	 * ActionListener that dispatches by component name, macro items use macroActionListener, and
	 * the panel is dragged by its move button.
	 */
	public class ToolBarWindow extends JPanel implements ActionListener, MouseInputListener {

		private JButton moveOSDButton;
		private JButton setHotKeyButton;
		private JButton vStorageButton;
		private JButton vKeyboardButton;
		private JButton optionButton;
		private JButton scaleButton;
		private JButton exitButton;
		private JButton setPowerButton;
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
		private JMenuItem setPowerOnItem;
		private JMenuItem setPowerOffItem;
		private JMenuItem setPowerSoftOffItem;
		private JMenuItem setPowerResetItem;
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
		private Icon powerIcon;
		private Icon scaleIcon;
		private Icon userListIcon;
		private Icon uiSwitchIcon;
		private Icon hotPlugIcon;
		private Icon macroIcon;
		private Icon recIcon;

		private JPopupMenu PowerPopupMenu;
		private JPopupMenu ActionMarcoMenu;
		private JPopupMenu recStartPopupMenu;
		
		public JLabel tipLabel;
		private JLabel ipLabel;

		private int pressedX;
		private int pressedY;
		
		public macroActionListener macroAL;

    /**
     * The toolbar starts hidden; switchUIStyle shows it for OSD style.
     */
    ToolBarWindow()
    {

      setVisible(false);
        
      moveOSDIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/MoveOSD.jpg");
      setHotKeyIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/SetHotkey.jpg");
      vStorageIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/VirtualStorage.jpg");
      vKeyboardIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/VirtualKeyboard.jpg");
      optionIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/Option.jpg");
      exitIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/Exit.jpg");
      powerIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/PowerButton.JPG");
      scaleIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/scale.png");
      userListIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/alluser.png");
      uiSwitchIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/ToggleUI.jpg");
      hotPlugIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/hotPlug.jpg");
      macroIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/macro.jpg");
      recIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/record.png");
        
      moveOSDButton = new JButton(moveOSDIcon);
      setHotKeyButton = new JButton(setHotKeyIcon);
      vStorageButton = new JButton(vStorageIcon);
      vKeyboardButton = new JButton(vKeyboardIcon);
      optionButton = new JButton(optionIcon);
      scaleButton = new JButton(scaleIcon);
      exitButton = new JButton(exitIcon);
      setPowerButton = new JButton(powerIcon);
      userListButton = new JButton(userListIcon);
      uiSwitchButton = new JButton(uiSwitchIcon);
      hotPlugButton = new JButton(hotPlugIcon);
      macroButton = new JButton(macroIcon);
      recButton = new JButton(recIcon);
        
      // SetUILanguage later replaces these texts; the component names set below stay fixed.
      setHotKeyItem = new JMenuItem("Set Hotkey");
      vStorageItem = new JMenuItem("Virtual Storage");
      vKeyboardItem = new JMenuItem("Virtual Keyboard");
      optionItem = new JMenuItem("Preference");
      scaleItem = new JMenuItem("Full-Screen Mode");
      exitItem = new JMenuItem("Exit");
      setPowerOnItem = new JMenuItem("Set Power On");
      setPowerOffItem = new JMenuItem("Set Power Off");
      setPowerSoftOffItem = new JMenuItem("Software Shutdown");
      setPowerResetItem = new JMenuItem("Set Power Reset");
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
      // Each macro item adds itself to the Macro menu and stores its key and modifiers.
      CtrlAltDelItem = new macroMenuItem(macrosItem,"Ctrl+Alt+Del",'D', KeyEvent.VK_DELETE, KeyEvent.ALT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK);
      Alt_TabItem = new macroMenuItem(macrosItem,"Alt+Tab",'T', KeyEvent.VK_TAB, KeyEvent.ALT_DOWN_MASK);
      Alt_EscItem = new macroMenuItem(macrosItem,"Alt+Esc",'E', KeyEvent.VK_ESCAPE, KeyEvent.ALT_DOWN_MASK);
      Ctrl_EscItem = new macroMenuItem(macrosItem,"Ctrl+Esc",'C', KeyEvent.VK_ESCAPE, KeyEvent.CTRL_DOWN_MASK);
      Alt_SpaceItem = new macroMenuItem(macrosItem,"Alt+Space",'S', KeyEvent.VK_SPACE, KeyEvent.ALT_DOWN_MASK);
      Alt_EnterItem = new macroMenuItem(macrosItem,"Alt+Enter",'N', KeyEvent.VK_ENTER, KeyEvent.ALT_DOWN_MASK);
      Alt_HyphenItem = new macroMenuItem(macrosItem,"Alt+Hyphen",'H', KeyEvent.VK_MINUS, KeyEvent.ALT_DOWN_MASK);
      Alt_F4Item = new macroMenuItem(macrosItem,"Alt+F4",'4', KeyEvent.VK_F4, KeyEvent.ALT_DOWN_MASK);
      Alt_PrntScrnItem = new macroMenuItem(macrosItem,"Alt+PrntScrn",'P', KeyEvent.VK_PRINTSCREEN, KeyEvent.ALT_DOWN_MASK);
      PrntScrnItem = new macroMenuItem(macrosItem,"PrntScrn",' ', KeyEvent.VK_PRINTSCREEN, 0);
      F1Item = new macroMenuItem(macrosItem,"F1",'1', KeyEvent.VK_F1, 0);
      Alt_F1Item = new macroMenuItem(macrosItem,"Alt+F1",'F', KeyEvent.VK_F1, KeyEvent.ALT_DOWN_MASK);
      PauseItem = new macroMenuItem(macrosItem,"Pause",'U', KeyEvent.VK_PAUSE, 0);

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
      setPowerButton.setFocusable(false);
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
      setPowerButton.setToolTipText("Set power on-off");
      userListButton.setToolTipText("Show user list");
      uiSwitchButton.setToolTipText("Menubar UI Style");
      hotPlugButton.setToolTipText("Keyboard Mouse HotPlug");
      macroButton.setToolTipText("Action Macro");
      recButton.setToolTipText("Record");

      // These names are what actionPerformed compares, so translated texts do not affect dispatch;
      // the scale button and item use "Fit window size", which toggles full screen.
      moveOSDButton.setName("Move OSD");
      setHotKeyButton.setName("Set Hotkey");
      vStorageButton.setName("Virtual Storage");
      vKeyboardButton.setName("Virtual Keyboard");
      optionButton.setName("Options");
      scaleButton.setName("Fit window size");
      exitButton.setName("Exit");
      setPowerButton.setName("Set power on-off");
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
      setPowerOnItem.setToolTipText("Set Power On");
      setPowerOffItem.setToolTipText("Set Power Off");
      setPowerSoftOffItem.setToolTipText("Set Sft Power Off");
      setPowerResetItem.setToolTipText("Set Power Reset");
      userListItem.setToolTipText("Show user list");
      uiSwitchItem.setToolTipText("OSD UI Style");
      hotPlugItem.setToolTipText("Keyboard Mouse HotPlug");

      setHotKeyItem.setName("Set Hotkey");
      vStorageItem.setName("Virtual Storage");
      vKeyboardItem.setName("Virtual Keyboard");
      optionItem.setName("Options");
      scaleItem.setName("Fit window size");
      exitItem.setName("Exit");
      setPowerOnItem.setName("Set Power On");
      setPowerOffItem.setName("Set Power Off");
      setPowerSoftOffItem.setName("Set Sft Power Off");
      setPowerResetItem.setName("Set Power Reset");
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

      // This panel listens to both actions and mouse events of its buttons and items; mouse events
      // drive the tip label and dragging.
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
      setPowerButton.addActionListener(this);
      setPowerButton.addMouseListener(this);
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
      setPowerOnItem.addActionListener(this);
      setPowerOnItem.addMouseListener(this);
      setPowerOffItem.addActionListener(this);
      setPowerOffItem.addMouseListener(this);
      setPowerSoftOffItem.addActionListener(this);
      setPowerSoftOffItem.addMouseListener(this);
      setPowerResetItem.addActionListener(this);
      setPowerResetItem.addMouseListener(this);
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
      recStopItem.setEnabled(false);

      // Hold, Windows key and macro items go to macroActionListener, while the full-screen capture
      // item goes to actionPerformed.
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
      ipLabel = new JLabel(RemoteVideo.this.infoRepository.getConnInfo().getIp());

      add(moveOSDButton);
      add(setHotKeyButton);
      add(vStorageButton);
      add(vKeyboardButton);
      add(optionButton);
      add(scaleButton);
      add(exitButton);
      add(setPowerButton);
      add(userListButton);
      add(uiSwitchButton);
      add(hotPlugButton);
      add(macroButton);
      add(recButton);
      add(tipLabel);
      add(ipLabel);
      addMouseListener(this);
      addMouseMotionListener(this);

      PowerPopupMenu = new JPopupMenu();
      PowerPopupMenu.add(setPowerOnItem);
      PowerPopupMenu.add(setPowerOffItem);
      PowerPopupMenu.add(setPowerSoftOffItem);
      PowerPopupMenu.add(setPowerResetItem);

      ActionMarcoMenu = new JPopupMenu();
      ActionMarcoMenu.add(holdRightAltItem);
      ActionMarcoMenu.add(holdLeftAltItem);
      ActionMarcoMenu.add(rightWinKeyItem);
      ActionMarcoMenu.add(leftWinKeyItem);
      ActionMarcoMenu.add(macrosItem);

      recStartPopupMenu = new JPopupMenu();
      recStartPopupMenu.add(recStartItem);
      recStartPopupMenu.add(recStopItem);

      // Fixed 304x77 size, with the children placed by absolute bounds below.
      setSize(304,77);
      setLayout(null);

      // Buttons sit 23 pixels apart in one row starting at x = 5, with the power button last at x
      // = 281.
      moveOSDButton.setBounds(5, 5, moveOSDIcon.getIconWidth(), moveOSDIcon.getIconHeight());
      setHotKeyButton.setBounds(28, 5, setHotKeyIcon.getIconWidth(), setHotKeyIcon.getIconHeight());
      vStorageButton.setBounds(51, 5, vStorageIcon.getIconWidth(), vStorageIcon.getIconHeight());
      vKeyboardButton.setBounds(74, 5, vKeyboardIcon.getIconWidth(), vKeyboardIcon.getIconHeight());
      optionButton.setBounds(97, 5, optionIcon.getIconWidth(), optionIcon.getIconHeight());
      scaleButton.setBounds(120, 5, scaleIcon.getIconWidth(), scaleIcon.getIconHeight());
      exitButton.setBounds(143, 5, exitIcon.getIconWidth(), exitIcon.getIconHeight());
      userListButton.setBounds(166, 5, userListIcon.getIconWidth(), userListIcon.getIconHeight());
      uiSwitchButton.setBounds(189, 5, uiSwitchIcon.getIconWidth(), uiSwitchIcon.getIconHeight());
      hotPlugButton.setBounds(212, 5, hotPlugIcon.getIconWidth(), hotPlugIcon.getIconHeight());
      macroButton.setBounds(235, 5, macroIcon.getIconWidth(), macroIcon.getIconHeight());
      recButton.setBounds(258, 5, recIcon.getIconWidth(), recIcon.getIconHeight());
      setPowerButton.setBounds(281, 5, powerIcon.getIconWidth(), powerIcon.getIconHeight());
      tipLabel.setBounds(5, 29, 133, 19);
      ipLabel.setBounds(5, 53, 133, 19);
    }
	    
	    /**
	     * Performs preferred size within the layout management.
	     * Returns a preferred size Dimension.
	     * @return Dimension
	     */
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(235, 77);
		}
		
		/**
		 * Enables the buttons in ToolBarWindow
		 * @param isEnable
		 */
		public void enableButtons(boolean isEnable) {
			// The move, scale and record buttons keep their state.
			this.setHotKeyButton.setEnabled(isEnable);
			this.vStorageButton.setEnabled(isEnable);
			this.vKeyboardButton.setEnabled(isEnable);
			this.optionButton.setEnabled(isEnable);
			this.exitButton.setEnabled(isEnable);
			this.setPowerButton.setEnabled(isEnable);
			this.userListButton.setEnabled(isEnable);
			this.uiSwitchButton.setEnabled(isEnable);
			this.hotPlugButton.setEnabled(isEnable);
			this.macroButton.setEnabled(isEnable);
		}
		
		/**
		 * Changes dialog style from internal frame to dialog
		 * or dialog to internal frame
		 * @param bool
		 */
		public void changeDialogSytle(boolean bool) {
			// Moves each visible window into its internal frame when true, which means full
			// screen, or back into its dialog when false, and records the mode in the static
			// screnMode.
			screnMode = bool;
			if (bool) {
				if (hotKeyDialog.isVisible()) 
					frameSwitch(frameType.HOTKEY, true);
				if (vs.isVisible()) 
					frameSwitch(frameType.VIRTUALSTORAGE, true);
				if (kb.isVisible()) 
					frameSwitch(frameType.VIRTUALKEYBOARD, true);
				if (optionDialog.isVisible()) 
					frameSwitch(frameType.OPTION, true);
				if (userListDialog.isVisible()) 
					frameSwitch(frameType.PRIVILEGE, true);
				if (optionDialog.getSettingPane().isFrameVisible()) 
					optionDialog.getSettingPane().showProperUI();
			} else {
				if (hotKeyInFrame.isVisible()) 
					frameSwitch(frameType.HOTKEY, false);
				if (vsInFrame.isVisible()) 
					frameSwitch(frameType.VIRTUALSTORAGE, false);
				if (kbInFrame.isVisible()) 
					frameSwitch(frameType.VIRTUALKEYBOARD, false);
				if (optionInFrame.isVisible()) 
					frameSwitch(frameType.OPTION, false);
				if (privilegeInFrame.isVisible()) 
					frameSwitch(frameType.PRIVILEGE, false);
				if (optionDialog.getSettingPane().isFrameVisible()) 
					optionDialog.getSettingPane().showProperUI();
			}
		}
		
		/**
		 * Performs dialog window and internal frame switching.
		 * @param frame, isFrame
		 */
		public void frameSwitch(frameType frame, boolean isFrame) {
			// Re-parents a dialog's panels: adding a Swing component to one container removes it
			// from the other, so the dialog and its internal frame share the same panels and
			// state.
			if(frame == frameType.HOTKEY) {
				JPanel settingPanel = hotKeyDialog.settingPanel;
				JPanel monitorPanel = hotKeyDialog.monitorPanel;
				JPanel buttonPanel = hotKeyDialog.buttonPanel;

				if (isFrame) {
					hotKeyInFrame.setSize(hotKeyDialog.getWidth(), hotKeyDialog.getHeight());
					hotKeyInFrame.add(BorderLayout.NORTH, settingPanel);
					hotKeyInFrame.add(BorderLayout.CENTER, monitorPanel);
					hotKeyInFrame.add(BorderLayout.SOUTH, buttonPanel);
					hotKeyInFrame.pack();

					hotKeyDialog.setVisible(false);
					hotKeyInFrame.setVisible(true);
				}
				else {
					hotKeyDialog.add(BorderLayout.NORTH, settingPanel);
					hotKeyDialog.add(BorderLayout.CENTER, monitorPanel);
					hotKeyDialog.add(BorderLayout.SOUTH, buttonPanel);
	
					hotKeyInFrame.setVisible(false);
					hotKeyDialog.setVisible(true);
				}				
			}
			else if(frame == frameType.VIRTUALSTORAGE) {
				JTabbedPane jAllDevTPane = vs.getJAllDevTPane();
				JScrollPane jMsgScreenPanel = vs.getJMsgScreenPanel();

				if (isFrame) {
					vsInFrame.setSize(vs.getWidth(), vs.getHeight());
					vsInFramePane.add(jAllDevTPane);
					vsInFramePane.add(jMsgScreenPanel);

					vs.setVisible(false);
					vsInFrame.setVisible(true);
				}
				else {
					vs.add(jAllDevTPane);
					vs.add(jMsgScreenPanel);

					vsInFrame.setVisible(false);
					vs.setVisible(true);
				}
			}
			else if(frame == frameType.VIRTUALKEYBOARD) {
				MyKeyboardPanel keyboard = kb.keyboard;

				if (isFrame) {
					// Mac OS X gets a slightly larger frame.
					if (System.getProperty("os.name").equals("Mac OS X")) 
						kbInFrame.setSize(428, 165);
					else
						kbInFrame.setSize(414, 148);

					// language codes of the on-screen keyboard
					if (kb.keyboard.m_nLanguage == 1) 
						kbInFrame.setTitle("English keyboard");
					else if (kb.keyboard.m_nLanguage == 3) 
						kbInFrame.setTitle("Chinese(traditional) keyboard");
					else if (kb.keyboard.m_nLanguage == 4) 
						kbInFrame.setTitle("Japanese keyboard");
					else if (kb.keyboard.m_nLanguage == 5) 
						kbInFrame.setTitle("German keyboard");
					else if (kb.keyboard.m_nLanguage == 6) 
						kbInFrame.setTitle("French keyboard");
					else if (kb.keyboard.m_nLanguage == 7) 
						kbInFrame.setTitle("Spanish keyboard");
					else if (kb.keyboard.m_nLanguage == 8) 
						kbInFrame.setTitle("Korean keyboard");
					else if (kb.keyboard.m_nLanguage == 9) 
						kbInFrame.setTitle("Italian keyboard");
					else if (kb.keyboard.m_nLanguage == 10) 
						kbInFrame.setTitle("United Kingdom keyboard");
					else if (kb.keyboard.m_nLanguage == 11) 
						kbInFrame.setTitle("Swiss keyboard");
					
					kbInFrame.add(keyboard);

					kb.setVisible(false);
					kbInFrame.setVisible(true);
				}
				else {
					kb.add(keyboard);
					kbInFrame.setVisible(false);
					kb.setVisible(true);
				}
			}
			else if(frame == frameType.OPTION) {
				JTabbedPane tabbedPane = optionDialog.getTabbedPane();
				JPanel buttonPane = optionDialog.getButtonPane();

				if (isFrame) {
					optionInFrame.setSize(optionDialog.getWidth(), optionDialog.getHeight());
					optionInFrame.add(BorderLayout.NORTH ,tabbedPane);
					optionInFrame.add(BorderLayout.SOUTH ,buttonPane);
					optionInFrame.pack();

					optionDialog.setVisible(false);
					optionInFrame.setVisible(true);
				}
				else {
					optionDialog.add(BorderLayout.NORTH, tabbedPane);
					optionDialog.add(BorderLayout.SOUTH, buttonPane);
					optionDialog.pack();

					optionInFrame.setVisible(false);
					optionDialog.setVisible(true);
				}
			}
			else if(frame == frameType.PRIVILEGE) {
				JPanel tablePanel = userListDialog.getTablePanel();
				JPanel buttonPanel = userListDialog.getButtonPanel();

				if (isFrame) {
					privilegeInFrame.setSize(userListDialog.getWidth(), userListDialog.getHeight());
					privilegeInFrame.add(BorderLayout.NORTH, tablePanel);
					privilegeInFrame.add(BorderLayout.SOUTH, buttonPanel);
					privilegeInFrame.pack();

					userListDialog.setVisible(false);
					privilegeInFrame.setVisible(true);
				}
				else {
					userListDialog.add(BorderLayout.NORTH, tablePanel);
					userListDialog.add(BorderLayout.SOUTH, buttonPanel);

					privilegeInFrame.setVisible(false);
					userListDialog.setVisible(true);
				}						
			}

		}
		
		/**
		 * Deactivates all internal frame.
		 */
		public void deFocusAllInFrame() {
			// Deselects each visible internal frame; a veto from any frame stops the rest and is
			// printed.
			try {
				if (hotKeyInFrame.isVisible())
					hotKeyInFrame.setSelected(false);
				if (vsInFrame.isVisible())
					vsInFrame.setSelected(false);
				if (kbInFrame.isVisible())
					kbInFrame.setSelected(false);
				if (optionInFrame.isVisible())
					optionInFrame.setSelected(false);
				if (privilegeInFrame.isVisible())
					privilegeInFrame.setSelected(false);
			} catch (PropertyVetoException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Switch remote video viewer style from menubar to On Screen Display(OSD),
		 * or from OSD to menubar.
		 */
		public void switchUIStyle() {
			// Shows either the menubar or this toolbar according to the current style; the set
			// call writes back the value just read.
			UserInterfaceStyle userInterfaceStyle = kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle();

			if(userInterfaceStyle == UserInterfaceStyle.MENUBAR) {
				parent.menuBar.setVisible(true);
				this.setVisible(false);
				kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(UserInterfaceStyle.MENUBAR);
			} else if(userInterfaceStyle == UserInterfaceStyle.OSD) {
				parent.menuBar.setVisible(false);
				this.setVisible(true);
				kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(UserInterfaceStyle.OSD);
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			
			// Dispatches on the source component's name.
			GraphicsDevice device = GraphicsEnvironment
					.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			String cmd;
			
			// Both branches read the name the same way.
			if (RemoteVideo.this.kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.OSD) {
				AbstractButton btn = (AbstractButton) e.getSource();
				cmd =  btn.getName();
			} else {
				AbstractButton item = (AbstractButton)e.getSource();
				cmd = item.getName();
			}
				
			if (cmd.equals("Move OSD")) {
				// do nothing
			} else if (cmd.equals("Set Hotkey")) {
				// Dialogs open as internal frames in full screen and as separate windows
				// otherwise.
				if (device.getFullScreenWindow() != null) {
					frameSwitch(frameType.HOTKEY,true);
				} else {
					frameSwitch(frameType.HOTKEY,false);
				}
			} else if (cmd.equals("Virtual Storage")) {
				if (device.getFullScreenWindow() != null) {
					frameSwitch(frameType.VIRTUALSTORAGE, true);
				} else {
					frameSwitch(frameType.VIRTUALSTORAGE,false);
				}
			} else if (cmd.equals("Virtual Keyboard")) {
				if (device.getFullScreenWindow() != null) {
					frameSwitch(frameType.VIRTUALKEYBOARD,true);
				} else {
					frameSwitch(frameType.VIRTUALKEYBOARD,false);
					
				}
			} else if (cmd.equals("Options")) {
				// Refreshes native settings, sleeps 500 ms in the listener, pulls the settings
				// into OptionInfo and lets the option dialog read them before it is shown.
				RemoteVideo.this
						.updateInfo();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				RemoteVideo.this.syncInfo();
				RemoteVideo.this.optionDialog.processOptionInfo();

				if (device.getFullScreenWindow() != null) {
					frameSwitch(frameType.OPTION,true);
				} else {
					frameSwitch(frameType.OPTION,false);
				}
			} else if (cmd.equals("Fit window size")) {
				RemoteVideo.this.enableFullScreen();
			} else if (cmd.equals("Fit remote size")) {
				if (RemoteVideo.this.parent.getExtendedState() ==  JFrame.MAXIMIZED_BOTH)
					RemoteVideo.this.parent.setExtendedState(JFrame.NORMAL);
				RemoteVideo.this.parent.setSize(320, 240);
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						RemoteVideo.this.parent.setResizable(true);
						RemoteVideo.this.parent.pack();
						RemoteVideo.this.parent.setResizable(!RemoteVideo.this.kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
					}});
			} else if (cmd.equals("Set Power On")) {
				// Each power command calls its native method; with isSynPowerStatus set, the four
				// items are enabled to match the state that command leads to.
				RemoteVideo.this.setPowerOn();
				if(isSynPowerStatus){
					setPowerOnItem.setEnabled(false);
					setPowerOffItem.setEnabled(true);
					setPowerSoftOffItem.setEnabled(true);
					setPowerResetItem.setEnabled(true);
				}
				System.out.println("ON");
			} else if (cmd.equals("Set Power Off")) {
				RemoteVideo.this.setPowerOff();
				if(isSynPowerStatus){
					setPowerOnItem.setEnabled(true);
					setPowerOffItem.setEnabled(false);
					setPowerSoftOffItem.setEnabled(false);
					setPowerResetItem.setEnabled(false);
				}
				System.out.println("OFF");
			} else if (cmd.equals("Set Sft Power Off")) {
				RemoteVideo.this.setSoftPowerOff();
				if(isSynPowerStatus){
					setPowerOnItem.setEnabled(true);
					setPowerOffItem.setEnabled(false);
					setPowerSoftOffItem.setEnabled(false);
					setPowerResetItem.setEnabled(false);
				}
				System.out.println("Software OFF");
			} else if (cmd.equals("Set Power Reset")) {
				RemoteVideo.this.setPowerReset();
				if(isSynPowerStatus){
					setPowerOnItem.setEnabled(false);
					setPowerOffItem.setEnabled(true);
					setPowerSoftOffItem.setEnabled(true);
					setPowerResetItem.setEnabled(true);
				}
				System.out.println("Reset");
			} else if (cmd.equals("Exit")) {
				// In full screen the confirmation is an internal dialog inside the window.
				boolean fullscreen = (null != device.getFullScreenWindow()) ? true		: false;
				int choice=0;				
				if(fullscreen){
					choice = JOptionPane.showInternalConfirmDialog(RemoteVideo.this.parent.getContentPane(),RemoteVideo.this.optionDialog.getCurrentUIString()[3] + "?",RemoteVideo.this.optionDialog.getCurrentUIString()[0],JOptionPane.YES_NO_OPTION);
				}else{
					choice = JOptionPane.showConfirmDialog(RemoteVideo.this.parent,RemoteVideo.this.optionDialog.getCurrentUIString()[3] + "?",RemoteVideo.this.optionDialog.getCurrentUIString()[0],JOptionPane.YES_NO_OPTION);
				}
				switch(choice){ 
				case JOptionPane.YES_OPTION:
					RemoteVideo.this.closeRemoteVideo();
					break; 
				}
			} else if (cmd.equals("Show user list")) {
				if (device.getFullScreenWindow() != null) {
					frameSwitch(frameType.PRIVILEGE,true);
				} else {
					frameSwitch(frameType.PRIVILEGE,false);				
				}
			} else if (cmd.equals("Toggle UI Style")) {
				if (RemoteVideo.this.kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.OSD) {
					RemoteVideo.this.kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(UserInterfaceStyle.MENUBAR);
				} else {
					RemoteVideo.this.kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(UserInterfaceStyle.OSD);
				}
				switchUIStyle();
			} else if (cmd.equals("Start Record Remote Framebuffer")) {
				// Asks for a file, adds ".avi" if missing, asks for a size from
				// SUPPORTED_VIDEO_RESOLUTION and starts a recorder; cancelling either dialog
				// returns with nothing changed.
				recordPath = FullScreenFileChooser.showSaveDialog(RemoteVideo.this.parent, RemoteVideo.this.parent, (new VideoFilter()));
				
				Object choice = null;
				int newWidth = 0, newHeight = 0;
				
				if (recordPath == null)
					return;
				else if (!recordPath.endsWith(".avi"))
					recordPath = recordPath.concat(".avi");
				
				if(null == device.getFullScreenWindow()){									
					choice = JOptionPane.showInputDialog(RemoteVideo.this.parent.getContentPane(),
					"video width?", "title", JOptionPane.QUESTION_MESSAGE, null,
					SUPPORTED_VIDEO_RESOLUTION, SUPPORTED_VIDEO_RESOLUTION[2]);
				}else{
					choice = JOptionPane.showInternalInputDialog(RemoteVideo.this.parent.getContentPane(),
					"video width?", "title", JOptionPane.QUESTION_MESSAGE, null,
					SUPPORTED_VIDEO_RESOLUTION, SUPPORTED_VIDEO_RESOLUTION[2]);
				}
			
				if(choice==null) return;
				String resolution = (String)choice;

				// "800x600" splits into 800 and 600.
				String[] res = resolution.split("x");
				newWidth = Integer.parseInt(res[0]);
				newHeight = Integer.parseInt(res[1]);

				// A recorder that cannot be made leaves the menu, timer and recording state as
				// they were.
				try {
					// Records from mergeBI at videoFps frames per second with the chosen width and
					// height.
					vr = new VideoRecorder(new File (recordPath), mergeBI, videoFps, newWidth, newHeight);
					vr.start();
				} catch (IOException e1) {
					e1.printStackTrace();
					return;
				}
				RemoteVideo.this.recordTime=0;
				recStartItem.setEnabled(false);
				recStopItem.setEnabled(true);				
				// Auto-stop schedules StopRecordTask after getRecLength() minutes; 5 minutes is 5
				// * 60 * 1000 = 300,000 ms.
				if(RemoteVideo.this.kvmInfoRepository.getOptinoInfo().isRecAutoStop()){
					recScheduler = new Timer();
					long time = RemoteVideo.this.kvmInfoRepository.getOptinoInfo().getRecLength();					
					recScheduler.schedule(new StopRecordTask(), time*60*1000);
				}
				
				RemoteVideo.this.kvmInfoRepository.getOptinoInfo().setRecording(true);				
			} else if (cmd.equals("Stop Record Remote Framebuffer")) {
				// Stops the recorder, resets the items and cancels a pending auto-stop.
				RemoteVideo.this.vr.stop();
				recStartItem.setEnabled(true);
				recStopItem.setEnabled(false);				
				RemoteVideo.this.kvmInfoRepository.getOptinoInfo().setRecording(false);
				if(RemoteVideo.this.recScheduler!=null){
					RemoteVideo.this.recScheduler.cancel();
					RemoteVideo.this.recScheduler = null;
				}
			} else if (cmd.equals("Keyboard Mouse HotPlug")) {
				RemoteVideo.this.hotPlug();
			} else if (cmd.equals("Action Macro")) {
				ActionMarcoMenu.show(macroButton, 0, 0);
			} else if (cmd.equals("Record")) {
				recStartPopupMenu.show(recButton, 0, 0);
			} else if (cmd.equals("Set power on-off")) {
				PowerPopupMenu.show(setPowerButton, 0, 0);
				System.out.println("Set power on & off");
			} 
			else if(cmd.equals("Full Screen")){
				// Writes mergeBI as JPEG to a temporary file named after the current time, then
				// asks where to save and copies the file there, appending ".jpg" if missing.
				File tmpImage = null;
				RemoteVideo.this.tmpImagePath = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + System.currentTimeMillis() + ".data";
				if(RemoteVideo.this.tmpImagePath!=null)
				{
					try{				
						tmpImage = new File(RemoteVideo.this.tmpImagePath);
						 ImageIO.write(mergeBI, "jpg", tmpImage);
					} catch (IOException ie) {
						ie.printStackTrace();
					}
				}
					
				RemoteVideo.this.saveImagePath = FullScreenFileChooser.showSaveDialog(RemoteVideo.this.parent, RemoteVideo.this.parent, (new ImageFilter()));				
				if(RemoteVideo.this.saveImagePath!=null){
					if(tmpImage!=null){
						if (!RemoteVideo.this.saveImagePath.endsWith(".jpg"))
							saveImagePath = saveImagePath.concat(".jpg");
						RemoteVideo.CopyFile.copyfile(tmpImage, new File(RemoteVideo.this.saveImagePath));
					}
					RemoteVideo.this.saveImagePath = null;
				}
			}
		}

		public void setTitle (String title){
			tipLabel.setText(title);
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {
			// Panel events are consumed; buttons show their tooltip in the tip label.
			Object obj = e.getSource();
			if (obj instanceof JPanel) {
				e.consume();
			}
			else if (obj instanceof JButton) {
				JButton btn = (JButton) e.getSource();
				tipLabel.setText(btn.getToolTipText());
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			Object obj = e.getSource();
			if (obj instanceof JPanel) {
				e.consume();
			}
			else if (obj instanceof JButton) {
			}			
		}

		@Override
		public void mouseExited(MouseEvent e) {
			Object obj = e.getSource();
			if (obj instanceof JPanel) {
				// Leaving the toolbar returns focus to the video panel so keys go to the remote
				// side.
				RemoteVideo.this.self.requestFocusInWindow();
				e.consume();
			} else if (obj instanceof JButton) {
				// Leaving a button restores the label to the resolution or "No Signal".
				if (RemoteVideo.this.noSignal)
					setTitle("No Signal");
				else
					setTitle(RemoteVideo.this.resWidth + " X " + RemoteVideo.this.resHeight);
			}
		}		

		@Override
		public void mousePressed(MouseEvent e) {
			Object obj = e.getSource();
			if (obj instanceof JPanel) {
				e.consume();

			} else if (obj instanceof JButton) {
				JButton btn = (JButton) e.getSource();
				String cmd = btn.getName();
				// The press point inside the move button is kept as the drag anchor.
				if (cmd.equals("Move OSD")) {
					pressedX = e.getX();
					pressedY = e.getY();
				}

			}
		}
		
		@Override
		public void mouseDragged(MouseEvent e) {
			Object obj = e.getSource();
			if (obj instanceof JPanel) {
				e.consume();

			} else if (obj instanceof JButton) {
				JButton btn = (JButton) e.getSource();
				String cmd = btn.getName();
				// Moves the toolbar by the drag distance and clamps it to the remote screen size:
				// with resWidth 1024 and width 304, newX 800 becomes 720, and negative values
				// become 0.
				if (cmd.equals("Move OSD")) {
					btn.setCursor(new Cursor(Cursor.MOVE_CURSOR));
					Point currentPosition = btn.getParent().getLocation();
					int newX = currentPosition.x + (e.getX() - pressedX);
					int newY = currentPosition.y + (e.getY() - pressedY);
					// keep the toolbar inside the remote screen area
					if ((newX + btn.getParent().getWidth()) > resWidth)
						newX = resWidth - btn.getParent().getWidth();
					if ((newY + btn.getParent().getHeight()) > resHeight)
						newY = resHeight - btn.getParent().getHeight();
					if(newX < 0)
						newX = 0;
					if(newY < 0)
						newY = 0;
					btn.getParent().setLocation(newX, newY);
				}
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			Object obj = e.getSource();
			if (obj instanceof JPanel) {
				e.consume();
			} else if (obj instanceof JButton) {
			}
		}	
		
		@Override
		public void mouseClicked(MouseEvent e) {
			Object obj = e.getSource();
			if (obj instanceof JPanel) {
				e.consume();
			} else if (obj instanceof JButton) {
			}
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			// Fills a light grey rounded rectangle when redraw is set, and draws the same shape at
			// the merge image's origin through gm.
			boolean redraw;
			synchronized (lock) {
				redraw = RemoteVideo.this.redraw;
			}
			
			if (redraw) {			
				g.setColor(Color.LIGHT_GRAY);
				g.fillRoundRect(0, 0, getWidth(), getHeight(), 25, 25);
				RemoteVideo.this.gm.setColor(Color.LIGHT_GRAY);
				RemoteVideo.this.gm.fillRoundRect(0, 0, getWidth(), getHeight(), 25, 25);
			}else{
				System.out.println("toolbar skip redraw...");
			}
		}

        /**
         * Handles the macro menu: hot key items are dispatched, other items are matched by name.
         */
        public class macroActionListener implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent e) {
                // An exact class check: macroMenuItem instances dispatch their stored key
                // combination, and other items are matched by name.
                if (e.getSource().getClass().equals(macroMenuItem.class)) {
                    macroMenuItem menuItem = (macroMenuItem) e.getSource();
                    menuItem.dispatchHotKey();
                } else {
                    int virtualKey, scanKey, extendedKey, value, keyCode;
                    JMenuItem item = (JMenuItem) e.getSource();
                    String menuCaption = item.getName();
                    if (menuCaption.equals("Hold Right Alt Key")) {
                        keyCode = KeyEvent.VK_ALT;
                        // Hold items press the key (value 1) when checked and release it (0) when
                        // unchecked, and set the flag that processKeyEvent and closeRemoteVideo
                        // use.
                        macroHoldRightAlt = item.isSelected() ? true : false;
                        virtualKey = KeyMap.VKtoHID(keyCode, KeyEvent.KEY_LOCATION_RIGHT);
                        scanKey = KeyMap.VKtoHID(keyCode, KeyEvent.KEY_LOCATION_RIGHT);
                        extendedKey = KeyMap.isExtendedKey(keyCode) ? 0x01 : 0x00;
                        value = item.isSelected() ? 0x01 : 0x00;
                        keyboardAction(virtualKey, scanKey, extendedKey, value, 0, 0, 0);
                    } else if (menuCaption.equals("Hold Left Alt Key")) {
                        keyCode = KeyEvent.VK_ALT;
                        macroHoldLeftAlt = item.isSelected() ? true : false;
                        virtualKey = KeyMap.VKtoHID(keyCode);
                        scanKey = KeyMap.VKtoHID(keyCode, KeyEvent.KEY_LOCATION_LEFT);
                        extendedKey = KeyMap.isExtendedKey(keyCode) ? 0x01 : 0x00;
                        value = item.isSelected() ? 0x01 : 0x00;
                        keyboardAction(virtualKey, scanKey, extendedKey, value, 0, 0, 0);
                    } else if (menuCaption.equals("Right Windows Key")) {
                    } else if (menuCaption.equals("Hold Right Windows Key")) {
                        holdRightWin = item.isSelected() ? true : false;
                        keyCode = KeyEvent.VK_WINDOWS;
                        virtualKey = KeyMap.VKtoHID(keyCode, KeyEvent.KEY_LOCATION_STANDARD);
                        // KEY_LOCATION_STANDARD selects the right-hand key, where "Hold Left
                        // Windows Key" uses KEY_LOCATION_UNKNOWN.
                        scanKey = KeyMap.VKtoHID(keyCode, KeyEvent.KEY_LOCATION_STANDARD);
                        extendedKey = KeyMap.isExtendedKey(keyCode) ? 0x01 : 0x00;
                        value = item.isSelected() ? 0x01 : 0x00;
                        keyboardAction(virtualKey, scanKey, extendedKey, value, 0, 0, 0);
                    } else if (menuCaption.equals("Type Right Windows Key")) {
                        keyCode = KeyEvent.VK_WINDOWS;
                        virtualKey = KeyMap.VKtoHID(keyCode, KeyEvent.KEY_LOCATION_STANDARD);
                        scanKey = KeyMap.VKtoHID(keyCode, KeyEvent.KEY_LOCATION_STANDARD);
                        extendedKey = KeyMap.isExtendedKey(keyCode) ? 0x01 : 0x00;
                        // Type items send press then release in NORMAL mode and one
                        // press-and-release (2) in STABLE mode.
                        if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL) {
                            keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x01, 0, 0, 0);
                            keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x00, 0, 0, 0);
                        } else if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE) {
                            keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x02, 0, 0, 0);
                        }
                    } else if (menuCaption.equals("Left Windows Key")) {
                    } else if (menuCaption.equals("Hold Left Windows Key")) {
                        holdLeftWin = item.isSelected() ? true : false;
                        keyCode = KeyEvent.VK_WINDOWS;
                        virtualKey = KeyMap.VKtoHID(keyCode);
                        scanKey = KeyMap.VKtoHID(keyCode, KeyEvent.KEY_LOCATION_UNKNOWN);
                        extendedKey = KeyMap.isExtendedKey(keyCode) ? 0x01 : 0x00;
                        value = item.isSelected() ? 0x01 : 0x00;
                        keyboardAction(virtualKey, scanKey, extendedKey, value, 0, 0, 0);
                    } else if (menuCaption.equals("Type Left Windows Key")) {
                        keyCode = KeyEvent.VK_WINDOWS;
                        virtualKey = KeyMap.VKtoHID(keyCode);
                        scanKey = KeyMap.VKtoHID(keyCode, KeyEvent.KEY_LOCATION_UNKNOWN);
                        extendedKey = KeyMap.isExtendedKey(keyCode) ? 0x01 : 0x00;
                        if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL) {
                            keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x01, 0, 0, 0);
                            keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x00, 0, 0, 0);
                        } else if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE) {
                            keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x02, 0, 0, 0);
                        }
                    } else if (menuCaption.equals("Hold Left/Right Windows Key")) {
                        // Sets both Windows hold flags without sending any key.
                        holdRightWin = item.isSelected() ? true : false;
                        holdLeftWin = item.isSelected() ? true : false;
                    } else if (menuCaption.equals("Macros")) {
                        System.out.println("Macros");
                    } else if (menuCaption.equals("Keyboard pass-through")) {
                        System.out.println("Keyboard pass-through");
                    } else if (menuCaption.equals("Soft Keyboard")) {
                        System.out.println("Soft Keyboard");
                    }
                }
            }

        }

        /**
         * Menu item that adds itself to the given menu and carries its own HotKey; the setters
         * change that HotKey in place.
         */
        public class macroMenuItem extends JMenuItem {
            private HotKey hotKey;

            macroMenuItem(JMenu menu, String caption, char mnemonic, int keyCode, int modifiers) {
                super(caption, mnemonic);
                menu.add(this);
                hotKey = new HotKey(keyCode, modifiers);
            }

            macroMenuItem(JMenu menu, String caption, char mnemonic, HotKey key) {
                super(caption, mnemonic);
                menu.add(this);
                hotKey = new HotKey(key.getKeyCode(), key.getModifier());
            }

            public void setHotKey(int keyCode, int modifiers) {
                hotKey.setKeyCode(keyCode);
                hotKey.setModifier(modifiers);
            }

            public void setHotKey(HotKey key) {
                hotKey.setKeyCode(key.getKeyCode());
                hotKey.setModifier(key.getModifier());
            }

            public HotKey getHotKey() {
                return hotKey;
            }

            /**
             * Presses Ctrl, Shift and Alt as the modifiers require, sends the key (press and
             * release in NORMAL mode, one press-and-release in STABLE mode, nothing otherwise),
             * then releases the modifiers in the same order. For Ctrl+Alt+Del the sequence is Ctrl
             * down, Alt down, Delete, Ctrl up, Alt up.
             */
            public void dispatchHotKey() {
                System.out.println(hotKey.getKeyCode());
                System.out.println(hotKey.getModifier());
                int virtualKey, scanKey, extendedKey;
                if ((hotKey.getModifier() & InputEvent.CTRL_DOWN_MASK) != 0) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_CONTROL) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x01, 0, 0, 0);
                }
                if ((hotKey.getModifier() & InputEvent.SHIFT_DOWN_MASK) != 0) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_SHIFT) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x01, 0, 0, 0);
                }
                if ((hotKey.getModifier() & InputEvent.ALT_DOWN_MASK) != 0) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x01, 0, 0, 0);
                }
                if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL) {
                    virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    scanKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    extendedKey = KeyMap.isExtendedKey(hotKey.getKeyCode()) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x01, 0, 0, 0);
                    virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    scanKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    extendedKey = KeyMap.isExtendedKey(hotKey.getKeyCode()) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x00, 0, 0, 0);
                } else if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE) {
                    virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    scanKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    extendedKey = KeyMap.isExtendedKey(hotKey.getKeyCode()) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x02, 0, 0, 0);
                }
                // release the modifiers again
                if ((hotKey.getModifier() & InputEvent.CTRL_DOWN_MASK) != 0) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_CONTROL) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x00, 0, 0, 0);
                }
                if ((hotKey.getModifier() & InputEvent.SHIFT_DOWN_MASK) != 0) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_SHIFT) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x00, 0, 0, 0);
                }
                // Alt stays down while the left Alt hold is active, so the held state survives the
                // macro.
                if ((hotKey.getModifier() & InputEvent.ALT_DOWN_MASK) != 0 && !macroHoldLeftAlt) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x00, 0, 0, 0);
                }
            }
        }
	}

	/**
	 * Selects which dialog frameSwitch moves.
	 */
	private enum frameType {HOTKEY, VIRTUALSTORAGE, VIRTUALKEYBOARD, OPTION, PRIVILEGE}
}
