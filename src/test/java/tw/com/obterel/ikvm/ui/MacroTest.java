/*
 * One viewer serves both tests: it is started once for the class and closed after it. Each test
 * clears the recorded device calls first, so only its own clicks are compared. Each keyboardAction
 * entry holds a key code twice and then four values. The fourth is 1 as a key goes down, 0 as it
 * comes up, and 2 for a key sent as one stroke.
 */
package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tw.com.obterel.ikvm.Session.calls;
import static tw.com.obterel.ikvm.Session.click;

import java.awt.event.KeyEvent;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tw.com.obterel.ikvm.Session;

/**
 * The Macro menu's key combinations and held keys, and the keyboard/mouse hot plug, in the
 * default keyboard mode (repeat key timeout).
 */
class MacroTest {
	static Viewer viewer;

	@BeforeAll
	static void start() throws Exception {
		viewer = Session.start();
	}

	@AfterAll
	static void close() throws Exception {
		Session.close();
	}

	@Test
	void combinationsAndHotPlugReachTheDevice() throws Exception {
		Session.clearCalls();
		click(viewer.menuBar, "Ctrl+Alt+Del");
		click(viewer.menuBar, "Keyboard Mouse HotPlug");
		// Ctrl+Alt+Del sends both modifiers down, the third key as one stroke, then both modifiers
		// up in the same order. HotPlug sends one call without arguments.
		assertEquals(List.of("[224, 224, 0, 1, 0, 0, 0]", "[226, 226, 0, 1, 0, 0, 0]", "[76, 76, 1, 2, 0, 0, 0]",
				"[224, 224, 0, 0, 0, 0, 0]", "[226, 226, 0, 0, 0, 0, 0]"), calls("keyboardAction"));
		assertEquals(List.of("[]"), calls("hotPlug"));
	}

	@Test
	void heldKeysStayDownUntilTheirItemIsCleared() throws Exception {
		Session.clearCalls();
		RemoteVideo video = viewer.getVideoPane();
		click(viewer.menuBar, "Hold Right Alt Key");
		// letting the local right Alt go leaves the held one down
		Session.onEdt(() -> video.dispatchEvent(new KeyEvent(video, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ALT,
				KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_RIGHT)));
		click(viewer.menuBar, "Hold Right Alt Key");
		// a combination with Alt leaves a held left Alt down
		click(viewer.menuBar, "Hold Left Alt Key");
		click(viewer.menuBar, "Alt+Tab");
		click(viewer.menuBar, "Hold Left Alt Key");
		click(viewer.menuBar, "Hold Right Windows Key");
		click(viewer.menuBar, "Type Left Windows Key");
		click(viewer.menuBar, "Hold Right Windows Key");
		click(viewer.menuBar, "Type Right Windows Key");
		// The local right Alt release sends nothing. Alt+Tab repeats the held left Alt's press but
		// never its release. Typing a Windows key is one stroke whether or not the other Windows
		// key is held.
		assertEquals(List.of("[230, 230, 0, 1, 0, 0, 0]", "[230, 230, 0, 0, 0, 0, 0]",
				"[226, 226, 0, 1, 0, 0, 0]", "[226, 226, 0, 1, 0, 0, 0]", "[43, 43, 0, 2, 0, 0, 0]", "[226, 226, 0, 0, 0, 0, 0]",
				"[231, 231, 0, 1, 0, 0, 0]", "[227, 227, 0, 2, 0, 0, 0]", "[231, 231, 0, 0, 0, 0, 0]",
				"[231, 231, 0, 2, 0, 0, 0]"), calls("keyboardAction"));
	}
}
