/*
 * Displays the remote screen in a Swing panel and turns user and server events into window and
 * console actions. Incoming pixels live in rawData, which bi wraps as a packed raster, so pixels
 * written into the array show up in bi directly. paintComponent centres and scales bi on screen,
 * then repeats the frame and the cursor image into the second buffer mergeBI through gm; vr is
 * pointed at mergeBI when the recording option is on. changeResolution first waits for
 * workerThread to end, then rebuilds both rasters and resizes the window or switches full screen.
 * The redraw flag, guarded by lock, turns painting off while enableFullScreen disposes and
 * re-decorates the parent frame.
 */
package tw.com.obterel.ikvm.ui;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.bean.PlatformInfo;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.bean.UserInterfaceStyle;
import tw.com.obterel.ikvm.util.KeyMap;
import tw.com.obterel.ikvm.util.VideoRecorder;

/**
 * Handle user's activity and drawing screen
 *
 */
public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener {

	/**
	 * Cleared by paintComponent each time it draws the cursor image.
	 */
	private boolean isDrawCursor = false;
	/**
	 * When true, paintComponent leaves the cursor image out of both the screen and mergeBI.
	 */
	private boolean replayRecord = false;
	/**
	 * Masks for the three bands of the packed rasters: band 0 takes the low byte, band 1 the
	 * middle byte and band 2 the next byte, so pixel 0x123456 gives 0x56, 0x34 and 0x12.
	 */
	private static final int[] BAND_MASK = { 0xFF, 0xFF00, 0xFF0000 };
	private Viewer parent;
	/**
	 * Lets the anonymous Runnable in changeResolution write the outer resWidth and resHeight.
	 */
	private RemoteVideo self; // reference of this object
	/**
	 * Read by getPreferredSize; changeResolution sets it, to 640x480 when there is no signal.
	 */
	private Dimension resolution;// remote screen's resolution
	private InfoRepository infoRepository;
	private KVMInfoRepository kvmInfoRepository;
	private int resWidth;
	private int resHeight;
	/**
	 * Backing array of bi; it must hold at least resWidth*resHeight ints, or 1280*1024 on WPCM450
	 * at larger resolutions.
	 */
	private int[] rawData;
	private DataBuffer dbInt;
	private WritableRaster writeableRaster;
	private ColorModel directCM;
	private BufferedImage bi;
	private VideoRecorder vr;

	/**
	 * mergeBI has the same layout as bi, with mergeRawData as its backing array.
	 */
	private BufferedImage mergeBI;
	private DataBuffer mergeDbInt;
	private WritableRaster mergeWriteableRaster;
	private int[] mergeRawData;
	private ColorModel mergeDirectCM;
	/**
	 * Graphics of the current mergeBI; it is replaced in every changeResolution, and
	 * paintComponent uses it only while resStable is true.
	 */
	private Graphics gm;

	// 1st element represents whether the cursor which is sent by server 0 : not
	// sent 1  : exist
	// last two elements represent the X,Y position of cursor
	private int[] cursorPosition;

	// temporary cursor position
	private int[] cursorPositionClone;

	/**
	 * Drawn on top of the frame at cursorPositionClone[1] and cursorPositionClone[2] when
	 * cursorPosition[0] is 1.
	 */
	private BufferedImage cursorBI;

	/**
	 * Counts the paints that actually drew; refreshTime adds their milliseconds, so 10 paints
	 * totalling 150 ms average 15 ms each.
	 */
	private int refreshRate;

	private double refreshTime;

	/** Adjust the panel's size automatically */
	public boolean adjustSize;

	/**
	 * Flipped by showCurcor: when true, the next call shows the cursor.
	 */
	private boolean shown; // whether cursor should be shown

	/**
	 * Set by changeResolution when the width or the height is below 1.
	 */
	private boolean noSignal; // noSignal is true, that means has no signal

	/**
	 * changeResolution waits on this thread's monitor until it is no longer alive.
	 */
	private Thread workerThread;

	public int sessionID;

	public ToolBarWindow toolbar;

	public HotKeyFrame hotKeyDialog;

	public OptionFrame optionDialog;

	public static UserListFrame userListDialog;

	public int keyboardled = 0;

	/**
	 * wStatus becomes LOGOUT when privilegeCtrl receives status 0x03.
	 */
	private static enum WebStatus {
		ONLINE, LOGOUT
	}

	private WebStatus wStatus;

	/**
	 * When 1, showing the cursor again first calls SetOrgMousePosition and then resets this to 0.
	 */
	private int smm_cursor_hide = 0;

	/** For video synchronization */
	private final Object lock;

	/**
	 * Cleared while the parent frame is disposed and rebuilt during full-screen switches, so
	 * paintComponent skips drawing until it is set again.
	 */
	private boolean redraw;

	/** Does the account have video privilege */
	private boolean videoEnabled;

	/** Does the account have keyboard/mouse privilege */
	private boolean keyboardMouseEnabled;

	/** Does the account have virtual storage privilege */
	private boolean vstorageEnabled;

	/** Does remote server's resolution changes ? */
	public boolean resolChange = false;

	/**
	 * Becomes true at the end of changeResolution; gm exists only from then on, and paintComponent
	 * writes through it only when this is true.
	 */
	private boolean resStable = false;

	/**
	 * Toggles the OSD toolbar or the menu bar, whichever the UI style selects; any other style
	 * leaves both unchanged.
	 */
	public void showToolbar() {
		switch (kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle()) {
		case OSD:
			toolbar.setVisible(!toolbar.isVisible());
			break;
		case MENUBAR:
			parent.menuBar.setVisible(!parent.menuBar.isVisible());
			break;
		}
	}

	/**
	 * The UI style is switched and the hot keys are reloaded before the dialog's strings are
	 * rebuilt.
	 */
	public void updateSettings() {
		toolbar.switchUIStyle();
		loadHotKey();
		hotKeyDialog.updateApplyAllHotKeyStrings();
	}

	/** show or hide mouse's cursor */
	public void showCurcor() {
		// When shown is true, the default cursor is set; otherwise a custom cursor built from a
		// one-byte image replaces it. The flag then flips.
		if (shown) {
			if (smm_cursor_hide == 1) {
				SetOrgMousePosition();
				smm_cursor_hide = 0;
			}
			self.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		} else {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Cursor c = toolkit.createCustomCursor(toolkit.createImage(new byte[1]), new Point(0, 0), "MyCursor");
			self.setCursor(c);
		}
		shown = !shown;
	}

	/**
	 * Among the modes whose size matches exactly, the highest bit depth wins and the first one
	 * wins a tie, so 1024x768 at 16 and 32 bits gives the 32-bit mode; null when none match.
	 */
	private DisplayMode getDisplayMode(int resWidth, int resHeight) {
		DisplayMode modes[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDisplayModes();

		DisplayMode suitableMode = null;
		for (int i = 0; i < modes.length; i++) {
			int bitDepth = modes[i].getBitDepth();
			int dispWidth = modes[i].getWidth();
			int dispHeight = modes[i].getHeight();

			// searching a matched display mode
			if (dispWidth == resWidth && dispHeight == resHeight) {
				if (suitableMode == null) {// didn't find yet
					suitableMode = modes[i];
				} else if (suitableMode.getBitDepth() < bitDepth) {
					// prefer the mode with the higher bit depth
					suitableMode = modes[i];
				}
			}
		}
		return suitableMode;
	}

	/**
	 * Enable full-screen mode
	 * 
	 * @return whether the full-screen state was switched
	 */
	public boolean enableFullScreen() {
		// Without a matching mode it shows a message and leaves full screen if active, returning
		// false; with one it enters or leaves full screen and returns true.
		DisplayMode displayMode = getDisplayMode(resWidth, resHeight);
		boolean canFullScreen = false;
		GraphicsDevice graphics = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		if (displayMode == null) {
			JOptionPane.showMessageDialog(null,
					"Local machine could not supports resolution " + resWidth + "x" + resHeight, "Information",
					JOptionPane.INFORMATION_MESSAGE);

			if (null != graphics.getFullScreenWindow()) {
				// setUndecorated is allowed only on a frame that is not displayable, hence dispose
				// before it and setVisible after; redraw stays off for the whole sequence.
				synchronized (lock) {
					redraw = false;
				}
				graphics.setFullScreenWindow(null);
				adjustSize = true;

				parent.dispose();
				parent.setUndecorated(false);// restore window decorations
				parent.setVisible(true);

				if (kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.MENUBAR) {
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
			// can full-screen
			if (null == graphics.getFullScreenWindow()) {
				// Full screen shows the image without scroll bars.
				parent.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
				parent.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

				synchronized (lock) {
					redraw = false;
				}
				adjustSize = false;
				parent.dispose();
				parent.setUndecorated(true);// remove window decorations
				parent.setVisible(true);
				// The display mode changes only after the frame has become the full-screen window,
				// the state in which devices generally allow mode changes.
				graphics.setFullScreenWindow(parent);
				graphics.setDisplayMode(displayMode);

				toolbar.changeDialogSytle(true);
				toolbar.scaleItem.setText(optionDialog.getCurrentUIString()[90]);
				toolbar.scaleItem.setToolTipText(optionDialog.getCurrentUIString()[90]);
				toolbar.scaleButton.setToolTipText(optionDialog.getCurrentUIString()[90]);
				synchronized (lock) {
					redraw = true;
				}
				canFullScreen = true;
			} else {
				parent.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				parent.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

				adjustSize = true;
				synchronized (lock) {
					redraw = false;
				}
				graphics.setFullScreenWindow(null);
				parent.dispose();
				parent.setUndecorated(false);// restore window decorations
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

				// must set the parent's size to (320,240) at first
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						parent.setSize(320, 240);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
								int screenWidth = screensize.width;
								int screenHeight = screensize.height;
								if (screenWidth > resWidth && screenHeight > resHeight) {
									parent.setResizable(true);
									parent.pack();
									// pack needs a resizable frame; the flag is then set back to
									// the opposite of the auto-resize option.
									parent.setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
								} else {
									// the local screen is too small for the remote resolution:
									// use the maximum window bounds
									GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
									parent.setBounds(ge.getMaximumWindowBounds());
								}
							}
						});
					}
				});

				canFullScreen = true;
			}
		}
		return canFullScreen;
	}

	/**
	 * Send CTRL + ALT + DEL
	 */
	public void sendCtrlAltDel() {
		// Presses Ctrl, Alt and Delete, then releases Delete, Ctrl and Alt, with all three
		// modifier arguments zero and the extended flag 1 only for keys that KeyMap reports as
		// extended.
		boolean down = false;
		int modA = 0;
		int modB = 0;
		int modC = 0;
		down = true;
		keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.VKtoHID(KeyEvent.VK_CONTROL),
				(KeyMap.isExtendedKey(KeyEvent.VK_CONTROL)) ? 1 : 0, (down) ? 1 : 0, modA, modB, modC);

		keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.VKtoHID(KeyEvent.VK_ALT),
				(KeyMap.isExtendedKey(KeyEvent.VK_ALT)) ? 1 : 0, (down) ? 1 : 0, modA, modB, modC);

		keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.VKtoHID(KeyEvent.VK_DELETE),
				(KeyMap.isExtendedKey(KeyEvent.VK_DELETE)) ? 1 : 0, (down) ? 1 : 0, modA, modB, modC);

		down = false;
		keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.VKtoHID(KeyEvent.VK_DELETE),
				(KeyMap.isExtendedKey(KeyEvent.VK_DELETE)) ? 1 : 0, (down) ? 1 : 0, modA, modB, modC);

		keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.VKtoHID(KeyEvent.VK_CONTROL),
				(KeyMap.isExtendedKey(KeyEvent.VK_CONTROL)) ? 1 : 0, (down) ? 1 : 0, modA, modB, modC);

		keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.VKtoHID(KeyEvent.VK_ALT),
				(KeyMap.isExtendedKey(KeyEvent.VK_ALT)) ? 1 : 0, (down) ? 1 : 0, modA, modB, modC);
	}

	/** Should change the panel's size automatically? */
	public void adjustSize() {
		// When adjustSize is false, full screen ends only if the remote resolution is smaller in
		// at least one dimension, e.g. 1024x768 remote on a 1920x1080 screen.
		Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
		int screenWidth = screensize.width;
		int screenHeight = screensize.height;
		if (isAdjustSize()) {
			parent.setResizable(true);
			parent.pack();
			parent.setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
		} else {
			if (resWidth >= screenWidth && resHeight >= screenHeight) {
				// stay in full-screen mode
			} else {
				GraphicsDevice graphics = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

				if (null != graphics.getFullScreenWindow()) {
					graphics.setFullScreenWindow(null);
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
	 * Handle change resolution
	 * 
	 * @param resWidth
	 *            new resolution's width
	 * @param resHeight
	 *            new resolution's height
	 */
	public void changeResolution(int resWidth, int resHeight) {
		// A thread's monitor is notified when the thread ends, which wakes this wait; an interrupt
		// ends the wait early and the rebuild goes on.
		try {
			synchronized (workerThread) {
				while (workerThread.isAlive()) {
					workerThread.wait();
				}
			}
		} catch (InterruptedException e1) {
		}

		// Without a signal both buffers are zeroed, and 640x480 is used for the rasters and the
		// layout.
		if ((resWidth < 1) || (resHeight < 1)) {
			Arrays.fill(rawData, 0);
			Arrays.fill(mergeRawData, 0);
			noSignal = true;
			resWidth = 640;
			resHeight = 480;
		} else// resolution >= 1x1
		{
			noSignal = false;
		}

		final int targetWidth = resWidth;
		final int targetHeight = resHeight;
		resolution.setSize(resWidth, resHeight);
		this.resWidth = resWidth;
		this.resHeight = resHeight;

		// on this platform the image buffers are limited to 1280x1024
		if (infoRepository.getPlatformInfo().getPlatformVer() == PlatformInfo.WPCM450) {
			if (this.resWidth <= 1280 && this.resHeight <= 1024) {
				// Scanline stride equals the width, so pixel (x,y) sits at index y*width+x: at
				// 1024x768, pixel (10,2) is index 2058 of 786432.
				dbInt = new DataBufferInt(rawData, this.resWidth * this.resHeight);
				writeableRaster = Raster.createPackedRaster(dbInt, this.resWidth, this.resHeight, this.resWidth,
						BAND_MASK, null);
				bi = new BufferedImage(directCM, writeableRaster, false, null);

				mergeDbInt = new DataBufferInt(mergeRawData, this.resWidth * this.resHeight);
				mergeWriteableRaster = Raster.createPackedRaster(mergeDbInt, this.resWidth, this.resHeight,
						this.resWidth, BAND_MASK, null);
				mergeBI = new BufferedImage(mergeDirectCM, mergeWriteableRaster, false, null);
			} else {
				dbInt = new DataBufferInt(rawData, 1280 * 1024);
				writeableRaster = Raster.createPackedRaster(dbInt, 1280, 1024, 1280, BAND_MASK, null);
				bi = new BufferedImage(directCM, writeableRaster, false, null);

				mergeDbInt = new DataBufferInt(mergeRawData, 1280 * 1024);
				mergeWriteableRaster = Raster.createPackedRaster(mergeDbInt, 1280, 1024, 1280, BAND_MASK, null);
				mergeBI = new BufferedImage(mergeDirectCM, mergeWriteableRaster, false, null);
			}

		} else {
			dbInt = new DataBufferInt(rawData, this.resWidth * this.resHeight);
			writeableRaster = Raster.createPackedRaster(dbInt, this.resWidth, this.resHeight, this.resWidth, BAND_MASK,
					null);
			bi = new BufferedImage(directCM, writeableRaster, false, null);

			mergeDbInt = new DataBufferInt(mergeRawData, this.resWidth * this.resHeight);
			mergeWriteableRaster = null;
			mergeWriteableRaster = Raster.createPackedRaster(mergeDbInt, this.resWidth, this.resHeight, this.resWidth,
					BAND_MASK, null);

			mergeBI = new BufferedImage(mergeDirectCM, mergeWriteableRaster, false, null);
		}
		// gm must follow the new mergeBI, since paintComponent writes the merged frame through it.
		gm = mergeBI.getGraphics();

		// vr is given the new mergeBI, because the one it had has just been replaced.
		if (kvmInfoRepository.getOptinoInfo().isRecording()) {
			vr.setDataSource(mergeBI);
		}

		// Three cases: auto-resize queues a pack, a fixed window just clears and repaints, and
		// full screen goes through enableFullScreen.
		if (isAdjustSize()) {
			if (kvmInfoRepository.getOptinoInfo().isAutoResizeWindow()) {

				// If the frame is not active, the pack is skipped and resolChange stays true.
				Runnable worker = new Runnable() {
					public void run() {
						Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
						int screenWidth = screensize.width;
						int screenHeight = screensize.height;
						resolution.setSize(targetWidth, targetHeight);

						// update resWidth and resHeight of 'this'
						self.resWidth = targetWidth;
						self.resHeight = targetHeight;

						resolution.setSize(targetWidth, targetHeight);
						if (screenWidth > targetWidth && screenHeight > targetHeight) {
							if (parent.isActive()) {
								parent.setResizable(true);
								parent.pack();
								parent.setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
								resolChange = false;
							} else {
								resolChange = true;
							}
						} else {
							// the local screen is too small for the remote resolution:
							// use the maximum window bounds
							GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
							parent.setBounds(ge.getMaximumWindowBounds());
						}
					}
				};
				// The frame shrinks first, and the queued worker then grows it to fit the new
				// size.
				parent.setSize(320, 240);
				SwingUtilities.invokeLater(worker);
			} else {
				clearPanel();
				repaint();
			}
		} else {
			if (enableFullScreen()) {
				enableFullScreen();
			}
		}
		// resStable is set last, after refresh, toolbar and mouse sync, so paintComponent only
		// writes into the new gm once the rebuild has finished. The tip label reads e.g. "1280 X
		// 1024".
		refresh();
		resetToolbarLocation();
		if (toolbar != null) {
			toolbar.tipLabel.setText(this.resWidth + " X " + this.resHeight);
		}
		syncMouse();
		resStable = true;
	}

	/**
	 * Handle user account privilege messages
	 * 
	 * @param sessionNumber
	 *            user's sessionNumber
	 * @param status
	 *            type of the message
	 * @param privilege
	 *            the incoming message
	 */
	public void privilegeCtrl(int sessionNumber, int status, byte[] privilege) {
		// Statuses 0x04 and 0x07 return before the payload is parsed.
		if (status == 0x04) {
			errorHandler(-3);
			return;
		} else if (status == 0x07) {
			int ledStatus = getLEDstatus(); // 取得目前主機的鍵盤LED狀態
			// Compares ledStatus bit 2 with privilege[3] bit 1, and further down bit 1 with bit 0
			// and bit 0 with bit 2, sending changeLEDstatus for each pair that differs; ledStatus
			// 0x04 with privilege[3] 0x00 triggers the first call.
			if (((ledStatus & 0x04) >> 2) != ((privilege[3] & 0x02) >> 1)) // CAPS
																			// LOCK
			{
				changeLEDstatus(0, 57, 0, 0, 0, 0, 0);
			}

			// When QueryOS returns 2, only the first comparison is made.
			if (QueryOS() != 2) {
				if (((ledStatus & 0x02) >> 1) != (privilege[3] & 0x01)) // NUM
																		// LOCK
				{
					changeLEDstatus(0, 83, 0, 0, 0, 0, 0);
				}

				if ((ledStatus & 0x01) != ((privilege[3] & 0x04) >> 2)) // Scroll
																		// LOCK
				{
					changeLEDstatus(0, 71, 0, 0, 0, 0, 0);
				}
			}
			// Read again after the toggles, so keyboardled reflects their effect.
			keyboardled = getLEDstatus(); // 更新目前主機的鍵盤LED狀態到keyboardled變數
			return;
		}

		// Each of the first 256 bytes becomes one char, so privilege must be at least 256 bytes
		// long.
		char[] charBuffer = new char[256];
		int i;
		int arraySize;
		for (i = 0, arraySize = charBuffer.length; i < arraySize; i++) {
			charBuffer[i] = (char) privilege[i];
		}

		// The payload is "<id> <name> <host>" ending in a zero byte. For "7 bob pc1":
		// beforeFirstSpace is 1, the second space is at 5, userNameLength is 3, the zero is at 9
		// and ipLength is 9-1-3-2=3.
		i = 0;
		while (privilege[i] != ' ') {
			i++;
		}
		int beforeFirstSpace = i;
		i++;
		while (privilege[i] != ' ') {
			i++;
		}
		int userNameLength = i - beforeFirstSpace - 1;
		i++;
		while (privilege[i] != 0) {
			i++;
		}
		int ipLength = i - beforeFirstSpace - userNameLength - 2;

		String username;
		String ipAddress;
		int id;

		// These statuses ignore the parsed fields and use id -1.
		if (status == 0x03 || status == 0x05 || status == 0x08 || status == 0x09 || status == 0x0A) {
			// 3 means that Web status LOGOUT
			id = -1;
			username = "none";
			ipAddress = "none";
		} else {
			// parseInt throws NumberFormatException when the text before the first space is not a
			// decimal integer.
			id = Integer.parseInt(String.valueOf(charBuffer, 0, beforeFirstSpace));
			username = String.valueOf(charBuffer, beforeFirstSpace + 1, userNameLength);
			ipAddress = String.valueOf(charBuffer, beforeFirstSpace + userNameLength + 2, ipLength);
		}

		if (status == 0x01) {
			long userID;
			// id is widened with its sign, so a negative id matches: id -5 gives (~id+1)=5 and
			// userID 2147483653.
			if ((id & 0x80000000L) == 2147483648L)// 檢查id是否有超過正整數的上限
			{
				userID = (~id + 1) + 2147483648L;
			} else {
				userID = id;
			}

			Vector<Object> rows = new Vector<>(Arrays.asList(userID, username, ipAddress));
			userListDialog.addNewRow(rows);

		} else if (status == 0x02) {
			userListDialog.removeRow(id);
		} else if (status == 0x03) {
			wStatus = WebStatus.LOGOUT;
			// Each of these statuses replies with code 0x00 and the same payload before
			// errorHandler runs with its own code.
			sendPrivilegeCtrl(sessionID, (byte) 0x00, privilege);
			errorHandler(-6);// 準備做登出
		} else if (status == 0x05) {
			sendPrivilegeCtrl(sessionID, (byte) 0x00, privilege);
			errorHandler(-10);
		} else if (status == 0x08) {
			sendPrivilegeCtrl(sessionID, (byte) 0x00, privilege);
			errorHandler(-7);
		} else if (status == 0x09) {
			sendPrivilegeCtrl(sessionID, (byte) 0x00, privilege);
			errorHandler(-8);
		} else if (status == 0x0A) {
			sendPrivilegeCtrl(sessionID, (byte) 0x00, privilege);
			errorHandler(-9);
		}
	}

	/**
	 * Setup this viewer's features according to incoming Message
	 * 
	 * @param incomingMsg
	 *            the incoming message
	 */
	public void setViewerConfig(int sessionID, byte[] incomingMsg) {
		// Bytes 0 to 3 are flags for video, keyboard and mouse, user kicking and virtual storage;
		// zero in byte 0 ends the JVM after the dialog.
		this.sessionID = sessionID;
		if (incomingMsg[0] == 0x00) // Web User does not have video privilege
		{
			videoEnabled = false;
			JOptionPane.showMessageDialog(null,
					"This user account is not allowed to view IKVM video. Please check your user privilege.", "Error",
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		} else {
			videoEnabled = true;
		}

		if (incomingMsg[1] == 0x00) {
			keyboardMouseEnabled = false;
		} else {
			keyboardMouseEnabled = true;
		}

		if (incomingMsg[2] == 0x00) {
			userListDialog.kickUserDisable();
		}

		if (incomingMsg[3] == 0x00) {
			vstorageEnabled = false;
		} else {
			vstorageEnabled = true;
		}
	}

	@Override
	public Dimension getPreferredSize() {
		// The size is the resolution times scale/100, with scale forced to 100 in full screen:
		// 1280x1024 at 75 gives 960x768.
		double scale = kvmInfoRepository.getOptinoInfo().getImageScale();

		if ((GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow()) != null) {
			scale = 100;
		}
		double ratio = scale / 100;
		Dimension d = (Dimension) resolution.clone();
		d.setSize(d.getWidth() * ratio, d.getHeight() * ratio);
		return d;
	}

	@Override
	protected void paintComponent(final Graphics g) {
		// callback method
		final boolean shouldRedraw;
		// Only the flag is read under lock, so drawing itself runs without holding it.
		synchronized (lock) {
			shouldRedraw = redraw;
		}

		if (shouldRedraw) {
			final Dimension viewerSize = this.getSize();
			final Dimension imgSize = getPreferredSize();
			double scale = kvmInfoRepository.getOptinoInfo().getImageScale();

			if ((GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow()) != null) {
				scale = 100;
			}
			double ratio = scale / 100;
			// The image is centred in the panel, and a negative border pins it to the left or top:
			// a 1400x1100 panel with a 1280x1024 image gives x=60, y=38.
			int borderX = (int) (viewerSize.getWidth() - imgSize.getWidth());
			int borderY = (int) (viewerSize.getHeight() - imgSize.getHeight());
			int x = (borderX < 0) ? 0 : borderX / 2;
			int y = (borderY < 0) ? 0 : borderY / 2;

			long start_time = System.currentTimeMillis();

			// keep drawing in the specific damage areas
			Rectangle rClip = g.getClipBounds();
			Rectangle thePartOfImage = new Rectangle(x, y, (int) (bi.getWidth() * ratio), (int) (bi.getHeight() * ratio))
					.intersection(rClip);


			// JPanel fills its background first when opaque, clearing what lies outside the image.
			super.paintComponent(g);
			if (scale == 100) {
				// Source coordinates are the destination minus the centring offset: with x=60 and
				// a clip starting at 100, copying starts at image column 40.
				g.drawImage(bi, thePartOfImage.x, thePartOfImage.y, thePartOfImage.x + thePartOfImage.width,
						thePartOfImage.y + thePartOfImage.height, thePartOfImage.x - x, thePartOfImage.y - y,
						thePartOfImage.x - x + thePartOfImage.width, thePartOfImage.y - y + thePartOfImage.height,
						null);
				if (resStable) {
					// mergeBI receives the whole frame at its origin, whatever the clip.
					gm.drawImage(bi, 0, 0, this);
				}
				// The cursor is drawn at its own size on top of the image, offset by the centring
				// but not scaled; in mergeBI, which holds the frame at its origin, unshifted.
				if (cursorPosition[0] == 1 && !replayRecord) {
					g.drawImage(cursorBI, cursorPositionClone[1] + x, cursorPositionClone[2] + y, null);
					if (resStable) {
						gm.drawImage(cursorBI, cursorPositionClone[1], cursorPositionClone[2], null);
					}
					isDrawCursor = false;
				}

			} else {
				// At other scales the whole frame is drawn regardless of the clip: 1280x1024 at 50
				// gives 640x512, and mergeBI receives it at that same reduced size.
				int drawWidth = (int) (resWidth * ratio);
				int drawHeight = (int) (resHeight * ratio);
				g.drawImage(bi, x, y, drawWidth, drawHeight, null);
				if (resStable) {
					gm.drawImage(bi, 0, 0, drawWidth, drawHeight, null);
				}
				// The cursor keeps its size, at its position scaled as the image is.
				if (cursorPosition[0] == 1 && !replayRecord) {
					g.drawImage(cursorBI, x + (int) (cursorPositionClone[1] * ratio), y + (int) (cursorPositionClone[2] * ratio), null);
					if (resStable) {
						gm.drawImage(cursorBI, (int) (cursorPositionClone[1] * ratio), (int) (cursorPositionClone[2] * ratio), null);
					}
					isDrawCursor = false;
				}
			}
			// Counted only when redraw was on, so skipped paints do not affect the average.
			refreshRate++;
			refreshTime += System.currentTimeMillis() - start_time;
		}
	}

}
