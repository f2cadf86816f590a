/*
 * Holds the viewer's settings: image, input, recording and window options, plus an array of hot
 * keys whose defaults come from KVMParam. The constructor fills in defaults and then calls
 * setAllOption, which also clears both change flags. saveSettingFile and loadSettingFile store
 * part of this state as a fixed sequence of binary fields, so their field order must stay
 * identical. The remaining settings live only in memory, behind plain getters and setters.
 */
package tw.com.obterel.ikvm.bean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import tw.com.obterel.ikvm.KVMParam;

public class OptionInfo {
	
	/**
	 * No setter here sets either change flag; callers set them, and setAllOption clears them.
	 */
	private boolean optionChanged;
	private boolean imageOptionChanged;
	
	private boolean recording;
	private boolean playback;
	private boolean recAutoStop;
	private int recLength;
	private boolean toogleKeyboard;
	private boolean toogleMouse;

	private boolean fpsControl;
	private int fps;
	
	private MouseMode mouseMode;
	private KeyboardMode keyboardMode;
	private int repeatKeyTimeout;
	private UserInterfaceStyle uiStyle;
	private HotKey[] hotKeys;
	private boolean autoResizeWindow;
	
	/**
	 * Taken from the JVM default locale at construction and never written to the settings file.
	 */
	private Locale kbLayout=Locale.getDefault();
	public Locale getKbLayout() {
		return kbLayout;

	}

	public void setKbLayout(Locale kbLayout) {
		this.kbLayout = kbLayout;
	}

	private int imageScale; 
	private int imageQuality;
	private YUVMode yuvMode;
	
	private HotKey[]  defaultKeys;
	
	/**
	 * Points to kvmViewerSetting in the user.home directory; it is not opened until it is passed
	 * to loadSettingFile or saveSettingFile.
	 */
	private File defaultSettingFile;
	private String defaultFilePath; 

	public OptionInfo() {
		recAutoStop= true;
		recLength=2;
		defaultFilePath = System.getProperty("user.home");
		defaultSettingFile = new File(defaultFilePath, "kvmViewerSetting");
		// Both arrays are sized by DEFAULT_HOST_KEY_KEY_CODE, and DEFAULT_HOST_KEY_MODIFIER must
		// be at least as long, or the loop throws ArrayIndexOutOfBoundsException.
		defaultKeys = new HotKey[KVMParam.DEFAULT_HOST_KEY_KEY_CODE.length];
		hotKeys = new HotKey[KVMParam.DEFAULT_HOST_KEY_KEY_CODE.length];

		for(int i=0;i<KVMParam.DEFAULT_HOST_KEY_KEY_CODE.length;i++) {
			defaultKeys[i] = new HotKey(KVMParam.DEFAULT_HOST_KEY_KEY_CODE[i],KVMParam.DEFAULT_HOST_KEY_MODIFIER[i]);
			hotKeys[i] = new HotKey(0,0);
			
		}
		
		fpsControl = false;
		fps = 10;
		// Installs the defaults and replaces the placeholder hotKeys with a copy of defaultKeys;
		// the copy is shallow, so hotKeys[i] and defaultKeys[i] are then the same HotKey objects
		// and editing one edits the other.
		setAllOption(true, 
				     true, 
				     100,
				     (short)0,
				     YUVMode.YUV420,				
				     MouseMode.UNKNOWN,
				     KeyboardMode.STABLE,
				     200,
				     UserInterfaceStyle.MENUBAR,
				     defaultKeys);
		autoResizeWindow = true;
	}

	
	public void setAllOption(boolean toogleKeyboard, 
							 boolean toogleMouse, 
							 int imageScale,
							 short imageQuality,
                             YUVMode yuvMode,
                             MouseMode mouseMode, 
                             KeyboardMode keyboardMode,
                             int repeatKeyTimeout,
                             UserInterfaceStyle uiStyle,
                             HotKey[] hotKeys ) {
		this.toogleKeyboard = toogleKeyboard;
		this.toogleMouse = toogleMouse;
		this.imageScale = imageScale;
		this.imageQuality=imageQuality;
		this.yuvMode = yuvMode; 
		this.mouseMode = mouseMode;
		this.keyboardMode=keyboardMode;
		this.repeatKeyTimeout = repeatKeyTimeout;
		this.uiStyle = uiStyle;
		// Array clone is shallow: the array is new, but its HotKey elements are shared with the
		// caller.
		this.hotKeys = hotKeys.clone();
		optionChanged =false;
		imageOptionChanged =false;
	}
	
	
	
	public boolean isOptionChanged() {
		return optionChanged;
	}

	public void setOptionChanged(boolean optionChanged) {
		this.optionChanged = optionChanged;
	}
	
	public boolean isImageOptionChanged() {
		return imageOptionChanged;
	}

	public void setImageOptionChanged(boolean changed) {
		this.imageOptionChanged = changed;
	}
	
	

	public File getDefaultSettingFile() {
		return this.defaultSettingFile;
	}

