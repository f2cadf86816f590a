/*
 * Translates Java virtual key codes, and a few typed characters, into HID key codes, and tells
 * which keys count as extended. Three static tables are filled once when the class loads and are
 * only read afterwards. VKtoHID looks up hidKeyMap, and its two-argument form adds an offset for
 * right-hand modifiers. ChartoHID looks up charKeyMap, and isExtendedKey checks membership in
 * extendedKeyMap. A lookup that misses returns -1, or false for isExtendedKey.
 */
package tw.com.obterel.ikvm.util;

import java.awt.event.KeyEvent;
import java.util.Hashtable;

public class KeyMap {
	/**
	 * Only whether a key is present matters; the stored value 1 is never read.
	 */
	private static Hashtable<Integer, Integer> extendedKeyMap;
	/**
	 * Maps a virtual key code to a HID code. Several key codes share one HID code, so the table
	 * can't be reversed to a unique key.
	 */
	private static Hashtable<Integer, Integer> hidKeyMap;
	/**
	 * Used for lookups by typed character rather than by virtual key code.
	 */
	private static Hashtable<Character, Integer> charKeyMap;

	static {
		// The tables are created before the init methods run because each init method only puts
		// entries into its table.
		extendedKeyMap = new Hashtable<Integer, Integer>();
		hidKeyMap = new Hashtable<Integer, Integer>();
		charKeyMap = new Hashtable<Character, Integer>();

		initExtendedKeyMap();
		initHidKeyMap();
		initCharKeyMap();
	}

	private static void initKeyMap() {

	}

	/**
	 * Holds twelve keys: the navigation and editing block, the arrow keys and the keypad divide
	 * key.
	 */
	private static void initExtendedKeyMap() {
		extendedKeyMap.put(KeyEvent.VK_PRINTSCREEN, 1);
		extendedKeyMap.put(KeyEvent.VK_INSERT, 1);
		extendedKeyMap.put(KeyEvent.VK_HOME, 1);
		extendedKeyMap.put(KeyEvent.VK_PAGE_UP, 1);
		extendedKeyMap.put(KeyEvent.VK_DELETE, 1);
		extendedKeyMap.put(KeyEvent.VK_END, 1);
		extendedKeyMap.put(KeyEvent.VK_PAGE_DOWN, 1);
		extendedKeyMap.put(KeyEvent.VK_LEFT, 1);
		extendedKeyMap.put(KeyEvent.VK_UP, 1);
		extendedKeyMap.put(KeyEvent.VK_RIGHT, 1);
		extendedKeyMap.put(KeyEvent.VK_DOWN, 1);
		extendedKeyMap.put(KeyEvent.VK_DIVIDE, 1);
	}

