package tw.com.obterel.ikvm.ui;

import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tw.com.obterel.ikvm.Session.await;
import static tw.com.obterel.ikvm.Session.calls;
import static tw.com.obterel.ikvm.Session.find;
import static tw.com.obterel.ikvm.Session.onEdt;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JSlider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import tw.com.obterel.ikvm.Session;
import tw.com.obterel.ikvm.bean.KeyboardMode;

/**
 * Keys typed on the viewer reach the device; the keyboard modes and the LED sync.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KeyboardTest {
	static Viewer viewer;
	static RemoteVideo video;

	@BeforeAll
	static void start() throws Exception {
		viewer = Session.start();
		video = viewer.getVideoPane();
	}

	@AfterAll
	static void close() throws Exception {
		Session.close();
	}

	// Sets the keyboard mode in the Options dialog as a user does: "Repeat Key timeout" and its
	// slider, then OK.
	static void keyboardMode(boolean stable, int timeout) throws Exception {
		Session.click(viewer.menuBar, "Options");
		OptionFrame options = video.optionDialog;
		JCheckBox box = await(() -> options.isShowing() ? find(options, JCheckBox.class, b -> "Repeat Key timeout".equals(b.getText())) : null);
		onEdt(() -> {
			if (box.isSelected() != stable)
				box.doClick();
			find(box.getParent(), JSlider.class, s -> true).setValue(timeout);
		});
		Session.click(options, "OK");
		assertEquals(stable ? KeyboardMode.STABLE : KeyboardMode.NORMAL, options.optionInfo.getKeyboardMode());
		Session.clearCalls();
	}

	// a key event as AWT gives it to the focused viewer; modifiers are the left-hand ones
	static void key(int id, int code) {
		key(id, code, code >= VK_SHIFT && code <= VK_ALT ? KEY_LOCATION_LEFT : KEY_LOCATION_STANDARD);
	}

	static void key(int id, int code, int location) {
		video.dispatchEvent(new KeyEvent(video, id, System.currentTimeMillis(), 0, code, CHAR_UNDEFINED, location));
	}

	static void tap(int code) {
		key(KEY_PRESSED, code);
		key(KEY_RELEASED, code);
	}

	static List<String> sent() {
		return calls("keyboardAction");
	}

	@Test
	void typedKeysReachTheDeviceAsPressAndReleaseOfTheirHidCodes() throws Exception {
		keyboardMode(false, 0);
		onEdt(() -> {
			key(KEY_PRESSED, VK_SHIFT);
			tap(VK_A);
			key(KEY_RELEASED, VK_SHIFT);
			key(KEY_PRESSED, VK_CONTROL, KEY_LOCATION_RIGHT);
			key(KEY_RELEASED, VK_CONTROL, KEY_LOCATION_RIGHT);
			tap(VK_DELETE);
		});
		assertEquals(List.of("[225, 225, 0, 1, 0, 0, 0]", "[4, 4, 0, 1, 0, 0, 0]", "[4, 4, 0, 0, 0, 0, 0]", "[225, 225, 0, 0, 0, 0, 0]",
				"[228, 228, 0, 1, 0, 0, 0]", "[228, 228, 0, 0, 0, 0, 0]", "[76, 76, 1, 1, 0, 0, 0]", "[76, 76, 1, 0, 0, 0, 0]"), sent());
	}

	// the repeat key task has sent the pending key's press
	static boolean fired() throws Exception {
		Field f = RemoteVideo.class.getDeclaredField("pressedKey");
		f.setAccessible(true);
		Object key = f.get(video);
		f = key.getClass().getField("isFired");
		f.setAccessible(true);
		return f.getBoolean(key);
	}

	@Test
	void repeatedPressesAreFilteredByTheKeyboardMode() throws Exception {
		// normal: the auto-repeat presses of a held key are dropped until it is released
		keyboardMode(false, 0);
		onEdt(() -> {
			key(KEY_PRESSED, VK_A);
			key(KEY_PRESSED, VK_A);
			tap(VK_A);
			tap(VK_A);
		});
		assertEquals(List.of("[4, 4, 0, 1, 0, 0, 0]", "[4, 4, 0, 0, 0, 0, 0]", "[4, 4, 0, 1, 0, 0, 0]", "[4, 4, 0, 0, 0, 0, 0]"), sent());

		// repeat key timeout: a key let go within the timeout goes as one press-and-release, a
		// pending key's press is sent before the next key's, repeats of it are dropped
		keyboardMode(true, 500);
		onEdt(() -> {
			key(KEY_PRESSED, VK_A);
			tap(VK_A);
			key(KEY_PRESSED, VK_A);
			key(KEY_PRESSED, VK_B);
			key(KEY_RELEASED, VK_A);
			key(KEY_RELEASED, VK_B);
		});
		assertEquals(List.of("[4, 4, 0, 2, 0, 0, 0]", "[4, 4, 0, 1, 0, 0, 0]", "[5, 5, 0, 1, 0, 0, 0]", "[4, 4, 0, 0, 0, 0, 0]",
				"[5, 5, 0, 0, 0, 0, 0]"), sent());

		// a key held past the timeout is pressed then, and released when let go
		Session.clearCalls();
		long start = System.currentTimeMillis();
		onEdt(() -> key(KEY_PRESSED, VK_C));
		await(() -> fired() ? true : null);
		assertTrue(System.currentTimeMillis() - start >= 500);
		onEdt(() -> key(KEY_RELEASED, VK_C));
		assertEquals(List.of("[6, 6, 0, 1, 0, 0, 0]", "[6, 6, 0, 0, 0, 0, 0]"), sent());
	}

	// last, as it leaves the viewer with the focus
	@Test
	@Order(Integer.MAX_VALUE)
	void lockKeysKeepTheViewersLedsInStepWithTheDevices() throws Exception {
		Session.clearCalls();
		// the device reports its LEDs (privilegeCtrl 7) and the viewer turns its own to match
		onEdt(() -> tap(VK_CAPS_LOCK));
		assertEquals(4, video.keyboardled);
		onEdt(() -> tap(VK_NUM_LOCK));
		assertEquals(6, video.keyboardled);
		onEdt(() -> {
			tap(VK_SCROLL_LOCK);
			tap(VK_CAPS_LOCK);
		});
		assertEquals(3, video.keyboardled);
		assertEquals(List.of("[0, 57, 0, 0, 0, 0, 0]", "[0, 83, 0, 0, 0, 0, 0]", "[0, 71, 0, 0, 0, 0, 0]", "[0, 57, 0, 0, 0, 0, 0]"),
				calls("changeLEDstate"));

		// the viewer's LEDs go to the device when it gets the focus
		onEdt(() -> {
			viewer.toFront();
			video.requestFocus();
		});
		await(() -> calls("setLEDstate").isEmpty() ? null : true);
	}
}
