package tw.com.obterel.ikvm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.monte.media.av.FormatKeys.EncodingKey;
import static org.monte.media.av.FormatKeys.FrameRateKey;
import static org.monte.media.av.codec.video.VideoFormatKeys.HeightKey;
import static org.monte.media.av.codec.video.VideoFormatKeys.WidthKey;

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
import org.monte.media.av.Format;
import org.monte.media.avi.AVIReader;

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
			BufferedImage frame = jpeg.read(0);
			assertEquals(160, frame.getWidth());
			assertEquals(120, frame.getHeight());
			colors.add(frame.getRGB(80, 60) & 0xf0f0f0);
		}
		return colors;
	}

	@Test
	void framesAreScaledToTheChosenSizeAndFollowANewScreen(@TempDir Path dir) throws Exception {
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
			Format format = reader.getFormat(0);
			assertEquals(1, reader.getTrackCount());
			assertEquals("MJPG", format.get(EncodingKey));
			assertEquals(160, format.get(WidthKey));
			assertEquals(120, format.get(HeightKey));
			assertEquals(4, format.get(FrameRateKey).intValue());
			assertEquals(List.of(0xf00000, 0xf00000, 0x0000f0), frameColors(reader));
		} finally {
			reader.close();
		}
	}
}
