package tw.com.obterel.ikvm.ui;

import static tw.com.obterel.ikvm.Session.await;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import tw.com.obterel.ikvm.Session;

/**
 * The device's screen in the viewer: its frames and the window title that the viewer rebuilds
 * each second from them, with the resolution. No Signal: PowerControlTest.
 */
class RemoteScreenTest {
	private static final String TITLE = "Java iKVM Viewer v1.69.39 [127.0.0.1] server1";

	static int paintedAt(RemoteVideo video, int x, int y) {
		BufferedImage image = new BufferedImage(video.getWidth(), video.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setClip(0, 0, image.getWidth(), image.getHeight());
		video.paint(g);
		g.dispose();
		return image.getRGB(x, y);
	}

	@Test
	void framesShowOnTheScreenAndInTheTitle() throws Exception {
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
		Session.close();
	}
}
