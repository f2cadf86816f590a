package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.monte.media.av.FormatKeys.EncodingKey;
import static org.monte.media.av.codec.video.VideoFormatKeys.HeightKey;
import static org.monte.media.av.codec.video.VideoFormatKeys.WidthKey;
import static tw.com.obterel.ikvm.Session.await;
import static tw.com.obterel.ikvm.Session.find;
import static tw.com.obterel.ikvm.Session.onEdt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.monte.media.av.Buffer;
import org.monte.media.av.BufferFlag;
import org.monte.media.avi.AVIReader;

import standin.Device;
import tw.com.obterel.ikvm.Session;
import tw.com.obterel.ikvm.bean.OptionInfo;

/**
 * Record > Start/Stop (with the auto-stop of the options) to an AVI file, and Capture > Full
 * Screen to a JPEG, each through its save dialog.
 */
class RecordAndCaptureTest {
	@TempDir
	Path dir;

	/** Clicks the menu item without waiting for it: it opens modal dialogs. */
	private static AbstractButton clickLater(Viewer viewer, String name) throws Exception {
		AbstractButton item = await(() -> find(viewer.menuBar, AbstractButton.class, x -> name.equals(x.getName())));
		SwingUtilities.invokeLater(item::doClick);
		return item;
	}

	/** Waits for a component of that type in a showing window. */
	private static <T extends Component> T showing(Class<T> type) throws Exception {
		return await(() -> {
			for (Window w : Window.getWindows()) {
				T c = w.isShowing() ? find(w, type, x -> true) : null;
				if (c != null)
					return c;
			}
			return null;
		});
	}

	/** Types the path into the save dialog's file name and approves it. */
	private static void save(File file) throws Exception {
		JFileChooser chooser = showing(JFileChooser.class);
		onEdt(() -> find(chooser, JTextField.class, x -> true).setText(file.getPath()));
		Session.click(chooser, chooser.getUI().getApproveButtonText(chooser));
	}

	/** Decodes with the JDK's JPEG reader: the Monte library's own readers fail on plain JPEGs. */
	private static BufferedImage jpeg(ImageInputStream in) throws Exception {
		Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("jpeg");
		ImageReader r = it.next();
		while (!r.getClass().getName().startsWith("com.sun."))
			r = it.next();
		r.setInput(in);
		return r.read(0);
	}

	/** The middle of the image shows the device's background, give or take the JPEG coding. */
	private static void assertScreen(BufferedImage image, int width, int height) {
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		Color c = new Color(image.getRGB(width / 2, height / 2));
		Color b = Device.BACKGROUND;
		int off = Math.abs(c.getRed() - b.getRed()) + Math.abs(c.getGreen() - b.getGreen()) + Math.abs(c.getBlue() - b.getBlue());
		assertTrue(off < 24, c.toString());
	}

	private static void assertVideo(File file, int width, int height) throws Exception {
		AVIReader reader = new AVIReader(file);
		try {
			assertEquals("MJPG", reader.getFormat(0).get(EncodingKey));
			assertEquals(width, reader.getFormat(0).get(WidthKey));
			assertEquals(height, reader.getFormat(0).get(HeightKey));
			Buffer buf = new Buffer();
			reader.read(0, buf);
			assertFalse(buf.isFlag(BufferFlag.END_OF_MEDIA));
			ByteArrayInputStream frame = new ByteArrayInputStream((byte[]) buf.data, buf.offset, buf.length);
			assertScreen(jpeg(ImageIO.createImageInputStream(frame)), width, height);
		} finally {
			reader.close();
		}
	}

	@Test
	void captureAndRecordingUntilStopWriteTheScreen() throws Exception {
		Viewer viewer = Session.start();
		// the capture first writes a temporary copy into the temporary folder: keep it here
		String tmp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", dir.toString());
		clickLater(viewer, "Full Screen");
		save(dir.resolve("shot").toFile());
		File shot = dir.resolve("shot.jpg").toFile();
		await(() -> shot.exists() ? true : null);
		System.setProperty("java.io.tmpdir", tmp);
		assertScreen(jpeg(ImageIO.createImageInputStream(shot)), 1024, 768);

		AbstractButton start = clickLater(viewer, "Start Record Remote Framebuffer");
		save(dir.resolve("clip").toFile());
		assertEquals("video width?", Session.message());
		JComboBox<?> size = showing(JComboBox.class);
		onEdt(() -> size.setSelectedItem("640x480"));
		Session.answer("OK");
		await(() -> viewer.getTitle().contains(" - Recording") && !start.isEnabled() ? true : null);
		Session.click(viewer.menuBar, "Stop Record Remote Framebuffer");
		assertVideo(dir.resolve("clip.avi").toFile(), 640, 480);
		await(() -> !viewer.getTitle().contains("Recording") && start.isEnabled() ? true : null);
		Session.close();
	}

	@Test
	void aCaptureOrRecordingToAFolderThatCannotBeWrittenIsNotMade() throws Exception {
		Viewer viewer = Session.start();
		// a file stands where the folder should be
		File notAFolder = Files.createFile(dir.resolve("file")).toFile();
		clickLater(viewer, "Full Screen");
		save(new File(notAFolder, "shot"));
		assertTrue(Session.message().contains("Not a directory"));
		Session.answer("OK");

		AbstractButton start = clickLater(viewer, "Start Record Remote Framebuffer");
		save(new File(notAFolder, "clip"));
		Session.answer("OK");
		onEdt(() -> {});
		assertTrue(start.isEnabled());
		assertFalse(viewer.getVideoPane().optionDialog.optionInfo.isRecording());
		Session.close();
	}

	@Test
	void recordingStopsByItselfAfterTheSetLength() throws Exception {
		Viewer viewer = Session.start();
		// one minute, the shortest length that the options dialog takes
		OptionInfo options = viewer.getVideoPane().optionDialog.optionInfo;
		options.setRecAutoStop(true);
		options.setRecLength(1);
		AbstractButton start = clickLater(viewer, "Start Record Remote Framebuffer");
		save(dir.resolve("auto.avi").toFile());
		Session.answer("OK");
		await(() -> start.isEnabled() ? null : true);
		long started = System.currentTimeMillis();
		while (!start.isEnabled() && System.currentTimeMillis() - started < 90000)
			Thread.sleep(200);
		// stopped after the minute, not before: Start is offered again
		assertTrue(start.isEnabled() && System.currentTimeMillis() - started > 59000);
		assertEquals("Stop recording automatically", Session.message());
		Session.answer("OK");
		assertVideo(dir.resolve("auto.avi").toFile(), 1024, 768);
		await(() -> !viewer.getTitle().contains("Recording") ? true : null);
		Session.close();
	}
}