	/**
	 * When a key is put twice, the later put replaces the earlier one, so the last line for a key
	 * decides its code.
	 */
	private static void initHidKeyMap() {
		hidKeyMap.put(KeyEvent.VK_A, 0x04); // a
		hidKeyMap.put(KeyEvent.VK_B, 0x05); // b
		hidKeyMap.put(KeyEvent.VK_C, 0x06); // c
		hidKeyMap.put(KeyEvent.VK_D, 0x07); // d
		hidKeyMap.put(KeyEvent.VK_E, 0x08); // e
		hidKeyMap.put(KeyEvent.VK_F, 0x09); // f
		hidKeyMap.put(KeyEvent.VK_G, 0x0a); // g
		hidKeyMap.put(KeyEvent.VK_H, 0x0b); // h
		hidKeyMap.put(KeyEvent.VK_I, 0x0c); // i
		hidKeyMap.put(KeyEvent.VK_J, 0x0d); // j
		hidKeyMap.put(KeyEvent.VK_K, 0x0e); // k
		hidKeyMap.put(KeyEvent.VK_L, 0x0f); // l
		hidKeyMap.put(KeyEvent.VK_M, 0x10); // m
		hidKeyMap.put(KeyEvent.VK_N, 0x11); // n
		hidKeyMap.put(KeyEvent.VK_O, 0x12); // o
		hidKeyMap.put(KeyEvent.VK_P, 0x13); // p
		hidKeyMap.put(KeyEvent.VK_Q, 0x14); // q
		hidKeyMap.put(KeyEvent.VK_R, 0x15); // r
		hidKeyMap.put(KeyEvent.VK_S, 0x16); // s
		hidKeyMap.put(KeyEvent.VK_T, 0x17); // t
		hidKeyMap.put(KeyEvent.VK_U, 0x18); // u
		hidKeyMap.put(KeyEvent.VK_V, 0x19); // v
		hidKeyMap.put(KeyEvent.VK_W, 0x1a); // w
		hidKeyMap.put(KeyEvent.VK_X, 0x1b); // x
		hidKeyMap.put(KeyEvent.VK_Y, 0x1c); // y
		hidKeyMap.put(KeyEvent.VK_Z, 0x1d); // z
		hidKeyMap.put(KeyEvent.VK_1, 0x1e); // 1
		hidKeyMap.put(KeyEvent.VK_2, 0x1f); // 2
		hidKeyMap.put(KeyEvent.VK_3, 0x20); // 3
		hidKeyMap.put(KeyEvent.VK_4, 0x21); // 4
		hidKeyMap.put(KeyEvent.VK_5, 0x22); // 5
		hidKeyMap.put(KeyEvent.VK_6, 0x23); // 6
		hidKeyMap.put(KeyEvent.VK_7, 0x24); // 7
		hidKeyMap.put(KeyEvent.VK_8, 0x25); // 8
		hidKeyMap.put(KeyEvent.VK_9, 0x26); // 9
		hidKeyMap.put(KeyEvent.VK_0, 0x27); // 0
		hidKeyMap.put(KeyEvent.VK_ENTER, 0x28); // enter
		hidKeyMap.put(KeyEvent.VK_ESCAPE, 0x29); // esc
		hidKeyMap.put(KeyEvent.VK_BACK_SPACE, 0x2a); // bs
		hidKeyMap.put(KeyEvent.VK_TAB, 0x2b); // tab
		hidKeyMap.put(KeyEvent.VK_SPACE, 0x2c); // space
		hidKeyMap.put(KeyEvent.VK_MINUS, 0x2d); // -
		hidKeyMap.put(KeyEvent.VK_EQUALS, 0x2e); // =
		// VK_EQUALS, VK_CIRCUMFLEX and VK_DEAD_ACUTE all give 0x2e; several key codes share one
		// HID code in the same way throughout this table.
		hidKeyMap.put(KeyEvent.VK_CIRCUMFLEX, 0x2e);
		hidKeyMap.put(KeyEvent.VK_DEAD_ACUTE, 0x2e);
		hidKeyMap.put(KeyEvent.VK_AT, 0x2f);
		hidKeyMap.put(KeyEvent.VK_OPEN_BRACKET, 0x2f); // [
		hidKeyMap.put(KeyEvent.VK_CLOSE_BRACKET, 0x30); // ]
		hidKeyMap.put(KeyEvent.VK_PLUS, 0x30);
		hidKeyMap.put(KeyEvent.VK_BACK_SLASH, 0x31); // \
		hidKeyMap.put(KeyEvent.VK_NUMBER_SIGN, 0x31);
		hidKeyMap.put(KeyEvent.VK_F22, 0x32);
		hidKeyMap.put(KeyEvent.VK_SEMICOLON, 0x33); // ;
		hidKeyMap.put(KeyEvent.VK_SUBTRACT, 0x33);
		hidKeyMap.put(KeyEvent.VK_QUOTE, 0x34); // '
		hidKeyMap.put(KeyEvent.VK_COLON, 0x34);
		hidKeyMap.put(KeyEvent.VK_BACK_QUOTE, 0x35); // ~
		hidKeyMap.put(KeyEvent.VK_DEAD_CIRCUMFLEX, 0x35);
		hidKeyMap.put(KeyEvent.VK_HALF_WIDTH, 0x35);
		hidKeyMap.put(KeyEvent.VK_FULL_WIDTH, 0x35);
		hidKeyMap.put(KeyEvent.VK_INPUT_METHOD_ON_OFF, 0x35);
		hidKeyMap.put(KeyEvent.VK_COMMA, 0x36); // ,
		hidKeyMap.put(KeyEvent.VK_PERIOD, 0x37); // .
		hidKeyMap.put(KeyEvent.VK_SLASH, 0x38); // /
		hidKeyMap.put(KeyEvent.VK_CAPS_LOCK, 0x39);
		hidKeyMap.put(KeyEvent.VK_HIRAGANA, 0x39);
		hidKeyMap.put(KeyEvent.VK_KATAKANA, 0x39);
		hidKeyMap.put(KeyEvent.VK_CODE_INPUT, 0x39);
		hidKeyMap.put(KeyEvent.VK_F1, 0x3a); // f1
		hidKeyMap.put(KeyEvent.VK_F2, 0x3b); // f2
		hidKeyMap.put(KeyEvent.VK_F3, 0x3c); // f3
		hidKeyMap.put(KeyEvent.VK_F4, 0x3d); // f4
		hidKeyMap.put(KeyEvent.VK_F5, 0x3e); // f5
		hidKeyMap.put(KeyEvent.VK_F6, 0x3f); // f6
		hidKeyMap.put(KeyEvent.VK_F7, 0x40); // f7
		hidKeyMap.put(KeyEvent.VK_F8, 0x41); // f8
		hidKeyMap.put(KeyEvent.VK_F9, 0x42); // f9
		hidKeyMap.put(KeyEvent.VK_F10, 0x43); // f10
		hidKeyMap.put(KeyEvent.VK_F11, 0x44); // f11
		hidKeyMap.put(KeyEvent.VK_F12, 0x45); // f12
		hidKeyMap.put(KeyEvent.VK_PRINTSCREEN, 0x46); // PRINTSCREEN
		hidKeyMap.put(KeyEvent.VK_SCROLL_LOCK, 0x47); // SCROLL_LOCK
		hidKeyMap.put(KeyEvent.VK_PAUSE, 0x48); // PAUSE
		hidKeyMap.put(KeyEvent.VK_INSERT, 0x49); // INSERT
		hidKeyMap.put(KeyEvent.VK_HOME, 0x4a); // HOME
		hidKeyMap.put(KeyEvent.VK_PAGE_UP, 0x4b); // PAGE_UP
		hidKeyMap.put(KeyEvent.VK_DELETE, 0x4c); // DELETE
		hidKeyMap.put(KeyEvent.VK_END, 0x4d); // END
		hidKeyMap.put(KeyEvent.VK_PAGE_DOWN, 0x4e); // PAGE_DOWN
		hidKeyMap.put(KeyEvent.VK_RIGHT, 0x4f); // RIGHT
		hidKeyMap.put(KeyEvent.VK_LEFT, 0x50); // LEFT
		hidKeyMap.put(KeyEvent.VK_DOWN, 0x51); // DOWN
		hidKeyMap.put(KeyEvent.VK_UP, 0x52); // UP
		hidKeyMap.put(KeyEvent.VK_NUM_LOCK, 0x53); // NUMLOCK
		hidKeyMap.put(KeyEvent.VK_DIVIDE, 0x54); // KP_DIVIDE
		hidKeyMap.put(KeyEvent.VK_MULTIPLY, 0x55); // KP_MULTIPLY
		// VK_SUBTRACT was already put with 0x33 above; this put replaces it, so lookups return
		// 0x56.
		hidKeyMap.put(KeyEvent.VK_SUBTRACT, 0x56); // KP_MINUS
		hidKeyMap.put(KeyEvent.VK_ADD, 0x57); // KP_PLUS
		hidKeyMap.put(KeyEvent.VK_NUMPAD1, 0x59); // 1
		hidKeyMap.put(KeyEvent.VK_NUMPAD2, 0x5a); // 2
		hidKeyMap.put(KeyEvent.VK_NUMPAD3, 0x5b); // 3
		hidKeyMap.put(KeyEvent.VK_NUMPAD4, 0x5c); // 4
		hidKeyMap.put(KeyEvent.VK_NUMPAD5, 0x5d); // 5
		hidKeyMap.put(KeyEvent.VK_NUMPAD6, 0x5e); // 6
		hidKeyMap.put(KeyEvent.VK_NUMPAD7, 0x5f); // 7
		hidKeyMap.put(KeyEvent.VK_NUMPAD8, 0x60); // 8
		hidKeyMap.put(KeyEvent.VK_NUMPAD9, 0x61); // 9
		hidKeyMap.put(KeyEvent.VK_NUMPAD0, 0x62); // 0
		hidKeyMap.put(KeyEvent.VK_DECIMAL, 0x63); // .
		hidKeyMap.put(KeyEvent.VK_F21, 0x64);
		hidKeyMap.put(KeyEvent.VK_LESS, 0x64);
		hidKeyMap.put(KeyEvent.VK_CONTEXT_MENU, 0x65); // context menu
		hidKeyMap.put(KeyEvent.VK_F23, 0x87);
		hidKeyMap.put(KeyEvent.VK_KANA, 0x88);
		hidKeyMap.put(KeyEvent.VK_ALPHANUMERIC, 0x88);
		hidKeyMap.put(KeyEvent.VK_ROMAN_CHARACTERS, 0x88);
		hidKeyMap.put(KeyEvent.VK_F24, 0x89);
		hidKeyMap.put(KeyEvent.VK_CONVERT, 0x8a);
		hidKeyMap.put(KeyEvent.VK_ALL_CANDIDATES, 0x8a);
		hidKeyMap.put(KeyEvent.VK_PREVIOUS_CANDIDATE, 0x8a);
		hidKeyMap.put(KeyEvent.VK_NONCONVERT, 0x8b);
		// This replaces the 0x88 put for VK_KANA above, so VKtoHID(VK_KANA) returns 0x90.
		hidKeyMap.put(KeyEvent.VK_KANA, 0x90);
		hidKeyMap.put(KeyEvent.VK_KANJI, 0x91);

		// Only the left-hand codes of the four twin modifiers are stored, and VKtoHID(int, int)
		// derives the right-hand codes. VK_ALT_GRAPH is not a twin key, so it has its own entry
		// and never gets the offset.
		hidKeyMap.put(KeyEvent.VK_CONTROL, 0xe0); // L-CTRL
		hidKeyMap.put(KeyEvent.VK_SHIFT, 0xe1); // L-SHIFT
		hidKeyMap.put(KeyEvent.VK_ALT, 0xe2); // L-ALT
		hidKeyMap.put(KeyEvent.VK_ALT_GRAPH, 0xe6); // R-ALT
		hidKeyMap.put(KeyEvent.VK_WINDOWS, 0xe3); // L-Super

	}

