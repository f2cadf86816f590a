/*
 * Runs KVMMain.main end to end through the Session helpers and checks what appears on screen for a
 * correct password, a wrong one, and a short argument list. The password comes from the
 * IKVM_STANDIN_PASSWORD environment variable.
 */
package tw.com.obterel.ikvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static tw.com.obterel.ikvm.Session.await;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import standin.Device;
import tw.com.obterel.ikvm.ui.RemoteVideo;
import tw.com.obterel.ikvm.ui.Viewer;

/**
 * Starts the program as its command line does (tunnel off), with the native stand-in.
 */
class KVMMainTest {

	@Test
	void startOpensTheViewerWithTheDeviceScreen() throws Exception {
		KVMMain.main(Session.args(System.getenv("IKVM_STANDIN_PASSWORD")));

		Viewer viewer = await(Session::showingViewer);
		RemoteVideo video = viewer.getVideoPane();
		// most of the painted panel is the device screen's background
		await(() -> {
			// Paints the panel into an image and counts the pixels that equal Device.BACKGROUND.
			BufferedImage image = new BufferedImage(video.getWidth(), video.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.setClip(0, 0, image.getWidth(), image.getHeight());
			video.paint(g);
			g.dispose();
			int background = 0;
			for (int x = 0; x < image.getWidth(); x++) {
				for (int y = 0; y < image.getHeight(); y++) {
					if (image.getRGB(x, y) == Device.BACKGROUND.getRGB())
						background++;
				}
			}
			// Returns the count only when more than half of the pixels match, and null otherwise;
			// on a 100 by 100 panel, more than 5000 pixels must match.
			return background > image.getWidth() * image.getHeight() / 2 ? background : null;
		});
		Session.close();
	}

	@Test
	void wrongPasswordShowsNoViewer() throws Exception {
		// Appending "x" turns the correct password into a wrong one.
		KVMMain.main(Session.args(System.getenv("IKVM_STANDIN_PASSWORD") + "x"));

		assertEquals("Authentication failed", Session.message());
		Session.answer("OK");
		// the start has ended once the event thread is free again
		SwingUtilities.invokeAndWait(() -> {});
		assertNull(Session.showingViewer());
	}

	@Test
	void tooFewArgumentsShowTheUsage() throws Exception {
		// main runs on its own thread while this thread reads and answers the message. Four
		// arguments, the count the usage line lists, still produce the usage message.
		new Thread(() -> KVMMain.main(new String[] { "127.0.0.1", "admin", "secret", "5900" })).start();
		assertEquals("Usage: IP USER_NAME PASSWORD PORT", Session.message());
		Session.answer("OK");
	}
}
