/*
 * Stand-in for the native libraries iKVM64 and SharedLibrary64 and for the management controller
 * behind them, which cannot be had. The JNI functions in stubs/native hand every native call of
 * RMConnection, RemoteVideo and VirtualStorage on to the method of the same name here. It plays
 * one device: its account (environment IKVM_STANDIN_USER and IKVM_STANDIN_PASSWORD; with none set
 * every login is refused), its platform id (IKVM_STANDIN_PLATFORM, 88 when not set), power, lock
 * LEDs, the text typed and the pointer, which it draws as its screen into the viewer's frame
 * buffer, its virtual media devices, and the UI language and keyboard layout (the login's
 * language until the viewer sets one). Each call writes one line to stderr saying what it
 * received; the polling calls (runImage, StartShowMsgThread, StartChangeGUIObjectThread) only when
 * they deliver something. The server's events are set off by the person running it, one word a
 * line on standard input (see events).
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import tw.com.obterel.ikvm.ui.RemoteVideo;
import tw.com.obterel.vstorage.VirtualStorage;

public class Device {
	public static final Color BACKGROUND = new Color(0, 48, 96);

	private static final int WIDTH = 1024;
	private static final int HEIGHT = 768;

	// Characters of HID usages 4 to 56, plain and with Shift; 0 types nothing
	private static final String KEYS = "abcdefghijklmnopqrstuvwxyz1234567890\n\0\b  -=[]\\#;'`,./";
	private static final String SHIFTED = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()\n\0\b  _+{}|~:\"~<>?";

	// Drive types offered for every virtual media device; the last one mounts a folder
	private static final String[] TYPES = { "ISO Image", "Floppy Image", "Folder" };

	private static Class<?> connInfoClass;
	private static Class<?> userInfoClass;
	private static String ip;
	private static String user;
	// the language of the last login, and the UI language (-1: the login's) and keyboard layout
	private static String language;
	private static int uiLang = -1;
	private static int uiLayout;
	// the connection is gone for good: keepActive fails
	private static boolean down;

	private static RemoteVideo video;
	private static ByteBuffer frame;
	private static int session;
	private static boolean live;
	private static boolean changed;
	// resolution width last sent to changeResolution, -1 before the first
	private static int width = -1;
	private static final BufferedImage screen = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_BGR);
	private static int frames;
	private static int keepAlives;
	private static int catchMode;

	private static boolean power = true;
	private static long resetEnd;
	private static final StringBuilder text = new StringBuilder();
	// Shift keys held: 1 left, 2 right
	private static int shift;
	// lock LEDs as reported: 2 Caps, 1 Num, 4 Scroll
	private static int leds;
	// the viewer's lock LEDs: 4 Caps, 2 Num, 1 Scroll
	private static int localLeds;
	private static int mouseMode = 1;
	private static int mouseX;
	private static int mouseY;
	private static int markX = -1;
	private static int markY;
	private static int level;
	private static int mode = 422;

	private static VirtualStorage storage;
	private static int[] vmPlatform;
	private static Object[] vmAccount;
	private static final String[] media = new String[3];
	private static final LinkedList<Integer> messages = new LinkedList<Integer>();
	private static final LinkedList<Integer> guiChanges = new LinkedList<Integer>();
	private static boolean ended;

	// The words of the server's events: privilegeCtrl's control is the index
	private static final List<String> CONTROLS = Arrays.asList(null, "login", "logout", "close", "terminate", null,
			null, null, "bios", "firmware", "raid");
	// the row of the other user, whom login and logout bring and take
	private static final byte[] OTHER = Arrays.copyOf("99 guest 192.0.2.10".getBytes(), 256);

	static {
		Thread t = new Thread(Device::events, "stand-in events");
		t.setDaemon(true);
		t.start();
	}

	/*
	 * Reads the event words: "reconnect" (the connection drops and comes back), "disconnect" (it
	 * drops for good), "close" (the session closed from the web interface), "terminate" (by another
	 * user), "bios", "firmware", "raid" (upgrades), "login" and "logout" (another user). Each is
	 * called back on a thread of its own, as the library does, so a message waiting for its answer
	 * holds up no other.
	 */
	private static void events() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			for (String line; (line = in.readLine()) != null;) {
				String word = line.trim();
				new Thread(() -> event(word)).start();
			}
		} catch (IOException e) {
			log("events", e);
		}
	}

	private static void event(String word) {
		log("event", word);
		int control = CONTROLS.indexOf(word);
		if (word.equals("disconnect") || word.equals("reconnect")) {
			synchronized (Device.class) {
				down = word.equals("disconnect");
			}
			video.errorHandler(-1);
		} else if (control > 0) {
			video.privilegeCtrl(session, control, control <= 2 ? OTHER : userLine(session));
		}
	}

	private static void log(String call, Object... args) {
		System.err.println("stand-in " + call + " " + Arrays.toString(args));
	}

	// Wakes runImage and every call waiting on the device. The caller holds the lock.
	private static void change() {
		changed = true;
		Device.class.notifyAll();
	}

	private static Object read(Class<?> beanClass, Object bean, String getter) {
		try {
			return beanClass.getMethod(getter).invoke(bean);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// "<id> <user> <host>" ending in NUL, as the user list reads it
	private static byte[] userLine(int id) {
		byte[] line = new byte[256];
		byte[] s = (id + " " + user + " " + ip).getBytes();
		System.arraycopy(s, 0, line, 0, s.length);
		return line;
	}

	/*
	 * RMConnection
	 */
	public static synchronized void init(Class<?> connInfo, Class<?> userInfo) {
		log("init", connInfo.getName(), userInfo.getName());
		connInfoClass = connInfo;
		userInfoClass = userInfo;
	}

	public static synchronized boolean keepActive(Object connInfo) {
		String host = (String) read(connInfoClass, connInfo, "getIp");
		int port = (Integer) read(connInfoClass, connInfo, "getPort");
		log("keepActive", host, port);
		ip = host;
		return !down && host != null && !host.isEmpty() && port >= 1 && port <= 65535;
	}

	public static synchronized boolean checkValidUser(Object userInfo) {
		String name = (String) read(userInfoClass, userInfo, "getUserName");
		String password = (String) read(userInfoClass, userInfo, "getPassword");
		String u = System.getenv("IKVM_STANDIN_USER");
		String p = System.getenv("IKVM_STANDIN_PASSWORD");
		boolean valid = u != null && p != null && u.equals(name) && p.equals(password);
		log("checkValidUser", name, valid ? "accepted" : "refused");
		if (valid) {
			user = name;
			language = (String) read(userInfoClass, userInfo, "getLanguage");
		}
		return valid;
	}

	/*
	 * RemoteVideo
	 */
	public static void init(Object remoteVideo, Class<?> clazz, ByteBuffer frameBuffer, ByteBuffer cursorBuffer) {
		log("init", clazz.getName(), frameBuffer, cursorBuffer);
		synchronized (Device.class) {
			video = (RemoteVideo) remoteVideo;
			frame = frameBuffer;
			cursorBuffer.putInt(0, 0);
			session++;
			live = true;
			width = -1;
			change();
		}
		video.setNormalStart(1);
		video.setViewerConfig(session, new byte[] { 1, 1, 1, 1 });
		video.privilegeCtrl(session, 1, userLine(session));
	}

	public static synchronized void destory() {
		log("destory");
		live = false;
		change();
	}

	public static synchronized void stopCatch() {
		log("stopCatch");
		live = false;
		change();
	}

	public static synchronized void catchLoop() {
		log("catchLoop");
		while (live) {
			try {
				Device.class.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	public static synchronized void doCatch(int captureMode) {
		log("doCatch", captureMode);
		catchMode = captureMode;
	}

	// Only the viewer of the last init gets frames.
	public static int runImage(Object remoteVideo) {
		int w;
		synchronized (Device.class) {
			if (remoteVideo != video || live && !changed) {
				try {
					Device.class.wait(30);
				} catch (InterruptedException e) {
				}
			}
			w = power && System.currentTimeMillis() >= resetEnd ? WIDTH : 0;
			if (remoteVideo != video || !live || w == width && (!changed || w == 0))
				return -1;
			changed = false;
		}
		// called without the lock: changeResolution waits for the viewer's worker thread, which
		// calls the device too
		if (w != width) {
			width = w;
			video.changeResolution(w, w == 0 ? 0 : HEIGHT);
		}
		if (w > 0) {
			synchronized (Device.class) {
				draw();
				frames++;
			}
			try {
				Method m = RemoteVideo.class.getDeclaredMethod("addClipBounds", int.class, int.class, int.class, int.class);
				m.setAccessible(true);
				m.invoke(video, -1, -1, 0, 0);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		log("runImage", w == 0 ? "no signal" : "frame " + WIDTH + "x" + HEIGHT);
		return 0;
	}

	private static void draw() {
		Graphics2D g = screen.createGraphics();
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
		g.drawString("Power on   Caps Lock " + ((leds & 2) != 0 ? "on" : "off") + "   Num Lock "
				+ ((leds & 1) != 0 ? "on" : "off") + "   Scroll Lock " + ((leds & 4) != 0 ? "on" : "off"), 10, 24);
		String mounted = "";
		for (int i = 0; i < media.length; i++) {
			if (media[i] != null)
				mounted += "   Device " + (i + 1) + ": " + media[i];
		}
		g.drawString("Media:" + (mounted.isEmpty() ? " none" : mounted), 10, 48);
		int y = 88;
		for (String line : text.toString().split("\n", -1)) {
			g.drawString(line, 10, y);
			y += 20;
		}
		g.setColor(Color.RED);
		if (markX >= 0)
			g.fillOval(markX - 5, markY - 5, 11, 11);
		g.setColor(Color.YELLOW);
		g.drawLine(mouseX - 10, mouseY, mouseX + 10, mouseY);
		g.drawLine(mouseX, mouseY - 10, mouseX, mouseY + 10);
		g.dispose();
		frame.asIntBuffer().put(((DataBufferInt) screen.getRaster().getDataBuffer()).getData());
	}

	public static synchronized void refresh() {
		log("refresh");
		change();
	}

	public static void keyboardAction(int hid, int hid2, int ext, int state, int led, int up, int down) {
		log("keyboardAction", hid, hid2, ext, state, led, up, down);
		int lock;
		synchronized (Device.class) {
			int bit = hid2 == 225 ? 1 : hid2 == 229 ? 2 : 0;
			shift = state == 1 ? shift | bit : shift & ~bit;
			if (state == 0)
				return;
			lock = hid == 57 ? 2 : hid == 83 ? 1 : hid == 71 ? 4 : 0;
			leds ^= lock;
			if (hid >= 4 && hid <= 56) {
				boolean upper = (shift != 0) ^ ((leds & 2) != 0 && hid <= 29);
				char c = (upper ? SHIFTED : KEYS).charAt(hid - 4);
				if (c == '\b' && text.length() > 0)
					text.setLength(text.length() - 1);
				else if (c != '\b' && c != 0)
					text.append(c);
			}
			change();
		}
		if (lock != 0)
			video.privilegeCtrl(session, 7, new byte[] { 0, 0, 0, (byte) leds });
	}

	public static synchronized void mouseAction(int x, int y, int buttons, int wheel) {
		log("mouseAction", x, y, buttons, wheel);
		// single mouse mode sends moves, the others positions
		if (mouseMode == 3) {
			x += mouseX;
			y += mouseY;
		}
		mouseX = Math.max(0, Math.min(x, WIDTH - 1));
		mouseY = Math.max(0, Math.min(y, HEIGHT - 1));
		if (buttons != 0) {
			markX = mouseX;
			markY = mouseY;
		}
		change();
	}

	public static synchronized int getMouseMode() {
		log("getMouseMode");
		return mouseMode;
	}

	public static synchronized void setMouseMode(int m) {
		log("setMouseMode", m);
		mouseMode = m;
	}

	public static synchronized void changeScreenInfo(int screenLevel, int screenMode) {
		log("changeScreenInfo", screenLevel, screenMode);
		level = screenLevel;
		mode = screenMode;
	}

	public static synchronized int getScreenLevel() {
		log("getScreenLevel");
		return level;
	}

	public static synchronized int getScreenMode() {
		log("getScreenMode");
		return mode;
	}

	public static int getPlatVer() {
		String platform = System.getenv("IKVM_STANDIN_PLATFORM");
		log("getPlatVer");
		return platform == null ? 88 : Integer.parseInt(platform);
	}

	public static synchronized void setPowerOn() {
		log("setPowerOn");
		power = true;
		change();
	}

	public static synchronized void setPowerOff() {
		log("setPowerOff");
		power = false;
		change();
	}

	public static synchronized void setSoftPowerOff() {
		log("setSoftPowerOff");
		power = false;
		change();
	}

	public static synchronized void setPowerReset() {
		log("setPowerReset");
		if (power)
			resetEnd = System.currentTimeMillis() + 2000;
		change();
	}

	public static synchronized int getPowerStatus() {
		log("getPowerStatus");
		return power ? 1 : 0;
	}

	public static synchronized int getLEDstate() {
		log("getLEDstate");
		return localLeds;
	}

	// the device takes the viewer's lock LEDs
	public static synchronized void setLEDstate() {
		log("setLEDstate");
		leds = ((localLeds & 4) != 0 ? 2 : 0) | ((localLeds & 2) != 0 ? 1 : 0) | ((localLeds & 1) != 0 ? 4 : 0);
		change();
	}

	public static synchronized void changeLEDstate(int a, int hid, int b, int c, int d, int e, int f) {
		log("changeLEDstate", a, hid, b, c, d, e, f);
		localLeds ^= hid == 57 ? 4 : hid == 83 ? 2 : hid == 71 ? 1 : 0;
	}

	public static synchronized int getFPS() {
		log("getFPS");
		return frames;
	}

	public static synchronized void resetFPS() {
		log("resetFPS");
		frames = 0;
	}

	public static synchronized void sendKeepAliveAck() {
		keepAlives++;
		log("sendKeepAliveAck", keepAlives);
	}

	// A kick (mode 0) of the logged-in session removes its row from the user list.
	public static void sendPrivilegeCtrl(int port, int m, byte[] data) {
		log("sendPrivilegeCtrl", port, m, data.length + " bytes");
		if (m == 0 && port == session)
			video.privilegeCtrl(session, 2, userLine(port));
	}

	public static boolean setReplayRecord() {
		log("setReplayRecord");
		return false;
	}

	public static boolean screenRecordingStartCapture(String file) {
		log("screenRecordingStartCapture", file);
		return false;
	}

	public static boolean screenRecordingStopCapture() {
		log("screenRecordingStopCapture");
		return false;
	}

	public static boolean screenRecordingLoad(String file) {
		log("screenRecordingLoad", file);
		return false;
	}

	public static boolean screenRecordingStop() {
		log("screenRecordingStop");
		return false;
	}

	public static boolean screenRecordingUnload() {
		log("screenRecordingUnload");
		return false;
	}

	public static void updateImage() {
		log("updateImage");
	}

	public static int getDecodeImage(int decodeTime) {
		log("getDecodeImage", decodeTime);
		return decodeTime;
	}

	public static void syncMouse() {
		log("syncMouse");
	}

	public static void updateInfo() {
		log("updateInfo");
	}

	public static void hotPlug() {
		log("hotPlug");
	}

	public static void getScreenUILang() {
		int lang;
		int layout;
		synchronized (Device.class) {
			lang = uiLang >= 0 ? uiLang : "CHN".equals(language) ? 7 : 0;
			layout = uiLayout;
		}
		log("getScreenUILang", lang, layout);
		video.getScreenUILangConf(lang, layout);
	}

	public static synchronized void setScreenUILang(int lang, int value) {
		log("setScreenUILang", lang, value);
		uiLang = lang;
		uiLayout = value;
	}

	public static void setQosParameter(int type, int lastValue, int value) {
		log("setQosParameter", type, lastValue, value);
	}

	/*
	 * VirtualStorage: device dev (0 to 2) sits in bits 29-31 of messages and GUI changes.
	 */
	public static synchronized void JASWInit(Object virtualStorage, int platformVer, int companyId, int boardId) {
		log("JASWInit", platformVer, companyId, boardId);
		storage = (VirtualStorage) virtualStorage;
		vmPlatform = new int[] { platformVer, companyId, boardId };
	}

	public static synchronized void JASetUNamePwdIPPort(String name, String password, String host, int port) {
		log("JASetUNamePwdIPPort", name, host, port);
		vmAccount = new Object[] { name, password, host, port };
	}

	private static void message(int dev, int index) {
		messages.add(dev << 29 | index);
		Device.class.notifyAll();
	}

	private static void gui(int dev, int controls) {
		guiChanges.add(dev << 29 | controls);
		Device.class.notifyAll();
	}

	// Plug In, Refresh, the combo box and Open Image, for a file or a folder
	private static int controls(int type) {
		return 0x1 | 0x4 | 0x10 | 0x20 | (type == TYPES.length - 1 ? 0x200 : 0);
	}

	public static synchronized void RefreshDevCBContents(int dev, int en, String[] names) {
		log("RefreshDevCBContents", dev, en, names.length + " slots");
		System.arraycopy(TYPES, 0, names, 0, TYPES.length);
		// The first fill comes while the screen is being built, before it can show a message.
		if (en == 0)
			message(dev, 6);
	}

	public static synchronized void ChangeCBSelect(int dev, int type) {
		log("ChangeCBSelect", dev, type);
		gui(dev, controls(type));
	}

	public static synchronized void VUSPlugIn(int dev, String path, int type, String name) {
		log("VUSPlugIn", dev, path, type, name);
		if (path != null && new File(path).canRead()) {
			media[dev] = name + " " + new File(path).getName();
			change();
			message(dev, 2);
			gui(dev, 0x2);
		} else {
			message(dev, 7);
			gui(dev, controls(type));
		}
	}

	public static synchronized void VUSPlugOut(int dev, int type) {
		log("VUSPlugOut", dev, type);
		media[dev] = null;
		change();
		message(dev, 4);
		gui(dev, controls(type));
	}

	// Blocks until the queue holds an entry or JThterminate; null after JThterminate.
	private static synchronized Integer next(LinkedList<Integer> queue) {
		while (!ended && queue.isEmpty()) {
			try {
				Device.class.wait();
			} catch (InterruptedException e) {
			}
		}
		return ended ? null : queue.poll();
	}

	public static void StartShowMsgThread() {
		Integer m = next(messages);
		if (m != null) {
			log("StartShowMsgThread", "NFGetMsgID 0x" + Integer.toHexString(m));
			storage.NFGetMsgID(m);
		}
	}

	public static void StartChangeGUIObjectThread() {
		Integer c = next(guiChanges);
		if (c != null) {
			log("StartChangeGUIObjectThread", "NFChangeGUIObject 0x" + Integer.toHexString(c));
			storage.NFChangeGUIObject(c);
		}
	}

	private static synchronized void waitForEnd() {
		while (!ended) {
			try {
				Device.class.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	public static void StartDev1Thread() {
		log("StartDev1Thread");
		waitForEnd();
	}

	public static void StartDev2Thread() {
		log("StartDev2Thread");
		waitForEnd();
	}

	public static void StartDev3Thread() {
		log("StartDev3Thread");
		waitForEnd();
	}

	public static void StartGetDevHealthStatusThread() {
		log("StartGetDevHealthStatusThread");
		waitForEnd();
	}

	// the devices are there: nothing to watch
	public static void StartCheckDevExistThread() {
		log("StartCheckDevExistThread");
	}

	public static void ResetLANDisconnect() {
		log("ResetLANDisconnect");
	}

	public static synchronized void JThterminate() {
		log("JThterminate");
		ended = true;
		Device.class.notifyAll();
	}
}
