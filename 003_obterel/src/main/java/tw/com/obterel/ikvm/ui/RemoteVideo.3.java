package tw.com.obterel.ikvm.ui;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;
import tw.com.obterel.ikvm.bean.HotKey;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.bean.KeyboardMode;
import tw.com.obterel.ikvm.util.KeyMap;

public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener {
	private boolean isDrawCursor = false;
	private boolean replayRecord = false;
	private Viewer parent;
	private Dimension resolution;
	private KVMInfoRepository kvmInfoRepository;
	private int resWidth;
	private int resHeight;
	private BufferedImage bi;
	private Graphics gm;
	private int[] cursorPosition;
	private int[] cursorPositionClone;
	private BufferedImage cursorBI;
	private Timer keyScheduler;
	private int mouseState;
	private int refreshRate;
	private double refreshTime;
	public boolean adjustSize;
	private int lastX;
	private int lastY;
	public OptionFrame optionDialog;
	private HotKey[] hotkeys;
	private boolean macroHoldRightAlt;
	private boolean macroHoldLeftAlt;
	private boolean holdRightWin;
	private boolean holdLeftWin;
	private keyInfo pressedKey;
	private keyInfo taskKey;
	private repeatKeyTask rKeyTask;
	private int keySendingFilter;
	private List<Integer> pressedKeys;
	private final Object lock;
	private boolean redraw;
	private long prevFullScreen;
	private boolean resStable = false;

	/**
	 * Timer task that sends the pending key in STABLE mode once the repeat timeout passes. It
	 * sends a plain press (state 1) and marks pressedKey as fired, so the later release goes out
	 * as a normal release instead of a combined press-and-release (state 2).
	 */
	private class repeatKeyTask extends TimerTask {
		@Override
		public void run() {
			BlockThreadWithAbnormalConnect();
			keyboardActionWithHold(taskKey.virtualKey, taskKey.scanKey, taskKey.extendedKey, 1, 0, 0, 0);
			pressedKey.isFired = true;
		}
	}

	@Override
	public Dimension getPreferredSize() {
		// Image scale is a percentage, and full-screen always uses 100. For example, 1024x768 at
		// 75 gives 768x576.
		double scale = kvmInfoRepository.getOptinoInfo().getImageScale();
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		if (gd.getFullScreenWindow() != null)
			scale = 100;
		double scaleFactor = (double) scale / 100;
		// Cloned so scaling the returned size never changes the stored resolution.
		Dimension d = (Dimension) resolution.clone();
		d.setSize(d.getWidth() * scaleFactor, d.getHeight() * scaleFactor);

		return d;
	}

	@Override
	protected void paintComponent(Graphics g) {
		boolean pt;
		// Nothing is drawn until redraw is set. It is read under lock and the drawing itself runs
		// outside the lock.
		synchronized (lock) {
			pt = redraw;
		}

		if (pt) {
			Dimension vSize = getSize();
			Dimension d = getPreferredSize();
			double scale = kvmInfoRepository.getOptinoInfo().getImageScale();
			GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			if (gd.getFullScreenWindow() != null)
				scale = 100;

			double scaleFactor = (double) scale / 100;
			/*
			 * If video size is smaller than RemoteVideo size, put it at the center of
			 * RemoteVideo.
			 */
			int retinaFactorX = (int) (vSize.getWidth() - d.getWidth());
			// Centring offset is half the spare space, clamped to 0 when the video is larger. For
			// example, a 1200-wide panel and a 1000-wide image give an X offset of 100.
			int retinaFactorY = (int) (vSize.getHeight() - d.getHeight());
			retinaFactorX = (retinaFactorX < 0) ? 0 : retinaFactorX / 2;
			retinaFactorY = (retinaFactorY < 0) ? 0 : retinaFactorY / 2;

			long start = System.currentTimeMillis();

			Rectangle ClipRect = g.getClipBounds();
			// Only the part of the scaled image inside the clip is used. At 100% this lets the
			// copy touch just the damaged region.
			Rectangle intersection = new Rectangle(retinaFactorX, retinaFactorY, (int) (bi.getWidth() * scaleFactor),
					(int) (bi.getHeight() * scaleFactor)).intersection(ClipRect);

			super.paintComponent(g);
			if (scale == 100) {
				// Source coordinates subtract the centring offset, because the image itself starts
				// at (0, 0).
				g.drawImage(bi, intersection.x, intersection.y, intersection.x + intersection.width,
						intersection.y + intersection.height, intersection.x - retinaFactorX,
						intersection.y - retinaFactorY, intersection.x - retinaFactorX + intersection.width,
						intersection.y - retinaFactorY + intersection.height, null);

				// The off-screen copy through gm is kept only while the resolution is marked
				// stable.
				if (resStable)
					gm.drawImage(bi, 0, 0, this);

				// The cursor image is drawn only when cursorPosition[0] is 1, and never during
				// replay. Its coordinates come from cursorPositionClone, not cursorPosition.
				if (cursorPosition[0] == 1 && !replayRecord) {
					g.drawImage(cursorBI, cursorPositionClone[1] + retinaFactorX,
							cursorPositionClone[2] + retinaFactorY, null);

					if (resStable)
						gm.drawImage(cursorBI, cursorPositionClone[1] + retinaFactorX,
								cursorPositionClone[2] + retinaFactorY, null);

					isDrawCursor = false;
				}
			} else {
				int w = (int) (resWidth * scaleFactor);
				int h = (int) (resHeight * scaleFactor);
				g.drawImage(bi, retinaFactorX, retinaFactorY, w, h, null);

				if (resStable)
					gm.drawImage(bi, 0, 0, w, h, null);

				if (cursorPosition[0] == 1 && !replayRecord) {
					g.drawImage(cursorBI, cursorPositionClone[1] + retinaFactorX,
							cursorPositionClone[2] + retinaFactorY, null);

					if (resStable)
						gm.drawImage(cursorBI, cursorPositionClone[1] + retinaFactorX,
								cursorPositionClone[2] + retinaFactorY, null);

					isDrawCursor = false;
				}
			}

			// Counts painted frames and sums their draw time in milliseconds. Calls with redraw
			// unset are not counted.
			refreshRate++;
			refreshTime += (System.currentTimeMillis() - start);
		}
	}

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
			// While a macro holds either Alt, a hot key match counts only if the event itself
			// carries the Alt modifier.
			if ((macroHoldRightAlt || macroHoldLeftAlt) && (e.getModifiers() & KeyEvent.ALT_MASK) == 0) {
				isHotKey = false;
			}
		}

		return isHotKey;
	}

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
		// The index of the first matching hot key selects the action, so the order of hotkeys must
		// match these cases.
		switch (pos) {
		case 0: {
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
			// Full-screen switching is accepted at most once per 1000 ms.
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
			// Resizing is enabled before pack so the window can grow to fit the toolbar. It is
			// then reset from the auto-resize option.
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

	public void keyboardActionWithHold(int USBHID, int PSHID, int extendKeyflag, int state, int part0, int part1,
			int part2) {
		// pressedKeys tracks held scan codes. A press adds one entry, duplicates included, and a
		// release removes one entry. State 2 leaves the list unchanged.
		switch (state) {
		case 1:
			pressedKeys.add(PSHID);
			break;
		case 0:
			// The cast selects remove(Object). Without it, remove(int) would treat the code as a
			// list index.
			pressedKeys.remove((Integer) PSHID);
			break;
		}

		keyboardAction(USBHID, PSHID, extendKeyflag, state, part0, part1, part2);
	}

	// 0: Windows, 1: other, 2: Mac OS X
	public static char QueryOS() {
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
		// Releases of an Alt or Windows key that a macro is holding are swallowed and left
		// unconsumed, so the remote key stays down. Any location other than left counts as right.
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

		// KeyMap returns -1 when it has no mapping. The layout overrides below can replace the
		// result, and any code still -1 falls back to a lookup by character.
		int USBHID = KeyMap.VKtoHID(e.getKeyCode(), e.getKeyLocation());
		int PSHID = KeyMap.VKtoHID(e.getKeyCode(), e.getKeyLocation());
		int extendKeyflag = KeyMap.isExtendedKey(e.getKeyCode()) ? 1 : 0;
		int oneOrZero = 0;

		boolean isHotKey = isHotKey(e);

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
			// Key code 0 (VK_UNDEFINED) carries no key identity, so these cases map on the typed
			// character instead.
			case 0:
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
			case 0:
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
			case 128:
				USBHID = 0x2F;
				PSHID = 0x2F;
				break;
			case 129:
				USBHID = 0x34;
				PSHID = 0x34;
				break;
			case 130:
				USBHID = 0x2F;
				PSHID = 0x2F;
				break;
			case 131:
				USBHID = 0x21;
				PSHID = 0x21;
				break;
			case 135:
				USBHID = 0x34;
				PSHID = 0x34;
				break;
			case 222:
				USBHID = 0x2D;
				PSHID = 0x2D;
				break;
			case 518:
				USBHID = 0x2E;
				PSHID = 0x2E;
				break;
			}
		}

		if (USBHID == -1) {
			USBHID = KeyMap.ChartoHID(e.getKeyChar());
		}

		if (PSHID == -1) {
			PSHID = KeyMap.ChartoHID(e.getKeyChar());
		}

		int state = 0;
		switch (e.getID()) {
		case KeyEvent.KEY_PRESSED:
			state = 1;
			break;
		case KeyEvent.KEY_RELEASED:
			state = 0;
			break;
		// KEY_TYPED and any other event IDs return here without being consumed or sent.
		default:
			oneOrZero = -1;
			return;
		}

		// Hot keys act only on release. Their press is neither sent to the remote nor acted on
		// here.
		if (isHotKey) {
			if (state == 0) {
				doHotKey(e);
			}
		} else {
			if (kvmInfoRepository.getOptinoInfo().isToogleKeyboard()) {
				// During playback, events are left unconsumed and nothing is sent.
				if (kvmInfoRepository.getOptinoInfo().isPlayback())
					return;
				if (e.getKeyCode() == KeyEvent.VK_PRINTSCREEN) {
					// PrintScreen gets an extra press ahead of the normal handling, for both press
					// and release events.
					keyboardActionWithHold(USBHID, PSHID, extendKeyflag, 1, 0, 0, 0);
				}

				if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE) {
					if (state == 1) {
						// Auto-repeat presses of the key already pending are ignored. A different
						// key cancels the old task. A canceled TimerTask cannot be scheduled
						// again, so a new one is created each time.
						if (USBHID != pressedKey.virtualKey) {
							rKeyTask.cancel();
							rKeyTask = new repeatKeyTask();

							// A pending key that has not fired yet is flushed as a press before
							// the new key takes over, except when the new code is 230.
							if (pressedKey.virtualKey != -1) {
								if (!pressedKey.isFired) {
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

							// Only exact modifiers of ALT_MASK match. Space is sent as one
							// press-and-release, the pending state is cleared, and both Alt keys
							// are released.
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
									// The press is held back until the timeout. A release before
									// then cancels the task and sends a single state 2 instead.
									keyScheduler.schedule(rKeyTask, kvmInfoRepository.getOptinoInfo().getRepeatKeyTimeout());
								}
							}
						}
					} else if (state == 0) {
						// Releasing the pending key sends a plain release if its press already
						// went out. Otherwise it sends one combined press-and-release.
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
							// The pending key's press must reach the remote before this other
							// key's release, so the order of keys is kept.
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
					// keySendingFilter drops repeated presses of the last pressed key until it is
					// released. Pressing another key replaces the filter.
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
		// Every event that reaches this point is consumed, including hot keys and keys not sent
		// while keyboard input is off.
		e.consume();
	}
}
