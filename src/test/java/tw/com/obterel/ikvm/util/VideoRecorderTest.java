package tw.com.obterel.ikvm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.monte.media.av.Buffer;
import org.monte.media.av.BufferFlag;
import org.monte.media.avi.AVIReader;

/**
 * A new screen (RemoteVideo hands one on at a resolution change) is what the next frames show.
 */
class VideoRecorderTest {
	private static BufferedImage screen(int width, int height, Color color) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	/** The colour at the middle of each frame of the file's video track, first to last. */
	private static List<Integer> frameColors(AVIReader reader) throws Exception {
		List<Integer> colors = new ArrayList<Integer>();
		// the JDK's own JPEG reader: the library registers readers of its own for JPEG data
		ImageReader jpeg = null;
		for (Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("jpeg"); jpeg == null; ) {
			ImageReader r = it.next();
			jpeg = r.getClass().getName().startsWith("com.sun.") ? r : null;
		}
		Buffer buf = new Buffer();
		for (reader.read(0, buf); !buf.isFlag(BufferFlag.END_OF_MEDIA); reader.read(0, buf)) {
			jpeg.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream((byte[]) buf.data, buf.offset, buf.length)));
			colors.add(jpeg.read(0).getRGB(80, 60) & 0xf0f0f0);
		}
		return colors;
	}

	@Test
	void framesFollowANewScreen(@TempDir Path dir) throws Exception {
		File file = dir.resolve("clip.avi").toFile();
		VideoRecorder vr = new VideoRecorder(file, screen(1024, 768, Color.RED), 4, 160, 120);
		// Each run() is one tick of the recorder's timer.
		vr.run();
		vr.run();
		vr.setDataSource(screen(800, 600, Color.BLUE));
		vr.run();
		vr.stop();

		AVIReader reader = new AVIReader(file);
		try {
			assertEquals(List.of(0xf00000, 0xf00000, 0x0000f0), frameColors(reader));
		} finally {
			reader.close();
		}
	}
}
