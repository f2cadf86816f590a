package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tw.com.obterel.ikvm.Session.await;
import static tw.com.obterel.ikvm.Session.calls;
import static tw.com.obterel.ikvm.Session.onEdt;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import tw.com.obterel.ikvm.Session;
import tw.com.obterel.ikvm.bean.KeyDef;

/**
 * The on-screen keyboard (Virtual Media > Virtual Keyboard): its keys reach the device. The keys
 * are clicked with the mouse, once the viewer has the focus back, so each click moves the focus.
 */
class OnScreenKeyboardTest {
	static MyKeyboardPanel panel;
	static RemoteVideo video;

	static void click(Point p, int button) throws Exception {
		Robot robot = new Robot();
		robot.mouseMove(p.x, p.y);
		robot.mousePress(button);
		robot.mouseRelease(button);
		robot.waitForIdle();
	}

	static void click(Predicate<KeyDef> key) throws Exception {
		click(await(() -> {
			for (KeyDef k : panel.keys) {
				if (key.test(k) && video.isFocusOwner())
					return new Point(panel.getLocationOnScreen().x + k.rc.x + 2, panel.getLocationOnScreen().y + k.rc.y + 2);
			}
			return null;
		}), InputEvent.BUTTON1_DOWN_MASK);
	}

	static void click(int hid) throws Exception {
		click(k -> k.bNormalCode == hid);
	}

	@Test
	void clickedKeysReachTheDeviceAndTheLayoutMenuRelabelsThem() throws Exception {
		Viewer viewer = Session.start();
		Session.click(viewer.menuBar, "Virtual Keyboard");
		video = viewer.getVideoPane();
		onScreenKeyboard kb = video.kb;
		panel = kb.keyboard;
		await(() -> kb.isShowing() ? true : null);
		assertEquals("English keyboard", kb.getTitle());

		// a key is pressed and released; a latched Shift holds for the next key only
		Session.clearCalls();
		click(0x04);
		click(0xe1);
		click(0x05);
		click(0x06);
		assertEquals(List.of("[4, 4, 0, 1, 0, 0, 0]", "[4, 4, 0, 0, 0, 0, 0]", "[225, 225, 0, 1, 0, 0, 0]", "[5, 5, 0, 1, 0, 0, 0]",
				"[5, 5, 0, 0, 0, 0, 0]", "[225, 225, 0, 0, 0, 0, 0]", "[6, 6, 0, 1, 0, 0, 0]", "[6, 6, 0, 0, 0, 0, 0]"), calls("keyboardAction"));

		// the layout chosen in the right-click menu relabels the keys, which keep their codes
		click(await(() -> new Point(panel.getLocationOnScreen().x + 50, panel.getLocationOnScreen().y + 50)), InputEvent.BUTTON3_DOWN_MASK);
		click(await(() -> panel.rb14.isShowing() ? new Point(panel.rb14.getLocationOnScreen().x + 5, panel.rb14.getLocationOnScreen().y + 5) : null),
				InputEvent.BUTTON1_DOWN_MASK);
		assertEquals("German keyboard", kb.getTitle());
		Session.clearCalls();
		click(k -> k.strDown.equals("z"));
		assertEquals(List.of("[28, 28, 0, 1, 0, 0, 0]", "[28, 28, 0, 0, 0, 0, 0]"), calls("keyboardAction"));

		// closing the keyboard lets a latched key go
		click(0xe5);
		onEdt(() -> kb.dispatchEvent(new WindowEvent(kb, WindowEvent.WINDOW_CLOSING)));
		await(() -> calls("keyboardAction").contains("[229, 229, 0, 0, 0, 0, 0]") ? true : null);
		Session.close();
	}
}
