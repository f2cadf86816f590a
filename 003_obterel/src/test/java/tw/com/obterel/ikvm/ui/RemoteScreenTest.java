package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tw.com.obterel.ikvm.Session.await;
import static tw.com.obterel.ikvm.Session.click;
import static tw.com.obterel.ikvm.Session.onEdt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import standin.Device;
import tw.com.obterel.ikvm.Session;

/**
 * The device's screen in the viewer: its frames, its resolution and No Signal, and the window
 * title that the viewer rebuilds each second from them.
 */
class RemoteScreenTest {
	private static final String TITLE = "Java iKVM Viewer v1.69.39 [127.0.0.1] server1";

	private static int paintedAt(RemoteVideo video, int x, int y) {
		BufferedImage image = new BufferedImage(video.getWidth(), video.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setClip(0, 0, image.getWidth(), image.getHeight());
		video.paint(g);
		g.dispose();
		return image.getRGB(x, y);
	}

	@Test
	void framesResolutionAndNoSignalShowOnTheScreenAndInTheTitle() throws Exception {
		Viewer viewer = Session.start();
		RemoteVideo video = viewer.getVideoPane();
		// Each move of the pointer makes the device draw a frame, with its pointer (a yellow
		// cross) where the viewer sent it; the title counts the frames of the last second.
		int[] x = { 0 };
		await(() -> {
			video.dispatchEvent(new MouseEvent(video, MouseEvent.MOUSE_MOVED, 0, 0, 300 + x[0]++ % 2, 300, 0, false));
			String t = viewer.getTitle();
			return t.startsWith(TITLE + " - Resolution 1024 X 768 - FPS ") && !t.endsWith(" 0") ? true : null;
		});
		await(() -> paintedAt(video, 300, 300) == Color.YELLOW.getRGB() ? true : null);
		// no new frames: the next second counts none
		await(() -> viewer.getTitle().equals(TITLE + " - Resolution 1024 X 768 - FPS 0") ? true : null);

		// Powered off, the device sends a 0x0 resolution: a black 640x480 screen with No Signal.
		click(viewer.menuBar, "Set Power Off");
		await(() -> viewer.getTitle().equals(TITLE + " - No Signal") ? true : null);
		onEdt(() -> {
			assertEquals(new Dimension(640, 480), video.getPreferredSize());
			assertEquals("No Signal", video.toolbar.tipLabel.getText());
			assertEquals(Color.BLACK.getRGB(), paintedAt(video, 320, 240));
		});
		click(viewer.menuBar, "Set Power On");
		await(() -> viewer.getTitle().startsWith(TITLE + " - Resolution 1024 X 768 - FPS ") ? true : null);
		await(() -> paintedAt(video, 512, 384) == Device.BACKGROUND.getRGB() ? true : null);
		onEdt(() -> {
			assertEquals(new Dimension(1024, 768), video.getPreferredSize());
			assertEquals("1024 X 768", video.toolbar.tipLabel.getText());
		});
		Session.close();
	}
}