	private static void initCharKeyMap() {
		// The upper-case and lower-case forms of a letter share one code.
		charKeyMap.put('ö', 0x33);
		charKeyMap.put('Ö', 0x33);
		charKeyMap.put('ä', 0x34);
		charKeyMap.put('Ä', 0x34);
		charKeyMap.put('ß', 0x2d);
		charKeyMap.put('?', 0x2d);
		charKeyMap.put('\\', 0x2d);
		charKeyMap.put('ü', 0x2f);
		charKeyMap.put('Ü', 0x2f);
	}

	/**
	 * Returns -1 when the character has no entry; c is boxed to a Character for the Hashtable
	 * lookup.
	 */
	public static int ChartoHID(char c) {
		Integer hid;

		hid = charKeyMap.get(c);
		if (null == hid) {
			return -1;
		} else {
			return hid;
		}
	}

	/**
	 * Ignores key location, so a right-hand modifier gets its left-hand code; for example,
	 * VK_SHIFT gives 0xe1 on either side.
	 */
	public static int VKtoHID(int k) {
		Integer hid;

		hid = hidKeyMap.get(k);
		if (null == hid) {
			return -1;
		} else {
			return hid;
		}
	}

	/**
	 * Does the same lookup as VKtoHID(int), then applies the twin-key offset. For example,
	 * VK_CONTROL at KEY_LOCATION_RIGHT gives 0xe0 + 4 = 0xe4. VK_WINDOWS also gets the offset at
	 * KEY_LOCATION_STANDARD, giving 0xe3 + 4 = 0xe7, and keeps 0xe3 at KEY_LOCATION_LEFT.
	 */
	public static int VKtoHID(int k, int loc) {
		Integer hid;

		hid = hidKeyMap.get(k);
		// An unmapped key returns -1 before any offset is applied.
		if (null == hid) {
			return -1;
		}
		// right-hand modifiers are 4 codes above their left-hand twins
		if(isTwinKey(k) && ((loc == KeyEvent.KEY_LOCATION_RIGHT) || (k == KeyEvent.VK_WINDOWS && loc == KeyEvent.KEY_LOCATION_STANDARD))) {
			hid += 0x04;
		}
		return hid;
	}

	/**
	 * Returns true exactly for the twelve keys put in initExtendedKeyMap.
	 */
	public static boolean isExtendedKey(int k) {
		Integer isExt;

		isExt = extendedKeyMap.get(k);
		if (null == isExt) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true only for VK_CONTROL, VK_SHIFT, VK_ALT and VK_WINDOWS, the keys whose right-hand
	 * HID code is derived from the left-hand one.
	 */
	public static boolean isTwinKey(int k) {
		if (k == KeyEvent.VK_CONTROL || k == KeyEvent.VK_SHIFT || k == KeyEvent.VK_ALT || k == KeyEvent.VK_WINDOWS)
			return true;
		else
			return false;
	}
}
