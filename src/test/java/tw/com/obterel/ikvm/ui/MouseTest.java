package tw.com.obterel.ikvm.ui;

import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tw.com.obterel.ikvm.Session.await;
import static tw.com.obterel.ikvm.Session.calls;
import static tw.com.obterel.ikvm.Session.onEdt;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.List;

import org.junit.jupiter.api.Test;

import tw.com.obterel.ikvm.Session;
import tw.com.obterel.ikvm.bean.MouseMode;

/**
 * The mouse on the viewer reaches the device in the mouse mode chosen in the Options dialog.
 */
class MouseTest {
	static Viewer viewer;
	static RemoteVideo video;

	// Chooses the mode's radio button in the Options dialog and waits until it reaches the device.
	static void mouseMode(String button, int code, MouseMode mode) throws Exception {
		Session.click(viewer.menuBar, "Options");
		Session.click(video.optionDialog, button);
		Session.click(video.optionDialog, "OK");
		await(() -> calls("setMouseMode").contains("[" + code + "]") ? true : null);
		assertEquals(mode, video.optionDialog.optionInfo.getMouseMode());
		Session.clearCalls();
	}

	static void mouse(int id, int x, int y, int button) throws Exception {
		onEdt(() -> video.dispatchEvent(id == MOUSE_WHEEL
				? new MouseWheelEvent(video, id, 0, 0, x, y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1)
				: new MouseEvent(video, id, 0, 0, x, y, 1, false, button)));
	}

	@Test
	void theMouseReachesTheDeviceInEachMode() throws Exception {
		viewer = Session.start();
		video = viewer.getVideoPane();

		// relative and absolute: the position on the device's screen, buttons and wheel
		mouseMode("Relative Mouse (Linux)", 2, MouseMode.NORMAL);
		mouse(MOUSE_PRESSED, 100, 50, BUTTON1);
		mouse(MOUSE_DRAGGED, 120, 60, NOBUTTON);
		mouse(MOUSE_RELEASED, 120, 60, BUTTON1);
		mouse(MOUSE_PRESSED, 120, 60, BUTTON3);
		mouse(MOUSE_WHEEL, 120, 60, NOBUTTON);
		mouse(MOUSE_RELEASED, 120, 60, BUTTON3);
		assertEquals(List.of("[100, 50, 1, 0]", "[120, 60, 1, 0]", "[120, 60, 0, 0]", "[120, 60, 4, 0]", "[120, 60, 4, 1]",
				"[120, 60, 0, 0]"), calls("mouseAction"));

		mouseMode("Absolute Mouse (Windows)", 1, MouseMode.ABSOLUTE);
		mouse(MOUSE_MOVED, 300, 200, NOBUTTON);
		assertEquals(List.of("[300, 200, 0, 0]"), calls("mouseAction"));

		// single: a click takes the pointer, then the moves from the middle of the screen
		mouseMode("Single Mouse", 3, MouseMode.SINGLE);
		mouse(MOUSE_CLICKED, 300, 200, BUTTON1);
		mouse(MOUSE_MOVED, 512 + 18, 384 - 6, NOBUTTON);
		assertTrue(calls("mouseAction").contains("[18, -6, 0, 0]"), calls("mouseAction").toString());
		Session.close();
	}
}
