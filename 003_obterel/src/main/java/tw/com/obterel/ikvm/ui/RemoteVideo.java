package tw.com.obterel.ikvm.ui;
import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Robot;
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
	private static final int MAX_RES_HEIGHT = 1200;
	// The default screen resolution
	private static final int DEFAULT_RES_WIDTH = 640;
	private static final int DEFAULT_RES_HEIGHT = 480;

	// The bits-per-pixel of the graphics context
	private static final int BITS_PER_PIXEL = 32;

	// The bit masks for producing color
	private static final int RED_MASK = 255;
	/**
	 * Red sits in the low byte, green in bits 8-15 and blue in bits 16-23, so a pixel int reads
	 * 0x00BBGGRR and pure red is 0x000000FF. There is no alpha mask.
	 */
	private static final int GREEN_MASK = 255 << 8;
	private static final int BLUE_MASK = 255 << 16;

	/**
	 * The band order must match the mask order given to each DirectColorModel below.
	 */
	private static final int BAND_MASK[] = { RED_MASK, GREEN_MASK, BLUE_MASK };

	private static final String[] SUPPORTED_VIDEO_RESOLUTION = { "640x480", "800x600", "1024x768", "1280x1024" };

	/**
	 * Common Fields
	 */
	private Viewer parent;

	private RemoteVideo self;

	// The resolution
	private Dimension resolution;

	private InfoRepository infoRepository;

	private KVMInfoRepository kvmInfoRepository;

	private int resWidth;

	private int resHeight;

	private int[] rawData;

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

	private DataBuffer mergeDbInt;

	private WritableRaster mergeWriteableRaster;

	private int[] mergeRawData;

	private ColorModel mergeDirectCM;

	private Graphics gm;

	/**
	 * Cursor screen 
	 */
	private int cursorWidth;

	private int cursorHeight;

	private int[] cursorPosition, cursorPositionClone;

	private int[] cursorData;

	private DataBuffer cursorDBInt;

	private WritableRaster cursorWriteableRaster;

	private ColorModel cursorDirectCM;

	private BufferedImage cursorBI;

	/**
	 * Buffer between ikvm and java
	 */
	private ByteBuffer frameBuffer;
	private ByteBuffer cursorBuffer;

	private Timer scheduler, recScheduler;
	
	private Timer keyScheduler;
	/**
	 * Indicator of mouse state
	 */
	private int mouseState;

	// The FPS
	private int refreshRate;
	private double refreshTime;

	// Default image  scale
	public boolean adjustSize;

	private boolean shown;

	// No Signal
	private boolean noSignal;
	
	private boolean doDecode;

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
	private int dirtyCursorH = 0;
	private int dirtyCursorPosX = 0;
	private int dirtyCursorPosY = 0;

	/**
	 * Thread 
	 */
	private Thread quickCursorThread;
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

	public static UserListFrame userListDialog;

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
	
	private WebStatus wStatus;
	/**
	 *Hot Key
	 */
	private boolean macroHoldRightAlt;
	private boolean macroHoldLeftAlt;
	private boolean holdRightWin;
	private boolean holdLeftWin;
	private HotKey[] hotkeys;

	private keyInfo pressedKey;
	private keyInfo taskKey;
	private repeatKeyTask rKeyTask;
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

	public boolean getKMEnabled(){
		return keyboardMouseEnabled;		
	}
	private boolean videoEnabled;
	public boolean getVideoEnabled(){
		return videoEnabled;		
	}
	
	/**
	 * smm
	 */
	public static native void sendPrivilegeCtrl(int port,int mode, byte[] data);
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
		vmEnalbed = 1;
		arrayList = new ArrayList<Rectangle>();
		pressedKeys = new ArrayList<Integer>();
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
		mergeDbInt = new DataBufferInt(mergeRawData, resWidth * resHeight);
		mergeDirectCM = new DirectColorModel(BITS_PER_PIXEL, RED_MASK, GREEN_MASK,
				BLUE_MASK);

		// Initial cursor picture data
		cursorWidth = -1;
		cursorHeight = -1;
		cursorPosition = new int[5];
		cursorPositionClone = new int[5];
		// The cursor image is fixed at 64 x 64 pixels, which is 4096 ints.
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
		cursorBuffer = ByteBuffer.allocateDirect(16404);

		// This must run after both direct buffers exist. On reconnect the native side is handed
		// these same buffers again.
		init(RemoteVideo.class, frameBuffer, cursorBuffer);

		this.setFocusable(true);
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		// add MouseWheelEvent
		this.addMouseWheelListener(this);
		// This lets Tab and Shift+Tab reach the listeners instead of moving focus.
		setFocusTraversalKeysEnabled(false);
		// With no layout manager, the internal frames below are placed by setLocation and setSize.
		setLayout(null);
		setBackground(Color.WHITE);
		// The threads are created here but started only by go.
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
			// The Robot is static and created only once for all instances. If the platform refuses
			// one, the AWTException is ignored and smmRobot stays null.
			if (smmRobot==null){
				smmRobot = new Robot();
			}
		}catch(AWTException awtexc){
			
		}
	}
	// Load hot key when starting
	private void loadHotKey(){
		Preferences prefer = Preferences.userNodeForPackage(this.getClass());

		// There is one entry per hot key slot, so KVMParam.HOT_KEY_STRING and both default arrays
		// must hold at least seven entries. Values are stored as "<name>_KeyCode" and
		// "<name>_Modifier", and missing preferences fall back to the defaults.
		for ( int i=0 ; i<hotkeys.length ; i++ )
		{
			int keyCode;
			int modifier;
			String keyName = KVMParam.HOT_KEY_STRING[i];
			keyCode = prefer.getInt(keyName+"_KeyCode", KVMParam.DEFAULT_HOST_KEY_KEY_CODE[i]);
			modifier = prefer.getInt(keyName+"_Modifier", KVMParam.DEFAULT_HOST_KEY_MODIFIER[i]);
			hotkeys[i] = new HotKey(keyCode, modifier);

		}
	}

	// Start the decode, worker and catch threads and the periodic tasks
	public void go(){
		// Each thread may be started only once, so a second call to go throws
		// IllegalThreadStateException.
		decodeThread.start();		
		workerThread.start();
		catchThread.start();
		scheduleTasks();
	}
	// Start the threads that will perform periodic tasks
	private void scheduleTasks() {
		// Set periodic task for keep alive
		resetTask = new ResetTask();
		keepAliveTask = new keepAliveTask();
		optionTask = new OptionTask();
		scheduler = new Timer();
		// All three tasks share the one Timer thread, so a task blocked in
		// BlockThreadWithAbnormalConnect holds up the others. Each first runs after 10 ms, then
		// every 1 s, 3 s and 1 s.
		scheduler.schedule(resetTask, 10, 1000);
		scheduler.schedule(keepAliveTask, 10, 3000);
		scheduler.schedule(optionTask, 10, 1000);
	}
	// Cancel timer thread
	private void cancelTasks() {
		// Timer.cancel drops every scheduled task, and the timer cannot be reused afterwards. This
		// is why scheduleTasks builds a new Timer and new tasks each time.
		scheduler.cancel();	
	}
	// Retry reconnecting
	private boolean connectionRetry(){
		int cnt = 0;
		boolean isKeepActive = false;
		parent.setAlwaysOnTop(true);
		// Tasks are stopped before the native session is destroyed, so no keep-alive runs against
		// it. Both image arrays are zeroed so no stale picture remains.
		cancelTasks();
		destory();
		Arrays.fill(rawData, 0);
		Arrays.fill(mergeRawData, 0);

		// At most three attempts are made, sleeping 1 s after each failure, so a dead link is
		// given up after roughly 3 s plus the call times. An interrupt only cuts one sleep short.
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
			// A live link is not enough: the user must still be valid, otherwise the retry counts
			// as failed.
			boolean b=RMConnection.checkValidUser(infoRepository.getUserInfo());
			if(!b){
				isKeepActive=false;
			}else{
				// This re-initialises with the same buffers and requests a fresh image before the
				// periodic tasks resume.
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
		if(toolbar != null) {
			// Get scaling factor
			float scale = 100.0f / (float)kvmInfoRepository.getOptinoInfo().getImageScale();
			
			// Calculate the location
			int x = (int)((float)resWidth / scale) - toolbar.getWidth() - 20;
			int y = (int)((float)resHeight / scale) - toolbar.getHeight() - 20;
			
			toolbar.setLocation(x, y);
		}
	}
	public void BlockThreadWithAbnormalConnect(){
		// This polls every 500 ms with no time limit until thread_normal_start is 1. An interrupt
		// is printed and the wait goes on.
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
	
	public void errorHandler(final int errReason){
		String errParams[] = null;
		boolean isCloseRemoteVideo = true;
		new JOptionPane();

		// Once the options dialog exists, strings come from it, so messages follow its current
		// language. errParams must hold at least 99 entries.
		if (optionDialog==null)
			errParams=infoRepository.getUIString();
		else
			errParams=optionDialog.getCurrentUIString();
		
		switch (errReason)
		{
		// Connection failure: retry before closing
		case -1:
			if (connectionRetry())
				isCloseRemoteVideo=false;
			else {
				if (wStatus == WebStatus.ONLINE) {
					// Message type 0 is JOptionPane.ERROR_MESSAGE. The text shown depends on
					// whether the status is still ONLINE.
					JOptionPane.showMessageDialog(parent, "Connection disconnected", errParams[94], 0);
				} else {
					JOptionPane.showMessageDialog(parent, errParams[54], errParams[94], 0);
				}
			}
			break;
		case -9:
			// For codes -6 to -9, closeRemoteVideo runs first. Because isCloseRemoteVideo stays
			// true, the window closing event is then sent as well.
			JOptionPane.showMessageDialog(parent, "Connection disconnected due to RAID upgrade!", errParams[94], 0);
			closeRemoteVideo();
			break;
		case -8:
			JOptionPane.showMessageDialog(parent, "Connection disconnected due to the firmware upgrade!", errParams[94], 0);
			closeRemoteVideo();
			break;			
		case -7:
			JOptionPane.showMessageDialog(parent, "Connection disconnected due to BIOS upgrade!", errParams[94], 0);			
			closeRemoteVideo();
			break;
		case -6:
			JOptionPane.showMessageDialog(parent, errParams[54], errParams[94], 0);
			closeRemoteVideo();
			break;
			
		// Replay reached its end: stop it
		case -4:
		{
			JOptionPane.showMessageDialog(null, errParams[98], errParams[6], JOptionPane.INFORMATION_MESSAGE );
			// Rendering stays stopped if the replay cannot be stopped; it is resumed only on
			// success.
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
			
		// Unlike the replay cases, this leaves isCloseRemoteVideo true, so the window closes after
		// the message.
		case -3:
			JOptionPane.showMessageDialog(parent, errParams[97], errParams[96], JOptionPane.ERROR_MESSAGE );
		    break;
		// Connection failure: retry before closing
		case -2:
			if (connectionRetry())
				isCloseRemoteVideo=false;
			else {
				if (wStatus == WebStatus.ONLINE) {
					JOptionPane.showMessageDialog(parent, "Connection disconnected", errParams[94], 0);
				} else {
					JOptionPane.showMessageDialog(parent, errParams[54], errParams[94], 0);
				}
			}
			break; 
		default:
			JOptionPane.showMessageDialog(null, "This dialog should NOT be seen", "Unknown issue", JOptionPane.ERROR_MESSAGE );
			break;			
		}
		
		if(isCloseRemoteVideo){
			// 201 is WindowEvent.WINDOW_CLOSING, so the viewer window goes through its normal
			// close handling.
			parent.dispatchEvent(new WindowEvent(parent, 201));
		}
	}	
	
	///////////////////////////////////////////////////////////////////////////////
	// Inner class
	///////////////////////////////////////////////////////////////////////////////
	// A class for the task of sending keep alive frames to the ikvm server	
	private class keepAliveTask extends TimerTask	{		
		public void run() 
		{			
			BlockThreadWithAbnormalConnect();
			// Once normal start is reached, this is sent every 3 s.
			sendKeepAliveAck();
		}
	}
	
	private TimerTask resetTask;
	private TimerTask keepAliveTask;
	private TimerTask optionTask;
	
	// A class that only for performing repeat key action
	private class repeatKeyTask extends TimerTask{
		public void run() {
			BlockThreadWithAbnormalConnect();
			keyboardActionWithHold(taskKey.virtualKey, taskKey.scanKey, taskKey.extendedKey, 1, 0, 0, 0);
			// This is set after each repeated press has been sent.
			pressedKey.isFired = true;
		}
	}
	
	// A class that only for performing catch action
	private class CatchThread implements Runnable{
		public void run(){
			BlockThreadWithAbnormalConnect();
			catchLoop();
		}
	}

	// Hot Key Information
	private class keyInfo {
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

	public List<Rectangle> arrayList;
	public boolean fullFrameUpdate;
	private boolean redraw;	
	private List<Integer> pressedKeys;

	// end Hot Key Information
	
	private boolean stepFrame=false;
	private boolean stopRender=false;
	
	private static Robot smmRobot=null; 
	private int smm_cursor_hide = 0;

	public int x_rel_org = 0;
	public int y_rel_org = 0;
	public int delta_x;
	public int delta_y;

	private Object protocolLock;
	private final Object lock;

	private boolean keyboardMouseEnabled;
	private boolean vstorageEnabled;
	
	private int vmEnalbed = 1;
	public boolean resolChange=false;
	
	private long prevFullScreen;
			
	// Resume the parent Window to normal state after close the full screen JFrame.
	public static boolean screnMode;
	
	private boolean resStable=false;
	
}