	public void loadSettingFile(File f)
	{
		System.out.println("load config file");	
		try {
			FileInputStream fis = new FileInputStream(f);
			DataInputStream dis = new DataInputStream(fis); 
	  
			toogleKeyboard = dis.readBoolean(); 
			toogleMouse = dis.readBoolean(); 
			imageScale = dis.readInt(); 
			imageQuality = dis.readShort();
			// Enums are stored as ordinals, so reordering or removing constants changes what saved
			// files mean; an ordinal past the end throws ArrayIndexOutOfBoundsException, which the
			// IOException handler does not catch.
			yuvMode = YUVMode.class.getEnumConstants()[dis.readInt()];
			mouseMode = MouseMode.class.getEnumConstants()[dis.readInt()];
			keyboardMode = KeyboardMode.class.getEnumConstants()[dis.readInt()];
			repeatKeyTimeout = dis.readInt();
			uiStyle =  UserInterfaceStyle.class.getEnumConstants()[dis.readInt()];
			
			// The file holds no hot-key count: it must contain exactly hotKeys.length key-code and
			// modifier pairs, and these are written into the existing HotKey objects rather than
			// into new ones.
			for(int i=0;i<hotKeys.length;i++) {
				hotKeys[i].setKeyCode(dis.readInt());
				hotKeys[i].setModifier(dis.readInt());
			}
			
			dis.close();
			fis.close();		
		}catch(IOException e) {
			e.printStackTrace();
		}		
					  
	}
	
	public void saveSettingFile(File f)
	{
		System.out.println("save config file");
		try {
			
			// Writes in the same order that loadSettingFile reads: two booleans, scale, quality as
			// a short, three enum ordinals, timeout, the UI ordinal, then one pair per hot key;
			// recording, playback, fps, window-resize and layout settings are not stored.
			FileOutputStream fos = new FileOutputStream(f);
			DataOutputStream dos = new DataOutputStream(fos); 
			dos.writeBoolean(toogleKeyboard);
			dos.writeBoolean(toogleMouse);
			dos.writeInt(imageScale);
			// Only the low 16 bits are kept, so an imageQuality of 70000 reads back as 4464.
			dos.writeShort(imageQuality);
			dos.writeInt(yuvMode.ordinal());
			dos.writeInt(mouseMode.ordinal());
			dos.writeInt(keyboardMode.ordinal());
			dos.writeInt(repeatKeyTimeout);
			dos.writeInt(uiStyle.ordinal());

			for(int i=0;i<hotKeys.length;i++) {
				dos.writeInt(hotKeys[i].getKeyCode());
				dos.writeInt(hotKeys[i].getModifier());
			}

			dos.close();
			fos.close();
		}catch(IOException e) {
			e.printStackTrace();
		}		
	}
	
	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public boolean isPlayback() {
		return playback;
	}

	public void setPlayback(boolean playback) {
		this.playback = playback;
	}

	public boolean isRecAutoStop() {
		return recAutoStop;
	}

	public void setRecAutoStop(boolean recAutoStop) {
		this.recAutoStop = recAutoStop;
	}

	public int getRecLength() {
		return recLength;
	}

	public void setRecLength(int recLength) {
		this.recLength = recLength;
	}

	public boolean isToogleKeyboard() {
		return toogleKeyboard;
	}

	public void setToogleKeyboard(boolean toogleKeyboard) {
		this.toogleKeyboard = toogleKeyboard;
	}

	public boolean isToogleMouse() {
		return toogleMouse;
	}

	public void setToogleMouse(boolean toogleMouse) {
		this.toogleMouse = toogleMouse;
	}

	public MouseMode getMouseMode() {
		return mouseMode;
	}

	public void setMouseMode(MouseMode mouseMode) {
		this.mouseMode = mouseMode;
	}

	

	
	public boolean isFpsControl() {
		return fpsControl;
	}


	public void setFpsControl(boolean fpsControl) {
		this.fpsControl = fpsControl;
	}


	public int getFps() {
		return fps;
	}


	public void setFps(int fps) {
		this.fps = fps;
	}


	public KeyboardMode getKeyboardMode() {
		return keyboardMode;
	}

	public void setKeyboardMode(KeyboardMode keyboardMode) {
		this.keyboardMode = keyboardMode;
	}

	public int getRepeatKeyTimeout() {
		return repeatKeyTimeout;
	}


	public void setRepeatKeyTimeout(int repeatKeyTimeout) {
		this.repeatKeyTimeout = repeatKeyTimeout;
	}


	public int getImageQuality() { 
		return imageQuality;
	}

	public void setImageQuality(int imageQuality) {
		this.imageQuality = imageQuality;
	}

	public YUVMode getYuvMode() {
		return yuvMode;
	}
	
	public void setYuvMode(YUVMode yuvMode) {
		this.yuvMode = yuvMode;
	}
	
	public int getImageScale() {
		return imageScale;
	}
	
	public void setImageScale(int imageScale) {
		this.imageScale = imageScale;
	}
	

	public UserInterfaceStyle getUserInterfaceStyle() {
		return uiStyle;
	}


	public void setUserInterfaceStyle(UserInterfaceStyle uiStyle) {
		this.uiStyle = uiStyle;
	}


	/**
	 * Returns the internal array itself, so changes to its slots or elements change these options
	 * directly.
	 */
	public HotKey[] getHotKeys() {
		return this.hotKeys;
	}	
	
	public void setHotKeys(HotKey[] hotKeys) {

		// A replacement is accepted only at the same length, which keeps it aligned with the file
		// format; otherwise the message is printed and the current keys stay.
		if(hotKeys.length == this.hotKeys.length)
			this.hotKeys = hotKeys.clone();
		else
			System.out.println("Number of hotkeys isn't match");
	}
	
	public boolean isAutoResizeWindow() {
         return autoResizeWindow;
	}
	public void setAutoResizeWindow(boolean autoResizeWindow) {
		this.autoResizeWindow=autoResizeWindow;
	}
}
