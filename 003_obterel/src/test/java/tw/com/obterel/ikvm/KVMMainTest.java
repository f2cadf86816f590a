package tw.com.obterel.ikvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import standin.Device;
import tw.com.obterel.ikvm.ui.RemoteVideo;
import tw.com.obterel.ikvm.ui.Viewer;

/**
 * Starts the program as its command line does (tunnel off), with the native stand-in and the
 * account that the test run gets in its environment.
 */
class KVMMainTest {

	private static String[] args(String password) {
		return new String[] { "127.0.0.1", System.getenv("IKVM_STANDIN_USER"), password, "server1", "5900", "623",
				"0", "0", "0", "5900", "623", "1", "ENG" };
	}

	// calls find on the event thread until it gives a result, for at most 10 s
	private static <T> T await(Callable<T> find) throws Exception {
		for (int i = 0; i < 200; i++) {
			AtomicReference<T> found = new AtomicReference<T>();
			SwingUtilities.invokeAndWait(() -> {
				try {
					found.set(find.call());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			if (found.get() != null)
				return found.get();
			Thread.sleep(50);
		}
		return fail("timed out");
	}

	private static Viewer showingViewer() {
		for (Frame f : Frame.getFrames()) {
			if (f instanceof Viewer && f.isShowing())
				return (Viewer) f;
		}
		return null;
	}

	@Test
	void startOpensTheViewerWithTheDeviceScreen() throws Exception {
		KVMMain.main(args(System.getenv("IKVM_STANDIN_PASSWORD")));

		Viewer viewer = await(KVMMainTest::showingViewer);
		RemoteVideo video = viewer.getVideoPane();
		// most of the painted panel is the device screen's background
		await(() -> {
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
			return background > image.getWidth() * image.getHeight() / 2 ? background : null;
		});
		SwingUtilities.invokeAndWait(viewer::dispose);
	}

	@Test
	void wrongPasswordShowsNoViewer() throws Exception {
		KVMMain.main(args(System.getenv("IKVM_STANDIN_PASSWORD") + "x"));

		JDialog dialog = await(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog)
					return (JDialog) w;
			}
			return null;
		});
		assertEquals("Authentication failed", ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage());
		SwingUtilities.invokeAndWait(dialog::dispose);
		// the start has ended once the event thread is free again
		SwingUtilities.invokeAndWait(() -> {});
		assertNull(showingViewer());
	}
}
