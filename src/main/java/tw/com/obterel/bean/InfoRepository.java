/*
 * Gathers the session beans and serves the localized text tables. The beans are created once, and
 * KVMMain fills them in place. getLangIdx follows the user's launch language until setLangIdx
 * stores an index. Every string getter maps index 7 to the Chinese tables and any other index to
 * English. getImageIcon loads icons from the class path.
 */
package tw.com.obterel.bean;

import javax.swing.ImageIcon;

/**
 * The viewer's shared information: connection, user, virtual USB and platform info, the current
 * UI language and the UI texts of each language.
 */
public class InfoRepository {
	// Language indexes, in the order of RemoteVideo.SetUILanguage's switch and the options
	// dialog's language box. Only English (0) and Simplified Chinese (7) have their own texts.
	private static final String[] LANG_TYPE = {"English", "Japanese", "German", "French", "Spanish",
		"Korean", "Italian", "Chinese (simplified)"};
	private static final int LANG_ENG = 0;
	private static final int LANG_CHN = 7;

	// UI texts by index. 123 to 132 are the on-screen keyboard's layout names, in the order of
	// the options dialog's keyboard layout box.
	private static final String[] UI_STRING_ENG = {
		"Exit", // 0
		"",
		"",
		"Exit Remote Location",
		"",
		"Record", // 5
		"Playback",
		"Macro",
		"Options",
		"Scale",
		"User List", // 10
		"Hotkey Settings",
		"Actions",
		"Hotkeys",
		"Keyboard Monitor",
		"Start", // 15
		"Stop",
		"Assign",
		"Close",
		"Input",
		"", // 20
		"",
		"",
		"",
		"Repeat Key timeout",
		"", // 25
		"Image Quality",
		"Low",
		"High",
		"",
		"Move OSD", // 30
		"Setting for Device 1",
		"Setting for Device 2",
		"Logical Drive Type",
		"",
		"Plug In", // 35
		"",
		"Connection Status History",
		"Open Image",
		"Image Filename and Full Path",
		"Language Settings", // 40
		"Refresh",
		"OK",
		"",
		"",
		"Preference", // 45
		"Keyboard Mouse HotPlug",
		"Show User List",
		"minute(s)",
		"Cancel",
		"Session ID", // 50
		"User Name",
		"Hold Down",
		"Press and Release",
		"The session was closed from the web interface",
		"Mouse Settings", // 55
		"Absolute Mouse (Windows)",
		"Relative Mouse (Linux)",
		"Enable Mouse Input",
		"Keyboard Settings",
		"Enable Keyboard Input", // 60
		"Display",
		"Performance",
		"Enable FPS control",
		"frame per second (FPS)",
		"Recording Time", // 65
		"Enable auto stop after",
		"Display Scale",
		"Virtual Storage",
		"Virtual Media",
		"Device 1", // 70
		"Device 2",
		"Plug Out",
		"IP Address",
		"Adjust Mouse",
		"Exit Remote Location", // 75
		"Full-Screen Mode",
		"",
		"Send Ctrl+Alt+Del",
		"Toggle Mouse Display",
		"Toggle UI Display", // 80
		"Hold Right Alt Key",
		"Hold Left Alt Key",
		"Right Windows Key",
		"Left Windows Key",
		"Space", // 85
		"Enter",
		"Hyphen",
		"OSD UI Style",
		"Menubar UI Style",
		"Exit Full-Screen Mode", // 90
		"Virtual Keyboard",
		"Normal Mode",
		"Enhanced Text Mode",
		"Error",
		"", // 95
		"Session Terminated",
		"Your session was terminated by another user",
		"Playback finished",
		"Refresh Window",
		"Start", // 100
		"Stop",
		"",
		"",
		"",
		"", // 105
		"",
		"",
		"",
		"",
		"Capture", // 110
		"Full Screen",
		"Auto-resize window",
		"Setting for Device 3",
		"Device 1",
		"Device 2", // 115
		"Device 3",
		"",
		"Power Control",
		"Set Power On",
		"Set Power Off", // 120
		"Set Power Reset",
		"Software Shutdown",
		"English",
		"Chinese (traditional)",
		"Japanese", // 125
		"German",
		"French",
		"Spanish",
		"Korean",
		"Italian", // 130
		"United Kingdom",
		"Swiss"
	};

