package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tw.com.obterel.ikvm.Session.await;
import static tw.com.obterel.ikvm.Session.click;
import static tw.com.obterel.ikvm.Session.find;
import static tw.com.obterel.ikvm.Session.onEdt;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import tw.com.obterel.ikvm.Session;
import tw.com.obterel.ikvm.bean.UserInterfaceStyle;

/**
 * Full-screen mode (Options > Full-Screen Mode), the menu bar or the OSD toolbar, and moving the
 * toolbar by its handle.
 */
class FullScreenAndOsdTest {
	private static final String ITEM = "Fit window size";

	/** Drags the handle by (dx, dy); gives where the toolbar is then. */
	private static Point drag(JButton handle, int dx, int dy) throws Exception {
		onEdt(() -> {
			handle.dispatchEvent(new MouseEvent(handle, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			handle.dispatchEvent(new MouseEvent(handle, MouseEvent.MOUSE_DRAGGED, 0, 0, 5 + dx, 5 + dy, 0, false));
		});
		return handle.getParent().getLocation();
	}

	@Test
	void fullScreenNeedsALocalDisplayModeOfTheRemoteSize() throws Exception {
		Viewer viewer = Session.start();
		GraphicsDevice screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		AbstractButton item = await(() -> find(viewer.menuBar, AbstractButton.class, x -> ITEM.equals(x.getName())));
		// Xvfb offers only its own screen size as display mode, not the device's 1024x768: the
		// viewer says so and stays in its window.
		SwingUtilities.invokeLater(item::doClick);
		assertEquals("Local machine could not supports resolution 1024x768", Session.message());
		Session.answer("OK");
		onEdt(() -> {
			assertNull(screen.getFullScreenWindow());
			assertEquals("Full-Screen Mode", item.getText());
		});

		// In full screen (put there by the test, as the viewer can't here) a remote size with no
		// local mode: the viewer leaves full screen, and the item offers it again.
		onEdt(() -> screen.setFullScreenWindow(viewer));
		SwingUtilities.invokeLater(item::doClick);
		assertEquals("Local machine could not supports resolution 1024x768", Session.message());
		Session.answer("OK");
		await(() -> screen.getFullScreenWindow() == null && viewer.isShowing() ? true : null);
		onEdt(() -> assertEquals("Full-Screen Mode", item.getText()));
		Session.close();
	}

	@Test
	void osdToolbarTakesThePlaceOfTheMenuBarAndMovesByItsHandle() throws Exception {
		Viewer viewer = Session.start();
		RemoteVideo video = viewer.getVideoPane();
		RemoteVideo.ToolBarWindow osd = video.toolbar;
		click(viewer.menuBar, "Toggle UI Style");
		onEdt(() -> {
			assertEquals(UserInterfaceStyle.OSD, video.optionDialog.optionInfo.getUserInterfaceStyle());
			assertFalse(viewer.menuBar.isVisible());
			assertTrue(osd.isVisible());
		});

		// Dragging the handle moves the toolbar by as much, but not off the remote screen.
		JButton handle = find(osd, JButton.class, b -> "Move OSD".equals(b.getName()));
		Point start = osd.getLocation();
		assertEquals(new Point(start.x - 100, start.y - 50), drag(handle, -100, -50));
		assertEquals(new Point(1024 - osd.getWidth(), 768 - osd.getHeight()), drag(handle, 2000, 2000));
		assertEquals(new Point(0, 0), drag(handle, -3000, -3000));

		click(osd, "Toggle UI Style");
		onEdt(() -> {
			assertEquals(UserInterfaceStyle.MENUBAR, video.optionDialog.optionInfo.getUserInterfaceStyle());
			assertTrue(viewer.menuBar.isVisible());
			assertFalse(osd.isVisible());
		});
		Session.close();
	}
}
