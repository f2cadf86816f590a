package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tw.com.obterel.ikvm.Session.await;
import static tw.com.obterel.ikvm.Session.calls;
import static tw.com.obterel.ikvm.Session.onEdt;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import tw.com.obterel.ikvm.Session;
import tw.com.obterel.ikvm.bean.KeyDef;

/**
 * The on-screen keyboard (Virtual Media > Virtual Keyboard): its keys reach the device.
 */
class OnScreenKeyboardTest {
	static MyKeyboardPanel panel;

	static void click(Predicate<KeyDef> key) {
		for (KeyDef k : panel.keys) {
			if (key.test(k)) {
				panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, k.rc.x + 2, k.rc.y + 2, 1, false, MouseEvent.BUTTON1));
				return;
			}
		}
	}

	static void click(int hid) {
		click(k -> k.bNormalCode == hid);
	}

	@Test
	void clickedKeysReachTheDeviceAndTheLayoutMenuRelabelsThem() throws Exception {
		Viewer viewer = Session.start();
		Session.click(viewer.menuBar, "Virtual Keyboard");
		onScreenKeyboard kb = viewer.getVideoPane().kb;
		panel = kb.keyboard;
		await(() -> kb.isShowing() ? true : null);
		assertEquals("English keyboard", kb.getTitle());

		// a key is pressed and released; a latched Shift holds for the next key only
		Session.clearCalls();
		onEdt(() -> {
			click(0x04);
			click(0xe1);
			click(0x05);
			click(0x06);
		});
		assertEquals(List.of("[4, 4, 0, 1, 0, 0, 0]", "[4, 4, 0, 0, 0, 0, 0]", "[225, 225, 0, 1, 0, 0, 0]", "[5, 5, 0, 1, 0, 0, 0]",
				"[5, 5, 0, 0, 0, 0, 0]", "[225, 225, 0, 0, 0, 0, 0]", "[6, 6, 0, 1, 0, 0, 0]", "[6, 6, 0, 0, 0, 0, 0]"), calls("keyboardAction"));

		// the layout chosen in the right-click menu relabels the keys, which keep their codes
		onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 50, 50, 1, false, MouseEvent.BUTTON3)));
		await(() -> panel.rb14.isShowing() ? true : null);
		onEdt(panel.rb14::doClick);
		assertEquals("German keyboard", kb.getTitle());
		Session.clearCalls();
		onEdt(() -> click(k -> k.strDown.equals("z")));
		assertEquals(List.of("[28, 28, 0, 1, 0, 0, 0]", "[28, 28, 0, 0, 0, 0, 0]"), calls("keyboardAction"));

		// closing the keyboard lets a latched key go
		onEdt(() -> {
			click(0xe5);
			kb.dispatchEvent(new WindowEvent(kb, WindowEvent.WINDOW_CLOSING));
		});
		await(() -> calls("keyboardAction").contains("[229, 229, 0, 0, 0, 0, 0]") ? true : null);
		Session.close();
	}
}
