/*
 * A replacement for the old AVI writer's package (ch.randelshofer.media.avi), which no registry
 * serves. It holds only what util/VideoRecorder uses and hands each frame on to the Monte Media
 * library (ch.randelshofer:org.monte.media): one MJPG video track of JPEG-encoded frames at the
 * set size and frame rate.
 */
package ch.randelshofer.media.avi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class AVIOutputStream {
	/** How the frames are encoded. JPG is the only one the viewer records in. */
	public static enum VideoFormat {
		JPG
	}

	private final org.monte.media.avi.AVIOutputStream out;
	private int width;
	private int height;
	private int frameRate;
	private int track = -1;

	public AVIOutputStream(File file, VideoFormat format) throws IOException {
		out = new org.monte.media.avi.AVIOutputStream(file);
	}

	public void setVideoDimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public void writeFrame(BufferedImage image) throws IOException {
		// The track is added with the first frame, once the size and the rate are set.
		if (track < 0) {
			track = out.addVideoTrack("MJPG", 1, frameRate, width, height, 24, 1);
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		out.writeSample(track, jpeg.toByteArray(), 0, jpeg.size(), true);
	}

	public void close() throws IOException {
		out.close();
	}
}