	/**
	 * Must keep the same length and index meaning as UI_STRING_ENG, because callers index
	 * whichever table getUIString returns with the same numbers; for example, HotKeyFrame titles
	 * itself with entry 11 in either language.
	 */
	private static final String[] UI_STRING_CHN = {
		"退出", // 0
		"",
		"",
		"退出远程控制",
		"",
		"录像", // 5
		"回放",
		"宏",
		"选项",
		"缩放",
		"用户列表", // 10
		"热键设置",
		"操作",
		"热键",
		"键盘监视",
		"开始", // 15
		"停止",
		"指定",
		"关闭",
		"输入",
		"", // 20
		"",
		"",
		"",
		"重复键超时",
		"", // 25
		"图像质量",
		"低",
		"高",
		"",
		"移动工具栏", // 30
		"设备1设置",
		"设备2设置",
		"逻辑驱动器类型",
		"",
		"插入", // 35
		"",
		"连接状态历史",
		"打开镜像",
		"镜像文件名及完整路径",
		"语言设置", // 40
		"刷新",
		"确定",
		"",
		"",
		"首选项", // 45
		"键盘鼠标热插拔",
		"显示用户列表",
		"分钟",
		"取消",
		"会话ID", // 50
		"用户名",
		"按住",
		"按下并释放",
		"会话已从Web界面关闭",
		"鼠标设置", // 55
		"绝对鼠标 (Windows)",
		"相对鼠标 (Linux)",
		"启用鼠标输入",
		"键盘设置",
		"启用键盘输入", // 60
		"显示",
		"性能",
		"启用帧率控制",
		"帧/秒 (FPS)",
		"录像时间", // 65
		"自动停止于",
		"显示比例",
		"虚拟存储",
		"虚拟媒体",
		"设备1", // 70
		"设备2",
		"拔出",
		"IP地址",
		"校准鼠标",
		"退出远程控制", // 75
		"全屏模式",
		"",
		"发送Ctrl+Alt+Del",
		"切换鼠标显示",
		"切换界面显示", // 80
		"按住右Alt键",
		"按住左Alt键",
		"右Windows键",
		"左Windows键",
		"空格", // 85
		"回车",
		"连字符",
		"工具栏界面风格",
		"菜单栏界面风格",
		"退出全屏模式", // 90
		"虚拟键盘",
		"普通模式",
		"增强文本模式",
		"错误",
		"", // 95
		"会话已终止",
		"您的会话已被其他用户终止",
		"回放结束",
		"刷新窗口",
		"开始", // 100
		"停止",
		"",
		"",
		"",
		"", // 105
		"",
		"",
		"",
		"",
		"截图", // 110
		"全屏",
		"自动调整窗口大小",
		"设备3设置",
		"设备1",
		"设备2", // 115
		"设备3",
		"",
		"电源控制",
		"开机",
		"关机", // 120
		"重启",
		"软关机",
		"英语",
		"繁体中文",
		"日语", // 125
		"德语",
		"法语",
		"西班牙语",
		"韩语",
		"意大利语", // 130
		"英国英语",
		"瑞士"
	};

	// Index 0-8: connected, connect failed, plug in done/failed, plug out done/failed, refreshed, unreadable image, busy
	private static final String[] VM_STATUS_ENG = {
		"Connected to the virtual media server",
		"Connection to the virtual media server failed",
		"Plug in done",
		"Plug in failed",
		"Plug out done",
		"Plug out failed",
		"Device list refreshed",
		"The image file cannot be read",
		"The device is busy"
	};

	/**
	 * Same nine entries in the same order as VM_STATUS_ENG, since both are indexed by one status
	 * number.
	 */
	private static final String[] VM_STATUS_CHN = {
		"已连接到虚拟媒体服务器",
		"连接虚拟媒体服务器失败",
		"插入成功",
		"插入失败",
		"拔出成功",
		"拔出失败",
		"设备列表已刷新",
		"无法读取镜像文件",
		"设备忙"
	};

	/**
	 * The getters return these same instances, so values set through them are seen by every later
	 * reader of this repository.
	 */
	private ConnInfo connInfo = new ConnInfo();
	private UserInfo userInfo = new UserInfo();
	private VirtualUsbInfo virtualUsbInfo = new VirtualUsbInfo();
	private PlatformInfo platformInfo = new PlatformInfo();
	// -1 until a UI language is set; until then the launch language gives the index.
	private int langIdx = -1;

	public ConnInfo getConnInfo() {
		return connInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public VirtualUsbInfo getVirtualUsbInfo() {
		return virtualUsbInfo;
	}

	public PlatformInfo getPlatformInfo() {
		return platformInfo;
	}

	public int getLangIdx() {
		// The launch language decides only while no index is stored. For example, "CHN" gives 7
		// and "ENG" or any other value gives 0. equals is called on the stored language, so a null
		// set through setLanguage throws NullPointerException here.
		if (langIdx < 0) {
			return userInfo.getLanguage().equals("CHN") ? LANG_CHN : LANG_ENG;
		}
		return langIdx;
	}

	/**
	 * Any int is stored without a range check. The string getters then treat everything but 7 as
	 * English, so 3 (French) still gets English texts.
	 */
	public void setLangIdx(int langIdx) {
		this.langIdx = langIdx;
	}

	/**
	 * Returns the static array itself, not a copy, so writes by a caller change it for every
	 * repository.
	 */
	public String[] getLangType() {
		return LANG_TYPE;
	}

	/**
	 * Picks by the given index, not the stored one, which lets a caller preview another language's
	 * texts.
	 */
	public String[] getUIString(int lang) {
		return (lang == LANG_CHN) ? UI_STRING_CHN : UI_STRING_ENG;
	}

	/**
	 * Follows getLangIdx, so the result changes after setLangIdx and, before that, with the user's
	 * launch language.
	 */
	public String[] getUIString() {
		return getUIString(getLangIdx());
	}

	public String[] getVMStatusString(int lang) {
		return (lang == LANG_CHN) ? VM_STATUS_CHN : VM_STATUS_ENG;
	}

	/**
	 * Same fallback as getUIString, so status texts always match the UI language.
	 */
	public String[] getVMStatusString() {
		return getVMStatusString(getLangIdx());
	}

	/**
	 * Class.getResource resolves a path starting with "/" from the class-path root and any other
	 * path relative to this class's package.
	 */
	public ImageIcon getImageIcon(String path) {
		return new ImageIcon(getClass().getResource(path));
	}
}
